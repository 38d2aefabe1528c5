/*
 * Thin subclass that only forwards both constructors, so layouts can name a view in this app's
 * package while all the drawing stays in the library class.
 */
package com.elrifen.app.view.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageView with rounded corners or an oval shape; the makeramen RoundedImageView library
 * (com.makeramen:roundedimageview) does the work, including its riv_* layout attributes.
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
