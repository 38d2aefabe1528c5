/*
 * Opens the camera from onResume or from the permission answer, whichever comes with the
 * permission granted. The preview is started then, and restarted once the surface exists so that
 * it is shown. Every preview frame goes to onPreviewFrame, which tries the frame as delivered and
 * then turned 90 degrees. The first decoded text ends the activity. onPause stops and releases the
 * camera, and the next onResume opens it again.
 */
package com.elrifen.app.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Barcode / QR code scanner. Shows the back camera's preview and decodes every preview frame with
 * zxing; the first text found is returned as RESULT_OK with the extra "result". Back returns
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION = 1;

    private SurfaceView surfaceView;

    /**
     * Set and cleared by the surface callbacks. startPreview attaches the display only while it is
     * true.
     */
    private boolean hasSurface = false;

    private Camera camera;

    /**
     * Default preview size read when the camera opens, in the sensor's landscape orientation.
     * Every frame's bytes are read with these dimensions.
     */
    private int previewWidth;

    private int previewHeight;

    /**
     * One reader reused for every frame. decode resets it after each attempt.
     */
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait because the display rotation of 90 below assumes it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FrameLayout layout = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView textView = new TextView(this);
        textView.setText("将条码放入取景框内，即可自动扫描");
        textView.setTextColor(0xFFFFFFFF);
        textView.setPadding(0, 0, 0, (int) (48 * getResources().getDisplayMetrics().density));
        layout.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);

        // Registered before any camera exists, so a surface created first only sets hasSurface,
        // and openCamera later attaches it.
        surfaceView.getHolder().addCallback(this);

        // Only asks here. If permission is already granted, onResume opens the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            // A denial finishes without setResult, so the caller receives RESULT_CANCELED.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview callback is cleared before release so that no frame is delivered for a
            // camera that has been released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        // onResume and the permission answer can both call this in one resume, and the guard keeps
        // the camera from being opened twice.
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        // Rotates only what is shown. The frame bytes given to onPreviewFrame stay in the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        startPreview();
    }

    /**
     * Starts the preview, on the surface when it exists. Called when the camera opens and again
     * when the surface is created, whichever comes last.
     */
    private void startPreview() {
        try {
            if (hasSurface) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            // The preview may already be running without a display. Stopping it first lets
            // setPreviewDisplay attach the new surface.
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish has been called, and this keeps a second result
        // from being set.
        if (isFinishing()) {
            return;
        }
        String text = decode(data, previewWidth, previewHeight);
        if (text == null) {
            // The frame is in the sensor's landscape orientation; a barcode held upright in the
            // portrait view reads across the other axis.
            text = decode(rotate(data, previewWidth, previewHeight), previewHeight, previewWidth);
        }
        if (text != null) {
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 frame; null when no code is found.
     */
    private String decode(byte[] data, int width, int height) {
        // Reads the first width * height bytes, which in an NV21 frame are the Y plane, using the
        // whole frame as the crop and with no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // In finally, so the reader is reset whether a code was found or not.
            reader.reset();
        }
    }

    /**
     * The Y plane turned 90 degrees clockwise.
     */
    private byte[] rotate(byte[] data, int width, int height) {
        // The output is height pixels wide and width pixels tall. Source pixel (x, y) lands at row
        // x, column height-1-y. With width 4 and height 2, pixel (0, 0) goes to index 1 and pixel
        // (3, 1) goes to index 6.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }
}
