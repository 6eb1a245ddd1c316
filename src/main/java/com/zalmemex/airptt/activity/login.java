/*
 * Shows the login form, fills it from the "WalkieTalkie_DATA" preferences, and starts
 * NewWalkieTalkie with the credentials in a Bundle under "data". It starts it either at once from
 * onCreate when auto-login was saved, or when the OK button is pressed. onCreate calls
 * loadLoginInfo2 before any view is filled, and the checkbox listeners keep saveIdFlag, savePwFlag
 * and autoLoginFlag in step with the screen. encryptedPassword is shared between paths: it is
 * reused when loaded for auto-login, hashed from the typed password on the first press otherwise,
 * and cleared when a press fails.
 */
package com.zalmemex.airptt.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTHttpClient;
import com.zalmemex.airptt.core.PTTStaticFunction;
import com.zalmemex.airptt.popup.OneButtonAlertPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.io.File;

import jp.co.nesic.skytransceiver2.R;

/**
 * 로그인 화면을 보여준다.
 */
public class login extends RootActivity implements View.OnClickListener {

    // 인터페이스 변수들

    /** 로고 View */
    ImageView logoView;

    /** 로그인 유저 아이디 Edit Text */
    EditText userIdInput;

    /** 로그인 유저 패스워드 Edit Text */
    EditText passwordInput;

    /** 로그인 서버 정보 */
    EditText serverInfoInput;

    /** 로그인 버튼 */
    Button okButton;

    /** 관련 웹사이트 */
    Button webButton;

    /** 로그인 화면이 켜졌을 때 이전 화면으로 돌아가는 것인지 결정하기 위한 변수 */
    boolean exitTypeFlag;
    /**
     * The listeners set in onCreate copy each box's state into saveIdFlag, savePwFlag and
     * autoLoginFlag.
     */
    CheckBox saveIdCheck;
    CheckBox savePwCheck;
    CheckBox autoLoginCheck;

    // 로그인 처리시 사용하는 변수들
    /** 유저 아이디 */
    String userId;

    /** 유저 아이피 */
    String userIp;

    /** 유저 패스워드 */
    String rawPassword;
    /**
     * Set only in onClick from the user id; on the auto-login path from onCreate nothing assigns
     * it, so startWalkieTalkie sends it as null.
     */
    String userDomain;

    /**
     * airptt 게이트웨이 포타뷸 버젼 포트
     */
    String gwPort;

    /**
     * 유저 아이디를 저장할지 결정한다.
     */
    boolean saveIdFlag;
    /**
     * Decides whether onClick stores the typed password under "LOAD_LOGIN_RAW_PASSWORD" or blanks
     * that entry.
     */
    boolean savePwFlag;

    /**
     * 자동 로그인 옵션
     */
    boolean autoLoginFlag;

    /**
     * 유저 로그인시 인증에 사용하는 패스워드
     */
    String encryptedPassword = "";

    /**
     * 이 액티비티보다 먼저 실행된 액티비티가 전달해준 정보를 저장한다.
     */
    Bundle launchBundle = null;

    /**
     * 자동로그인을 사용중에 있는 경우에는 true
     */
    boolean autoLoginRequested;

    /**
     * Reads the saved login state. The defaults are save-id on and save-password and auto-login
     * off, so a first run shows empty fields with only save-id checked. When a flag is off, its
     * password field is not loaded and keeps its earlier value: encryptedPassword stays "" and
     * rawPassword stays null.
     */
    private void loadLoginInfo2() {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
        userId = pref.getString("tmp_userId", "");
        userIp = pref.getString("tmp_userIP", "");
        gwPort = String.valueOf(wtConst.GW_HTTP_PORT);
        saveIdFlag = pref.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true);
        savePwFlag = pref.getBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", false);
        autoLoginFlag = pref.getBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);

        // The stored hashed password is used only for auto-login; onClick skips hashing while
        // encryptedPassword is non-empty, so this is the value that gets sent.
        if (autoLoginFlag) {
            encryptedPassword = pref.getString("tmp_userPasswd", "");
        }
        if (savePwFlag) {
            rawPassword = pref.getString("LOAD_LOGIN_RAW_PASSWORD", "");
        }

        // 저장된 비밀번호 자체는 로그에 남기지 않는다.
        FileLogger.write("OS", "getSharedPreferences()",
            "loadLoginInfo() b_save_pw : " + pref.getBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", false) + " userPasswd : "
                + (pref.getString("LOAD_LOGIN_RAW_PASSWORD", "").length() == 0 ? "" : "****"));
        // Copies PlayerService's static flag; onCreate uses it to force the auto-login box on and
        // lock both save boxes.
        autoLoginRequested = PlayerService.requestIsAutoLogin;
    }

    /**
     * Used for auto-login. It builds the same Bundle as onClick, but save-id and save-password are
     * always true and auto-login comes from autoLoginFlag rather than the checkboxes. finish
     * removes this screen so Back does not return to it.
     */
    private void startWalkieTalkie() {
        // 무전기를 시작한다.
        Intent intent = new Intent(this, NewWalkieTalkie.class);
        // setFlags replaces any earlier flags, then SINGLE_TOP is added so an instance already on
        // top receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle newBundle = new Bundle();
        newBundle.putString("POPUP_USERID", userId);
        newBundle.putString("POPUP_USERPASSWD", encryptedPassword);
        newBundle.putString("POPUP_USERIP", userIp);
        newBundle.putString("POPUP_USERDOMAIN", userDomain);
        newBundle.putString("AirPTTGWPort", gwPort);
        newBundle.putBoolean("POPUP_SAVEID", true);
        newBundle.putBoolean("POPUP_SAVEPW", true);
        newBundle.putBoolean("POPUP_AUTOLOGIN", autoLoginFlag);
        newBundle.putBoolean("REQUEST_LOGIN_BUTTON", true);
        intent.putExtra("data", newBundle);

        startActivity(intent);

        finish();
        // Zero animations, so the switch to the next screen shows no transition.
        this.overridePendingTransition(0, 0);
    }

    private void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(com.zalmemex.airptt.client.wtConst.WEBSITE_ADDRESS));
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 텍스트 입력이 발생하는 컨트롤들에 대한 입력처리를 등록한다.
     */
    void addTextWatchers() {
        // Both watchers enable OK only when both fields are non-empty. For example, with id "abc"
        // and an empty password, typing one password character enables OK, and clearing either
        // field disables it.
        userIdInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    okButton.setEnabled(false);
                } else if (passwordInput.getText().toString().length() == 0) {
                    // Leaves the button unchanged; with the other field empty it was already
                    // disabled, either by onCreate or by that field's watcher.
                    return;
                } else {
                    okButton.setEnabled(true);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() == 0) {
                    okButton.setEnabled(false);
                } else if (userIdInput.getText().toString().length() == 0) {
                    return;
                } else {
                    okButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Request code 2 is the duplicated-channel alert started from onCreate; resetting the saved
     * time to 0 stops onCreate showing it again. Any other OK result must carry a Bundle under
     * wtConst.RESULT.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(getClass().getSimpleName(), "onActivityResult requestCode=" + requestCode + ", resultCode="
            + resultCode + ", data=" + data);
        // 중복 채널 로그인 알림 팝업
        if (2 == requestCode) {
            PlayerService.saveDuplicatedChannelLoginTime(this, 0L);
            return;
        }
        // onClick reads userIp again from serverInfoInput, so this value lasts only until the OK
        // button is pressed.
        if (RESULT_OK == resultCode) {
            Bundle rBundle = data.getBundleExtra(wtConst.RESULT);
            userIp = rBundle.getString("POPUP_USERIP");
        }
    }

    @Override
    public void onBackPressed() {

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onBackPressed b_exit_type=" + exitTypeFlag);
        }

        // Always closes the screen; exitTypeFlag is only logged.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok: // 로그인 처리
                // EditText에서 아이디와 비밀번호를 받아온다.
                userId = userIdInput.getEditableText().toString();
                rawPassword = passwordInput.getEditableText().toString();
                userIp = serverInfoInput.getEditableText().toString();
                // Hashes only when no hash is held. A hash loaded for auto-login is sent even if
                // the password field was edited.
                if (encryptedPassword.equals("")) {
                    encryptedPassword = PTTStaticFunction.getEncryptPassword(rawPassword);
                }
                // commit writes synchronously, so the entry is stored before the next activity
                // starts.
                if (savePwFlag) {
                    SharedPreferences.Editor editor = getSharedPreferences("WalkieTalkie_DATA",
                        MODE_PRIVATE).edit();
                    editor.putString("LOAD_LOGIN_RAW_PASSWORD", rawPassword);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("WalkieTalkie_DATA",
                        MODE_PRIVATE).edit();
                    editor.putString("LOAD_LOGIN_RAW_PASSWORD", "");
                    editor.commit();
                }
                // Derived from the id before the trimming below, so surrounding spaces or line
                // breaks reach getIdDomain.
                userDomain = PTTHttpClient.getIdDomain(userId);

                // Fails only when both the domain and the server address are empty; either one
                // alone lets login proceed. Clearing encryptedPassword makes the next press hash
                // the password typed then.
                if (userDomain.compareTo("") == 0 && userIp.compareTo("") == 0) {
                    Toast t2 = Toast.makeText(this, getString(R.string.err_not_find_server), Toast.LENGTH_SHORT);
                    t2.setGravity(Gravity.CENTER, 0, 0);
                    t2.show();
                    FileLogger.write("UI", "BTN_Login", "Login Failed");
                    encryptedPassword = "";
                    return;
                }
                //로그인 버튼을 누르면 유저아이디의 공백과 엔터값을 제거해 로그인이 가능하도록 한다
                userId = userId.replace("\r", "");
                // Carriage returns were removed above, line feeds here, then the id is trimmed;
                // for example " abc\n" becomes "abc".
                userId = userId.replace("\n", "");
                userId = userId.trim();

                // 데이터를 모은다.
                Bundle newBundle = new Bundle();

                // 무전기를 시작한다.
                Intent intent = new Intent(this, NewWalkieTalkie.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                newBundle.putString("POPUP_USERID", userId);
                newBundle.putString("POPUP_USERPASSWD", encryptedPassword);
                newBundle.putString("POPUP_USERIP", userIp);
                newBundle.putString("POPUP_USERDOMAIN", userDomain);
                newBundle.putString("AirPTTGWPort", gwPort);
                // Reads the checkboxes directly; their listeners keep the flags equal to these
                // states.
                newBundle.putBoolean("POPUP_SAVEID", saveIdCheck.isChecked());
                newBundle.putBoolean("POPUP_SAVEPW", savePwCheck.isChecked());
                newBundle.putBoolean("POPUP_AUTOLOGIN", autoLoginCheck.isChecked());
                newBundle.putBoolean("REQUEST_LOGIN_BUTTON", true);
                intent.putExtra("data", newBundle);

                FileLogger.write("UI", "BTN_Login", "Login Success");

                startActivity(intent);
                // Unlike startWalkieTalkie, the transition is set before finish; both use no
                // animation.
                this.overridePendingTransition(0, 0);

                finish();
                break;
            case R.id.btn_web: // Call Website
                openWebsite();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onCreate");
        }
        FileLogger.write("OS", "onCreate()", "login", "onCreate", "begin");

        Intent passedIntent = getIntent();
        // Without an extra Bundle, or without "EXIT_TYPE" in it, exitTypeFlag becomes true.
        launchBundle = passedIntent.getBundleExtra(wtConst.BUNDLE);
        // Must run before the fields are filled from userId, rawPassword, userIp and the flags.
        loadLoginInfo2();
        if (launchBundle != null) {
            exitTypeFlag = launchBundle.getBoolean("EXIT_TYPE", true);
        } else {
            exitTypeFlag = true;
        }

        // The layout must be set before findViewById can find any view.
        setContentView(R.layout.popup_login);

        // Icon Badge 데이터 초기화
        IconBadgeManager.updateIconBadgeCount(true, login.this, "");

        logoView = (ImageView) findViewById(R.id.iv_logo);
        userIdInput = (EditText) findViewById(R.id.edit_id);
        passwordInput = (EditText) findViewById(R.id.edit_passwd);
        passwordInput.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        serverInfoInput = (EditText) findViewById(R.id.edit_connect_server_info);
        saveIdCheck = (CheckBox) findViewById(R.id.check_save_id);
        autoLoginCheck = (CheckBox) findViewById(R.id.check_auto_login);
        savePwCheck = (CheckBox) findViewById(R.id.check_save_pw);
        okButton = (Button) findViewById(R.id.btn_ok);
        webButton = (Button) findViewById(R.id.btn_web);

        // Keeps Enter from adding line breaks while typing; onClick still strips any line breaks
        // that are present.
        userIdInput.setSingleLine();
        serverInfoInput.setSingleLine();

        userIdInput.setText(userId);
        passwordInput.setText(rawPassword);
        serverInfoInput.setText(userIp);
        saveIdCheck.setChecked(saveIdFlag);
        savePwCheck.setChecked(savePwFlag);

        okButton.setOnClickListener(this);
        webButton.setOnClickListener(this);

        // The watchers are added after the text is set and do not see the prefilled values, so the
        // starting state of OK is set here.
        if (userIdInput.getText().toString().length() == 0 || passwordInput.getText().toString().length() == 0) {
            okButton.setEnabled(false);
        }
        addTextWatchers();

        // The checkboxes get their initial states before the listeners are attached. These
        // setChecked calls therefore change no flag and write no log, and autoLoginFlag keeps its
        // loaded value even when the box is forced on.
        if (autoLoginRequested) {
            saveIdCheck.setEnabled(false);
            savePwCheck.setEnabled(false);
            autoLoginCheck.setChecked(autoLoginRequested);
        } else {
            autoLoginCheck.setChecked(autoLoginFlag);
            if (autoLoginFlag) {
                saveIdCheck.setEnabled(false);
                savePwCheck.setEnabled(false);
            }
        }
        saveIdCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveIdFlag = isChecked;
                FileLogger.write("UI", "CB_SaveUserId", String.valueOf(saveIdFlag));
            }
        });
        // Checking auto-login checks and locks both save boxes, and their listeners then set
        // saveIdFlag and savePwFlag to true. Unchecking only unlocks them and leaves their checks
        // as they are.
        autoLoginCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoLoginFlag = isChecked;
                if (isChecked == true) {
                    //로그인 저장 체크
                    saveIdCheck.setChecked(true);
                    saveIdCheck.setEnabled(false);
                    //비밀번호 저장 체크
                    savePwCheck.setChecked(true);
                    savePwCheck.setEnabled(false);
                } else {
                    saveIdCheck.setEnabled(true);
                    savePwCheck.setEnabled(true);
                }

                FileLogger.write("UI", "CB_AutoLogin", String.valueOf(autoLoginFlag));
            }
        });
        savePwCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            //비밀번호 저장
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePwFlag = isChecked;
                FileLogger.write("UI", "CB_SavePassword", String.valueOf(savePwFlag));
            }
        });
        //자동 로그인 기능
        if (autoLoginFlag) {
            // Runs on the saved autoLoginFlag, not on autoLoginRequested, and returns before
            // focus, the duplicate-login alert and the logo are set up.
            startWalkieTalkie();
            return;
        }
        // userId is never null here because loadLoginInfo2 defaults it to "".
        if (userId.length() != 0) {
            passwordInput.requestFocus();
        }
        {
            // A saved time above 0 shows the alert once; onActivityResult for request 2 resets it
            // to 0.
            long loginTime = PlayerService.loadDuplicatedChannelLoginTime(this, 0L);
            if (0 < loginTime) {
                StringBuffer msg = new StringBuffer().append(getString(R.string.alert_duplicated_channel_login));
                Intent alertintent = new Intent(this, OneButtonAlertPopup.class);
                alertintent.putExtra("message", msg.toString());
                this.startActivityForResult(alertintent, 2);
            }
        }
        // When a custom logo file exists, the view is first given the built-in logo and measured,
        // and its size is fixed to that result. The custom bitmap is then shown inside a box the
        // size of the default logo.
        File fLogo = new File(PlayerService.DIR_UUID + "/" + wtConst.APP_LOGO_NAME);
        if (fLogo.exists()) {
            Bitmap logoImage = BitmapFactory.decodeFile(fLogo.getAbsolutePath());
            logoView.setImageResource(R.drawable.logo);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so the view reports the
            // built-in drawable's natural size.
            logoView.measure(0, 0);
            ViewGroup.LayoutParams IvLayoutParams = logoView.getLayoutParams();
            IvLayoutParams.width = logoView.getMeasuredWidth();
            IvLayoutParams.height = logoView.getMeasuredHeight();
            logoView.setLayoutParams(IvLayoutParams);
            logoView.setImageBitmap(logoImage);
        } else {
            logoView.setImageResource(R.drawable.logo);
        }
        FileLogger.write("OS", "onCreate()", "login", "onCreate", "end");
    }

    @Override
    protected void onDestroy() {
        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onDestroy");
        }
        FileLogger.write("OS", "onDestroy()", "login", "onDestroy", "begin");

        super.onDestroy();

        FileLogger.write("OS", "onDestroy()", "login", "onDestroy", "end");
    }


    @Override
    protected void onResume() {
        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onResume");
        }
        FileLogger.write("OS", "onResume()", "login", "onResume", "begin");
        super.onResume();

        FileLogger.write("OS", "onResume()", "login", "onResume", "end");
    }

}
