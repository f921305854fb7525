/*
 * Holds a ContentResolver, a target Uri and a row id so subclasses can send changes to the
 * contacts provider as batch operations. updateText builds one update that selects the row by _id
 * and writes one column. updateContent applies a list the caller has built. Both call applyBatch
 * on the contacts authority, so failures come back as RemoteException or
 * OperationApplicationException.
 */
package se.elvavia.android.helpers.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

public abstract class BatchUpdater {
	protected ContentResolver contentResolver;
	protected Uri uri;
	protected String id;
	
	public BatchUpdater(Context context, String id, Uri uri) {
		contentResolver = context.getContentResolver();
		
		this.uri = uri;
		this.id = id;
	}
	
	protected void updateContent(ArrayList<ContentProviderOperation> ops) throws RemoteException, OperationApplicationException {
		contentResolver.applyBatch("com.android.contacts", ops);
	}
	
	protected void updateText(String column, String value) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
        ops.add(ContentProviderOperation.newUpdate(uri).withSelection("_id=?", new String[]{String.valueOf(id)}).withValue(column, value).build());
		contentResolver.applyBatch("com.android.contacts", ops);
	}
}
