package com.taldelor.net;

import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.taldelor.api.RequestSender;
import com.taldelor.audio.PcmBuffer;
import com.taldelor.net.request.TaldelorBaseRequest;
import com.taldelor.net.request.RequestParam;
import com.taldelor.utils.AppLog;
import com.taldelor.utils.DesEdeCipher;
import com.taldelor.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends TaldelorBaseRequest objects as HTTP POSTs on background executors. Every send method
 * returns at once with a future, which completes true only after a 200 response has been handled.
 */
public final class HttpRequestSender implements RequestSender {
	/**
	 * Signatures of requests still in flight. Contains-then-add runs under a lock on this vector,
	 * so two identical requests cannot both pass the check.
	 */
	private Vector<String> sentSignatures = new Vector<String>();
	private RequestDispatcher dispatcher;
	private String username;
	private byte[] desKey;
	private String baseUrl;

	private HttpRequestSender(String username) {
		new HandlerThread("http", Process.THREAD_PRIORITY_BACKGROUND).start();
		this.username = username;
		dispatcher = new RequestDispatcher();
	}

	public static RequestSender create(String username) {
		return new HttpRequestSender(username);
	}

	/**
	 * Returns true when skipped as a duplicate or handled with status 200, and false on another
	 * status or an exception. Only success sets the future to true; otherwise it keeps the false
	 * it was created with.
	 */
	private boolean sendRequest(TaldelorRequestFuture future, byte key[], String baseUrl, TaldelorBaseRequest request, String url,
			boolean skipDuplicate, int connectionTimeout, int socketTimeout) {
		String signature = null;
		// skip a request identical to one still in flight
		if (skipDuplicate) {
			synchronized (sentSignatures) {
				signature = computeSignature(url, request.getParams(), request.toString(), request.shouldEncrypt());
				// This return comes before the try block, so the finally below does not remove the
				// signature the first request still holds.
				if (sentSignatures.contains(signature))
					return true;
				sentSignatures.add(signature);
			}
		}
		try {
			// A null url means the configured base URL. The request name is appended to it.
			String completeURL = ((url == null) ? baseUrl : url) + request.getName();
			// A null username is sent as the text "null".
			request.addHeader(TaldelorBaseRequest.uidParam, URLEncoder.encode(username + ""));
			request.addHeader(TaldelorBaseRequest.ukeyParam, StringUtil.getString(key));

			HttpResponse response = executeHttp(future, key, completeURL, request.getParams(), request.toString(), request.getHeaders(), request.getEntity(),
					request.shouldEncrypt(), connectionTimeout, socketTimeout);
			if (skipDuplicate && response == null) {
				return true;
			}

			int code = response.getStatusLine().getStatusCode();
			request.setStatusCode(code);
			AppLog.debug("AsycRequest", "state code = " + code + ", " + completeURL);
			if (code != HttpStatus.SC_OK) {
				request.onError(code);
				return false;
			}
			request.onResponse(response.getEntity().getContent(), response.getEntity().getContentLength());
			// The future completes before onSuccess runs, so a caller blocked in get() may resume
			// while onSuccess is still running.
			future.set(true);
			request.onSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			// -100 marks a failure that has no HTTP status.
			request.onError(-100);
			future.set(false);
			return false;
		} finally {
			// Also runs on the early returns inside try, so a finished request always frees its
			// signature for resending.
			if (skipDuplicate) {
				synchronized (sentSignatures) {
					sentSignatures.remove(signature);
				}
			}
		}
		return true;
	}

	@Override
	public final TaldelorRequestFuture send(TaldelorBaseRequest command) {
		// Default connection and socket timeouts are 30000 ms each.
		return sendToUrlWithTimeouts(command, null, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendToUrl(TaldelorBaseRequest command, String url) {
		return sendToUrlWithTimeouts(command, url, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendAsyncToUrl(TaldelorBaseRequest command, String url) {
		return sendAsyncToUrlWithTimeouts(command, url, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendAsync(TaldelorBaseRequest command) {
		return sendAsyncToUrlWithTimeouts(command, null, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendWithTimeouts(TaldelorBaseRequest command, int connectionTimeOut, int soTimeOut) {
		return sendToUrlWithTimeouts(command, null, connectionTimeOut, soTimeOut);
	}

	@Override
	public final TaldelorRequestFuture sendToUrlWithTimeouts(TaldelorBaseRequest command, String url, int connectionTimeout, int soTimeout) {
		// what=1 picks the single-thread executor, so these calls run one at a time in submission
		// order. They still return at once; to wait, call get() on the future.
		Message message = new Message();
		message.what = 1;
		message.arg1 = connectionTimeout;
		message.arg2 = soTimeout;
		HashMap<String, Object> messageobj = new HashMap<String, Object>();
		messageobj.put("command", command);
		messageobj.put("url", url);
		message.obj = messageobj;
		return this.dispatcher.dispatch(message, true);
	}

	@Override
	public final TaldelorRequestFuture sendAsyncToUrlWithTimeouts(TaldelorBaseRequest command, String url, int connectionTimeout, int soTimeout) {
		Message message = new Message();
		// what=0 picks the cached pool, so these requests run concurrently.
		message.what = 0;
		message.arg1 = connectionTimeout;
		message.arg2 = soTimeout;
		HashMap<String, Object> messageobj = new HashMap<String, Object>();
		messageobj.put("command", command);
		messageobj.put("url", url);
		message.obj = messageobj;
		return this.dispatcher.dispatch(message, true);
	}

	final class RequestDispatcher {
		private ExecutorService cachedPool;
		private ExecutorService scheduledPool;

		public RequestDispatcher() {
			this.cachedPool = Executors.newCachedThreadPool();
			this.scheduledPool = Executors.newSingleThreadScheduledExecutor();
		}

		public final TaldelorRequestFuture dispatch(Message message, boolean skipDuplicate) {
			HashMap<String, Object> messdata = (HashMap<String, Object>) message.obj;
			TaldelorBaseRequest command = (TaldelorBaseRequest) messdata.get("command");
			String url = (String) messdata.get("url");
			int connectionTimeOut = message.arg1;
			int soTimeOut = message.arg2;
			ExecutorService executor = null;
			// Only 0 and 1 are handled. Any other value leaves executor null, and execute throws
			// NullPointerException.
			switch (message.what) {
			case 0:
				executor = this.cachedPool;
				break;
			case 1:
				executor = this.scheduledPool;
				break;
			}

			// Duplicate skipping is always on for dispatched tasks.
			HttpRequestSender.RequestTask requestTask = HttpRequestSender.this.new RequestTask(connectionTimeOut, soTimeOut, command, url,
					true);
			TaldelorRequestFuture future = new TaldelorRequestFuture(requestTask);
			// The task uses its future to report the result and to register the HttpPost for
			// cancellation, so the link is made before execute.
			requestTask.future = future;
			executor.execute(future);
			return future;
		}
	}

	/**
	 * A given entity takes precedence over postdatas. When encrypting, the body is the query
	 * string rather than the params. headers must then be non-null and modifiable, because a
	 * header is appended.
	 */
	private static HttpResponse executeHttp(TaldelorRequestFuture future, byte key[], String url, List<RequestParam> postdatas, String query, List<RequestParam> headers,
			HttpEntity entity, boolean encrypt, int connectionTimeout, int socketTimeout) throws Exception {
		HttpResponse response = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), socketTimeout);
			HttpPost httppost = new HttpPost(url);
			// Registered before execute, so a cancel that races with this call still aborts the
			// post.
			future.setMethod(httppost);
			boolean entity_set = false;
			if (entity != null) {
				entity_set = true;
				httppost.setEntity(entity);
			}

			if ((!entity_set) && (postdatas != null)) {
				if (encrypt) {
					headers.add(new RequestParam("ENCRYPT", "AES"));
					byte plainBytes[] = StringUtil.getBytes(query);
					// Always appends 1 to 8 zero bytes to reach a multiple of 8. For example, 13
					// bytes get 3 for 16, and 16 bytes get 8 for 24. The pad count goes to
					// encrypt.
					byte completeData[] = new byte[8 - plainBytes.length % 8 + plainBytes.length];
					System.arraycopy(plainBytes, 0, completeData, 0, plainBytes.length);
					byte encrypted[] = DesEdeCipher.encrypt(key, completeData, 0, 8 - plainBytes.length % 8);
					httppost.setEntity(new ByteArrayEntity(encrypted));
				} else {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					for (RequestParam param : postdatas) {
						nvps.add(new BasicNameValuePair(param.getKey(), param.getValue()));
					}
					httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				}
			}
			if (headers != null) {
				for (RequestParam head : headers) {
					httppost.addHeader(head.getKey(), head.getValue());
				}
			}
			response = httpclient.execute(httppost);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return response;
	}

	/**
	 * Key for the in-flight check, built from url, body, params and the encrypt flag. A null
	 * prefix becomes the text "null", and params must not be null.
	 */
	private static String computeSignature(String prefix, List<RequestParam> params, String requestbody, boolean encrypt) {
		StringBuffer mb = new StringBuffer(prefix + requestbody);
		for (RequestParam param : params) {
			mb.append(param.getKey()).append(param.getValue());
		}
		mb.append(encrypt);
		String signature = null;
		try {
			signature = StringUtil.getString(PcmBuffer.md5Hex(mb.toString().getBytes()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// A random signature never matches, so this request is not deduplicated.
			signature = UUID.randomUUID().toString();
		}
		return signature;
	}

	@Override
	public final byte[] getKey() {
		return desKey;
	}

	@Override
	public final void setKey(byte[] desKey) {
		this.desKey = desKey;

	}

	@Override
	public final String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public final void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	final class RequestTask implements Runnable {
		private HttpRequestSender outer = HttpRequestSender.this;
		TaldelorRequestFuture future;
		private int connectionTimeOut;
		private int soTimeOut;
		private TaldelorBaseRequest command;
		private String url;
		private boolean skipDuplicate;

		public RequestTask(int connectionTimeOut, int soTimeOut, TaldelorBaseRequest command, String url, boolean skipDuplicate) {
			this.connectionTimeOut = connectionTimeOut;
			this.soTimeOut = soTimeOut;
			this.command = command;
			this.url = url;
			this.skipDuplicate = skipDuplicate;
		}

		@Override
		public final void run() {
			// Key and base URL are read when the task runs, not when it was queued. A setKey or
			// setBaseUrl call in between changes what is sent.
			outer.sendRequest(future, outer.desKey, outer.baseUrl, command, url, skipDuplicate, connectionTimeOut, soTimeOut);
		}
	}

}
