/*
 * Caches downloaded images under the app cache directory's picasso-cache folder. Each file is
 * named by the MD5 hex of the image URL, with ".1" for the re-encoded image and ".0" for a text
 * record of the response headers. downLoadImage only fills the cache, getPicassoBitmap only reads
 * it, and the getBitmap variants read it and download and save on a miss. loadImage hands either
 * the cached file or the URL to Picasso. Every method rebuilds the path from cachePath and
 * Guid.md5, so the naming must change in all of them together or cached files stop being found.
 */
package com.elrifen.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class FileHelper {

    /**
     * Has separators on both sides, so it can sit between getCacheDir() and a file name with plain
     * concatenation.
     */
    private static String cachePath = File.separator + "picasso-cache" + File.separator;

    public FileHelper() {

    }

    // 图片下载
    public void downLoadImage(Context context, String imagePath) {

        if (!TextUtils.isEmpty(imagePath)) {
            try {
                // For any URL this gives <cacheDir>/picasso-cache/<32 hex chars>.1; if that file
                // already exists, nothing is fetched at all.
                String path = context.getCacheDir() + cachePath + Guid.md5(imagePath) + ".1";
                File file = new File(path);

                if (!file.exists()) {
                    URL url = null;
                    try {
                        url = new URL(imagePath);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10 * 1000);// 10秒超时

                        InputStream inputStream = conn.getInputStream();

                        // Headers are written before the body is read, so a ".0" record can exist
                        // even when decoding later fails and no ".1" file is saved.
                        saveResponseHeader(context, imagePath, conn.getHeaderFields());

                        try {
                            byte[] bts = readStream(inputStream);
                            if (bts != null) {
                                // Bytes that do not decode as an image give null, and then nothing
                                // is saved.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bts, 0, bts.length);// 转换成Bitmap

                                if (bitmap != null) {
                                    saveFile(context, bitmap, imagePath);
                                    // The bitmap is needed only to write the file, so it is
                                    // recycled at once; the getBitmap methods keep theirs because
                                    // they return it.
                                    bitmap.recycle();
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // readStream already closes the stream on success; this close also
                            // covers the case where reading threw.
                            inputStream.close();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never downloads: returns null for an empty URL, a missing cache file, or an out-of-memory
     * error while decoding.
     */
    public static Bitmap getPicassoBitmap(Context context, String imagePath) {

        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(imagePath)) {
            try {

                String path = context.getCacheDir() + cachePath + Guid.md5(imagePath) + ".1";

                File file = new File(path);

                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(path);
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        return bitmap;
    }

    // 加载图片
    public Bitmap getFileBitmap(Context context, String path) {

        // Decodes any file path exactly as given, independent of the cache naming; it returns null
        // for an empty path, a missing file or an out-of-memory error.
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);

                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(path);
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        return bitmap;
    }

    // 加载图片
    public Bitmap getBitmap(Activity activity, String imagePath) {

        // Runs synchronously: on a cache miss it connects on the calling thread with a ten-second
        // connect timeout, and Android rejects network calls made on the main thread.
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(imagePath)) {
            String path = activity.getCacheDir() + cachePath + Guid.md5(imagePath) + ".1";

            File file = new File(path);

            if (file.exists()) {
                try {
                    bitmap = BitmapFactory.decodeFile(path);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

            } else {
                URL url = null;
                try {
                    url = new URL(imagePath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10 * 1000);// 10秒超时

                    InputStream inputStream = conn.getInputStream();

                    try {
                        byte[] bts = readStream(inputStream);

                        if (bts != null) {
                            // The decoded bitmap is saved and also returned, so the caller gets an
                            // image even on the first download.
                            bitmap = BitmapFactory.decodeByteArray(bts, 0, bts.length);// 转换成Bitmap
                            if (bitmap != null) {
                                saveFile(activity, bitmap, imagePath);
                            }
                        }

                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return bitmap;
    }

    // 加载图片
    public void getBitmap(final Activity activity, final String imageUrl, final CallBack callBack) {

        // Does the same lookup as the synchronous getBitmap on a new thread; the callback runs on
        // that background thread, so any view updates in it must be posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The path is built before the empty check; for an empty URL no file is read and
                // the callback still receives null.
                String path = activity.getCacheDir() + cachePath + Guid.md5(imageUrl) + ".1";
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(imageUrl)) {

                    File file = new File(path);

                    if (file.exists()) {
                        try {
                            bitmap = BitmapFactory.decodeFile(path);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }

                    } else {
                        URL url = null;
                        try {
                            url = new URL(imageUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(10 * 1000);// 10秒超时

                            InputStream inputStream = conn.getInputStream();

                            try {
                                byte[] bts = readStream(inputStream);

                                if (bts != null) {
                                    bitmap = BitmapFactory.decodeByteArray(bts, 0, bts.length);// 转换成Bitmap
                                    if (bitmap != null) {
                                        saveFile(activity, bitmap, imageUrl);
                                    }
                                }

                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Reached on every outcome, including an empty URL or a failed download, so the
                // caller always gets exactly one reply.
                if (callBack != null) {
                    callBack.onCallBack(imageUrl, bitmap);
                }
            }
        }).start();
    }


    /*
     * 保存文件
     */
    public static void saveFile(Context context, Bitmap bm, String url) {
        try {
            {
                // mkdir creates only the picasso-cache level, whose parent is the app cache
                // directory.
                File f = new File(context.getCacheDir() + cachePath);
                if (!f.exists()) {
                    f.mkdir();
                }
            }

            String path = context.getCacheDir() + cachePath + Guid.md5(url) + ".1";
            Bitmap.CompressFormat ct = Bitmap.CompressFormat.JPEG;

            // Only URLs ending exactly in ".png" are stored as PNG; every other URL, including
            // ".PNG" or a URL with a query string, is re-encoded as JPEG at quality 100, which
            // drops transparency.
            if (url.endsWith(".png")) {
                ct = Bitmap.CompressFormat.PNG;
            }

            File myCaptureFile = new File(path);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bm.compress(ct, 100, bos);

            bos.flush();
            bos.close();

        } catch (Exception e) {

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Only builds the path; the file may not exist, so loadImage checks exists() before using it.
     */
    public static File getPicassoFile(Context context, String url) {
        String path = context.getCacheDir() + cachePath + Guid.md5(url) + ".1";

        File file = new File(path);
        return file;
    }

    public void saveResponseHeader(final Context context, final String imagePath, final Map<String, List<String>> headers) {

        // Builds a plain-text record: the URL, "GET" and "0" each on its own line, then one line
        // per header that keeps only that header's first value.
        String header = "";

        header += imagePath + "\n";
        header += "GET\n";
        header += "0\n";

        for (String key : headers.keySet()) {
            // HttpURLConnection reports the status line under a null key, so that line is written
            // without a "Name: " prefix.
            header += (key == null ? "" : key + ": ") + headers.get(key).get(0) + "\n";
        }

        try {
            {
                File f = new File(context.getCacheDir() + cachePath);
                if (!f.exists()) {
                    f.mkdir();
                }
            }

            String path = context.getCacheDir() + cachePath + Guid.md5(imagePath) + ".0";

            File file = new File(path);
            // Any older record is deleted first so the new headers replace it rather than being
            // mixed with it.
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fos = new FileOutputStream(path);
            fos.write(header.getBytes());
            fos.close();
        } catch (Exception e) {

        }

    }

    /**
     * Returns everything from the last dot onward, dot included, so "a/b.jpg" gives ".jpg"; with
     * no dot, lastIndexOf returns -1, substring throws, and "" is returned.
     */
    public String getExtension(String url) {
        String extension = "";
        try {

            extension = url.substring(url.lastIndexOf("."));
        } catch (Exception e) {

        }

        return extension;
    }

    /**
     * Returns the text after the last slash; with no slash, lastIndexOf returns -1 and the whole
     * string comes back, so "pic.png" gives "pic.png".
     */
    public String getFileName(String url) {
        String fileName = "";
        try {

            fileName = url.substring(url.lastIndexOf("/") + 1);
        } catch (Exception e) {

        }

        return fileName;
    }

    /**
     * 读取InputStream的数据
     *
     * @param inStream
     * @return
     * @throws Exception
     */
    public byte[] readStream(InputStream inStream) throws Exception {
        // Copies the stream in 1 KB chunks until read returns -1; an empty stream gives an empty
        // array, not null.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }

        outStream.close();
        // The input stream is closed here, so callers that close it afterwards close it a second
        // time.
        inStream.close();
        return outStream.toByteArray();
    }

    public void loadImage(Context context, ImageView imageView, String url, int resId) {
        // Passes no transformation, so the four-argument overload takes its untransformed
        // branches.
        loadImage(context, imageView, url, resId, null);
    }

    public void loadImage(Context context, ImageView imageView, String url, int resId, Transformation transformation) {
        // A resId of zero or less means no placeholder or error image; with an empty url and no
        // positive resId, the view is left as it is.
        if (TextUtils.isEmpty(url)) {
            if (resId > 0) {
                if (transformation == null) {
                    // With no transformation the resource is set directly, without going through
                    // Picasso.
                    imageView.setImageResource(resId);
                } else {
                    Picasso.with(context).load(resId).transform(transformation).into(imageView);
                }
            }

        } else {
            // A file cached by downLoadImage or saveFile is used before the network; otherwise
            // Picasso loads the URL itself.
            File file = FileHelper.getPicassoFile(context, url);

            if (transformation == null) {
                if (file.exists()) {
                    if (resId > 0) {
                        Picasso.with(context).load(file).placeholder(resId).error(resId).into(imageView);
                    } else {
                        Picasso.with(context).load(file).into(imageView);
                    }
                } else {
                    if (resId > 0) {
                        Picasso.with(context).load(url).placeholder(resId).error(resId).into(imageView);
                    } else {
                        Picasso.with(context).load(url).into(imageView);
                    }
                }
            } else {
                if (file.exists()) {
                    if (resId > 0) {
                        Picasso.with(context).load(file).placeholder(resId).error(resId).transform(transformation).into(imageView);
                    } else {
                        Picasso.with(context).load(file).transform(transformation).into(imageView);
                    }
                } else {
                    if (resId > 0) {
                        Picasso.with(context).load(url).placeholder(resId).error(resId).transform(transformation).into(imageView);
                    } else {
                        Picasso.with(context).load(url).transform(transformation).into(imageView);
                    }
                }
            }
        }
    }

    /**
     * Receives the requested URL and the bitmap, which is null whenever nothing could be read or
     * downloaded.
     */
    public interface CallBack {
        void onCallBack(String url, Bitmap bitmap);
    }
}
