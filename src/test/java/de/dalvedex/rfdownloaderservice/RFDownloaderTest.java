/*
 * Drives the static RFDownloader entry points the way a Unity game does, against a local
 * FileServer and the DownloadManager of a Robolectric activity. Results are checked through
 * GetProgress, DownloadManager rows, files on disk, saved preferences and the RFDownloader log
 * lines. Each test gets a fresh server and activity in setUp, and tearDown stops the server, which
 * also releases any stalled transfer. Downloads run on other threads, so assertions wait through
 * polling helpers that idle the main looper between tries and give up after 400 tries of 50 ms.
 */
package de.dalvedex.rfdownloaderservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RFDownloaderTest {

    private FileServer server;
    private Activity activity;
    /**
     * Tests enqueue rows here themselves, as an earlier run would have, and query it to check what
     * RFDownloader queued or removed.
     */
    private DownloadManager downloadManager;

    @Before
    public void setUp() throws Exception
    {
        server = new FileServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloadManager = activity.getSystemService(DownloadManager.class);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void initRestoresWhatAnEarlierRunSaved() throws Exception
    {
        // The stalled file keeps its row running at half, and the missing path fails with 404.
        // Both are enqueued directly and saved as ongoing with their ids, while a file already on
        // disk is saved as finished.
        String ongoing = server.put("/restore/ongoing.bin", new byte[2000], "stalled");
        String failed = server.url("/restore/missing.bin");
        long ongoingId = downloadManager.enqueue(request(ongoing, "ongoing.bin"));
        long failedId = downloadManager.enqueue(request(failed, "missing.bin"));
        File saved = new File(activity.getExternalFilesDir("restore"), "saved.txt");
        Files.write(saved.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
        String savedUrl = server.url("/restore/saved.txt");
        // Init must meet the missing file's row already FAILED, so that it takes the restore path
        // for failed rows.
        awaitStatus(failedId, DownloadManager.STATUS_FAILED);
        saveAsAnEarlierRun(ongoing + "," + failed, ongoingId + "," + failedId, savedUrl, saved.getPath());

        RFDownloader.Init(activity, "Downloader");

        // After Init no row may remain for the failed url. Progress expects 50 for 1000 of the
        // stalled file's 2000 bytes, -1 for the failed url and 100 for the saved file on disk.
        assertEquals(0, idsOf(failed).size());
        assertEquals("50,-1,100", waitForProgress(ongoing + "," + failed + "," + savedUrl, "50,-1,100"));
    }

    @Test
    public void mobileNetworkSettingHoldsNewDownloadsUntilWifi() throws Exception
    {
        RFDownloader.Init(activity, "Downloader");
        String held = server.put("/network/held.txt", "held".getBytes(StandardCharsets.UTF_8), "");
        String wifi = server.put("/network/wifi.txt", "wifi".getBytes(StandardCharsets.UTF_8), "");
        // With mobile data off, the request is held, because the default active network here is
        // not Wi-Fi; its progress is expected to read 0 rather than -1.
        RFDownloader.SetUseMobileNetwork(false);
        try {
            assertFalse(RFDownloader.GetUseMobileNetwork());
            RFDownloader.RequestDownloads(held, "network", "held.txt", "true");
            assertEquals("0", waitForProgress(held, "0"));

            // Once Wi-Fi is the active network the next request runs, while the held one stays
            // where it was, as zero server hits on its path confirm.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            RFDownloader.RequestDownloads(wifi, "network", "wifi.txt", "true");
            assertEquals("100", waitForProgress(wifi, "100"));
            assertEquals(0, server.hits("/network/held.txt"));
        } finally {
            // Set back even when an assertion fails, so later tests are not held waiting for
            // Wi-Fi.
            RFDownloader.SetUseMobileNetwork(true);
        }
    }

    @Test
    public void requestDownloadsQueuesEachUrlOnceIntoItsFolder() throws Exception
    {
        RFDownloader.Init(activity, "Downloader");
        String one = server.put("/request/one.txt", "first".getBytes(StandardCharsets.UTF_8), "");
        String two = server.put("/request/two.bin", "second".getBytes(StandardCharsets.UTF_8), "");
        String three = server.put("/request/three.txt", "third".getBytes(StandardCharsets.UTF_8), "");

        // One file name too many: logged as an error; the repeated url is already being downloaded
        RFDownloader.RequestDownloads(one + "," + two + "," + one, "request", "one.txt,two.bin,again.txt,extra.txt", "true,false,true");
        // FINISHED arrives through the log lines that messages collects, carrying the url and the
        // local path.
        assertTrue(waitForMessage("FINISHED," + one + "," + new File(activity.getExternalFilesDir("request"), "one.txt").getPath()));
        assertEquals("100,100", waitForProgress(one + "," + two, "100,100"));
        // The surplus fourth name must have produced at least one error-level log under the
        // RFDownloader tag.
        assertTrue(ShadowLog.getLogsForTag("RFDownloader").stream().anyMatch(log -> log.type == Log.ERROR));
        assertEquals("second", read(new File(activity.getExternalFilesDir("request"), "two.bin")));
        // two.bin was requested with its flag false, and its DownloadManager row is expected to
        // carry the title two.
        assertEquals("two", titleOf(two));

        // A url already finished on disk is not queued again; each url takes the folder at its index
        RFDownloader.RequestDownloads(one + "," + three, "request,other", "later.txt,three.txt", "true,true");
        assertEquals("100", waitForProgress(three, "100"));
        assertEquals("third", read(new File(activity.getExternalFilesDir("other"), "three.txt")));
        assertFalse(new File(activity.getExternalFilesDir("request"), "again.txt").exists());
        assertFalse(new File(activity.getExternalFilesDir("request"), "later.txt").exists());
        // One hit proves that neither the repeat in the first call nor the second call fetched
        // this file again.
        assertEquals(1, server.hits("/request/one.txt"));
    }

    @Test
    public void getProgressGivesHundredPercentageOrMinusOne() throws Exception
    {
        RFDownloader.Init(activity, "Downloader");
        String[] urls = requestFinishedAndHalfDone("progress");

        // One finished file, one stalled at 2000 of 4000 bytes, and a url never requested, which
        // reads -1.
        assertEquals("100,50,-1", RFDownloader.GetProgress(urls[0] + "," + urls[1] + "," + server.url("/progress/never-requested.txt")));
    }

    @Test
    public void cancelDownloadsStopsOngoingAndDeletesFinished() throws Exception
    {
        RFDownloader.Init(activity, "Downloader");
        String[] urls = requestFinishedAndHalfDone("cancel");
        String done = urls[0];
        String half = urls[1];

        // Covers both states in one call: the finished file must be deleted from disk and the
        // stalled transfer's row removed, and both urls must then read -1.
        RFDownloader.CancelDownloads(done + "," + half);

        assertEquals("-1,-1", waitForProgress(done + "," + half, "-1,-1"));
        assertFalse(new File(activity.getExternalFilesDir("cancel"), "done.txt").exists());
        assertFalse(new File(activity.getExternalFilesDir("cancel"), "half.bin").exists());
        assertEquals(0, idsOf(half).size());
    }

    @Test
    public void saveDownloadStatusWritesOngoingAndFinishedInPairs() throws Exception
    {
        RFDownloader.Init(activity, "Downloader");
        String[] urls = requestFinishedAndHalfDone("save");
        String done = urls[0];
        String half = urls[1];

        RFDownloader.SaveDownloadStatus();

        // The keys hold comma-joined lists where the n-th reference belongs to the n-th url and
        // the n-th local file to the n-th finished url. The indexOf lookups check that pairing
        // whatever the order.
        SharedPreferences saved = activity.getSharedPreferences("RFDownloader_DownloadsPotentiallyInProgress", Context.MODE_PRIVATE);
        List<String> ongoing = Arrays.asList(saved.getString("URLS", "").split(","));
        List<String> refs = Arrays.asList(saved.getString("DOWNLOAD_REFERENCES", "").split(","));
        List<String> finished = Arrays.asList(saved.getString("FINISHED_URLS", "").split(","));
        List<String> files = Arrays.asList(saved.getString("LOCAL_FILES", "").split(","));
        assertEquals(String.valueOf(idsOf(half).get(0)), refs.get(ongoing.indexOf(half)));
        assertEquals(new File(activity.getExternalFilesDir("save"), "done.txt").getPath(), files.get(finished.indexOf(done)));
    }

    @Test
    public void onReceiveTellsUnityOfEachFinishAndFailure() throws Exception
    {
        RFDownloader.Init(activity, "Downloader");
        String done = server.put("/receive/done.txt", "done".getBytes(StandardCharsets.UTF_8), "");
        String missing = server.url("/receive/missing.txt");
        String broken = server.put("/receive/broken.txt", "broken".getBytes(StandardCharsets.UTF_8), "broken");

        // done succeeds, missing answers 404, and broken announces 12 bytes but sends 6, which
        // ends its transfer early.
        RFDownloader.RequestDownloads(done + "," + missing + "," + broken, "receive", "done.txt,missing.txt,broken.txt", "true,true,true");

        File file = new File(activity.getExternalFilesDir("receive"), "done.txt");
        assertTrue(waitForMessage("FINISHED," + done + "," + file.getPath()));
        // The value after the url is the failure reason; for the missing file it is the HTTP
        // status 404.
        assertTrue(waitForMessage("ERROR," + missing + ",404"));
        assertTrue(waitForMessage("ERROR," + broken + ",4"));
        // Once reported, neither failed url may keep a DownloadManager row.
        assertEquals(0, idsOf(missing).size() + idsOf(broken).size());
    }

    // Stale percentages and a download that finished while the app was closed
    @Test
    public void progressIsNotStaleAndFinishedWhileClosedReadsHundred() throws Exception
    {
        // Enqueued and finished before Init, then saved only as ongoing with its id, so Init must
        // find its SUCCESSFUL row and report 100.
        String finishedWhileClosed = server.put("/stale/closed.txt", "closed".getBytes(StandardCharsets.UTF_8), "");
        long id = downloadManager.enqueue(request(finishedWhileClosed, "closed.txt"));
        awaitStatus(id, DownloadManager.STATUS_SUCCESSFUL);
        saveAsAnEarlierRun(finishedWhileClosed, String.valueOf(id), "", "");

        RFDownloader.Init(activity, "Downloader");
        assertEquals("100", RFDownloader.GetProgress(finishedWhileClosed));

        String missing = server.url("/stale/missing.txt");
        RFDownloader.RequestDownloads(missing, "stale", "missing.txt", "true");
        assertTrue(waitForMessage("ERROR," + missing + ",404"));
        // After its failure the url must read -1, not a percentage left over from earlier.
        assertEquals("-1", RFDownloader.GetProgress(missing));
    }

    // Requests a file and one that stalls half way; waits for the first's FINISHED and the other's 50
    private String[] requestFinishedAndHalfDone(String folder) throws InterruptedException
    {
        String done = server.put("/" + folder + "/done.txt", "done".getBytes(StandardCharsets.UTF_8), "");
        // 4000 bytes make the expected 50 exact: the server sends 2000 and holds the rest until
        // stop.
        String half = server.put("/" + folder + "/half.bin", new byte[4000], "stalled");
        RFDownloader.RequestDownloads(done + "," + half, folder, "done.txt,half.bin", "true,true");
        assertTrue(waitForMessage("FINISHED," + done + "," + new File(activity.getExternalFilesDir(folder), "done.txt").getPath()));
        assertEquals("50", waitForProgress(half, "50"));
        return new String[] {done, half};
    }

    private DownloadManager.Request request(String url, String fileName)
    {
        // The folder is fixed at restore for every caller, including closed.txt in the stale test.
        return new DownloadManager.Request(Uri.parse(url)).setDestinationInExternalFilesDir(activity, "restore", fileName);
    }

    private void saveAsAnEarlierRun(String urls, String refs, String finishedUrls, String localFiles)
    {
        // Uses the preference file and keys that the save test reads back after
        // SaveDownloadStatus, so Init finds them as a previous run's state. commit writes them
        // before Init is called.
        activity.getSharedPreferences("RFDownloader_DownloadsPotentiallyInProgress", Context.MODE_PRIVATE).edit()
                .putString("URLS", urls).putString("DOWNLOAD_REFERENCES", refs)
                .putString("FINISHED_URLS", finishedUrls).putString("LOCAL_FILES", localFiles).commit();
    }

    private void awaitStatus(long id, int status) throws InterruptedException
    {
        // Only the DownloadManager row is read, so the looper is not idled. After 400 tries it
        // returns without a signal, and the caller's later assertions fail instead.
        for (int i = 0; i < 400; i++) {
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id).setFilterByStatus(status))) {
                if (cursor.moveToFirst()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    // Polls as a Unity game would, running the main looper between polls as frames do
    private String waitForProgress(String urls, String expected) throws InterruptedException
    {
        String progress = RFDownloader.GetProgress(urls);
        // Returns the last value read, matching or not, so assertEquals shows what was actually
        // seen.
        for (int i = 0; i < 400 && !progress.equals(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            progress = RFDownloader.GetProgress(urls);
        }
        return progress;
    }

    private boolean waitForMessage(String message) throws InterruptedException
    {
        for (int i = 0; i < 400 && !messages().contains(message); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a message that arrived during the last sleep still
        // counts.
        return messages().contains(message);
    }

    private List<String> messages()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("RFDownloader")) {
            // Only lines with this prefix are kept. The substring strips the prefix and the
            // trailing "' was sent", leaving for example FINISHED,url,path.
            if (log.msg.startsWith(" UnitySendMessage: ' ")) {
                messages.add(log.msg.substring(" UnitySendMessage: ' ".length(), log.msg.length() - "' was sent".length()));
            }
        }
        return messages;
    }

    private List<Long> idsOf(String url)
    {
        List<Long> ids = new ArrayList<>();
        // An unfiltered query lists every row, so the match is on COLUMN_URI and may give several
        // ids or none.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                if (url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                    ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        return ids;
    }

    private String titleOf(String url)
    {
        // Takes the first id for the url, so it throws when the url has no row.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(idsOf(url).get(0)))) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
        }
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
