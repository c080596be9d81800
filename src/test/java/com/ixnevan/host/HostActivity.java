/*
 * Shows a two-group expandable list and counts taps on it in the public fields groupClicks and
 * childClicks. Group 0's taps are consumed by its listener, while group 1 still expands and
 * collapses.
 */
package com.ixnevan.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The host's screen: a list whose own listeners handle group 0's clicks and every child click. */
public class HostActivity extends Activity {
    public int groupClicks;
    public int childClicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("t", "News"), Collections.singletonMap("t", "Sports"));
        List<Map<String, String>> children = Collections.singletonList(Collections.singletonMap("t", "Football"));
        ExpandableListView list = new ExpandableListView(this);
        list.setId(android.R.id.list);
        // Both groups share the same one-row child list, so expanding either group shows a single
        // "Football" row.
        list.setAdapter(new SimpleExpandableListAdapter(this,
                groups, android.R.layout.simple_expandable_list_item_1, new String[]{"t"}, new int[]{android.R.id.text1},
                Arrays.asList(children, children), android.R.layout.simple_list_item_1, new String[]{"t"}, new int[]{android.R.id.text1}));
        // The increment always runs and gives a positive value, so every group click is counted.
        // The result is true only for group 0, which consumes that click so a tap does not toggle
        // it. Group 1 falls through to the list's default expand and collapse.
        list.setOnGroupClickListener((parent, v, group, id) -> ++groupClicks > 0 && group == 0);
        // Always returns true after counting, so every child click is treated as handled.
        list.setOnChildClickListener((parent, v, group, child, id) -> ++childClicks > 0);
        setContentView(list);
    }
}
