package com.galnevel.PathAwayPro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * A folder as the system's folder picker hands it out (a document tree): each document made in
 * it is a file under root, named as the app names it.
 */
public class PickedFolder extends ContentProvider {
	static final String AUTHORITY = "com.galnevel.PathAwayPro.test.documents";
	static File root;

	/** Serves folder as the picked folder; returns its tree uri. */
	static Uri serve(File folder) {
		folder.mkdirs();
		root = folder;
		Robolectric.buildContentProvider(PickedFolder.class).create(AUTHORITY);
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
	}

	/** DocumentsContract.createDocument: the parent's uri and the new document's name come in, its uri goes back. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri parent = extras.getParcelable("uri");	// DocumentsContract.EXTRA_URI
		Bundle out = new Bundle();
		out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
