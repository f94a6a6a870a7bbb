/*
 * Shows a list of boards from the local database and opens, or hands back, the one the user taps.
 * A loader queries one category's rows in the background. The cursor adapter binds each row's
 * group to a color strip and its title to the text. The item listeners turn a row position back
 * into its bo_table. Arguments are read in onCreate, before onActivityCreated starts the loader,
 * so the category is fixed for the life of the fragment.
 */
package net.misator.app.clian.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;
import net.misator.util.AbstractCursorLoader;

/**
 * One MainActivity tab: the boards of one category (table "board", column bo_category).
 * Arguments: "category" ("0", "1" or "2"), "createShortcut" (pick a board for a launcher
 * shortcut instead of opening it) and "hit" (a long click opens the board's hit list).
 * Rows without bo_table are section headers and do nothing.
 */
public class BoardListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SimpleCursorAdapter.ViewBinder {

    /**
     * Reads the boards of one category in the order they were stored.
     */
    static class BoardCursorLoader extends AbstractCursorLoader {
        /**
         * Bound as the query's bo_category parameter.
         */
        private final String category;

        BoardCursorLoader(Context context, String category) {
            super(context);
            this.category = category;
        }

        @Override
        public Cursor loadInBackground() {
            // The application is cast to AingApplication to reach the provider's database.
            final SQLiteDatabase db = ((AingApplication) getContext().getApplicationContext())
                    .getProvider().getReadableDatabase();
            // _id is required by SimpleCursorAdapter. bo_table is read by setViewValue, getTable
            // and the click handlers.
            final Cursor cursor = db.query("board",
                    new String[] { "_id", "bo_group", "bo_title", "bo_table", "bo_type" },
                    "bo_category=?", new String[] { category }, null, null, "_id");
            // Fills the cursor window here, off the UI thread.
            cursor.getCount();
            return cursor;
        }
    }

    private String category;
    private boolean createShortcut;
    private boolean hit;
    private SimpleCursorAdapter adapter;

    public BoardListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            category = args.getString("category");
            createShortcut = args.getBoolean("createShortcut", false);
            hit = args.getBoolean("hit", false);
        }
        // Without arguments or a category, the fragment shows category "0".
        if (category == null)
            category = "0";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_board_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts without a cursor until onLoadFinished supplies one. bo_group goes to the color
        // view and bo_title to the text view.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_board_item, null,
                new String[] { "bo_group", "bo_title" },
                new int[] { R.id.list_item_color, R.id.list_item_text }, 0);
        adapter.setViewBinder(this);

        final ListView listView = (ListView) getView().findViewById(R.id.list_boards);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Loader id 0 is the only loader. initLoader reuses an existing loader after a
        // configuration change, so the query is not rerun then.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Boards seeded from a page's side navigation (BasePageParser) show up on return.
        final Loader<Cursor> loader = getLoaderManager().getLoader(0);
        // Only after a cursor has been delivered, so the first resume does not force a reload
        // alongside the initial load.
        if (loader != null && adapter != null && adapter.getCursor() != null)
            loader.onContentChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new BoardCursorLoader(getActivity(), category);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader closes the cursor it replaces.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the list never reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.list_item_color) {
            // The color view gets the color at index bo_group, and returning true tells the
            // adapter the view is already bound.
            view.setBackgroundColor(AppUtils.getColorFromArray(view.getContext(), cursor.getInt(columnIndex)));
            return true;
        }
        // Section headers (no bo_table) are shown in bold; the text itself is bound by the adapter.
        final boolean header = cursor.isNull(cursor.getColumnIndex("bo_table"));
        ((TextView) view).setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        return false;
    }

    /**
     * Returns the bo_table of the row, or null for a section header.
     */
    private String getTable(int position) {
        // getItem moves the adapter's cursor to the position and returns that cursor. It is null
        // before the first load finishes.
        final Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null)
            return null;
        return cursor.getString(cursor.getColumnIndex("bo_table"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String table = getTable(position);
        if (table == null)
            return;

        final FragmentActivity activity = getActivity();
        final Intent intent = new Intent(activity, TableActivity.class);
        intent.putExtra("bo_table", table);

        if (createShortcut) {
            final Cursor cursor = (Cursor) adapter.getItem(position);
            // An action is required for a shortcut intent.
            intent.setAction(Intent.ACTION_VIEW);

            // The result carries the board intent and the board title as the shortcut name, and
            // finishing hands the result to the caller.
            final Intent result = new Intent();
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, cursor.getString(cursor.getColumnIndex("bo_title")));
            activity.setResult(FragmentActivity.RESULT_OK, result);
            activity.finish();
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long click unhandled, so no hit list opens in shortcut mode
        // or without the hit argument.
        if (!hit || createShortcut)
            return false;
        final String table = getTable(position);
        if (table == null)
            return false;

        final Intent intent = new Intent(getActivity(), HitActivity.class);
        intent.putExtra("bo_table", table);
        startActivity(intent);
        return true;
    }
}
