/*
 * Checks runtime permissions against the application context; checkPermissions returns true as
 * soon as any given permission is denied, and false when all are granted or none are passed.
 */
package com.elrifen.app.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限检查类
 */
public class PermissionsChecker {
    private final Context mContext;

    public PermissionsChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    // 判断权限
    public boolean checkPermissions(String... permissions) {
        for (String permission : permissions) {
            if (checkPermission(permission)) {
                    return true;
            }
        }
        return false;
    }

    // 判断权限
    private boolean checkPermission(String permission) {
        // True means denied, not granted.
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
    }
}
