/*
 * ActiveAndroid model stored in the Accounts table, holding an email account's IMAP settings,
 * download folder, sync flags, status text, queue position and per-type attachment counters.
 * Static helpers query the table for all, sync-enabled or address-matched rows. Instance methods
 * change counters and flags: enableDisableSync and resetFileCounters save at once, while
 * incrementMimeTypeCounter only changes the field, so the caller must save afterwards.
 * createFolders builds the download subfolders under downloadLocation.
 */
package eu.dravidex.attachmentbackup.app.models;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import eu.dravidex.attachmentbackup.app.utils.Constants;

import java.util.List;

/**
 * Model representing email account
 */
@Table(name = "Accounts")
public class Account extends Model {
    @Column(name = "importContacts")
    Boolean importContacts;
    @Column(name = "address")
    String address;
    @Column(name = "password")
    String password;
    @Column(name = "imapServer")
    String imapServer;
    @Column(name = "imapUserName")
    String imapUserName;
    @Column(name = "imapPort")
    String imapPort;
    @Column(name = "pdfCount")
    Integer pdfCount;
    @Column(name = "archiveCount")
    Integer archiveCount;
    @Column(name = "documentCount")
    Integer documentCount;
    @Column(name = "imageCount")
    Integer imageCount;
    @Column(name = "downloadLocation")
    String downloadLocation;
    @Column(name = "syncEnabled")
    Boolean syncEnabled;
    @Column(name = "syncOngoing")
    Boolean syncOngoing;
    @Column(name = "status")
    String status;
    @Column(name = "queueOrder")
    Integer queueOrder;

    /**
     * Returns the File rows whose account column points at this account's id.
     */
    public List<File> files() {
        return getMany(File.class, "account");
    }

    public Account() {
        super();
    }

    public Integer getQueueOrder() {
        return queueOrder;
    }

    public void setQueueOrder(Integer queueOrder) {
        this.queueOrder = queueOrder;
    }

    public Boolean getImportContacts() {
        return importContacts;
    }

    public void setImportContacts(Boolean importContacts) {
        this.importContacts = importContacts;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String syncStatus) {
        this.status = syncStatus;
    }

    public Boolean getSyncOngoing() {
        return syncOngoing;
    }

    public void setSyncOngoing(Boolean syncOngoing) {
        this.syncOngoing = syncOngoing;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public Boolean getSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(Boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getImapServer() {
        return imapServer;
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    public String getImapUserName() {
        return imapUserName;
    }

    public void setImapUserName(String imapUserName) {
        this.imapUserName = imapUserName;
    }

    public String getImapPort() {
        return imapPort;
    }

    public void setImapPort(String imapPort) {
        this.imapPort = imapPort;
    }

    public Integer getPdfCount() {
        return pdfCount;
    }

    public void setPdfCount(Integer pdfCount) {
        this.pdfCount = pdfCount;
    }

    public Integer getArchiveCount() {
        return archiveCount;
    }

    public void setArchiveCount(Integer archiveCount) {
        this.archiveCount = archiveCount;
    }

    public Integer getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(Integer documentCount) {
        this.documentCount = documentCount;
    }

    public Integer getImageCount() {
        return imageCount;
    }

    public void setImageCount(Integer imageCount) {
        this.imageCount = imageCount;
    }

    public static List<Account> getAll() {
        return new Select().from(Account.class).execute();
    }

    /**
     * Only rows with syncEnabled true, sorted ascending by queueOrder.
     */
    public static List<Account> getEnabled() {
        return new Select().from(Account.class).where("syncEnabled = ?", true).orderBy("queueOrder").execute();
    }

    /**
     * True when at least one row has exactly this address, so a duplicate account can be detected
     * before insert.
     */
    public static boolean emailExists(String email){
        List<Account> accounts = new Select().from(Account.class).where("address = ?", email).execute();
        return accounts != null && accounts.size() >= 1;
    }

    /**
     * Returns the first row with this address, or null when none matches.
     */
    public static Account getByEmailAddress(String email){
        return new Select().from(Account.class).where("address = ?", email).executeSingle();
    }

    /**
     * Each folder path is downloadLocation, the platform separator, then a Constants folder name.
     * mkdirs also creates missing parents and just returns false when the folder already exists;
     * the result is ignored, so calling this again is harmless.
     */
    public void createFolders() {
        Log.d("Account " + address, "Creating document directory");
        new java.io.File(downloadLocation + java.io.File.separator + Constants.FOLDER_DOCUMENTS).mkdirs();

        Log.d("Account " + address, "Creating picture directory");
        new java.io.File(downloadLocation + java.io.File.separator + Constants.FOLDER_PICTURES).mkdirs();

        Log.d("Account " + address, "Creating archive directory");
        new java.io.File(downloadLocation + java.io.File.separator + Constants.FOLDER_ARCHIVES).mkdirs();

        Log.d("Account " + address, "Creating code directory");
        new java.io.File(downloadLocation + java.io.File.separator + Constants.FOLDER_CODE).mkdirs();

        Log.d("Account " + address, "Creating other directory");
        new java.io.File(downloadLocation + java.io.File.separator + Constants.FOLDER_OTHER).mkdirs();
    }


    /**
     * Clears the ongoing flag and status text on every account, saving each row separately.
     */
    public static void updateSyncStatus() {
        for (Account account : Account.getAll()) {
            account.setSyncOngoing(false);
            account.setStatus("");
            account.save();
        }
    }

    /**
     * Tests suffixes in order, and the first match increments exactly one counter. Matching is
     * case-sensitive: "a.JPG" counts as an image, but "report.PDF" matches nothing and changes no
     * counter. "backup.tar.gz" ends in ".gz" and counts as an archive. Names with no listed suffix
     * change nothing.
     */
    public void incrementMimeTypeCounter(String fileName) {
        if(fileName.endsWith(".pdf")){
            pdfCount++;
        } else if (fileName.endsWith(".doc") || fileName.endsWith(".txt")) {
            documentCount++;
        } else if (fileName.endsWith(".JPG") || fileName.endsWith(".png") || fileName.endsWith(".jpg") ||
                fileName.endsWith(".gif") || fileName.endsWith(".tiff")|| fileName.endsWith(".jpeg")) {
            imageCount++;
        } else if (fileName.endsWith(".tar") || fileName.endsWith(".zip") || fileName.endsWith(".gz") || fileName.endsWith(".rar") || fileName.endsWith(".7z")) {
            archiveCount++;
        }
    }

    /**
     * Negates the current flag and persists immediately, so the toggle survives without a separate
     * save.
     */
    public void enableDisableSync() {
        setSyncEnabled(!syncEnabled);
        save();
    }

    /**
     * Sets all four counters to zero and saves in one step.
     */
    public void resetFileCounters() {
        pdfCount = 0;
        documentCount = 0;
        archiveCount = 0;
        imageCount = 0;
        save();
    }
}
