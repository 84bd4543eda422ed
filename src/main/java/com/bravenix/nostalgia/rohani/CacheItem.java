/*
 * Holds one cache entry's public, mutable fields. The strings start as empty rather than null, and
 * empty() returns a new default item on every call.
 */
package com.bravenix.nostalgia.rohani;

// One audio item of the cache.
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public String uri = "";
	public String filePath = "";
	public int duration;
	public int progress;
	public Status status = Status.NONE;
	public boolean downloaded;

	public static final CacheItem empty(){
		return new CacheItem();
	}
}
