/*
 * Checks and requests Android runtime permissions in fixed groups: install-related storage, a
 * broad set that adds phone state, and location with storage and phone state. Each request method
 * narrows its group to the permissions not yet granted and asks for only those. It tags the
 * request with a group-specific code so the Activity's permission-result callback can tell the
 * groups apart. The matching checkSelf methods report whether every permission in a group is
 * granted, and lacksPermissions answers the opposite question for any list. All checks go through
 * the Context given to the constructor, which must be an Activity for the request methods.
 */
package com.bratador.wccptms.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckRequestPermission {
    /**
     * Used for every permission check. The request methods cast it to Activity, so a non-Activity
     * context makes them throw ClassCastException.
     */
    private Context mContext;
    public static String[] READ_EXTERNAL_STORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String[] WRITE_EXTERNAL_STORAGE = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] READ_PHONE_STATE = new String[]{Manifest.permission.READ_PHONE_STATE};
    public static String[] CAMERA = new String[]{Manifest.permission.CAMERA};

    public static String[] REQUEST_INSTALL_PACKAGES = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
    /**
     * Group shared by requestAllInstallPermissions and checkSelfInstallPermission, so changing its
     * contents changes both the request and the all-granted test.
     */
    public static String[] INSTALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
    };
    public static String[] ALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.READ_PHONE_STATE
    };

    public static String[] STATE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static String[] Location_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Request codes passed to ActivityCompat.requestPermissions; the result callback receives the
     * same value back, so each code must stay distinct. Only the ALLINSTALL, ALL and LOCATION
     * codes are used by methods in this class.
     */
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 0x01;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0x02;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 0x03;
    public static final int REQUEST_CODE_CAMERA = 0x04;
    public static final int REQUEST_CODE_REQUEST_INSTALL_PACKAGES = 0x05;
    public static final int REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION = 0x65;
    public static final int REQUEST_CODE_REQUEST_ALL_PERMISSION = 0x66;
    public static final int REQUEST_CODE_REQUEST_CAMERA = 0x67;
    public static final int REQUEST_CODE_REQUEST_LOCATION = 0x68;
    public static final int REQUEST_CODE_REQUEST_STATE = 0x69;

    public CheckRequestPermission(Context context){
        mContext = context;
    }

    /**
     * Collects the install-group permissions whose check is not PERMISSION_GRANTED and requests
     * just those. For example, with both storage permissions already granted, only
     * REQUEST_INSTALL_PACKAGES goes into the array.
     */
    public void requestAllInstallPermissions() {
        List<String> requestList = new ArrayList<>();
        for (int i = 0; i < INSTALL_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mContext, INSTALL_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(INSTALL_PERMISSIONS[i]);
            }
        }
        // When nothing is missing, no request is made, so no dialog appears and this call produces
        // no result callback.
        if (!requestList.isEmpty()) {
            String[] requestArray = requestList.toArray(new String[requestList.size()]);
            ActivityCompat.requestPermissions((Activity)mContext, requestArray, REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION);
        }
    }
    /**
     * Same filtering as the install request, over the five location-group permissions, reported
     * under REQUEST_CODE_REQUEST_LOCATION.
     */
    public void requestAllLocationPermissions() {
        List<String> requestList = new ArrayList<>();
        for (int i = 0; i < Location_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mContext, Location_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(Location_PERMISSIONS[i]);
            }
        }
        if (!requestList.isEmpty()) {
            String[] requestArray = requestList.toArray(new String[requestList.size()]);
            ActivityCompat.requestPermissions((Activity)mContext, requestArray, REQUEST_CODE_REQUEST_LOCATION);
        }
    }
    /**
     * Same filtering over the four entries of ALL_PERMISSIONS, reported under
     * REQUEST_CODE_REQUEST_ALL_PERMISSION.
     */
    public void requestAllPermissions() {
        List<String> requestList = new ArrayList<>();
        for (int i = 0; i < ALL_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mContext, ALL_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(ALL_PERMISSIONS[i]);
            }
        }
        if (!requestList.isEmpty()) {
            String[] requestArray = requestList.toArray(new String[requestList.size()]);
            ActivityCompat.requestPermissions((Activity)mContext, requestArray, REQUEST_CODE_REQUEST_ALL_PERMISSION);
        }
    }

    /**
     * Counts granted permissions and returns true only when the count equals the group size. With
     * two of the three granted, count is 2 and the result is false.
     */
    public boolean checkSelfInstallPermission() {
        boolean isOk = false;
        int count = 0;
        for (int i = 0; i < INSTALL_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mContext, INSTALL_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED) {
                count++;
            }
        }
        if (count == INSTALL_PERMISSIONS.length) {
            isOk = true;
        }
        return isOk;
    }
    /**
     * Same count test over the location group, so all five must be granted.
     */
    public boolean checkSelfLocationPermission() {
        boolean isOk = false;
        int count = 0;
        for (int i = 0; i < Location_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mContext, Location_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED) {
                count++;
            }
        }
        if (count == Location_PERMISSIONS.length) {
            isOk = true;
        }
        return isOk;
    }
    /**
     * Same count test over the four permissions of ALL_PERMISSIONS.
     */
    public boolean checkSelfAllPermission() {
        boolean isOk = false;
        int count = 0;
        for (int i = 0; i < ALL_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mContext, ALL_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED) {
                count++;
            }
        }
        if (count == ALL_PERMISSIONS.length) {
            isOk = true;
        }
        return isOk;
    }

    /**
     * 判断是否缺少权限
     *
     * @param permission
     * @return
     */
    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
    /**
     * 判断是否缺少权限
     *
     * @param permissions
     * @return
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission. With no arguments the loop never runs and the
        // result is false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }
}
