/*
 * Callback that receives an item's uri together with its new cache status.
 */
package com.garsavio.rhomairama;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus cacheStatus);
}
