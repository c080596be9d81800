package com.ixnevan.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Like the child wrapper, this tracks every group click, passing -1 as the child position.
 */
public class WrapperOnGroupClickListener implements ExpandableListView.OnGroupClickListener {
    WrapperOnGroupClickListener(ExpandableListView.OnGroupClickListener listener, MotionEvent event) {
        source = listener;
        this.event = event;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int group,
                                long id) {
        boolean handled = source != null && source.onGroupClick(parent, v, group, id);
        IxneVanPrivate.trackAdapterViewOnClick(parent,v,event,group,-1);

        // Returns the wrapped listener's result (false without one), so the list expands or
        // collapses the group only where that listener did not handle the click.
        return handled;

    }
    ExpandableListView.OnGroupClickListener source;
    private MotionEvent event;

}
