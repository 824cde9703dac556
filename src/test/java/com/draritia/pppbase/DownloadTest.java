/*
 * Tests the download of set meta 7 end to end. Each test starts the app, calls
 * DownloadManager.refreshIndex as the Settings tab does, and records each outcome in results as
 * "ok id". To shape the answers, proxy() puts a MockWebServer in front of the stub server: it
 * rewrites response bodies with pairs of strings, answers a few fixed paths with failures, and
 * maps requests for 20260102 back to the stub's 20260101 data. Assertions then check the files
 * under the app's files folder, the dialogs shown and the requests the stub server logged.
 */
package com.draritia.pppbase;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class DownloadTest extends AppTest
{
    /**
     * Synchronized, because the download callback adds to it and the test thread reads its size,
     * and these need not be the same thread.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private MockWebServer mock;
    /**
     * volatile, because the dispatcher reads it on MockWebServer's threads while a test replaces
     * it on the test thread.
     */
    private volatile String[] edits = {};

    /**
     * The mock server exists only in tests that called proxy().
     */
    @After
    public void stopMock() throws IOException
    {
        if (mock != null)
            mock.shutdown();
    }

    /** Points the app at a proxy of the server stand-in that edits its answers (pairs from, to). */
    private void proxy(String... pairs)
    {
        // Later calls only swap the edits. The mock server and its dispatcher are created once per
        // test and always read the current edits.
        edits = pairs;
        if (mock != null)
            return;
        mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                // These fixed paths never reach the stub: /403 refuses, /stall never answers,
                // /drop closes after the request, and /cut sends 99 bytes and breaks mid-body.
                String path = request.getPath();
                if (path.equals("/403"))
                    return new MockResponse().setResponseCode(403);
                if (path.equals("/stall"))
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                if (path.equals("/drop"))
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                if (path.equals("/cut"))
                    return new MockResponse().setBody("x".repeat(99)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                // baseUrl ends in a slash, so the path's leading slash is dropped. Replacing
                // 20260102 with 20260101 lets a set whose id was bumped by an edit still be
                // fetched.
                try (var in = new URL(baseUrl + path.substring(1).replace("20260102", "20260101")).openStream())
                {
                    String body = new String(in.readAllBytes());
                    // Pairs apply in order, each to the previous output, so a later pair can match
                    // text an earlier one inserted. edits must hold an even number of strings.
                    for (int i = 0; i < edits.length; i += 2)
                        body = body.replace(edits[i], edits[i + 1]);
                    return new MockResponse().setBody(body);
                }
                catch (IOException e)
                {
                    // A stub request that fails, such as a missing file, reaches the app as a 404.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Set only after the mock exists, so all later app requests go through the proxy.
        setting("server_url", mock.url("/").toString());
    }

    private static TabsFragmentActivity start()
    {
        TabsFragmentActivity activity = startApp();
        // Startup has settled once a dialog is up, before the test acts.
        idleUntil(() -> latestDialog() != null); // the terms
        return activity;
    }

    /** Downloads set meta 7 as the Settings tab does. */
    private void download(boolean wait)
    {
        // n counts earlier outcomes, so waiting for n + 1 waits for this call's outcome only.
        int n = results.size();
        // Each outcome becomes "ok id", such as "true 20260101" on success or "false null" when no
        // set comes back. The callback is a Kotlin function, so it returns Unit.INSTANCE.
        DownloadManager.getInstance().refreshIndex(DataManager.getInstance().getSetMetaManager(7), true, (ok, set) ->
        {
            results.add(ok + " " + (set == null ? null : set.getDocumentSet().getId()));
            return Unit.INSTANCE;
        });
        if (wait)
            awaitResult(n + 1);
    }

    private void awaitResult(int count)
    {
        idleUntil(() -> results.size() >= count);
        // One more idle runs what the app posts after the outcome, such as an error dialog, before
        // the test checks it.
        shadowOf(getMainLooper()).idle();
    }

    private static File file(String path)
    {
        return new File(DataManager.getContext().getFilesDir(), path);
    }

    /** The latest dialog if it is a showing horizontal progress dialog. */
    private static ProgressDialog bar()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while the latest dialog is another style or no longer showing, so
        // idleUntil(bar() != null) waits for a showing horizontal bar.
        return dialog instanceof ProgressDialog && dialog.isShowing()
                && shadowOf((ProgressDialog) dialog).getProgressStyle() == ProgressDialog.STYLE_HORIZONTAL ? (ProgressDialog) dialog : null;
    }

    private long requests(String part)
    {
        // Counts the request lines logged by the stub server that contain part. Requests the proxy
        // answers itself never reach the stub and are not counted.
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    /**
     * A signed-in download installs set 20260101 under sets/ and records meta 7 as active in
     * state.json. Afterwards the app posts sync and register once each, and the Protocols tab
     * lists the Cardiac entry.
     */
    @Test
    public void downloadInstallsTheSetAndShowsItInProtocols() throws Exception
    {
        UserAccount.saveAuthTokenToKeychain("sample-token");
        TabsFragmentActivity activity = start();
        download(true);
        assertEquals(List.of("true 20260101"), results);
        SetManager set = DataManager.getActiveSetManager();
        assertEquals(set, DataManager.getInstance().getSetMetaManager(7).getManager());
        assertEquals("I have received the Sample Protocols.", set.getDocumentSet().getReceiptAckText());
        assertTrue(file("sets/20260101/chapter-3.pdf").isFile() && file("sets/20260101/cardiac.png").isFile());
        assertTrue(Files.readString(file("sets/20260101/nodetree.data").toPath()).contains("chapter-3.pdf"));
        assertTrue(Files.readString(file("state.json").toPath()).contains("\"activeSetMetaId\":7"));
        // Sync and register finish after the outcome is reported, so they are waited for
        // separately.
        idleUntil(() -> requests("POST /api/v1/user/sync/") == 1 && requests("POST /api/v1/register/") == 1);
        // Visiting Settings first makes the switch to Protocols an actual change of tab.
        activity.tabHost.setCurrentTabByTag("Settings");
        activity.tabHost.setCurrentTabByTag("Protocols");
        assertEquals(List.of("Cardiac"), rows(activity, "Protocols"));
    }

    /**
     * Checks that an update reuses files already on disk instead of downloading them again.
     */
    @Test
    public void updateCopiesFilesWhoseChecksumOrIdentifierMatches()
    {
        start();
        // Puts "identifier":"i" before every fileName, so every file gets the identifier i.
        String[] identifier = { "\"fileName\":\"", "\"identifier\":\"i\",\"fileName\":\"" };
        // Prefixes every checksum with x and changes the set id from 20260101 to 20260102.
        String[] newer = { "\"checksum\":\"", "\"checksum\":\"x", "\"id\": 20260101", "\"id\": 20260102" };
        proxy(identifier);
        download(true);
        assertEquals(2, requests("/files/"));
        // The checksums now differ from the installed files, but the identifiers still match.
        proxy(identifier[0], identifier[1], newer[0], newer[1], newer[2], newer[3]);
        download(true);
        // Installing the new id removes the old id's folder.
        assertFalse(file("sets/20260101").exists());
        // With no identifiers left, the files must match by checksum; the stored ones already
        // carry the x-prefixed checksums.
        proxy(newer);
        download(true);
        assertEquals(List.of("true 20260101", "true 20260102", "true 20260102"), results);
        // Still only the first download's 2 file requests, so neither update fetched a file.
        assertEquals(2, requests("/files/"));
        assertTrue(file("sets/20260102/chapter-3.pdf").isFile());
    }

    /**
     * Checks that storage, offline and restricted checks each end a download before any file is
     * fetched.
     */
    @Test
    public void downloadStopsBeforeTheFilesWhenTheSetCannotBeTaken()
    {
        start();
        proxy();
        // No free or available blocks, so the storage check fails.
        ShadowStatFs.registerStats("/", 100, 0, 0);
        download(true);
        assertEquals("Download error: Not enough storage: the set needs 1 MB.", dialogText(latestDialog()));
        // Storage is restored, so each later attempt fails only for the reason its edit
        // introduces.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        proxy("\"offline\": false", "\"offline\": true", "\"offlineReason\": null", "\"offlineReason\": \"Closed\"");
        download(true);
        assertEquals("Set unavailable: This set cannot be downloaded: Closed", dialogText(latestDialog()));
        // Marks the set restricted, and adds two set entries: 20251201 of meta 7 before the real
        // set and 1 of meta 8 after it.
        proxy("\"restricted\": false", "\"restricted\": true", "\"sets\": [", "\"sets\": [{\"id\": 20251201, \"setMeta\": 7}, ",
                "\"publishedDate\": \"2026-01-01\"", "\"publishedDate\": \"2026-01-01\"}, {\"id\": 1, \"setMeta\": 8");
        download(false);
        idleUntil(() -> dialogText(latestDialog()).startsWith("Restricted set: "));
        AlertDialog prompt = latestDialog();
        // Confirming brings up another restricted prompt instead of downloading; cancelling that
        // prompt ends the attempt as failed.
        prompt.getButton(BUTTON_POSITIVE).performClick();
        idleUntil(() -> latestDialog() != prompt && dialogText(latestDialog()).startsWith("Restricted set: "));
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        awaitResult(3);
        assertEquals(Collections.nCopies(3, "false null"), results);
        // Only two of the three attempts reached the set's detail request.
        assertEquals(2, requests("GET /api/v1/set/20260101/?appVerbose=true&debug=false&updating=false"));
    }

    /**
     * Checks that one bad file fails the whole download and leaves no tmp folder.
     */
    @Test
    public void aBadFileFailsTheWholeDownload()
    {
        start();
        proxy();
        // baseUrl ends in a slash, so this is the stub's file folder.
        String files = baseUrl + "files/";
        String[][] cases = {
            { "\"fileName\":\"cardiac.png\"", "\"fileName\":\"../x.png\"", "Invalid file name: ../x.png (Sample County" },
            { "\"url\":\"", "\"url\":\"bad", "Invalid URL: badhttp" },
            { files + "cardiac.png", mock.url("/403").toString(), "error: The download has timed out." },
            { files + "cardiac.png", files + "gone.png", "download cardiac.png: statusCode is 404" },
            { files + "cardiac.png", mock.url("/drop").toString(), "Download error: unexpected end of stream" },
            { files + "cardiac.png", mock.url("/cut").toString(), "Download error: " },
            { files + "chapter.pdf", files + "cardiac.png", "Downloaded file chapter-3.pdf" } };
        for (String[] c : cases)
        {
            // Each case changes one value: a file name that leaves the folder, a URL without its
            // scheme, a file URL answered with 403, missing, dropped or cut, or a PDF whose bytes
            // are the PNG. Each must show its message and remove tmp/20260101.
            proxy(c[0], c[1]);
            download(true);
            assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).contains(c[2]));
            assertFalse(c[2], file("tmp/20260101").exists());
        }
        // All seven cases report failure with no set.
        assertEquals(Collections.nCopies(7, "false null"), results);
    }

    /**
     * Checks that cancelling, or starting the same set again, ends a running download as failed.
     */
    @Test
    public void aRunningDownloadStopsWhenCancelledOrStartedAgain()
    {
        start();
        proxy();
        download(false);
        // Cancelling the dialog shown right after the start stops the first attempt.
        ShadowDialog.getLatestDialog().cancel();
        awaitResult(1);
        // Raises chapter.pdf's size from 866 to 5000 and points its URL at /stall, which never
        // answers, so the download hangs mid-files.
        String[] stall = { "\"size\":866", "\"size\":5000", baseUrl + "files/chapter.pdf", mock.url("/stall").toString() };
        proxy(stall);
        download(false);
        idleUntil(() -> bar() != null);
        assertEquals(4, bar().getMax());
        bar().cancel();
        awaitResult(2);
        // Cancelling during the stalled file removes the partly filled tmp folder.
        assertFalse(file("tmp/20260101").exists());
        proxy(stall[0], stall[1], stall[2], stall[3], "\"restricted\": false", "\"restricted\": true");
        download(false);
        idleUntil(() -> dialogText(latestDialog()).startsWith("Restricted set: "));
        AlertDialog prompt = latestDialog();
        // Clearing the flag while the prompt is open lets its positive button go on to download.
        DataManager.getInstance().getSetMetaManager(7).getSetMeta().setRestricted(false);
        prompt.getButton(BUTTON_POSITIVE).performClick();
        idleUntil(() -> bar() != null);
        // A second click on the same prompt starts the same set while the first download is
        // stalled, and that start is refused.
        prompt.getButton(BUTTON_POSITIVE).performClick();
        awaitResult(3);
        assertTrue(dialogText(latestDialog()).contains("20260101 which already has a download in progress"));
        assertFalse(file("tmp/20260101").exists());
        assertEquals(Collections.nCopies(3, "false null"), results);
        assertEquals(3, requests("/set/"));
    }
}
