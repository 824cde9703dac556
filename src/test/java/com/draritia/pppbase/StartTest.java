/*
 * Checks the first launch: four tabs open on Protocols, a terms dialog appears, and the Settings
 * tab lists the one set the index offers.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTest
{
    @Test
    public void startShowsTabsTermsAndTheIndexSets()
    {
        TabsFragmentActivity activity = startApp();
        // The terms dialog comes from the startup refresh, so the test idles until one is shown.
        idleUntil(() -> latestDialog() != null);
        assertEquals(4, activity.tabHost.getTabWidget().getTabCount());
        assertEquals("Protocols", activity.tabHost.getCurrentTabTag());
        assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).startsWith("Terms of Service: Terms of use of Protocols in your service area."));
        activity.tabHost.setCurrentTabByTag("Settings");
        assertEquals(List.of("Sample County, North Region"), rows(activity, "Settings"));
    }
}
