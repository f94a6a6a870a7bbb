/*
 * An android.view.MenuItem that stores only an id, an order, a title and condensed title, an icon,
 * and the enabled and visible flags. Title and icon resource ids are resolved through the host
 * ActionMenu: the title when it is set, the icon each time it is read. All other MenuItem features
 * are accepted and dropped, or answer with fixed values such as false, 0 or null.
 */
package net.misator.app.clian.support;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class StubMenuItem implements MenuItem {

    private final int itemId;
    private final int order;

    private CharSequence title;
    private CharSequence titleCondensed;
    /**
     * iconDrawable and iconRes are kept mutually exclusive: each setIcon overload clears the other
     * field.
     */
    private Drawable iconDrawable;
    private int iconRes = 0;

    private boolean enabled = true;
    private boolean visible = true;

    /**
     * The host supplies the Context for title strings and the Resources for icon drawables.
     */
    private ActionMenu host;

    public StubMenuItem(ActionMenu host, int itemId, int order, CharSequence title) {
        this.host = host;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }


    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getGroupId() {
        return 0;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int titleRes) {
        // The string is looked up once, here, and stored as a plain CharSequence.
        return setTitle(host.getContext().getString(titleRes));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        this.titleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title when no condensed title has been set.
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        iconRes = 0;
        this.iconDrawable = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        this.iconDrawable = null;
        this.iconRes = iconRes;
        return this;
    }

    @Override
    public Drawable getIcon() {
        // A drawable set directly wins. Otherwise a resource id is loaded from the host's
        // resources on every call, and with neither set the result is null.
        return iconDrawable != null ? iconDrawable : iconRes != 0 ? host.getResources().getDrawable(iconRes) : null;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        // The intent is discarded, so getIntent always returns null.
        return this;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Checkable state is not stored, so isCheckable and isChecked always report false.
        return this;
    }

    @Override
    public boolean isCheckable() {
        return false;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        return this;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        // The listener is dropped, so this item never calls it.
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        // Action views are not kept, so getActionView returns null and the expand and collapse
        // calls report false.
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        // Returns null rather than this item, so calls can't be chained after it.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener onActionExpandListener) {
        // Returns null rather than this item, and the listener is never stored or called.
        return null;
    }
}
