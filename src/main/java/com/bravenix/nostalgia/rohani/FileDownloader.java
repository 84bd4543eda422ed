/*
 * Downloads one uri per intent on the IntentService worker thread. Unless OVERWRITE is set, an
 * existing target file counts as done at once. Otherwise it checks the HTTP status and the content
 * type, broadcasts DOWNLOADING, streams the body into the temp path, renames it over the target
 * and broadcasts DOWNLOADED. Every failure falls through to deleting both files and broadcasting
 * ERROR with a message.
 */
package com.bravenix.nostalgia.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Fetches FROM_URI into TO_PATH on its worker thread and reports through broadcasts that
// AudioCacheService's FileDownloaderReceiver turns into item statuses.
public class FileDownloader extends IntentService {

	public FileDownloader(){
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		final String uri = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI");
		final String path = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", false);
		final File file = new File(path);
		// An existing file is reported as downloaded without any network access.
		if(!intent.getBooleanExtra("com.bravenix.nostalgia.rohani.extra.OVERWRITE", false) && file.exists()){
			broadcastDownloaded(uri, path, autoplay);
			return;
		}
		// Writing to a side file means a broken download never leaves a partial file at path
		// itself.
		final File temp = new File(path + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		String error;
		try{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Drops the parameters and the case before the comparison, so "text/html;
			// charset=utf-8" becomes "text/html", and a missing header becomes an empty string.
			type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bravenix.nostalgia.rohani.extra.UNACCEPTABLE_MIME_TYPES");
			// A status outside 200 to 299 sets the message and skips the body. Control then leaves
			// the try and reaches the cleanup below.
			if(code < 200 || code > 299){
				error = "HTTP error " + code;
			}else if(unacceptable != null && unacceptable.contains(type)){
				error = "Unacceptable content type " + type;
			}else{
				final Intent downloading = new Intent("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
				downloading.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", path);
				sendBroadcast(downloading);
				final InputStream in = connection.getInputStream();
				try{
					final OutputStream out = new FileOutputStream(temp);
					try{
						final byte[] buffer = new byte[8192];
						// read returns -1 at the end of the stream, which ends the loop. Each pass
						// writes only the n bytes actually read, at most 8192.
						for(int n = in.read(buffer); n >= 0; n = in.read(buffer)){
							out.write(buffer, 0, n);
						}
					}finally{
						out.close();
					}
				}finally{
					in.close();
				}
				// renameTo returns false instead of throwing, so its failure is turned into an
				// IOException to share the catch below.
				if(!temp.renameTo(file)){
					throw new IOException("Unable to rename " + temp.getPath());
				}
				broadcastDownloaded(uri, path, autoplay);
				// The return skips the cleanup below, which would otherwise delete the finished
				// file.
				return;
			}
		}catch(IOException e){
			error = "Download failed: " + e.getMessage();
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		// Reached only on failure, with error set by the status branch, the type branch or the
		// catch. Both the partial temp file and any file already at path are removed.
		temp.delete();
		file.delete();
		final Intent intentError = new Intent("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
		intentError.putExtra("com.bravenix.nostalgia.rohani.extra.ERROR_MESSAGE", error);
		sendBroadcast(intentError);
	}

	/**
	 * Also used for the early return on an existing file, so a DOWNLOADED broadcast does not prove
	 * that a fetch happened.
	 */
	private void broadcastDownloaded(String uri, String path, boolean autoplay){
		final Intent intent = new Intent("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", path);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
}
