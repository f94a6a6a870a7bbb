/*
 * Builds one board-table row by mapping each argument to its bo_ column; the XML importer inserts
 * these rows.
 */
package net.misator.app.clian.provider;

import android.content.ContentValues;

public class BoardValues {
	public static ContentValues create(int category, int group, String table, String title, String type, String filter) {
		ContentValues values = new ContentValues();
		values.put("bo_category", category);
		values.put("bo_group", group);
		values.put("bo_table", table);
		values.put("bo_title", title);
		values.put("bo_type", type);
		values.put("bo_filter", filter);
		
		return values;
	}
}
