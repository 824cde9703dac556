/*
 * Hosts the main screen: four tabs, each backed by a fragment that is added once and afterwards
 * hidden or shown rather than replaced. Alongside the fragment manager's back stack,
 * tabFragmentStacks keeps a list per tab: index 0 is the tab root, and later entries are fragments
 * added by pushFragment. The back stack listener uses the back stack count as an index into the
 * current tab's list to find the visible fragment. onTabChanged pops to the root, swaps the shown
 * fragment and re-pushes the new tab's saved entries. Lifecycle callbacks follow the auto-rotate
 * setting, start a login and download refresh when one is due, and save the selected tab.
 */
package com.draritia.pppbase;

import kotlin.Unit;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TabsFragmentActivity extends FragmentActivity
	implements TabHost.OnTabChangeListener
{
	private HashMap tabInfos			// maps tags to TabInfos
		= new HashMap();
	public FragmentTabHost tabHost;		// our tab host
	private TabInfo currentTab = null;	// our current tab
	private boolean suppressTabChange;	// when true, the back stack listener leaves currentTab.fragment alone
	/**
	 * Keyed by tab tag: element 0 is the root added by addTab, and each later element matches one
	 * back stack entry added by pushFragment.
	 */
	private HashMap tabFragmentStacks
		= new HashMap();
	private ContentObserver rotationObserver;	// follows the auto-rotate setting until onDestroy

	/**
	 * If a download refresh is due, refresh the login status and then the download index.
	 */
	private void startSync()
	{
		final TabsFragmentActivity activity = this;
		final SetManager activeSet = DataManager.getActiveSetManager();
		AuthFlow.LoginCallback callback = (ok, err) -> activity.afterLoginAttempt(activeSet, ok, err);
		AuthFlow.LogoutAction onAuthExpired = activity::logOut;
		if (DownloadManager.getInstance().isRefreshDue())
		{
			// When signed in, the stored token fetches account info and restores the fetcher's
			// session. Otherwise a token is requested: a non-empty one is saved and used to log
			// in, while an empty one or a failure goes to AuthFlow.notifyFailure with logOut.
			if (UserAccount.isSignedIn())
			{
				UserAccount.getMyInfoFromServer(callback);
				TokenFetcher.shared.restoreSession(UserAccount.authTokenFromKeychain());
			}
			else
			{
				TokenFetcher.shared
					.requestToken()
					.addOnSuccessListener(value -> TabsFragmentActivity.handleTokenResponse(callback, onAuthExpired, (byte[]) value))
					.addOnFailureListener(err -> TabsFragmentActivity.onTokenError(onAuthExpired, err));
			}
		}
	}
	
	/**
	 * Registers one tab: it finds or creates the fragment, makes it the root of the tab's list and
	 * only then adds the tab spec.
	 */
	private static void addTab(TabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo, boolean shown) {
		tabSpec.setContent(activity.new EmptyTabContentFactory(activity));
		String tag = tabSpec.getTag();
		// Reuse a fragment already registered for this tab, probably from a
		// previously saved state, and bring it in line with the requested
		// initial visibility.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (tabInfo.fragment == null) {
			// A new fragment is added hidden unless shown, so only the first tab starts visible.
			tabInfo.fragment = Fragment.instantiate(activity, tabInfo.fragmentClass.getName(), tabInfo.arguments);
			ft.add(android.R.id.tabcontent, tabInfo.fragment, tabInfo.tag);
			if (!shown) {
				ft.hide(tabInfo.fragment);
			}
		} else if (!shown && !tabInfo.fragment.isHidden()) {
			ft.hide(tabInfo.fragment);
		} else if (shown && tabInfo.fragment.isHidden()) {
			ft.show(tabInfo.fragment);
		}
		ft.commit();
		// Runs the commit now, so the fragment is attached before setTabTag and before setupTabs
		// hands it to DataManager.
		activity.getSupportFragmentManager().executePendingTransactions();
		((BaseFragment)tabInfo.fragment).setTabTag(tabInfo.tag);
		// A fresh list replaces any earlier one for this tag, so each tab starts with only its
		// root.
		activity.tabFragmentStacks.put(tag, new ArrayList<>());
		((ArrayList)activity.tabFragmentStacks.get(tag)).add(tabInfo.fragment);
		tabHost.addTab(tabSpec);
	}

	/**
	 * Per-tab record; fragment holds whichever of the tab's fragments is on top, updated by the
	 * back stack listener and onTabChanged.
	 */
	private class TabInfo {

		private String tag;
		private Class fragmentClass;
		private Bundle arguments;
		private Fragment fragment;

		TabInfo(String tag, Class fragmentClass, Bundle arguments) {
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			this.arguments = arguments;
		}

	}

	/**
	 * Supplies empty placeholder views for the tab specs; the visible content
	 * comes from the tab fragments.
	 */
	class EmptyTabContentFactory implements TabHost.TabContentFactory
	{
		private final Context context;

		EmptyTabContentFactory(Context _context)
		{
			context = _context;
		}

		@Override
		public View createTabContent(String tag)
		{
			View v = new View(context);
			// A zero minimum size keeps the placeholder from taking room.
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}		
	}

	/**
	 * Adds the tabs in a fixed order (Protocols, Favorites, Contacts, Settings), so getChildAt(0)
	 * and getChildAt(1) below are the Protocols and Favorites icons.
	 */
	private void setupTabs(final Bundle savedInstanceState) {
		
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		// The same Bundle, either the saved state or an empty one, becomes the arguments of every
		// tab's fragment.
		final Bundle args = (savedInstanceState != null) ? savedInstanceState : new Bundle();
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.app_name);
		}

		final TabInfo protocolTab = new TabInfo("Protocols", ChapterFragment.class, args);
		addTab(
			this, tabHost,
			tabHost.newTabSpec("Protocols")
				.setIndicator("", getResources().getDrawable(R.drawable.ic_chapters)),
			protocolTab,
				true);
		tabInfos.put(protocolTab.tag, protocolTab);
		View chapterIcon = tabHost.getTabWidget().getChildAt(0);
		chapterIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				FragmentManager fm = getSupportFragmentManager();
				// Touching the icon of the active tab pops its back stack to the root.
				if (currentTab == protocolTab && fm.getBackStackEntryCount() > 0) {
					fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				// Returning false lets the TabHost still handle the touch and switch tabs.
				return false;
			}
		});

		final TabInfo favoriteTab = new TabInfo("Favorites", FavoritesFragment.class, args);
		addTab(
			this, tabHost,
			tabHost.newTabSpec("Favorites")
				.setIndicator("", getResources().getDrawable(R.drawable.ic_favorites)),
			favoriteTab,
				false);
		tabInfos.put(favoriteTab.tag, favoriteTab);
		View favoriteIcon = tabHost.getTabWidget().getChildAt(1);
		favoriteIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				FragmentManager fm = getSupportFragmentManager();
				// This is the same pop-to-root behaviour as the Protocols icon; Contacts and
				// Settings get no such listener.
				if (currentTab == favoriteTab && fm.getBackStackEntryCount() > 0) {
					fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				return false;
			}
		});

		final TabInfo contactTab = new TabInfo("Contacts", ContactsFragment.class, args);
		addTab(
			this, tabHost,
			tabHost.newTabSpec("Contacts")
				.setIndicator("", getResources().getDrawable(R.drawable.ic_contacts)),
			contactTab,
				false);
		tabInfos.put(contactTab.tag, contactTab);
		
		final TabInfo settingsTab = new TabInfo("Settings", SettingsFragment.class, args);
		addTab(
			this, tabHost,
			tabHost.newTabSpec("Settings")
				.setIndicator("", getResources().getDrawable(R.drawable.ic_settings)),
			settingsTab,
				false);
		tabInfos.put(settingsTab.tag, settingsTab);
		
		// Default to first tab
		tabHost.setOnTabChangedListener(this);
		// Called directly because the listener was set after the tabs were added. With currentTab
		// still null, this only shows Protocols and makes it current.
		onTabChanged("Protocols");

		// Must follow the addTab calls, since it receives the fragments found or created there.
		DataManager.setup(
			this,
			(ChapterFragment)protocolTab.fragment,
			(FavoritesFragment)favoriteTab.fragment,
			(ContactsFragment)contactTab.fragment,
			(SettingsFragment)settingsTab.fragment);
		Util.setCurrentActivity(this);
		Util.initialize();
	}

	private static void refreshDownloads()
	{
		DownloadManager.getInstance().refreshIndex(null, false, null);
	}

	/**
	 * Runs after the download-set log is posted and refreshes the index on the UI thread, whatever
	 * ok and err are.
	 */
	private Unit onLoginResult(Boolean ok, String err)
	{
		runOnUiThread(TabsFragmentActivity::refreshDownloads);
		return Unit.INSTANCE;
	}

	private static void refreshDownloadsFailed()
	{
		DownloadManager.getInstance().refreshIndex(null, false, null);
	}

	private void afterLoginAttempt(SetManager activeSet, Boolean ok, String err)
	{
		// The download is logged only when login succeeded and a set was active; either branch
		// ends in refreshIndex on the UI thread.
		if (ok && activeSet != null)
			UserAccount.postDownloadSetLog(activeSet, false, this::onLoginResult);
		else
			runOnUiThread(TabsFragmentActivity::refreshDownloadsFailed);
	}

	private static void refreshDownloadsAfterLogout()
	{
		DownloadManager.getInstance().refreshIndex(null, false, null);
	}

	private void logOut()
	{
		UserAccount.sharedAccount().clearState();
		runOnUiThread(TabsFragmentActivity::refreshDownloadsAfterLogout);
	}

	private static void handleTokenResponse(AuthFlow.LoginCallback callback, AuthFlow.LogoutAction onAuthExpired, byte[] data)
	{
		// The bytes are read as the token text in the platform default charset; null or empty
		// counts as failure.
		if (data != null && data.length > 0)
		{
			UserAccount.saveAuthTokenToKeychain(new String(data));
			UserAccount.getMyInfoFromServer(callback);
			Util.ShowAlert(R.string.app_information, R.string.auto_login, null, false, false, false, false);
		}
		else
		{
			AuthFlow.notifyFailure(onAuthExpired);
		}
	}

	private static void onTokenError(AuthFlow.LogoutAction onAuthExpired, Exception err)
	{
		AuthFlow.notifyFailure(onAuthExpired);
	}

	/**
	 * Removes from the end until keepIndex is the last index. For example, size 4 with keepIndex 1
	 * leaves elements 0 and 1; a list already that short is untouched.
	 */
	private static void trimFragments(ArrayList fragments, int keepIndex) {
		while ((fragments.size() - 1) > keepIndex) {
			fragments.remove(fragments.size() - 1);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Follow the system auto-rotate setting, now and whenever it changes.
			if (android.provider.Settings.System.getInt(getContentResolver(),
		    		android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			// Stored in rotationObserver so onDestroy can unregister it.
			getContentResolver().registerContentObserver(
					android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION),
					true,
					rotationObserver = new ContentObserver(new Handler())
					{
						@Override
						public void onChange(boolean selfChange)
						{
							if (android.provider.Settings.System.getInt(getContentResolver(),
						    		android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}
					});
		super.onCreate(savedInstanceState);
		// An instance that isn't the task root closes at once without building tabs.
		if (!isTaskRoot())
		{
			finish();
			return;
		}
        setContentView(R.layout.tabs_fragment_layout);
        setupTabs(savedInstanceState);
		// getSupportFragmentManager().getBackStackEntryCount() is used directly as an index into the current tab's list. The list must always
		// be longer than that value. Entries above the index are dropped.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (suppressTabChange) {
					return;
				}
				// Example: the list holds root, A and B, and back is pressed once. The count drops
				// from 2 to 1, so currentTab.fragment becomes A and B leaves the list.
				int index = getSupportFragmentManager().getBackStackEntryCount();
				ArrayList fragments = (ArrayList)tabFragmentStacks.get(currentTab.tag);
				currentTab.fragment = (Fragment)fragments.get(index);
				trimFragments(fragments, index);
				Util.Log("Set fragment to that at index " + index);
			}
		});
        if (savedInstanceState == null) {
        	Util.Log("savedInstanceState is null");
        	// On API level 24 start on the Settings tab.
            if (Util.getApiLevel() == 24) {
            	tabHost.setCurrentTabByTag("Settings");
            }
        }
        else {
			Util.Log("savedInstanceState: tab = " + savedInstanceState.getString("tab"));
        	// Restores the tab that onSaveInstanceState stored under the key "tab".
        	tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
		startSync();
	}

	@Override
	protected void onDestroy()
	{
		Util.logLifecycle();
		getContentResolver().unregisterContentObserver(rotationObserver);
		Util.releaseResources();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.logLifecycle();
		Util.setCurrentActivity(null);
		// Every tab's fragment is told, visible or not.
		for (TabInfo tabInfo : (Collection<TabInfo>)tabInfos.values()) {
			((BaseFragment)tabInfo.fragment).onTabPaused();
		}
		DataManager.getInstance().saveState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Util.logLifecycle();
		Util.setCurrentActivity(TabsFragmentActivity.this);
		// A due refresh is checked again when the activity returns from being stopped, not on
		// every resume.
		startSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Util.logLifecycle();
		DataManager dm = DataManager.getInstance();
		Util.setCurrentActivity(this);
		// Shows the terms when a version is known and differs from the accepted one, including
		// when none has been accepted yet.
		if (dm.termsOfServiceVersion != null && !dm.termsOfServiceVersion.equals(dm.acceptedTOSVersion))
		{
			Util.ShowTermsOfService(null, null);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Util.Log("Saving tab with tag " + tabHost.getCurrentTabTag());
    	outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onTabChanged(String tag) {
		// Switches by hiding the current fragment, showing or creating the new one, then
		// rebuilding the new tab's back stack from its saved list.
		TabInfo newTab = (TabInfo)tabInfos.get(tag);
		FragmentManager fm = getSupportFragmentManager();
		if (currentTab == newTab) {
			return;
		}
		// If we are above the tab root, pop back to the root before switching tabs.
		if (fm.getBackStackEntryCount() > 0) {
			suppressTabChange = true;	// stops popping of backstack from refetching currentTab.fragment
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			suppressTabChange = false;
			if (currentTab != null) {
				// After the pop the old tab shows its root, but its list still holds the entries
				// above root, so they can be pushed again when the tab returns.
				currentTab.fragment = (Fragment)(((ArrayList)tabFragmentStacks.get(currentTab.tag)).get(0));
			}
			else {
				// Without a current tab, reset the new tab to its root fragment.
				newTab.fragment = (Fragment)(((ArrayList)tabFragmentStacks.get(tag)).get(0));
			}
		}
		FragmentTransaction ft = fm.beginTransaction();
		if (currentTab != null && currentTab.fragment != null) {
			ft.hide(currentTab.fragment);
		}
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(this, newTab.fragmentClass.getName(), newTab.arguments);
			ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
			Util.Log("Added fragment " + String.valueOf(newTab.fragment));
		}
		else {
			ft.show(newTab.fragment);
		}
		// If the current fragment refuses to leave, the widget is set back to it and the built
		// transaction is never committed. That call re-enters here with the current tag and
		// returns at once.
		if (currentTab != null && !((BaseFragment)currentTab.fragment).canLeave()) {
			tabHost.setCurrentTabByTag(currentTab.tag);
			return;
		}
		currentTab = newTab;
		ft.commit();
		try {
			getSupportFragmentManager().executePendingTransactions();
		}
		catch (IllegalStateException e) {
			// The pending transactions may not have run; log it and carry on.
			Util.Log("Ignoring exception for executing pending transaction: " + e.getMessage());
		}

		// Copied first because clearTabStack trims the list and pushFragment appends to it again.
		// For example, a saved root, A, B is trimmed to root, then A and B are pushed in order,
		// leaving a back stack count of 2.
		ArrayList newFragments = new ArrayList((Collection)tabFragmentStacks.get(newTab.tag));
		clearTabStack(newTab.tag);
		for (int i = 1; i < newFragments.size(); i++) {
			pushFragment((Fragment)newFragments.get(i), newTab.tag);
		}
		if (newTab.fragment instanceof SettingsFragment) {
			((SettingsFragment)newTab.fragment).onTabSelected();
		}
	}
	
	public void clearTabStack(String tabTag) {
		// Leaves only the root at index 0; the fragment manager's back stack is untouched.
		trimFragments((ArrayList)tabFragmentStacks.get(tabTag), 0);
	}
	
	public void pushFragment(Fragment fragment, String tabTag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(currentTab.fragment);
		// The fragment's tag is tabTag plus its list index, e.g. "Protocols1" for the first
		// fragment pushed on Protocols.
		ft.add(android.R.id.tabcontent, fragment, tabTag + ((ArrayList)tabFragmentStacks.get(tabTag)).size());
		ft.show(fragment);
		ft.addToBackStack(null);
		((ArrayList)tabFragmentStacks.get(tabTag)).add(fragment);
		// The list grows before the commit runs, so when the back stack listener fires, the new
		// count indexes this fragment and it becomes currentTab.fragment.
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
	}
	
	public void selectTab(String tabTag) {
		tabHost.setCurrentTabByTag(tabTag);
	}

	public void refreshSetList() {
		((SettingsFragment)((TabInfo)tabInfos.get("Settings")).fragment).onTabSelected();
	}

}
