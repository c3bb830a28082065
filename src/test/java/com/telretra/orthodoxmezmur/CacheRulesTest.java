/*
 * Drives the cache layer directly rather than through a screen: each test starts the content
 * server, builds a fresh AppHost, then calls AudioCacheMap or AudioCacheService and lets the host
 * run until a condition holds. Results are observed through the app's local broadcasts, collected
 * with CacheTest's listen helper, and through the download notification. The server is stopped
 * after every test and started again before the next.
 */
package com.telretra.orthodoxmezmur;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.telretra.orthodoxmezmur.CacheTest.PREFIX;
import static com.telretra.orthodoxmezmur.CacheTest.listen;
import static com.telretra.orthodoxmezmur.CacheTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the cache jobs rest on: the cache map's status listener, eviction and merge; the
 * downloader's refusals and HTTP errors; the cache service's enqueue of a cached track and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Every URL built on this reaches the ContentServer started in setUp, on its fixed port.
     */
    private static final String BASE = "http://localhost:" + ContentServer.PORT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentServer server = new ContentServer();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server.start();
        // A new AppHost creates and binds its own AudioCacheService and AudioService, so no test
        // sees another test's service instances.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapTellsStatusEvictsOldestDownloadAndMerges() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity two, with a deletion listener that records the key and the flag it is given;
        // the trace below shows it firing only for the entry that had a file.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> told.add("deleted " + key + " " + ok));
        // Records every status as it is set, so the list shows status changes and deletions in the
        // order they happen.
        map.statusListener = (key, status) -> told.add(key + " " + status);
        // The folder must exist before createNewFile below can succeed.
        new File(map.getDirectory()).mkdirs();
        File a = new File(map.createFilePath("a"));
        assertTrue(a.createNewFile());
        map.setFilePath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setProgressAndStatus("b", 0, CacheItem.Status.QUEUED);
        // A third entry passes capacity: a is evicted and its deletion reported before c's own
        // status, and d then evicts b, which reports nothing because it has no file.
        map.setStatus("c", CacheItem.Status.QUEUED);
        map.setStatus("d", CacheItem.Status.QUEUED);
        // Past capacity the oldest entry goes: a with its file, then b, which has none
        assertEquals(Arrays.asList("a DOWNLOADED", "b QUEUED", "deleted a true", "c QUEUED", "d QUEUED"), told);
        // a's file is gone from disk, and neither evicted key remains.
        assertFalse(a.exists() || map.contains("a") || map.contains("b"));

        // A loaded map takes the statuses of the one in memory, and its file only where it has one
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        // In the loaded map, c has a file and is DOWNLOADED, while the map in memory holds c as
        // QUEUED with no file.
        loaded.setFilePath("c", map.createFilePath("c"));
        loaded.setDownloaded("c", true);
        loaded.setStatus("c", CacheItem.Status.DOWNLOADED);
        loaded.setStatus("e", CacheItem.Status.READY);
        map.setFilePath("d", map.createFilePath("d"));
        map.setDownloaded("d", true);
        // Traced: c takes QUEUED from memory but keeps its own file; d, absent from loaded,
        // arrives with the memory map's file name; e, only in loaded, stays READY.
        loaded.mergeFrom(map);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("c"));
        assertTrue(loaded.hasFile("c") && loaded.hasFile("d"));
        assertEquals(map.getFileName("d"), loaded.getFileName("d"));
        assertEquals(CacheItem.Status.READY, loaded.getStatus("e"));
    }

    /** A refused content type (the status page is HTML) and an HTTP 404 end in ERROR, no file left. */
    @Test
    public void downloaderErrorsLeaveNoFile() throws Exception {
        // The same service instance the host bound, so calls here act on what the host delivers
        // intents to.
        AudioCacheService cache = host.get(AudioCacheService.class);
        List<String> errors = new ArrayList<>();
        // The error text travels in extra.FILE; the checks below look for the refused content type
        // and the status code in it.
        listen(app, PREFIX + "AudioCache.broadcast.ERROR", i -> errors.add(i.getStringExtra(PREFIX + "extra.FILE")));
        for (String url : new String[] {BASE + "/7.html", BASE + "/audio/missing.wav"}) {
            // Accepted for queueing; settle then keeps running the host until the item has turned
            // ERROR.
            assertTrue(cache.download(url));
            settle(host, () -> cache.getItem(url).status == CacheItem.Status.ERROR);
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        // The cache folder must still exist, since list() would return null otherwise, and it must
        // be empty of partial files.
        assertEquals(0, new File(cache.getDirectory()).list().length);
        assertNull(notification());
    }

    /**
     * A cached track is not fetched again and offline nothing is queued; neither raises the
     * download notification, so the end of the next download removes it.
     */
    @Test
    public void enqueueOfCachedTrackOrOfflineStartsNothing() throws Exception {
        AudioCacheService cache = host.get(AudioCacheService.class);
        String hymn1 = BASE + "/audio/hymn1.wav";
        String hymn2 = BASE + "/audio/hymn2.wav";
        assertTrue(cache.download(hymn1));
        // Waiting for the notification to clear as well means the later notification checks start
        // from none.
        settle(host, () -> cache.hasFile(hymn1) && notification() == null);
        List<String> already = new ArrayList<>();
        // Registered after the first download, so only the repeated request can add to this list.
        listen(app, PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", i -> already.add(i.getStringExtra(PREFIX + "extra.FROM_URI")));

        // A repeated request for a cached track is still accepted, but is answered with
        // ALREADY_IN_CACHE instead of a fetch.
        assertTrue(cache.download(hymn1));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the device counts as offline, so the request for hymn2 is
        // refused.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.download(hymn2));
        // Neither request left a started intent pending; the hymn1 broadcast arrives only once the
        // host runs.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(notification());
        host.run();
        assertEquals(Arrays.asList(hymn1), already);
        assertEquals(CacheItem.Status.READY, cache.getItem(hymn1).status);
        assertFalse(cache.contains(hymn2));

        // Restoring the saved network info puts the device back online for a normal download.
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(cache.download(hymn2));
        assertNotNull(notification());
        settle(host, () -> cache.hasFile(hymn2));
        assertNull(notification());
    }

    /** A delete whose result arrives after the cache service is destroyed still reports it, without a crash. */
    @Test
    public void deleteFinishingAfterDestroyReportsDeleted() throws Exception {
        AudioCacheService cache = host.get(AudioCacheService.class);
        String hymn1 = BASE + "/audio/hymn1.wav";
        assertTrue(cache.download(hymn1));
        settle(host, () -> cache.hasFile(hymn1) && notification() == null);
        List<String> deleted = new ArrayList<>();
        listen(app, PREFIX + "AudioCache.broadcast.DELETED", i -> deleted.add(i.getStringExtra(PREFIX + "extra.FROM_URI")));

        // The delete is requested and the service destroyed before the host runs anything, so the
        // delete's result comes in after onDestroy.
        assertTrue(cache.deleteDownload(hymn1));
        cache.onDestroy();
        settle(host, () -> !deleted.isEmpty());
        assertEquals(Arrays.asList(hymn1), deleted);
    }

    /**
     * Null whenever no download notification is showing.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }
}
