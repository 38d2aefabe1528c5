/*
 * Base activity for the app's screens, giving them shared setup and helpers. On create it
 * registers the activity with AppManager, keeps itself in thisActivity, and creates an AQuery
 * helper and a permission checker; it also styles the status bar unless a subclass turns that off
 * through isImmersionBarEnabled. It offers a progress dialog that is created when first needed, a
 * request for a fixed set of permissions using code 1000, and keyboard helpers that share one
 * InputMethodManager fetched on first use. Results for request code 101 are sent on as a
 * broadcast, so permissions asked for elsewhere can be handled by receivers.
 */
package com.elrifen.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;
import com.gyf.barlibrary.ImmersionBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.view.CustomProgressDialog;

public class BaseActivity extends FragmentActivity {

    public AQuery aQuery;
    public Activity thisActivity;
    //权限
    public PermissionsChecker mPermissionsChecker;
    /**
     * Checked by checkPermissions and requested by requestPermissions under code 1000.
     */
    private String[] lacksPermissions = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,};

    /**
     * Set back to null by hideProgressDialog, so the next showProgressDialog builds a new dialog.
     */
    private CustomProgressDialog progressDialog = null;

    protected ImmersionBar mImmersionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        thisActivity = this;
        aQuery = new AQuery(this);
        mPermissionsChecker = new PermissionsChecker(this);
        // A subclass that returns false leaves mImmersionBar null, and keyboardEnable then has
        // nothing to call on.
        if (isImmersionBarEnabled()) {
            initImmersionBar();
        }
    }

    public void showProgressDialog(String message) {
        // Repeated calls reuse the open dialog and only pass the new message to start.
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(BaseActivity.this, false);
        }
        progressDialog.start(message);
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.stop();
            progressDialog = null;
        }
    }

    public boolean checkPermissions() {
        // Returns whatever the checker reports for the three permissions in lacksPermissions.
        return mPermissionsChecker.checkPermissions(lacksPermissions);
    }

    public void requestPermissions() {
        // Code 1000 is the value onRequestPermissionsResult matches to show the denial dialog.
        ActivityCompat.requestPermissions(this, lacksPermissions, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            //判断是否拒绝权限
            boolean permissionFlag = true;
            // A single non-granted entry is enough to show the dialog; an empty grantResults array
            // leaves the flag true, so no dialog appears.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    permissionFlag = false;
                    break;
                }
            }
            if (!permissionFlag) {
                final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(thisActivity)
                        .setTitle("提示")
                        .setMessage("请允许电话和存储的权限！")
                        .addAction("确定", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
        // Each permission name becomes an extra holding its grant result, found by walking the two
        // parallel arrays with the same index i, and the intent goes out with action "101" for
        // receivers registered under that action.
        if (requestCode == 101) {
            Intent intent = new Intent();
            intent.setAction("101");
            int i = 0;
            for (String permission : permissions) {
                intent.putExtra(permission, grantResults[i]);
                i++;
            }
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keyboard helpers fetch the service again if they run after this point.
        imm = null;
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    //注入immersion状态栏控制
    protected void initImmersionBar() {
        // Navigation bar and keyboard handling start disabled; ImageActivity and keyboardEnable
        // turn parts back on later.
        mImmersionBar = ImmersionBar.with(this)
                .navigationBarEnable(false)
                .navigationBarWithKitkatEnable(false)
                .keyboardEnable(false);
        mImmersionBar.init();
    }

    protected void keyboardEnable() {
        // Needs initImmersionBar to have run first, since it reuses mImmersionBar.
        mImmersionBar.keyboardEnable(true).init();
    }

    /**
     * Filled on first use by any keyboard helper and reused afterwards.
     */
    private InputMethodManager imm;

    public void hideSoftKeyBoard() {
        View view = getCurrentFocus();
        if (imm == null)
            imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view, the call is skipped because there is no window token to hide from.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void hideSoftKeyBoard(View view) {
        if (imm == null)
            imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showSoftKeyBoard(View view) {
        if (imm == null)
            imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it to stay open.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void finish() {
        // Runs before super.finish() so the focused view still belongs to this window when the
        // keyboard is hidden.
        hideSoftKeyBoard();
        super.finish();
    }

    /**
     * 是否可以使用沉浸式
     * Is immersion bar enabled boolean.
     *
     * @return the boolean
     */
    //默认为true，如果需要不同Activity可以重写此方法，这里通过继承的方式
    protected boolean isImmersionBarEnabled() {
        return true;
    }
}
