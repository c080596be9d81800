package com.ixnevan.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Wraps a child-click listener. Every child click is tracked, and the wrapped listener still runs.
 */
public class WrapperOnChildClickListener implements ExpandableListView.OnChildClickListener {
    WrapperOnChildClickListener(ExpandableListView.OnChildClickListener listener, MotionEvent event) {
        source = listener;
        this.event = event;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int group,
                                int child, long id) {
        IxneVanPrivate.trackAdapterViewOnClick(parent,v,event,group,child);
        // The wrapped listener's result is returned; without one, false leaves the child click unhandled.
        return source != null && source.onChildClick(parent, v, group, child, id);
    }
    ExpandableListView.OnChildClickListener source;
    private MotionEvent event;
}
