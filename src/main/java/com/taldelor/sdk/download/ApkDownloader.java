/*
 * Downloads APK files by URL on background threads, shows a progress notification for each, and
 * opens the system installer when a file is complete. download records the URL in pendingUrls and
 * runningUrls under the pendingUrls lock, then either installs a file saved earlier or starts a
 * DownloadThread. That thread streams into a .tmp file, resuming from its length, and posts
 * progress and the outcome back through handler. A failed URL stays in pendingUrls, so the
 * periodic check that init starts retries it with appContext.
 */
package com.taldelor.sdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.taldelor.audio.PcmBuffer;
import com.taldelor.sdk.R;
import com.taldelor.utils.AppLog;
import com.taldelor.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ApkDownloader {

    /**
     * Created when the class loads, so handler binds to the Looper of the thread that first
     * touches this class, and every post from a download thread runs there.
     */
    private static ApkDownloader instance = new ApkDownloader();
    private Context appContext;
    /**
     * Next notification id; it is read and incremented under the pendingUrls lock, so each
     * download gets its own id.
     */
    private Integer notificationIdCounter = 1;
    // Re-checks the pending downloads every two minutes.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The lock is held while download runs for each URL; Java locks are reentrant, so
            // download's own synchronized blocks on the same list do not deadlock.
            synchronized (pendingUrls) {
                AppLog.debug("", "check download");
                for (int i = 0; i < pendingUrls.size(); ++i) {
                    download(appContext, pendingUrls.get(i));
                }
            }
            // Posting the next message from inside the handler keeps the loop going; without it
            // the check would run only once.
            handler.sendEmptyMessageDelayed(0, 1000 * 60 * 2);
        }
    };

    private ApkDownloader() {
    }

    public static ApkDownloader getInstance() {
        return instance;
    }

    /**
     * URLs still to be fetched and installed; this list is also the lock that guards runningUrls
     * and notificationIdCounter.
     */
    private ArrayList<String> pendingUrls = new ArrayList<String>();
    // Those of pendingUrls whose download runs now; a check retries the others.
    private ArrayList<String> runningUrls = new ArrayList<String>();

    /**
     * Keeps the application context so the periodic check holds no Activity, appends saved URLs,
     * and posts the first check with no delay.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        pendingUrls.addAll(loadPendingUrls(context));
        handler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Called under the pendingUrls lock the first time a URL is added.
     */
    private void onDownloadQueued(Context context, String url) {
    }

    private List<String> loadPendingUrls(Context context) {
        return new ArrayList<String>();
    }

    /**
     * Called under the pendingUrls lock once a URL has left both lists.
     */
    private void onDownloadFinished(Context context, String url) {
    }
    
    /**
     * Empty URLs and URLs already running return at once. The file name comes from
     * PcmBuffer.md5Hex of the URL bytes plus .apk, so a URL always maps to the same file and a
     * finished file is installed without a new fetch.
     */
    public void download(Context context, String url) {
        if (StringUtil.isEmpty(url)) return;
        synchronized (pendingUrls) {
            if (runningUrls.contains(url)) return;
            runningUrls.add(url);
            if (!pendingUrls.contains(url)) {
                pendingUrls.add(url);
                onDownloadQueued(context, url);
            }
        }
        String apkPath;
        // The app's own files folder: no other app can put or change an APK there.
        File fileDir = context.getFilesDir();
        fileDir.mkdirs();
        try {
            apkPath = fileDir + "/" + new String(PcmBuffer.md5Hex(url.getBytes())) + ".apk";
        } catch (Exception e) {
            e.printStackTrace();
            apkPath = null;
        }
        File apkFile = new File(apkPath);
        // A file under this name counts as complete, because only a finished download is renamed
        // to it; a partial one keeps the .tmp suffix.
        if (apkFile.exists()) {
            synchronized (pendingUrls) {
                runningUrls.remove(url);
                pendingUrls.remove(url);
                onDownloadFinished(context, url);
            }
            installApk(context, apkFile);
        } else {
            int id;
            synchronized (pendingUrls) {
                id = notificationIdCounter++;
            }
            // Shows 0% before the thread starts, so the notification appears at once.
            showProgressNotification(context, url, id, 0);
            new DownloadThread(url, apkPath, context, id).start();
        }
    }
    
    /**
     * Builds a RemoteViews notification titled with the URL, with text like "42%" and a bar out of
     * 100. Posting with the same url tag and nid replaces the earlier one, which is how each
     * update refreshes a single entry.
     */
    private void showProgressNotification(Context context, String url, int nid, int percent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.taldelor_notification_download);
        remoteViews.setTextViewText(R.id.taldelor_notification_title, "" + url);
        remoteViews.setTextViewText(R.id.taldelor_notification_content, "" + percent + "%");
        remoteViews.setProgressBar(R.id.taldelor_notification_progress, 100, percent, false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        notification.icon = R.drawable.taldelor_default_icon;
        notification.contentView = remoteViews;
        notification.contentIntent = contentIntent;
        // The user cannot dismiss it; cancelNotification removes it when the download ends.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(url, nid, notification);
    }
    
    /**
     * Uses the same url tag and id pair as showProgressNotification, which the cancel needs in
     * order to match.
     */
    private void cancelNotification(Context context, String url, int nid) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(url, nid);
    }
    
    public void release() {
    }

    /**
     * Runs one HTTP download into filePath + ".tmp" and reports back only through handler posts,
     * so list changes, notifications and the install happen on the handler's thread.
     */
    private class DownloadThread extends Thread {

        private String url;
        private String filePath;
        private Context context;
        private int notificationId;

        public DownloadThread(String url, String filePath, Context context,
                int nid) {
            super();
            this.url = url;
            this.filePath = filePath;
            this.context = context;
            this.notificationId = nid;
        }

        @Override
        public void run() {
            super.run();
            URL urlObj = null;
            HttpURLConnection conn = null;
            InputStream inStream = null;
            BufferedInputStream inputStream = null;
            RandomAccessFile outputStream = null;
            try {
                String tempFilePath = filePath + ".tmp";
                File tempFile = new File(tempFilePath);
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                // Resume from what is already in the temporary file.
                long downloadedLength = tempFile.length();
                urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setAllowUserInteraction(true);
                // Asks for an uncompressed body so the byte counts line up with the file length
                // and the Range offset.
                conn.setRequestProperty("Accept-Encoding", "identity");
                // A 1000-byte .tmp file sends "bytes=1000-"; an empty one sends "bytes=0-".
                conn.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                outputStream = new RandomAccessFile(tempFile, "rw"); 
                outputStream.seek(downloadedLength);
                // getInputStream sends the request; the response code is known only after this
                // call.
                inStream = conn.getInputStream(); 
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // The server sent the whole file, not the rest: start over.
                    downloadedLength = 0;
                    outputStream.setLength(0);
                }
                inputStream = new BufferedInputStream(inStream);
                int countRead = -1;
                int bufferSize = 8192;
                byte[] bytes = new byte[bufferSize];
                // The total is the kept length plus what this response holds, e.g. 1000 + 3000 =
                // 4000. After a full reply, downloadedLength is already 0, so it is just the
                // content length; an unknown length (-1) gives 0 and progress stays at 0%.
                long total = conn.getContentLength() < 0 ? 0 : downloadedLength + conn.getContentLength();
                while ((countRead = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, countRead);
                    downloadedLength += countRead;
                    // Copied to a final local so the posted Runnable sees this chunk's count; with
                    // total 4000 and current 2000 it shows 50%.
                    final long current = downloadedLength;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressNotification(context, url, notificationId, total > 0 ? (int) (current * 100f / total) : 0);
                        }
                    });
                }
                // Renaming to the final name is what later marks the file complete for download.
                tempFile.renameTo(new File(filePath));
                // Readable by the installer, which reads it from the app's folder.
                new File(filePath).setReadable(true, false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingUrls) {
                            runningUrls.remove(url);
                            pendingUrls.remove(url);
                            onDownloadFinished(context, url);
                        }
                        cancelNotification(context, url, notificationId);
                        installApk(context, new File(filePath));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the URL leaves runningUrls but stays in pendingUrls, and the .tmp
                // file is kept, so the next periodic check resumes from it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingUrls) {
                            runningUrls.remove(url);
                        }
                        cancelNotification(context, url, notificationId);
                    }
                });
            } finally {
                // Each stream is closed on its own, so one failing close does not skip the rest.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();  
                }
            }
        }

    }

    /**
     * Opens the system package installer for the file; FLAG_ACTIVITY_NEW_TASK is needed because
     * the context may be the application context rather than an Activity.
     */
    private Intent installApk(Context context, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return intent;
    }

}
