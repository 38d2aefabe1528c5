/*
 * Shows a bitmap scaled to fit inside the ImageView and centred, or a resource image centred at
 * its own size, setting the scale type before each image.
 */
package com.elrifen.app.imageloader.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 居中显示, 等比缩放
 */
public class MatrixBitmapDisplayer implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
    }
    
    @Override
    public void display(int resId, ImageView imageView) {
        // CENTER does not scale, so a resource image larger than the view is cropped at its edges.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(resId);
    }

}
