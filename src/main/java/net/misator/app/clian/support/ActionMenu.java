/*
 * Collects menu items in a list so menu code can run without a framework menu. add creates
 * StubMenuItem entries that keep a reference to this menu. findItem and removeItem search by item
 * id. The group methods act only on group 0, the group every item is treated as. getItem and size
 * index the list in insertion order.
 */
package net.misator.app.clian.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain Menu that a MenuInflater can fill and a popup can show: an ordered list of
 * StubMenuItem, kept in the order of insertion. Sub menus are not supported; shortcuts and intent
 * options do nothing.
 */
public class ActionMenu implements Menu {
    private final Context context;
    private final ArrayList<StubMenuItem> items = new ArrayList<StubMenuItem>();

    public ActionMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Uses id 0 and order 0, so items added this way share id 0, and findItem(0) returns the
        // first of them.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // groupId is dropped. order is handed to the item, but the list keeps insertion order, so
        // an item added with order 5 before one with order 1 still comes first.
        StubMenuItem item = new StubMenuItem(this, itemId, order, title);
        items.add(item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        // The string is resolved here, so the item stores the text rather than the resource id.
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Every sub menu call throws, so any caller that adds a sub menu gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Adds no items and reports 0 added.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Only the first item with this id is removed; later items with the same id stay.
        MenuItem item = findItem(id);
        if (item != null)
            items.remove(item);
    }

    /**
     * Every item is in group 0, so group operations apply to all items or none.
     */
    @Override
    public void removeGroup(int groupId) {
        if (groupId == 0)
            items.clear();
    }

    @Override
    public void clear() {
        items.clear();
    }

    /**
     * Checkable state is not tracked, so this does nothing.
     */
    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        if (group == 0) {
            for (StubMenuItem item : items)
                item.setVisible(visible);
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        if (group == 0) {
            for (StubMenuItem item : items)
                item.setEnabled(enabled);
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // An empty menu returns false.
        for (StubMenuItem item : items) {
            if (item.isVisible())
                return true;
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (StubMenuItem item : items) {
            if (item.getItemId() == id)
                return item;
        }
        // Returns null when no item has the id.
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
        return items.get(index);
    }

    /**
     * No view is shown, so there is nothing to close.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcuts are never matched.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
