/*
 * Delayed step of the table polling: running it calls the fragment's loadSelectedSegment again.
 */
package net.melronex.ordernow.ui.scenes.menu;

class RescheduleTask implements Runnable {
    final SegmentCheckTask task;

    RescheduleTask(SegmentCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.callback.fragment.loadSelectedSegment();
    }
}
