/*
 * Checks the SQLite bridge on a small database in the hrumhrom folder: which file names open,
 * which statements answer, how blobs and nulls come back, and what a closed instance does. setUp
 * creates the database before each test, and the tests then work through the string ID that open
 * returns.
 */
package com.obnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SQLite: files outside the folder, statements that are not queries, blobs and closing. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTest {

	/**
	 * Two rows: 'a' with the blob 0xff 0x00, and 'b' with a null blob.
	 */
	private static void create(File file) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE t (name TEXT, data BLOB)");
		db.execSQL("INSERT INTO t VALUES (?, ?)", new Object[] { "a", new byte[] { (byte) 0xff, 0 } });
		db.execSQL("INSERT INTO t VALUES ('b', NULL)");
		db.close();
	}

	@Before
	public void setUp() {
		new AppHost();
		create(new File(Environment.getExternalStorageDirectory(), "hrumhrom/t.sqlite"));
	}

	@Test
	public void filesOutsideTheFolderOrMissingAreRefused() {
		// The file exists one level up, so the refusal comes from the path and not from the file
		// being absent.
		create(new File(Environment.getExternalStorageDirectory(), "outside.sqlite"));
		assertNull(SQLite.open("../outside.sqlite", null));
		assertNull(SQLite.open("missing.sqlite", null));
		assertNotNull(SQLite.open("t.sqlite", null));
	}

	@Test
	public void statementsThatAreNotQueriesAnswerNothing() throws Exception {
		String id = SQLite.open("t.sqlite", null);
		assertNull(SQLite.exec(id, "DELETE FROM t", false));
		assertNull(SQLite.open("t.sqlite", "UPDATE t SET name = 'c'"));
		// Both rows are still there after the DELETE and the UPDATE, so neither changed the table;
		// lowercase SQL and a trailing semicolon still count as a query.
		assertEquals(2, SQLite.exec(id, "select name from t;", false).length());
		JSONArray pragma = SQLite.exec(id, "pragma user_version", false);
		// Each row is an array of objects that name the column and hold its value.
		assertEquals("user_version", pragma.getJSONArray(0).getJSONObject(0).getString("column"));
		assertEquals("[]", SQLite.exec(id, "SELECT * FROM t WHERE name = 'z'", false).toString());
	}

	@Test
	public void blobsComeAsBase64AndNullsWithoutAValue() throws Exception {
		String id = SQLite.open("t.sqlite", null);
		JSONArray rows = SQLite.exec(id, "SELECT data FROM t ORDER BY name", true);
		// With true, blobs come back as a data URL; the bytes ff 00 encode to /wA=, and the
		// expected text ends in a newline.
		assertEquals("data:application/octeat-stream;base64,/wA=\n", rows.getJSONArray(0).getJSONObject(0).getString("value"));
		assertFalse(rows.getJSONArray(1).getJSONObject(0).has("value"));
		// getData gives a stream of the blob, whose first byte reads as 255; a null blob gives
		// null.
		assertEquals(0xff, SQLite.getData(id, "SELECT data FROM t WHERE name = 'a'").read());
		assertNull(SQLite.getData(id, "SELECT data FROM t WHERE name = 'b'"));
	}

	@Test
	public void closingEndsTheInstance() {
		String id = SQLite.open("t.sqlite", null);
		assertTrue(SQLite.close(id));
		// A second close finds no instance, and after that exec and getData answer null.
		assertFalse(SQLite.close(id));
		assertNull(SQLite.exec(id, "SELECT 1", false));
		assertNull(SQLite.getData(id, "SELECT data FROM t"));
	}
}
