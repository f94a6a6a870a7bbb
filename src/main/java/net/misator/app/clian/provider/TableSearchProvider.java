/*
 * Feeds the platform search box with suggestion rows; insert, update and delete are unsupported.
 * query takes the search text from the last URI path segment and builds an in-memory cursor.
 * Non-empty text gives one row per search mode, and empty text gives two author-ID rows for the
 * logged-in user. Shortcut URIs return no cursor.
 */
package net.misator.app.clian.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import net.misator.app.clian.R;
import net.misator.app.clian.support.LoginManager;

public class TableSearchProvider extends ContentProvider {
	public static String AUTHORITY = "net.misator.app.clian.table_search";
	/**
	 * getType and query share codes 0 (suggestion queries) and 1 (shortcut requests); any other
	 * URI throws IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = createUriMatcher();
	
	private static final String[] suggestionColumns = new String[] {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_ICON_1,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};
	/**
	 * Each label's index becomes the leading digits of its row's intent data, so reordering the
	 * labels changes the data each row carries.
	 */
	String[] suggestionLabels = {
			"제목 검색",
			"제목 및 내용 검색",
			"작성자명으로 검색",
			"작성자ID로 검색",
			"작성자명으로 댓글도 검색",
			"작성자ID로 댓글도 검색",
		};
	
	/**
	 * Row id counter, reset to 0 by query so that ids run 0, 1, 2 and onward within one cursor.
	 */
	private int mID = 0;
	
	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		String res = null;
		
		switch(uriMatcher.match(uri)) {
		case 0: res = SearchManager.SUGGEST_MIME_TYPE; break;
		case 1: res = SearchManager.SHORTCUT_MIME_TYPE; break;
		default: throw new IllegalArgumentException();
		}
		
		return res;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result;
		String query;
		
		// The URI alone carries the query; any selection, selection arguments or sort order is
		// rejected.
		if(!TextUtils.isEmpty(selection))
			throw new IllegalArgumentException();
		if(selectionArgs!=null && selectionArgs.length!=0)
			throw new IllegalArgumentException();
		if(!TextUtils.isEmpty(sortOrder))
			throw new IllegalArgumentException();

		query = null;
		// A bare search_suggest_query URI has one segment and leaves query null, while
		// search_suggest_query/abc yields abc.
		if(uri.getPathSegments().size()>1)
			query = uri.getLastPathSegment();
		
		mID=0;
		switch(uriMatcher.match(uri)) {
		case 0: result = querySuggestions(query, projection); break;
		case 1: result = queryShortcuts(query, projection); break;
		default: throw new IllegalArgumentException();
		}
		
		return result;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2,
			String[] arg3) {
		throw new UnsupportedOperationException();
	}
	
	private Cursor querySuggestions(String query, String[] projection) {
		MatrixCursor result = new MatrixCursor(suggestionColumns);
		if(query!=null) query=query.trim();
		// Blank input with no logged-in user returns a null cursor. Otherwise labels 3 and 5 are
		// offered for the user's own ID, so ID user1 gives data 3user1 and 5user1.
		if(TextUtils.isEmpty(query)) {
			String userId = LoginManager.userId;
			if(TextUtils.isEmpty(userId))
				result = null;
			else {
				int[] types = {3, 5};
				for(int i : types)
					result.addRow(new Object[] { mID++, R.drawable.ic_action_id, userId, suggestionLabels[i], i+userId });
			}
		} else {
			int iconType=0;
			for(int i=0,l=suggestionLabels.length;i<l;i++) {
				switch(i) {
				case 0: iconType = R.drawable.ic_action_search; break;
				case 1: iconType = R.drawable.ic_action_search; break;
				case 2: iconType = R.drawable.ic_action_user; break;
				case 3: iconType = R.drawable.ic_action_id; break;
				case 4: iconType = R.drawable.ic_action_user; break;
				case 5: iconType = R.drawable.ic_action_id; break;
				}
				// The intent data is the mode index followed by the trimmed text, so query " abc "
				// gives 0abc through 5abc.
				result.addRow(new Object[] { mID++, iconType, query, suggestionLabels[i], i+query });
			}
		}
		return result;
	}
	
	private Cursor queryShortcuts(String query, String[] projection) {
		return null;
	}
	
	private static UriMatcher createUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		matcher.addURI(AUTHORITY, "search_suggest_query", 0);
		matcher.addURI(AUTHORITY, "search_suggest_query/*", 0);
		matcher.addURI(AUTHORITY, "search_suggest_shortcut", 1);
		matcher.addURI(AUTHORITY, "search_suggest_shortcut/*", 1);
		
		return matcher;
	}
}
