/*
 * Runs on two threads. This thread logs in and then reads, and the "taldelor-writer" thread drains
 * the queue and records requests in pending under that map's lock. The volatile flags open,
 * closing and ended pass state between the two threads and callers. Callers start() the thread
 * once and may enqueue at any time: before login the packets wait, and after the end they are
 * failed at once. close() ends the session by logging out or by closing the socket. end() runs
 * once, in run's finally block, and every packet still waiting goes back to the handler with
 * STATUS_NETWORK_DISCONNECTED.
 */
package com.taldelor.net.transport;

import com.taldelor.TaldelorStatusCode;
import com.taldelor.api.RequestSender;
import com.taldelor.net.Packet;
import com.taldelor.net.PacketConnection;
import com.taldelor.net.PacketType;
import com.taldelor.net.packet.ForceLogoutNotify;
import com.taldelor.net.packet.LoginApiRequest;
import com.taldelor.net.packet.LoginApiResponse;
import com.taldelor.net.packet.LogoutResponse;
import com.taldelor.net.packet.UserLoginRequest;
import com.taldelor.net.packet.UserLoginResponse;
import com.taldelor.net.protocol.ClientPlatform;
import com.taldelor.net.session.response.DisconnectResponse;
import com.taldelor.utils.AppLog;
import com.taldelor.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One login session: asks the login server named by LoginServerConfig for the user server and the
 * 3DES key, logs the user in there, then writes queued packets and hands every packet read to the
 * handler. Responses are joined to their requests by sequence number. The session ends with a
 * DisconnectResponse; from then on hasEnded() is true.
 */
public final class TransportConnection extends Thread {

	/**
	 * In milliseconds. The writer checks at least about once a second, so an unanswered request
	 * fails between 30 and about 31 seconds after it was sent.
	 */
	private static final long ANSWER_TIMEOUT = 30000;

	private PacketConnection handler;
	private String appKey;
	private String packageName;
	private ClientPlatform platform;
	private String username;
	private RequestSender requester;
	private String version;

	private SocketConnection socket;
	private byte[] key;
	private int sequence = 0;
	/**
	 * Filled by enqueue from any thread and drained by the writer thread, or by failQueued.
	 */
	private LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
	/**
	 * Requests that are waiting for an answer, keyed by sequence number and guarded by locking the
	 * map itself.
	 */
	private HashMap<Long, Packet> pending = new HashMap<Long, Packet>();
	private volatile boolean open = false;
	private volatile boolean closing = false;
	private volatile boolean ended = false;
	// 登录失败或登出的结果，在连接结束之后交出
	private Packet last;

	public TransportConnection(PacketConnection handler, String appKey, String packageName, ClientPlatform platform,
			String username, RequestSender requester, String version) {
		this.handler = handler;
		this.appKey = appKey;
		this.packageName = packageName;
		this.platform = platform;
		this.username = username;
		this.requester = requester;
		// A null version is sent as an empty string.
		this.version = version == null ? "" : version;
	}

	public final boolean hasEnded() {
		return ended;
	}

	public final boolean isOpen() {
		return open && !ended;
	}

	public final void enqueue(Packet packet) {
		// The check runs after the add, so a packet added while end() is running is failed either
		// by end's own drain or by this one.
		queue.add(packet);
		if (ended) {
			failQueued();
		}
	}

	/**
	 * A logged-in session logs out first and ends with the answer; otherwise the socket is closed
	 * at once.
	 */
	public final void close() {
		// When logged in, this queues a logout, and the session ends when readLoop gets the
		// LogoutResponse. Before login, or on a second call, it closes the socket, which makes the
		// blocked read throw; a close during login is also caught by the closing check before the
		// user-server connect.
		if (open && !closing) {
			closing = true;
			enqueue(PacketType.C2U_REQ_LOGOUT_API.newPacket());
		} else {
			closing = true;
			closeSocket();
		}
	}

	@Override
	public final void run() {
		try {
			if (login()) {
				// Set before anything else is queued, so a close() from here on takes the logout
				// path.
				open = true;
				enqueue(PacketType.C2U_NOTIFY_CLIENT_ONLINE_API.newPacket());
				new Thread(new Runnable() {
					@Override
					public void run() {
						writeLoop();
					}
				}, "taldelor-writer").start();
				// Reads on this thread until a forced logout or a logout answer returns, or a
				// socket error throws.
				readLoop();
			}
		} catch (Exception e) {
			AppLog.warn("", "connection ended: " + e);
			// A failure before login completed is reported as a login result; after login, a
			// failure shows only through the DisconnectResponse and the failed packets.
			if (!open) {
				loginResult(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
			}
		} finally {
			end();
		}
	}

	private boolean login() throws Exception {
		socket = new SocketConnection();
		// The static LoginServerConfig fields must be set before start().
		socket.connect(LoginServerConfig.ip, LoginServerConfig.port);
		LoginApiRequest request = (LoginApiRequest) PacketType.C2L_REQ_LOGIN_API.newPacket();
		request.setLogin(appKey, packageName, platform, username, version);
		socket.writePacket(request);
		LoginApiResponse answer = (LoginApiResponse) socket.readPacket().decrypt();
		// The login-server socket is closed before the user server is reached; the field is then
		// replaced by the next socket.
		socket.close();
		if (answer.getResultCode() != 0) {
			// The login server's non-zero code becomes a UserLoginResponse built here, which is
			// delivered after the disconnect.
			loginResult(answer.getResultCode());
			return false;
		}
		// The same key bytes go to the request sender and to every packet read or written in this
		// session.
		key = StringUtil.getBytes(answer.getDesKey());
		requester.setBaseUrl(answer.getUrl());
		requester.setKey(key);

		socket = new SocketConnection();
		// The socket is created before this check, so a close() that comes after the check still
		// finds this socket to close.
		if (closing) {
			throw new InterruptedException("closed");
		}
		socket.connect(answer.getHost(), answer.getPort());
		UserLoginRequest userLogin = (UserLoginRequest) PacketType.C2U_REQ_LOGIN_API.newPacket();
		userLogin.setLogin(answer.getToken(), username);
		socket.writePacket(userLogin);
		UserLoginResponse result = (UserLoginResponse) read();
		if (result.getResultCode() != 0) {
			last = result;
			return false;
		}
		// The user id is set before the response is handed over, so the handler already knows it
		// while handling the response.
		handler.setUserId(result.getUserId());
		handler.handle(result);
		return true;
	}

	private void loginResult(int code) {
		UserLoginResponse result = (UserLoginResponse) PacketType.U2C_RESP_LOGIN_API.newPacket();
		result.setResultCode(code);
		last = result;
	}

	private Packet read() throws Exception {
		Packet packet;
		do {
			// Null results are skipped; the key must be set before decrypt because it applies to
			// every packet read after login.
			packet = socket.readPacket();
		} while (packet == null);
		packet.setKey(key);
		packet.decrypt();
		return packet;
	}

	private void readLoop() throws Exception {
		while (true) {
			Packet packet = read();
			if (packet instanceof ForceLogoutNotify) {
				LogoutResponse logout = (LogoutResponse) PacketType.U2C_RESP_LOGOUT_API.newPacket();
				logout.setResultCode(TaldelorStatusCode.STATUS_FORCE_LOGOUT);
				last = logout;
				return;
			}
			long seq = packet.getSequenceNumber();
			// Sequence 0 marks a packet nobody asked for; any other value is matched to the
			// request waiting in pending.
			if (seq != 0) {
				Packet request;
				synchronized (pending) {
					request = pending.remove(seq);
				}
				// 超时已经报告过的请求，其应答不再交出
				if (request == null) {
					continue;
				}
				// Links the answer to its request so the handler can see what it answers.
				packet.setParent(request);
			}
			// Not handed over here; it is delivered from end() as the last result, after the
			// DisconnectResponse.
			if (packet instanceof LogoutResponse) {
				last = packet;
				return;
			}
			handler.handle(packet);
		}
	}

	private void writeLoop() {
		try {
			while (!ended) {
				Packet packet = queue.poll(1, TimeUnit.SECONDS);
				// Runs on every pass, even when poll timed out with no packet, so expiry is
				// checked even while nothing is being sent.
				failExpired();
				if (packet == null) {
					continue;
				}
				// 发送前交给处理器编码，被拒绝的包带着状态交回
				if (!handler.offer(packet)) {
					handler.handle(packet);
					continue;
				}
				packet.setKey(key);
				// Only requests get a sequence number and a timestamp and wait in pending; other
				// packets are written as they are.
				if (packet.isRequestFlag()) {
					synchronized (pending) {
						// Cycles from 1 to 65535 and never gives 0, which readLoop treats as
						// unsolicited: 65534 goes to 65535, then (65535 % 65535) + 1 gives 1.
						sequence = sequence % 65535 + 1;
						packet.setSequenceNumber(sequence);
						packet.setTimeStamp(System.currentTimeMillis());
						// The request is in pending before its bytes are written, so a fast answer
						// read on the other thread always finds it.
						pending.put((long) sequence, packet);
					}
				}
				socket.writePacket(packet);
			}
		} catch (Exception e) {
			AppLog.warn("", "write failed: " + e);
			// Closing the socket makes the blocked read fail, so run() reaches end().
			closeSocket();
		}
	}

	private void failExpired() {
		ArrayList<Packet> expired = new ArrayList<Packet>();
		synchronized (pending) {
			Iterator<Packet> iter = pending.values().iterator();
			while (iter.hasNext()) {
				Packet packet = iter.next();
				// For example, a request stamped at time T is removed once the clock passes T +
				// 30000 ms.
				if (System.currentTimeMillis() - packet.getTimeStamp() > ANSWER_TIMEOUT) {
					iter.remove();
					expired.add(packet);
				}
			}
		}
		// Failed outside the lock, so the handler never runs while pending is locked.
		fail(expired);
	}

	private void failQueued() {
		ArrayList<Packet> queued = new ArrayList<Packet>();
		queue.drainTo(queued);
		fail(queued);
	}

	private void fail(ArrayList<Packet> packets) {
		for (Packet packet : packets) {
			packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
			handler.handle(packet);
		}
	}

	private void closeSocket() {
		// Copied to a local because login may replace the field at the same time.
		SocketConnection current = socket;
		if (current != null) {
			try {
				current.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * The session is marked ended and the DisconnectResponse handed over under the handler's lock,
	 * which its connect() takes too, so a new session starts only once this one is gone; the last
	 * result follows, when a caller may already log in again.
	 */
	private void end() {
		closeSocket();
		synchronized (handler) {
			open = false;
			ended = true;
			handler.handle(new DisconnectResponse());
		}
		// ended is already true here, so any packet enqueued after this drain fails itself in
		// enqueue.
		failQueued();
		ArrayList<Packet> unanswered;
		synchronized (pending) {
			// Copied and cleared under the lock, then failed outside it.
			unanswered = new ArrayList<Packet>(pending.values());
			pending.clear();
		}
		fail(unanswered);
		// last is null when the socket fails after login, because only a failed login, a forced
		// logout or a logout answer sets it.
		if (last != null) {
			handler.handle(last);
		}
	}
}
