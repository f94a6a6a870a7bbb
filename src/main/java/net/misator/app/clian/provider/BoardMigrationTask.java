/*
 * Runs the board import off the main thread. migrate() reloads the board table from the bundled
 * XML resource when the stored forum version is below 13 or the table is empty, and then records
 * version 13.
 */
package net.misator.app.clian.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;

public class BoardMigrationTask extends AsyncTask<Void, Void, Void> {
	
	private final Context mContext;
	/**
	 * Static, so migration runs at most once per process across task instances. It is set before
	 * the work is done, so a failed import is not retried until the process restarts.
	 */
	static boolean migrated = false;
	
	public BoardMigrationTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		migrate();
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onMigrated(result);
	}

	/**
	 * Hook for subclasses, called on the main thread after migrate() finishes; it does nothing by
	 * default.
	 */
	protected void onMigrated(Void result) {
		
	}

	public void migrate() {
		if(migrated)
			return;
		migrated = true;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean mustImport = false;
		if(pref.getInt("system.forum_version", 0) < 13)
			mustImport = true;
		if(!mustImport) {
			// 테이블 내용이 비어있는지 조사
			AingApplication app = (AingApplication) mContext.getApplicationContext();
			BoardDbHelper helper = app.getProvider();
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT count(*) FROM board", null);
			if(c!=null) {
				c.moveToFirst();
				mustImport = (c.getInt(0)==0);
				c.close();
			} else mustImport = true;
		}
		
		if(mustImport) {
			try {
				BoardXmlImporter importer = new BoardXmlImporter(mContext, R.xml.board);
				importer.importXml(R.xml.board);
				
				// 게시판 업데이트 로그를 남긴다
				pref.edit().putInt("system.forum_version", 13).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
