/*
 * Serves two files and one missing path from a local FileServer and asks RFDownloader for all
 * three in a single call. It then polls GetProgress in a frame loop, idling the main looper
 * between polls. Afterwards it cancels the first file and waits until that file reads -1. Finally
 * it prints the progress, saves the download status and stops the server.
 */
package de.dalvedex.rfdownloaderservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The example: does the Unity app's part, under Robolectric as the Android host. Not a test; run
 * it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception
    {
        FileServer server = new FileServer();
        String first = server.put("/first.txt", "The first file".getBytes(StandardCharsets.UTF_8), "");
        String second = server.put("/second.bin", new byte[100000], "");
        String missing = server.url("/missing.txt");
        String urls = first + "," + second + "," + missing;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RFDownloader.Init(activity, "Downloader");
        RFDownloader.RequestDownloads(urls, "downloads", "first.txt,second.bin,missing.txt", "true,true,false");

        // Polls once a frame until each file is on disk (100) or has failed (-1 after it was tracked)
        boolean[] tracked = new boolean[3];
        // 300 frames of 100 ms cap the wait at about 30 seconds; done ends it earlier.
        for (int frame = 0; frame < 300; frame++) {
            String[] progress = RFDownloader.GetProgress(urls).split(",");
            System.out.println("GetProgress: " + String.join(",", progress));
            boolean done = true;
            for (int i = 0; i < 3; i++) {
                // tracked latches true the first time an entry reads anything but -1, so a -1 seen
                // before that is not yet taken as a failure.
                tracked[i] |= !progress[i].equals("-1");
                done &= progress[i].equals("100") || (tracked[i] && progress[i].equals("-1"));
            }
            if (done) {
                break;
            }
            // Runs the work queued on the main thread between polls, as a frame would, so results
            // delivered there are handled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        RFDownloader.CancelDownloads(first);
        // This loop only sleeps and never idles the looper, for at most 300 waits of 100 ms.
        for (int frame = 0; frame < 300 && !RFDownloader.GetProgress(first).equals("-1"); frame++) {
            Thread.sleep(100);
        }
        System.out.println("GetProgress after cancelling the first file: " + RFDownloader.GetProgress(urls));
        RFDownloader.SaveDownloadStatus();
        server.stop();
    }
}
