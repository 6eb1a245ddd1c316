package com.zalmemex.airptt.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.MemoryStatus;
import com.zalmemex.airptt.util.PacketUtil;
import com.zalmemex.tblock.android.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.nesic.skytransceiver2.R;

/**
 * Settings and history popup. Every preference here lives in the shared file "WalkieTalkie_DATA",
 * and each load method also copies its value into the matching PlayerService static field.
 */
public class CommonPopup extends RootPopupActivity implements View.OnClickListener {

    static Button closeButton2;
    StmChannelConfig channelConfig;

    //channel
    public static int channel_type = 0;
    String channelId, channelKey, currentChannelType;

    PTTDBHelper pttDbHelper;
    SQLiteDatabase pttDatabase;
    List<FolderInfo> folderList;
    public static ViewPager pager;
    FolderPagerAdapter folderPagerAdapter;
    HashMap<Integer, PttCursorAdapter> pttAdapters;
    HashMap<Integer, ListView> pttListViews;

    int lastPlayIndex;
    String currentPlayUri;

    //storage
    EditText availableStorageEdit;

    //gps
    Button onButton, offButton;
    LinearLayout ll_gps;
    private LinearLayout ll_options;

    final int codeOne;
    final int chatRequestCode;
    final int codeThree;
    final int codeFour;
    final int codeFive;
    final int buttonCount;
    final int codeThirteen;
    int activeChannelIndex;
    public static int pttHistoryViewPosition;

    TextView versionText;

    //audioplay
    AudioTrack audioTrack;
    int playDuration;
    byte[] audioBuffer;

    /**
     * Plays the WAV file of row position in the list adapter for page pageCount and returns its
     * length in ms. Returns 0 when there is no adapter, position is past the row count, the file
     * is missing or reading fails.
     */
    private int startPlayer(final int position, int pageCount) {
        int allTime = 0;
        Logger.debug(wtConst.TAGS, "startPlayer - " + position + " lastPlayIdx - " + lastPlayIndex);

        PttCursorAdapter adapter = pttAdapters.get(pageCount);
        int timeMilliSeconds = 0;
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor.getCount() < position) {
                return allTime;
            }
            Logger.debug(wtConst.TAGS, "startPlayer - cursor.getCount() - " + cursor.getCount());
            cursor.moveToPosition(position);

            // Column 7 of the history cursor holds the recorded file path.
            currentPlayUri = cursor.getString(7);
            Logger.debug(wtConst.TAGS, "startPlayer - filePath - " + currentPlayUri);

            File playFile = new File(currentPlayUri);

            if (playFile.exists() == false) {
                return 0;

            } else {
                //파일 읽기
                FileInputStream fileInputStream = null;
                int samplingrate;
                try {
                    fileInputStream = new FileInputStream(playFile);
                    int size = fileInputStream.available();
                    audioBuffer = new byte[size];
                    // playDuration holds the number of bytes actually read, not a time;
                    // available() is taken as the whole file size.
                    playDuration = fileInputStream.read(audioBuffer, 0, size);

                    // sample rate is stored little-endian at bytes 24..27 of the WAV header
                    samplingrate = PacketUtil.byteToInt(audioBuffer[27], audioBuffer[26], audioBuffer[25], audioBuffer[24]);

                } catch (Exception e) {
                    e.printStackTrace();
                    return timeMilliSeconds;

                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            return timeMilliSeconds;
                        }
                    }
                }

                //AudioPlay: PCM data follows the 44-byte WAV header
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, samplingrate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        playDuration - 44, AudioTrack.MODE_STATIC);

                // In static mode all PCM data must be written before play() is called, so this
                // call must stay ahead of play().
                int dataSize = audioTrack.write(audioBuffer, 44, playDuration - 44);
                Logger.debug(wtConst.TAGS, "startPlayer dataSize = " + dataSize);

                audioTrack.play();

                // Duration in seconds is bytes / (channels × sample rate × bytes per sample);
                // getAudioFormat() returns ENCODING_PCM_16BIT, whose constant value is 2, so it
                // stands in for 2 bytes per sample. For example, 32000 bytes at 16000 Hz mono
                // gives 1.0 s, which becomes 1000 ms.
                float val = ((float) dataSize) / (audioTrack.getChannelCount() * audioTrack.getSampleRate() * audioTrack.getAudioFormat());
                Logger.debug(wtConst.TAGS, "val = " + val);
                timeMilliSeconds = (int) (val * 1000.0f);
                Logger.debug(wtConst.TAGS, "startPlayer - playtime = " + timeMilliSeconds);

            }

            return timeMilliSeconds;

        } else {
            return timeMilliSeconds;
        }

    }

    private String getLastInputString() {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        return pref.getString("lastInputString", "");

    }

    /**
     * The service field is updated before the value is written, so both hold the same limit once
     * commit() returns.
     */
    private void saveMaxStorageSize(long val) {
        PlayerService.maxStorageVal = val;
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("maxStorageSize", PlayerService.maxStorageVal);
        editor.commit();
    }

    private void saveSilentState(boolean bSilent) {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("silent", bSilent);
        editor.commit();
    }

    private void refreshPttList(){
        Logger.debug(getClass().getSimpleName(), "changePTTList");

        // The database may have been closed elsewhere, so it is reopened before querying.
        if (!pttDatabase.isOpen()) {
            pttDatabase = pttDbHelper.getReadableDatabase();
        }

        // Channel type 0 lists only the folders of the current channel; any other type lists
        // folders of all channels.
        if (channel_type == 0) {
            folderList = pttDbHelper.selectPttFolders(pttDatabase, currentChannelType, channelId, channelKey);
        } else {
            folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
        }

        folderPagerAdapter.setFolders(folderList);
        if (folderList.size() > 0) {
            // The pager jumps to the last folder whenever at least one folder exists.
            pager.setCurrentItem(folderList.size() - 1);
        }
        folderPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Type 0 is stored as 1, matching loadPttButtonType, so 0 is never persisted.
     */
    private void savePttButtonType(int val) {
        if (val == 0) {
            val = 1;
        }
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("buttonType", val);
        editor.commit();
    }

    private void applyGpsSetting(boolean bconnect) {
        PlayerService.isGpsOn = bconnect;
        // The setting is persisted before the service is told. When the service is not running,
        // only the stored value changes.
        saveLocationSettings(this);

        // The service is sent message 201 when GPS is switched on and 200 when it is switched off.
        if (PlayerService.isGpsOn == true) {
            if (PlayerService.instance != null) {
                PlayerService.instance.serviceHandler.sendEmptyMessage(201);
            }

        } else {
            if (PlayerService.instance != null) {
                PlayerService.instance.serviceHandler.sendEmptyMessage(200);
            }
        }

        updateGpsSwitchView();

    }

    private void saveLastInputString(String str) {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastInputString", str);
        editor.commit();
    }

    /**
     * Returns true when the current page's list shows its last row, has no rows or has no adapter.
     * Returns false when rows remain below the visible range, or on any exception. In the false
     * case it also records the first visible row in pttHistoryViewPosition.
     */
    private boolean isScrollEnd() {
        boolean ret = true;
        int listViewCount = 0;
        int listViewFirstPosition = 0;
        int listViewLastPosition = 0;
        try {
            int pos = pager.getCurrentItem();

            PttCursorAdapter adapter = pttAdapters.get(pos);
            if (adapter != null) {
                listViewCount = adapter.getCount();

            }

            if (listViewCount > 0) {
                ListView historyListView = pttListViews.get(pos);
                if (historyListView != null) {
                    listViewFirstPosition = historyListView.getFirstVisiblePosition();
                    listViewLastPosition = historyListView.getLastVisiblePosition();
                    if ((listViewCount - 1) > historyListView.getLastVisiblePosition()) {
                        // This only holds when the first visible position is 0 or less, so the
                        // saved position is the first visible row either way. For example, first=0
                        // and last=5 gives 0, while first=3 and last=8 gives 3.
                        if ((listViewLastPosition - listViewFirstPosition) >= listViewLastPosition) {
                            pttHistoryViewPosition = 0;
                        } else {
                            pttHistoryViewPosition = listViewFirstPosition;
                        }
                        ret = false;
                    }
                }
            }

            Logger.debug(getClass().getSimpleName(), "isScrollEndMove pttHistoryViewPosition=" + pttHistoryViewPosition);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove listViewCount = " + listViewCount);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove listViewFirstPosition = " + listViewFirstPosition);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove listViewLastPosition = " + listViewLastPosition);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove result = " + ret);

        } catch (Exception e) {
            return false;
        }
        return ret;
    }

    /**
     * Closing goes through a click on the close button, so it takes the same path as a user tap.
     * It does nothing when no button exists.
     */
    public static void closePopup() {
        if (closeButton2 != null) {
            try {
                closeButton2.performClick();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void validateMaxStorageInput() {
        EditText editNumber = availableStorageEdit;
        String val = editNumber.getEditableText().toString();

        long inputVal = -1;
        if (val != null && val.length() > 0) {
            try {
                inputVal = Long.parseLong(val);
            } catch (Exception e) {
                inputVal = -1;
            }
        }

        Toast toast = null;
        int msgId;
        // The input is in megabytes and inputVal is a long, so this multiplies in long arithmetic;
        // for example, 100 becomes 104857600 bytes. The MB value, not the byte count, is what gets
        // saved.
        long inputSize = 1024 * 1024 * inputVal;
        // Empty, non-numeric or negative input stays below 0 and gets the numbers-only message.
        if (0 <= inputVal) {

            // Values from 0 to 9 are refused, and the limit is accepted only when it is smaller
            // than the free external memory.
            if (inputVal < 10) {
                msgId = R.string.max_storage_zero_error;
            } else if (inputSize < MemoryStatus.getAvailableExternalMemorySize()) {
                saveMaxStorageSize(inputVal);
                return;
            } else {
                msgId = R.string.max_storage_over_error;
            }

        } else {
            msgId = R.string.err_only_number;
        }

        //make error msg
        toast = Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    private void saveStoragePath(String path) {
        PlayerService.storage_path = path;
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("storagePath", PlayerService.storage_path);
        editor.commit();

    }

    private void updateVersionText() {
        if (versionText == null) {
            return;
        }
        if (PlayerService.appIsDebugMode) {
            versionText.setText(getString(R.string.app_version) + " DEBUG");
        } else {
            versionText.setText(getString(R.string.app_version));
        }
    }

    private static boolean isUsableStoragePath(String checkName) {

        // The match is by substring, so any path containing one of these fragments is rejected,
        // not only paths that start with it.
        String[] invalidList = new String[]{"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs"};
        for (String name : invalidList) {
            if (checkName.contains(name)) {
                return false;
            }
        }
        // The primary external storage root itself is also rejected.
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(checkName)) {
            return false;
        }
        return true;
    }

    private void updateGpsSwitchView() {
        // A provisioned GPS value of "disable" hides both the switch row and the options row,
        // whatever isGpsOn holds.
        if (channelConfig != null
                && channelConfig.provisionInfoPacket != null
                && channelConfig.provisionInfoPacket.GPS.equalsIgnoreCase("disable")) {

            ll_gps.setVisibility(View.GONE);
            ll_options.setVisibility(View.GONE);

        } else {
            if (PlayerService.isGpsOn == true) {
                onButton.setBackgroundResource(R.drawable.switch_on_left);
                offButton.setBackgroundResource(R.drawable.switch_off_right);
                ll_options.setVisibility(View.VISIBLE);

            } else {
                onButton.setBackgroundResource(R.drawable.switch_off_left);
                offButton.setBackgroundResource(R.drawable.switch_on_right);
                ll_options.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when reading the raw license resource fails; the bytes are decoded as UTF-8.
     */
    private String readLicenseText() {
        String ret = null;
        InputStream input = getResources().openRawResource(R.raw.license);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            int i = input.read();
            while (i != -1) {
                os.write(i);
                i = input.read();
            }
            ret = new String(os.toByteArray(), "UTF-8");
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs df and returns the first filesystem whose size column is in gigabytes and whose path
     * passes isUsableStoragePath, with "/" appended. Returns "" when nothing matches or the
     * command fails.
     */
    public static String getMicroSDCardDirectory() {
        String ret = "";

        Process process = null;

        InputStreamReader isReader = null;
        BufferedReader reader = null;

        try {
            process = Runtime.getRuntime().exec("df");

            isReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(isReader);

            // The timeout is measured from the start, not from the last line, so waiting stops
            // once more than 100 ms have passed since reading began while no output is ready.
            long referenceTime = System.currentTimeMillis();
            String line;

            final long READ_MAX = 100;

            while (true) {
                if (reader.ready()) {
                    // any more line to read?
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] values = line.split("[ \t]+");
                    // Lines with fewer than four columns, such as wrapped df rows, are skipped.
                    if (values.length >= 4) {
                        String mountInfo = values[0];
                        String sizeInfo = values[1].toUpperCase();
                        if (sizeInfo.contains("G") && isUsableStoragePath(mountInfo)) {
                            ret = mountInfo + "/";
                            break;
                        }
                    }
                } else {
                    if (System.currentTimeMillis() - referenceTime > READ_MAX) {
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (isReader != null) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public static String loadLanguage(Context context) {

        PlayerService.lang = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
        // A stored empty string falls back to the device locale language.
        if (PlayerService.lang.equals("")) {
            PlayerService.lang = Locale.getDefault().getLanguage();
        }

        return PlayerService.lang;
    }

    public static void loadLocationSettings(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        PlayerService.isGpsOn = pref.getBoolean("locationUsing", false);
        PlayerService.bLocationHighAccuracy = pref.getBoolean("locationHighAccuracy", false);

    }

    public static long loadMaxStorageSize(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // The limit is in megabytes and defaults to 100.
        PlayerService.maxStorageVal = pref.getLong("maxStorageSize", 100L);
        return PlayerService.maxStorageVal;

    }

    public static boolean loadMuteState(Context context) {
        // Mute defaults to true when it has never been saved.
        return context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).getBoolean("mute", true);
    }

    public static int loadPttButtonType(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        PlayerService.pttButtonType = pref.getInt("buttonType", 0);
        // A missing or 0 value maps to 1, so callers never get 0.
        if (PlayerService.pttButtonType == 0) {
            PlayerService.pttButtonType = 1;
        }

        return PlayerService.pttButtonType;

    }

    public static boolean loadSilentState(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // Silent reconnect defaults to true when it has never been saved.
        PlayerService.isSilentReconnect = pref.getBoolean("silent", true);

        return PlayerService.isSilentReconnect;

    }

    public static String loadStoragePath(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // The default is the app folder on external storage when it is mounted, otherwise under
        // the internal files directory.
        PlayerService.storage_path = pref.getString("storagePath", Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().toString() + "/" + wtConst.ROOT_DIRECT_NAME : context.getFilesDir().toString() + "/" + wtConst.ROOT_DIRECT_NAME);

        return PlayerService.storage_path;
    }

    public static void saveLanguage(Context context, String language) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("language", language);
        editor.commit();
    }

    public static void saveLocationSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("locationUsing", PlayerService.isGpsOn);
        editor.putBoolean("locationHighAccuracy", PlayerService.bLocationHighAccuracy);
        editor.commit();

    }

    public static void saveViewMode(Context context, int val) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("VIEW_MODE", val);
        editor.commit();

    }

}
