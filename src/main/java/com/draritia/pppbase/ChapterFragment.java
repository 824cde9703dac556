/*
 * Shows a tappable list of a group's visible children from the active set, and a tap opens that
 * child's screen in the same tab. reload rebuilds nodes and the rows together, so a row's position
 * indexes nodes. loadNodes is the step a subclass replaces to list other nodes.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draritia.pppbase.models.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the children of a group of the active set: the "group" argument, else the set's root.
 * A tap opens the child in this tab.
 */
public class ChapterFragment extends BaseFragment
{
    protected List<Node> nodes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The handler reads nodes at tap time, so it sees whatever the latest reload stored.
        createList((parent, view, position, id) -> openNode(nodes.get(position)));
        reload();
        return listView;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Reloads when the tab shows again; listView is null before onCreateView has run.
        if (!hidden && listView != null)
            reload();
    }

    protected List<Node> loadNodes(SetManager set)
    {
        Bundle args = getArguments();
        // A null group, or one with null children, gives an empty list.
        Node group = (args != null && args.containsKey("group")) ? set.findNode(args.getInt("group")) : set.getRootNode();
        List<Node> children = new ArrayList<>();
        if (group != null && group.getChildren() != null)
            for (Node node : group.getChildren())
                if (!node.isHidden())
                    children.add(node);
        return children;
    }

    public void reload()
    {
        SetManager set = DataManager.getActiveSetManager();
        // With no active set the list is empty.
        nodes = (set == null) ? new ArrayList<>() : loadNodes(set);
        List<String> names = new ArrayList<>();
        for (Node node : nodes)
            names.add(node.getLongName());
        showRows(names);
    }

    private void openNode(Node node)
    {
        Fragment fragment = DataManager.getActiveSetManager().createFragment(node.getUid(), getTabTag());
        // When createFragment gives null the tap does nothing.
        if (fragment != null)
            ((TabsFragmentActivity) getActivity()).pushFragment(fragment, getTabTag());
    }
}
