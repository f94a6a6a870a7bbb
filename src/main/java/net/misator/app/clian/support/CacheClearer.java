/*
 * Runnable that ImageLoader posts on its Handler so both bitmap caches get emptied later.
 */
package net.misator.app.clian.support;

class CacheClearer implements Runnable {
    final ImageLoader imageLoader;
    
    CacheClearer(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
    
    public void run() {
        imageLoader.clearCache();
    }
};
