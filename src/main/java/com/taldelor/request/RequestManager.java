/*
 * Sends HTTP POST requests on background threads and deduplicates identical requests that are in
 * flight. Each send variant packs the request, target URL and timeouts into a Holder, and
 * Dispatcher picks an executor by the Holder's kind. Dispatcher then wraps a RequestTask in a
 * TaldelorRequestFuture and returns that future at once. When the task runs it calls
 * executeRequest, which registers the request's signature, adds identity headers, opens the
 * connection through openPostConnection and reports the outcome to the request's callbacks and the
 * future. desKey and baseUrl are set through the setters and read by each task only when it runs.
 */
package com.taldelor.request;

import com.taldelor.api.RequestSender;
import com.taldelor.api.Holder;
import com.taldelor.audio.PcmBuffer;
import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.request.TaldelorBaseRequest;
import com.taldelor.net.request.RequestParam;
import com.taldelor.utils.AppLog;
import com.taldelor.utils.DesEdeCipher;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;

public final class RequestManager implements RequestSender {
	/**
	 * Passed to the cipher for encrypted bodies and also sent as the ukey header.
	 */
	private byte[] desKey;
	private String baseUrl;
	/**
	 * Signatures of requests now executing; the check and the add both happen while holding the
	 * lock on this Vector.
	 */
	private Vector<String> inFlightKeys = new Vector<String>();
	private Dispatcher dispatcher;
	private String username;
	
	private RequestManager(String username) {
		this.username = username;
		this.dispatcher = new Dispatcher();
	}


	/**
	 * Each call builds a new manager with its own Dispatcher and thread pools.
	 */
	public static RequestSender create(String username) {
		return new RequestManager(username);
	}


	/**
	 * Returns true for a skipped duplicate or a 200 response, and false for any other status or an
	 * exception. A skipped duplicate leaves the future unset.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private boolean executeRequest(TaldelorRequestFuture future, byte[] baseUkey,
			String baseUrl, TaldelorBaseRequest command, String url, boolean skipDuplicate,
			int connectTimeout, int readTimeout) {
		HttpURLConnection response;
		String key = null;
		// Because the contains check and the add share one lock, two identical requests cannot
		// both pass. The first adds the key, and the second returns true here.
		if (skipDuplicate) {
			// skip a request identical to one still in flight
			synchronized (this.inFlightKeys) {
				key = computeSignature(url, command.getParams(), command.toString(), command.shouldEncrypt());
				if (this.inFlightKeys.contains(key)) {
					return true;
				}
				this.inFlightKeys.add(key);
			}
		}
		response = null;
		
		try {
			String destinationUrl;
			// A null url falls back to the manager's base URL, and the request name is appended;
			// for example, "api/" plus "login" gives "api/login".
			if (url == null)
				destinationUrl = baseUrl + command.getName();
			else
				destinationUrl = url + command.getName();
			
			// The "" + username concatenation turns a null username into the text "null" before it
			// is encoded.
			command.addHeader(TaldelorBaseRequest.uidParam, URLEncoder.encode("" + this.username));
			command.addHeader(TaldelorBaseRequest.ukeyParam, StringUtil.getString(baseUkey));
			response = openPostConnection(baseUkey, destinationUrl, command.getParams(), command.toString(), command.getHeaders(),
									command.getEntity(), command.shouldEncrypt(), connectTimeout, readTimeout);
			// openPostConnection returns null when the params are null, and with skipDuplicate set
			// this returns true without calling any callback.
			if ((skipDuplicate) && (response == null)) {
				return true;
			}
			int statusCode = response.getResponseCode();
			command.setStatusCode(statusCode);
			AppLog.info("AsycRequest", "state code = "
					+ statusCode + ", " + destinationUrl);
			
			// A non-200 status goes to onError with the HTTP code and leaves the future unset.
			if (statusCode != 200) {
				command.onError(statusCode);
				return false;
			}
			command.onResponse(response.getInputStream(), response.getContentLength());
			future.set(true);
			command.onSuccess();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// -100 is passed to onError for exceptions, where no HTTP status is available.
			command.onError(-100);
			future.set(false);
			return false;
		} finally {
			if (response != null) {
				response.disconnect();
			}
			// Clears the key whether the request succeeded or failed, so later identical requests
			// can run. The duplicate return comes before the try, so it never removes a key that
			// belongs to a request still running.
			if (skipDuplicate) {
				synchronized (this.inFlightKeys) {
					this.inFlightKeys.remove(key);
				}
			}
		}
	}

	@Override
	public final TaldelorRequestFuture send(TaldelorBaseRequest r) {
		// The default timeouts are 30000 ms, or 30 seconds, for both connect and read.
		return sendToUrlWithTimeouts(r, null, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendToUrl(TaldelorBaseRequest r, String url) {
		return sendToUrlWithTimeouts(r, url, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendToUrlWithTimeouts(TaldelorBaseRequest r, String url, int connectTimeout,
			int timeout) {
		Holder holder = new Holder();
		// Kind 1 selects the single-thread executor, so these requests run one at a time in
		// submission order.
		holder.kind = 1;
		holder.connectTimeout = connectTimeout;
		holder.readTimeout = timeout;
		HashMap args = new HashMap();
		args.put("command", r);
		args.put("url", url);
		holder.data = args;

		return dispatcher.dispatch(holder, true);
	}

	@Override
	public final TaldelorRequestFuture sendAsyncToUrl(TaldelorBaseRequest r, String url) {
		return sendAsyncToUrlWithTimeouts(r, url, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendAsync(TaldelorBaseRequest r) {
		return sendAsyncToUrlWithTimeouts(r, null, 30000, 30000);
	}

	@Override
	public final TaldelorRequestFuture sendWithTimeouts(TaldelorBaseRequest r, int connectTimeout, int timeout) {
		return sendToUrlWithTimeouts(r, null, connectTimeout, timeout);
	}

	@Override
	public final TaldelorRequestFuture sendAsyncToUrlWithTimeouts(TaldelorBaseRequest r, String url, int connectTimeout,
			int timeout) {
		Holder holder = new Holder();
		// Kind 0 selects the cached pool, which runs each request on an idle or new thread,
		// concurrently with the others.
		holder.kind = 0;
		holder.connectTimeout = connectTimeout;
		holder.readTimeout = timeout;
		HashMap args = new HashMap();
		args.put("command", r);
		args.put("url", url);
		holder.data = args;

		return dispatcher.dispatch(holder, true);
	}

	/**
	 * Builds the body in one of three ways: the entity's bytes, the encrypted query, or the params
	 * as a URL-encoded form. Null params return null before any connection is opened.
	 */
	private static HttpURLConnection openPostConnection(byte[] ukey, String url,
			List<RequestParam> params, String query, List<RequestParam> headers, HttpEntity entity,
			boolean encrypt, int connectTimeout, int readTimeout) throws Exception
			{
		HttpURLConnection conn = null;
		try {

			// an entity (a multipart upload) is sent as it is, else the params as a form
			if (params == null) {
				return null;
			}

			byte[] data = new byte[0];


			if (entity != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				entity.writeTo(out);
				data = out.toByteArray();
			} else if (encrypt) {
				headers.add(new RequestParam("ENCRYPT", "AES"));
				byte[] b1 = StringUtil.getBytes(query);
				// pad the body to a multiple of 8 bytes before encrypting
				int offset = (8 - (b1.length % 8));
				byte[] b2 = new byte[b1.length + offset];
				System.arraycopy(b1, 0, b2, 0, b1.length);
				data = DesEdeCipher.encrypt(ukey, b2, 0, offset);
			} else {
				// fill post data
				StringBuffer sb = new StringBuffer();
				if(params != null) { 
					for (RequestParam p : params) {
						// Each key and value is UTF-8 URL-encoded, and every pair ends with "&";
						// for example, a=1 and b="x y" give "a=1&b=x+y&".
						sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(p.getValue(), "UTF-8")).append("&");
					}
	
					data = StringUtil.getBytes(sb.toString());
				}
			}
			
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				if (headers != null) {
					for( RequestParam header : headers) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
				}
				// Set after the custom headers, so it replaces any Content-Type among them.
				conn.setRequestProperty("Content-Type", entity != null ? entity.getContentType().getValue() : "application/x-www-form-urlencoded");
				// Writing the body sends the request; the caller reads the status from the
				// returned connection and disconnects it.
				conn.getOutputStream().write(data);
				conn.getOutputStream().flush();
				return conn;

			} catch (Exception e) {
				e.printStackTrace();
				// the caller reads and disconnects a connection that was returned
				if (conn != null) {
					conn.disconnect();
				}
				throw e;
			} 
			
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Hashes the url, the query, each param key and value, and the encrypt flag with MD5. A null
	 * url contributes the text "null". The random UUID fallback makes that signature unique, so
	 * such requests are never treated as duplicates.
	 */
	private static String computeSignature(String baseUrl,
			List<RequestParam> params, String query, boolean encrypt) {

		StringBuffer sb = new StringBuffer(baseUrl + query);
		for (RequestParam rp : params) {
			sb.append(rp.getKey()).append(rp.getValue());
		}
		sb.append(encrypt);
		String signature = null;
		try {
			signature = StringUtil.getString(PcmBuffer.md5Hex(sb.toString().getBytes()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			signature = UUID.randomUUID().toString();
		}
		return signature;
	}


	@Override
	public final byte[] getKey() {
		return this.desKey;
	}


	@Override
	public final void setKey(byte[] data) {
		this.desKey = data;
	}


	@Override
	public final String getBaseUrl() {
		return this.baseUrl;
	}


	@Override
	public final void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Dispatcher assigns future after construction and before the task is executed.
	 */
	final class RequestTask implements Runnable {

		TaldelorRequestFuture future;
		private RequestManager manager;
		private int connectTimeout;
		private TaldelorBaseRequest command;
		private String url;
		private int readTimeout;
		private boolean skipDuplicate;

		public RequestTask(int connectTimeout, int readTimeout, TaldelorBaseRequest command, String url, boolean skipDuplicate) {
			super();
			this.manager = RequestManager.this;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
			this.command = command;
			this.url = url;
			this.skipDuplicate = skipDuplicate;
		}


		@Override
		public final void run() {
			// desKey and baseUrl are read here at run time, so setKey or setBaseUrl calls made
			// after dispatch but before the task runs take effect.
			this.manager.executeRequest(future, manager.desKey, manager.baseUrl, this.command,
					this.url, this.skipDuplicate, this.connectTimeout, this.readTimeout);
		}
	}
	
	final class Dispatcher {
		private ExecutorService cachedExecutor;
		private ExecutorService scheduledExecutor;
		private RequestManager manager;

		public Dispatcher() {
			super();
			this.manager = RequestManager.this;
			this.cachedExecutor = Executors.newCachedThreadPool();
			this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		}


		/**
		 * holder.kind must be 0 or 1; any other value leaves executor null and execute throws.
		 */
		public final TaldelorRequestFuture dispatch(Holder holder, boolean skipDuplicate) {
			HashMap request = (HashMap) holder.data;
			TaldelorBaseRequest command = (TaldelorBaseRequest)request.get("command");
			String url = (String)request.get("url");
			int connectTimeout = holder.connectTimeout;
			int timeout = holder.readTimeout;
			ExecutorService executor = null;
			
			switch(holder.kind) {
			case 0: {
				executor = this.cachedExecutor;
				
				break;
			}
			case 1: {
				executor = this.scheduledExecutor;
				break;
			}
			}
			
			TaldelorRequestFuture gf = null;
			// Passes true for skipDuplicate regardless of the dispatch argument, so these tasks
			// always skip duplicates.
			RequestTask req = this.manager.new RequestTask(connectTimeout, timeout, command, 
					url, true);
			gf = new TaldelorRequestFuture(req);
			// Must be set before execute, because executeRequest completes this future.
			req.future = gf;
			executor.execute(gf);

			return gf;

		}
	}
}
