/*
 * Applies single-column updates to a content Uri through a ContentResolver, selecting rows with a
 * where clause that each subclass builds from an id. If an update matches no row, it is tried once
 * more with wherePersistant.
 */
package se.elvavia.android.helpers.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public abstract class Updater {
	protected Context context;
	protected ContentResolver contentResolver;
	protected Uri uri;
	protected String where;
	protected String[] whereArgs;
	
	
	protected String wherePersistant;

	public Updater(Context context, String id, Uri uri) {
		this.context = context;
		
		contentResolver = context.getContentResolver();
		this.uri = uri;
		
		// This runs inside the base constructor, before any subclass field initializers, so
		// setupWhereForId can only rely on its id argument and the fields set above.
		setupWhereForId(id);
	}
	
	public abstract void setupWhereForId(String id);
	
	protected void updateContent(ContentValues values) {
		int ret = contentResolver.update(uri, values, where, whereArgs);
		// The retry reuses whereArgs, so where and wherePersistant must have the same number of
		// placeholders.
		if (ret == 0) {
			contentResolver.update(uri, values, wherePersistant, whereArgs);
		}
	}

	protected void updateText(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		updateContent(values);
	}
	
	protected void updateLong(String column, Long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		updateContent(values);
	}
}
