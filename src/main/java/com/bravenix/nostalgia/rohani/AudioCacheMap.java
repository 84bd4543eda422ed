/*
 * Keeps the audio cache items keyed by uri. A setter creates an item on its first write, and a
 * read of an unknown uri gets a fresh empty item. Status changes go to the single registered
 * listener. writeToParcel flattens the map into a Parcel and the private Parcel constructor
 * rebuilds it, which lets AudioCacheSaver and AudioCacheLoader keep it in a private file, so both
 * sides must keep the same field order.
 */
package com.bravenix.nostalgia.rohani;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// The audio cache: its items kept by uri. The parcel carries every item, not the listener.
public class AudioCacheMap implements CacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();
	// FileDownloader writes to the file path with this suffix before renaming it.
	static final String TEMP_SUFFIX = ".tmp";

	/**
	 * LinkedHashMap keeps insertion order, so a save and load round trip gives the items back in
	 * the same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap(){
	}

	/**
	 * Reads the layout that writeToParcel writes: a count, then for each item the uri, filePath,
	 * duration, progress, status name and a 0/1 downloaded flag. Items with the same uri collapse
	 * to the last one read.
	 */
	private AudioCacheMap(Parcel in){
		final int count = in.readInt();
		for(int i = 0; i < count; i++){
			final CacheItem item = new CacheItem();
			item.uri = in.readString();
			item.filePath = in.readString();
			item.duration = in.readInt();
			item.progress = in.readInt();
			item.status = CacheItem.Status.valueOf(in.readString());
			item.downloaded = in.readInt() != 0;
			this.items.put(item.uri, item);
		}
	}

	/**
	 * Finds or creates the item for uri, so setStatus, setFilePath and setDownloaded add an entry
	 * for an unknown uri, while setProgress does not.
	 */
	private CacheItem item(String uri){
		CacheItem item = this.items.get(uri);
		if(item == null){
			item = new CacheItem();
			item.uri = uri;
			this.items.put(uri, item);
		}
		return item;
	}

	private void notifyListener(String uri, CacheItem.Status status){
		if(this.listener != null){
			this.listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public final CacheItem getItem(String uri){
		final CacheItem item = this.items.get(uri);
		// An unknown uri gets a new CacheItem on each call, so changes made to the returned object
		// are not kept in the map.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath(){
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bravenix.nostalgia.rohani/cache/audio").getPath();
	}

	@Override
	public final void setListener(CacheListener listener){
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress){
		final CacheItem item = this.items.get(uri);
		if(item != null){
			item.progress = progress;
		}
	}

	@Override
	public final void setItemStatus(String path, int duration, CacheItem.Status status){
		// Matches by file path rather than uri. Every item that shares the path gets the duration
		// and status, and each item's uri is reported to the listener.
		for(CacheItem item : this.items.values()){
			if(item.filePath.equals(path)){
				item.duration = duration;
				item.status = status;
				notifyListener(item.uri, status);
			}
		}
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status){
		item(uri).status = status;
		notifyListener(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String path){
		item(uri).filePath = path;
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded){
		item(uri).downloaded = downloaded;
	}

	@Override
	public final boolean contains(String uri){
		return this.items.containsKey(uri);
	}

	@Override
	public final boolean isCached(String uri){
		// An unknown uri reads through the empty item, so this getter and the ones below give
		// false, NONE or an empty path.
		return getItem(uri).downloaded;
	}

	@Override
	public final CacheItem.Status getStatus(String uri){
		return getItem(uri).status;
	}

	@Override
	public final String getFilePath(String uri){
		return getItem(uri).filePath;
	}

	@Override
	public final String getTempPath(String uri){
		// For an unknown uri the file path is empty, so the result is just the suffix.
		return getFilePath(uri) + TEMP_SUFFIX;
	}

	@Override
	public final String createFilePath(String uri){
		// The name comes from the whole uri, and the extension from its last path segment.
		final String name = Uri.parse(uri).getLastPathSegment();
		final int dot = (name != null) ? name.lastIndexOf('.') : -1;
		final String extension = (dot >= 0) ? name.substring(dot) : "";
		final String hash = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirPath(), hash + extension).getPath();
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){
		out.writeInt(this.items.size());
		for(CacheItem item : this.items.values()){
			out.writeString(item.uri);
			out.writeString(item.filePath);
			out.writeInt(item.duration);
			out.writeInt(item.progress);
			// The status is stored by name, so reordering the Status constants keeps saved files
			// readable, while renaming one makes the load end in ERROR.
			out.writeString(item.status.name());
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>(){
		@Override
		public AudioCacheMap createFromParcel(Parcel in){
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size){
			return new AudioCacheMap[size];
		}
	};
}
