/*
 * Rebuilds an AudioCacheMap from a private file on the IntentService worker thread. It reads the
 * whole file into a byte array, unmarshalls the bytes into a Parcel and lets AudioCacheMap.CREATOR
 * read the items back. The result goes out as a LOADED broadcast carrying the map and the file
 * name, or as an ERROR broadcast carrying only the file name.
 */
package com.bravenix.nostalgia.rohani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

// Reads the map that AudioCacheSaver wrote to the app's private file FILENAME.
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
		final Intent result = new Intent();
		result.setAction("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
		final Parcel parcel = Parcel.obtain();
		try{
			// The buffer is sized from the file length. For a missing file the length is 0 and
			// openFileInput then throws FileNotFoundException, which ends as ERROR.
			final byte[] data = new byte[(int)getFileStreamPath(fileName).length()];
			final DataInputStream in = new DataInputStream(openFileInput(fileName));
			try{
				in.readFully(data);
			}finally{
				in.close();
			}
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it must go back to 0
			// before the map can read its items.
			parcel.setDataPosition(0);
			// A stored status name that matches no CacheItem.Status constant makes valueOf throw
			// IllegalArgumentException, which the catch below takes as a RuntimeException.
			result.putExtra("com.bravenix.nostalgia.rohani.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		}catch(IOException | RuntimeException e){
			// A missing or unreadable file
			result.setAction("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.ERROR");
		}finally{
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
