package com.taldelor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.server.ChatServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the stand-in server, the SDK set up against it, and a recorder of every listener
 * callback the SDK dispatches.
 */
public final class Chat extends ExternalResource implements InvocationHandler {
	public static final String APP_KEY = "test-app-key";
	/**
	 * Static, so one server serves every test in the JVM; before() starts it only while this is
	 * null.
	 */
	public static ChatServer server;

	/**
	 * Guarded by synchronizing on itself, since callbacks may run on other threads.
	 */
	private final List<Object[]> seen = new ArrayList<Object[]>();
	/**
	 * Holds only users whose login succeeded; after() logs these out.
	 */
	private final List<TaldelorAPI> apis = new ArrayList<TaldelorAPI>();
	/** The threads the callbacks ran on. */
	public final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
	/** Every listener interface of the SDK at once, recording into this. */
	public final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
			TaldelorLoginListener.class, TaldelorRoomListener.class, TaldelorChatListener.class, TaldelorUserListener.class,
			TaldelorProgressListener.class }, this);

	/** As a rule: the stand-in and the SDK set up once per JVM, and every user logged out after each test. */
	@Override
	protected void before() throws Exception {
		if (server == null) {
			start();
		}
	}

	@Override
	protected void after() {
		logoutAll();
	}

	/** Starts the stand-in and initialises the SDK against it, with the crash reporter off. */
	public static void start() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString(Taldelor.PRO_APP_KEY, APP_KEY);
		bundle.putString(Taldelor.PRO_STREAM_TYPE, String.valueOf(AudioManager.STREAM_VOICE_CALL));
		start(bundle);
	}

	/** As start(), with the given settings (a Bundle or Properties) for Taldelor.init. */
	public static void start(Object settings) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the setting is stored before init runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acra.enable", false).commit();
		server = new ChatServer(APP_KEY);
		// Port 0 lets the server choose; setLoginPort reads the chosen port back below.
		server.start(0);
		if (settings instanceof Bundle) {
			Taldelor.getInstance().init(app, (Bundle) settings);
		} else {
			Taldelor.getInstance().init(app, (java.util.Properties) settings);
		}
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
			// Added only after onLogin arrived, so logoutAll never waits on a user that failed to
			// log in.
			this.apis.add(apis[i]);
		}
		return apis;
	}

	/** Logs out every user login() logged in, so Taldelor hands out no online API to the next test. */
	public void logoutAll() {
		for (final TaldelorAPI api : apis) {
			api.logout();
			// Waits for each user to go offline before logging out the next one.
			await(() -> !api.isOnline());
		}
	}

	/** Logged-in users who each entered the given room. */
	public TaldelorAPI[] inRoom(TaldelorRoom room, String... names) {
		TaldelorAPI[] apis = login(names);
		for (TaldelorAPI api : apis) {
			api.enterRoom(room);
			next("onEnterRoom", api.getUsername(), 0);
		}
		return apis;
	}

	public static TaldelorTextMessage text(TaldelorAPI from, TaldelorTargetable target, String text) {
		TaldelorTextMessage message = new TaldelorTextMessage("m", 0, target, new TaldelorUser(from.getUsername()));
		message.setText(text);
		return message;
	}

	public TaldelorAPI listen(TaldelorAPI api) {
		api.addLoginListener((TaldelorLoginListener) listener);
		api.addRoomListener((TaldelorRoomListener) listener);
		api.addChatListener((TaldelorChatListener) listener);
		api.addUserListener((TaldelorUserListener) listener);
		return api;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		// Object methods are answered, not recorded: args is null for hashCode and toString, and
		// equals goes by identity.
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "events";
		}
		threads.add(Thread.currentThread());
		synchronized (seen) {
			// event[0] is the callback name and the arguments follow, so e[2] is the callback's
			// second argument.
			Object[] event = new Object[args.length + 1];
			event[0] = method.getName();
			System.arraycopy(args, 0, event, 1, args.length);
			seen.add(event);
		}
		return null;
	}

	/** Waits for a callback to the given user whose last argument (the status) is as given; returns its arguments from 1 on. */
	public Object[] next(String callback, String user, Object status) {
		// A null status accepts any callback; otherwise the boxed status is compared with equals
		// against the last argument.
		return nextMatching(callback, user, e -> status == null || status.equals(e[e.length - 1]));
	}

	public Object[] nextMatching(final String callback, final String user, final Predicate<Object[]> check) {
		final Object[][] found = new Object[1][];
		await(() -> {
			synchronized (seen) {
				for (Object[] e : seen) {
					// Matches in arrival order and takes at most one event per call.
					if (e[0].equals(callback) && user.equals(e[2]) && check.test(e)) {
						// Removing inside the for-each is safe only because the loop returns right
						// after.
						seen.remove(e);
						found[0] = e;
						return true;
					}
				}
				return false;
			}
		});
		// Drops the callback name, leaving only the arguments.
		return Arrays.copyOfRange(found[0], 1, found[0].length);
	}

	/** Runs the main looper, where the SDK dispatches its callbacks, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// Fails the test after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Callbacks posted to the main looper run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
