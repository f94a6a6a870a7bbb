package net.misator.app.clian.ui;

/**
 * Plain holder of user settings; BaseActivity reads theme, where 1 selects the black style.
 */
public class Callback {
    public int fontSize;
    public int refreshInterval;

    public float textScale;

    public int theme;
    public boolean autoRefresh, showImages, fullscreen, showSignature, useDarkTheme;
}
