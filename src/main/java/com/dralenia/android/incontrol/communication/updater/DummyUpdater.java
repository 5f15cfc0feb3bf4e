/*
 * Updater obsoleted from construction, so it never schedules or runs anything.
 */
package com.dralenia.android.incontrol.communication.updater;

class DummyUpdater extends Ic2BaseUpdater {
    public DummyUpdater() {
        super();
        obsoleted = true;
    }
}
