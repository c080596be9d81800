package com.ixnevan.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Wraps a child-click listener. The click is tracked only when no listener was wrapped.
 */
public class WrapperOnChildClickListener implements ExpandableListView.OnChildClickListener {
    WrapperOnChildClickListener(ExpandableListView.OnChildClickListener listener, MotionEvent event) {
        source = listener;
        this.event = event;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int group,
                                int child, long id) {
        if (source != null) {
            // With a wrapped listener, its result is returned and nothing is tracked here.
            return source.onChildClick(parent, v, group, child, id);
        } else {
            IxneVanPrivate.trackAdapterViewOnClick(parent,v,event,group,child);
            // Returning false leaves the child click unhandled.
            return false;
        }
    }
    private ExpandableListView.OnChildClickListener source;
    private MotionEvent event;
}
