/*
 * Stores every recorded event as a SQLite row. As a scheduler task, it uploads the oldest rows in
 * one signed post. init must run before record, which uses the helper; execute simply returns
 * until then. Rows are read in _id order, wrapped with the app ID, channel and SDK version, and
 * posted to the current event URL. After a 200 response, every row up to the last _id sent is
 * deleted.
 */
package com.zennora.analytics.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennora.analytics.AnalyticsSettings;
import com.zennora.analytics.SafeTask;
import com.zennora.analytics.ServerUrls;
import com.zennora.analytics.WkAnalyticsAgent;
import com.zennora.analytics.report.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stores events in SQLite until an upload is accepted. As a scheduler task it sends the oldest
 * batch.
 */
public class EventCollector extends SafeTask {
  private static EventCollector instance = new EventCollector();
  /**
   * With 250 stored rows and successful uploads, three runs clear the table: 100, then 100, then
   * 50.
   */
  private static final int UPLOAD_BATCH = 100;
  private volatile SQLiteOpenHelper helper;

  public static EventCollector getInstance() {
    return instance;
  }

  public void init(Context context) {
    helper = new SQLiteOpenHelper(context, "zennora_events.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each row a rising _id. The upload relies on it both to read rows in
        // order and to delete only what it sent.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, "
            + "params TEXT, session TEXT, time INTEGER, state TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
  }

  /**
   * params may be null; it is stored as a JSON object.
   */
  public void record(
      String id, Map<String, String> params, String sessionId, long timestamp, String deviceState) {
    ContentValues values = new ContentValues();
    values.put("id", id);
    // A null map is stored as SQL NULL, and the upload turns it back into a JSON null.
    values.put("params", params == null ? null : new JSONObject(params).toString());
    values.put("session", sessionId);
    values.put("time", timestamp);
    values.put("state", deviceState);
    helper.getWritableDatabase().insert("events", null, values);
  }

  /**
   * Rows are deleted only when the server accepted them, so a failed upload is retried next run.
   */
  @Override
  public void execute() {
    if (!AnalyticsSettings.uploadEnabled || helper == null) {
      return;
    }
    try {
      JSONArray events = new JSONArray();
      // Stays -1 when the table is empty, so nothing is posted.
      long lastId = -1;
      try (Cursor cursor = helper.getReadableDatabase().query("events", null, null, null, null,
          null, "_id", String.valueOf(UPLOAD_BATCH))) {
        while (cursor.moveToNext()) {
          lastId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          String params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
          events.put(new JSONObject()
              .put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")))
              .put("params", params == null ? null : new JSONObject(params))
              .put("session", cursor.getString(cursor.getColumnIndexOrThrow("session")))
              .put("time", cursor.getLong(cursor.getColumnIndexOrThrow("time")))
              .put("state", cursor.getString(cursor.getColumnIndexOrThrow("state"))));
        }
      }
      if (lastId < 0) {
        return;
      }
      ComponentInitializer initializer = ComponentInitializer.getInstance();
      JSONObject payload = new JSONObject()
          .put("appId", initializer.getAppId())
          .put("channel", ChannelManager.getChannel())
          .put("sdk", WkAnalyticsAgent.sdkVersion())
          .put("events", events);
      if (initializer.post(ServerUrls.getEventUrl(), ServerUrls.getCurrentEventCode(),
          payload.toString())) {
        // Deleting by _id <= lastId instead of by count removes only rows that were read. For
        // example, with a batch that ended at _id 100, a row inserted as 101 during the post stays
        // for the next run.
        helper.getWritableDatabase().delete("events", "_id <= ?",
            new String[] {String.valueOf(lastId)});
      }
    } catch (JSONException e) {
      // A row whose params can't be parsed stops this run without deleting anything.
      ErrorLogger.report(e);
    }
  }
}
