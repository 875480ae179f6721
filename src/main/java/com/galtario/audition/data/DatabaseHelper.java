/*
 * Opens the app's SQLite database through one shared helper and wraps the queries for sessions,
 * their edits and common settings. The constructor opens a writable connection at once, so the
 * framework runs onConfigure and then onCreate or onUpgrade before any query runs, and every query
 * uses that one connection. Sessions move through status values: createSession first demotes any
 * current session to incomplete, updateSession sets the final status and save name, and
 * getCurrentSession falls back to the newest complete session when none is current.
 */
package com.galtario.audition.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

  public static final String DB_NAME = "ATK.db";
  public static final int VERSION = 2;

  private static DatabaseHelper dbHelper;

  /**
   * The first caller's Context builds the only instance; later calls return that instance whatever
   * Context they pass.
   */
  public static DatabaseHelper getInstance(Context context) {
    if(dbHelper == null) {
      dbHelper = new DatabaseHelper(context);
    }
    return dbHelper;
  }

  private DatabaseHelper(Context context) {
    super(context, DB_NAME, null, VERSION);
    init();
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    // This runs on every open, before onCreate or onUpgrade, so the REFERENCES clauses are
    // enforced for every statement.
    db.setForeignKeyConstraintsEnabled(true);
  }

  /**
   * Opens a connection only when the field is null, so after close() a caller must call init()
   * again before any query method.
   */
  public DatabaseHelper init() {
    if(writeDb == null)
      writeDb = getWritableDatabase();
    return this;
  }

  private SQLiteDatabase writeDb;

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    // Any failing statement is printed and swallowed, which skips the remaining create and seed
    // statements while the database still opens.
    try {
      List<String> queries = ATKContract.getCreateQueries();
      for(String query : queries) {
        sqLiteDatabase.execSQL(query);
      }
      List<String> values = ATKContract.getDefaultValuesToInsert();
      for(String value : values)
      sqLiteDatabase.execSQL(value);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    Log.i("DBManager", "New version upgrade " + oldVersion +" to " +newVersion);
    // Upgrading from version 1 deletes edits before sessions, because with foreign keys on,
    // deleting sessions that edits still reference would fail. It then adds the last_ignore_count
    // row that version 2 seeds.
    if(oldVersion < 2) {
      sqLiteDatabase.execSQL("DELETE FROM " + ATKContract.Edit.TABLE_NAME);
      sqLiteDatabase.execSQL("DELETE FROM " + ATKContract.Session.TABLE_NAME);
      sqLiteDatabase.execSQL("INSERT INTO " + ATKContract.CommonSettings.TABLE_NAME + " (`"
          + ATKContract.CommonSettings.COLUMN_SETTING + "`)  "
          + "VALUES('last_ignore_count')");
    }
  }

  @Override
  public void close() {
    if(writeDb != null)
      writeDb.close();
    super.close();
    // Nulling the field lets a later init() open a fresh connection.
    writeDb = null;
  }

  public Long createSession(String type, String fileName) {
    // Demoting every current session first leaves the new row as the only one with current status.
    clearAllCurrentSessions();
    String[] columns = new String[] {ATKContract.SessionType.COLUMN_SESSION_TYPE_ID,
                      ATKContract.SessionType.COLUMN_SESS_TYPE_NAME};

    String[] values = new String[] {type};
    Cursor cursor = writeDb.query(ATKContract.SessionType.TABLE_NAME, columns,
        ATKContract.SessionType.COLUMN_SESS_TYPE_NAME + "=?",values, null, null, null);
    // If the type name is not found, the type id falls back to 1, which is EDIT on a freshly
    // seeded table; if several rows match, the last one read wins.
    int typeId = 1;
    while (cursor.moveToNext()) {
      typeId = cursor.getInt(0);
    }
    cursor.close();
    ContentValues contentValues = new ContentValues();
    contentValues.put(ATKContract.Session.COLUMN_SESS_TYPE, typeId);
    contentValues.put(ATKContract.Session.COLUMN_FILE_NAME, fileName);
    contentValues.put(ATKContract.Session.COLUMN_STATUS, AuditionSession.STATUS_CURRENT);
    contentValues.put(ATKContract.Session.COLUMN_DATE, System.currentTimeMillis());
    // SQLiteDatabase.insert returns the new row id, or -1 on error.
    Long id = writeDb.insert(ATKContract.Session.TABLE_NAME, null, contentValues);
    return id;

  }

  /**
   * A session id of 0 means no session, so nothing is written. The edit_type rows are read into a
   * name-to-id map (column 1 holds the name, column 0 the id), so each effect key becomes its
   * edit_type_id; a key that is not in the table stores a null id.
   */
  public void insertFilters(HashMap<String, String> filters, Integer sessionId) {
    if(sessionId == 0)
      return;
    HashMap<String, Integer> filterToIdMap = new HashMap<String, Integer>();
    Cursor cursor = writeDb.rawQuery("select * from "+ ATKContract.EditType.TABLE_NAME,null);
    while (cursor.moveToNext()) {
      filterToIdMap.put(cursor.getString(1), cursor.getInt(0));
    }
    cursor.close();

    for(String effect : filters.keySet()) {

      ContentValues values = new ContentValues();
      values.put(ATKContract.Edit.COLUMN_EDIT_TYPE_ID, filterToIdMap.get(effect));
      values.put(ATKContract.Edit.COLUMN_EDIT_VAL, filters.get(effect));
      values.put(ATKContract.Edit.COLUMN_SESSION_ID, sessionId);
      writeDb.insert(ATKContract.Edit.TABLE_NAME, null, values);
    }
  }

  public void insertFilter(Filter filter, Integer sessionId) {
    if(sessionId == 0)
      return;

    HashMap<String, Integer> filterToIdMap = new HashMap<String, Integer>();
    Cursor cursor = writeDb.rawQuery("select * from "+ ATKContract.EditType.TABLE_NAME,null);
    while (cursor.moveToNext()) {
      filterToIdMap.put(cursor.getString(1), cursor.getInt(0));
    }
    cursor.close();

    ContentValues values = new ContentValues();
      values.put(ATKContract.Edit.COLUMN_EDIT_TYPE_ID, filterToIdMap.get(filter.getName()));
      values.put(ATKContract.Edit.COLUMN_EDIT_VAL, filter.getValue());
      values.put(ATKContract.Edit.COLUMN_SESSION_ID, sessionId);
      // When neither point is set, both time columns stay NULL.
      if(filter.getStartPoint() != null || filter.getEndPoint() != null) {
        values.put(ATKContract.Edit.COLUMN_START_TIME, filter.getStartPoint());
        values.put(ATKContract.Edit.COLUMN_END_TIME, filter.getEndPoint());
      }
      writeDb.insert(ATKContract.Edit.TABLE_NAME, null, values);
  }

  public void updateSession(Integer sessionId, String saveFile, Integer status) {
    if(sessionId == 0)
      return;

    ContentValues values = new ContentValues();
    values.put(ATKContract.Session.COLUMN_SAVE_NAME, saveFile);
    values.put(ATKContract.Session.COLUMN_STATUS, status);
    String[] whereValues = new String[] { sessionId + ""};
    writeDb.update(ATKContract.Session.TABLE_NAME, values, ATKContract.Session.COLUMN_SESSION_ID
                    +" =?", whereValues);
  }

  /**
   * Only rows that already exist are updated, so a setting name that was never seeded is silently
   * not stored.
   */
  public void updateCommonSettings(String setting, String value) {
    ContentValues values = new ContentValues();
    values.put(ATKContract.CommonSettings.COLUMN_VALUE, value);
    String[] whereValues = new String[] { setting};
    writeDb.update(ATKContract.CommonSettings.TABLE_NAME, values,
        ATKContract.CommonSettings.COLUMN_SETTING+"=?",whereValues);
  }

  public String getCommonSetting(String setting) {
    String[] whereValues = new String[] { setting };
    Cursor cursor = writeDb.rawQuery("SELECT "+
        ATKContract.CommonSettings.COLUMN_VALUE+" from "+ATKContract.CommonSettings.TABLE_NAME
          + " where " + ATKContract.CommonSettings.COLUMN_SETTING+"=?", whereValues);
    String value = null;
    // If several rows share the name, the last one read wins; the result is null when no row
    // matches or no value was ever set.
    while (cursor.moveToNext()) {
      value = cursor.getString(0);
    }
    cursor.close();
    return value;

  }

  public AuditionSession getCurrentSession() {
    String[] whereValues = {String.valueOf(AuditionSession.STATUS_CURRENT)};
    Cursor cursor = writeDb.rawQuery("SELECT * FROM "+ATKContract.Session.TABLE_NAME +
                      " where "+ATKContract.Session.COLUMN_STATUS+"=?",whereValues);
    AuditionSession session = null;
    // More than one current session is treated as inconsistent: all are demoted to incomplete, and
    // an empty AuditionSession is returned instead of null.
    if(cursor.getCount() > 1) {
      cursor.close();
      clearAllCurrentSessions();
      return new AuditionSession();
    }
    while (cursor.moveToNext()) {
      session = new AuditionSession();
      session.setSessionId(cursor.getInt(0));
      // type_id is an INTEGER column, so getString returns the type id as text, e.g. "1", not the
      // type name.
      session.setSessionType(cursor.getString(1));
      session.setFileName(cursor.getString(2));
      // column 5 is saved_name; column 3 is status
      session.setSaveFileName(cursor.getString(5));
      session.setStartTime(cursor.getLong(4));
    }
    cursor.close();
    if(session == null) {
      Log.i("AUDITION", "No current session found, using last one");
      // The result can still be null when no complete session exists either.
      session = getLastSession();
    }
    return session;
  }

  private AuditionSession getLastSession() {
    String[] whereValues = {String.valueOf(AuditionSession.STATUS_COMPLETE)};
    // The highest session_id is taken as the newest, since ids autoincrement.
    Cursor cursor = writeDb.rawQuery("SELECT * FROM "+ATKContract.Session.TABLE_NAME +
        " where "+ATKContract.Session.COLUMN_STATUS+"=? ORDER BY " +
        ATKContract.Session.COLUMN_SESSION_ID+" DESC LIMIT 1",whereValues);
    AuditionSession session = null;
    while (cursor.moveToNext()) {
      session = new AuditionSession();
      session.setSessionId(cursor.getInt(0));
      session.setSessionType(cursor.getString(1));
      session.setFileName(cursor.getString(2));
      session.setSaveFileName(cursor.getString(5));
      session.setStartTime(cursor.getLong(4));
    }
    cursor.close();
    return session;
  }

  public int getSessionCount() {
    Cursor cursor = writeDb.rawQuery("SELECT COUNT(*) FROM "+ATKContract.Session.TABLE_NAME,null);
    int count = 0;
    while (cursor.moveToNext()) {
      count = cursor.getInt(0);
    }
    cursor.close();
    return count;
  }

  /**
   * Every row with current status becomes incomplete; the status values are inlined as numbers
   * rather than bound.
   */
  public void clearAllCurrentSessions() {
    String query = "UPDATE "+ ATKContract.Session.TABLE_NAME +
                  " SET "+ATKContract.Session.COLUMN_STATUS +"="+AuditionSession.STATUS_INCOMPLETE
                  + " WHERE "+ATKContract.Session.COLUMN_STATUS+"="+AuditionSession.STATUS_CURRENT;
    writeDb.execSQL(query);
  }
}
