/*
 * Tests the index refresh, session restore at start and contacts download against request logs and
 * alerts. refresh records the callback outcome in result, and the tests poll it with idleUntil
 * while the main looper runs. install accepts the terms and downloads set meta 7, so later request
 * counts start from a known point. restart clears the DownloadManager singleton so the next start
 * behaves like a new process. Tests that need scripted replies point the server_url setting at the
 * MockWebServer rule and queue responses in the order the app will ask for them.
 */
package com.draritia.pppbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class SyncTest extends AppTest
{
    /**
     * OLD swaps every "true" for "false", so it is the same index request with new=false and
     * debug=false.
     */
    private static final String NEW = "GET /api/v1/index/?device=android&os=35&new=true&debug=false";
    private static final String OLD = NEW.replace("true", "false");
    /**
     * Null until the latest refresh calls back, then its ok flag. It is volatile so that a write
     * from whichever thread runs the callback is seen by the polling loop.
     */
    private volatile Boolean result;
    /**
     * As a JUnit rule, the server is started before each test and shut down after it.
     */
    @Rule
    public MockWebServer mock = new MockWebServer();

    private void refresh(SetMetaManager target, boolean notify)
    {
        // Cleared first, so the waits that follow see this refresh's callback and not an earlier
        // one.
        result = null;
        DownloadManager.getInstance().refreshIndex(target, notify, (ok, set) ->
        {
            result = ok;
            return Unit.INSTANCE;
        });
    }

    /** Starts the app and waits for the startup refresh's terms dialog. */
    private static TabsFragmentActivity started()
    {
        TabsFragmentActivity activity = startApp();
        idleUntil(() -> latestDialog() != null);
        return activity;
    }

    private static void accept()
    {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs set meta 7 as the Settings tab does. */
    private void install()
    {
        accept();
        refresh(DataManager.getInstance().getSetMetaManager(7), true);
        // Waits for both the callback and the register POST, so request counts taken afterwards
        // start after install.
        idleUntil(() -> result != null && server.requests().contains("POST /api/v1/register/"));
        assertTrue(result);
    }

    /** A new app process, where a refresh is due. */
    private static void restart() throws Exception
    {
        // Clears the private static singleton by reflection, so startApp builds a fresh
        // DownloadManager, as a new process would, and a refresh is due again.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        startApp();
    }

    private static void settle()
    {
        // Runs the looper for half a second of wall-clock time, so work that should not happen has
        // time to show up in the request log.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static SharedPreferences account()
    {
        return DataManager.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    @Test
    public void signedInStartRestoresSessionLogsTheActiveSetAndRefreshes() throws Exception
    {
        started();
        install();
        UserAccount.saveAuthTokenToKeychain("sample-token");
        // n counts the requests made so far. The next start comes too soon after install for a
        // refresh, so the count must stay at n.
        int n = server.requests().size();
        startApp();
        settle();
        assertEquals("not due", n, server.requests().size());
        restart();
        // After the restart, four requests come in this order: the user profile for the saved
        // token, the download log, the non-new index, then the contacts for set 7.
        idleUntil(() -> server.requests().size() == n + 4);
        assertEquals(List.of("GET /api/v1/user/", "POST /api/v1/log/download/", OLD, "GET /api/v1/contact/?setMeta=7"),
                server.requests().subList(n, n + 4));
        assertEquals("sample-token", account().getString("session_token", null));
    }

    @Test
    public void notSignedInAStoredSessionSignsInAndNoneLogsOut() throws Exception
    {
        // A session token written only to preferences, with no one signed in, makes start sign in
        // with it, fetch the user info and tell the user.
        account().edit().putString("session_token", "sample-token").commit();
        startApp();
        // The terms version being set shows that the startup index refresh has finished.
        idleUntil(() -> DataManager.getInstance().termsOfServiceVersion != null);
        assertEquals("sample-token", UserAccount.authTokenFromKeychain());
        assertEquals("Sample Medic", UserAccount.sharedAccount().getInfo().get("name"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                dialogText((AlertDialog) d).equals("Information: You have been signed in automatically.")));
        // With the preferences cleared, the next start finds no session and leaves no user info.
        // It asks for the user first, then sends both the new and the non-new index requests.
        account().edit().clear().commit();
        restart();
        idleUntil(() -> server.requests().size() == 3);
        assertNull(UserAccount.sharedAccount().getInfo());
        assertEquals(List.of("GET /api/v1/user/", NEW, OLD), server.requests());
    }

    @Test
    public void indexRefreshFillsTheDataAndCallsBackAfterTheTerms()
    {
        // Header and footer wrap the terms text, each on its own line after a leading newline, as
        // the expected string shows.
        setting("tos_header", "HEAD");
        setting("tos_footer", "FOOT");
        started();
        AlertDialog terms = latestDialog();
        DataManager data = DataManager.getInstance();
        assertEquals("\nHEAD\nTerms of use of Protocols in your service area. Use these protocols under medical direction.\nFOOT",
                data.getTermsOfService());
        assertEquals("Sample County, North Region", data.getSetMetaManager(7).getTitle());
        assertEquals(1, data.getAppMessages().size());
        // A second refresh shows a new terms dialog and holds its callback until that dialog is
        // accepted, so result stays null until accept.
        refresh(null, false);
        idleUntil(() -> latestDialog() != terms);
        assertNull(result);
        accept();
        assertTrue(result);
        assertEquals(List.of(NEW, OLD), server.requests());
    }

    @Test
    public void aSecondRefreshTakesOverAndOneDuringADownloadIsIgnored()
    {
        started();
        accept();
        // called[0] becomes true only if the set download succeeds before the plain refresh has
        // called back.
        boolean[] called = new boolean[2];
        refresh(null, false);
        DownloadManager.getInstance().refreshIndex(DataManager.getInstance().getSetMetaManager(7), false, (ok, set) ->
        {
            called[0] = ok && result == null;
            refresh(null, false);
            return Unit.INSTANCE;
        });
        // Only two index requests are made, the startup one and the one for this download. The
        // superseded refresh and the one started inside the callback never call back or reach the
        // server.
        idleUntil(() -> called[0]);
        settle();
        assertNull(result);
        assertEquals(20260101, DataManager.getActiveSetManager().getDocumentSet().getId());
        assertEquals(2, server.requests().stream().filter(r -> r.contains("/index/")).count());
    }

    @Test
    public void contactsSavedForAnInactiveSetShownForTheActiveOneErrorsLogged() throws Exception
    {
        TabsFragmentActivity activity = started();
        // Contacts are saved under the set meta folder even when the set is not installed, and the
        // Contacts tab stays empty until it is.
        File saved = new File(activity.getFilesDir(), "setMetas/7/contacts.data");
        DownloadManager.Companion.downloadContactData(7);
        idleUntil(saved::exists);
        assertTrue(Files.readString(saved.toPath()).contains("Poison Control"));
        assertTrue(rows(activity, "Contacts").isEmpty());
        install();
        // The queue answers, in order, the next index with the set id raised by one so that an
        // update is flagged, then the contacts list, then a body that is not a contacts list.
        mock.enqueue(new MockResponse().setBody(Files.readString(Path.of("stubs/server/data/index.json")).replace("20260101", "20260102")));
        mock.enqueue(new MockResponse().setBody("[{\"name\": \"Desk\", \"phone\": \"1\"}]"));
        mock.enqueue(new MockResponse().setBody("oops"));
        setting("server_url", mock.url("/").toString());
        refresh(null, false);
        idleUntil(() -> rows(activity, "Contacts").equals(List.of("Desk  1")));
        assertTrue(DataManager.getInstance().getSetMetaManager(7).getUpdateAvailable());
        AlertDialog dialog = latestDialog();
        DownloadManager.Companion.downloadContactData(7);
        // The malformed contacts body is only logged: the shown contacts stay the same and no new
        // dialog opens.
        idleUntil(() -> ShadowLog.getLogsForTag("pppbase").stream().anyMatch(l -> l.msg.startsWith("Error processing contacts")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Desk  1"), rows(activity, "Contacts"));
        assertSame(dialog, latestDialog());
    }

    /** The alert a failed refresh shows, or null. */
    private String fail(Object[] answer)
    {
        // If the latest dialog is still this one after the refresh, no alert was shown.
        AlertDialog before = latestDialog();
        if (answer.length > 3)
            mock.enqueue(new MockResponse().setResponseCode((int) answer[2]).setBody((String) answer[3]));
        refresh(null, (boolean) answer[1]);
        idleUntil(() -> result != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(result);
        return latestDialog() == before ? null : dialogText(latestDialog());
    }

    @Test
    public void indexErrorsFailTheRefreshEachWithItsOwnAlert() throws Exception
    {
        started();
        setting("server_url", mock.url("/").toString());
        String error = "Download error: ";
        // Rows with notify false expect no alert, so a failure stays silent unless notify is asked
        // for.
        Object[][] answers = {
            {null, false, 503, "down"},
            {"Server maintenance: down", true, 503, "down"},
            {error + "refreshIndex received HTTP code 404 (null)", true, 404, "{}"},
            {error + "boom (null)", true, 500, "boom"},
            {error + "Unexpected response from index (null)", true, 200, "null"},
            {error + "Missing or malformed globalData from index response (null)", true, 200, "{}"},
            {error + "Missing/unexpected tosText from index response (null)", true, 200, "{\"globalData\": {}}"},
            {null, false},
            {error + "A network error occurred. Exception: No Internet connection", true},
        };
        for (Object[] answer : answers)
        {
            // Two-entry rows first drop the active network, so the refresh fails without queuing
            // or sending anything.
            if (answer.length == 2)
                shadowOf(DataManager.getContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertEquals(answer[0], fail(answer));
        }
        // Seven rows queue a response, and each is consumed once; the offline rows add no
        // requests.
        assertEquals(7, mock.getRequestCount());
    }
}
