/*
 * Opens read-only SQLite files found under the "hrumhrom" folder on external storage and keeps
 * each open instance in a static registry keyed by a random UUID string. Callers use the static
 * open, exec, getData and close methods with that id, in that order; close removes the instance
 * from the registry. exec returns rows as a JSON array of arrays of {column, value} objects, while
 * getData returns the first column of the first row as a byte stream. A null return signals
 * failure throughout.
 */
package com.obnenor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLite {
	private static Vector<SQLite> _instances = new Vector<SQLite>();
	
	private String _id = null;
	private SQLiteDatabase _db = null;
	
	SQLite(String sqlite_file) {
		File sdcard = Environment.getExternalStorageDirectory();
		File sqlite_dir = new File(sdcard, "hrumhrom");
		File loc = new File(sqlite_dir, sqlite_file);
		if (isInsideDir(sqlite_dir, loc) && loc.exists()) {
			try { _db = SQLiteDatabase.openDatabase(loc.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY); }
			catch (Exception e) {
				return;
			}
			_id = UUID.randomUUID().toString();
			_instances.add(this);
			try { if (execOnInstance("PRAGMA journal_mode = OFF;", false) == null) { closeInstance(); } }
			catch (Exception e) {
				closeInstance();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so "../x.db" resolves outside the folder
	 * and is rejected. The appended separator stops a sibling folder such as "hrumhromX" from
	 * passing the prefix test.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	// Более внутренняя реализация работы с sqlite...
	public JSONArray execOnInstance(String sql, Boolean base64result) {
		// Returns null once closeInstance has cleared the fields.
		if (_id == null || _db == null) { return null; }
		sql = sql.trim();
		if (sql.endsWith(";")) { sql = sql.substring(0, sql.length() - 1); }
		if (sql.startsWith("select") || sql.startsWith("SELECT") || sql.startsWith("pragma") || sql.startsWith("PRAGMA")) { }
		else {
			try { _db.execSQL(sql); }
			catch (Exception e) { return null; }
			return new JSONArray();
		}
		JSONArray result = new JSONArray();
		Cursor dbCur;
		try { dbCur = _db.rawQuery(sql, new String[] { }); }
		catch (Exception e) { return null; }
		int rc = 0;
		int count = dbCur.getCount();
		// Each of the count rows becomes one inner array, and moveToNext advances the cursor after
		// every row.
		if(count > 0 && dbCur.moveToFirst()) { 
	        for (rc = 0; rc < count; rc++) { 
	        	//Iterate the results
	    		JSONArray raw = new JSONArray();
				int columncount = dbCur.getColumnCount();
				for (int j = 0; j < columncount; j++) {
					String data = null;
					String column = null;
					try { column = dbCur.getColumnName(j); }
					catch (Exception e) {}
					// In base64 mode every column is read as a blob and wrapped in a data URI
					// string, and a null blob leaves the value null.
					if (base64result) {
						byte[] blob = null;
						try { blob = dbCur.getBlob(j); }
						catch (Exception e) {}
						if (blob != null) {
							String b64data = null;
							try { b64data = Base64.encodeToString(blob, Base64.DEFAULT); }
							catch (Exception e) {}
							if (b64data != null) { data = "data:application/octeat-stream;base64," + b64data; }
						}
					} else {
						try { data = dbCur.getString(j); }
						catch (Exception e) {}
					}
					// все данные извлечены из таблицы, теперь заполним объект...
					JSONObject field = new JSONObject();
					try {
						field.put("column", column);
						// With Android's org.json, putting a null value removes the key, so a null
						// cell yields an object with only "column".
						field.put("value", data);
					} catch (Exception e) {}
					raw.put(field);
				}
				dbCur.moveToNext();
				result.put(raw);
	        } 
		}
		dbCur.close();
		return result;
	}
	
	// Более внутрення реализация работы с sqlite для получения бинарных данных...
	public InputStream getDataOnInstance(String sql) {
		// Unlike execOnInstance, the SQL here is neither trimmed nor classified. A null return
		// covers no rows, a query error and a null first cell, and the cursor is closed on every
		// path.
		if (_id == null || _db == null) { return null; }
		Cursor dbCur;
		try { dbCur = _db.rawQuery(sql, new String[] { }); }
		catch (Exception e) { return null; }
		int count = dbCur.getCount();
		if(count > 0 && dbCur.moveToFirst()) {
			int columncount = dbCur.getColumnCount();
			if (columncount > 0) {
				byte[] blob = null;
				try { blob = dbCur.getBlob(0); }
				catch (Exception e) {dbCur.close(); return null;}
				if (blob != null) { dbCur.close(); return new ByteArrayInputStream(blob); }
			}
		}
		dbCur.close();
		return null;
	}
	
	/**
	 * Returns false on a second call, because the fields are already cleared.
	 */
	public Boolean closeInstance() {
		if (_id == null || _db == null) { return false; }
		_db.close();
		_id = null; _db = null;
		_instances.remove(this);
		return true;
	}
	
	// Определение уникального идентификатора текущего экземпляра
	public String getID() { return _id; }
	
	// Определение уи по индентификатору...
	private static SQLite _getInstanceById(String id) {
		// Linear search over the registry; an id that is not found, or a null id, yields null.
		SQLite instance = null;
		for (int i = 0; i < _instances.size(); i++) { 
			SQLite test_instance = _instances.get(i);
			String test_id = test_instance.getID();
			if (test_id.equals(id)) { instance =  test_instance; break; }
		}
		return instance;
	}
	 
	// internal реализация открытия базы данных на пустой sql...
	public static String open(String sqlite_file, String sql) {
		// Returns the new id, or null if opening failed or the optional initial SQL failed; in
		// that case the instance is closed first.
		SQLite instance = new SQLite(sqlite_file);
		if (instance.getID() != null) { 
			if (sql != null) {
				if (instance.execOnInstance(sql, false) == null) { close(instance.getID()); return null; }
			}
			return instance.getID();
		}
		return null;
	}
	
	// Оболочка сверху sqlite...
	public static JSONArray exec(String sql_id, String sql, Boolean blob) {
		SQLite instance = _getInstanceById(sql_id);
		if (instance == null) { return null; }
		return instance.execOnInstance(sql, blob);
	}
	
	public static InputStream getData(String sql_id, String sql) {
		SQLite instance = _getInstanceById(sql_id);
		if (instance == null) { return null; }
		return instance.getDataOnInstance(sql);
	}
	
	// Оболочка сверху sqlite...
	public static Boolean close(String sql_id) {
		SQLite instance = _getInstanceById(sql_id);
		if (instance == null) { return false; }
		if (instance.closeInstance() != true) { return false; }
		return true;
	}
}
