/*
 * Stand-in for com.androidquery.AQuery of Android-Query 0.25.9. It goes ahead of the real jar on
 * the class path: all of AQuery's methods live in the jar's AbstractAQuery, and this class adds the
 * two the served version lacks, textColorId and backgroundColorId. The constructors are the
 * real class's four.
 */
package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class AQuery extends AbstractAQuery<AQuery> {

    public AQuery(Activity act) {
        super(act);
    }

    public AQuery(View root) {
        super(root);
    }

    public AQuery(Context context) {
        super(context);
    }

    public AQuery(Activity act, View root) {
        super(act, root);
    }

    /**
     * Sets the text colour of the current TextView from a colour resource.
     */
    public AQuery textColorId(int colorRes) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(getContext().getResources().getColor(colorRes));
        }
        return this;
    }

    /**
     * Sets the background colour of the current view from a colour resource.
     */
    public AQuery backgroundColorId(int colorRes) {
        if (view != null) {
            view.setBackgroundColor(getContext().getResources().getColor(colorRes));
        }
        return this;
    }
}
