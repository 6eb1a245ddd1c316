/*
 * Drives a streaming PlayerController from an Android activity: buttons start, stop and seek
 * playback, the controller's listener callbacks report progress, and a Handler turns their
 * integer-coded messages into screen changes. onCreate binds the views, builds the handler and
 * loads the stream URL and credentials into StreamConfig. onStart then creates the controller with
 * that handler and those credentials, so this order of steps matters. Playback starts on a worker
 * thread, and callbacks that affect the screen post a Message rather than touching views. Received
 * track data is copied and appended to a dump file that is opened on the start message and closed
 * on the stop message.
 */
package com.zalmemex.tblock.poa.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.PlayerControllerFactory;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnBufferingUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnCompletedListener;
import com.zalmemex.tblock.poa.core.listener.OnConnectedListener;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimeUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimestampUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import jp.co.nesic.skytransceiver2.R;

/**
 *  再生用アクティビティ
 */
public class PlayerUI extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Status line: it shows the buffering percentage and is cleared on error, on stop or
     * completion, on buffering at 100% and on message 1109.
     */
    TextView statusText;

    /**
     * プレイボタン
     */
    Button playButton;
    /**
     * ストップボタン
     */
    Button stopButton;
    /**
     * 早送りボタン
     */
    Button seekForwardButton;
    /**
     * 巻き戻しボタン
     */
    Button seekBackwardButton;
    /**
     * 設定ボタン
     */
    Button configButton;

    /**
     * 統計情報
     */
    TextView statValue1;
    /**
     * 統計情報
     */
    TextView statValue2;
    /**
     * 統計情報
     */
    TextView statValue3;
    /**
     * 統計情報
     */
    TextView statValue4;
    /**
     * 統計情報
     */
    TextView statValue5;
    /**
     * 統計情報
     */
    TextView statValue6;
    /**
     * カウンター表示用ラベル
     */
    TextView counterText;

    /**
     * Connecting dialog shown on message 1102; every path that dismisses it also sets it to null,
     * so a null check tells whether one is showing.
     */
    ProgressDialog progressDialog;

    /**
     *  コントローラークラス
     */
    PlayerController controller = null;
    /**
     * ハンドラー
     */
    protected Handler handler;

    /**
     * Same object as this; it is passed as the context to the alert boxes raised from the handler
     * and from onClick.
     */
    private PlayerUI activity;

    /**
     * 統計情報取得用クラス
     */
    Statistics statistics = null;

    /**
     * 早送り・巻き戻しの速度の配列
     */
    String[] seekSteps = { "1", "2", "3", "-3", "-2", "-1" };

    /**
     * Latest position reported by the controller; the seek buttons add or subtract 10 from it, and
     * stopPlayback resets it to 0.
     */
    float playbackTime;

    /**
     * Set by the start callback from the values the controller hands to onStarted.
     */
    VideoInfo videoInfo = null;
    AudioInfo audioInfo = null;
    long videoBaseTimestamp = 0;

    /**
     * Dump file for received track data: opened on message 1105, written on 1115 and closed on
     * 1104; while it is null, writes are skipped.
     */
    FileOutputStream dumpStream = null;

    /**
     * Value passed to enableAudio on the next config click; it is flipped after each call, so the
     * first click passes false and the second passes true.
     */
    boolean audioEnabled = false;

    /**
     * Only records the time and posts no message; the seek buttons read the value later.
     */
    public OnPlaybackTimeUpdatedListener playbackTimeListener = new OnPlaybackTimeUpdatedListener() {

        @Override
        public void onPlaybackTimeUpdated(float playbackTime) {
            PlayerUI.this.playbackTime = playbackTime;
        }
    };

    /**
     * Forwards the percentage as message 1101 in arg1; the handler dismisses the connecting dialog
     * once the value is above 0 and clears the status once it reaches 100.
     */
    public OnBufferingUpdatedListener bufferingListener = new OnBufferingUpdatedListener() {
        @Override
        public void onBufferingUpdate(int percent) {
            Message message = Message.obtain();
            message.what = 1101;
            message.arg1 = percent;

            handler.sendMessage(message);
        }
    };

    /**
     * Logs only; the connecting dialog is cleared by the buffering, start, stop and error messages
     * instead.
     */
    public OnConnectedListener connectedListener = new OnConnectedListener() {
        @Override
        public void onConnected() {
            if (Logger.isDebugEnabled())
                Logger.debug("OnConnectedListener",
                        "OnConnectedListener :");

        }
    };

    /**
     * Completion and stop both post 1104, so the handler resets the status, re-enables play and
     * closes the dump the same way in either case.
     */
    public OnCompletedListener completedListener = new OnCompletedListener() {
        @Override
        public void onCompleted() {
            if (Logger.isDebugEnabled())
                Logger.debug("OnCompletionListener",
                        "OnCompletionListener : ");
            Message message = Message.obtain();
            message.what = 1104;
            handler.sendMessage(message);
        }
    };

    public OnStoppedListener stoppedListener = new OnStoppedListener() {
        @Override
        public void onStopped() {
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "onStopped :"
                        + controller.getState());
            Message message = Message.obtain();
            message.what = 1104;
            handler.sendMessage(message);
        }
    };


    /**
     * The error code and text travel in the message's Bundle under "errorCode" and "message", and
     * the 1100 branch reads them back to build the alert.
     */
    public OnErrorListener errorListener = new OnErrorListener() {
        @Override
        public void onError(String errorCode, String message) {
	        if (Logger.isDebugEnabled()) {
	            Logger.debug("OnErrorListener", "OnErrorListener : errorCode="
	                    + errorCode + " : message=" + message);
	        }

            Message msg = Message.obtain();
            msg.what = 1100;

            Bundle data = new Bundle();
            data.putString("errorCode", errorCode);
            data.putString("message", message);
            msg.setData(data);

            handler.sendMessage(msg);
        }
    };


    public OnTrackDataReceivedListener trackDataListener = new OnTrackDataReceivedListener() {

        // This overload without flags does nothing; only the overload with flags copies data and
        // posts it.
        @Override
        public void onTrackDataReceived(int trackType, byte[] data, int offset,
                int len, long ts) {
        }

        @Override
        public void onTrackDataReceived(int trackType, byte[] data, int offset,
                int len, long ts, int flags) {

            // コールバックに渡される data は再利用されるので、ここで
            // ハンドラーに渡して使う場合はコピーしておく
            ByteBuffer bb = ByteBuffer.allocateDirect(len);
            // After put, the buffer's position equals len, which is why the handler must flip it
            // before writing.
            bb.put(data, offset, len);

            Message message = Message.obtain();
            message.what = 1115;
            message.obj = bb;

            // Track type, length and timestamp ride in the Bundle, but the 1115 branch uses only
            // the buffer in obj.
            Bundle extra = new Bundle();
            extra.putInt("trackType", trackType);
            extra.putInt("length", len);
            extra.putLong("ts", ts);
            message.setData(extra);

            handler.sendMessage(message);
        }

    };


    public OnTrackDataRenderedListener trackRenderedListener = new OnTrackDataRenderedListener() {
        @Override
        public void onTrackDataRendered(int trackType, int renderer,
                byte[] data, int offset, int len, long ts) {
        }

        @Override
        public void onTrackDataRendered(int trackType, int renderer,
                byte[] data, int offset, int len, long ts, int flags) {
        }

    };

    public OnPlaybackTimestampUpdatedListener timestampListener = new OnPlaybackTimestampUpdatedListener() {
        @Override
        public void onPlaybackTimestampUpdated(int trackType, long ts) {
        }
    };

    public OnStartedListener startedListener = new OnStartedListener() {
        @Override
        public void onStarted(long baseTS, long audioBaseTS, long metaBaseTS,
                VideoInfo videoInfo, AudioInfo audioInfo) {
            if (Logger.isDebugEnabled())
                Logger.debug("onStarted", "videoBaseTS=" + baseTS + ", audioBaseTS=" + audioBaseTS + ", metaBaseTS=" + metaBaseTS);
            Logger.debug("onStarted", "videoInfo=" + videoInfo + ", audioInfo=" + audioInfo);
            // The base timestamp and track info are stored before 1105 is posted; that message
            // disables play, dismisses the dialog and opens the dump file.
            videoBaseTimestamp = baseTS;

            PlayerUI.this.videoInfo = videoInfo;
            PlayerUI.this.audioInfo = audioInfo;

            Message message = Message.obtain();
            message.what = 1105;
            handler.sendMessage(message);
        }
    };

    /**
     *  PlayerControllerを生成する
     */
    private void createPlayer() {
        // A dialog left from an earlier connection attempt is dismissed before the controller is
        // replaced.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        try {
            // The handler passed here is the one built in initHandler, so onCreate must have run;
            // loadSettings must also have filled StreamConfig, whose credentials are set below.
            controller = PlayerControllerFactory.getPlayerController(null, handler, this);
            controller.setApplicationId("YOUR_APPLICATION_ID");
            controller.setLicenseKey("YOUR_LICENSE_KEY");
            controller.setOnStartedListener(startedListener);
            controller.setOnBufferingUpdatedListener(bufferingListener);
            controller.setOnConnectedListener(connectedListener);
            controller.setOnPlaybackTimeUpdatedListener(playbackTimeListener);
            controller.setOnErrorListener(errorListener);
            controller.setOnStoppedListener(stoppedListener);
            controller.setOnCompletedListener(completedListener);
            controller.setOnTrackDataReceivedListener(trackDataListener);
            controller.setSendMediaCodec("05");
            controller.setSosModel(400);
            controller.setRecvBufferingTime(0);
            // Socket timeouts are set separately for connect, write and read.
            controller.setRtspSocketConnectTimeOut(3000);
            controller.setRtspSocketWriteTimeOut(5000);
            controller.setRtspSocketSoTimeOut(60000);
            controller.setSpeakerPhone(false);
            controller.setAuthKey1(StreamConfig.authUser);
            controller.setAuthKey2(StreamConfig.authPassword);

        } catch (Exception e) {
            // Failures are only logged: if the factory throws, controller keeps its previous
            // value, and if a setter throws, the settings after it are skipped.
            if (Logger.isErrorEnabled())
                Logger.error(
                        getClass().getSimpleName(),
                        getClass().getSimpleName() + ": onStart : error occured!!  "
                                , e);
        }

    }

    /**
     *  再生を開始する（再生中の場合は停止する）
     */
    private void play() {
        // Runs on a new thread so that prepare and start do not block the UI thread; screen
        // changes go only through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When the controller reports state 1003, the call stops and releases instead, and
                // returns without starting again.
                if (controller.getState() == 1003) {
                    stopPlayback();
                    release();
                    return;
                }

                // Message 1102 shows the connecting dialog before the connection is attempted.
                Message message = Message.obtain();
                message.what = 1102;
                handler.sendMessage(message);

                controller.setDataSourceUri(StreamConfig.localStreamUrl);
                // prepare gets an empty header map, and start is called with 0.
                HashMap<String, String> headers = new HashMap<String, String>();
                controller.prepare(headers);
                controller.start(0);
            }
        }).start();
    }

    /**
     *  再生を停止する
     */
    private void stopPlayback() {
        // 1103 is posted first, so the connecting dialog goes away even if stop throws.
        Message message = Message.obtain();
        message.what = 1103;
        handler.sendMessage(message);

        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "stop called");
        try {
            if (controller != null) {
                controller.stop();
                // playbackTime is reset only when stop returns normally; an exception leaves the
                // old value.
                playbackTime = 0;
            }
        } catch (Exception e) {
            if (Logger.isErrorEnabled())
                Logger.error(
                        getClass().getSimpleName(),
                        getClass().getSimpleName() + " : error occured!! ", e);
        }
    }

    /**
     *  設定画面を開く
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a SettingsActivity already in the task instead of
        // stacking a new one; finishing this activity then leads to onStop, which stops and
        // releases.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        this.finish();

    }

    /**
     * Releases the controller and swallows any exception, so the back, stop and error paths go on.
     */
    public void release() {
        try {
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "release");
            if (controller != null) {
                controller.release();
            }
        } catch (Exception e) {
            if (Logger.isErrorEnabled())
                Logger.error(
                        getClass().getSimpleName(),
                        getClass().getSimpleName() + " : error occured!! ", e);
        }
    }

    /**
     *  画面更新用のハンドラーを生成する
     */
    protected void initHandler() {
        // Built with the no-argument constructor, so it runs on the looper of the thread calling
        // initHandler, which is the main thread from onCreate; all view changes go through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {


                // Error path: the dialog and status are cleared, play is re-enabled, an alert
                // shows "errorCode : message", and then the controller is released.
                if (msg.what == 1100) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    playButton.setEnabled(true);
                    statusText.setText("");

                    Util.showAlertbox(
                            "Error",
                            msg.getData().getString("errorCode") + " : "
                                    + msg.getData().getString("message"),
                            activity, null, -1, false);
                    controller.release();
                    return;

                } else if (msg.what == 1101) {
                    // The dialog stays up at 0% and is dismissed on the first positive value; e.g.
                    // 40 dismisses it, shows "buffering 40%" and returns, while 100 falls through
                    // to clear the status text.
                    if (progressDialog != null && msg.arg1 > 0) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    statusText.setText("buffering " + msg.arg1 + "%");
                    if (msg.arg1 < 100) {
                        return;
                    }
                } else {

                    // data refresh
                    if (msg.what == 1110) {
                        // The counter text comes straight from arg1.
                        counterText.setText("" + msg.arg1);
                        return;
                    } else if (msg.what == 1102) {
                        progressDialog = ProgressDialog.show(PlayerUI.this,
                                "", "Connecting...");
                        // Cancellable, so the back key can dismiss it while connecting.
                        progressDialog.setCancelable(true);
                        return;
                    } else if (msg.what == 1103) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        return;
                    } else if (msg.what == 1104) {
                        Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_STOP");
                        statusText.setText("");
                        playButton.setEnabled(true);
                        // The stream is closed but the field keeps it; the next 1105 replaces it
                        // with a new stream.
                        if (trackDataListener != null && dumpStream != null) {
                            try {
                                dumpStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    } else if (msg.what == 1105) {
                        Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_START");
                        playButton.setEnabled(false);

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (trackDataListener != null) {
                            // The dump goes to poa_test under external storage, and the folder is
                            // created when missing; a failed open only prints the trace and leaves
                            // dumpStream unchanged.
                            String folderPath = Environment
                                    .getExternalStorageDirectory()
                                    + "/poa_test";
                            File folder = new File(folderPath);
                            if (!folder.isDirectory()) {
                                folder.mkdirs();
                            }

                            String filePath = folderPath + "/stream.h264";
                            try {
                                // Opened without append, so each start truncates and overwrites
                                // the previous stream.h264.
                                dumpStream = new FileOutputStream(filePath);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                        }

                        return;
                    } else if (msg.what == 1115) {
                        // The track data that trackDataListener copied goes into the dump opened on 1105.
                        if (dumpStream != null) {
                            try {
                                // flip sets the limit to the copied length and the position to 0;
                                // e.g. len 1500 leaves position 1500, and flip makes it 0 with
                                // limit 1500, so exactly those 1500 bytes go to the channel.
                                dumpStream.getChannel().write((ByteBuffer) ((ByteBuffer) msg.obj).flip());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    } else if (msg.what == 1290) {
                        // Message 1290 resets all six statistic labels to "-".
                        statValue1.setText("-");
                        statValue2.setText("-");
                        statValue3.setText("-");
                        statValue4.setText("-");
                        statValue5.setText("-");
                        statValue6.setText("-");
                        
                       return;
                    } else if (msg.what != 1109) {
                        // それ以外のメッセージはステータス表示を変更しない
                        return;
                    }
                }

                // Reached only by 1109 and by 1101 with arg1 of 100 or more.
                statusText.setText("");
            }
        };
    }

    // Load Settings
    protected void loadSettings() {
        // The URL falls back to its current StreamConfig value and the credentials to empty
        // strings; createPlayer and play read these static values later.
        StreamConfig.localStreamUrl = SettingsActivity.getPrefString(this, "dataSourceURI1", StreamConfig.localStreamUrl);
        StreamConfig.authUser = SettingsActivity.getPrefString(this, "authKey1", "");
        StreamConfig.authPassword = SettingsActivity.getPrefString(this, "authKey2", "");
        if (Logger.isDebugEnabled())
            Logger.debug("PoaUiConfig", "playUri = " + StreamConfig.localStreamUrl);
    }

    /**
     *  onBackPressedイベント時に呼ばれる関数
     */
    @Override
    public void onBackPressed() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "onBackPressed : ");

        // Stop and release run before super, which finishes the activity.
        stopPlayback();
        release();

        super.onBackPressed();
    }

    /**
     *  onClickイベントをハンドルする
     *  @param v クリックされたビュー
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.drawable.abc_ic_ab_back_material:
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "onClick : stop_button");
            // Stop also releases the controller and re-enables play directly, without waiting for
            // the stop message.
            stopPlayback();
            release();
            playButton.setEnabled(true);
            break;
        case R.drawable.abc_ic_voice_search_api_material:
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "onClick : play_button");
            // play itself chooses between starting and stopping from the controller state.
            play();

            break;

        case R.drawable.abc_ic_star_half_black_48dp:
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(),
                        "onClick : seekBackward_button :"
                                + (playbackTime - 10));

            // Seeks 10 back from the last reported time with no lower bound; e.g. 42.5 becomes
            // 32.5, and 5 becomes -5, which is passed as is.
            controller.seekTo(playbackTime - 10);

            break;

        case R.drawable.abc_item_background_holo_dark:
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(),
                        "onClick : seekForward_button :"
                                + (playbackTime + 10));

            // e.g. 42.5 becomes 52.5; no upper bound is checked here.
            controller.seekTo(playbackTime + 10);
            break;

        case R.drawable.abc_ic_menu_overflow_material:
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "onClick : config_button");
            // Settings open only in controller states 1000 or 1005; otherwise an alert asks the
            // user to stop first.
            if (controller.getState() == 1000 ||
                    controller.getState() == 1005) {
                openSettings();
            } else {
                Util.showAlertbox("Alert", "please stop before into config",
                        activity, null, -1, false);
            }

            // Runs on every config click, whether or not the settings screen opened.
            controller.enableAudio(audioEnabled);
            audioEnabled = !audioEnabled;
            break;

        default:
            break;
        }

    }

    /**
     *  アクティビティ起動時に呼び出される
     *  @param savedInstanceState アクティビティのインスタンスの以前の状態が保持された Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "onCreate called");

        super.onCreate(savedInstanceState);
        setContentView(2130903046);

        activity = this;

        statusText = (TextView) findViewById(R.drawable.abc_ic_star_half_black_36dp);

        // startStreaming button
        playButton = (Button) findViewById(R.drawable.abc_ic_voice_search_api_material);
        // stopStreaming button
        stopButton = (Button) findViewById(R.drawable.abc_ic_ab_back_material);

        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        // config button
        configButton = (Button) findViewById(R.drawable.abc_ic_menu_overflow_material);
        configButton.setOnClickListener(this);

        // skip button
        seekForwardButton = (Button) findViewById(R.drawable.abc_item_background_holo_dark);
        seekForwardButton.setOnClickListener(this);

        seekBackwardButton = (Button) findViewById(R.drawable.abc_ic_star_half_black_48dp);
        seekBackwardButton.setOnClickListener(this);

        // Statistics Value
        statValue1 = (TextView) findViewById(R.drawable.abc_ic_menu_selectall_mtrl_alpha);
        statValue2 = (TextView) findViewById(R.drawable.abc_ic_star_black_16dp);
        statValue3 = (TextView) findViewById(R.drawable.abc_ic_menu_share_mtrl_alpha);
        statValue4 = (TextView) findViewById(R.drawable.abc_ic_star_black_36dp);
        statValue5 = (TextView) findViewById(R.drawable.abc_ic_search_api_material);
        statValue6 = (TextView) findViewById(R.drawable.abc_ic_star_black_48dp);

        // counter
        counterText = (TextView) findViewById(R.drawable.abc_ic_star_half_black_16dp);

        // Handler first, then settings: both must exist before onStart calls createPlayer.
        initHandler();
        loadSettings();

    }

    /**
     *  アクティビティ削除時に呼ばれる
     */
    @Override
    public void onDestroy() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        if (Logger.isDebugEnabled())
            Logger.debug("onItemSelected",
                    "onItemSelected : " + seekSteps[position]);

        // Parses the chosen entry; e.g. position 3 is "-3", giving -3.0, which goes to rewind with
        // its sign kept, while positions 0 to 2 go to forward. Nothing happens before a controller
        // exists.
        float step = new Float(seekSteps[position]).floatValue();
        if (controller != null) {
            if (step > 0) {
                controller.forward(step);
            } else {
                controller.rewind(step);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (Logger.isDebugEnabled())
            Logger.debug("onNothingSelected", "onNothingSelected");

    }

    /**
     *  アクティビティポーズ状態の時に呼ばれる
     */
    @Override
    public void onPause() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "onPause");
        super.onPause();
    }

    /**
     * アクティビティが表示状態になった時に呼ばれる
     */
    @Override
    public void onStart() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "onStart : "
                    + Util.getNetworkTypeName(this));
        super.onStart();

        // A new controller is created each time the activity becomes visible, after onCreate has
        // set up the handler and settings.
        createPlayer();
    }

    /**
     *  アクティビティが停止状態になった時に呼ばれる
     */
    @Override
    public void onStop() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "onStop");
        super.onStop();
        // Stops and releases on every stop, then finishes, so leaving the screen ends the session.
        stopPlayback();
        release();

        finish();

    }

}
