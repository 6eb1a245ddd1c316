/*
 * Checks PTTDBHelper and ChatDBHelper on Robolectric's SQLite with the default zone set to Tokyo,
 * so that grouping by local day shows: rows stored in GMT fall on two local days. Each test starts
 * from three talk rows in a cleared ptt table. The tests cover history pages and the cursor
 * columns the list reads, unheard-talk badges and marking a channel read, the files picked for
 * freeing storage, and the chat table's encoded channel id, day cursor and badges.
 */
package com.zalmemex.airptt.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PTTDBHelperTest {

    /**
     * Saved before setUp changes it and restored in tearDown, since TimeZone.setDefault changes
     * the zone for the whole JVM and so for later tests.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private PTTDBHelper ptt;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        ptt = PTTDBHelper.getInstance(RuntimeEnvironment.getApplication(), 7);
        db = ptt.getWritableDatabase();
        // Clearing the table first ties every count below to the three rows inserted here.
        db.delete("ptt", null, null);
        // 10:00 GMT is 19:00 on 05-01 in Tokyo; 20:00 and 21:00 GMT are already 05-02 there
        insert(2, "2024-05-01 10:00:00.000 GMT", "/r/a.wav", "ch1", 1000);
        insert(2, "2024-05-01 20:00:00.000 GMT", "/r/b.wav", "ch1", 2000);
        insert(0, "2024-05-01 21:00:00.000 GMT", "/r/c.wav", "ch2", 3000);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Only the sender flag, time, file, channel id and size vary between rows; host:80 and S1 are
     * what the filtered queries match on.
     */
    private void insert(int isSender, String lockedTime, String file, String chId, int size) {
        ptt.insert(db, isSender, lockedTime, "Channel", "Bob", "00:00:01", "/r", file, "server", chId,
                null, size, lockedTime, "host:80", "S1", 0);
    }

    @Test
    public void historyPagesAreLocalDaysAndReadTheColumnsTheAdapterReads() {
        List<FolderInfo> all = ptt.selectPttFolders(db, null, null, null);
        assertEquals(2, all.size());
        assertEquals("2024-05-01", all.get(0).getFolderNameDefaultGMT());
        assertEquals("2024-05-02", all.get(1).getFolderNameDefaultGMT());
        // Filtering on host:80, ch2 and S1 leaves only the third row, hence one day.
        assertEquals(1, ptt.selectPttFolders(db, "host:80", "ch2", "S1").size());

        Cursor cursor = ptt.selectPttCursor(db, null, "2024-05-02");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Bob", new String(Base64.decode(cursor.getString(4), Base64.DEFAULT)));
        assertEquals("/r/b.wav", cursor.getString(7));
        // The null passed for this field in insert reads back as the text "null", not as SQL NULL.
        assertEquals("null", cursor.getString(10));
        assertEquals(2000, cursor.getInt(11));
        cursor.close();
    }

    @Test
    public void badgesCountUnheardTalksAndStorageCleanupFreesTheOldestFirst() {
        assertEquals(2, ptt.getBadgeCountOnAllChannel(db));
        assertEquals(0, ptt.getBadgeCountOnCurrentChannel(db, "host:80", "ch2", "S1"));
        ptt.updateReadAllPttOnCurrentChannel(db, "host:80", "ch1", "S1");
        assertEquals(0, ptt.getBadgeCountOnAllChannel(db));

        // With sizes 1000, 2000 and 3000 and 1500 asked for, the oldest row alone frees too
        // little, so the two oldest files are listed; only the third row remains, on the second
        // local day, hence one folder.
        assertEquals(Arrays.asList("/r/a.wav", "/r/b.wav"), ptt.deleteList(db, 1500));
        assertEquals(1, ptt.selectPttFolders(db, null, null, null).size());
    }

    @Test
    public void chatKeepsTheChannelIdEncodedAsCommonPopupSelectsItAndHidesSystemLines() {
        ChatDBHelper chat = ChatDBHelper.getInstance(RuntimeEnvironment.getApplication(), 6);
        SQLiteDatabase cdb = chat.getWritableDatabase();
        cdb.delete("chat", null, null);
        chat.insert(cdb, "A", 2, "2024-05-01 20:00:00 GMT", "me", "joined", "server", "ch1", "Channel", "host:80", 1);
        chat.insert(cdb, "A", 0, "2024-05-01 20:01:00 GMT", "Bob", "hi", "server", "ch1", "Channel", "host:80", 0);

        // The channel id is matched in its Base64 form, and isSender IN (0,1) leaves out the line
        // inserted with 2, so only Bob's message is counted.
        Cursor cursor = cdb.rawQuery("SELECT * FROM chat WHERE channelId = ? AND serverAddress = ? AND isSender IN (0,1)",
                new String[]{Base64.encodeToString("ch1".getBytes(), Base64.DEFAULT), "host:80"});
        assertEquals(1, cursor.getCount());
        cursor.close();
        cursor = chat.selectChatCursor(cdb, null, "2024-05-02", false);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("hi", new String(Base64.decode(cursor.getString(5), Base64.DEFAULT)));
        cursor.close();

        assertEquals(1, chat.getBadgeCountOnCurrentChannel(cdb, "host:80", "ch1"));
        chat.updateReadChatCurrentChannel(cdb, "host:80", "ch1");
        assertEquals(0, chat.getBadgeCountOnAllChannel(cdb));
    }
}
