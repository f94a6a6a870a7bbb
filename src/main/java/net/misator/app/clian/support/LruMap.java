/*
 * Access-ordered LinkedHashMap behind ImageLoader's memory cache. Past ten entries, the least
 * recently used bitmap leaves the map and moves to ImageLoader.softCache under a SoftReference, so
 * the eleventh insert demotes the oldest one.
 */
package net.misator.app.clian.support;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap {
    final ImageLoader imageLoader;

    LruMap(ImageLoader imageLoader, int capacity, float loadFactor,
            boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
        this.imageLoader = imageLoader;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // 최대 10개의 이미지를 캐시함.
        if(size() > 10) {
            // 10개가 넘으면 SoftReference로 캐시해서 GC에 의해 사라질 수 있도록 한다.
            ImageLoader.softCache.put(eldest.getKey(), new SoftReference(eldest.getValue()));
            return true;
        }
        return false;
    }
}
