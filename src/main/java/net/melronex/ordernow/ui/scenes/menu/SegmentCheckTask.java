/*
 * Runs on the UI thread after a table update for one course. It redraws only when there was no
 * error and the venue, still present, has no session. Then, while a venue exists, it posts a
 * RescheduleTask on the fragment's handler after the venue's interval, even after an error.
 */
package net.melronex.ordernow.ui.scenes.menu;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Course;

class SegmentCheckTask implements Runnable {
    final SegmentLoadCallback callback;
    final String error;

    SegmentCheckTask(SegmentLoadCallback callback, String error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        if (error == null &&
                OrderGateway.getInstance().venue != null &&
                OrderGateway.getInstance().venue.session == null) {
            Course selectedCourse = OrderGateway.getInstance().venue.courses.get(callback.fragment.selectedSegment);
            // Compared by reference, so a late answer for a course no longer selected does not
            // redraw the list.
            if (selectedCourse == callback.course)
                callback.fragment.adapter.notifyDataSetChanged();
        }
        if (OrderGateway.getInstance().venue != null)
            callback.fragment.handler.postDelayed(new RescheduleTask(this), OrderGateway.getInstance().venue.tableUpdateInterval*1000);
    }
}
