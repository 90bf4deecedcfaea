package com.taldelor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taldelor.server.ChatServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the stand-in server, the SDK set up against it, and a recorder of every listener
 * callback the SDK dispatches.
 */
public final class Chat implements InvocationHandler {
	public static final String APP_KEY = "test-app-key";
	public static ChatServer server;

	private final List<Object[]> seen = new ArrayList<Object[]>();

	/** Starts the stand-in and initialises the SDK against it, with the crash reporter off. */
	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acra.enable", false).commit();
		server = new ChatServer(APP_KEY);
		server.start(0);
		Bundle bundle = new Bundle();
		bundle.putString(Taldelor.PRO_APP_KEY, APP_KEY);
		Taldelor.getInstance().init(app, bundle);
		Taldelor.getInstance().setLoginIP("127.0.0.1");
		Taldelor.getInstance().setLoginPort(server.getPort());
	}

	/** Makes an API for each name (before any logs in, as Taldelor hands out an online one) and logs them in. */
	public TaldelorAPI[] login(String... names) {
		TaldelorAPI[] apis = new TaldelorAPI[names.length];
		for (int i = 0; i < names.length; i++) {
			apis[i] = listen(Taldelor.getInstance().makeTaldelorAPIForUser(names[i]));
		}
		for (int i = 0; i < names.length; i++) {
			apis[i].login();
			next("onLogin", names[i], 0);
		}
		return apis;
	}

	public TaldelorAPI listen(TaldelorAPI api) {
		Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TaldelorLoginListener.class,
				TaldelorRoomListener.class, TaldelorChatListener.class, TaldelorUserListener.class }, this);
		api.addLoginListener((TaldelorLoginListener) proxy);
		api.addRoomListener((TaldelorRoomListener) proxy);
		api.addChatListener((TaldelorChatListener) proxy);
		api.addUserListener((TaldelorUserListener) proxy);
		return api;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "events";
		}
		synchronized (seen) {
			Object[] event = new Object[args.length + 1];
			event[0] = method.getName();
			System.arraycopy(args, 0, event, 1, args.length);
			seen.add(event);
		}
		return null;
	}

	/** Waits for a callback to the given user whose last argument (the status) is as given; returns its arguments from 1 on. */
	public Object[] next(String callback, String user, Object status) {
		return nextMatching(callback, user, e -> status == null || status.equals(e[e.length - 1]));
	}

	public Object[] nextMatching(final String callback, final String user, final Predicate<Object[]> check) {
		final Object[][] found = new Object[1][];
		await(() -> {
			synchronized (seen) {
				for (Object[] e : seen) {
					if (e[0].equals(callback) && user.equals(e[2]) && check.test(e)) {
						seen.remove(e);
						found[0] = e;
						return true;
					}
				}
				return false;
			}
		});
		return Arrays.copyOfRange(found[0], 1, found[0].length);
	}

	/** Runs the main looper, where the SDK dispatches its callbacks, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
