/*
 * One SQLiteOpenHelper per process backs all the static calls, and each call reaches the writable
 * database through db(). JSON goes in through values(), which copies only the listed columns, and
 * comes out through rowToJson. Session and friend rows share get, save and delete. get hides rows
 * with isDelete = 1, delete only sets that flag, and getDirtyRows and storeSynced carry the dirty
 * rows through a sync.
 */
package com.kd128.driftbottle.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's messages, bottles, sessions and friends. Sessions and friends changed
 * locally carry dirty = 1 until a sync has sent them.
 */
public class ChatDatabase extends SQLiteOpenHelper {
	private static ChatDatabase instance;
	/**
	 * Column names as written in SQL; "from" and "to" are quoted because they are SQL keywords,
	 * and values() strips the quotes to find the JSON key.
	 */
	static final String[] MESSAGE = { "\"from\"", "\"to\"", "_id", "fun", "msg_t", "msg_c", "bottle_id", "ct", "it", "readed", "sended" };
	static final String[] BOTTLE = { "_id", "ct", "throwed_by", "picked_by", "picked_time", "avatar", "name", "country_code", "address", "msg_t", "msg_c", "unread_count", "sended", "versionCode" };
	static final String[] FRIEND = { "_id", "ct", "ut", "lut", "avatar", "name", "country_code", "address", "mark", "isDelete", "dirty" };
	/**
	 * SESSION is FRIEND plus unread_count and versionCode, matching the two tables onCreate builds
	 * from one shared column list.
	 */
	static final String[] SESSION = { "_id", "ct", "ut", "lut", "avatar", "name", "country_code", "address", "mark", "isDelete", "dirty", "unread_count", "versionCode" };

	private ChatDatabase(Context context, String name) {
		super(context, name, null, 1);
	}

	/** Opens the database of the user stored in Preferences at the first access. */
	public static synchronized ChatDatabase getInstance(Context context) {
		// The file name is fixed at first open, so another user's database is only opened after
		// closeInstance has dropped this instance.
		if (instance == null)
			instance = new ChatDatabase(context.getApplicationContext(), "chat_" + Preferences.getInstance().getUserId() + ".db");
		return instance;
	}

	/**
	 * Closes and forgets the helper, so the next getInstance opens the file named after whatever
	 * user id Preferences then holds.
	 */
	public static synchronized void closeInstance() {
		if (instance != null)
			instance.close();
		instance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table message (\"from\" text, \"to\" text, _id text primary key, fun text, msg_t text, msg_c text, bottle_id text, ct integer, it integer, readed integer default 0, sended integer default 0)");
		db.execSQL("create table bottle (_id text primary key, ct integer, throwed_by text, picked_by text, picked_time integer, avatar text, name text, country_code text, address text, msg_t text, msg_c text, unread_count integer default 0, sended integer default 0, versionCode integer)");
		String people = "(_id text primary key, ct integer, ut integer, lut integer, avatar text, name text, country_code text, address text, mark integer default 0, isDelete integer default 0, dirty integer default 0";
		db.execSQL("create table friend " + people + ")");
		db.execSQL("create table session " + people + ", unread_count integer default 0, versionCode integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Copies each listed column whose JSON key is present and not JSON null, as text. Absent keys
	 * stay out, so an update with these values leaves those columns unchanged. SQLite's integer
	 * affinity stores numeric text in integer columns as integers.
	 */
	static ContentValues values(JSONObject jo, String[] cols) {
		ContentValues cv = new ContentValues();
		for (String col : cols) {
			Object v = jo.opt(col.replace("\"", ""));
			if (v != null && v != JSONObject.NULL)
				cv.put(col, v.toString());
		}
		return cv;
	}

	/**
	 * Integer cells become longs and null cells are left out. Any other type is read as a string.
	 */
	static JSONObject rowToJson(Cursor c) {
		JSONObject jo = new JSONObject();
		try {
			for (int i = 0; i < c.getColumnCount(); i++) {
				int type = c.getType(i);
				if (type == Cursor.FIELD_TYPE_INTEGER)
					jo.put(c.getColumnName(i), c.getLong(i));
				else if (type != Cursor.FIELD_TYPE_NULL)
					jo.put(c.getColumnName(i), c.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	static SQLiteDatabase db(Context context) {
		return getInstance(context).getWritableDatabase();
	}

	public static void saveMessage(Context context, JSONObject jo) {
		ContentValues cv = values(jo, MESSAGE);
		// The it column is set to the current time only when the message brings no value for it.
		if (!cv.containsKey("it"))
			cv.put("it", System.currentTimeMillis());
		// CONFLICT_REPLACE on the _id primary key makes a message saved again overwrite its
		// earlier row instead of adding a duplicate.
		db(context).insertWithOnConflict("message", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A location's content is stored as JSON text and read back as a JSONObject. */
	public static JSONObject messageFromCursor(Cursor c) throws JSONException {
		JSONObject jo = rowToJson(c);
		// Only location content is parsed back into an object; text that is not valid JSON throws
		// JSONException to the caller.
		if ("location".equals(jo.optString("msg_t")))
			jo.put("msg_c", new JSONObject(jo.optString("msg_c")));
		return jo;
	}

	public static void markMessagesRead(Context context, String friendId) {
		SQLiteDatabase db = db(context);
		// Clears both the per-message flag for that sender and the session's counter, so
		// getTotalUnreadCount drops by that session's count.
		db.execSQL("update message set readed = 1 where \"from\" = ?", new Object[] { friendId });
		db.execSQL("update session set unread_count = 0 where _id = ?", new Object[] { friendId });
	}

	public static void updateMessageSended(Context context, String id, int sended) {
		db(context).execSQL("update message set sended = ? where _id = ?", new Object[] { sended, id });
	}

	public static void saveBottle(Context context, JSONObject bottle) {
		db(context).insertWithOnConflict("bottle", null, values(bottle, BOTTLE), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void deleteBottle(Context context, String id) {
		db(context).delete("bottle", "_id = ?", new String[] { id });
	}

	public static void updateBottleSended(Context context, String id, int sended) {
		db(context).execSQL("update bottle set sended = ? where _id = ?", new Object[] { sended, id });
	}

	/** The server's bottle_pick: the bottle shows its picker from now on. */
	public static void updateBottlePicked(Context context, JSONObject pick) {
		// picked_time is the local clock when this runs. Missing fields become "" or 0 through
		// optString and optLong. An unknown bottle_id changes no row.
		db(context).execSQL("update bottle set picked_by = ?, picked_time = ?, avatar = ?, name = ?, country_code = ?, address = ?, versionCode = ? where _id = ?",
				new Object[] { pick.optString("picked_by"), System.currentTimeMillis(), pick.optString("avatar"), pick.optString("name"),
						pick.optString("country_code"), pick.optString("address"), pick.optLong("versionCode"), pick.optString("bottle_id") });
	}

	static JSONObject get(Context context, String table, String id) {
		// Rows with isDelete = 1 read as absent (null), though they stay in the table. The table
		// name is concatenated, so only the fixed names "session" and "friend" are passed in.
		Cursor c = db(context).rawQuery("select * from " + table + " where _id = ? and isDelete = 0", new String[] { id });
		JSONObject jo = c.moveToNext() ? rowToJson(c) : null;
		c.close();
		return jo;
	}

	/** Updates the given fields of the row (inserting it when missing); a local save undeletes it and marks it dirty. */
	static void save(Context context, String table, JSONObject jo, boolean local) {
		// Any table other than "session" gets the friend columns.
		ContentValues cv = values(jo, "session".equals(table) ? SESSION : FRIEND);
		long now = System.currentTimeMillis();
		// A local save revives a deleted row, queues it for the next sync and sets ut. A save from
		// storeSynced only marks the row clean.
		if (local) {
			cv.put("isDelete", 0);
			cv.put("dirty", 1);
			cv.put("ut", now);
		} else
			cv.put("dirty", 0);
		SQLiteDatabase db = db(context);
		// An update is tried first, and an insert happens only when no row has this _id. For
		// example, the first local save of a new session inserts it with ct and lut at now. A
		// later save changes only the given fields.
		if (db.update(table, cv, "_id = ?", new String[] { jo.optString("_id") }) == 0) {
			if (!cv.containsKey("ct"))
				cv.put("ct", now);
			if (!cv.containsKey("lut"))
				cv.put("lut", now);
			db.insert(table, null, cv);
		}
	}

	static void delete(Context context, String table, String id) {
		// The row is kept with isDelete = 1 and dirty = 1, so getDirtyRows sends the deletion with
		// the next sync.
		db(context).execSQL("update " + table + " set isDelete = 1, dirty = 1, ut = ? where _id = ?", new Object[] { System.currentTimeMillis(), id });
	}

	public static JSONObject getSession(Context context, String id) {
		return get(context, "session", id);
	}

	public static void saveSession(Context context, JSONObject session) {
		save(context, "session", session, true);
	}

	public static void deleteSession(Context context, String id) {
		delete(context, "session", id);
	}

	public static void updateSessionUnread(Context context, String id) {
		// Adds one per call; when no session row has this id, nothing changes.
		db(context).execSQL("update session set unread_count = unread_count + 1 where _id = ?", new Object[] { id });
	}

	public static int getTotalUnreadCount(Context context) {
		// Deleted sessions are left out of the total.
		Cursor c = db(context).rawQuery("select sum(unread_count) from session where isDelete = 0", null);
		int count = c.moveToNext() ? c.getInt(0) : 0;
		c.close();
		return count;
	}

	public static JSONObject getFriend(Context context, String id) {
		return get(context, "friend", id);
	}

	public static void saveFriend(Context context, JSONObject friend) {
		save(context, "friend", friend, true);
	}

	public static void deleteFriend(Context context, String id) {
		delete(context, "friend", id);
	}

	/** The rows of "session" or "friend" that a sync has to send. */
	public static JSONArray getDirtyRows(Context context, String table) {
		JSONArray list = new JSONArray();
		// Soft-deleted rows are dirty too, so deletions are sent as well.
		Cursor c = db(context).rawQuery("select * from " + table + " where dirty = 1", null);
		while (c.moveToNext())
			list.put(rowToJson(c));
		c.close();
		return list;
	}

	/** After a sync: the sent rows are clean, and the server's rows are stored (keeping the local unread counts). */
	public static void storeSynced(Context context, String table, JSONArray sent, JSONArray rows) {
		// Each sent row is marked clean by its _id before the server's rows are written.
		for (int i = 0; i < sent.length(); i++)
			db(context).execSQL("update " + table + " set dirty = 0 where _id = ?", new Object[] { sent.optJSONObject(i).optString("_id") });
		// A null answer list stores nothing.
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			// Without unread_count, values() leaves that column out, so an existing row keeps its
			// local count. A newly inserted row starts at the column default of 0.
			row.remove("unread_count");
			save(context, table, row, false);
		}
	}
}
