package de.dalvedex.rfdownloaderservice;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static because the instance the system creates for broadcasts and the static
 * methods called from Unity must see the same maps. _downloadManager stays null until Init, so
 * broadcasts arriving earlier are ignored.
 */
public class RFDownloader extends BroadcastReceiver {

    // Shared preferences constants
    private static final String SHARED_PREFERENCE_NAME = "RFDownloader_DownloadsPotentiallyInProgress";            // If an app is closed while a download is in progress, store the download references and links for later
    private static final String SHARED_PREFERENCE_ONGOING_URLS = "URLS";
    private static final String SHARED_PREFERENCE_REFS = "DOWNLOAD_REFERENCES";
    private static final String SHARED_PREFERENCE_FINISHED_URLS = "FINISHED_URLS";
    private static final String SHARED_PREFERENCE_LOCAL_FILES = "LOCAL_FILES";

    // Unity interface constants
    private static final String CANCELLED_STRING = "CANCELLED";             // Not sent to Unity
    private static final String COMPLETED_STRING = "FINISHED";              // Download completed. The message shall be sent only on status finished
    private static final String ERROR_STRING = "ERROR";                     // Download failed
    private static final String SEPARATOR = ",";

    private static Activity _context;
    private static String _gameObjectName;

    private static DownloadManager _downloadManager;
    private static boolean _useMobileNetwork = true;
    /**
     * Entries are only ever put, never removed. getProgressOfDownloads reports an entry only while
     * its url is still in _downloadRefs, so a url that finished, failed or was cancelled no longer
     * reads its last percentage.
     */
    private static Map<String, Integer> _progressMapping = new ConcurrentHashMap<String, Integer>();            // Progress in percent of each url being downloaded
    private static Map<String, Long> _downloadRefs = new ConcurrentHashMap<String, Long>();                     // Keeps track of the urls being downloaded
    private static Map<String, String> _finishedDownloads = new ConcurrentHashMap<String, String>();            // Keeps track of completed downloads and their local files

    /**
     * A receiver declared in the manifest is instantiated by the system through a public
     * no-argument constructor.
     */
    public RFDownloader()
    {
    }

    /*
     "SetUseMobileNetwork" and "GetUseMobileNetwork" to set whether download can happen over mobile network
     */
    public static void SetUseMobileNetwork(boolean value)
    {
        _useMobileNetwork = value;
    }

    public static boolean GetUseMobileNetwork()
    {
        return _useMobileNetwork;
    }

    /*
     "Init" methods to initialize
     */
    public static boolean Init(final Activity activity, String gameObjectName)
    {
        Log.d("RFDownloader", "############## Starting ############### RFDownloader #### " + gameObjectName);

        _context = activity;
        _gameObjectName = gameObjectName;
        _downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

        /*
        Loading shared preferences.
        The shared preferences are created in case the app was closed while a download in progress. Whenever we destroy the app,
        the download references are saved in Shared Preferences. Here we retrieve them (to be checked and updated for download status).
         */

        SharedPreferences sharedPref = _context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            // A missing key yields "". The restore helpers treat a "" url list as nothing saved,
            // since parsing it would give one empty url.
            String concatenatedURLS = sharedPref.getString(SHARED_PREFERENCE_ONGOING_URLS, "");     //"" is the default value in case URLS doesn't exist.
            String concatenatedRefs = sharedPref.getString(SHARED_PREFERENCE_REFS, "");     //"" is the default value in case URLS doesn't exist.
            String concatenatedFinishedUrls = sharedPref.getString(SHARED_PREFERENCE_FINISHED_URLS, "");     //"" is the default value in case URLS doesn't exist.
            String concatenatedLocalFiles = sharedPref.getString(SHARED_PREFERENCE_LOCAL_FILES, "");     //"" is the default value in case URLS doesn't exist.
            Log.d("RFDownloader", "############## shared pref string " + concatenatedURLS);

            // Ongoing downloads are restored first. A url present in both saved sets ends up with
            // the saved finished path, because restoreFinishedDownloads overwrites it.
            addToOngoingDownloads(concatenatedURLS, concatenatedRefs);
            restoreFinishedDownloads(concatenatedFinishedUrls, concatenatedLocalFiles);
        }

        Log.d("RFDownloader", "############## Finished init. Shared preference is empty = " + (sharedPref == null));

        /*
        Creating the thread for once in charge to update the progress of downloads

        While the download is in progress, the download status has the following values when accessed through DownloadManager cursor :
            STATUS_PENDING - value of 1
            STATUS_RUNNING - value of 2
            STATUS_PAUSED - value of 4
        */
        Thread progressThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This thread runs until the application terminates
                while (true)
                {
                    if (_downloadRefs != null && _downloadManager != null)  {
                        // keySet() of a ConcurrentHashMap is weakly consistent, so urls added or
                        // removed by other threads during this loop never cause a
                        // ConcurrentModificationException.
                        for (String url: _downloadRefs.keySet()) {
                            // Require an update of the progress only for ongoing downloads
                            DownloadManager.Query q = new DownloadManager.Query();
                            try {
                                // If another thread removed the url after keySet() listed it,
                                // get() returns null and unboxing throws. The catch below absorbs
                                // that, and the loop carries on with the next url.
                                long ref = _downloadRefs.get(url);
                                q.setFilterById(ref);


                                Cursor cursor = _downloadManager.query(q);

                                if (cursor.moveToFirst()) {
                                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    // Percent done by float division, e.g. 512 of 2048 bytes gives
                                    // 100.0f * 512 / 2048 = 25. A total of 0 gives NaN, cast to 0,
                                    // or infinity, cast to Integer.MAX_VALUE; an unknown total of
                                    // -1 gives a negative value.
                                    _progressMapping.put(url, (int) (100.0f * bytes_downloaded / bytes_total));
                                }
                                cursor.close();
                            } catch (Exception e) {
                                Log.d("RFDownloader", "Something happened while running progress thread. Exception : " + e);
                            }

                        }
                    }
                }
            }
        });
        progressThread.start();

        return true;
    }

    /*
     "GetProgress" return the progress of the download from a list of urls (provided as a single string of urls separated by comma)
                   The output is a concatenated list of progress values

                  For a url, if the file is on the external storage we return 100, if there is an ongoing download we return the progress, otherwise -1
     */
    public static String GetProgress(String urls) {
        List<String> urlList = parseListOfString(urls);
        List<Integer> results = getProgressOfDownloads(urlList);
        String concatenatedResults = concatenate(results);

        Log.d("RFDownloader", "Get progress for " + urlList.size() + " files. Result = " + concatenatedResults);

        return concatenatedResults;
    }

    /*
     "RequestDownloads" processes the download requests sent by the Unity application.

            - The list of target filenames is a string of concatenated filenames separated by comma
            - Each download uses the target folder at the same index; if there is none, the first target folder is used.
            - The url list, the filename list and the visibility list are expected to be of the same length, otherwise an error is logged.
     */
    public static void RequestDownloads(String urls, String targetFolders, String targetFileNames, String visibilityValues)
    {
        final List<String> urlList = parseListOfString(urls);
        final List<String> folders = parseListOfString(targetFolders);
        final List<String> fileNames = parseListOfString(targetFileNames);
        final List<Boolean> visibilityList = parseListOfBoolean(visibilityValues);

        // The mismatch is only logged. The worker loop still indexes fileNames and visibilityList
        // by url index, so each must have at least as many entries as urlList.
        if (fileNames.size() != urlList.size() || visibilityList.size() != urlList.size())
        {
            Log.e("RFDownloader", "The list of urls and the list of target file names / visibility values do not have the same length.");
        }

        // We start a thread to send in turn all download requests asynchronously
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                int size = urlList.size();
                for (int i = 0; i < size; i++) {
                    // Make sure to get the folder correctly
                    String folder = folders.size() > i ? folders.get(i) : folders.get(0);
                    requestSingleDownload(urlList.get(i), folder, fileNames.get(i), visibilityList.get(i));
                }

            }
        });
        thread.start();
    }

    /*
     "CancelDownloads" is responsible for canceling a download request.
     The method takes a list of urls and for ongoing download cancel their download (and for finished download remove them from external storage)
     */
    public static void CancelDownloads(String urls)
    {
        Log.d("RFDownloader", "CancelDownloads " + urls);

        final List<String> urlList = parseListOfString(urls);

        // We start a thread to cancel all requests at once
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {

                cancelMultipleDownloads(urlList);
            }
        });
        thread.start();
    }

    /*
     "SaveDownloadStatus" takes the current downloads and saves them to shared preferences
     */
    public static void SaveDownloadStatus()
    {
        Log.d("RFDownloader", "############### SAVE DOWNLOADS ###############");

        SharedPreferences sharedPref = _context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Saved keys and values come from separate iterations. Init pairs them back up by index,
        // so both lists must keep the same order.
        String refsToCheck = concatenate(new ArrayList<Long>(_downloadRefs.values()));
        String urlsToCheck = concatenate(new ArrayList<String>(_downloadRefs.keySet()));
        String finishedUrls = concatenate(new ArrayList<String>(_finishedDownloads.keySet()));
        String localFiles = concatenate(new ArrayList<String>(_finishedDownloads.values()));

        Log.d("RFDownloader", "urls to check = " + urlsToCheck);
        Log.d("RFDownloader", "refs to check = " + refsToCheck);
        Log.d("RFDownloader", "finished urls  = " + finishedUrls);
        Log.d("RFDownloader", "local files = " + localFiles);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SHARED_PREFERENCE_ONGOING_URLS, urlsToCheck);
        editor.putString(SHARED_PREFERENCE_REFS, refsToCheck);
        editor.putString(SHARED_PREFERENCE_FINISHED_URLS, finishedUrls);
        editor.putString(SHARED_PREFERENCE_LOCAL_FILES, localFiles);
        // commit() writes synchronously, so the values are stored by the time this returns.
        editor.commit();
    }

    /*
     "onReceive" is reponsible for monitoring the download status and notifying Unity when downloads are complete.
            - onReceive() returns a download complete message regardless of whether the download was successful or failed;
            - We must check the download status and only send the "complete" message when the download was successful
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d("RFDownloader", "onReceive: " + action);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && _downloadManager != null)
        {
            // Defaults to 0 when the broadcast carries no id, which normally matches no download.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = _downloadManager.query(query);

            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                Log.d("RFDownloader", "onReceive: " + uri + " status = " + status);

                // Finished or failed downloads pass this check even when their url is not in
                // _downloadRefs. The key lookup relies on COLUMN_URI matching the exact url string
                // that requestSingleDownload used as the key.
                if (_downloadRefs.containsKey(uri) || status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        // Download was successful.
                        String localPathOfFile = getLocalFileFromCursor(c);
                        // The local path is recorded before Unity is notified, so a GetProgress
                        // call made from the Unity handler already reads 100 for this url.
                        _finishedDownloads.put(uri, localPathOfFile);
                        notifyUnity(COMPLETED_STRING + SEPARATOR + uri + SEPARATOR + localPathOfFile);
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        //Retrieve the reason for failure
                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

                        // return message for unity
                        notifyUnity(ERROR_STRING + SEPARATOR + uri + SEPARATOR + getUnityErrorCode(reason));

                        // The id is read as a string and parsed to a long
                        long id = Long.parseLong(c.getString(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                        // Drops the failed download from DownloadManager, so it cannot be found
                        // again on the next Init.
                        _downloadManager.remove(id);
                    }

                    // Runs for both success and failure, ending tracking of the url as an ongoing
                    // download.
                    _downloadRefs.remove(uri);
                    c.close();
                } else {
                    // This is not a download requested through unity. No need to make a callback, no need to handle the complete download
                    c.close();
                }
            } else {
                c.close();
            }
        }
    }

    /*
     "requestSingleDownload" request a download based on
               - the given urls, the target folder (existing or non-existing), and the target filename
               - the visibility in the notification bar
     */
    private static boolean requestSingleDownload(String url, String targetFolder, String targetFileName, boolean visibleInNotificationBar)
    {
        boolean success = true;

        // Request a download only if
        //      1. a previous download of the same url has not been finished before
        //      2. a previous download of the same url has not been requested
        //      3. a previous download of the same url is not in progress
        if (!checkStatusComplete(url) && !_downloadRefs.containsKey(url) && !isBeingDownloaded(url)) {
            Log.d("RFDownloader", "############## Requesting " + url + ", " + targetFolder + ", " + targetFileName);

            Uri uri = Uri.parse(url); // Url of the file to download.
            DownloadManager.Request request = new DownloadManager.Request(uri);  // Creating request. Pass URL.

            // Creating the title for Request. The title is the filename without its last extension
            String fileNameWithoutExtension = targetFileName.replaceFirst("[.][^.]+$", "");     //"regex = dot + everything but a dot"
            request.setDescription("Download of the file " + targetFileName).setTitle(fileNameWithoutExtension);

            // Making the request to download file at given destination path.
            request.setDestinationInExternalFilesDir(_context, targetFolder, targetFileName);

            request.setVisibleInDownloadsUi(false);
            int visibility = (visibleInNotificationBar) ? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_HIDDEN;
            Log.d("Downloader", "### Request of " + targetFileName + ". Download visible= " + visibility);
            request.setNotificationVisibility(visibility);

            // The flags are read when the request is made, so changing SetUseMobileNetwork later
            // does not affect downloads already queued.
            int allowedNetworkTypes = DownloadManager.Request.NETWORK_WIFI;                 // We always allow WIFI
            if (_useMobileNetwork) {
                allowedNetworkTypes |= DownloadManager.Request.NETWORK_MOBILE;              // Allow mobile network if enabled
            }
            request.setAllowedNetworkTypes(allowedNetworkTypes);

            long downloadRef = _downloadManager.enqueue(request);
            // The key is the url exactly as Unity passed it; the same string is expected back in
            // COLUMN_URI on completion.
            _downloadRefs.put(url, downloadRef);
        }
        else
        {
            success = false;
        }
        return success;
    }

    /*
     "isBeingDownloaded" is called with an url to return whether the download of this url is in progress
    */
    private static boolean isBeingDownloaded(String uri) {
        boolean isBeingDownloaded = false;

        List<String> list = new ArrayList<>();
        list.add(uri);
        List<Integer> result = getProgressOfDownloads(list);
        int progress = -1;
        if (result != null) {
            progress = result.get(0);
        }

        Log.d("RFDownloader", "isBeingDownloaded: progress = " + progress);
        if (progress < 100 && progress >= 0) {
            isBeingDownloaded = true;
        }

        return isBeingDownloaded;
    }

    /*
     "notifyUnity" A method to wrap the simple UnitySendMessage method simple to ease testing
     */
    private static void notifyUnity(String message)
    {
        // Messages are comma-separated, e.g. "FINISHED,<url>,<path>" or "ERROR,<url>,<code>", sent
        // to method CallFromPlugin on the Init game object.
        UnityPlayer.UnitySendMessage(_gameObjectName, "CallFromPlugin", message);
        Log.d("RFDownloader", " UnitySendMessage: ' "+ message +"' was sent");
    }


    /*
     "getUnityErrorCode" maps the DownloadManager error reasons to the codes 1 to 9 reported to Unity.
               Other reasons are returned unchanged.
     */
    private static int getUnityErrorCode(int reason) {
        // DownloadManager error constants become 1 to 9. Any other reason, such as an HTTP status
        // like 404, passes through unchanged.
        int unityCode = reason;
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                unityCode = 1;
                break;

            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                unityCode = 2;
                break;

            case DownloadManager.ERROR_FILE_ERROR:
                unityCode = 3;
                break;

            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                unityCode = 4;
                break;

            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                unityCode = 5;
                break;

            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                unityCode = 6;
                break;

            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                unityCode = 7;
                break;

            case DownloadManager.ERROR_UNKNOWN:
                unityCode = 8;
                break;

            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                unityCode = 9;
                break;

            default:
                break;
        }
        return unityCode;
    }

    /*
     "cancelMultipleDownloads" cancels or removes a list of downloads at once (to iterate through the local download manager status array only once)
                 - if file is being downloaded then cancel the download and remove the file if it was created on the disk
                 - if file is available on the disk then correctly delete the file
    */
    private static void cancelMultipleDownloads(List<String> uris)
    {
        // Removes the urls that are marked as downloaded (e.g they are available on the disk)
        List<String> commonEntries = new ArrayList<>(uris);
        // Works on a copy, so the caller's list is left unchanged. removeFileFromDisk also removes
        // each of these urls from _finishedDownloads.
        commonEntries.retainAll(_finishedDownloads.keySet());
        for (String url: commonEntries) {
            Log.d("RFDownloader", "cancelMultipleDownloads: removing " + url);
            removeFileFromDisk(_finishedDownloads.get(url), url);
        }

        // Cancel downloads which are not complete (e.g not availble on the disk)
        List<String> urisCopy = new ArrayList<>(uris);
        urisCopy.removeAll(commonEntries);

        DownloadManager.Query query = new DownloadManager.Query();
        // STATUS_SUCCESSFUL is not in the filter, so a completed download missing from
        // _finishedDownloads is not removed here.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_FAILED);
        Cursor cursor = _downloadManager.query(query);

        while(cursor.moveToNext())
        {
            String uriFromCursor = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            if (urisCopy.indexOf(uriFromCursor) > -1) {
                int idFromCursor = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String localPathOfFile = getLocalFileFromCursor(cursor);
                removeFileFromDisk(localPathOfFile, uriFromCursor);
                _downloadManager.remove(idFromCursor);
                // remove() should delete the file too. If the file is still present afterwards, it
                // is deleted directly.
                if (!isTheFileOnTheDisk(localPathOfFile)) {
                    Log.d("RFDownloader", "id " + idFromCursor + " was deleted");
                }
                else {
                    // Try to manually delete the file if it is already on the disk
                    File fileToDelete = new File(localPathOfFile);
                    fileToDelete.delete();
                }
                _downloadRefs.remove(uriFromCursor);
            }

        }
        cursor.close();
        // Logged on every call, whether or not anything was cancelled.
        Log.d("RFDownloader", "nothing to delete");
    }

    /*
     "addToOngoingDownloads" takes as input two strings of concatenated url and references, and add them to the _downloadRefs map if these ongoing download have not been completed
     */
    private static void addToOngoingDownloads(String concatenatedURLS, String concatenatedReferences)
    {
        if (concatenatedURLS.equals("")) {
            Log.d("RFDownloader", "**** No previous download ***");
        } else
        {
            List<String> urls = parseListOfString(concatenatedURLS);
            List<String> refs = parseListOfString(concatenatedReferences);

            for (int i = 0; i < urls.size(); i++)
            {
                DownloadManager.Query q = new DownloadManager.Query();
                long ref = 0;
                try {
                    ref = Long.parseLong(refs.get(i));
                } catch (Exception e)
                {
                    Log.d("RFDownloader", "Could not parse ref " + refs.get(i) + ". Skipping download " + urls.get(i));
                    continue;
                }
                q.setFilterById(ref);

                Cursor cursor = _downloadManager.query(q);

                if (cursor.moveToFirst())
                {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    // Only still-active downloads are tracked again. A url whose id
                    // DownloadManager no longer knows fails moveToFirst and is dropped silently.
                    if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                        Log.d("RFDownloader", "############## Adding back previous ongoing download  " + urls.get(i) + " " + ref);
                        _downloadRefs.put(urls.get(i), ref);
                    }
                    else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // if download already finished then move the url to the _finishedDownload list
                        Log.d("RFDownloader", "############## Previous ongoig download finished: " + urls.get(i) + " " + ref + " status = " + status);
                        // Stores the local path as onReceive does
                        String localPath = getLocalFileFromCursor(cursor);
                        _finishedDownloads.put(urls.get(i), localPath);
                    }
                    else {
                        // For failed download we delete the download and the reference
                        Log.d("RFDownloader", "############## Previous ongoig download finished, but unsuccessfully: " + urls.get(i) + " status = " + status);
                        _downloadManager.remove(ref);
                    }

                }
                cursor.close();

            }

            Log.d("RFDownloader", "**** Checking previous downloads finished. ****.");
        }
    }

    /*
     "restoreFinishedDownloads" takes as input two strings of concatenated urls and local files, and add them to the _finishedDownload map
     */
    private static void restoreFinishedDownloads(String concatenatedUrls, String concatenatedLocalFiles)
    {
        if (concatenatedUrls.equals(""))
        {
            Log.d("RFDownloader", "**** No previous finished downloads ***");
        }
        else
        {
            List<String> urls = parseListOfString(concatenatedUrls);
            List<String> localPath = parseListOfString(concatenatedLocalFiles);

            // The lists are paired by index, so on a size mismatch nothing is restored.
            if (urls.size() != localPath.size()) {
                Log.e("RFDownloader", "**** Previous finished downloads: local Files and urls do not match in size !");
            } else {
                for (int i = 0; i < urls.size(); i++)
                {
                    _finishedDownloads.put(urls.get(i), localPath.get(i));
                }
            }
        }
    }

    /*
     "parseListOfString" paser lists of string in the Unity API
      */
    private static List<String> parseListOfString(String concatenatedString) {

        // Accepts both "a,b" and "a, b" and yields [a, b]. "" yields one empty element, and
        // trailing empty elements are dropped. A value containing a comma cannot be carried. The
        // returned list is fixed-size.
        String[] array = concatenatedString.replace(", ", ",").split(SEPARATOR);
        return Arrays.asList(array);
    }

    /*
     "parseListOfBoolean" parser for concatenated list of booleans
        */
    private static List<Boolean> parseListOfBoolean(String concatenatedBooleans) {

        List<String> booleanStrings = parseListOfString(concatenatedBooleans);
        List<Boolean> results = new ArrayList<>();
        for (String string: booleanStrings) {
            // Only a case-insensitive "true" gives true; any other text, including "", gives
            // false.
            results.add(Boolean.parseBoolean(string));
        }

        return results;
    }

    /*
     "concatenate" joins the elements of a list separated by commas
     */
    private static <T> String concatenate(List<T> list) {
        StringBuilder stringBuilder = new StringBuilder();
        String loopDelim = "";

        // A null list and an empty list both give "". Example: [100, -1, 42] gives "100,-1,42".
        if (list == null) {
            return "";
        }
        for(T object : list) {
            stringBuilder.append(loopDelim);
            stringBuilder.append(object.toString());

            loopDelim = SEPARATOR;
        }
        return stringBuilder.toString();
    }

    /*
     "removeFileFromDisk" removes a file from the disk (if it is there) and removes this url from the map of finished downloads
     */
    private static boolean removeFileFromDisk(String localPathOfFile, String url) {
        boolean success = true;

        if (isTheFileOnTheDisk(localPathOfFile)) {
            File fileToDelete = new File(localPathOfFile);
            // Returns true when there was no file to delete; false only when an existing file
            // could not be deleted. The map entry is removed either way.
            success = fileToDelete.delete();
        }

        if (_finishedDownloads.containsKey(url)) {
            _finishedDownloads.remove(url);
        }
        return success;
    }

    /*
     "isTheFileOnTheDisk" retuns true is File is store on the file system
     */
    private static boolean isTheFileOnTheDisk(String localPathOfFile) {
        boolean res = false;

        // Null or empty paths count as absent without touching the file system.
        if (localPathOfFile != null && !localPathOfFile.isEmpty()) {
            File file = new File(localPathOfFile);
            if (file.exists()) {
                Log.d("RFDownloader", "The file " + localPathOfFile + " exist.");
                res = true;
            } else {
                Log.d("RFDownloader", "The file " + localPathOfFile + " is not on the device.");
            }
        }

        return res;
    }

    /*
     "getProgressOfDownloads" returns for each url 100 if the download is complete, the progress if it is ongoing, otherwise -1
     */
    private static List<Integer> getProgressOfDownloads(List<String> uris)
    {
        final int numberOfUrls = uris.size();
        // Every position starts at -1, so urls neither finished nor tracked report -1.
        List<Integer> results = new ArrayList<>(Collections.nCopies(numberOfUrls, -1));

        for (int i = 0; i < numberOfUrls; i++) {
            String url = uris.get(i);

            if (checkStatusComplete(url)) {
                results.set(i, 100);
            } else if (_progressMapping.containsKey(url) && _downloadRefs.containsKey(url)) {
                results.set(i, _progressMapping.get(url));
            }
        }
        return results;
    }

    private static boolean checkStatusComplete(String uri)
    {
        // Returns true when
        //      1. a download has finished successfully
        //      2. the actual file is available on the disk

        boolean isComplete = false;

        if (_finishedDownloads.containsKey(uri)) {
            String localPath = _finishedDownloads.get(uri);
            // A finished entry whose file has vanished is removed, so it reports -1 from then on
            // instead of 100.
            if (isTheFileOnTheDisk(localPath)) {
                isComplete = true;
            } else {
                // This download is obsolete and should be removed.
                _finishedDownloads.remove(uri);
            }
        }
        return isComplete;
    }

    /*
     "getLocalFileFromCursor" returns the downloaded file local path using a DownloadManager cursor
     */
    private static String getLocalFileFromCursor(Cursor cursor)
    {
        // Get cursor of downloaded file
        String downloadFilePath = null;
        String downloadFileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

        if (downloadFileLocalUri != null) {
            File file = new File(Uri.parse(downloadFileLocalUri).getPath());
            downloadFilePath = file.getAbsolutePath();
        }
        return downloadFilePath;
    }

}
