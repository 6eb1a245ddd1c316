package com.zalmemex.airptt.popup;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.adapter.ChatCursorAdapter;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTKeyEvent;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.PermissionUtil;
import com.zalmemex.tblock.android.util.Logger;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.nesic.skytransceiver2.R;

public class CommonPopup extends RootPopupActivity implements View.OnClickListener{

    public static int channel_type;
    public static ViewPager chatPager;
    public static ViewPager pager;
    public static int popup_type;
    public static boolean pttHistoryInShowMapPopup;
    public static int pttHistoryViewPosition;
    Button actionButton;
    LinearLayout bodyLayout;
    ListView chatListView;
    Button closeButton;
    LayoutInflater inflater;
    EditText inputEditText;
    TextView filterText;
    RadioGroup pttKeyGroup;
    List<FolderInfo> folderList;
    LinearLayout.LayoutParams layoutParams;
    LinearLayout itemLayout;
    LinearLayout chatPageView;
    Cursor pttCursor;
    FolderPagerAdapter pttHistoryAdapter;
    Cursor chatCursor;
    ChatPagerAdapter chatHistoryAdapter;

    Bundle popupBundle;

    final int chatRequestCode;
    final int popupCode;
    final int settingCode;
    Handler uiHandler;
    final int confirmCode;
    final int permissionCode;
    int selectedIndex;
    int debugModeTapCount;
    PTTContext pttContext3;
    PTTDBHelper pttDbHelper;
    SQLiteDatabase pttDatabase;
    ChatCursorAdapter chatAdapter;
    ChatDBHelper chatDbHelper;
    SQLiteDatabase chatDatabase;
    AudioTrack audioTrack;
    Handler audioHandler;

    HashMap<Integer, PttCursorAdapter> pttAdapters;
    HashMap<Integer, ListView> pttListViews;
    HashMap<Integer, ChatCursorAdapter> chatAdapters;
    HashMap<Integer, ListView> chatListViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(getClass().getSimpleName(), "onCreate");

        PTTContextManager.getInstance().setPopupHandler(audioHandler);
        uiHandler = PTTContextManager.getInstance().getWalkieTalkieHander();

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.65f;
        getWindow().setAttributes(lpWindow);

        // The locale is applied before showPopup, so the views it inflates pick up strings in
        // PlayerService.lang.
        Locale locale = new Locale(PlayerService.lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        popupBundle = getIntent().getBundleExtra(wtConst.BUNDLE);
        popup_type = popupBundle.getInt(wtConst.POPUP_TYPE);

        showPopup(popup_type);

        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        // Popup type 11 has no close button.
        if (popup_type == 11) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(getClass().getSimpleName(), "onDestroy popup_type=" + popup_type);

        // Popup type 5, the PTT history, turns the Bluetooth speaker off when it closes.
        if (popup_type == 5)
            PTTBluetoothManager.getInstance().bluetoothSpeakerOff();

        // Every page's adapter is stopped before the map is cleared; once cleared, playback that
        // is still running can no longer be reached from here.
        Set<Integer> keySet = pttAdapters.keySet();
        for (Integer key : keySet) {
            PttCursorAdapter pttCursorAdapter = pttAdapters.get(key);
            if (pttCursorAdapter != null)
                pttCursorAdapter.stopPlaying();
        }
        pttAdapters.clear();
        chatAdapters.clear();

        // Pending message 1000 is removed before the track is stopped and released, so the handler
        // never works on a released track. After release the field is set to null, so this block
        // and the one in stopPttPlayerWhilePhone run at most once per track.
        if (audioTrack != null) {
            audioHandler.removeMessages(1000);
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
        // This field is static and outlives the activity, so it is reset here. The next popup
        // starts from the default rather than from channel type 1.
        channel_type = 0;

        debugModeTapCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode);
        // Back always keeps its normal behaviour and can never become the PTT key. A null
        // filterText or pttKeyGroup means this popup has no key-setting views, so keys pass
        // through.
        if (KeyEvent.KEYCODE_BACK == keyCode || filterText == null || pttKeyGroup == null)
            return super.onKeyDown(keyCode, event);

        // While the "user" PTT key option is selected and key setting is on, whatever key is
        // pressed becomes the PTT key. Its numeric keycode is shown in filterText, and the event
        // is consumed.
        boolean isUserPttKey = pttKeyGroup.getCheckedRadioButtonId() == R.id.radio_group_ptt_key_user;
        if (isUserPttKey && PlayerService.isPTTKeySettingOn) {
            Logger.debug(getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode + ", isUserPttKey=" + isUserPttKey);
            filterText.setText(String.valueOf(keyCode));
            PTTKeyEvent.getInstance().setUserPTTButtonKey(keyCode);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode || filterText == null || pttKeyGroup == null)
            return super.onKeyUp(keyCode, event);

        boolean isUserPttKey = pttKeyGroup.getCheckedRadioButtonId() == R.id.radio_group_ptt_key_user;
        // The matching key-up is consumed as well, so the captured key never reaches the default
        // handling.
        if (isUserPttKey && PlayerService.isPTTKeySettingOn)
            return true;

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions or results array is ignored. Any denied permission also ends here
        // without any action.
        if (permissions.length > 0 && grantResults.length > 0) {
            List<String> deniedPermissions = PermissionUtil.checkDeniedList(permissions, grantResults);
            if(deniedPermissions.isEmpty()){

                // Once everything is granted, GPS off leads to a confirm popup with request code
                // 6. Otherwise the GPS setting is applied directly.
                if(!PlayerService.isGpsOn){
                    Bundle bundle = new Bundle();
                    bundle.putString("message", this.getString(R.string.text_warning_gps));
                    NewWalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bundle, 6);
                }else{
                    applyGpsSetting(false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info(getClass().getSimpleName(), "onResume popup_type=" + popup_type);
        // Registered again on every resume, so the handler is restored after another screen has
        // taken over.
        PTTContextManager.getInstance().setPopupHandler(audioHandler);
        // Because both pager adapters return POSITION_NONE, notifyDataSetChanged rebuilds every
        // page. This re-queries the cursors, so rows added while paused show up.
        if(popup_type == 6){
            chatHistoryAdapter.notifyDataSetChanged();
        }else if(popup_type == 5){
            isScrollEnd();
            if(pttHistoryInShowMapPopup){
                pttHistoryInShowMapPopup = false;
            }
            pttHistoryAdapter.notifyDataSetChanged();
        }else if(popup_type == 17){
            dozeModeBtnSetting();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(getClass().getSimpleName(), "onStart");
    }

    @Override
    public void requestPermission(ArrayList<String> permissionString, int messageResourceId) {
        super.requestPermission(permissionString, messageResourceId);
    }

    class FolderPagerAdapter extends PagerAdapter {

        List<FolderInfo> folders = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public FolderPagerAdapter(List<FolderInfo> folderList) {
            folders = folderList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            FileLogger.write("UI", "CommonPopup", "HistoryAdapter - instantiateItem position - " + position);

            if (folders != null) {
                for (FolderInfo folder : folders) {
                    FileLogger.write("UI", "CommonPopup", "arFolder : " + folder.getFolderNameGMT0());
                }
            } else {
                FileLogger.write("UI", "CommonPopup", "arFolderList is null");
            }

            // itemLayout is overwritten for each page built. The view returned below is the one
            // for this position.
            itemLayout = (LinearLayout) inflater.inflate(R.layout.popup_ptt_viewpager, null, true);

            FolderInfo targetFolder = folders.get(position);
            String folderName = targetFolder.getFolderNameDefaultGMT();

            String folderStartSearch = targetFolder.getStartTimeGMT0();
            String folderEndSearch = targetFolder.getEndTimeGMT0();

            Logger.debug(wtConst.TAGS, "getEndTimeDefaultGMT = " +targetFolder.getEndTimeDefaultGMT());
            Logger.debug(wtConst.TAGS, "folderStartSearch = " + folderStartSearch);
            Logger.debug(wtConst.TAGS, "folderEndSearch = " + folderEndSearch);

            // The database is reopened if it was closed, for example after a rebuild.
            if (!pttDatabase.isOpen())
                pttDatabase = pttDbHelper.getReadableDatabase();
            // Channel type 1 passes no context to selectPttCursor. Every other value passes
            // pttContext3.
            if (channel_type == 1)
                pttCursor = pttDbHelper.selectPttCursor(pttDatabase, null, folderName);
            else
                pttCursor = pttDbHelper.selectPttCursor(pttDatabase, pttContext3, folderName);

            Logger.debug(CommonPopup.class.getSimpleName(), "instantiateItem pttCursor.getCount()=" + pttCursor.getCount());

            Date date;
            try {
                // Folder names are parsed as yyyy-MM-dd. A name that doesn't parse falls back to
                // the current date.
                date = simpleDateFormat.parse(folderName);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }
            // The label uses the device's short date format, not the folder-name format.
            Format format = android.text.format.DateFormat.getDateFormat(CommonPopup.this);
            String strDate = format.format(date).toString();

            ListView chatListView = (ListView) itemLayout.findViewById(R.id.list_ptt);

            PttCursorAdapter pttAdapter = new PttCursorAdapter(CommonPopup.this, pttCursor, 0, audioHandler);
            // Both maps are keyed by page position, so onDestroy and stopPttPlayerWhilePhone can
            // stop playback on every built page.
            pttListViews.put(position, chatListView);
            pttAdapters.put(position, pttAdapter);

            chatListView.setAdapter(pttAdapter);
            // Opens at the last row, which is the newest.
            chatListView.setSelection(pttCursor.getCount() - 1);

            Logger.debug(wtConst.TAGS, "pttHistoryIndexFromPopup=" + pttHistoryViewPosition);
            // The position requested from elsewhere is applied once, by whichever page is built
            // first. It is then reset to -1, so later pages and rebuilds open at the bottom.
            if (pttHistoryViewPosition >= 0) {
                chatListView.setSelection(pttHistoryViewPosition);
                pttHistoryViewPosition = -1;
            }

            ImageButton leftBtn = (ImageButton)itemLayout.findViewById(R.id.img_left);
            ImageButton rightBtn = (ImageButton)itemLayout.findViewById(R.id.img_right);

            TextView tx = (TextView) itemLayout.findViewById(R.id.text_locked_date);
            tx.setText(strDate);

            // The arrows are disabled at the ends. With 3 folders, page 0 has no left arrow and
            // page 2 has no right arrow.
            int preIndex = position-1;
            int nextIndex = position+1;
            if (preIndex < 0)
                leftBtn.setEnabled(false);
            if (nextIndex >= getCount())
                rightBtn.setEnabled(false);

            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position-1;
                    if (index >= 0){
                        pager.setCurrentItem(position - 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position+1;
                    if (index < getCount()){
                        pager.setCurrentItem(position + 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });

            ((ViewPager) container).addView(itemLayout, layoutParams);

            return itemLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.debug(wtConst.TAGS, "HistoryAdapter - destroyItem position - " + position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            Logger.debug(wtConst.TAGS, "HistoryAdapter - notifyDataSetChanged");
            // The maps are emptied before the rebuild. Each page registers itself again when
            // instantiateItem runs.
            pttAdapters.clear();
            pttListViews.clear();

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        /**
         * This does not refresh the pager; notifyDataSetChanged has to follow.
         */
        public void setFolders(List<FolderInfo> list) {
            folders = list;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page be destroyed and rebuilt on each notify.
            return super.POSITION_NONE;
        }
    }

    class ChatPagerAdapter extends PagerAdapter {

        List<FolderInfo> folders = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public ChatPagerAdapter(List<FolderInfo> args){
            folders = args;
        }

        /**
         * Folders are matched by their default-GMT name. Returns -1 for a null folder, a null
         * name, or no match.
         */
        public int indexOfFolder(FolderInfo f){
            int result = -1;
            if(f==null)return result;
            if(f.getFolderNameDefaultGMT() == null) return result;
            for (int i = 0; i< folders.size();i++){
                if(folders.get(i).getFolderNameDefaultGMT().equals(f.getFolderNameDefaultGMT())){
                    return i;
                }
            }
            return result;
        }
        /**
         * Returns null for any index outside the list, negative included.
         */
        public FolderInfo getFolder(int index){
            if(index<0)return null;
            if(folders.size()>index)return folders.get(index);
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.debug(wtConst.TAGS, "ChatAdapter - destroyItem position - " + position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            Logger.debug(wtConst.TAGS, "ChatAdapter - notifyDataSetChanged");
            chatAdapters.clear();
            chatListViews.clear();

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folderList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.POSITION_NONE;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Logger.debug(wtConst.TAGS, "ChatAdapter - instantiateItem position - " + position);

            chatPageView = (LinearLayout) inflater.inflate(R.layout.popup_chat_viewpager, null, true);

            FolderInfo targetFolder = folders.get(position);
            String folderName = targetFolder.getFolderNameDefaultGMT();
            Logger.debug(wtConst.TAGS, "chat folderName = " + folderName);

            if(!chatDatabase.isOpen())
                chatDatabase = chatDbHelper.getReadableDatabase();

            // When the current channel is being viewed, only pttContext3's chats are selected.
            // Otherwise no context is passed.
            if(PlayerService.currentChannelChatViewing) {
                chatCursor = chatDbHelper.selectChatCursor(chatDatabase,
                        pttContext3, folderName, PlayerService.channelAlarmMode);
            }else{
                chatCursor = chatDbHelper.selectChatCursor(chatDatabase,
                        null, folderName, PlayerService.channelAlarmMode);
            }
            Logger.debug(CommonPopup.class.getSimpleName(), "instantiateItem chatCursor.getCount()=" + chatCursor.getCount());
            Logger.debug(wtConst.TAGS, "chatFolderList.get(position) = " + folders.get(position) + " position = " + position);
            Date date;
            try {
                date = simpleDateFormat.parse(folderName);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }

            Format format = android.text.format.DateFormat.getDateFormat(CommonPopup.this);
            String strDate = format.format(date).toString();
            Logger.debug(wtConst.TAGS, "strDate = " + strDate);

            // chatListView and chatAdapter hold the most recently built page. Because neighbour
            // pages are built too, this is not necessarily the page on screen.
            chatListView = (ListView) chatPageView.findViewById(R.id.list_chat);
            chatAdapter = new ChatCursorAdapter(CommonPopup.this, chatCursor, 0);

            chatListViews.put(position, chatListView);
            chatAdapters.put(position, chatAdapter);

            chatListView.setAdapter(chatAdapter);
            chatListView.setSelection(chatCursor.getCount() - 1);

            ImageButton leftBtn = (ImageButton)chatPageView.findViewById(R.id.img_left);
            ImageButton rightBtn = (ImageButton)chatPageView.findViewById(R.id.img_right);
            TextView tx = (TextView) chatPageView.findViewById(R.id.text_locked_date);
            tx.setText(strDate);

            int preIndex = position-1;
            int nextIndex = position+1;
            if (preIndex < 0)
                leftBtn.setEnabled(false);
            if (nextIndex >= getCount())
                rightBtn.setEnabled(false);

            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position-1;
                    if (index >= 0){
                        chatPager.setCurrentItem(position - 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position+1;
                    if (index < getCount()){
                        chatPager.setCurrentItem(position + 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });

            ((ViewPager) container).addView(chatPageView, layoutParams);

            return chatPageView;
        }
    }

    /**
     * Builds the chat query for the current filter settings. The arguments are added in the same
     * order as the placeholders.
     */
    public Cursor selectChatCursor(PTTContext pttContext) {
        String channelId;
        String serverAddress;

        if (pttContext.getChannelInfo() != null) {
            channelId = pttContext.getChannelInfo().chId;
        } else {
            channelId = "";
        }
        serverAddress = NewWalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), "");

        // The channel id is compared in Base64 form. DEFAULT appends a line break, so "ab" becomes
        // "YWI=\n", and stored ids must match that exactly.
        String encodedChannelId = Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT);
        Logger.debug(getClass().getSimpleName(), "selectChatCursor channelId=" + encodedChannelId + ", serverAddress=" + serverAddress);

        StringBuffer sb = new StringBuffer();
        List<String> selectionArgs = new ArrayList<String>();
        sb.append("SELECT *");
        sb.append(" FROM chat");

        if (PlayerService.currentChannelChatViewing) {
            sb.append(" WHERE channelId = ?");
            selectionArgs.add(encodedChannelId);
            sb.append(" AND serverAddress = ?");
            // A null server address is bound as the text "null".
            selectionArgs.add(String.valueOf(serverAddress));
            // Outside alarm mode only rows with isSender 0 or 1 are returned. If the current
            // channel is not being viewed and alarm mode is on, the query has no WHERE clause and
            // returns every row.
            if (!PlayerService.channelAlarmMode) {
                sb.append(" AND isSender IN (0,1)");
            }
        } else {
            if (!PlayerService.channelAlarmMode) {
                sb.append(" WHERE isSender IN (0,1)");
            }
        }

        return chatDatabase.rawQuery(sb.toString(), selectionArgs.toArray(new String[0]));
    }

    /**
     * Used during a phone call. It stops PTT playback and the audio track like onDestroy does, but
     * leaves the chat maps, the Bluetooth speaker and channel_type as they are.
     */
    public void stopPttPlayerWhilePhone(){
        Set<Integer> keySet = pttAdapters.keySet();
        for (Integer key : keySet) {
            PttCursorAdapter pttCursorAdapter = pttAdapters.get(key);
            if (pttCursorAdapter != null)
                pttCursorAdapter.stopPlaying();
        }
        pttAdapters.clear();

        if (audioTrack != null) {
            audioHandler.removeMessages(1000);
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
