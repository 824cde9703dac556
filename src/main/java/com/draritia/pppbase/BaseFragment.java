package com.draritia.pppbase;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A screen inside a tab. It knows the tag of the tab that holds it.
 */
public class BaseFragment extends Fragment
{
    private String tabTag;
    /**
     * Null until createList runs, so showRows must not be called before it.
     */
    protected ListView listView;

    public void setTabTag(String tag)
    {
        // Until this is set, getTabTag returns null.
        tabTag = tag;
    }

    public String getTabTag()
    {
        return tabTag;
    }

    /**
     * The screen's list, which calls onTap for a tapped row.
     */
    protected ListView createList(AdapterView.OnItemClickListener onTap)
    {
        // Each call replaces the list, so only the newest list gets rows and taps.
        listView = new ListView(getContext());
        listView.setOnItemClickListener(onTap);
        return listView;
    }

    protected void showRows(List<String> rows)
    {
        // The rows list is handed to the adapter. Tap positions match its order.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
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
