/*
 * Tests AudioCacheService under Robolectric against a local HTTP server, playing the Android host
 * by hand. Started services are taken from the shadow application's queue and run through
 * onHandleIntent on the test thread, and idle() runs main-looper work so that broadcasts and
 * callbacks arrive before they are checked. The tests cover the bound client's setters and
 * getters, path and cache rules, a download and delete round trip, delete and download errors, and
 * saving and loading the cache through AudioCacheSaver and AudioCacheLoader.
 */
package com.bravenix.nostalgia.rohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String ACTION = "com.bravenix.nostalgia.rohani.AudioCache.action.";
	private static final String BROADCAST = "com.bravenix.nostalgia.rohani.AudioCache.broadcast.";
	private static final String EXTRA = "com.bravenix.nostalgia.rohani.extra.";
	/**
	 * The content does not matter, since the test only checks that these bytes arrive unchanged.
	 */
	private static final byte[] AUDIO = "not really mp3 bytes".getBytes(StandardCharsets.UTF_8);

	private ShadowApplication application;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception{
		this.application = shadowOf(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		this.server.createContext("/page.mp3", exchange -> {
			// The 200 status and the charset parameter make the content type the only reason this
			// download can fail.
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	@After
	public void tearDown(){
		this.server.stop(0);
	}

	private static Intent action(String name, String extra, String value){
		final Intent intent = new Intent(ACTION + name);
		if(extra != null){
			intent.putExtra(EXTRA + extra, value);
		}
		return intent;
	}

	/**
	 * Returns the last broadcast with that action, or null when none was sent.
	 */
	private Intent sent(String action){
		Intent found = null;
		for(Intent intent : this.application.getBroadcastIntents()){
			if(action.equals(intent.getAction())){
				found = intent;
			}
		}
		return found;
	}

	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Plays the host: runs the FileDownloader that the service started.
	private void runDownloader(){
		// Takes the next queued started service and fails unless the service asked for a
		// FileDownloader.
		final Intent intent = this.application.getNextStartedService();
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		// Runs the downloader with the intent the service built, so extras such as FROM_URI and
		// TO_PATH come from the service.
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private void runSaver(Intent intent){
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private void runLoader(){
		final Intent intent = this.application.getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	@Test
	public void boundClientSetsAndReadsItems(){
		final AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
		@SuppressWarnings("unchecked")
		final AudioCacheService service = ((ServiceBinder<AudioCacheService>)created.onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));

		service.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
		// The STATUS_CHANGE broadcast is checked only after the main looper has run.
		idle();
		assertEquals(CacheItem.Status.QUEUED, service.getStatus("http://host/a.mp3"));
		assertEquals(CacheItem.Status.QUEUED, service.getItem("http://host/a.mp3").status);
		assertEquals("[http://host/a.mp3 QUEUED]", heard.toString());
		final Intent change = sent(BROADCAST + "STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));

		service.setFilePath("http://host/a.mp3", "/x/a.mp3");
		// setItemStatus finds the item through the path set just before, so the listener hears the
		// uri a second time, with READY.
		service.setItemStatus("/x/a.mp3", 42, CacheItem.Status.READY);
		assertEquals(42, service.getItem("http://host/a.mp3").duration);
		assertEquals("[http://host/a.mp3 QUEUED, http://host/a.mp3 READY]", heard.toString());
		service.setProgress("http://host/a.mp3", 50);
		assertEquals(50, service.getItem("http://host/a.mp3").progress);
		assertEquals("/x/a.mp3.tmp", service.getTempPath("http://host/a.mp3"));
	}

	@Test
	public void cacheRules(){
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(service.contains("http://host/none.mp3"));
		// An unknown uri reads through an empty item, giving the status NONE and an empty path,
		// while contains stays false.
		assertEquals(CacheItem.Status.NONE, service.getStatus("http://host/none.mp3"));
		assertEquals("", service.getFilePath("http://host/none.mp3"));
		assertEquals(CacheItem.Status.NONE, service.getItem("http://host/none.mp3").status);

		service.setFilePath("http://host/a.mp3", "/x/a.mp3");
		assertTrue(service.contains("http://host/a.mp3"));
		// A file path alone adds the item but does not mark it as cached.
		assertFalse(service.isCached("http://host/a.mp3"));
		service.setDownloaded("http://host/a.mp3", true);
		assertTrue(service.isCached("http://host/a.mp3"));

		// The same uri gives the same path and a different uri a different one. The extension
		// comes from the last path segment, a.mp3, not from the query.
		final String path = service.createFilePath("http://host/dir/a.mp3?x=1");
		assertEquals(path, service.createFilePath("http://host/dir/a.mp3?x=1"));
		assertNotEquals(path, service.createFilePath("http://host/dir/b.mp3"));
		assertTrue(path.endsWith(".mp3"));
		assertTrue(path.startsWith(service.getCacheDirPath() + File.separator));
	}

	@Test
	public void downloadThenDelete() throws Exception{
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		final String uri = this.base + "/song.mp3";
		final Intent download = action("DOWNLOAD", "FROM_URI", uri);
		download.putExtra(EXTRA + "AUTOPLAY", true);
		// DOWNLOAD marks the item QUEUED at once, and the file is fetched only when runDownloader
		// runs the queued FileDownloader.
		service.onStartCommand(download, 0, 1);
		assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
		runDownloader();

		final String path = service.getFilePath(uri);
		assertTrue(java.util.Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
		assertFalse(new File(service.getTempPath(uri)).exists());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		// The test expects DOWNLOADING and DOWNLOADED under the AudioCache broadcast prefix, the
		// latter carrying the uri, the path and the AUTOPLAY flag.
		assertNotNull(sent(BROADCAST + "DOWNLOADING"));
		final Intent downloaded = sent(BROADCAST + "DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));

		// download(uri, false, false) on a cached uri returns true and sends ALREADY_IN_CACHE
		// without starting a service, so getNextStartedService gives null.
		assertTrue(service.download(uri, false, false));
		assertEquals(uri, sent(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertNull(this.application.getNextStartedService());

		// Deletion runs off the test thread, so the test polls for DELETED. Afterwards the item
		// stays in the map as READY and is no longer cached.
		service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
		waitFor(BROADCAST + "DELETED");
		assertEquals(path, sent(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertTrue(service.contains(uri));
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
		assertFalse(service.isCached(uri));
	}

	private void waitFor(String action) throws InterruptedException{
		// Polls at most 500 times with 10 ms sleeps, about 5 s in all, and returns quietly on
		// timeout so that the next assertion reports the failure.
		for(int i = 0; i < 500 && sent(action) == null; i++){
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void undeletableFileIsAnError() throws Exception{
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// A folder that holds a file can't be deleted as a file.
		final File folder = Files.createTempDirectory("cache").toFile();
		new File(folder, "inside").createNewFile();
		service.setFilePath("http://host/a.mp3", folder.getPath());
		service.setDownloaded("http://host/a.mp3", true);
		assertTrue(service.deleteFromCache("http://host/a.mp3"));
		waitFor(BROADCAST + "ERROR");
		// The message is the unable_to_delete_file string formatted with the path, and a failed
		// delete leaves the item cached.
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
			sent(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached("http://host/a.mp3"));

		// A deletion that ends after onDestroy still reports.
		final File file = File.createTempFile("song", ".mp3");
		service.setFilePath("http://host/b.mp3", file.getPath());
		service.setDownloaded("http://host/b.mp3", true);
		assertTrue(service.deleteFromCache("http://host/b.mp3"));
		service.onDestroy();
		waitFor(BROADCAST + "DELETED");
		assertFalse(file.exists());
	}

	@Test
	public void htmlAnswerIsAnError(){
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		final String uri = this.base + "/page.mp3";
		assertTrue(service.download(uri, false, false));
		runDownloader();
		// The server answers 200 with text/html, so the failure comes from the content-type check,
		// and both the file and its temp file are gone afterwards.
		assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
		assertNotNull(sent(BROADCAST + "ERROR"));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test
	public void saveThenLoadWithHeldLoad(){
		final AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
		first.setFilePath("http://host/a.mp3", "/x/a.mp3");
		first.setDownloaded("http://host/a.mp3", true);
		first.setStatus("http://host/a.mp3", CacheItem.Status.READY);
		// SAVE_CACHE without a FILENAME extra uses the default file name checked below.
		first.onStartCommand(action("SAVE_CACHE", null, null), 0, 1);
		final Intent save = this.application.getNextStartedService();
		assertEquals("com.bravenix.nostalgia.rohani_cache.dat", save.getStringExtra(EXTRA + "FILENAME"));

		// A load asked for while the save runs is held until SAVED.
		first.onStartCommand(action("LOAD_CACHE", null, null), 0, 2);
		// Nothing is queued yet; the held LOAD_CACHE is started only once runSaver has produced
		// the SAVED broadcast.
		assertNull(this.application.getNextStartedService());
		runSaver(save);
		assertEquals("com.bravenix.nostalgia.rohani_cache.dat", sent(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		runLoader();
		assertNotNull(sent(BROADCAST + "LOADED"));
		// onDestroy saves back to the file last loaded.
		first.onDestroy();
		final Intent saveBack = this.application.getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saveBack.getComponent().getClassName());
		assertEquals("com.bravenix.nostalgia.rohani_cache.dat", saveBack.getStringExtra(EXTRA + "FILENAME"));

		// A fresh service loads the file written by runSaver, since the save queued by onDestroy
		// was never run.
		final AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.onStartCommand(action("LOAD_CACHE", null, null), 0, 1);
		runLoader();
		assertEquals("/x/a.mp3", second.getFilePath("http://host/a.mp3"));
		assertEquals(CacheItem.Status.READY, second.getStatus("http://host/a.mp3"));
		assertTrue(second.isCached("http://host/a.mp3"));
		// A loaded map still reports status changes through STATUS_CHANGE.
		second.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
		idle();
		assertEquals("QUEUED", sent(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadingMissingFileIsAnError(){
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Loading a file that does not exist must give an ERROR broadcast and no LOADED.
		service.onStartCommand(action("LOAD_CACHE", "FILENAME", "missing.dat"), 0, 1);
		runLoader();
		assertNotNull(sent(BROADCAST + "ERROR"));
		assertNull(sent(BROADCAST + "LOADED"));
	}
}
