/*
 * Filters and sorts a group list off the main thread, then hands the result to the listener on the
 * main thread along with RecyclerView notify recipes computed against the previously shown list.
 * Each worker runs a single task on its own single-thread executor, started from the constructor.
 * cancel clears the listener, which the task checks between steps and the main-thread callback
 * checks again. A cancel made on the main thread before the callback runs therefore stops
 * delivery.
 */
package com.dralenia.android.incontrol.ui;

import android.os.Handler;
import android.os.Looper;

import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Ic2GroupListFilterWorker {
    private final Handler handler;
    /**
     * Set to null by cancel; the task treats null as cancelled.
     */
    private Ic2GroupListFilterWorkerListener mListener;

    private final ExecutorService executor;


    public Ic2GroupListFilterWorker(Ic2GroupList newGroupList, Ic2GroupList oldGroupList, int orderBy, String searchKeyword, Ic2GroupListFilterWorkerListener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.mListener = listener;

        executor = Executors.newSingleThreadExecutor();
        // The recipes are built against a snapshot, since the adapter changes the shown list on
        // the main thread.
        final Ic2GroupList shownGroupList = (oldGroupList != null) ? (Ic2GroupList) oldGroupList.clone() : null;

        this.executor.execute(new Runnable() {
            private boolean isCancelled() {
                return mListener == null;
            }

            @Override
            public void run() {
                if (isCancelled()) return;

                Ic2GroupList resultGroupList = null;

                // A null source yields an empty result. With a keyword, the result starts empty
                // and collects the matches; otherwise it is a clone of the whole source.
                if (newGroupList == null || searchKeyword != null) {
                    resultGroupList = new Ic2GroupList();
                } else {
                    resultGroupList = (Ic2GroupList) newGroupList.clone();
                }
                if (isCancelled()) return;

                if (newGroupList != null && searchKeyword != null) {
                    for (Ic2Group ic2Group : newGroupList) {
                        if (ic2Group.matches(searchKeyword)) {
                            resultGroupList.add(ic2Group);
                        }
                    }
                }
                if (isCancelled()) return;

                // Sorting acts on the result list object, not on newGroupList itself.
                resultGroupList.sort(orderBy);
                if (isCancelled()) return;

                final ArrayList<RecyclerNotifyRecipe> recyclerViewRecipeList = resultGroupList.createRecyclerRecipes(shownGroupList);
                if (isCancelled()) return;

                final Ic2GroupList finalResultGroupList = resultGroupList;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here on the main thread, so a cancel that lands after
                        // posting still drops the result.
                        if (mListener != null) {
                            mListener.onFinished(finalResultGroupList, recyclerViewRecipeList);
                        }
                    }
                });
            }
        });
        // shutdown lets the one queued task finish but accepts no more; cancel's shutdownNow also
        // interrupts it.
        executor.shutdown();
    }

    interface Ic2GroupListFilterWorkerListener {
        void onFinished(Ic2GroupList filteredGroupList, ArrayList<RecyclerNotifyRecipe> recyclerViewRecipeList);
    }

    void cancel() {
        executor.shutdownNow();
        this.mListener = null;
    }

}
