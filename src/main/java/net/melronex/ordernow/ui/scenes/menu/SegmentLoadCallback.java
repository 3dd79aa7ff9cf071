package net.melronex.ordernow.ui.scenes.menu;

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
        fragment.getActivity().runOnUiThread(new SegmentCheckTask(this, error));
    }
}
