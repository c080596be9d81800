package com.ixnevan.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Unlike the child wrapper, this tracks every group click, passing -1 as the child position.
 */
public class WrapperOnGroupClickListener implements ExpandableListView.OnGroupClickListener {
    WrapperOnGroupClickListener(ExpandableListView.OnGroupClickListener listener, MotionEvent event) {
        source = listener;
        this.event = event;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int group,
                                long id) {
        if (source != null) {
            source.onGroupClick(parent, v, group, id);
        }
        IxneVanPrivate.trackAdapterViewOnClick(parent,v,event,group,-1);

        // Always returns false and ignores the wrapped listener's result, so the list still
        // expands or collapses the group.
        return false;

    }
    private ExpandableListView.OnGroupClickListener source;
    private MotionEvent event;

}
