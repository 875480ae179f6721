/*
 * Holds the SQLite schema as table and column name constants, plus the DDL and seed statements
 * that DatabaseHelper runs when the database is first created. getCreateQueries returns the tables
 * in dependency order, and getDefaultValuesToInsert seeds lookup and settings rows that later code
 * finds by name.
 */
package com.galtario.audition.data;

import java.util.ArrayList;
import java.util.List;

public final class ATKContract {

  private ATKContract() {}

  /**
   * Order matters because session references session_type, and session_edit references edit_type
   * and session, so each referenced table must exist before the table that points to it.
   */
  public static List<String> getCreateQueries() {
    List<String> list = new ArrayList<String>();
    list.add("CREATE TABLE IF NOT EXISTS " +CommonSettings.TABLE_NAME+" ("+
        CommonSettings.COLUMN_SETTING_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
        +CommonSettings.COLUMN_SETTING+" VARCHAR(255), "
        +CommonSettings.COLUMN_VALUE+" VARCHAR(255) "+
        ")");
    list.add("CREATE TABLE IF NOT EXISTS " +SessionType.TABLE_NAME+" (" +
        SessionType.COLUMN_SESSION_TYPE_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,  "+
        SessionType.COLUMN_SESS_TYPE_NAME + " VARCHAR(255) " +
        ");");
    // This column order fixes the cursor indexes DatabaseHelper reads after SELECT *: 0
    // session_id, 1 type_id, 2 file_name, 3 status, 4 session_time, 5 saved_name, so adding or
    // reordering a column shifts those reads.
    list.add("CREATE TABLE IF NOT EXISTS " +Session.TABLE_NAME+" (" +
        Session.COLUMN_SESSION_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        Session.COLUMN_SESS_TYPE+ " INTEGER REFERENCES "+SessionType.TABLE_NAME+"("+SessionType.COLUMN_SESSION_TYPE_ID+"), " +
        Session.COLUMN_FILE_NAME+ " TEXT, " +
        Session.COLUMN_STATUS + " INTEGER, "+
        Session.COLUMN_DATE + " INTEGER, "+
        Session.COLUMN_SAVE_NAME + " TEXT" +
        ");");
    list.add("CREATE TABLE IF NOT EXISTS " +EditType.TABLE_NAME+" (" +
        EditType.COLUMN_EDIT_TYPE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
        EditType.COLUMN_EDIT_TYPE_NAME + " VARCHAR(255)" +
        ");");
    list.add("CREATE TABLE IF NOT EXISTS "+Edit.TABLE_NAME+" (" +
        Edit.COLUMN_EDIT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
        Edit.COLUMN_EDIT_TYPE_ID+ " INTEGER REFERENCES "+EditType.TABLE_NAME+"("+EditType.COLUMN_EDIT_TYPE_ID+"), " +
        Edit.COLUMN_SESSION_ID+ " INTEGER REFERENCES "+Session.TABLE_NAME+ "("+Session.COLUMN_SESSION_ID+"), " +
        Edit.COLUMN_START_TIME+" REAL, " +
        Edit.COLUMN_END_TIME+" REAL, " +
        Edit.COLUMN_EDIT_VAL+" VARCHAR(255)" +
        ");");
    return list;

  }

  /**
   * On a fresh table the autoincrement ids follow insertion order. EDIT gets session type 1 and
   * RECORD gets 2, and TREBLE through TRIM get edit type ids 1 to 9; DatabaseHelper looks these
   * ids up by name, except for the fallback of 1 in createSession.
   */
  public static List<String> getDefaultValuesToInsert() {

    List<String> values = new ArrayList<String>();
    values.add("INSERT INTO "+SessionType.TABLE_NAME+" (`"+SessionType.COLUMN_SESS_TYPE_NAME+"`)  "+
        "VALUES ('"+ SessionType.EDIT +"'), ('"+ SessionType.RECORD+"'); ");

    // These names must match the filter names given to insertFilter and insertFilters, because
    // those map names to edit_type_id through this table; a name not listed here gets no id.
    values.add("INSERT INTO "+EditType.TABLE_NAME+" (`"+EditType.COLUMN_EDIT_TYPE_NAME+"`)  "+
       "VALUES ('TREBLE'), ('BASS'), ('ECHO'), ('VOLUME'), ('PITCH'), ('TEMPO'), ('KARAOKE'), ('NOISE_FILTER'), ('TRIM'); ");

    // Settings rows are created with only their name and a NULL value, because
    // updateCommonSettings only updates rows that already exist; getCommonSetting returns null
    // until a value is written.
    values.add("INSERT INTO "+CommonSettings.TABLE_NAME+" (`"+CommonSettings.COLUMN_SETTING+"`)  "
                +"VALUES('last_folder')");

    values.add("INSERT INTO "+CommonSettings.TABLE_NAME+" (`"+CommonSettings.COLUMN_SETTING+"`)  "
        +"VALUES('last_ignore_count')");
    return values;
  }

  /**
   * Key-value store for app-wide settings, with one row per setting name.
   */
  public static class CommonSettings {
    public static final String TABLE_NAME = "common_settings";
    public static final String COLUMN_SETTING_ID = "setting_id";
    public static final String COLUMN_SETTING = "setting";
    public static final String COLUMN_VALUE = "value";
  }

  /**
   * EDIT and RECORD are the type names seeded into this table and passed to createSession.
   */
  public static class SessionType {
    public static final String TABLE_NAME = "session_type";
    public static final String COLUMN_SESSION_TYPE_ID = "session_type_id";
    public static final String COLUMN_SESS_TYPE_NAME = "type";

    public static final String EDIT = "EDIT";
    public static final String RECORD = "RECORD";
  }

  public static class Session {
    public static final String TABLE_NAME = "session";
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_SESS_TYPE = "type_id";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DATE = "session_time";
    public static final String COLUMN_SAVE_NAME = "saved_name";
  }

  public static class EditType {
    public static final String TABLE_NAME = "edit_type";
    public static final String COLUMN_EDIT_TYPE_ID = "edit_type_id";
    public static final String COLUMN_EDIT_TYPE_NAME = "type";
  }

  /**
   * Each row stores one applied effect for a session, with optional REAL start and end times and
   * the effect value as text.
   */
  public static class Edit {
    public static final String TABLE_NAME = "session_edit";
    public static final String COLUMN_EDIT_ID = "edit_id";
    public static final String COLUMN_EDIT_TYPE_ID = "edit_type_id";
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_EDIT_VAL = "editVal";
  }
}
