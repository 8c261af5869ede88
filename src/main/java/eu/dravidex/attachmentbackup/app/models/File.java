/*
 * Defines the stored row for one saved attachment as an ActiveAndroid table. Its columns are set
 * through the setters and written with the inherited save. getByAbsolutePath finds a row only when
 * location, size and subject all match.
 */
package eu.dravidex.attachmentbackup.app.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * Model representing an attachment saved from an account's mail
 */
@Table(name = "Files")
public class File extends Model {
    /**
     * Stored as a reference to the Account row, which ties each file to the account it was saved
     * for.
     */
    @Column(name = "account")
    Account account;
    @Column(name = "name")
    String name;
    @Column(name = "location")
    String location;
    @Column(name = "mimeType")
    String mimeType;
    /**
     * The size in bytes, stored as text.
     */
    @Column(name = "size")
    String size;
    @Column(name = "messageSubject")
    String messageSubject;

    public File() {
        super();
    }

    /**
     * Returns the stored row for this absolute path, size and message subject, or null.
     */
    public static File getByAbsolutePath(String location, long size, String subject) {
        // An SQL comparison with NULL never matches, so a null subject needs the IS NULL form to
        // find rows saved without one.
        if (subject == null) {
            // The size is compared as its decimal text, so 3 becomes "3", the same form setSize
            // stores.
            return new Select().from(File.class).where("location = ? AND size = ? AND messageSubject IS NULL", location, String.valueOf(size)).executeSingle();
        }
        return new Select().from(File.class).where("location = ? AND size = ? AND messageSubject = ?", location, String.valueOf(size), subject).executeSingle();
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setMessageSubject(String messageSubject) {
        this.messageSubject = messageSubject;
    }
}
