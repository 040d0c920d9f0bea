/*
 * The contract AudioCacheMap implements: per-address reads and writes of status, value, downloaded
 * flag and file path, plus naming of cache files. Every call is keyed by the full address string.
 */
package com.garsavio.rhomairama;

/**
 * The audio cache: a CacheItem for each address, and the folder that holds the downloaded files.
 * Setting anything on an address that has no item yet adds one.
 */
public interface AudioCacheStore {
    /**
     * In AudioCacheMap, an unknown address gives CacheItem.empty() and is not added.
     */
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setStatusListener(StatusListener statusListener);

    void setItemValue(String uri, int value);

    void setItemValueStatus(String uri, int value, CacheItem.CacheStatus cacheStatus);

    void setStatus(String uri, CacheItem.CacheStatus cacheStatus);

    void setFilePath(String uri, String path);

    void setItemFlag(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getLocalName(String uri);

    String generatePath(String uri);
}
