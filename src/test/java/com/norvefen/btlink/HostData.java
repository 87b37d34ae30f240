/*
 * Serves several provider authorities from one in-memory SQLite database, with one instance
 * registered under each authority by the tests' setup. The authority picks the table: sms and
 * call_log map to tables of the same name, and com.android.contacts maps to contacts. Queries and
 * inserts reach the database, while getType, delete and update do nothing.
 */
package com.norvefen.btlink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's own data that Robolectric has no providers for: SMS inbox (authority sms), call log
 * (call_log) and contacts' phone lookup (com.android.contacts), in one in-memory database.
 */
public class HostData extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Passing null to SQLiteDatabase.create gives a database held only in memory, so each
		// provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (address TEXT, person TEXT, date INTEGER, read INTEGER, status INTEGER, type INTEGER, body TEXT)");
		db.execSQL("CREATE TABLE call_log (number TEXT, type INTEGER, duration INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE contacts (number TEXT, display_name TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getAuthority().equals("com.android.contacts") ? "contacts" : uri.getAuthority();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (table(uri).equals("contacts")) {
			// Contacts lookups ignore the caller's selection and sort order. The URI's last path
			// segment is matched exactly against number, so a URI ending in /0101234 finds only
			// rows whose number is 0101234.
			return db.query("contacts", projection, "number = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db.insert(table(uri), null, values);
		// The given URI comes back unchanged, with no row id appended.
		return uri;
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
