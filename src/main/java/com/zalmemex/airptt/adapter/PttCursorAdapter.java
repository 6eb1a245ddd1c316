/*
 * Binds rows of the ptt table into list items and plays a row's WAV file through one AudioTrack
 * shared by the whole list. newView builds each row and caches its child views in a ViewHolder
 * stored as the row's tag. bindView fills those views from cursor columns read by position, and
 * installs a play-button listener that starts, pauses, resumes or switches playback. The end of
 * playback is not taken from the track: each start or resume posts a delayed message 0, timed from
 * the row's play-time text, and its handler releases the track, clears play_url and rebinds the
 * list. Playing a row whose isSender is 2 rewrites that value to 0 through changePlayState, which
 * reloads the cursor for the folder page shown in CommonPopup.pager.
 */
package com.zalmemex.airptt.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.map.MapActivity;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.PacketUtil;
import com.zalmemex.tblock.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.nesic.skytransceiver2.R;

public class PttCursorAdapter extends CursorAdapter {
    /**
     * Milliseconds added to every scheduled stop delay. When startPlayer fails it is the whole
     * delay, so the row's icon resets shortly after the click.
     */
    public static final int DELAY_TIME = 500;
    LayoutInflater inflater = null;
    Context context = null;
    /**
     * Milliseconds left until the stop message should fire. It is set when playback starts and
     * reduced by the played time on each pause.
     */
    int totalMilsec = 0;
    /**
     * Playback head position, in frames, at the last pause. startPlayer resets it to 0 so that
     * each pause subtracts only the frames played since the previous pause.
     */
    int pausedHeadPosition = 0;
    /**
     * Holds the whole file, including the 44-byte header; only bytes from offset 44 are written to
     * the track.
     */
    byte outBuf[];
    int outBufLen = 0;
    AudioTrack audioTrack = null;
    AudioTrack audioTrackLater = null;
    /**
     * Path of the row that is playing or selected, or "" when there is none. bindView compares it
     * with each row's filePath to choose that row's icon.
     */
    String play_url = "";
    ImageView playingButton = null;
    /**
     * Handler that owns the pending stop message. Each bind makes a new stop handler, so this
     * reference is what lets a later click or stopPlaying cancel the message.
     */
    Handler playHandler = null;
    /**
     * Parses the lockedTime column, which carries milliseconds and a zone name.
     */
    SimpleDateFormat dtSdf;
    /**
     * Parses the play-time column as a duration written like a clock time, e.g. "00:01:05".
     */
    SimpleDateFormat tSdf;
    /**
     * Set only through setPlayUri. When true, the row matching play_url shows a pause icon even
     * with no track, and an unplayed row is marked as played during bind.
     */
    boolean isCalled = false;
    /**
     * Overwritten by every newView and bindView call, so bindView copies it into a final local
     * before any listener captures it.
     */
    ViewHolder viewHolder = null;
    /**
     * Owner's handler. A play click always sends it 1001, and it is sent 1200 after each badge
     * decrement, so it must not be null.
     */
    Handler handler = null;
    /**
     * Captured once here; changePlayState reads its channel and server ids for channel-filtered
     * queries.
     */
    PTTContext pttContext = null;

    /**
     * Caches a row's child views so that binding does not repeat findViewById. newView stores it
     * as the view tag, and bindView casts that tag back.
     */
    class ViewHolder {
        View v;
        public ViewHolder(View v) {
            this.v = v;
        }
        public LinearLayout layout = null;
        public ImageView senderIcon = null;
        public ImageView timeColor = null;
        public ImageView playIcon = null;
        public TextView playTimeText = null;
        public TextView lockedTimeText = null;
        public TextView lockedNameText = null;
        public TextView lockedChannelText = null;
        public TextView locationText = null;
        public ImageView channelTypeIcon = null;
    }

    /**
     * The handler passed in must be non-null, because bindView and the play listener send messages
     * to it without a check.
     */
    public PttCursorAdapter(Context context, Cursor cursor, int flags, Handler handler) {
        super(context, cursor, flags);

        inflater = LayoutInflater.from(context);
        this.context = context;
        this.handler = handler;
        dtSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        tSdf = new SimpleDateFormat("HH:mm:ss");
        pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
    }

    /**
     * Loads a whole WAV file into outBuf and plays it once as a mono 16-bit static track. Returns
     * 0 if the file is missing, could not be read or closed, or could not be played.
     */
    private int startPlayer(String fileName) {
        Logger.debug(wtConst.TAGS, "startPlayer - fileName = " + fileName);
        // The Bluetooth speaker is switched on before the file is checked, so this happens even
        // when the file is missing.
        PTTBluetoothManager.getInstance().bluetoothSpeakerOn();

        File file = new File(fileName);
        if (!file.exists()) {
            return 0;
        }

        FileInputStream in = null;
        int len = 0;
        int rate;
        try {
            in = new FileInputStream(file);
            // available() is taken as the file size, and a single read fills the buffer; len is
            // the count that read actually returned.
            int size = in.available();
            byte buf[] = new byte[size];

            //読み込み
            len = in.read(buf, 0, size);

            // The buffer is kept in a field, so the previous file's bytes are replaced on each
            // call.
            outBuf = buf;
            outBufLen = len;

            // WAVヘッダのオフセット24～27がサンプルレート（リトルエンディアン）
            rate = PacketUtil.byteToInt( buf[27], buf[26], buf[25], buf[24]);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }

        Logger.debug(wtConst.TAGS, "startPlayer sampleRate=" +rate);
        // Done before the new track is created, so that pause arithmetic starts from that track's
        // head position of 0.
        pausedHeadPosition = 0;
        try {
            // 44バイトのWAVヘッダを除いたPCMデータを再生
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    len - 44,
                    AudioTrack.MODE_STATIC);

            // In static mode the PCM data must be written before play(); writing from offset 44
            // skips the header bytes.
            int ret = audioTrack.write(outBuf, 44, outBufLen - 44);
            Logger.debug(wtConst.TAGS, "startPlayer ret = " + ret);
            Logger.debug(wtConst.TAGS, "audioTrack.play() start");

            audioTrack.play();

            Logger.debug(wtConst.TAGS, "audioTrack.play() end");
        } catch (Exception e) {
            // If track setup or playback fails, the track is released and cleared, and the method
            // returns 0.
            if (audioTrack != null) {
                // stop() is only called on an initialized track because it throws on an
                // uninitialized one; release() is called in both cases.
                if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    audioTrack.flush();
                    audioTrack.stop();
                }
                audioTrack.release();
                audioTrack = null;
            }
            return 0;
        }

        return 1;
    }

    /**
     * Writes ptt_state into the isSender column of every row with this filePath. It then reloads
     * the cursor for the folder page now shown, so the list redraws with the new value.
     */
    void changePlayState(int ptt_state, String filePath) {
        Logger.debug(wtConst.TAGS, "changePlayState - state = " + ptt_state + " filePath = " + filePath);
        SQLiteDatabase db = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).getWritableDatabase();

        // 該当行の再生状態フラグを更新
        String sql = "UPDATE ptt SET isSender = ? WHERE filePath = ?";
        db.execSQL(sql, new Object[]{String.valueOf(ptt_state), filePath});

        List<FolderInfo> arFolderList = null;
        // In all-channel mode the folder query has no server or channel filter; otherwise it is
        // limited to the current server address, channel id and server id.
        if (CommonPopup.channel_type == CommonPopup.CHANNEL_ALL) {
            arFolderList = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttFolders(db, null, null, null);
        } else {
            arFolderList = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttFolders(db, NewWalkieTalkie.getCurrentServerAddress(), pttContext.getChannelInfo().chId, pttContext.getServerInfo().serverId);
        }
        Logger.debug(wtConst.TAGS, "arFolderList.size = " + arFolderList.size());
        Logger.debug(wtConst.TAGS, "position = " + CommonPopup.pager.getCurrentItem());
        // The pager's current page is used as an index into this list, so the pager pages must
        // follow the list order; an index past the end throws.
        FolderInfo folderInfo = arFolderList.get(CommonPopup.pager.getCurrentItem());
        String folderName = folderInfo.getFolderNameDefaultGMT();
        String folderStartSearch = folderInfo.getStartTimeGMT0();
        String folderEndSearch = folderInfo.getEndTimeGMT0();
        Logger.debug(wtConst.TAGS, "folderStartSearch = " + folderStartSearch);
        Logger.debug(wtConst.TAGS, "folderEndSearch = " + folderEndSearch);
        Logger.debug(wtConst.TAGS, "channelType = " + CommonPopup.channel_type);

        Cursor cursor = null;
        if (CommonPopup.channel_type == CommonPopup.CHANNEL_ALL) {
            // Here the PTT context is passed as null, so rows from every channel in the folder are
            // selected.
            cursor = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttCursor(db, null, folderName);
        } else {
            cursor = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION).selectPttCursor(db, pttContext, folderName);
        }
        Logger.debug(wtConst.TAGS, "cursor.getCount() = " + cursor.getCount());
        // changeCursor closes the previous cursor and swaps in the new one; rows bound after this
        // read the updated isSender.
        changeCursor(cursor);
        notifyDataSetChanged();
    }

    /**
     * Only records which file bindView treats as current and whether isCalled applies; it does not
     * start playback.
     */
    public void setPlayUri(boolean isCalled, String url) {
        this.isCalled = isCalled;
        this.play_url = url;
    }

    public String getPlayUrl() {
        return play_url;
    }

    /**
     * Does nothing when no track exists. Otherwise it cancels the pending stop message and clears
     * play_url, so that the rebind shows play icons on every row.
     */
    public void stopPlaying() {
        if (audioTrack != null) {
            Logger.debug(wtConst.TAGS, "PttCursorAdapter - stopPlaying");

            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
            play_url = "";
            playingButton = null;
            if (playHandler != null) {
                playHandler.removeMessages(0);
            }
            playHandler = null;

            notifyDataSetChanged();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cur) {
        Logger.debug(wtConst.TAGS, "PttCursorAdapter - bindView");

        Logger.debug(wtConst.TAGS, "view - " + view);
        // Columns are read by fixed position, so the query behind the cursor must keep this column
        // order.
        final int isSender = cur.getInt(1);
        String lockedTime = cur.getString(2);
        // Channel and name are stored Base64-encoded and decoded here with the platform default
        // charset.
        String lockedChannel = new String(Base64.decode(cur.getString(3),Base64.DEFAULT));
        final String lockedName = new String(Base64.decode(cur.getString(4),Base64.DEFAULT));
        final String playTime = cur.getString(5);
        String folderUri = cur.getString(6);
        final String filePath = cur.getString(7);
        final String location = cur.getString(10);
        final String savedTime = cur.getString(12);
        int channelType = cur.getInt(15);

        // The default zone's short display name is turned back into a TimeZone; a name that is not
        // a known ID maps to GMT.
        String defaultTimeZoneString = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        Logger.info(wtConst.TAGS, "TimeZone.getDefault() = " + defaultTimeZoneString);

        dtSdf.setTimeZone(TimeZone.getTimeZone(defaultTimeZoneString));
        Date dDate = null;
        // An unparseable time falls back to the current time, so the row still renders.
        try {
            dDate = dtSdf.parse(lockedTime);
        } catch (ParseException e) {
            e.printStackTrace();
            dDate = new Date();
        }
        Calendar locked = Calendar.getInstance(Locale.getDefault());
        locked.setTime(dDate);

        // AM_PM is 0 for morning and HOUR runs 0 to 11. Together they split the day into six
        // 4-hour color bands; for example, 14:30 gives AM_PM 1 and HOUR 2, which selects
        // "#3366cc".
        int am_pm = locked.get(Calendar.AM_PM);
        int hour = locked.get(Calendar.HOUR);
        int min = locked.get(Calendar.MINUTE);
        if (Logger.isDebugEnabled()) {
            Logger.debug(wtConst.TAGS, "am_pm = " + am_pm + " hour = " + hour + " min = " + min);
            Logger.debug(wtConst.TAGS, "############ dbStrng ############");
            Logger.debug(wtConst.TAGS, "isSender = " + isSender);
            Logger.debug(wtConst.TAGS, "lockedTime = " + lockedTime);
            Logger.debug(wtConst.TAGS, "lockedChannel = " + lockedChannel);
            Logger.debug(wtConst.TAGS, "lockedName = " + lockedName);
            Logger.debug(wtConst.TAGS, "playTime = " + playTime);
            Logger.debug(wtConst.TAGS, "folderDir = " + folderUri);
            Logger.debug(wtConst.TAGS, "filePath = " + filePath);
            Logger.debug(wtConst.TAGS, "location = " + location);
            Logger.debug(wtConst.TAGS, "savedTime = " + savedTime);
            Logger.debug(wtConst.TAGS, "#################################");
        }

        viewHolder = (ViewHolder) view.getTag();
        final ViewHolder rowHolder = viewHolder;
        Logger.debug(wtConst.TAGS, "bindView - play_url - " + play_url);
        Logger.debug(wtConst.TAGS, "bindView - filePath - " + filePath);
        Logger.debug(wtConst.TAGS, "bindView - isCalled - " + isCalled);
        // The current row gets a pause icon while its track is not paused. With no track it gets a
        // pause icon only if isCalled is set. Every other row gets a play icon.
        if (play_url.equals(filePath)) {
            // For example, an unplayed row (2) that matches play_url with isCalled set is
            // rewritten to 0 and the cursor is reloaded. The rebind then reads 0, so the badge is
            // decremented only once for that row.
            if (isCalled == true && isSender == 2) {
                changePlayState(0, filePath);
                if (PlayerService.pttBadge > 0) {
                    PlayerService.pttBadge--;
                    handler.sendEmptyMessage(1200);
                }
            }
            if (audioTrack == null) {
                if (isCalled) {
                    viewHolder.playIcon.setImageResource(R.drawable.pause_normal);
                } else {
                    viewHolder.playIcon.setImageResource(R.drawable.play_normal);
                }
            } else {
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
                    viewHolder.playIcon.setImageResource(R.drawable.pause_normal);
                } else {
                    viewHolder.playIcon.setImageResource(R.drawable.play_normal);
                }
            }
        } else {
            viewHolder.playIcon.setImageResource(R.drawable.play_normal);
        }
        // A value of 2 only changes the play icon, to play_selected, and only when the row is not
        // the current one.
        if (isSender == 1) {
            viewHolder.senderIcon.setBackgroundResource(R.drawable.send_won);
        } else if (isSender == 0) {
            viewHolder.senderIcon.setBackgroundResource(R.drawable.receive_won);
        } else if (isSender == 2) {
            if (!play_url.equals(filePath)) {
                viewHolder.playIcon.setImageResource(R.drawable.play_selected);
            }
        }

        // Time of day only, formatted per the device's 12- or 24-hour setting.
        String timeText = DateUtils.formatDateTime(context, locked.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
        // 時間帯ごとに色分け
        if (am_pm == 0) {
            if (hour >= 0 && hour < 4) {
                viewHolder.timeColor.setBackgroundColor(Color.parseColor("#000033"));
            } else if (hour >= 4 && hour < 8) {
                viewHolder.timeColor.setBackgroundColor(Color.parseColor("#330099"));
            } else if (hour >= 8 && hour < 12) {
                viewHolder.timeColor.setBackgroundColor(Color.parseColor("#66ccff"));
            }
        } else {
            if (hour >= 0 && hour < 4) {
                viewHolder.timeColor.setBackgroundColor(Color.parseColor("#3366cc"));
            } else if (hour >= 4 && hour < 8) {
                viewHolder.timeColor.setBackgroundColor(Color.parseColor("#ff9933"));
            } else if (hour >= 8 && hour < 12) {
                viewHolder.timeColor.setBackgroundColor(Color.parseColor("#000099"));
            }
        }
        viewHolder.playTimeText.setText(playTime);
        viewHolder.lockedNameText.setText(lockedName);
        viewHolder.lockedTimeText.setText(timeText);
        viewHolder.lockedChannelText.setText(lockedChannel);
        if(channelType == 1) {
            viewHolder.channelTypeIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.channelTypeIcon.setVisibility(View.GONE);
        }
        // The literal text "null" is treated like an empty location. The click listener is cleared
        // because a reused row view would otherwise keep the listener from an earlier bind.
        if (location.equals("null") || location.length() == 0) {
            viewHolder.locationText.setText("");
            viewHolder.locationText.setOnClickListener(null);
        } else {
            // Shown underlined through HTML as a link. The click opens the map only while a
            // NewWalkieTalkie instance exists.
            String readableLocation = MapActivity.getDMSString(location);
            String convertedText = "<u>" + readableLocation + "</u>";
            viewHolder.locationText.setText(Html.fromHtml(convertedText));
            viewHolder.locationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NewWalkieTalkie.instance != null) {
                        NewWalkieTalkie.instance.showGoogleMapActivity(lockedName, location);
                        CommonPopup.pttHistoryInShowMapPopup = true;
                    }
                }
            });
        }

        // Created on the binding thread's looper for this bind. When message 0 fires after the
        // scheduled delay, it resets this row's icon, releases the shared track, clears play_url
        // and rebinds the list.
        final Handler stopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {

                    Logger.debug(wtConst.TAGS, "handleMessage " + msg.what + " ");

                    rowHolder.playIcon.setImageResource(R.drawable.play_normal);
                    if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                        audioTrack.stop();
                        audioTrack.flush();
                        audioTrack.release();
                        audioTrack = null;
                    }
                    play_url = "";
                    notifyDataSetChanged();
                }
            }
        };

        // Branches on the shared state. A different row playing means switch; the same row playing
        // or paused means pause or resume; no track means start fresh. Each branch reschedules or
        // cancels message 0 so that one stop message at most stays pending.
        viewHolder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSender == 2) {
                    changePlayState(0, filePath);
                    if (PlayerService.pttBadge > 0) {
                        PlayerService.pttBadge--;
                        handler.sendEmptyMessage(1200);
                    }
                }

                // Sent on every click, before any playback change.
                handler.sendEmptyMessage(1001);

                Logger.debug(wtConst.TAGS, "play_url = " + play_url);
                Logger.debug(wtConst.TAGS, "filePath = " + filePath);
                playingButton = rowHolder.playIcon;
                // Null only before the first click. After that it still refers to the handler from
                // the previous click, so the removeMessages calls below cancel that handler's
                // pending stop.
                if (playHandler == null) {
                    playHandler = stopHandler;
                }
                // Taken only when a track exists and play_url names another row; the old track is
                // released before the new file starts.
                if (audioTrack != null && play_url.length() != 0 && !play_url.equals(filePath)) {
                    // 別の音声を再生中なので停止して新しい音声を再生
                    Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + audioTrack.getPlayState());
                    play_url = filePath;
                    if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                        audioTrack.stop();
                        audioTrack.flush();
                        audioTrack.release();
                    }
                    audioTrack = null;
                    int ret = startPlayer(filePath);
                    Logger.debug(wtConst.TAGS, "playTime = " + playTime);

                    Date tDate = null;
                    try {
                        tDate = tSdf.parse(playTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        tDate = new Date();
                    }
                    Calendar playTimeCal = Calendar.getInstance(Locale.getDefault());
                    playTimeCal.setTime(tDate);

                    int hour = playTimeCal.get(Calendar.HOUR);
                    int min = playTimeCal.get(Calendar.MINUTE);
                    int sec = playTimeCal.get(Calendar.SECOND);
                    Logger.debug(wtConst.TAGS, "hour = " + hour);

                    Logger.debug(wtConst.TAGS, "min = " + min);
                    Logger.debug(wtConst.TAGS, "sec = " + sec);

                    // For example, playTime "00:01:05" parses to HOUR 0, MINUTE 1 and SECOND 5,
                    // giving (5 + 60) * 1000 + 500 = 65500 ms. If startPlayer failed, only 500 ms
                    // is used.
                    totalMilsec = ret == 1 ? (sec + min * 60 + hour * 60 * 60) * 1000 + DELAY_TIME : DELAY_TIME;
                    Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STOPPED totalMilsec = " + totalMilsec);
                    playHandler.removeMessages(0);
                    stopHandler.sendEmptyMessageDelayed(0, totalMilsec);
                    rowHolder.playIcon.setImageResource(R.drawable.pause_normal);
                } else if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + audioTrack.getPlayState() + ", sampleRate=" + audioTrack.getSampleRate());
                        playHandler.removeMessages(0);
                        // Pausing cancels the pending stop and subtracts the played time from
                        // totalMilsec. For example, 16000 frames played since the last pause at
                        // 8000 Hz removes 2000 ms.
                        audioTrack.pause();
                        // 再生済みの時間を残り時間から差し引く
                        int headPosition = audioTrack.getPlaybackHeadPosition();
                        // The compound assignment truncates the float result to int. For example,
                        // 100 frames at 8000 Hz is 12.5 ms, and 12 is removed.
                        totalMilsec -= (float)(headPosition - pausedHeadPosition) / (float)audioTrack.getSampleRate() * 1000;
                        pausedHeadPosition = headPosition;
                        Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STARTED totalMilsec = " + totalMilsec);
                        rowHolder.playIcon.setImageResource(R.drawable.play_normal);
                    } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + audioTrack.getPlayState());
                        audioTrack.setPlaybackHeadPosition(audioTrack.getPlaybackHeadPosition() + 44);
                        audioTrack.play();
                        rowHolder.playIcon.setImageResource(R.drawable.pause_normal);
                        Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_PAUSED totalMilsec = " + totalMilsec);
                        playHandler.removeMessages(0);
                        // Resumes with only the remaining milliseconds left after the earlier
                        // pauses.
                        stopHandler.sendEmptyMessageDelayed(0, totalMilsec);
                    }
                } else {
                    // Reached when there is no track, or when the existing track reports the
                    // stopped state.
                    if (audioTrack != null) {
                        Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + audioTrack.getPlayState());
                    }
                    play_url = filePath;
                    int ret = startPlayer(play_url);
                    if (ret == 1) {
                        Logger.debug(wtConst.TAGS, "playTime = " + playTime);

                        Date tDate = null;
                        try {
                            tDate = tSdf.parse(playTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            tDate = new Date();
                        }
                        Calendar playTimeCal = Calendar.getInstance(Locale.getDefault());
                        playTimeCal.setTime(tDate);

                        int hour = playTimeCal.get(Calendar.HOUR);
                        int min = playTimeCal.get(Calendar.MINUTE);
                        int sec = playTimeCal.get(Calendar.SECOND);
                        Logger.debug(wtConst.TAGS, "hour = " + hour);

                        Logger.debug(wtConst.TAGS, "min = " + min);
                        Logger.debug(wtConst.TAGS, "sec = " + sec);

                        // Same duration rule as the switch branch: for example, "00:00:03" gives
                        // 3500 ms.
                        totalMilsec = (sec + min * 60 + hour * 60 * 60) * 1000 + DELAY_TIME;
                        Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STOPPED totalMilsec = " + totalMilsec);
                    } else {
                        totalMilsec = DELAY_TIME;
                    }
                    // playHandler cannot be null here, because it was set to stopHandler at the
                    // start of the click when it was null.
                    playHandler.removeMessages(0);
                    stopHandler.sendEmptyMessageDelayed(0, totalMilsec);
                    rowHolder.playIcon.setImageResource(R.drawable.pause_normal);
                }
                // Makes this bind's handler the one that later clicks and stopPlaying cancel.
                playHandler = stopHandler;
                // Rebinds all rows so that each icon follows the new play_url and track state.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        Logger.debug(wtConst.TAGS, "PttCursorAdapter - newView");
        final View view = inflater.inflate(R.layout.popup_ptt_view, parent, false);

        viewHolder = new ViewHolder(view);
        viewHolder.layout = (LinearLayout) view.findViewById(R.id.layout_ptt_view);
        viewHolder.senderIcon = (ImageView) view.findViewById(R.id.img_sender_receiver_icon);
        viewHolder.timeColor = (ImageView) view.findViewById(R.id.img_time_color);
        viewHolder.playIcon = (ImageView) view.findViewById(R.id.img_play);
        viewHolder.playTimeText = (TextView) view.findViewById(R.id.text_play_time);
        viewHolder.lockedTimeText = (TextView) view.findViewById(R.id.text_locked_time);
        viewHolder.lockedNameText = (TextView) view.findViewById(R.id.text_locked_name);
        viewHolder.lockedChannelText = (TextView) view.findViewById(R.id.text_locked_channel);
        viewHolder.locationText = (TextView) view.findViewById(R.id.text_location);
        viewHolder.channelTypeIcon = (ImageView) view.findViewById(R.id.icon_channelType);
        view.setTag(viewHolder);

        return view;

    }
}
