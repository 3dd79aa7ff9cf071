package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Course;

/**
 * Keeps the requested course, so a late result can be checked against the current segment.
 */
class SegmentLoadCallback implements OrderGateway.ResultCallback<Boolean> {
    final MenuFragment fragment;
    final Course course;

    SegmentLoadCallback(MenuFragment fragment, Course course) {
        this.fragment = fragment;
        this.course = course;
    }

    @Override
    public void onResult(final String error, Boolean result) {
        Activity activity = fragment.getActivity();

        // a page no longer shown (another tab, or replaced) ends its polling here; it starts
        // again when its view is built again
        if (activity != null)
            activity.runOnUiThread(new SegmentCheckTask(this, error));
    }
}
