/*
 * Carries a message and its details, both fixed when constructed.
 */
package eu.dravidex.attachmentbackup.app.utils;

public class MessageEvent {
    public final String message;
    public final String details;

    public MessageEvent(String message, String details) {
        this.message = message;
        this.details = details;
    }
}
