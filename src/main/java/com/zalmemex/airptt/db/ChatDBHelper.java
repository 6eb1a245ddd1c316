package com.zalmemex.airptt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.tblock.android.util.Logger;

import java.text.ParseException;
import java.util.List;

/**
 * Chat lines (table "chat"). ChatCursorAdapter reads the columns by index, so their order is
 * fixed. Name, content and channel id are stored Base64 (DEFAULT) encoded; the channel id keeps
 * the trailing line break of that encoding, as CommonPopup compares it. isSender: 0 received, 1
 * sent, 2 channel system line, 3 user system line. isRead: 0 not read, 1 read.
 */
public class ChatDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "chat.db";
	public static final String TABLE_NAME = "chat";

	private static ChatDBHelper instance = null;

	public static synchronized ChatDBHelper getInstance(Context context, int version) {
		if (instance == null) {
			instance = new ChatDBHelper(context.getApplicationContext(), version);
		}
		return instance;
	}

	private ChatDBHelper(Context context, int version) {
		super(context, DATABASE_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "pttContextId TEXT, "
				+ "isSender INTEGER, "
				+ "time TEXT, "
				+ "name TEXT, "
				+ "content TEXT, "
				+ "serverName TEXT, "
				+ "channelId TEXT, "
				+ "channelName TEXT, "
				+ "serverAddress TEXT, "
				+ "isRead INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(wtConst.TAGS, "ChatDBHelper onUpgrade " + oldVersion + " -> " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public long insert(SQLiteDatabase db, String pttContextId, int isSender, String time, String name, String message,
					   String serverName, String channelId, String channelName, String serverAddress, int isRead) {
		ContentValues values = new ContentValues();
		values.put("pttContextId", pttContextId);
		values.put("isSender", isSender);
		values.put("time", time);
		values.put("name", PTTDBHelper.encode(name));
		values.put("content", PTTDBHelper.encode(message));
		values.put("serverName", serverName);
		values.put("channelId", PTTDBHelper.encode(channelId));
		values.put("channelName", channelName);
		values.put("serverAddress", serverAddress);
		values.put("isRead", isRead);

		return db.insert(TABLE_NAME, null, values);
	}

	public int getBadgeCountOnAllChannel(SQLiteDatabase db) {
		return count(db, new PTTDBHelper.Selection("isRead = 0"));
	}

	public int getBadgeCountOnCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId) {
		return count(db, channelSelection("isRead = 0", serverAddress, channelId));
	}

	public void updateReadChat(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		db.update(TABLE_NAME, values, "isRead = 0", null);
	}

	public void updateReadChatCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId) {
		PTTDBHelper.Selection selection = channelSelection("isRead = 0", serverAddress, channelId);

		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		db.update(TABLE_NAME, values, selection.where.toString(), selection.argsArray());
	}

	/**
	 * The days (device time zone) that hold chat lines, oldest first. A null argument does not
	 * filter on its column.
	 */
	public List<FolderInfo> selectChatFolders(SQLiteDatabase db, String serverAddress, String channelId) {
		PTTDBHelper.Selection selection = channelSelection(null, serverAddress, channelId);

		Cursor cursor = db.query(TABLE_NAME, new String[]{"time"}, selection.whereOrNull(), selection.argsArray(),
				null, null, "time ASC");
		return PTTDBHelper.folders(cursor);
	}

	/**
	 * All columns of the lines of one day (folderName, "yyyy-MM-dd" in the device time zone),
	 * oldest first: of the context's server and channel when pttContext is given, and only sent and
	 * received lines unless channelAlarmMode, as CommonPopup.selectChatCursor selects them.
	 */
	public Cursor selectChatCursor(SQLiteDatabase db, PTTContext pttContext, String folderName, boolean channelAlarmMode) {
		PTTDBHelper.Selection selection = new PTTDBHelper.Selection(null);

		if (pttContext != null) {
			String channelId = pttContext.getChannelInfo() != null ? pttContext.getChannelInfo().chId : "";
			selection.add("channelId", PTTDBHelper.encode(channelId));
			selection.add("serverAddress", String.valueOf(NewWalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), "")));
		}
		if (!channelAlarmMode) {
			selection.and("isSender IN (0,1)");
		}

		try {
			FolderInfo folderInfo = new FolderInfo(folderName);
			selection.and("substr(time, 1, 19) BETWEEN ? AND ?");
			selection.args.add(folderInfo.getStartTimeGMT0().substring(0, 19));
			selection.args.add(folderInfo.getEndTimeGMT0().substring(0, 19));
		} catch (ParseException e) {
			Logger.error(wtConst.TAGS, "selectChatCursor folderName=" + folderName, e);
		}

		return db.query(TABLE_NAME, null, selection.whereOrNull(), selection.argsArray(), null, null, "time ASC, _id ASC");
	}

	private static PTTDBHelper.Selection channelSelection(String first, String serverAddress, String channelId) {
		PTTDBHelper.Selection selection = new PTTDBHelper.Selection(first);
		selection.add("serverAddress", serverAddress);
		if (channelId != null) {
			selection.add("channelId", PTTDBHelper.encode(channelId));
		}
		return selection;
	}

	private int count(SQLiteDatabase db, PTTDBHelper.Selection selection) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + selection.where, selection.argsArray());
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
