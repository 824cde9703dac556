/*
 * Reuses the chapter list and its tap handling, but fills it with the active set's favorite nodes
 * in their stored order.
 */
package com.draritia.pppbase;

import com.draritia.pppbase.models.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the active set's favorites. A tap opens one as in Protocols.
 */
public class FavoritesFragment extends ChapterFragment
{
    @Override
    protected List<Node> loadNodes(SetManager set)
    {
        List<Node> favorites = new ArrayList<>();
        SetMetaManager.UserSuppliedData data = set.getSetMetaManager().getUserSuppliedData();
        if (data != null)
            for (Integer uid : data.getFavorites())
            {
                Node node = set.findNode(uid);
                // Ids for which no node is found are skipped rather than shown as empty rows.
                if (node != null)
                    favorites.add(node);
            }
        return favorites;
    }
}
