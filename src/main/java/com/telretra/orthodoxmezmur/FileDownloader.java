/*
 * Runs a started service whose main-thread onStartCommand and single worker thread share the jobs
 * map and lastStartId. A download request becomes a Job, stored under its FROM_URI and queued on
 * the worker, while a CANCEL request only sets the flag of the stored Job, which the worker checks
 * between steps. download sends DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR,
 * each built by reply and sent by send. When a job ends it leaves the map, and the service stops
 * itself once the map is empty.
 */
package com.telretra.orthodoxmezmur;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each requested URL to its TO_PATH, one after another on a worker thread, and reports
 * every step as a local FileDownloader broadcast. The data goes to TO_PATH + ".part", renamed once
 * complete, so an existing TO_PATH is always a whole download; without OVERWRITE it is kept as it
 * is. A CANCEL request stops a queued or running download of its URL that was asked for before
 * the cancel's TIMESTAMP.
 */
public class FileDownloader extends Service {

    /**
     * One requested download; cancelled is set on the main thread and read by the worker.
     */
    private static class Job {
        final Intent request;
        final String from;
        final long timestamp;
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
            from = request.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
            // A request without TIMESTAMP gets 0, which any cancel carrying a timestamp of 0 or
            // more reaches.
            timestamp = request.getLongExtra("com.telretra.orthodoxmezmur.extra.TIMESTAMP", 0);
        }
    }

    /**
     * Keyed by FROM_URI, so a second request for the same URL replaces the stored Job and a cancel
     * reaches only the newest one, while the older job still runs to its end.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * One thread, so downloads run one at a time in the order they were requested.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.telretra.orthodoxmezmur.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Job job = jobs.get(intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI"));
            // The cancel applies only to a job requested no later than the cancel: a job stamped
            // 100 is cancelled by a cancel stamped 100 or 150, but not by one stamped 90.
            if (job != null && job.timestamp <= intent.getLongExtra("com.telretra.orthodoxmezmur.extra.TIMESTAMP", 0)) {
                job.cancelled = true;
            }
        } else {
            final Job job = new Job(intent);
            jobs.put(job.from, job);
            worker.execute(() -> download(job));
        }
        lastStartId = startId;
        // Stops at once when a cancel arrives with nothing queued; stopSelf(startId) has no effect
        // if a later start has come in.
        if (jobs.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void download(Job job) {
        Intent in = job.request;
        File target = new File(in.getStringExtra("com.telretra.orthodoxmezmur.extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            // A job cancelled while still queued goes straight to the catch and reports CANCELLED
            // without touching the network.
            if (job.cancelled) throw new IOException("cancelled");
            send(reply(job, "com.telretra.orthodoxmezmur.FileDownloader.broadcast.DOWNLOADING"));
            // An existing target without OVERWRITE skips the fetch and is reported as DOWNLOADED.
            if (!target.exists() || in.getBooleanExtra("com.telretra.orthodoxmezmur.extra.OVERWRITE", false)) {
                conn = (HttpURLConnection) new URL(job.from).openConnection();
                conn.setRequestProperty("Accept", in.getStringExtra("com.telretra.orthodoxmezmur.extra.ACCEPT_HEADER"));
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
                }
                String type = conn.getContentType();
                ArrayList<String> refused = in.getStringArrayListExtra("com.telretra.orthodoxmezmur.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, without parameters and in lower case:
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                if (type != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be
                // -1.
                long total = conn.getContentLength();
                long done = 0;
                long reported = 0;
                try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) > 0) {
                        if (job.cancelled) throw new IOException("cancelled");
                        os.write(buffer, 0, n);
                        done += n;
                        // A PROGRESS broadcast for every 64 KiB
                        if (done - reported >= 65536) {
                            reported = done;
                            Intent progress = reply(job, "com.telretra.orthodoxmezmur.FileDownloader.broadcast.PROGRESS");
                            progress.putExtra("com.telretra.orthodoxmezmur.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.telretra.orthodoxmezmur.extra.TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                }
                // The rename comes after the try block has closed the stream, so the target only
                // ever appears complete.
                if (!part.renameTo(target)) throw new IOException("Unable to write " + target);
            }
            Intent downloaded = reply(job, "com.telretra.orthodoxmezmur.FileDownloader.broadcast.DOWNLOADED");
            downloaded.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY",
                    in.getBooleanExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false));
            downloaded.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT",
                    (PendingIntent) in.getParcelableExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Any failure or cancel drops the partial file, so a later request starts from
            // nothing.
            part.delete();
            if (job.cancelled) {
                send(reply(job, "com.telretra.orthodoxmezmur.FileDownloader.broadcast.CANCELLED"));
            } else {
                Intent error = reply(job, "com.telretra.orthodoxmezmur.FileDownloader.broadcast.ERROR");
                error.putExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE", e.toString());
                send(error);
            }
        } finally {
            if (conn != null) conn.disconnect();
            // The id is read before the job leaves the map, so if a new request arrives in
            // between, stopSelf with this older id does not stop the service and the new job
            // survives.
            int startId = lastStartId;
            // Removes only this Job, never a newer one that replaced it under the same URL.
            jobs.remove(job.from, job);
            if (jobs.isEmpty()) stopSelf(startId);
        }
    }

    /**
     * A broadcast that echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent reply(Job job, String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", job.from);
        i.putExtra("com.telretra.orthodoxmezmur.extra.TO_PATH",
                job.request.getStringExtra("com.telretra.orthodoxmezmur.extra.TO_PATH"));
        i.putExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME",
                job.request.getStringExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void send(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // shutdown does not interrupt the worker; a download already running continues.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is used only through started intents.
        return null;
    }
}
