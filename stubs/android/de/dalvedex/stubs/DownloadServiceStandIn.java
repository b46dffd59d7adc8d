/*
 * Stand-in for Android's download service, used as the DownloadManager shadow under Robolectric
 * (registered in robolectric.properties). Each request is fetched over HTTP to its destination file
 * on a thread of its own, ends SUCCESSFUL or FAILED (reason: the HTTP status from 400 on, or
 * ERROR_HTTP_DATA_ERROR when the transfer breaks) and then ACTION_DOWNLOAD_COMPLETE is broadcast to
 * the app. A request that may not use mobile data waits, PAUSED, while Wi-Fi is not the active
 * network.
 */

package de.dalvedex.stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class DownloadServiceStandIn {

    private static final AtomicLong nextId = new AtomicLong(1);     // Ids stay unique across the applications of one JVM

    private final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    private static class Download {
        final long id;
        final String url;
        final File file;
        final String title;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long bytesSoFar;
        volatile long totalBytes = -1;
        volatile boolean removed;

        Download(long id, String url, File file, String title)
        {
            this.id = id;
            this.url = url;
            this.file = file;
            this.title = title;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request)
    {
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        final Download d = new Download(nextId.getAndIncrement(), r.getUri().toString(), new File(r.getDestination().getPath()), String.valueOf(r.getTitle()));
        downloads.put(d.id, d);

        final Context app = RuntimeEnvironment.getApplication();
        NetworkInfo active = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        boolean onWifi = active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
        // A request held here stays PAUSED for good: nothing starts it when Wi-Fi later becomes
        // active, whereas Android's download service resumes it once an allowed network connects.
        if (!onWifi && (r.getAllowedNetworkTypes() & DownloadManager.Request.NETWORK_MOBILE) == 0) {
            d.status = DownloadManager.STATUS_PAUSED;
            d.reason = DownloadManager.PAUSED_QUEUED_FOR_WIFI;
            return d.id;
        }
        new Thread(() -> fetch(d, app)).start();
        return d.id;
    }

    private void fetch(Download d, Context app)
    {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(d.url).openConnection();
            d.status = DownloadManager.STATUS_RUNNING;
            int code = connection.getResponseCode();
            if (code >= 400) {
                finish(d, app, DownloadManager.STATUS_FAILED, code);
                return;
            }
            d.totalBytes = connection.getContentLengthLong();
            d.file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && !d.removed) {
                    out.write(buffer, 0, n);
                    d.bytesSoFar += n;
                }
            }
            if (d.totalBytes >= 0 && d.bytesSoFar < d.totalBytes) {
                throw new IOException("Connection closed before the end of the file");
            }
            finish(d, app, DownloadManager.STATUS_SUCCESSFUL, 0);
        } catch (IOException e) {
            finish(d, app, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }
    }

    private void finish(Download d, Context app, int status, int reason)
    {
        if (d.removed) {
            d.file.delete();        // Removed while the transfer was still writing
            return;
        }
        d.reason = reason;
        d.status = status;
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName());
        app.sendBroadcast(intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.id));
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query)
    {
        ShadowDownloadManager.ShadowQuery q = Shadow.extract(query);
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        List<Download> selected = new ArrayList<>();
        if (q.getIds() != null) {
            for (long id : q.getIds()) {
                Download d = downloads.get(id);
                if (d != null) {
                    selected.add(d);
                }
            }
        } else {
            selected.addAll(downloads.values());
        }

        // Only these eight columns exist here, while Android's cursor also has others, such as the
        // description, media type and last-modified time; getColumnIndex gives -1 for those.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (Download d : selected) {
            if (statusFlags == null || (statusFlags & d.status) != 0) {
                cursor.addRow(new Object[] {d.id, d.url, d.title, d.status, d.reason, Uri.fromFile(d.file).toString(), d.bytesSoFar, d.totalBytes});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids)
    {
        int count = 0;
        for (long id : ids) {
            Download d = downloads.remove(id);
            if (d == null) {
                continue;
            }
            d.removed = true;       // The transfer stops at its next read
            d.file.delete();
            count++;
        }
        return count;
    }
}
