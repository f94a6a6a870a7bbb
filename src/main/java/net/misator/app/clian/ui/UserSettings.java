/*
 * Mutable holder of public setting fields with no logic or defaults of its own: every int stays 0,
 * every float 0 and every boolean false until some caller assigns it.
 */
package net.misator.app.clian.ui;

/**
 * Plain holder of user settings; BaseActivity reads theme, where 1 selects the black style.
 */
public class UserSettings {
    public float fontSize;
    public int refreshInterval;

    public float textScale;

    public int theme;
    public boolean autoRefresh, showImages, fullscreen, showSignature, useDarkTheme;

    public boolean firstRun, changed, hitEnabled;
    public int version;
    /** true ("article.style") keeps the post's own styles; false strips them. */
    public boolean articleStyle;
    /** 1 = internal cache folder, 2 = external ("cache.nick"). */
    public int cacheLocation;
    public int bodyRenderMode;
}
