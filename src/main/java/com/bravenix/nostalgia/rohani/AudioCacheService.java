/*
 * Android service that owns an in-memory audio cache and drives three other services from it:
 * FileDownloader fetches audio files, AudioCacheSaver writes the cache to a named file, and
 * AudioCacheLoader reads one back. Receivers registered in onCreate turn those services' result
 * broadcasts into cache status changes and matching AudioCache broadcasts. The saving and loading
 * flags and their file names track the save or load in flight; a load asked for during a save
 * waits in pendingFileName until the save reports back. onDestroy unregisters the receivers, saves
 * the cache under the last loaded name, then drops the cache so later calls fall back to empty
 * values.
 */
package com.bravenix.nostalgia.rohani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Keeps the audio cache in memory and hands downloading, deleting, loading and
// saving to separate services and tasks. Results are reported through broadcasts.
public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();
	/**
	 * External listener that gets every status change after it has been broadcast; it may be null,
	 * and the forwarding code then skips it.
	 */
	private CacheStore.CacheListener listener;

	/**
	 * Set to null only in onDestroy and replaced whole when a load succeeds, so callers must read
	 * it fresh rather than keep a reference.
	 */
	CacheStore cache = new AudioCacheMap();

	/**
	 * saving decides whether a LOAD_CACHE request starts at once or waits; both flags are set when
	 * a request starts and cleared on its result broadcast, in onCreate and in onDestroy.
	 */
	private boolean saving, loading;
	/**
	 * Name of the save in flight, or "" for none; used to drop a second request for the same name
	 * and to match result broadcasts to that request.
	 */
	private String savingFileName = "";
	private String loadingFileName = "";
	/**
	 * Name of the last successful load; onDestroy saves to it, and while it is still "" saveCache
	 * returns without saving.
	 */
	String loadedFileName = "";
	/**
	 * At most one deferred load; a newer request during the same save overwrites an older one.
	 */
	String pendingFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Each CacheStore method here forwards to the current cache and, once onDestroy has set it to
	 * null, returns an empty value ("", false, NONE or CacheItem.empty()) or does nothing.
	 */
	@Override
	public final CacheItem getItem(String uri){
		return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath(){
		return (this.cache != null) ? this.cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(CacheListener listener){
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress){
		if(this.cache != null){
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setItemStatus(String path, int duration, CacheItem.Status status){
		if(this.cache != null){
			this.cache.setItemStatus(path, duration, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status){
		if(this.cache != null){
			this.cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setFilePath(String uri, String path){
		if(this.cache != null){
			this.cache.setFilePath(uri, path);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded){
		if(this.cache != null){
			this.cache.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Returns true when a result broadcast was sent or a download was started, and false for a
	 * null cache, a null or empty uri, or no network.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay){
		if(this.cache == null || uri == null || uri.length() <= 0){return false;}
		if(!overwrite && this.cache.isCached(uri)){
			final String path = this.cache.getFilePath(uri);
			// A cached entry whose file has gone from disk falls through to a fresh download
			// instead of being reported as ready.
			if(new File(path).exists()){
				this.cache.setStatus(uri, CacheItem.Status.READY);
				// Use a broadcast to notify the application
				final Intent intent = new Intent();
				intent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
				intent.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", path);
				intent.putExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// Without network the item's status is left unchanged and the caller only sees false.
		if(NetworkChecker.isAvailable()){
			this.cache.setStatus(uri, CacheItem.Status.QUEUED);
			// Make sure the directory exists
			new File(this.cache.getCacheDirPath()).mkdirs();
			// The target path is stored in the cache before the download starts, so the
			// downloader's broadcasts and getFilePath agree on where the file goes.
			final String path = this.cache.createFilePath(uri);
			this.cache.setFilePath(uri, path);
			// Start the service...
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
			intent.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", this.cache.getFilePath(uri));
			intent.putExtra("com.bravenix.nostalgia.rohani.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.bravenix.nostalgia.rohani.extra.OVERWRITE", false);
			ArrayList<String> bad = new ArrayList<String>();
			bad.add("text/html");
			intent.putStringArrayListExtra("com.bravenix.nostalgia.rohani.extra.UNACCEPTABLE_MIME_TYPES", bad);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when a saver or loader fails or
	 * a download error carries no message.
	 */
	final void broadcastError(){
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name, so receivers need Status.valueOf to turn it back into a
	 * value.
	 */
	final void broadcastStatus(String uri, CacheItem.Status status){
		// Use a broadcast to notify the application
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.STATUS", status.name());
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.FILE", uri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri){
		return (this.cache != null) ? this.cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri){
		return (this.cache != null) ? this.cache.isCached(uri) : false;
	}

	@Override
	public final CacheItem.Status getStatus(String uri){
		return (this.cache != null) ? this.cache.getStatus(uri) : CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String uri){
		return (this.cache != null) ? this.cache.getFilePath(uri) : "";
	}

	@Override
	public final String getTempPath(String uri){
		return (this.cache != null) ? this.cache.getTempPath(uri) : "";
	}

	@Override
	public final String createFilePath(String uri){
		return (this.cache != null) ? this.cache.createFilePath(uri) : "";
	}

	/**
	 * A second request for the name already being saved is dropped; a request for a different name
	 * replaces savingFileName, so the earlier save's result no longer matches and is ignored.
	 */
	final void saveCache(String fileName){
		if(fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.savingFileName)){return;}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the current cache to be an AudioCacheMap.
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
		this.saving = true;
		this.savingFileName = fileName;
		startService(intent);
	}

	/**
	 * Only a repeat of the name already loading is dropped; the flag is not checked, so a load for
	 * another name replaces loadingFileName.
	 */
	final void loadCache(String fileName){
		if(fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.loadingFileName)){return;}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
		this.loading = true;
		this.loadingFileName = fileName;
		startService(intent);
		// Example: a load for "a.dat" is deferred during a save, then "a.dat" is loaded directly;
		// clearing pendingFileName here stops the saver receiver from starting the same load
		// again.
		if(fileName.equals(this.pendingFileName)){this.pendingFileName = "";}
	}

	/**
	 * Returns true once the request is accepted, before any file is deleted; the outcome arrives
	 * later as a DELETED or ERROR broadcast. An entry with an empty path also returns true, with
	 * nothing changed.
	 */
	public final boolean deleteFromCache(final String fileName){
		if(this.cache == null || fileName == null || fileName.length() <= 0
		|| !NetworkChecker.isAvailable() || !this.cache.isCached(fileName)){
			return false;
		}
		final String path = this.cache.getFilePath(fileName);
		if(path != null && path.length() > 0){
			if(new File(path).exists()){
				new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
					@Override
					public final void onDeleteResult(boolean deleted){
						// Only a successful delete resets the entry; a failed one keeps its
						// downloaded flag and status.
						if(deleted){
							// The service's setters do nothing once onDestroy has released the cache.
							AudioCacheService.this.setDownloaded(fileName, false);
							AudioCacheService.this.setStatus(fileName, CacheItem.Status.READY);
							// Use a broadcast to notify the system...
							final Intent intent = new Intent();
							intent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.DELETED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", fileName);
							intent.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", path);
							AudioCacheService.this.sendBroadcast(intent);
						}else{
							// Use a broadcast to notify the application
							final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
							final Intent intent = new Intent();
							intent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.bravenix.nostalgia.rohani.extra.ERROR_MESSAGE", msg);
							intent.putExtra("com.bravenix.nostalgia.rohani.extra.FILE", fileName);
							AudioCacheService.this.sendBroadcast(intent);
						}
					}
				}).execute(path);
			}else{
				// The file is already missing, so the entry is reset at once and no DELETED
				// broadcast is sent.
				this.cache.setDownloaded(fileName, false);
				this.cache.setStatus(fileName, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Sent for cancelled saves and loads; cancelled downloads only change the item's status.
	 */
	final void broadcastCancelled(String fileName){
		// Use a broadcast to notify the system...
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent){
		// Bound clients get a ServiceBinder holding this service, so they can call download and
		// the CacheStore methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate(){
		// The field initializer already made a map; this only replaces a null cache or the shared
		// EMPTY instance.
		if(this.cache == null || this.cache == AudioCacheMap.EMPTY){
			// Just in case
			this.cache = new AudioCacheMap();
		}
		// Pass updates to the listener
		this.cache.setListener(new CacheListener(){
			@Override
			public final void onStatusChanged(String uri, CacheItem.Status status){
				broadcastStatus(uri, status);
				if(AudioCacheService.this.listener != null){
					AudioCacheService.this.listener.onStatusChanged(uri, status);
				}
			}
		});
		// Each receiver is registered at most once per instance; a non-null field means it is
		// already registered.
		if(this.downloaderReceiver == null){
			final IntentFilter filter = new IntentFilter("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null){
				registerAppReceiver(this.downloaderReceiver, filter);
			}
		}
		if(this.saverReceiver == null){
			final IntentFilter filter = new IntentFilter("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null){
				registerAppReceiver(this.saverReceiver, filter);
				// The flags are reset together with registration, so no stale save or load can
				// block a new request.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		if(this.loaderReceiver == null){
			final IntentFilter filter = new IntentFilter("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null){
				registerAppReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		// From API 33 the RECEIVER_NOT_EXPORTED flag is passed so other apps cannot send to these
		// receivers; older versions use the overload without it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Maps downloader broadcasts to item statuses and ignores any URI the cache does not contain;
	 * it reads the cache without a null check, which relies on onDestroy unregistering it before
	 * the cache is dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				final String uri = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)){
					final String path = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Use a broadcast to notify the application
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", path);
					sendBroadcast(broadcastIntent);
				}
			}
			if("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				final String uri = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)){
					final String path = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH");
					// The downloaded flag is set only here, on completion; DOWNLOADING and errors
					// change the status alone.
					AudioCacheService.this.cache.setDownloaded(uri, true);
					AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", false);
					// Use a broadcast to notify the application
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.TO_PATH", path);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcastIntent);
				}
			}else if("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.CANCELLED".equals(action)){
				// A cancelled download only changes the status; nothing is broadcast here.
				final String uri = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)){
					AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.CANCELLED);
				}
			}else if("com.bravenix.nostalgia.rohani.FileDownloader.broadcast.ERROR".equals(action)){
				final String uri = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)){
					AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.ERROR);
					// The downloader's own message is passed on when present, otherwise the
					// generic error is sent.
					final String msg = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.ERROR_MESSAGE");
					if(msg != null && msg.length() > 0){
						// Use a broadcast to notify the application
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.ERROR_MESSAGE", msg);
						broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.FILE", uri);
						sendBroadcast(broadcastIntent);
					}else{
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Every save result that matches savingFileName ends the save and then starts the deferred
	 * load if there is one; results for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.SAVED".equals(action)){
				final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)){
					// Use a broadcast to notify the system...
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0){
						// loadCache clears pendingFileName itself when names match; the reset
						// below covers a load it skipped as a repeat.
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}else if("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)){
					broadcastCancelled(fileName);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0){
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}else if("com.bravenix.nostalgia.rohani.AudioCacheSaver.broadcast.ERROR".equals(action)){
				final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)){
					broadcastError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0){
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results that match loadingFileName; a successful load replaces the whole
	 * cache, so the listener has to be installed again on the new object.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.LOADED".equals(action)){
				final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)){
					// Recorded before the swap so that onDestroy saves back to the file this cache
					// came from.
					AudioCacheService.this.loadedFileName = fileName;
					AudioCacheService.this.cache = intent.getParcelableExtra("com.bravenix.nostalgia.rohani.extra.AUDIO_CACHE");
					if(fileName.equals(AudioCacheService.this.pendingFileName)){AudioCacheService.this.pendingFileName = "";}
					// Pass updates to the listener
					AudioCacheService.this.cache.setListener(new CacheListener(){
						@Override
						public final void onStatusChanged(String uri, CacheItem.Status status){
							broadcastStatus(uri, status);
							if(AudioCacheService.this.listener != null){
								AudioCacheService.this.listener.onStatusChanged(uri, status);
							}
						}
					});
					// Use a broadcast to notify the application
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bravenix.nostalgia.rohani.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bravenix.nostalgia.rohani.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}else if("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)){
					// A cancelled or failed load keeps the current cache and loadedFileName.
					broadcastCancelled(fileName);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}else if("com.bravenix.nostalgia.rohani.AudioCacheLoader.broadcast.ERROR".equals(action)){
				final String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)){
					broadcastError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid){
		// Dispatches on the start action; START and SET_ITEM are accepted and do nothing.
		final String action = intent.getAction();
		if(action.equals("com.bravenix.nostalgia.rohani.AudioCache.action.START")){
			// Nothing to do
		}else if(action.equals("com.bravenix.nostalgia.rohani.AudioCache.action.SAVE_CACHE")){
			String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, the same for saving
			// and loading.
			if(fileName == null || fileName.length() == 0){fileName = "com.bravenix.nostalgia.rohani_cache.dat";}
			saveCache(fileName);
		}else if(action.equals("com.bravenix.nostalgia.rohani.AudioCache.action.LOAD_CACHE")){
			String fileName = intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){fileName = "com.bravenix.nostalgia.rohani_cache.dat";}
			// Example: a save of "x.dat" is running when LOAD "x.dat" arrives, so it is stored as
			// pending and started when the SAVED, CANCELLED or ERROR broadcast for "x.dat" comes
			// in.
			if(this.saving){this.pendingFileName = fileName;}else{loadCache(fileName);}
		}else if(action.equals("com.bravenix.nostalgia.rohani.AudioCache.action.SET_ITEM")){
			// Nothing to do
		}else if(action.equals("com.bravenix.nostalgia.rohani.AudioCache.action.DOWNLOAD")){
			download(intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI"),
				intent.getBooleanExtra("com.bravenix.nostalgia.rohani.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.bravenix.nostalgia.rohani.extra.AUTOPLAY", false));
		}else if(action.equals("com.bravenix.nostalgia.rohani.AudioCache.action.DELETE")){
			deleteFromCache(intent.getStringExtra("com.bravenix.nostalgia.rohani.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system restarts the service only when
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy(){
		// Receivers are unregistered before the cache is released, since they use it without null
		// checks.
		if(this.downloaderReceiver != null){
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null){
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// savingFileName is reset before the final save so that saveCache does not drop it as
			// a repeat.
			this.saving = false;
			this.savingFileName = "";
		}
		if(this.loaderReceiver != null){
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		// The result of this save is not seen by this instance, because its saver receiver is
		// already unregistered.
		saveCache(this.loadedFileName);
		if(this.cache != null){
			// Detaching the listener stops changes to the old cache from reaching this service's
			// broadcasts and external listener.
			this.cache.setListener(null);
		}
		// From here on every CacheStore method returns its empty value and every setter does
		// nothing.
		this.cache = null;
	}
}
