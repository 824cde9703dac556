package com.draritia.pppbase;

import androidx.fragment.app.Fragment;

/**
 * A screen inside a tab. It knows the tag of the tab that holds it.
 */
public class BaseFragment extends Fragment
{
    private String tabTag;

    public void setTabTag(String tag)
    {
        tabTag = tag;
    }

    public String getTabTag()
    {
        return tabTag;
    }

    /**
     * False keeps the user on this screen's tab.
     */
    public boolean canLeave()
    {
        return true;
    }

    /**
     * Called when the activity pauses; a screen that holds unsaved work saves it here.
     */
    public void onTabPaused()
    {
    }
}
