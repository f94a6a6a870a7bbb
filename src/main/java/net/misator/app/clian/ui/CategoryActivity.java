/*
 * Shows the list passed in by the caller and finishes with the tapped entry. The list is read once
 * in onCreate, and a missing extra gives an empty list, which offers nothing to pick. The same
 * list backs the adapter and the lookup in onItemClick, so a position always names the row that
 * was tapped.
 */
package net.misator.app.clian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.misator.app.clian.R;

/**
 * Lists categories (extra "categories", a string list) and returns the picked one: RESULT_OK with
 * "index" (position in the list) and "category" (its name).
 */
public class CategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/** A list without the board's leading entry: position 0 is category 1, so colours shift by one. */
	static final int MODE_DEFAULT = 0;
	/** A list with the board's leading entry, where position and colour index are the same. */
	static final int MODE_FORM = 1;

	int mode;
	ArrayList<String> categories;

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent result = new Intent();
		result.putExtra("index", position);
		// position indexes categories directly, because the adapter was built on this same list.
		result.putExtra("category", categories.get(position));
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		optionsMenuHelper.setTitle(getString(R.string.compose_category));

		mode = getIntent().getIntExtra("mode", MODE_DEFAULT);
		categories = getIntent().getStringArrayListExtra("categories");
		if (categories == null)
			categories = new ArrayList<String>();

		ListView listView = (ListView) findViewById(R.id.list_category);
		listView.setAdapter(new CategoryAdapter(this, this, R.layout.list_category_item, categories));
		listView.setOnItemClickListener(this);
	}
}
