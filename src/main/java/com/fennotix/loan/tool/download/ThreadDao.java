/*
 * Stores each download's byte ranges in a SQLite table so a download can resume later. init must
 * run before any other call; until then every method logs and returns null, false or -1. Rows are
 * keyed by the dl_id text and thread_id, and each access goes through synchronized static methods
 * sharing one helper.
 */
package com.fennotix.loan.tool.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennotix.loan.tool.Logger;

//DAO(Data Access Object)，一个为数据库或其他持久化机制提供了抽象接口的对象
public class ThreadDao {
	/**
	 * Created by the first init only; later contexts are ignored.
	 */
	private static DatabaseHelper dbHelper;

	public static void init(final Context context){
		if(dbHelper==null)
			dbHelper = new DatabaseHelper(context);
	}
	/**
	 * Returns one download's rows with columns thread_id, start_pos, end_pos and complete_size in
	 * that order, moved to the first row; the caller closes it. distinct makes identical rows
	 * count once.
	 */
	public synchronized static Cursor getThreadInfo(String strID) {
		Logger.logInfo("getThreadInfo() = " + strID);
		if(dbHelper == null){
			Logger.logInfo("getThreadInfo() fail, mDBHelper == null");
			return null;
		}else{
			try {
				SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
				String where = "dl_id=?";
				Cursor cursor = sqLiteDatabase.query(true, "download_thread", new String[] {
						"thread_id", "start_pos", "end_pos", "complete_size" }, where,
						new String[] { strID }, null, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
				}
				return cursor;
			} catch (SQLException e) {
				throw e;
			}
		}
	}

	/**
	 * Returns true only if a row matched; a thread id with no row, such as -1, changes nothing.
	 */
	public synchronized static boolean updateThreadInfo(String strID, int iThreadId, long lCompleteSize) {
		Logger.logInfo("updateThreadInfo() = " + strID + ",thread id = " + iThreadId + ",completeSize = " + lCompleteSize);
		if(dbHelper == null){
			Logger.logInfo("updateThreadInfo() fail, mDBHelper == null");
			return false;
		}
		
		boolean flag = false;
		ContentValues cv = new ContentValues();
		cv.put("complete_size", lCompleteSize);
		try {
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
			// Only the text id is bound; the thread id is an int, so the concatenated clause stays
			// numeric.
			String where = "dl_id=? and thread_id=" + iThreadId;
			int row = sqLiteDatabase.update("download_thread", cv, where, new String[] { strID });
			if (row > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Removes every range of one download; a null or empty id is refused and returns false.
	 */
	public synchronized static boolean deleteThreadInfo(String strID) {
		Logger.logInfo("deleteThreadInfo() = " + strID);
		if(dbHelper == null){
			Logger.logInfo("deleteThreadInfo() fail, mDBHelper == null");
			return false;
		}
		if(strID == null || "".equals(strID)){
			Logger.logInfo("deleteThreadInfo() fail, strID == null || \"\".equals(strID)");
			return false;
		}
		boolean flag = false;
		try {
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
			String where = "dl_id=?";
			int row = sqLiteDatabase.delete("download_thread", where, new String[] { strID });
			if (row > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Returns the new row id, or -1 as SQLiteDatabase.insert does on failure; reserve1 is left
	 * unset.
	 */
	public synchronized static long insertThreadInfo(String strID, String sUrl, ThreadInfo threadInfo)
    {
		Logger.logInfo("insertThreadInfo() = " + strID + ",threadid = " + threadInfo.getThreadId());
        long lR = -1L;
        if(dbHelper == null){
        	Logger.logInfo("insertThreadInfo() fail, mDBHelper == null");
        	return lR;
        }
        ContentValues cv = new ContentValues();
        cv.put("url", sUrl);
        cv.put("thread_id", threadInfo.getThreadId());
        cv.put("start_pos", threadInfo.getStartPos());
        cv.put("end_pos", threadInfo.getEndPos());	
        cv.put("complete_size", threadInfo.getCompleteSize());
        cv.put("dl_id", strID);
        lR = dbHelper.getWritableDatabase().insert("download_thread", null, cv);
        return lR;
    }
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1; raising it runs onUpgrade, which drops the table and so all saved
			// progress.
			super(context, "wuzhouloan.db", null, 1);
		}

		@Override 
		public synchronized void onCreate(SQLiteDatabase db) {
			try { 
				// Positions use the type name long, which SQLite accepts with numeric affinity.
				String sSQLiteCreateTable = "create table if not exists " + "download_thread"
						+ "(_id integer PRIMARY KEY AUTOINCREMENT" 
						+ ", " + "thread_id" + " integer" 
						+ ", " + "start_pos" + " long" 
						+ ", " + "end_pos" + " long"
						+ ", " + "complete_size" + " long" 
						+ ", " + "url" + " text" 
						+ ", " + "dl_id" + " text" 
						+ ", " + "reserve1" + " text" 
						+ ")"; 
				
				db.execSQL(sSQLiteCreateTable);	
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	
		@Override
		public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.logInfo("Upgrading database from version" + oldVersion + "to" + newVersion + ", which will destroy all old data");
			String sDropTable = "DROP TABLE IF EXISTS " + "download_thread";
	        db.execSQL(sDropTable); 
	        onCreate(db);
		}
	}
}
