/*
 * Runs on the IntentService worker thread and reports through a broadcast that always carries
 * FILENAME. The action is SAVED once the marshalled parcel bytes have been written, or ERROR when
 * opening or writing the file throws an IOException.
 */
package com.bravenix.nostalgia.rohani;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the AUDIO_CACHE map, in its parcel form, to the app's private file FILENAME.
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		final AudioCacheMap map = intent.getParcelableExtra("com.bravenix.nostalgia.rohani.extra.AUDIO_CACHE");
		final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
		final Intent result = new Intent();
		result.setAction("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
		final Parcel parcel = Parcel.obtain();
		try{
			map.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier content rather than appending, so the file holds
			// only this map's bytes, which AudioCacheLoader needs because it reads the whole file
			// as one parcel.
			final FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try{
				out.write(parcel.marshall());
			}finally{
				out.close();
			}
		}catch(IOException e){
			result.setAction("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.ERROR");
		}finally{
			// The parcel goes back to the pool whether or not the write succeeded.
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
