/*
 * Drives the tab activity under Robolectric: tab icons and tags, orientation that follows
 * auto-rotate, per-tab fragment stacks, terms on resume and recreate, node access rules,
 * favorites, contacts and the Settings list actions. install accepts the terms and downloads the
 * sample set through the Settings list, then returns to Protocols. Deeper screens in a tab are
 * found by the tab name plus a depth number, such as Protocols1 and Protocols2. tap and ok idle
 * the main looper, so their effects can be checked on the next line.
 */
package com.draritia.pppbase;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class TabsTest extends AppTest
{
    /**
     * Tests that rebuild or recreate the activity reassign both fields.
     */
    ActivityController<TabsFragmentActivity> app;
    TabsFragmentActivity a;

    /** Starts the app, accepts the terms and downloads the sample set from the Settings tab. */
    void install()
    {
        app = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        a = app.get();
        idleUntil(() -> latestDialog() != null);
        ok();
        a.selectTab("Settings");
        // Row 0 is the only offered set, and tapping it starts its download and install.
        tap("Settings", 0);
        idleUntil(() -> DataManager.getActiveSetManager() != null);
        // One more idle lets the UI settle once the set becomes active.
        idle();
        a.selectTab("Protocols");
    }

    Fragment f(String tag)
    {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void ok()
    {
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    void tap(String tag, int row)
    {
        ((ListView) f(tag).getView()).performItemClick(null, row, 0);
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTabsTitleAndFollowsAutoRotate()
    {
        // Auto-rotate is on before start. Turning it off later must change the requested
        // orientation through the activity's content observer.
        Settings.System.putInt(DataManager.getContext().getContentResolver(), ACCELEROMETER_ROTATION, 1);
        app = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        a = app.get();
        assertEquals(10, a.getRequestedOrientation());
        Settings.System.putInt(a.getContentResolver(), ACCELEROMETER_ROTATION, 0);
        idle();
        assertEquals(5, a.getRequestedOrientation());
        assertEquals("Protocols", a.getActionBar().getTitle());
        assertEquals("Protocols", a.tabHost.getCurrentTabTag());
        int[] icons = { R.drawable.ic_chapters, R.drawable.ic_favorites, R.drawable.ic_contacts, R.drawable.ic_settings };
        String[] tags = { "Protocols", "Favorites", "Contacts", "Settings" };
        for (int i = 0; i < 4; i++)
        {
            Drawable icon = ((ImageView) a.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon)).getDrawable();
            assertEquals(icons[i], shadowOf(icon).getCreatedFromResId());
            a.tabHost.setCurrentTab(i);
            assertEquals(tags[i], a.tabHost.getCurrentTabTag());
        }
        // An activity that is not the task root finishes during onCreate.
        ActivityController<TabsFragmentActivity> second = Robolectric.buildActivity(TabsFragmentActivity.class);
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
        second.destroy();
        app.pause().stop().destroy();
        // Destroying the activity must unregister its auto-rotate observer.
        assertTrue(shadowOf(a.getContentResolver()).getContentObservers(Settings.System.getUriFor(ACCELEROMETER_ROTATION)).isEmpty());
    }

    @Test
    public void eachTabKeepsItsStack()
    {
        install();
        tap("Protocols", 0);
        // Tapping a chapter pushes Protocols1 and only hides the tab root, which stays in the
        // manager.
        assertEquals(List.of("Chest Pain"), rows(a, "Protocols1"));
        assertTrue(f("Protocols").isHidden());
        tap("Protocols1", 0);
        Fragment pdf = f("Protocols2");
        assertEquals(2, ((ViewGroup) ((ViewGroup) pdf.getView()).getChildAt(0)).getChildCount());
        a.selectTab("Favorites");
        assertTrue(f("Protocols").isHidden());
        assertFalse(f("Favorites").isHidden());
        a.selectTab("Protocols");
        assertTrue(f("Favorites").isHidden());
        // Switching tabs hides and shows fragments, so the same PDF fragment instance returns.
        assertSame(pdf, f("Protocols2"));
        assertFalse(pdf.isHidden());
        // Back pops only the top screen of the current tab.
        a.onBackPressed();
        idle();
        assertNull(f("Protocols2"));
        assertFalse(f("Protocols1").isHidden());
        // A touch down on the current tab's indicator pops that tab back to its root.
        a.tabHost.getTabWidget().getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertNull(f("Protocols1"));
        assertFalse(f("Protocols").isHidden());
    }

    @Test
    public void recreateKeepsTabAndResumeAsksForNewTerms()
    {
        app = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        idleUntil(() -> latestDialog() != null);
        // Reset so that latestDialog sees only dialogs shown from here on.
        ShadowAlertDialog.reset();
        // Resuming while the terms are unaccepted shows them again; once they are accepted, resume
        // asks nothing.
        app.pause().resume();
        assertTrue(dialogText(latestDialog()).startsWith("Terms of Service"));
        ok();
        assertEquals("2026-01-01", DataManager.getInstance().acceptedTOSVersion);
        ShadowAlertDialog.reset();
        app.pause().resume();
        assertNull(latestDialog());
        app.get().selectTab("Settings");
        // An older accepted version survives recreate, the selected tab is kept, and the new
        // activity asks for the terms again.
        DataManager.getInstance().acceptedTOSVersion = "2025-01-01";
        app.recreate();
        assertEquals("Settings", app.get().tabHost.getCurrentTabTag());
        assertEquals("2025-01-01", DataManager.getInstance().acceptedTOSVersion);
        assertNotNull(latestDialog());
    }

    @Test
    public void createFragmentRefusesMissingStrippedAndRestrictedNodes() throws Exception
    {
        install();
        SetManager set = DataManager.getActiveSetManager();
        // Restricted node 2 is refused to a signed-in user without restricted access, so no
        // fragment opens.
        set.findNode(2).setRestricted(true);
        UserAccount.saveAuthTokenToKeychain("sample-token");
        UserAccount.getMyInfoFromServer((ok, err) -> {});
        idleUntil(() -> UserAccount.sharedAccount().getInfo() != null);
        tap("Protocols", 0);
        assertNull(f("Protocols1"));
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setBody("{\"restrictedAccess\": true}"));
        setting("server_url", mock.url("/").toString());
        UserAccount.getMyInfoFromServer((ok, err) -> {});
        // Once the server grants restricted access, the same tap opens node 2.
        idleUntil(Util::hasRestrictedAccess);
        mock.shutdown();
        tap("Protocols", 0);
        // A stripped node gives the same "could not be found" alert as the unknown id 9.
        set.findNode(3).setStripped(true);
        tap("Protocols1", 0);
        assertNull(f("Protocols2"));
        assertEquals("Protocol unavailable: Protocol 3 could not be found.", dialogText(latestDialog()));
        // createFragment returns null at once, and the alert appears only after the looper idles.
        assertNull(set.createFragment(9, "Protocols"));
        idle();
        assertEquals("Protocol unavailable: Protocol 9 could not be found.", dialogText(latestDialog()));
    }

    @Test
    public void savedFavoritesShowAfterADownloadAndAStartAndOutliveClear() throws Exception
    {
        File data = new File(DataManager.getContext().getFilesDir(), "setMetas/7/user_supplied_data.data");
        data.getParentFile().mkdirs();
        // Saved favorites include 99, which the set lacks. Only existing nodes are listed, in
        // saved order, and the saved list is pruned to 3 then 2.
        Files.writeString(data.toPath(), "{\"favorites\":[3,99,2],\"contactNotes\":{},\"notes\":{}}");
        install();
        a.selectTab("Favorites");
        assertEquals(List.of("Chest Pain", "Cardiac"), rows(a, "Favorites"));
        app.destroy();
        app = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        a = app.get();
        a.selectTab("Favorites");
        assertEquals(List.of("Chest Pain", "Cardiac"), rows(a, "Favorites"));
        assertEquals(List.of(3, 2), DataManager.getActiveSetManager().getSetMetaManager().getUserSuppliedData().getFavorites());
        tap("Favorites", 1);
        assertEquals(List.of("Chest Pain"), rows(a, "Favorites1"));
        a.selectTab("Settings");
        tap("Settings", 0);
        // Item 1 uninstalls the set, yet the user data file keeps the pruned favorites.
        shadowOf(latestDialog()).clickOnItem(1);
        ok();
        assertNull(DataManager.getActiveSetManager());
        assertTrue(Files.readString(data.toPath()).contains("[3,2]"));
    }

    @Test
    public void contactsReloadWhenNewDataArrives()
    {
        install();
        a.selectTab("Contacts");
        // A refresh with no target and no callback also fetches contacts for the active set, and
        // the open Contacts tab updates when they arrive.
        DownloadManager.getInstance().refreshIndex(null, false, null);
        List<String> contacts = List.of("Dispatch  555-0100", "base hospital  555-0101", "Poison Control  555-0102");
        idleUntil(() -> rows(a, "Contacts").equals(contacts));
        // The contacts were saved, so a recreated activity shows them at once.
        app.recreate();
        a = app.get();
        assertEquals(contacts, rows(a, "Contacts"));
    }

    @Test
    public void settingsOffersClearAndReset()
    {
        install();
        a.selectTab("Settings");
        assertEquals(List.of("Sample County, North Region (installed)"), rows(a, "Settings"));
        tap("Settings", 0);
        // Item 0 drops the active set, but the list shows it as installed again once it reloads.
        // Item 1 removes the install.
        shadowOf(latestDialog()).clickOnItem(0);
        ok();
        assertNull(DataManager.getActiveSetManager());
        idleUntil(() -> rows(a, "Settings").equals(List.of("Sample County, North Region (installed)")));
        tap("Settings", 0);
        shadowOf(latestDialog()).clickOnItem(1);
        ok();
        assertNull(DataManager.getActiveSetManager());
        assertEquals(List.of("Sample County, North Region"), rows(a, "Settings"));
    }
}
