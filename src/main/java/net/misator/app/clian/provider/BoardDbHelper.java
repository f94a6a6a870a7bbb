/*
 * Wraps the app's SQLite database: it creates the board list, per-board read state and friends
 * tables, and reads one board's group, title and type into a BoardInfo. Upgrading from version
 * 8192 or lower drops board and board_read before all three tables are recreated, so friends rows
 * are kept. Every statement in onCreate uses IF NOT EXISTS, so rerunning it leaves existing tables
 * in place.
 */
package net.misator.app.clian.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BoardDbHelper extends SQLiteOpenHelper {
	public BoardDbHelper(Context context) {
		super(context, "damedayo.db", null, 16384);
	}
	
	/**
	 * Looks up the board by bo_table. When no row matches, the table name becomes the title, type
	 * is empty and group stays at 0, so the caller always gets a non-null BoardInfo.
	 */
	public BoardInfo loadBoard(String table) {
		SQLiteDatabase db = getReadableDatabase();
		BoardInfo board = new BoardInfo(this);
		Cursor c = db.query("board", new String[] { "bo_group", "bo_title", "bo_type" },
				"bo_table=?", new String[] { table }, null, null, null);
		if(c.moveToFirst()) {
			board.group = c.getInt(0);
			board.title = c.getString(1);
			board.type = c.getString(2);
		} else {
			board.title = table;
			board.type = "";
		}
		c.close();
		db.close();
		return board;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		
		// Board List
		sql = "CREATE TABLE IF NOT EXISTS board ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "bo_category INTEGER NOT NULL,"
				+ "bo_group INTEGER NOT NULL,"
				+ "bo_table TEXT,"
				+ "bo_title TEXT,"
				+ "bo_type TEXT,"
				+ "bo_filter INTEGER NOT NULL"
				+ ")";
		db.execSQL(sql);
		sql = "CREATE INDEX IF NOT EXISTS board_INDEX ON board (bo_category )";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS board_read ("
				+ "br_table TEXT PRIMARY KEY,"
				+ "br_num INTEGER DEFAULT 0,"
				+ "br_time INTEGER DEFAULT 0"
				+ ")";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS friends ("
				+ "fb_id TEXT PRIMARY KEY,"
				+ "fb_nick TEXT,"
				+ "fb_name TEXT,"
				+ "fb_time INTEGER DEFAULT 0"
				+ ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 8192) {
			db.execSQL("DROP TABLE IF EXISTS board");
			db.execSQL("DROP TABLE IF EXISTS board_read");
		}
		
		onCreate(db);
	}

}
