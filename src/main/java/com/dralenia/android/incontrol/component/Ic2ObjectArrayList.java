package com.dralenia.android.incontrol.component;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base list whose subclasses define item identity (findIndex) and ordering (sort). lastSortByType
 * records the last order applied.
 */
public abstract class Ic2ObjectArrayList<T> extends ArrayList<T> {

    int lastSortByType = Ic2GroupList.SORT_BY_UNSORTED;

    Ic2ObjectArrayList() { }

    Ic2ObjectArrayList(T[] array) {
        Collections.addAll(this, array);
    }

    /**
     * Negative ids short-circuit to false without searching.
     */
    public boolean contains(int id) {
        return id >= 0 && findIndexById(id) >= 0;
    }

    public boolean contains(String id) {
        return findIndexById(id) >= 0;
    }

    /**
     * Adopts the source's sort type along with its items, so later diffs compare lists in the same
     * order.
     */
    public void set(Ic2ObjectArrayList<T> newList) {
        clear();
        addAll(newList);
        lastSortByType = newList.lastSortByType;
    }

    abstract Ic2ObjectArrayList<T> copy();

    abstract int findIndex(T t);

    abstract int findIndexById(String id);

    abstract int findIndexById(int id);

    public T findById(int id) {
        int index = findIndexById(id);
        return index >= 0 ? get(index) : null;
    }

    /**
     * Merges list into this one. An equal item already present is kept in place. A differing item
     * with the same identity is removed and appended at the end, so a sort must follow.
     */
    private void addOrUpdate(ArrayList<T> list) {
        for (T item : list) {
            int index = findIndex(item);
            if (index >= 0) {
                T valueInList = get(index);
                if (valueInList.equals(item)) {
                    continue;
                }
                remove(valueInList);
            }
            add(item);
        }
    }

    public abstract void sort(int sortType);

    /**
     * Builds adapter notifications that turn shownList, the list shown now, into this list. Recipe
     * fields are position, count and type. Example: shown [A,B], this [B,C] by name gives union
     * [A,B,C], which yields remove(0,1) and then insert(1,1).
     */
    public ArrayList<RecyclerNotifyRecipe> createRecyclerRecipes(Ic2ObjectArrayList<T> shownList) {
        ArrayList<RecyclerNotifyRecipe> recipes = new ArrayList<>();

        do {
            // && binds tighter than ||. A null or empty shown list falls through to inserting
            // every item of this list.
            if (shownList == null || shownList.size() == 0 && size() >= 1) {
                break;
            }

            // When this list is empty, one range clear covers the whole shown list.
            if (shownList.size() >= 1 && size() == 0) {
                recipes.add(new RecyclerNotifyRecipe(0, shownList.size(), RecyclerNotifyRecipe.CLEARED));
                break;
            }

            // Positions under different orders are not comparable, so a full rebuild is requested.
            if (lastSortByType != shownList.lastSortByType) {
                recipes.add(new RecyclerNotifyRecipe(0, 0, RecyclerNotifyRecipe.REFRESH));
                break;
            }

            // Union of both lists in the current order. Working on a copy leaves shownList
            // unchanged.
            Ic2ObjectArrayList<T> unionList = shownList.copy();
            unionList.addOrUpdate(this);
            unionList.sort(lastSortByType);

            int shownListIdx = 0;
            int existingListIdx = 0;
            for (T item : unionList) {
                int shownListItemIdx = shownList.findIndex(item);
                // Only in this list: inserted at the running position. existingListIdx advances
                // for every item that this list holds.
                if (shownListItemIdx < 0) {
                    recipes.add(new RecyclerNotifyRecipe(existingListIdx, 1, RecyclerNotifyRecipe.ADDED));
                    existingListIdx++;
                    continue;
                }

                int existingListItemIdx = findIndex(item);
                if (existingListItemIdx < 0) {
                    recipes.add(new RecyclerNotifyRecipe(existingListIdx, 1, RecyclerNotifyRecipe.REMOVED));
                } else {
                    T shownListItem = shownList.get(shownListItemIdx);
                    T existingListItem = get(existingListItemIdx);
                    // Reported as changed if its position moved or its content differs by equals.
                    if (shownListIdx != shownListItemIdx || !existingListItem.equals(shownListItem)) {
                        recipes.add(new RecyclerNotifyRecipe(existingListIdx, 1, RecyclerNotifyRecipe.CHANGED));
                    }
                    existingListIdx++;
                }
                shownListIdx++;
            }
            return recipes;
        } while (false);

        recipes.add(new RecyclerNotifyRecipe(0, this.size(), RecyclerNotifyRecipe.ADDED));
        return recipes;
    }
}
