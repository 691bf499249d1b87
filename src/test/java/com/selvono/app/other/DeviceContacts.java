/*
 * An in-memory ContentProvider that keeps each inserted data row and answers any query with one
 * (display_name, data1) row for each pairing of a phone row with a name row of the same
 * raw_contact_id. Updates and deletes change nothing and report zero rows.
 */
package com.selvono.app.other;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider, as the host has it (Robolectric ships none): raw contacts, their
 * name and phone data rows, and the phone list that joins them.
 */
public class DeviceContacts extends ContentProvider {
	private final List<ContentValues> data = new ArrayList<ContentValues>();
	/**
	 * Counter for raw-contact ids; the first raw-contact insert gets id 1.
	 */
	private long rawIds;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A raw-contact insert stores nothing and only hands out the next id.
		if (uri.getPath().startsWith("/raw_contacts")) {
			return ContentUris.withAppendedId(uri, ++rawIds);
		}
		data.add(new ContentValues(values));
		// The id is the list size after the add, so the first data row gets 1.
		return ContentUris.withAppendedId(uri, data.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// The uri, projection, selection, arguments and sort order are all ignored.
		MatrixCursor c = new MatrixCursor(new String[] { "display_name", "data1" });
		for (ContentValues phone : data) {
			if ("vnd.android.cursor.item/phone_v2".equals(phone.getAsString("mimetype"))) {
				for (ContentValues name : data) {
					if ("vnd.android.cursor.item/name".equals(name.getAsString("mimetype"))
							&& name.getAsLong("raw_contact_id").equals(phone.getAsLong("raw_contact_id"))) {
						c.addRow(new Object[] { name.getAsString("data1"), phone.getAsString("data1") });
					}
				}
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
