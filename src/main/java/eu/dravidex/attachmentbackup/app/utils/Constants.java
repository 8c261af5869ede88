/*
 * Holds folder names for the app's storage, a sync-end value and a lookup that turns billing
 * response codes into readable text.
 */
package eu.dravidex.attachmentbackup.app.utils;

public class Constants {
    public static final String APP_DIRECTORY = "attachments-backup";
    public static final String FOLDER_PICTURES = "Pictures";
    public static final String FOLDER_ARCHIVES = "Archives";
    public static final String FOLDER_DOCUMENTS = "Documents";
    public static final String FOLDER_CODE = "Code";
    public static final String FOLDER_OTHER = "Other";
    public static final Integer ACCOUNT_SYNC_END = 42;
    /**
     * Unlike the other names this field is not static, so reading it needs a Constants instance.
     */
    public final String FOLDER_AUDIO = "Audio";

    /**
     * Maps -1 and 1 to 8 to their names, prefixed with "Reason = "; for example 7 gives "Reason =
     * BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED". Code 0 and any other value fall to default and
     * throw IllegalStateException instead of returning.
     */
    public static String getMessage(int responseCode) {
        String sResponseCode;
        switch (responseCode) {
            case -1:
                sResponseCode = "UNKNOWN";
                break;
            case 1:
                sResponseCode = "BILLING_RESPONSE_RESULT_USER_CANCELED";
                break;
            case 2:
                sResponseCode = "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE";
                break;
            case 3:
                sResponseCode = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
                break;
            case 4:
                sResponseCode = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
                break;
            case 5:
                sResponseCode = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
                break;
            case 6:
                sResponseCode = "BILLING_RESPONSE_RESULT_ERROR";
                break;
            case 7:
                sResponseCode = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
                break;
            case 8:
                sResponseCode = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
                break;
            default:
                throw new IllegalStateException(String.format("Unknown response code: %d", responseCode));
        }
        return "Reason = " + sResponseCode;
    }
}
