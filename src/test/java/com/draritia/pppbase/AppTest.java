/*
 * Prepares every app test on Robolectric. Before each test, setup starts the stub HTTP server over
 * stubs/server/data, points the app's server_url setting at it, registers large storage figures
 * for "/", clears the account and empties DownloadManager's static instance field; after each
 * test, it stops the server. Subclasses drive the app on the paused main looper through idleUntil,
 * while network threads run for real, and they read what the app shows through the dialog and list
 * helpers.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected StubServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception
    {
        // start(0) returns the base URL. That URL ends in a slash, and the proxy in DownloadTest
        // also uses it to fetch the real answers.
        server = new StubServer(new File("stubs/server/data"));
        baseUrl = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // The context must be set before setting() runs, because setting() reads it back from
        // DataManager.
        DataManager.setContext(context);
        setting("server_url", baseUrl);
        // Registers 1<<20 (1048576) total, free and available blocks for "/", so storage checks
        // pass unless a test registers smaller figures.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        UserAccount.sharedAccount().clearState();
        // Sets the private static instance field to null by reflection, so no DownloadManager from
        // an earlier test stays in that field.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * commit writes synchronously, unlike apply, so the app reads the new value right away.
     */
    static void setting(String key, String value)
    {
        DataManager.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds, while network threads work for real. */
    protected static void idleUntil(BooleanSupplier condition)
    {
        // Polls up to 1000 times with a 10 ms sleep each time, so it gives up after roughly 10 s
        // plus idling time. Each pass runs the main-looper work that background threads have
        // posted meanwhile.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more, so a test fails here and not at a later, less clear
        // assertion.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected static TabsFragmentActivity startApp()
    {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
    }

    protected static AlertDialog latestDialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogText(AlertDialog dialog)
    {
        // Produces "Title: Message", the form tests compare against. A null title or message
        // appears as "null".
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** The rows of the list that the tab's visible screen shows. */
    protected static List<String> rows(TabsFragmentActivity activity, String tabTag)
    {
        List<String> rows = new ArrayList<>();
        // Assumes the tab fragment's view is itself a ListView; any other root view makes the cast
        // fail.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(tabTag).getView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }
}
