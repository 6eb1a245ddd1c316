/*
 * Wraps runtime permission checks and requests so they apply only on API 23 and above. Below that
 * level, permissions are treated as granted at install time: the single check reports granted, the
 * list check returns no denials and the request does nothing. checkDeniedList reads the result
 * arrays delivered after a request and returns the permissions that were refused.
 */
package com.zalmemex.airptt.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;

public class PermissionUtil {

    public static int checkPermission(Context context, String permission){
        int checkResult = PackageManager.PERMISSION_DENIED;

        if(Build.VERSION.SDK_INT >= 23 ) {

            checkResult = ActivityCompat.checkSelfPermission(context, permission);
        }else{

            checkResult = PackageManager.PERMISSION_GRANTED;
        }

        return checkResult;
    }

    /**
     * Pairs the two arrays by index, so grantResults must be at least as long as permissions.
     */
    public static ArrayList<String> checkDeniedList(String[] permissions, int[] grantResults) {

        ArrayList<String> deniedList = new ArrayList<>();
        for(int i = 0; i < permissions.length; i++){
            String permission = permissions[i];
            int grantResult = grantResults[i];

            Logger.debug("PermissionUtil", "permission : " + permission + "grantResult : " + grantResult);
            if(grantResult == PackageManager.PERMISSION_DENIED){
                deniedList.add(permission);
            }
        }

        return deniedList;
    }

    /**
     * Returns only the denied permissions, so an empty list means everything needed is already
     * granted; it can be passed to showPermission after conversion to an array.
     */
    public static ArrayList<String> checkPermissions(Context context, String... permissions) {

        ArrayList<String> deniedList = new ArrayList<>();
        if( Build.VERSION.SDK_INT >= 23 ) {

            for (String permission : permissions) {
                int checkResult = ActivityCompat.checkSelfPermission(context, permission);

                if (checkResult == PackageManager.PERMISSION_DENIED) {

                    deniedList.add(permission);
                }
            }
        }

        return deniedList;
    }

    /**
     * permissionsId is returned with the results in the activity's permission callback, so the
     * caller can match the answer to this request.
     */
    public static void showPermission(Activity activity, String [] deniedPermission, int permissionsId){

        if(Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(activity, deniedPermission, permissionsId);
        }
    }
}
