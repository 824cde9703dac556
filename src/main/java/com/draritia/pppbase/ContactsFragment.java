/*
 * Shows one row per contact of the set chosen through showContacts. Creating the view or showing
 * the tab again picks the active set's meta manager and redraws. With no active set, the set
 * chosen earlier stays.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draritia.pppbase.models.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts of a set, the active one unless showContacts names another.
 */
public class ContactsFragment extends BaseFragment
{
    private SetMetaManager setMetaManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Rows are not tappable, because the list gets no click handler.
        createList(null);
        showActiveSetContacts();
        return listView;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (!hidden)
            showActiveSetContacts();
    }

    private void showActiveSetContacts()
    {
        SetManager set = DataManager.getActiveSetManager();
        if (set != null)
            showContacts(set.getSetMetaManager());
        reloadContacts();
    }

    public void showContacts(SetMetaManager setMetaManager)
    {
        this.setMetaManager = setMetaManager;
    }

    /**
     * Contacts not yet loaded are read from the set's saved contacts.
     */
    public void reloadContacts()
    {
        // Before onCreateView there is no list to fill, so the call does nothing.
        if (listView == null)
            return;
        List<String> lines = new ArrayList<>();
        if (setMetaManager != null)
        {
            try
            {
                if (setMetaManager.getContacts() == null)
                    setMetaManager.loadContacts(null);
                for (Contact contact : setMetaManager.getContacts())
                    lines.add(contact.getPhone() == null ? contact.getName() : contact.getName() + "  " + contact.getPhone());
            }
            catch (IOException e)
            {
                // A read failure is logged, and the rows gathered so far are still shown.
                Util.LogError(e.getMessage());
            }
        }
        showRows(lines);
    }
}
