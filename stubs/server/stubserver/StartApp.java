// Starts the app the way the README says: the server stand-in on 127.0.0.1, then
// TabsFragmentActivity under Robolectric (the Android host stand-in) with the server setting
// pointed at it. It lets the startup sync run and prints what the screen shows.
package stubserver;

import android.app.AlertDialog;

import com.draritia.pppbase.AppTest;
import com.draritia.pppbase.DataManager;
import com.draritia.pppbase.TabsFragmentActivity;

import org.junit.Test;

public class StartApp extends AppTest
{
    @Test
    public void start()
    {
        TabsFragmentActivity activity = startApp();
        System.out.println("Server stand-in at " + baseUrl);
        idleUntil(() -> DataManager.getInstance().termsOfServiceVersion != null);
        idleUntil(() -> true);
        System.out.println("Title: " + activity.getActionBar().getTitle());
        String[] tabs = { "Protocols", "Favorites", "Contacts", "Settings" };
        System.out.println("Tabs: " + String.join(", ", tabs) + "; current: " + activity.tabHost.getCurrentTabTag());
        AlertDialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + dialogText(dialog));
        for (String tab : tabs)
        {
            activity.tabHost.setCurrentTabByTag(tab);
            System.out.println(tab + " list: " + rows(activity, tab));
        }
    }
}
