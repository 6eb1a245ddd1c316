/*
 * Base activity that applies the app locale, locks the screen to portrait and keeps each instance
 * registered with RootActivityManager from onCreate to onDestroy. Permission requests go through
 * whichever registered activity is on top. Results are turned into a toast chosen by request code.
 */
package com.zalmemex.airptt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.zalmemex.airptt.util.LocaleHelper;
import com.zalmemex.airptt.util.PermissionUtil;

import java.util.ArrayList;

import jp.co.nesic.skytransceiver2.R;

public class RootActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here means resources loaded by the activity use the locale
        // LocaleHelper supplies.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    public ArrayList<String> checkPermissions(Context context, String[] permissions) {
        return PermissionUtil.checkPermissions(context, permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate makes this activity the top entry for getTopActivity
        // from the start of its creation.
        RootActivityManager.putActivity(this);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ise) {
            // 방향을 지정할 수 없는 경우 무시
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps RootActivityManager from holding or returning a destroyed activity.
        RootActivityManager.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int resultCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(resultCode, permissions, grantResults);
        String permissionFailed;
        if (permissions.length > 0 && grantResults.length > 0) {
            ArrayList<String> deniedPermissions = PermissionUtil.checkDeniedList(permissions, grantResults);
            Log.d("RootActivit", "onRequestPermissionsResult : " + resultCode);
            // Codes 2 to 5 each map to a message. Example: code 3 with a denied permission shows
            // the location message; code 1 or any unknown code shows nothing.
            switch (resultCode) {
                case 2:
                    permissionFailed = getResources().getString(R.string.err_permission_lock);
                    break;
                case 3:
                    permissionFailed = getResources().getString(R.string.err_permisson_location);
                    break;
                case 4:
                    permissionFailed = getResources().getString(R.string.err_permission_storage);
                    break;
                case 5:
                    permissionFailed = getResources().getString(R.string.err_permission_ble);
                    break;
                default:
                    permissionFailed = "";
            }
            // The toast appears only when at least one permission was denied and the code has a
            // message.
            if (!deniedPermissions.isEmpty() && !permissionFailed.equals("")) {
                Toast.makeText(this, permissionFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void requestPermission(ArrayList<String> permissions, int requestCode) {

        // The request is shown through the top registered activity, which may not be this one, so
        // the result is delivered to that activity.
        Activity activity = RootActivityManager.getTopActivity();
        Log.d("RootActivity", "top acticity : " + activity);
        if (permissions != null) {
            PermissionUtil.showPermission(activity, permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }

}
