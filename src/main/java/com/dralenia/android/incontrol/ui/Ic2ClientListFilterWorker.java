package com.dralenia.android.incontrol.ui;

import android.os.Handler;
import android.os.Looper;

import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Ic2ClientList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Filters and sorts on its own background thread, then delivers the result and recycler recipes on
 * the main thread.
 */
public class Ic2ClientListFilterWorker {
    /*
        define a "newList" is first parameter
        define a "candidateList" is second parameter

        instead of changing client list, we always produce another list for producing recycler notification recipes
        for keeping scroll position and only re-render the changed tiles
     */

    interface Ic2ClientListFilterWorkerListener {
        void onFinished(Ic2ClientList finalClientList,
                        ArrayList<RecyclerNotifyRecipe> recipeArrayList);
    }

    private final ExecutorService executor;
    private final Handler handler;
    private Ic2ClientListFilterWorkerListener mListener;

    public Ic2ClientListFilterWorker(final Ic2ClientList newList,
                                     final Ic2ClientList candidateList,
                                     int sortBy,
                                     final String searchKeyword,
                                     final boolean showWithUsage,
                                     final boolean showWithoutUsage,
                                     Ic2ClientListFilterWorkerListener listener) {

        // Posting through the main looper makes onFinished run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        mListener = listener;
        executor = Executors.newSingleThreadExecutor();

        executor.submit(new Runnable() {
            // Cancellation is signalled by a null listener. It is checked between steps, so a step
            // already running is finished first.
            private boolean isCancelled() {
                return (mListener == null);
            }

            @Override
            public void run() {
                if (isCancelled())
                    return;

                // a new list with only reference of client, no deep copy
                // result list -- final list
                final Ic2ClientList resultList;
                // Without a keyword, the result starts as a shallow clone of the whole list. With
                // a keyword, it starts empty and collects matches. A null newList gives an empty
                // result.
                if (newList != null && searchKeyword == null) {
                    resultList = (Ic2ClientList) newList.clone();
                } else {
                    resultList = new Ic2ClientList();
                }

                // STEP: search keyword
                if (isCancelled())
                    return;
                if (newList != null && searchKeyword != null) {
                    for (Ic2Client client : newList) {
                        if (client.matches(searchKeyword))
                            resultList.add(client);
                    }
                }

                // STEP: usage
                if (isCancelled())
                    return;
                // At most one removal runs, and showWithoutUsage is checked first.
                if (!showWithoutUsage) {
                    resultList.removeByUsage(false); // remove without usage
                } else if (!showWithUsage) {
                    resultList.removeByUsage(true); // remove with usage
                }

                // STEP: sort
                if (isCancelled())
                    return;
                resultList.sort(sortBy);

                // recipe for updating recycler view
                if (isCancelled())
                    return;
                // The recipes describe the change from candidateList, the list currently shown, to
                // resultList. This keeps the scroll position and redraws only the changed tiles.
                final ArrayList<RecyclerNotifyRecipe> recipeArrayList =
                        resultList.createRecyclerRecipes(candidateList);

                // Add task in Handler for notifying data changes in UI/Main thread.
                // Every time new worker can cancel others if data has not returned to caller yet
                if (isCancelled())
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // only callback when listener not null
                        if (mListener != null)
                            mListener.onFinished(resultList, recipeArrayList);
                    }
                });
            }
        });
        executor.shutdown();
    }

    void cancel() {
        // shutdownNow only interrupts; the task stops at its next check. Nulling the listener also
        // drops any result already posted.
        executor.shutdownNow();
        mListener = null;
    }
}
