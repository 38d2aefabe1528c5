/*
 * Builds one child view per adapter row, in adapter order, so every row is measured and laid out
 * at once instead of being recycled. No data observer is registered, so changes in the adapter
 * show only after setAdapter is called again.
 */
package com.elrifen.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical LinearLayout that shows every row of an adapter, for short lists inside a ScrollView.
 * The rows handle their own clicks.
 */
public class LinearLayoutForListView extends LinearLayout {

    public LinearLayoutForListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        // Old rows are dropped first, so a second call replaces the list rather than adding to it.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new view for every row. The layout
            // itself is passed as parent so that the row's layout params resolve against it.
            addView(adapter.getView(i, null, this));
        }
    }
}
