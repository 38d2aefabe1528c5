/*
 * Immutable display settings made through the nested Builder: each builder call records one value
 * and returns the builder, and build() copies the values into a new object, so later builder calls
 * leave options already built unchanged. ImageLoader reads them on every load.
 */
package com.elrifen.app.imageloader;

import com.elrifen.app.imageloader.displayer.BitmapDisplayer;

/**
 * How ImageLoader shows one image: the images while loading and on failure, the caches to use,
 * whether the network may be used, and the displayer that puts the result in the view.
 */
public class DisplayImageOptions {

    /**
     * A drawable resource id; 0 means ImageLoader shows nothing while loading, and the same rule
     * holds for imageOnFail.
     */
    private int imageOnLoading;
    private int imageOnFail;
    private boolean cacheInMemory;
    private boolean cacheOnDisk;
    /**
     * When false, ImageLoader limits http(s) loads to cached copies through NetworkPolicy.OFFLINE.
     */
    private boolean fromNet;
    /**
     * ImageLoader calls this displayer on every load, so it must be set.
     */
    private BitmapDisplayer displayer;

    private DisplayImageOptions(Builder builder) {
        imageOnLoading = builder.imageOnLoading;
        imageOnFail = builder.imageOnFail;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        fromNet = builder.fromNet;
        displayer = builder.displayer;
    }

    public int getImageOnLoading() {
        return imageOnLoading;
    }

    public int getImageOnFail() {
        return imageOnFail;
    }

    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    public boolean isFromNet() {
        return fromNet;
    }

    public BitmapDisplayer getDisplayer() {
        return displayer;
    }

    public static class Builder {

        /**
         * Unset values stay 0, false or null, so a bare build() gives no placeholder images, no
         * caching and no network.
         */
        private int imageOnLoading;
        private int imageOnFail;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private boolean fromNet;
        private BitmapDisplayer displayer;

        public Builder showImageOnLoading(int resId) {
            imageOnLoading = resId;
            return this;
        }

        public Builder showImageOnFail(int resId) {
            imageOnFail = resId;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public Builder setFromNet(boolean fromNet) {
            this.fromNet = fromNet;
            return this;
        }

        public Builder displayer(BitmapDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
