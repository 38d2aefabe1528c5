/*
 * Keeps one instance that holds the application context, so the Context given to later getInstance
 * calls is ignored and no activity is retained. loadImage cancels the view's previous load, shows
 * the loading image, builds a Picasso request from the path and options, and hands the result to
 * the options' displayer through a Target kept in the view's tag.
 */
package com.elrifen.app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.elrifen.app.imageloader.displayer.BitmapDisplayer;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * Loads an image from an http(s) address or a file path with Picasso and shows it through the
 * options' displayer: the loading image first, the bitmap when it arrives, the fail image on error.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private Context context;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public void loadImage(String path, final ImageView imageView, final DisplayImageOptions options) {
        final BitmapDisplayer displayer = options.getDisplayer();
        Picasso picasso = Picasso.with(context);

        // Picasso keeps targets weakly; the view's tag holds the current one. A newer load
        // into the same view cancels the older one.
        Object old = imageView.getTag();
        if (old instanceof Target) {
            picasso.cancelRequest((Target) old);
        }

        if (options.getImageOnLoading() != 0) {
            displayer.display(options.getImageOnLoading(), imageView);
        }

        RequestCreator request;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            request = picasso.load(path);
            // Picasso adds each networkPolicy call to the flags already set, so a request with
            // neither fromNet nor cacheOnDisk gets both OFFLINE and NO_STORE.
            if (!options.isFromNet()) {
                request.networkPolicy(NetworkPolicy.OFFLINE);
            }
            if (!options.isCacheOnDisk()) {
                request.networkPolicy(NetworkPolicy.NO_STORE);
            }
        } else {
            request = picasso.load(new File(path));
        }
        if (!options.isCacheInMemory()) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                displayer.display(bitmap, imageView);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // With no fail image the view keeps what it showed before, normally the loading
                // image.
                if (options.getImageOnFail() != 0) {
                    displayer.display(options.getImageOnFail(), imageView);
                }
            }

            // Left empty because the loading image is shown before the request starts.
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Set before into() so the next load into this view can find and cancel this target, and
        // the view's reference keeps the target alive while Picasso holds it weakly.
        imageView.setTag(target);
        request.into(target);
    }
}
