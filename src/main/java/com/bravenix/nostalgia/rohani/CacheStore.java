/*
 * Declares the cache operations, most of them keyed by uri. setItemStatus instead finds items by
 * their file path, and the listener hears each status change.
 */
package com.bravenix.nostalgia.rohani;

// The audio cache as AudioCacheService offers it and as AudioCacheMap holds it.
public interface CacheStore {

	interface CacheListener {
		/**
		 * In AudioCacheMap, this is called once per item changed by setStatus or setItemStatus.
		 */
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	CacheItem getItem(String uri);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	void setItemStatus(String path, int duration, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	void setFilePath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	boolean contains(String uri);

	boolean isCached(String uri);

	CacheItem.Status getStatus(String uri);

	String getFilePath(String uri);

	String getTempPath(String uri);

	String createFilePath(String uri);
}
