/*
 * Defines how an image, given as a bitmap or as a resource id, is put into an ImageView.
 */
package com.elrifen.app.imageloader.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface BitmapDisplayer {
    //显示Bitmap
    public void display(Bitmap bitmap, ImageView imageView);
    
    //显示Resource
    public void display(int resId, ImageView imageView);
}
