/*
 * Holds the process-wide SDK state. An init call reads the app key and a "system" flag from a
 * Bundle or Properties, then picks a context provider and a task dispatcher. When that flag is
 * absent, init also turns on crash reporting and starts a one-time device registration.
 * makeTaldelorAPIForUser then returns an API object for a user. It reuses the online current one,
 * else one cached under app key plus username, else builds a TaldelorClient whose request sender
 * depends on the same flag. Registration makes its HTTP GET on a background thread and records
 * success in shared preferences through the dispatcher.
 */
package com.taldelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.taldelor.api.BundleProperties;
import com.taldelor.api.ContextProvider;
import com.taldelor.api.MessageDispatcher;
import com.taldelor.api.RequestSender;
import com.taldelor.app.AppContextProvider;
import com.taldelor.app.UiHandler;
import com.taldelor.client.TaldelorClient;
import com.taldelor.crash.CrashReporter;
import com.taldelor.exception.TaldelorInitializedException;
import com.taldelor.net.HttpRequestSender;
import com.taldelor.net.transport.LoginServerConfig;
import com.taldelor.request.ExternalAppEnvironment;
import com.taldelor.request.ExternalTaskRunner;
import com.taldelor.request.RequestManager;
import com.taldelor.utils.AppLog;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; one of the init overloads must run before makeTaldelorAPIForUser, which
 * otherwise throws TaldelorInitializedException.
 */
public class Taldelor {
	public final static String PRO_APP_KEY = "taldelor.app.appkey";
	public final static String PRO_STREAM_TYPE = "taldelor.app.streamType";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static Taldelor instance = new Taldelor();

	/**
	 * Set under the monitor before any config field is assigned, so only the first call of either
	 * init overload does any work; later calls return without reading their arguments.
	 */
	private boolean initialized = false;
	private BundleProperties config;
	private ContextProvider environment;
	/**
	 * Package-private; registerMachineAsync uses it to run the preference write after
	 * registration.
	 */
	MessageDispatcher taskRunner;
	private String appKey;
	private String appVersion;

	/**
	 * Null selects in-app mode: UiHandler, crash reporting, registration and HttpRequestSender.
	 * Any value selects ExternalTaskRunner and RequestManager.
	 */
	private String systemType;

	/**
	 * Keys are appKey and username concatenated, e.g. "k1" + "bob" gives "k1bob". Every access
	 * synchronizes on the map itself.
	 */
	private Map<String, TaldelorAPI> apiCache = new HashMap<String, TaldelorAPI>();
	private TaldelorAPI currentApi;

	public static Taldelor getInstance() {
		return instance;
	}

	private Taldelor() {
	}

	/**
	 * 从配置中读取 taldelor.app.appkey 等参数完成初始化
	 * 
	 * @param context
	 * @param bundle
	 */
	public void init(final Context context, Bundle bundle) {
		synchronized (this) {
			if (initialized) {
				return;
			}
			initialized = true;
		}
		config = new BundleProperties(bundle);
		systemType = config.getValue("system");
		if (systemType == null) {
			environment = new AppContextProvider(context.getApplicationContext());
			taskRunner = new UiHandler();
			CrashReporter.getInstance(context.getApplicationContext()).enable();
			registerMachineAsync();
		} else {
			// In external mode this overload still wraps the application context, while the
			// Properties overload uses ExternalAppEnvironment.
			environment = new AppContextProvider(context.getApplicationContext());
			taskRunner = new ExternalTaskRunner();
		}
		AppLog.init(environment, "TaldelorAPI");
		appKey = config.getValue(PRO_APP_KEY);
		config.getValue("taldelor_version");
	}

	public void init(final Context context, Properties properties) {
		synchronized (this) {
			if (initialized) {
				return;
			}
			initialized = true;
		}
		config = new BundleProperties(properties);
		systemType = config.getValue("system");
		if (systemType == null) {
			environment = new AppContextProvider(context.getApplicationContext());
			taskRunner = new UiHandler();
			CrashReporter.getInstance(context.getApplicationContext()).enable();
			registerMachineAsync();
		} else {
			environment = new ExternalAppEnvironment();
			taskRunner = new ExternalTaskRunner();
		}
		AppLog.init(environment, "TaldelorAPI");
		appKey = config.getValue(PRO_APP_KEY);
		config.getValue("taldelor_version");
	}

	public TaldelorAPI makeTaldelorAPIForUser(final String username) {
		if (!initialized) {
			throw new TaldelorInitializedException("taldelor api not init");
		}
		TaldelorAPI api;
		// An online current API is returned directly; the username argument is consulted only when
		// it is offline or absent.
		if (currentApi != null && currentApi.isOnline()) {
			api = currentApi;
		} else {
			// Switching to another user logs the old one out and evicts its cache entry, so a
			// later request for that user builds a fresh client.
			if (currentApi != null && !currentApi.getUsername().equals(username)) {
				currentApi.logout();
				synchronized (apiCache) {
					apiCache.remove(appKey + currentApi.getUsername());
				}
				currentApi = null;
			}
			synchronized (apiCache) {
				// currentApi takes the lookup result, possibly null, so a client built below
				// becomes current only on a later call that finds it cached.
				api = apiCache.get(appKey + username);
				currentApi = api;
			}
			if (api == null) {
				RequestSender apiClient = null;
				if (systemType == null) {
					apiClient = HttpRequestSender.create(username);
				} else {
					apiClient = RequestManager.create(username);
				}
				api = new TaldelorClient(environment, appKey, username, config, taskRunner, apiClient);
			}
			synchronized (apiCache) {
				apiCache.put(appKey + username, api);
			}
		}
		return api;
	}
	

	/**
	 * Writes static fields of LoginServerConfig, which every API instance shares.
	 */
	public void setLoginIP(String ip) {
		LoginServerConfig.ip = ip;
	}
	
	public void setLoginPort(int port) {
		LoginServerConfig.port = port;
	}

	private void checkInitialized() {
		if (!initialized) {
			throw new TaldelorInitializedException("taldelor api not init");
		}
	}

	private String getAndroidId() {
		// Concatenating with "" turns a null result into the text "null".
		return "" + Settings.Secure.getString(environment.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private void registerMachineAsync() {
		// Once "reg" is stored true, registration is skipped; a failure leaves it false, so the
		// next in-app init tries again.
		final SharedPreferences preferences = environment.getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE);
		if (!preferences.getBoolean("reg", false)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean registered = registerMachine();
					// The preference commit is handed to taskRunner instead of running on the
					// worker thread.
					taskRunner.dispatch(new Runnable() {
						@Override
						public void run() {
							if (registered) {
								SharedPreferences.Editor e = preferences.edit();
								e.putBoolean("reg", true);
								e.commit();
							}
						}
					});
				}
			}).start();
		}
	}

	// 向服务器登记设备信息，返回是否成功
	final boolean registerMachine() {
		URLConnection connection;
		try {
			String mobileType = android.os.Build.MODEL;
			String sysVer = android.os.Build.VERSION.RELEASE;
			String imei = getAndroidId();
			String url = "http://portal.example:8080/AppPortlet_V2/RegMachine?AppKey=" + appKey + "&PhoneType="
					+ mobileType + "&Platform=android&SysVer=" + sysVer + "&IMEI=" + imei;
			URL httpUrl = new URL(url);
			connection = httpUrl.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The URL built above uses the http scheme, whose connections are HttpURLConnection, so
		// the cast holds.
		HttpURLConnection conn = (HttpURLConnection) connection;

		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return false;
		}
		conn.setDoInput(true);
		InputStream is = null;
		// Each failing step disconnects where a connection is open and returns false; no exception
		// leaves this method.
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			conn.disconnect();
			return false;
		}
		byte[] buff = new byte[1024];
		int len = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Copies the whole body in 1024-byte chunks until read returns -1.
			while ((len = is.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			conn.disconnect();
			return false;
		}
		String response = StringUtil.getString(baos.toByteArray());
		try {
			JSONObject obj = new JSONObject(response);
			int status = obj.getInt("status");
			// Success means only a JSON field "status" equal to 200; a missing field or non-JSON
			// body throws JSONException and yields false, and the finally disconnects on every
			// path from here.
			if (status == 200) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} finally {
			conn.disconnect();
		}
	}

}
