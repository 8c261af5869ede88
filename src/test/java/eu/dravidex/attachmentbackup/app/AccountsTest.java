/*
 * Drives the add-account form and the account row menu under Robolectric, against a GreenMail
 * IMAPS server started before each test and stopped after it, holding one user. openForm goes
 * through MainActivity's add button and builds the form from the intent that button started. fill
 * then puts the server, port and credentials into the form's fields. The login tests click the
 * test-connection button and use MailServer.waitFor to let the background check finish before
 * asserting, and every test ends with the job manager reset.
 */
package eu.dravidex.attachmentbackup.app;

import static eu.dravidex.attachmentbackup.app.AppTest.accountList;
import static eu.dravidex.attachmentbackup.app.AppTest.storeAccount;
import static eu.dravidex.attachmentbackup.app.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.icegreen.greenmail.util.GreenMail;

import eu.dravidex.attachmentbackup.app.activities.AddAccountActivity;
import eu.dravidex.attachmentbackup.app.activities.MainActivity;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.models.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** Adding an account against a real IMAPS server, and the row menu's delete and sync switch. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountsTest {
    private GreenMail greenMail;

    @Before
    public void startServer() {
        greenMail = MailServer.start();
        // Address, login name and password; the tests log in with "secret" and expect "wrong" to
        // be refused.
        greenMail.setUser("bob@example.org", "bob@example.org", "secret");
    }

    @After
    public void stopServer() throws Exception {
        greenMail.stop();
        // Clears any sync request a test scheduled, the same reset the other test classes use.
        SyncTest.resetJobManager();
    }

    /**
     * The form is built from whatever intent the button started, so any extras on it reach the
     * form as they would in the app.
     */
    private static AddAccountActivity openForm(MainActivity main) {
        main.findViewById(R.id.buttonAddAccount).performClick();
        // Robolectric only records the started intent and launches nothing, hence the explicit
        // build below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AddAccountActivity.class, intent).setup().get();
    }

    /**
     * Ports are passed as strings because the form's fields and the Account port are text.
     */
    private static void fill(AddAccountActivity form, String email, String username, String password) {
        ((EditText) form.findViewById(R.id.editTextImapServer)).setText(MailServer.HOST);
        ((EditText) form.findViewById(R.id.editTextImapPort)).setText(MailServer.PORT);
        ((EditText) form.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) form.findViewById(R.id.editTextPassword)).setText(password);
    }

    private static CharSequence error(AddAccountActivity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    @Test
    public void addAccountLogsInAndSavesIt() throws Exception {
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AddAccountActivity form = openForm(main);
        fill(form, "bob@example.org", "", "secret");
        EditText port = form.findViewById(R.id.editTextImapPort);
        port.setText(MailServer.OTHER_PORT);

        // An empty user name is filled from the address; the next click tests the login.
        form.findViewById(R.id.buttonTestConnection).performClick();
        assertEquals("bob@example.org", ((EditText) form.findViewById(R.id.editTextUsername)).getText().toString());
        assertTrue(Account.getAll().isEmpty());
        form.findViewById(R.id.buttonTestConnection).performClick();
        // Nothing listens on that port; the corrected port is the one tested next.
        MailServer.waitFor(() -> form.findViewById(R.id.buttonTestConnection).isEnabled());
        assertTrue(Account.getAll().isEmpty());
        port.setText(MailServer.PORT);
        form.findViewById(R.id.buttonTestConnection).performClick();
        // On success the form finishes, and this waits for that before reading the store.
        MailServer.waitFor(form::isFinishing);

        Account account = Account.getByEmailAddress("bob@example.org");
        // A new account starts with an empty status, sync enabled, no sync ongoing, queue position
        // 0 and a PDF count of 0.
        assertEquals("", account.getStatus());
        assertTrue(account.getSyncEnabled());
        assertFalse(account.getSyncOngoing());
        assertEquals(MailServer.HOST, account.getImapServer());
        assertEquals(MailServer.PORT, account.getImapPort());
        assertEquals("bob@example.org", account.getImapUserName());
        assertEquals(Integer.valueOf(0), account.getQueueOrder());
        assertEquals(Integer.valueOf(0), account.getPdfCount());
        String location = Environment.getExternalStorageDirectory() + "/attachments-backup/bob/example.org/";
        assertEquals(location, account.getDownloadLocation());
        // Each of the five category folders must exist as soon as the account is saved.
        for (String folder : new String[] {"Documents", "Pictures", "Archives", "Code", "Other"}) {
            assertTrue(folder, new java.io.File(location, folder).isDirectory());
        }
        assertEquals(form.getString(R.string.account_added), ShadowToast.getTextOfLatestToast());

        // The pause and resume is what brings the new row into the list here.
        controller.pause().resume();
        RecyclerView list = accountList(main);
        assertEquals(1, list.getChildCount());
        assertEquals("bob@example.org", text(list.getChildAt(0), R.id.content));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndSavesNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AddAccountActivity form = openForm(main);
        fill(form, "bob@example.org", "bob@example.org", "wrong");
        form.findViewById(R.id.buttonTestConnection).performClick();
        // Disabled as soon as the check starts, before any answer comes back.
        assertFalse(form.findViewById(R.id.buttonTestConnection).isEnabled());

        MailServer.waitFor(() -> form.findViewById(R.id.buttonTestConnection).isEnabled());
        TextView snackbar = form.findViewById(android.support.design.R.id.snackbar_text);
        // The message begins with the fixed failure text and a newline, and the server's reason
        // follows.
        assertTrue(snackbar.getText().toString().startsWith(form.getString(R.string.lbl_imap_connection_failed) + "\n"));
        // The progress bar is hidden again and the form stays open for another try.
        assertEquals(View.GONE, form.findViewById(R.id.progressBar2).getVisibility());
        assertFalse(form.isFinishing());
        assertTrue(Account.getAll().isEmpty());
    }

    @Test
    public void formFlagsEmptyFieldsAndAStoredAddress() {
        // A stored account with the same address, for the duplicate check at the end.
        storeAccount("bob@example.org", true);
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class).setup().get();

        // With every field empty, one click sets an error on each of the five fields and leaves
        // the button enabled, so no connection starts.
        form.findViewById(R.id.buttonTestConnection).performClick();
        assertEquals(form.getString(R.string.lbl_imap_server_empty), error(form, R.id.editTextImapServer));
        assertEquals(form.getString(R.string.lbl_imap_port_empty), error(form, R.id.editTextImapPort));
        assertEquals(form.getString(R.string.lbl_email_empty), error(form, R.id.editTextEmail));
        assertEquals(form.getString(R.string.lbl_username_empty), error(form, R.id.editTextUsername));
        assertEquals(form.getString(R.string.lbl_password_empty), error(form, R.id.editTextPassword));
        assertTrue(form.findViewById(R.id.buttonTestConnection).isEnabled());

        // An address without an @ gives no download location.
        fill(form, "bob", "bob@example.org", "secret");
        form.findViewById(R.id.buttonTestConnection).performClick();
        assertEquals(form.getString(R.string.lbl_email_invalid), error(form, R.id.editTextEmail));
        assertTrue(form.findViewById(R.id.buttonTestConnection).isEnabled());

        // Every field is now valid, but the address matches the stored account, so the form
        // refuses before any login.
        fill(form, "bob@example.org", "bob@example.org", "secret");
        form.findViewById(R.id.buttonTestConnection).performClick();
        assertEquals(form.getString(R.string.lbl_email_exists), error(form, R.id.editTextEmail));
        assertTrue(form.findViewById(R.id.buttonTestConnection).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar2).getVisibility());
        // Still only the account stored at the start.
        assertEquals(1, Account.getAll().size());
    }

    /**
     * Opens the first row's menu and clicks the item at position; in the test below, 0 deletes the
     * account and 1 switches its sync.
     */
    private static void chooseFromRowMenu(MainActivity main, int position) {
        RecyclerView list = accountList(main);
        list.getChildAt(0).findViewById(R.id.imageButton).performClick();
        // The popup appears through the main looper, so pending work runs before the window is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The item id is taken from the menu's adapter, so the click carries the same id a real
        // tap would.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        // Lets the click's handling and its toast run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowMenuSwitchesSyncAndDeletesTheAccountWithItsFiles() {
        // Two accounts, each owning one file row, so the delete can be seen to remove only its own
        // account's files.
        Account account = storeAccount("bob@example.org", true);
        Account other = storeAccount("carol@example.org", true);
        for (Account owner : new Account[] {account, other}) {
            File file = new File();
            file.setAccount(owner);
            file.setLocation("/backup/" + owner.getAddress() + "/a.pdf");
            file.setSize("3");
            file.save();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // storeAccount gives the first account queue order 0 and the second 1; the first row is
        // expected to be the first account.
        chooseFromRowMenu(main, 1);
        assertFalse(Account.getByEmailAddress("bob@example.org").getSyncEnabled());
        assertEquals(main.getString(R.string.account_updated), ShadowToast.getTextOfLatestToast());
        // Only the other account stays enabled.
        assertEquals(1, Account.getEnabled().size());

        chooseFromRowMenu(main, 0);
        assertNull(Account.getByEmailAddress("bob@example.org"));
        assertEquals(main.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        // The deleted account's file row is gone while the other account's row stays, leaving one
        // row in the whole table.
        assertTrue(account.files().isEmpty());
        assertEquals(1, other.files().size());
        assertEquals(1, new Select().from(File.class).execute().size());
        RecyclerView list = accountList(main);
        assertEquals(1, list.getChildCount());
        assertEquals("carol@example.org", text(list.getChildAt(0), R.id.content));
    }
}
