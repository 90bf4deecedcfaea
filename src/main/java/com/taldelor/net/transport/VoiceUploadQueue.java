/*
 * Queues voice messages for a single background worker thread; the queue stores the tasks and is
 * also the Runnable the worker runs. enqueue starts the worker if it is not running and then puts
 * a task. run loops on take until stopWorker clears running and interrupts it, after which the
 * remaining tasks are cleared and the worker reference is dropped. The running flag and the worker
 * field are written only while holding the queue's monitor. Two static helpers post form requests
 * through Apache HttpClient and read the JSON reply line by line.
 */
package com.taldelor.net.transport;

import android.util.Log;

import com.taldelor.bean.TaldelorVoiceMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceUploadQueue extends LinkedBlockingQueue<VoiceUploadQueue.UploadTask> implements
        Runnable {

    private static final long serialVersionUID = 5692814883416501250L;

    private static final String LOG_TAG = "voiceUpload";

    public interface UploadCallback {
        void onComplete();
    }


    /**
     * Pairs one voice message with the callback given when it was queued.
     */
    final class UploadTask {
        private TaldelorVoiceMessage message;
        private VoiceUploadQueue.UploadCallback callback;
        private VoiceUploadQueue owner;

        public UploadTask(TaldelorVoiceMessage message, VoiceUploadQueue.UploadCallback callback) {
            this.message = message;
            this.callback = callback;
        }
    }

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static VoiceUploadQueue instance = null;

    private Thread worker;

    private VoiceUploadQueue.UploadCallback callback;

    /**
     * Set in startWorker and cleared in stopWorker; run checks it each time take returns or is
     * interrupted.
     */
    private boolean running = false;

    private VoiceUploadQueue() {
    }

    private synchronized static VoiceUploadQueue getInstance() {
        if (instance == null) {
            instance = new VoiceUploadQueue();
        }
        return instance;
    }

    private void enqueue(TaldelorVoiceMessage voiceMsg, VoiceUploadQueue.UploadCallback callback) {
        // The worker is started before the put, and an already running worker only logs and
        // returns false; a null message still starts the worker but adds nothing.
        startWorker();
        if (voiceMsg != null) {
            try {
                // The queue is built with the default LinkedBlockingQueue capacity of
                // Integer.MAX_VALUE, so put does not block in practice; if it is interrupted, the
                // task is dropped.
                put(new UploadTask(voiceMsg, callback));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void run() {
        // An interrupt from stopWorker wakes take so the loop checks running again; an interrupt
        // while running is still true only resumes the wait.
        while (running) {
            try {
                // 取出并丢弃队列中的任务
                take();
            } catch (InterruptedException ignore) {
            }
        }
        // Tasks left in the queue are dropped once the loop ends.
        clear();
        synchronized (this) {
            worker = null;
        }
    }

    private final boolean startWorker() {
        synchronized (this) {
            if (running) {
                Log.d(LOG_TAG, "aready start");
                return false;
            }
            running = true;
            // The queue itself is the Runnable, so the new thread runs this object's run method.
            worker = new Thread(this);
            worker.start();
        }
        return true;
    }

    private void stopWorker() {
        synchronized (this) {
            running = false;
            if (worker != null) {
                // The interrupt wakes a worker blocked in take, and the reference is dropped right
                // away without waiting for the thread to finish.
                worker.interrupt();
                worker = null;
            }
        }
    }

    /**
     * Posts a request with no body to the UploadFile path and reads the reply in full; network
     * errors, and a parse failure or missing FileID on status 200, propagate to the caller.
     */
    private static String[] requestUploadFile() throws Exception {
        final String base = "";
        HttpClient client = new DefaultHttpClient();
        BasicHttpContext localContext = new BasicHttpContext();

        Log.d("", "upload=" + base);
        HttpPost httpPost = new HttpPost(base + "UploadFile");
        HttpResponse response = client.execute(httpPost, localContext);
        InputStream is = response.getEntity().getContent();
        int statusCode = response.getStatusLine().getStatusCode();

        // InputStreamReader with no charset uses the platform default, and readLine drops line
        // breaks, so the lines are joined into one string before parsing.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer buff = new StringBuffer();

        String line;
        while ((line = reader.readLine()) != null) {
            buff = buff.append(line);
        }
        Log.d(LOG_TAG, "return " + buff);
        reader.close();
        // 对返回消息解包

        Log.d(LOG_TAG, "resp code = " + statusCode);
        if (statusCode == 200) {
            // 提取filekey
            JSONObject obj;
            String fileKey;
            try {
                obj = new JSONObject(buff.toString());
                fileKey = obj.getString("FileID");

                return null;
            } catch (JSONException e) {
                throw e;
            }

        }
        return null;
    }

    /**
     * Returns 0 for a null key without sending a request, the Length value on HTTP 200, and -1 for
     * any other HTTP status; a missing or non-numeric Length throws JSONException.
     */
    private static long getFileLength(String fileKey) throws Exception {
        long length = 0;
        if (fileKey == null) {
            return length;
        }

        final String base = "";
        HttpClient client = new DefaultHttpClient();
        BasicHttpContext localContext = new BasicHttpContext();

        Log.d("", "GetFileInfo=" + base);
        HttpPost httpPost = new HttpPost(base + "GetFileInfo");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("FileID", String.valueOf(fileKey)));
        // Sent as a UTF-8 url-encoded form whose only field is FileID.
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = client.execute(httpPost, localContext);
        InputStream is = response.getEntity().getContent();
        int statusCode = response.getStatusLine().getStatusCode();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer buff = new StringBuffer();

        String line;
        while ((line = reader.readLine()) != null) {
            buff = buff.append(line);
        }
        Log.d(LOG_TAG, "return " + buff);
        reader.close();
        // 对返回消息解包

        Log.d(LOG_TAG, "resp code = " + statusCode);
        if (statusCode == 200) {
            JSONObject obj;
            try {
                obj = new JSONObject(buff.toString());
                length = obj.getLong("Length");

                return length;
            } catch (JSONException e) {
                throw e;
            }

        }
        return -1;
    }

    private VoiceUploadQueue.UploadCallback getCallback() {
        return callback;
    }

    private void setCallback(VoiceUploadQueue.UploadCallback callback) {
        this.callback = callback;
    }

}
