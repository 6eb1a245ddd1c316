/*
 * Stores app settings and state as keys in one private SharedPreferences file,
 * "WalkieTalkie_DATA". Typed private read and write helpers open that file on each call. Public
 * load and save pairs share a fixed key per value. Loads fall back to a caller default, a
 * constant, or a PlayerService static flag. The emergency-lock and vibrator saves take no value
 * and write the current PlayerService flag, so that flag must be set before saving.
 * Read-notification keys are kept as one '|'-joined string.
 */
package com.zalmemex.airptt.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalmemex.airptt.service.PlayerService;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferenceUtil {

    private static void writeInt(Context context, final String key, final int data) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, data);
        // commit writes synchronously on the calling thread; its success result is dropped here,
        // while writeString and writeBoolean return it.
        editor.commit();
    }

    private static void writeLong(Context context, final String key, final long data) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, data);
        editor.commit();
    }

    private static boolean writeString(Context context, final String key, final String data) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, data);
        return editor.commit();
    }

    private static boolean writeBoolean(Context context, final String key, final boolean data) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, data);
        return editor.commit();
    }

    private static int readInt(Context context, final String key, final int defValue) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    private static long readLong(Context context, final String key, final long defValue) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        return pref.getLong(key, defValue);
    }

    private static String readString(Context context, final String key, final String defValue) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    private static boolean readBoolean(Context context, final String key,
                                       final boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

    /**
     * 모든 저장 데이터 삭제!
     */
    public static void clearWalkeiTalkieData(Context context) {//앱초기화
        // Removes every key in the file, so each later load returns its default until something is
        // saved again.
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.clear();
        editor.commit();
    }

    public static int loadChatBadge(Context context) {
        return readInt(context, "chatBadge", 0);
    }

    public static String loadConnectedServerUrl(Context context, String deUrl) {
        return readString(context, "CONNECTED_SERVER_URL", deUrl);
    }

    /**
     * When nothing is stored, the caller's currentTime comes back unchanged.
     */
    public static long loadDuplicatedChannelLoginTime(Context context, long currentTime) {
        return readLong(context, "duplicatedChannelLoginTime", currentTime);
    }

    /**
     * The fallback is the current value of PlayerService.emergencyLockFlag, so before any save
     * this just echoes that flag.
     */
    public static boolean loadEmergencyLock(Context context) {
        return readBoolean(context, "SHAREDPRE_EMERGENCY_LOCK", PlayerService.emergencyLockFlag);
    }

    /**
     * A missing key reads as 0 and is turned into 1, so callers never get 0; savePttButtonType
     * applies the same mapping, so 0 is never stored either.
     */
    public static int loadPttButtonType(Context context) {
        int buttonType = readInt(context, "buttonType", 0);

        if (buttonType == 0)
            buttonType = 1;

        return buttonType;
    }

    public static Set<String> loadServerNotiReadMap(Context context) {
        // Keeps only entries that split on commas into exactly two parts, whole and unsplit; e.g.
        // "1,a|2,b|bad" gives {"1,a", "2,b"}. The empty default splits to one empty token, which
        // fails the two-part test, so the result is an empty set.
        String savedMapData = readString(context, "SERVER_NOTI_READ", "");
        Set<String> serverNotiKeySet = new HashSet<String>();

        String[] mapDataToken = savedMapData.split("\\|");

        if ((mapDataToken != null) && (mapDataToken.length > 0)) {
            for (String mapDataTokenItem : mapDataToken) {
                String[] mapDataTokenItemSplit = mapDataTokenItem.split(",");

                if ((mapDataTokenItemSplit != null) && (2 == mapDataTokenItemSplit.length)) {
                    serverNotiKeySet.add(mapDataTokenItem);
                }
            }
        }

        return serverNotiKeySet;
    }

    public static boolean loadVibrator(Context context) {
        return readBoolean(context, "SHAREDPRE_VIBRATOR", PlayerService.vibratorFlag);
    }

    public static void saveChatBadge(Context context, final int value) {
        writeInt(context, "chatBadge", value);
    }

    public static void saveConnectedServerUrl(Context context, final String url) {
        writeString(context, "CONNECTED_SERVER_URL", url);
    }

    public static void saveDuplicatedChannelLoginTime(Context context, long data) {
        writeLong(context, "duplicatedChannelLoginTime", data);
    }

    public static void saveEmergencyLock(Context context) {
        writeBoolean(context, "SHAREDPRE_EMERGENCY_LOCK", PlayerService.emergencyLockFlag);
    }

    public static void savePttButtonType(Context context, int buttonType) {
        if (buttonType == 0)
            buttonType = 1;

        writeInt(context, "buttonType", buttonType);
    }

    /**
     * Applies the same two-part comma rule as loadServerNotiReadMap, so only entries that load
     * would keep are written.
     */
    public static void saveServerNotiReadMap(Context context, Set<String> valurSet) {
        StringBuffer newMapValuesData = new StringBuffer();

        if ((valurSet != null) && (valurSet.size() > 0)) {
            for (String serverNotiKey : valurSet) {
                String[] serverNotiKeySplit = serverNotiKey.split(",");

                if ((serverNotiKeySplit != null) && (2 == serverNotiKeySplit.length)) {
                    newMapValuesData.append(serverNotiKey);
                    newMapValuesData.append("|");
                }
            }

            // Drops the trailing separator: {"1,a", "2,b"} builds "1,a|2,b|" and is stored as
            // "1,a|2,b". A null or empty set stores "", which loads back as an empty set.
            if (newMapValuesData.length() > 0) {
                newMapValuesData.delete(newMapValuesData.length() - 1, newMapValuesData.length());
            }
        }

        writeString(context, "SERVER_NOTI_READ", newMapValuesData.toString());
    }

    /**
     * Persists PlayerService.vibratorFlag as it is now; callers change the flag first and then
     * call this.
     */
    public static void saveVibrator(Context context) {
        writeBoolean(context, "SHAREDPRE_VIBRATOR", PlayerService.vibratorFlag);
    }
}
