/*
 * Loads one URL's bitmap off the UI thread for one ImageView. doInBackground tries the disk cache
 * first, then the network, and saves a fresh download to disk. onPostExecute puts the result in
 * the memory cache and shows it with a 250 ms fade-in, but only if the view still holds this
 * task's AsyncDrawable.
 */
package net.misator.app.clian.support;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
    final ImageLoader imageLoader;
    private final WeakReference imageViewRef;
    /**
     * Set in doInBackground, so it stays null until the task starts; cancelPreviousTask treats
     * such a task as loading a different URL and cancels it.
     */
    String url;
    
    public BitmapLoadTask(ImageLoader loader, ImageView imageView) {
        super();
        imageLoader = loader;
        imageViewRef = new WeakReference(imageView);
    }
    
    protected void showBitmap(Bitmap bitmap) {
        // A cancelled result is replaced by null, which cacheBitmap ignores.
        if (isCancelled()) {
            bitmap = null;
        }
        imageLoader.cacheBitmap(url, bitmap);
        if (imageViewRef != null) {
            ImageView imageView = (ImageView) imageViewRef.get();
            // 만약 displayImage에서 이전 작업이 취소되지 않은 경우 여기서 이전 이미지가
            // 표시될 가능성이 있으므로 task가 일치하는지 한번더 비교해준다.
            if (this == ImageLoader.getBitmapTask(imageView)) {
                Animation ani = new AlphaAnimation(0.0f, 1.0f);
                ani.setDuration(250);
                imageView.setAnimation(ani);
                imageView.setImageBitmap(bitmap);
            }
        }
    }
    
    protected Bitmap loadBitmap(String... params) {
        url = params[0];
        Bitmap resultBitmap = imageLoader.decodeFromDisk(url);
        if (resultBitmap == null) {
            resultBitmap = imageLoader.downloadBitmap(url);
            if (resultBitmap != null) {
                imageLoader.saveToDisk(url, resultBitmap);
            }
        }
        return resultBitmap;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }
}
