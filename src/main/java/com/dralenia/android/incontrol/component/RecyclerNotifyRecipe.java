package com.dralenia.android.incontrol.component;

/**
 * Position, item count and kind of change for notifying a list adapter.
 */
public class RecyclerNotifyRecipe {
    /**
     * Values for action that tell the adapter which kind of notify call to make.
     */
    public final static int REMOVED = 0;
    public final static int ADDED = 1;
    public final static int CHANGED = 2;
    public final static int CLEARED = 3;
    public final static int REFRESH = 4;
    public final int position, action;
    /**
     * Not final, so the count can change after construction.
     */
    public int itemCount;

    public RecyclerNotifyRecipe(int position, int itemCount, int action) {
        this.position = position;
        this.itemCount = itemCount;
        this.action = action;
    }
}
