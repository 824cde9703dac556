/*
 * Shows one row per visible set of the app state: its title plus a suffix for installed or update
 * available. A tap on an installed set opens a reset-or-clear menu. A tap on another set that
 * canDownload starts refreshIndex and redraws the list when it reports back.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sets of the index. A tap downloads a set, or offers to reset or clear an installed one.
 */
public class SettingsFragment extends BaseFragment
{
    private List<SetMetaManager> sets = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        createList((parent, view, position, id) -> onSetTapped(sets.get(position)));
        onTabSelected();
        return listView;
    }

    public void onTabSelected()
    {
        if (listView == null)
            return;
        sets = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (SetMetaManager setMetaManager : DataManager.getInstance().getSetMetaManagers())
        {
            // Invisible sets get no row and no entry in sets, which keeps row positions aligned
            // with sets.
            if (setMetaManager.getSetMeta().getInvisible())
                continue;
            sets.add(setMetaManager);
            SetManager installed = setMetaManager.getManager();
            // A set that is not downloaded shows only its title. A downloaded one shows " (update
            // available)" when updateAvailable is set, else " (installed)".
            String state = (installed == null || !installed.isDownloaded()) ? "" : setMetaManager.getUpdateAvailable() ? " (update available)" : " (installed)";
            lines.add(setMetaManager.getTitle() + state);
        }
        showRows(lines);
    }

    private void onSetTapped(SetMetaManager setMetaManager)
    {
        SetManager installed = setMetaManager.getManager();
        if (installed != null && installed.isDownloaded())
        {
            String[] choices = { getString(R.string.MainActivity_ResetContent_Title), getString(R.string.MainActivity_ClearContent_Title) };
            new AlertDialog.Builder(getActivity())
                    .setTitle(setMetaManager.getTitle())
                    .setItems(choices, (dialog, which) -> {
                        // Item 0 is reset and item 1 is clear, matching the order of choices.
                        if (which == 0)
                            setMetaManager.showResetDialog(false);
                        else
                            setMetaManager.showClearDialog(false);
                    })
                    .show();
        }
        else if (setMetaManager.canDownload())
        {
            DownloadManager.getInstance().refreshIndex(setMetaManager, true, (ok, set) -> {
                // The redraw is posted through the list view so that it runs on the UI thread,
                // whatever thread calls back.
                listView.post(this::onTabSelected);
                return Unit.INSTANCE;
            });
        }
    }
}
