/*
 * Keeps one row per recorded talk and answers the history screens: which local days hold rows, the
 * rows of one day, and how many are still unheard. Filters are assembled with Selection, which
 * adds a "column = ?" term only for non-null values, so a null argument widens a query. Times are
 * stored as GMT text, and FolderInfo turns each local day into a GMT text range. folders groups
 * stored times back into days. deleteList frees space by dropping the oldest rows and handing back
 * their file paths.
 */
package com.zalmemex.airptt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.tblock.android.util.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * History of recorded talks (table "ptt"). PttCursorAdapter reads the columns by index, so their
 * order is fixed. Channel and locker names are stored Base64 (DEFAULT) encoded. isSender: 0
 * heard, 1 sent, 2 not heard yet (counted in the badge).
 */
public class PTTDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ptt.db";
	public static final String TABLE_NAME = "ptt";

	private static PTTDBHelper instance = null;

	/**
	 * Only the first call creates the helper, so its version is the one used and later version
	 * arguments are ignored. The application context is kept so the static field holds no
	 * activity.
	 */
	public static synchronized PTTDBHelper getInstance(Context context, int version) {
		if (instance == null) {
			instance = new PTTDBHelper(context.getApplicationContext(), version);
		}
		return instance;
	}

	private PTTDBHelper(Context context, int version) {
		super(context, DATABASE_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "isSender INTEGER, "
				+ "lockedTime TEXT, "
				+ "channelName TEXT, "
				+ "lockerName TEXT, "
				+ "playTime TEXT, "
				+ "folderPath TEXT, "
				+ "filePath TEXT, "
				+ "serverName TEXT, "
				+ "channelId TEXT, "
				+ "location TEXT, "
				+ "dataSize INTEGER, "
				+ "savedTime TEXT, "
				+ "serverAddress TEXT, "
				+ "serverId TEXT, "
				+ "channelType INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(wtConst.TAGS, "PTTDBHelper onUpgrade " + oldVersion + " -> " + newVersion);
		// An upgrade drops the table, so all history rows are lost before onCreate rebuilds it
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public long insert(SQLiteDatabase db, int isSender, String lockedTime, String channelName, String lockerName,
					   String playTime, String folderPath, String filePath, String serverName, String channelId,
					   String location, int dataSize, String savedTime, String serverAddress, String serverId,
					   int channelType) {
		ContentValues values = new ContentValues();
		values.put("isSender", isSender);
		values.put("lockedTime", lockedTime);
		// Only these two names are encoded; channelId stays plain, which is what the channel
		// filters below compare against.
		values.put("channelName", encode(channelName));
		values.put("lockerName", encode(lockerName));
		values.put("playTime", playTime);
		values.put("folderPath", folderPath);
		values.put("filePath", filePath);
		values.put("serverName", serverName);
		values.put("channelId", channelId);
		// String.valueOf stores a null location as the text "null" rather than SQL NULL.
		values.put("location", String.valueOf(location));
		values.put("dataSize", dataSize);
		values.put("savedTime", savedTime);
		values.put("serverAddress", serverAddress);
		values.put("serverId", serverId);
		values.put("channelType", channelType);

		return db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Removes the oldest rows until their recordings add up to needBytes (or the table is empty)
	 * and returns their file paths, for the caller to delete the files.
	 */
	public List<String> deleteList(SQLiteDatabase db, long needBytes) {
		List<String> filePaths = new ArrayList<String>();
		long freed = 0;

		Cursor cursor = db.query(TABLE_NAME, new String[]{"_id", "filePath", "dataSize"}, null, null, null, null, "_id ASC");
		try {
			// The loop stops only once enough is freed, so the last row removed may take freed
			// past needBytes; a needBytes of 0 or less removes nothing.
			while (freed < needBytes && cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String filePath = cursor.getString(1);
				// Each row counts 44 bytes beyond its dataSize. For example, needBytes 1000 with
				// oldest rows of dataSize 500 and 600 deletes both, because freed goes 544 and
				// then 1188.
				freed += cursor.getLong(2) + 44;

				db.delete(TABLE_NAME, "_id = ?", new String[]{String.valueOf(id)});
				if (filePath != null) {
					filePaths.add(filePath);
				}
			}
		} finally {
			cursor.close();
		}

		return filePaths;
	}

	public int getBadgeCountOnAllChannel(SQLiteDatabase db) {
		return count(db, "isSender = 2", new String[0]);
	}

	public int getBadgeCountOnCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId, String serverId) {
		// The isSender term comes first so the WHERE text count appends is never empty. A null
		// server address, channel id or server id leaves that column unfiltered.
		Selection selection = new Selection("isSender = 2");
		selection.add("serverAddress", serverAddress);
		selection.add("channelId", channelId);
		selection.add("serverId", serverId);
		return count(db, selection.where.toString(), selection.argsArray());
	}

	public void updateReadAllPttOnAllChannel(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("isSender", 0);
		db.update(TABLE_NAME, values, "isSender = 2", null);
	}

	public void updateReadAllPttOnCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId, String serverId) {
		Selection selection = new Selection("isSender = 2");
		selection.add("serverAddress", serverAddress);
		selection.add("channelId", channelId);
		selection.add("serverId", serverId);

		ContentValues values = new ContentValues();
		values.put("isSender", 0);
		db.update(TABLE_NAME, values, selection.where.toString(), selection.argsArray());
	}

	/**
	 * The days (device time zone) that hold recordings, oldest first. A null argument does not
	 * filter on its column.
	 */
	public List<FolderInfo> selectPttFolders(SQLiteDatabase db, String serverAddress, String channelId, String serverId) {
		Selection selection = new Selection(null);
		selection.add("serverAddress", serverAddress);
		selection.add("channelId", channelId);
		selection.add("serverId", serverId);

		Cursor cursor = db.query(TABLE_NAME, new String[]{"lockedTime"}, selection.whereOrNull(), selection.argsArray(),
				null, null, "lockedTime ASC");
		return folders(cursor);
	}

	/**
	 * All columns of the rows of one day (folderName, "yyyy-MM-dd" in the device time zone), of
	 * the context's server and channel when pttContext is given, oldest first.
	 */
	public Cursor selectPttCursor(SQLiteDatabase db, PTTContext pttContext, String folderName) {
		Selection selection = new Selection(null);

		if (pttContext != null) {
			selection.add("serverAddress", NewWalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), ""));
			// A context without channel or server info still adds these terms, comparing with an
			// empty string instead of dropping the filter.
			selection.add("channelId", pttContext.getChannelInfo() != null ? pttContext.getChannelInfo().chId : "");
			selection.add("serverId", pttContext.getServerInfo() != null ? pttContext.getServerInfo().serverId : "");
		}

		try {
			FolderInfo folderInfo = new FolderInfo(folderName);
			// Stored times are cut to 23 characters, the length of "yyyy-MM-dd HH:mm:ss.SSS", so
			// fixed-width text order matches time order. On a device at GMT+9 the local day runs
			// from 15:00:00.000 GMT the day before to 14:59:59.999 GMT.
			selection.and("substr(lockedTime, 1, 23) BETWEEN ? AND ?");
			selection.args.add(folderInfo.getStartTimeGMT0());
			selection.args.add(folderInfo.getEndTimeGMT0());
		} catch (ParseException e) {
			// An unreadable folder name leaves the day range out, so rows of every day for the
			// context are returned.
			Logger.error(wtConst.TAGS, "selectPttCursor folderName=" + folderName, e);
		}

		return db.query(TABLE_NAME, null, selection.whereOrNull(), selection.argsArray(), null, null, "lockedTime ASC");
	}

	private int count(SQLiteDatabase db, String where, String[] args) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + where, args);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** Distinct local days of the stored GMT times in the cursor's first column, oldest first. */
	static List<FolderInfo> folders(Cursor cursor) {
		// Keyed by local day, a LinkedHashMap keeps each day at the position of its first row, so
		// ascending input gives oldest first. Later rows of that day only replace the stored
		// value.
		Map<String, FolderInfo> folders = new LinkedHashMap<String, FolderInfo>();
		try {
			while (cursor.moveToNext()) {
				String time = cursor.getString(0);
				if (time == null) {
					continue;
				}
				// A null or unreadable time is skipped so one bad row does not empty the list.
				// IndexOutOfBoundsException covers times shorter than the pattern they are cut to.
				try {
					FolderInfo folderInfo = FolderInfo.fromStoredTime(time);
					folders.put(folderInfo.getFolderNameDefaultGMT(), folderInfo);
				} catch (ParseException | IndexOutOfBoundsException e) {
					Logger.error(wtConst.TAGS, "folders unreadable time=" + time, e);
				}
			}
		} finally {
			// The cursor is closed here, so callers must not use it afterwards.
			cursor.close();
		}
		return new ArrayList<FolderInfo>(folders.values());
	}

	static String encode(String text) {
		// Base64.DEFAULT ends the text with a line break, and lookups have to encode the same way
		// to match. A null is stored like an empty string.
		return Base64.encodeToString((text == null ? "" : text).getBytes(), Base64.DEFAULT);
	}

	/** A WHERE clause of "column = ?" terms joined with AND, and its arguments. */
	static class Selection {
		final StringBuilder where = new StringBuilder();
		final List<String> args = new ArrayList<String>();

		Selection(String first) {
			if (first != null) {
				where.append(first);
			}
		}

		void and(String term) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(term);
		}

		void add(String column, String value) {
			// A null value adds neither the term nor its argument, which keeps the terms and the ?
			// placeholders in step.
			if (value != null) {
				and(column + " = ?");
				args.add(value);
			}
		}

		String whereOrNull() {
			return where.length() > 0 ? where.toString() : null;
		}

		String[] argsArray() {
			return args.toArray(new String[0]);
		}
	}
}
