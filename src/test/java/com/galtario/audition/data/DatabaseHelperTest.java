/*
 * Tests DatabaseHelper on a new SQLite database for each test. setUp drops the singleton and keeps
 * the writable database, so tests can read tables and change rows with plain SQL. The tests cover
 * the seeded rows, how the current session is chosen, stored edits and the upgrade from version
 * one.
 */
package com.galtario.audition.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtario.audition.TestAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;
    private SQLiteDatabase sql;

    @Before
    public void setUp() throws Exception {
        // Without this, getInstance would hand back the helper of an earlier test's application.
        TestAudio.resetDatabase();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        sql = db.getWritableDatabase();
    }

    @Test
    public void seedRowsAndCommonSettings() {
        // The ids follow the seeding order: EDIT is 1, RECORD is 2, and edit types run from TREBLE
        // 1 to TRIM 9.
        assertEquals(Arrays.asList("1 EDIT", "2 RECORD"), rows("SELECT * FROM session_type"));
        assertEquals(Arrays.asList("1 TREBLE", "2 BASS", "3 ECHO", "4 VOLUME", "5 PITCH", "6 TEMPO",
                "7 KARAOKE", "8 NOISE_FILTER", "9 TRIM"), rows("SELECT * FROM edit_type"));
        // Both seeded settings start with a NULL value, which rows prints as "null".
        assertEquals(Arrays.asList("last_folder null", "last_ignore_count null"),
                rows("SELECT setting, value FROM common_settings"));

        // Only seeded settings are stored.
        db.updateCommonSettings("unseeded", "x");
        // The update changes no row when the setting was not seeded, so the lookup finds nothing.
        assertNull(db.getCommonSetting("unseeded"));
    }

    @Test
    public void currentSessionLifecycle() {
        assertNull(db.getCurrentSession());

        int first = db.createSession("EDIT", "/a.mp3").intValue();
        int second = db.createSession("RECORD", "/b.wav").intValue();
        // Creating the second session demotes the first: the newest has status 1, the earlier one
        // 2.
        assertEquals(Arrays.asList(first + " 2", second + " 1"), rows("SELECT session_id, status FROM session"));
        AuditionSession current = db.getCurrentSession();
        // The session type comes back as its id, "2" for RECORD, not as the name passed to
        // createSession.
        assertEquals(Arrays.asList(second + "", "2", "/b.wav"),
                Arrays.asList(current.getSessionId() + "", current.getSessionType(), current.getFileName()));

        // No current row: the completed session with the highest id, whatever was updated last.
        db.updateSession(second, "/saved.mp3", AuditionSession.STATUS_COMPLETE);
        db.updateSession(first, null, AuditionSession.STATUS_COMPLETE);
        current = db.getCurrentSession();
        assertEquals(Arrays.asList(second + "", "/b.wav", "/saved.mp3"),
                Arrays.asList(current.getSessionId() + "", current.getFileName(), current.getSaveFileName()));

        // Several current rows: all demoted, and an empty session (no fallback), which
        // updateSession ignores as SaveActivity passes it on.
        sql.execSQL("UPDATE session SET status = 1");
        // The empty session's id matches no row, so this update writes nothing and both rows keep
        // the status 2 the lookup gave them.
        db.updateSession(db.getCurrentSession().getSessionId(), "/x.mp3", AuditionSession.STATUS_COMPLETE);
        assertEquals(Arrays.asList(first + " 2", second + " 2"), rows("SELECT session_id, status FROM session"));
    }

    @Test
    public void editsWithAndWithoutTimes() {
        int session = db.createSession("EDIT", "/a.mp3").intValue();
        HashMap<String, String> filters = new HashMap<>();
        filters.put("ECHO", "40");
        // Each edit name is stored as its type id: ECHO 3, VOLUME 4, TRIM 9.
        db.insertFilters(filters, session);
        db.insertFilter(new Filter("VOLUME", "2.0", null, null), session);
        db.insertFilter(new Filter("TRIM", null, 1.5, 4.5), session);
        // Foreign keys are on: an edit of a session that does not exist is refused.
        db.insertFilter(new Filter("BASS", "3.0", null, null), session + 1);

        // Only the three edits of the real session are stored; the time columns stay null unless a
        // Filter gives them, and the TRIM row has no value.
        assertEquals(Arrays.asList("3 " + session + " null null 40", "4 " + session + " null null 2.0",
                "9 " + session + " 1.5 4.5 null"),
                rows("SELECT edit_type_id, session_id, start_time, end_time, editVal FROM session_edit"));
    }

    @Test
    public void upgradeFromVersionOneDropsSessionsAndSeedsIgnoreCount() {
        int session = db.createSession("EDIT", "/a.mp3").intValue();
        db.insertFilter(new Filter("BASS", "3.0", null, null), session);
        // Version 1 had no last_ignore_count row.
        sql.execSQL("DELETE FROM common_settings WHERE setting = 'last_ignore_count'");

        db.onUpgrade(sql, 1, 2);

        // The inner query counts session rows and the outer one session_edit rows, so "0 0" means
        // both tables are empty.
        assertEquals(Arrays.asList("0 0"), rows("SELECT (SELECT COUNT(*) FROM session), COUNT(*) FROM session_edit"));
        // This update works only because the upgrade seeded last_ignore_count again; an unseeded
        // setting is ignored, as the first test shows.
        db.updateCommonSettings("last_ignore_count", "3");
        assertEquals("3", db.getCommonSetting("last_ignore_count"));
    }

    /** Each row as its columns joined by spaces, in rowid order. */
    private List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = sql.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString gives null for a NULL column, and StringBuilder appends it as
                    // "null".
                    row.append(i > 0 ? " " : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
