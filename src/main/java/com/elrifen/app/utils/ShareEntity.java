/*
 * Plain data holder for one share request: sharing code fills it through the setters and reads it
 * back through the getters. No field is checked, so anything left unset reads as null, or as 0 for
 * resid.
 */
package com.elrifen.app.utils;

import android.graphics.Bitmap;

/**
 * What to share: title, description, link, thumbnail URL or drawable id. bitmap is an optional
 * ready thumbnail; no caller sets it, so it stays null.
 */
public class ShareEntity {

    private String title;
    private String desc;
    private String imgurl;
    private String weburl;
    /**
     * Being an int, resid reads 0 both when no drawable was given and by default, so a reader
     * cannot tell the two cases apart.
     */
    private int resid;
    private Bitmap bitmap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public int getResid() {
        return resid;
    }

    public void setResid(int resid) {
        this.resid = resid;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
