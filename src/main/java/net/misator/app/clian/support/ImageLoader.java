/*
 * Shows remote images in ImageViews through three cache levels. displayImage checks a strong LRU
 * memory cache of at most ten bitmaps, then soft references to bitmaps pushed out of it. On a miss
 * it puts an AsyncDrawable holding a new BitmapLoadTask in the view; that task reads the disk
 * cache or downloads and saves to disk, then fills the memory cache. Each displayImage call pushes
 * a clear of both memory caches to 10 seconds later, so they empty once images stop being
 * requested.
 */
package net.misator.app.clian.support;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ImageLoader {
    private final GzipHttpClient httpClient;
    /**
     * Access-ordered LruMap that demotes entries beyond ten into softCache; getCachedBitmap and
     * cacheBitmap lock on this map.
     */
    private final HashMap memoryCache = new LruMap(this, 5, 0.75f, true);
    private final File cacheDir;
    /**
     * new Handler() binds to the looper of the constructing thread, so the loader has to be built
     * on a thread with a looper, normally the UI thread, where the delayed clear then runs.
     */
    private final Handler handler = new Handler();
    private final Runnable clearRunnable = new CacheClearer(this);
    static final ConcurrentHashMap softCache = new ConcurrentHashMap(5);
    
    public ImageLoader(GzipHttpClient client, File dir) {
        httpClient = client;
        cacheDir = dir;
    }
    
    private Bitmap getCachedBitmap(String url) {
        synchronized(memoryCache) {
            // 메모리 상에 캐시된 파일이 있는지 확인한다.
            Bitmap result = (Bitmap)memoryCache.get(url);
            if (result != null) {
                // LRU 방식을 위해서 최근에 사용된 URL의 이미지를 Map의 맨 뒤에 넣는다.
                memoryCache.remove(url);
                memoryCache.put(url, result);
                return result;
            }
        }
        // 메모리가 부족한 경우 SoftReference로 연결되어 있는 이미지도 확인한다.
        SoftReference ref = (SoftReference)softCache.get(url);
        if (ref != null) {
            Bitmap result = (Bitmap)ref.get();
            if (result != null) {
                return result;
            } else {
                // 가비지 컬렉터에 의해 해제된 이미지는 제거한다.
                softCache.remove(url);
            }
        }
        return null;
    }
    
    void cacheBitmap(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized(memoryCache) {
                memoryCache.put(url, bitmap);
            }
        }
    }
    
    /**
     * Returns null for a null view, a view showing anything but an AsyncDrawable, or a task
     * already collected.
     */
    static BitmapLoadTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable)drawable).getTask();
            }
        }
        return null;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startDownload(String url, ImageView view) {
        if (url == null) {
            view.setImageDrawable(null);
            return;
        }
        if (cancelPreviousTask(url, view)) {
            BitmapLoadTask task = new BitmapLoadTask(this, view);
            view.setImageDrawable(new AsyncDrawable(task));
            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets
            // several images load in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                task.execute(url);
            }
        }
    }
    
    /**
     * Returns false when the view already loads this same URL, leaving that task running so no
     * duplicate download starts. Otherwise it cancels any other task and returns true.
     */
    private boolean cancelPreviousTask(String url, ImageView view) {
        BitmapLoadTask task = getBitmapTask(view);
        if (task != null) {
            String taskUrl = task.url;
            if ((taskUrl == null) || (!taskUrl.equals(url))) {
                task.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }
    
    private void scheduleCacheClear() {
        // Removing first keeps a single pending clear, reset to a full 10 seconds on each call.
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, 10 * 1000);
    }
    
    Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        final HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                InputStream ugzStream = null;
                try {
                    final HttpEntity entity = response.getEntity();
                    ugzStream = GzipHttpClient.getUngzippedContent(entity);
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes a pixel instead of 4, so a 100 × 100 image takes 20,000
                    // bytes; it has no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    
                    // Wrapping lets skip() consume the full count BitmapFactory asks for even when
                    // the stream underneath skips less.
                    SkippingInputStream in = new SkippingInputStream(ugzStream);
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                } finally {
                    if (ugzStream != null) { ugzStream.close(); }
                }
            } else {
                // Any status other than 200 aborts the request and returns null, as do the
                // exceptions below.
                getRequest.abort();
            }
        } catch (IOException e) {
            getRequest.abort();
            Log.w("ImageDownloader", "I/O error while retrieving bitmap from " + url, e);
        } catch (IllegalStateException e) {
            getRequest.abort();
            Log.w("ImageDownloader", "Incorrect URL: " + url);
        } catch (Exception e) {
            getRequest.abort();
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + url, e);
        }
        return bitmap;
    }
    
    public Bitmap decodeFromDisk(String url) {
        // 캐시 디렉터리에서 이미지 로드함.
        Bitmap result = null;
        // The cache file name is the text after the last slash with ? and = turned into _, plus
        // .png, so "a/b/pic.jpg?w=1" becomes "pic.jpg_w_1.png". saveToDisk names files the same
        // way, and URLs that end alike share one file.
        url = url.replaceAll("(\\?|=)", "_");
        if (cacheDir != null) {
            File destFile = new File(cacheDir, url.substring(url.lastIndexOf("/") + 1) + ".png");
            if (destFile.canRead()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap diskBitmap = BitmapFactory.decodeFile(destFile.getPath(), options);
                if (diskBitmap != null) {
                    result = diskBitmap;
                } else {
                    // A file that no longer decodes is deleted, so the next load downloads it
                    // again.
                    destFile.delete();
                }
            }
        }
        return result;
    }
    
    public void displayImage(String url, ImageView imageView) {
        scheduleCacheClear();
        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap == null) {
            startDownload(url, imageView);
        } else {
            // 만약 캐시된 이미지가 있다면 이전에 작업을 취소하고 해당 이미지 화면에 표시한다.
            cancelPreviousTask(url, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }
    
    public void saveToDisk(String url, Bitmap bitmap) {
        url = url.replaceAll("(\\?|=)", "_");
        if (cacheDir != null) {
            File destFile = new File(cacheDir, url.substring(url.lastIndexOf("/") + 1) + ".png");
            try {
                // createNewFile returns false when the file exists, so an existing cache file is
                // never rewritten; I/O errors are ignored.
                boolean fileCreated = destFile.createNewFile();
                if (fileCreated) {
                    FileOutputStream fos = new FileOutputStream(destFile);
                    // PNG is lossless, so the quality value 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    public void clearCache() {
        memoryCache.clear();
        softCache.clear();
    }
}
