/*
 * A callback that receives two raw lists, activities and historyRecords, together in one call.
 */
package net.ixvoro.abuhanzalah.chilat;

import java.util.List;

public interface ListPairListener {
    
    void onListsChanged(List activities, List historyRecords);
}
