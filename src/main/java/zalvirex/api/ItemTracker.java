/*
 * Only stores the adapter and a start index in final fields. The one-argument constructor uses a
 * start of 0, and the two-argument one takes it explicitly.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;

/**
 * Made for a list adapter each time its items are set, with the index of the first new item.
 * No screen reads it back.
 */
public class ItemTracker {
    private final RecyclerView.Adapter adapter;
    private final int startIndex;

    public ItemTracker(RecyclerView.Adapter adapter) {
        this(adapter, 0);
    }

    public ItemTracker(RecyclerView.Adapter adapter, int startIndex) {
        this.adapter = adapter;
        this.startIndex = startIndex;
    }
}
