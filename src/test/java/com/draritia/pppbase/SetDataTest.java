/*
 * Exercises SetManager, SetMetaManager, SerialTaskRunner and the file helpers directly, outside
 * the download flow. Each test works on set meta 7 with document set 20260101. Setup makes that
 * meta the only one registered, with region 1 "R", leaves no set active and uses a plain Activity
 * for dialogs. Table-of-contents data is written as plist XML built from Java maps, and other data
 * files as Java-serialized objects.
 */
package com.draritia.pppbase;

import static java.nio.charset.StandardCharsets.*;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.draritia.pppbase.models.*;
import com.google.android.gms.tasks.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.util.*;
import java.util.concurrent.Executors;

import app.braverix.SerialTaskRunner;
import app.fileio.*;

public class SetDataTest extends AppTest
{
    /**
     * JUnit makes a new test instance for each test, so these start fresh every time.
     */
    SetMetaManager meta = new SetMetaManager(new SetMeta(7, 1), null);
    SetManager sm = new SetManager(new DocumentSet(7, 20260101));
    Activity activity;

    /**
     * Makes meta the only registered set meta, with its region named "R", and clears any active
     * set left over.
     */
    @Before
    public void setUpSet()
    {
        DataManager.getInstance().setSetMetaManagers(List.of(meta));
        DataManager.getInstance().setRegions(List.of(new Region(1, "R")));
        DataManager.setActiveSetManager(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Dialogs raised by the code under test attach to this activity, and prompt() reads the
        // activity it starts next.
        Util.setCurrentActivity(activity);
    }

    /**
     * The token decides what the stub server answers about the user, which the access checks then
     * follow.
     */
    static void signIn(String token)
    {
        UserAccount.saveAuthTokenToKeychain(token);
        // A one-element array lets the lambda store the answer; null means none has arrived yet.
        Boolean[] ok = {null};
        UserAccount.getMyInfoFromServer((o, e) -> ok[0] = o);
        idleUntil(() -> ok[0] != null);
    }

    /**
     * Writes o in Java serialization, as the app's .dat files are read.
     */
    static void serialize(File file, Object o) throws IOException
    {
        // Parents are created first, since FileOutputStream does not create folders.
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(o);
        }
    }

    /**
     * Maps become dict elements with a key element before each value, lists become array, Boolean
     * becomes <true/> or <false/>, Integer becomes integer, and anything else becomes string. For
     * example, Map.of("UID", 3) gives <dict><key>UID</key><integer>3</integer></dict>. Key order
     * follows the map's iteration order, so it is not fixed.
     */
    static String plist(Object o)
    {
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> "<key>" + e.getKey() + "</key>" + plist(e.getValue())).collect(joining("", "<dict>", "</dict>"));
        if (o instanceof List<?> l)
            return l.stream().map(SetDataTest::plist).collect(joining("", "<array>", "</array>"));
        return o instanceof Boolean ? "<" + o + "/>" : o instanceof Integer ? "<integer>" + o + "</integer>" : "<string>" + o + "</string>";
    }

    /**
     * Builds a small table of contents. Group r (UID 1) is the main node and lists group g (UID 2,
     * icon i.png), which lists restricted protocol p (UID 3, file c.pdf). Contact c has no name.
     * The result is a HashMap so tests can change it.
     */
    static Map<String, Object> toc()
    {
        return new HashMap<>(Map.of("receiptAckText", "ack", "restrictedMD5", "md5",
            "protocols", Map.of("p", Map.of("UID", 3, "long", "P", "file", "c.pdf", "restricted", true)),
            "groups", Map.of("r", Map.of("UID", 1, "long", "R", "isMain", true, "list", List.of(2)),
                "g", Map.of("UID", 2, "long", "G", "icon", "i.png", "list", List.of(3))),
            "files", Map.of("f", Map.of("fileName", "c.pdf")), "icons", Map.of("i", Map.of("fileName", "i.png")),
            "contacts", Map.of("a", Map.of("name", "Dispatch", "flagged", true),
                "b", Map.of("name", "base", "special", true), "c", Map.of("phone", "1"))));
    }

    /**
     * Writes toc.xml into the set folder and returns what loadToc reports.
     */
    boolean load(Object toc) throws Exception
    {
        sm.getSetFile().mkdirs();
        FileReadWriteKt.writeBytes(new File(sm.getSetFile(), "toc.xml"), ("<plist>" + plist(toc) + "</plist>").getBytes());
        return sm.loadToc();
    }

    @Test
    public void loadTocStoresContactsMetaAndNodeTree() throws Exception
    {
        // Text keyed by UID 3 is saved first, so loading attaches it to node 3's content.
        serialize(new File(sm.getSetFile(), "extracted_text.dat"), new HashMap<>(Map.of(3, "text")));
        assertTrue(load(toc()));
        assertEquals("base", meta.getContacts().get(0).getName());
        assertTrue(meta.getHasFlaggedContacts() && meta.getHasSpecialContacts());
        assertEquals("ack md5", sm.getDocumentSet().getReceiptAckText() + " " + meta.getSetMeta().getRestrictedMD5());
        // A new manager reads the tree back from disk, which shows that loadToc saved it.
        SetManager copy = new SetManager(sm.getDocumentSet());
        copy.loadNodeTree(null);
        assertEquals("i.png", copy.findNode(2).getIcon().fileName());
        assertEquals("text", copy.findNode(3).getContent().getExtractedText());
    }

    @Test
    public void loadTocFailsOnMissingPiecesAndForeignClasses() throws Exception
    {
        // Fails because no toc.xml has been written yet.
        assertFalse(sm.loadToc());
        // The plain string "<" becomes <string><</string>, which is not valid XML.
        assertFalse(load("<"));
        Map<String, Object> toc = toc();
        toc.put("groups", Map.of());
        // Without groups, no node is marked main.
        assertFalse(load(toc)); // no main node
        toc.remove("protocols");
        assertFalse(load(toc));
        toc.put("protocols", Map.of("p", Map.of("UID", 3, "long", "P", "isMain", true)));
        toc.remove("groups");
        // Protocols are present and one is main, but groups are missing.
        assertFalse(load(toc));
        // A Date inside the text map is a class the reader does not accept, so loading throws
        // InvalidClassException instead of returning false.
        serialize(new File(sm.getSetFile(), "extracted_text.dat"), new HashMap<>(Map.of(3, new Date())));
        assertThrows(InvalidClassException.class, () -> load(toc()));
    }

    @Test
    public void nodeTreeSkipsHiddenNodesAndUnloadSparesActiveSet()
    {
        // Hidden node 2 is dropped together with its child 5, so its restricted flag does not
        // count. The earlier setRestricted(true) ends false, and the stripped child makes the set
        // stripped. The child reuses uid 1, and findNode(1) returns that child, not the root.
        sm.setRestricted(true);
        sm.loadNodeTreeFromMap(Map.of("uid", 1, "children", List.of(
            Map.of("uid", 2, "hidden", true, "restricted", true, "children", List.of(Map.of("uid", 5))),
            Map.of("uid", 1, "stripped", true, "content", Map.of("fileName", "a.pdf")))));
        assertEquals("null null true", sm.findNode(2) + " " + sm.findNode(5) + " " + sm.findNode(1).isPdf());
        assertTrue(!sm.isRestricted() && sm.isStripped());
        // unloadData keeps the active set's tree. Only once the set is no longer active does
        // unloading clear the tree and the stripped flag.
        DataManager.setActiveSetManager(sm, false);
        sm.unloadData();
        assertNotNull(sm.findNode(1));
        DataManager.setActiveSetManager(null, false);
        sm.unloadData();
        assertTrue(sm.findNode(1) == null && !sm.isStripped());
    }

    @Test
    public void parseDocumentSetAndDisplayName() throws IOException
    {
        // A map whose pk is 0 yields null.
        assertNull(SetManager.Companion.parseDocumentSet(Map.of("pk", 0)));
        // date arrives as a list of maps, and its one date fills both date and publishedDate.
        DocumentSet set = SetManager.Companion.parseDocumentSet(Map.of("pk", 7, "ID", 5, "majorVersion", "2", "minorVersion", "1",
                "revisionVersion", "0", "pubLevel", 1, "date", List.of(Map.of("date", "2026-02-03")), "totalSize", 900));
        assertEquals(List.of(7, 5, "2", "2026-02-03", "2026-02-03", 900),
                List.of(set.getSetMetaId(), set.getId(), set.getMajorVersion(), set.getDate(), set.getPublishedDate(), set.getTotalSize()));
        assertEquals(DocumentSet.PubLevel.PUBLISHED, set.getPubLevel());
        // Moshi needs no PubLevel adapter here because the JSON holds only longName; "Cardiology
        // Protocols" displays as "Cardiology".
        DocumentSet named = new com.squareup.moshi.Moshi.Builder().build().adapter(DocumentSet.class).fromJson("{\"longName\": \"Cardiology Protocols\"}");
        assertEquals("Cardiology", new SetManager(named).getDisplayName());
    }

    @Test
    public void deleteSetFilesClearsTmpAndDownloadedSet()
    {
        // With only tmp present, deleting keeps the set active. Once the set folder exists,
        // deleting it also clears the active set.
        DataManager.setActiveSetManager(sm, false);
        sm.getTmpFile().mkdirs();
        sm.deleteSetFiles();
        assertFalse(sm.getTmpFile().exists());
        assertSame(sm, DataManager.getActiveSetManager());
        sm.getSetFile().mkdirs();
        sm.deleteSetFiles();
        assertFalse(sm.getSetFile().exists());
        assertNull(DataManager.getActiveSetManager());
    }

    /**
     * Idles so that any dialog isCompatible posted is shown, then returns "ok" or that dialog's
     * title and message.
     */
    String check(Map<String, Object> needs)
    {
        boolean ok = sm.isCompatible(needs);
        ShadowLooper.idleMainLooper();
        return ok ? "ok" : dialogText(latestDialog());
    }

    /**
     * Checks the order of the compatibility checks.
     */
    @Test
    public void isCompatibleChecksOfflinePromptOsThenBuild()
    {
        SetMeta s = meta.getSetMeta();
        s.setOffline(true);
        s.setCustomBundleID("b");
        // Checks fail in order: offline, then another app's bundle, then Android version, then app
        // version. Each time one is cleared, the next one fails.
        Map<String, Object> needs = new HashMap<>(Map.of("minOSAndroid", 99, "minAppVersionCodeAndroid", 2));
        assertEquals("Set offline: This set is offline: Please try again later.", check(needs));
        s.setOffline(false);
        assertTrue(check(needs).startsWith("Another app"));
        s.setCustomBundleID(null);
        assertTrue(check(needs).startsWith("Android update"));
        needs.remove("minOSAndroid");
        assertTrue(check(needs).startsWith("App update"));
        assertEquals("ok", check(Map.of()));
    }

    @Test
    public void titlesAndResetAndClearDialogs()
    {
        startApp();
        idleUntil(() -> latestDialog() != null);
        SetMetaManager m = DataManager.getInstance().getSetMetaManager(7);
        // toString reads "Region: County".
        assertEquals("North Region: Sample County", m.toString());
        m.showResetDialog(false);
        assertEquals("Reset set: Delete and download Sample County, North Region again?", dialogText(latestDialog()));
        m.showClearDialog(false);
        assertEquals("Clear set: Delete the downloaded data of Sample County, North Region?", dialogText(latestDialog()));
    }

    String prompt()
    {
        // If showDownloadPrompt returns true, no dialog is involved and null is returned.
        // Otherwise, button -1 (BUTTON_POSITIVE) is clicked, and the result joins the dialog's
        // message with the URL of the activity started.
        if (meta.showDownloadPrompt())
            return null;
        latestDialog().getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(latestDialog()).getMessage() + " " + shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * Checks how downloading and access follow the set's flags and the signed-in user.
     */
    @Test
    public void promptDownloadAndAccessFollowTheUser()
    {
        SetMeta s = SetMetaManager.Companion.fromDictionary(Map.of("ID", 7, "category", "R", "county", "C", "customBundleID", ""));
        meta.setSetMeta(s);
        assertNull(prompt());
        s.setAgency(true);
        assertEquals("C, R is available in the agency app. Install it? https://play.google.com/store/apps/details?id=com.example.app.agency", prompt());
        s.setAgency(false);
        s.setCustomBundleID("b");
        assertEquals("C, R is available in another app. Install it? https://downloads.example/customAppDownload.php?platform=android&bundleID=b", prompt());
        s.setRestricted(true);
        s.setOffline(true);
        // A restricted, offline set can be neither downloaded nor opened until the "restricted"
        // token signs in. Discontinued then blocks downloading but not access, and the "passport"
        // token allows neither.
        assertFalse(meta.canDownload() || meta.isAccessible());
        signIn("restricted");
        assertNull(prompt());
        assertTrue(meta.canDownload() && meta.isAccessible());
        s.setDiscontinued(true);
        assertFalse(meta.canDownload());
        assertTrue(meta.isAccessible());
        signIn("passport");
        assertNull(prompt());
        assertFalse(meta.canDownload() || meta.isAccessible());
        s.setDiscontinued(false);
        // With the set's folder on disk, downloading is allowed again under the same user.
        meta.setManager(sm);
        sm.getSetFile().mkdirs();
        assertTrue(meta.canDownload());
        s.setCustomBundleID(null);
        assertEquals("C, R is available in our app. Install it? https://play.google.com/store/apps/details?id=com.example.app", prompt());
        s.setAgency(true);
        assertEquals("C, R is available in the agency app. Install it? https://play.google.com/store/apps/details?id=com.example.app.agency", prompt());
        // Signed out, unrestricted and online, with the folder still present, the set is
        // accessible but not downloadable. Discontinued then removes access too.
        UserAccount.sharedAccount().clearState();
        s.setRestricted(false);
        s.setOffline(false);
        assertTrue(meta.isAccessible() && !meta.canDownload());
        s.setDiscontinued(true);
        assertFalse(meta.isAccessible());
    }

    @Test
    public void customDataAndContactsAroundDeleteLocalData() throws Exception
    {
        // The custom data lives in the folder custom/000007, named after meta id 7.
        serialize(new File(activity.getFilesDir(), "custom/000007/custom.dat"),
            new HashMap<>(Map.of("favorites", List.of(4), "notes", Map.of("3", "n"), "restrictedMD5entered", "md5")));
        meta.loadCustomData();
        meta.setManager(sm);
        sm.getSetFile().mkdirs();
        // Contacts saved from JSON are read back by loadContacts(null) from what saveContacts
        // wrote.
        meta.loadContacts("[{\"name\":\"a\",\"flagged\":true},{\"name\":\"b\",\"special\":true}]");
        meta.saveContacts();
        meta.loadContacts(null);
        assertTrue(meta.getContacts().size() == 2 && meta.getHasFlaggedContacts() && meta.getHasSpecialContacts());
        // Deleting local data removes the set folder and the contacts.
        meta.deleteLocalData();
        assertTrue(!sm.getSetFile().exists() && meta.getContacts() == null && !meta.getHasFlaggedContacts());
        meta.loadContacts(null);
        meta.loadUserSuppliedData();
        var data = meta.getUserSuppliedData();
        // The custom data still yields the entered MD5, the favorites and the notes, while
        // contacts now load as an empty list.
        assertEquals("md5 [] [4] {3=n}", meta.getRestrictedMD5() + " " + meta.getContacts() + " " + data.getFavorites() + " " + data.getNotes());
    }

    @Test
    public void tasksRunInTurnPastFailuresOnTheWorker() throws Exception
    {
        // Three pool threads are available, yet tasks run one at a time. The chained task holds
        // the queue until its Task completes, so 200 ms later the failing task still has not run.
        // Once released, the division by zero fails that task alone, and the last task still runs.
        SerialTaskRunner runner = new SerialTaskRunner(Executors.newFixedThreadPool(3));
        TaskCompletionSource<Object> chained = new TaskCompletionSource<>();
        runner.submitChained(chained::getTask);
        Task failed = runner.submit(() -> 1 / 0);
        Task last = runner.submit(() -> runner);
        Thread.sleep(200);
        assertFalse(failed.isComplete());
        chained.setResult(null);
        idleUntil(last::isComplete);
        assertTrue(failed.getException() instanceof ArithmeticException);
        // assertOnWorker passes inside a task on the runner's thread and throws
        // IllegalStateException on the test thread.
        SerialTaskRunner worker = new SerialTaskRunner(Executors.newSingleThreadExecutor());
        Task task = worker.submit(Executors.callable(worker::assertOnWorker));
        idleUntil(task::isComplete);
        assertTrue(task.isSuccessful());
        assertThrows(IllegalStateException.class, worker::assertOnWorker);
    }

    @Test
    public void fileioTruncatesAndReadsInTheCharsetGiven() throws Exception
    {
        File file = new File(activity.getFilesDir(), "f");
        // 9000 characters are written and read back whole. Writing "é" afterwards must leave only
        // its two UTF-8 bytes, which ISO-8859-1 reads as two characters, so writeText truncates.
        FileReadWriteKt.writeText(file, "x".repeat(9000), UTF_8);
        assertEquals(9000, FileReadWriteKt.readText(file, UTF_8).length());
        FileReadWriteKt.writeText(file, "é", UTF_8);
        assertEquals("Ã©", FileReadWriteKt.readText(file, ISO_8859_1));
        // A buffer of 2 still copies all 3 characters, and the call returns that count.
        assertEquals(3, ReaderUtilsKt.copyTo(new StringReader("abc"), new StringWriter(), 2));
    }
}
