/*
 * Checks MainActivity's start screen, drawer navigation and back key, and Constants.getMessage,
 * and supplies the helpers the other test classes import statically. storeAccount writes an
 * Account with every column set, so callers get a usable row without going through the add form.
 * accountList runs pending main-thread work and lays the list out at a fixed size, because rows
 * exist only once the RecyclerView is measured and laid out. text reads a TextView inside a row.
 */
package eu.dravidex.attachmentbackup.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.dravidex.attachmentbackup.app.activities.MainActivity;
import eu.dravidex.attachmentbackup.app.fragments.AboutFragment;
import eu.dravidex.attachmentbackup.app.fragments.AccountFragment;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.utils.Constants;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Start, the account list, the drawer and Constants.getMessage. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void resetJobManager() throws Exception {
        // Same reset the other test classes use, so no sync request survives into the next test.
        SyncTest.resetJobManager();
    }

    static Account storeAccount(String address, boolean syncEnabled) {
        Account account = new Account();
        account.setAddress(address);
        account.setImapServer("127.0.0.1");
        account.setImapPort("3993");
        account.setImapUserName(address);
        account.setPassword("secret");
        account.setImportContacts(false);
        account.setStatus("");
        account.setSyncEnabled(syncEnabled);
        account.setSyncOngoing(false);
        // The queue order is the number of accounts already stored, so accounts saved one after
        // another get 0, 1, 2 in turn.
        account.setQueueOrder(Account.getAll().size());
        // Placed under the app's external files directory with the whole address as folder name;
        // unlike the add form, it does not split at the @.
        account.setDownloadLocation(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/" + address + "/");
        account.setPdfCount(0);
        account.setDocumentCount(0);
        account.setArchiveCount(0);
        account.setImageCount(0);
        account.save();
        return account;
    }

    static RecyclerView accountList(MainActivity activity) {
        // Lets posted work such as fragment transactions finish, so the list view exists.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list);
        // Robolectric does not lay views out on its own; without this measure and layout the list
        // has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsHeaderAndStoredAccounts() {
        // The application in use must be the app's own class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReklaimApplication);
        Account account = storeAccount("alice@example.org", true);
        // The counts are set after the first save to check that the row shows the stored values: 3
        // PDFs, 2 pictures, 0 archives.
        account.setPdfCount(3);
        account.setImageCount(2);
        account.save();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView header = activity.findViewById(R.id.serviceSwitch);
        // No sync has run, so the header shows the not-running text.
        assertEquals(activity.getString(R.string.service_not_running), header.getText().toString());
        RecyclerView list = accountList(activity);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("alice@example.org", text(row, R.id.content));
        assertEquals("3", text(row, R.id.txtPdf));
        assertEquals("2", text(row, R.id.txtPictures));
        assertEquals("0", text(row, R.id.txtArchives));
        // No sync is ongoing for this account, so its progress bar is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void drawerShowsAboutAndAccountsAndBackClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each selection swaps the fragment in the container through a transaction that runs on
        // the next idle.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);

        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_accounts));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccountFragment);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, without the slide.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        // The drawer slides shut as it is drawn: let the slide's time pass, then draw it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Back closes the drawer instead of leaving the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getMessageNamesMappedCodesAndThrowsForOthers() {
        // A mapped code gives its name after "Reason = ", and -1 maps to UNKNOWN.
        assertEquals("Reason = BILLING_RESPONSE_RESULT_USER_CANCELED", Constants.getMessage(1));
        assertEquals("Reason = UNKNOWN", Constants.getMessage(-1));
        try {
            // 0 has no entry, so getMessage throws IllegalStateException naming the code.
            Constants.getMessage(0);
            fail("0 is not a mapped code");
        } catch (IllegalStateException expected) {
            assertEquals("Unknown response code: 0", expected.getMessage());
        }
    }
}
