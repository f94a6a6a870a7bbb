package net.misator.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base loader that caches the last Cursor it delivered and owns its closing. Subclasses supply
 * loadInBackground, and the loader closes cursors that are replaced, canceled or left after a
 * reset.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;
    
    public AbstractCursorLoader(Context context) {
        super(context);
    }
    
    public void deliverResult(Cursor data) {
        // After a reset nothing will own the result, so it is closed at once.
        if (isReset()) {
            if (data != null)  {
                data.close();
            }
            return;
        }
        
        Cursor oldData = cursor;
        cursor = data;
        
        if (isStarted()) {
            super.deliverResult(data);
        } 
        
        // The old cursor is closed only after the new one is delivered, and never when it is the
        // same object, so clients don't keep a closed cursor.
        if (oldData != null && oldData != data && !oldData.isClosed()) {
            oldData.close();
        }
    }
    
    public abstract Cursor loadInBackground();
    
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }
    
    protected void onReset() {
        super.onReset();
        onStopLoading();
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            
        }
        cursor = null;
    }
    
    protected void onStartLoading() {
        if (cursor != null) { 
            deliverResult(cursor);
        }
        // Reuses the cached cursor but reloads when content changed or nothing is cached yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        } 
    }
    
    protected void onStopLoading() {
        cancelLoad(); 
    }
}
