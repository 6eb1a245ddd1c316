/*
 * Splash screen that shows a logo, makes sure the required runtime permissions are granted, and
 * then routes the user to the next screen. onCreate either starts the permission request or goes
 * straight to startNextScreen; onRequestPermissionsResult then either closes the activity after a
 * toast or continues to startNextScreen. startNextScreen loads saved login fields and service
 * settings, then after a short delay picks one of three targets: NewWalkieTalkie with extras
 * passed in from a launcher, NewWalkieTalkie with a saved-login bundle, or the login screen. The
 * instance fields carry the loaded preferences from loadPreferences to that delayed routing step.
 */
package com.zalmemex.airptt.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTHttpClient;
import com.zalmemex.airptt.core.PTTStaticFunction;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.PermissionUtil;

import java.io.File;
import java.util.ArrayList;

import jp.co.nesic.skytransceiver2.R;

public class IntroActivity extends Activity {

    ImageView logoView;
    boolean saveLoginChecked;
    boolean requestAutoLogin;
    /**
     * All of these must be granted before routing starts; any that are missing are requested
     * together in a single request.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    boolean autoLoginChecked = false;
    String userIp = "";
    String userId = "";
    String rawPassword = "";
    String userDomain = "";
    String gwPort = "";
    String encryptedPassword = "";
    private Context activityContext = null;

    /**
     * Must run before the delayed routing in startNextScreen reads userId, userIp, gwPort and
     * encryptedPassword.
     */
    private void loadPreferences() {
        SharedPreferences pref = this.getSharedPreferences("WalkieTalkie_DATA", Activity.MODE_PRIVATE);

        userId = pref.getString("tmp_userId", "");
        userIp = pref.getString("tmp_userIP", "");
        // The gateway port always comes from the constant, never from the stored preferences.
        gwPort = String.valueOf(wtConst.GW_HTTP_PORT);
        saveLoginChecked = pref.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true);
        autoLoginChecked = pref.getBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);

        // The password is read only when auto-login is on; otherwise rawPassword and
        // encryptedPassword keep their initial "" values.
        if (autoLoginChecked == true) {
            rawPassword = pref.getString("LOAD_LOGIN_RAW_PASSWORD", "");
            encryptedPassword = PTTStaticFunction.getEncryptPassword(rawPassword);
        }

        requestAutoLogin = PlayerService.requestIsAutoLogin;
    }

    /**
     * The 3000 ms delay leaves the permission-denied toast on screen before the activity closes.
     */
    private void scheduleFinish() {
        new Handler().postDelayed(new Runnable() {
            public void run() {

                finish();
            }
        }, 3000);
    }


    /**
     * Runs only once every required permission has been granted, either from onCreate or from the
     * permission result.
     */
    private void startNextScreen() {
        loadPreferences();
        PlayerService.setPhoneNumber(this);
        PlayerService.loadCarrierName(this);
        PlayerService.loadNetworkType(this);
        CommonPopup.loadLanguage(this);
        PlayerService.changeLanguage(PlayerService.lang, this);
        NewWalkieTalkie.loadAppDebugModeLevel(this);
        PlayerService.setLogLevel(this, true);

        com.zalmemex.airptt.util.FileLogger.configure(this);

        // AirPTT 연결 정보 preferences 읽기
        PlayerService.loadRequestLoginInfo(this);
        // Routing waits 500 ms and always finishes this activity at the end, so the intro never
        // stays in the back stack.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String launcherUserId = getIntent().getStringExtra("UserId");
                // Login data from a launcher takes priority over saved preferences; each extra is
                // forwarded unchanged, so a missing extra is forwarded as null.
                if (launcherUserId != null && launcherUserId.length() > 0) {
                    String userHashPwd = getIntent().getStringExtra("UserHashPwd");
                    String ServerAddress = getIntent().getStringExtra("ServerAddress");
                    String AirPTTGWPort = getIntent().getStringExtra("AirPTTGWPort");
                    String LauncherAppName = getIntent().getStringExtra("LauncherAppName");
                    String LauncherLoginOTP = getIntent().getStringExtra("LauncherLoginOTP");

                    Intent dataintent = new Intent(IntroActivity.this,
                            NewWalkieTalkie.class);
                    dataintent.putExtra("UserId", launcherUserId);
                    dataintent.putExtra("UserHashPwd", userHashPwd);
                    dataintent.putExtra("ServerAddress", ServerAddress);
                    dataintent.putExtra("AirPTTGWPort", AirPTTGWPort);
                    dataintent.putExtra("LauncherAppName", LauncherAppName);
                    dataintent.putExtra("LauncherLoginOTP", LauncherLoginOTP);

                    // NEW_TASK together with SINGLE_TOP reuses an existing NewWalkieTalkie at the
                    // top of its task instead of stacking a second one.
                    dataintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dataintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(dataintent);
                    overridePendingTransition(0, 0);
                } else {
                    PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();

                    // Auto-login is also taken when a PTT context already exists after the first
                    // launch. Example: autoLoginChecked false, context present, afterbootFirstExe
                    // 2 → NewWalkieTalkie opens with encryptedPassword "".
                    if (autoLoginChecked == true || (pttContext != null && PlayerService.afterbootFirstExe == 2)) {

                        // Both non-launcher branches set the value to 2, so later launches that
                        // already have a PTT context take the direct path.
                        PlayerService.afterbootFirstExe = 2;

                        // Stray CR/LF and surrounding spaces are removed before the domain is
                        // derived. Example: " user\r\n" becomes "user".
                        userId = userId.replace("\r", "").replace("\n", "").trim();
                        userDomain = PTTHttpClient.getIdDomain(userId);

                        Bundle bundle = new Bundle();
                        Intent dataintent = new Intent(IntroActivity.this,
                                NewWalkieTalkie.class);
                        dataintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dataintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        bundle.putString("POPUP_USERID", userId);
                        bundle.putString("POPUP_USERPASSWD", encryptedPassword);
                        bundle.putString("POPUP_USERIP", userIp);
                        bundle.putString("POPUP_USERDOMAIN", userDomain);
                        bundle.putString("AirPTTGWPort", gwPort);
                        // The save flags are always sent as true, whatever saveLoginChecked holds.
                        bundle.putBoolean("POPUP_SAVEID", true);
                        bundle.putBoolean("POPUP_SAVEPW", true);
                        bundle.putBoolean("POPUP_AUTOLOGIN", autoLoginChecked);
                        bundle.putBoolean("REQUEST_LOGIN_BUTTON", false);
                        // NewWalkieTalkie receives these values nested under the "data" extra, not
                        // as top-level extras like the launcher path uses.
                        dataintent.putExtra("data", bundle);

                        startActivity(dataintent);
                        overridePendingTransition(0, 0);
                    } else {
                        PlayerService.afterbootFirstExe = 2;
                        Intent dataintent = new Intent(IntroActivity.this, login.class);
                        dataintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dataintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(dataintent);
                        overridePendingTransition(0, 0);
                    }
                }
                finish();
            }
        }, 500);
    }

    public ArrayList<String> checkPermissions(Context context, String[] permissions) {
        return PermissionUtil.checkPermissions(context, permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        // Log
        FileLogger.write("OS", "onCreate()", "IntroActivity onCreate");

        activityContext = this;

        logoView = (ImageView) findViewById(R.id.img_title);

        // The custom logo is looked up under the service's UUID directory; without that file the
        // default drawable is shown as a background.
        File logoFile = new File(PlayerService.DIR_UUID + "/" + wtConst.APP_LOGO_NAME);
        if (logoFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());

            // Setting the default drawable and measuring with unspecified size (0, 0) sizes the
            // view to that drawable. The custom bitmap set afterwards is therefore shown at the
            // default logo's dimensions.
            logoView.setImageResource(R.drawable.logo);
            logoView.measure(0, 0);

            ViewGroup.LayoutParams params = logoView.getLayoutParams();
            params.width = logoView.getMeasuredWidth();
            params.height = logoView.getMeasuredHeight();

            logoView.setLayoutParams(params);

            logoView.setImageBitmap(myBitmap);
        } else {
            logoView.setBackgroundResource(R.drawable.logo);
        }
        // A non-empty result is passed to requestPermission, so the list is treated as the
        // permissions still to be granted.
        ArrayList<String> checkedPermissions = checkPermissions(activityContext, requiredPermissions);
        if (!checkedPermissions.isEmpty()) {
            requestPermission(checkedPermissions, 1);
        } else {
            startNextScreen();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the result arrays are empty, for example when the request was interrupted, nothing
        // happens and the intro stays on screen.
        if (permissions.length > 0 && grantResults.length > 0) {
            ArrayList<String> deniedPermissions = PermissionUtil.checkDeniedList(permissions, grantResults);
            // A single denied permission is enough to close the app after the toast; the request
            // code is not checked.
            if (!deniedPermissions.isEmpty()) {
                Toast.makeText(activityContext, getResources().getString(R.string.err_permission_not_agree), Toast.LENGTH_SHORT).show();
                scheduleFinish();
            } else {
                startNextScreen();
            }
        }
    }

    /**
     * Converts the list to the array form PermissionUtil expects; onCreate calls this with request
     * code 1.
     */
    public void requestPermission(ArrayList<String> permissions, int requestCode) {
        PermissionUtil.showPermission(this, permissions.toArray(new String[permissions.size()]), requestCode);
    }
}
