package com.taldelor.server;

import com.taldelor.net.packet.PushMessageNotify;
import com.taldelor.utils.DesEdeCipher;
import com.taldelor.utils.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the chat servers (test scope, loopback only): not the real service. One port plays
 * both the login server (15000/15001) and the user server (15002 on), speaking the socket protocol
 * as the SDK's packet classes define it. Rooms and their members live in memory; messages, mic
 * sessions and voice frames are relayed between the connected clients, and a test can gag a user
 * or force a logout.
 */
public final class ChatServer {

	/** Room as the stand-in holds it. */
	public static final class Room {
		public final long id;
		public final String name;
		public final int capacity;
		public final boolean top;
		public final String icon;
		final List<Client> members = new ArrayList<Client>();
		Client talker;
		long sessionKey;

		Room(long id, String name, int capacity, boolean top) {
			this.id = id;
			this.name = name;
			this.capacity = capacity;
			this.top = top;
			this.icon = "files/room-" + id + ".png";
		}

		public int count() {
			return members.size();
		}
	}

	/** A user who has logged in at least once, with the profile the HTTP API serves. */
	static final class User {
		final String name;
		final long id;
		String nickName;
		int sex = 2;
		String icon = "";
		String key;

		User(String name, long id) {
			this.name = name;
			this.id = id;
			this.nickName = name;
		}
	}

	/** One connected user. */
	final class Client extends Thread {
		final Socket socket;
		String username;
		byte[] key;
		boolean gagged;

		Client(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] header = new byte[7];
					in.readFully(header);
					byte[] body = new byte[(header[1] & 0xff) + ((header[2] & 0xff) << 8) - 2];
					in.readFully(body);
					if (header[0] == 1) {
						body = DesEdeCipher.decrypt(key, body);
					}
					ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
					int code = (header[3] & 0xff) | ((header[4] & 0xff) << 8);
					int seq = (header[5] & 0xff) | ((header[6] & 0xff) << 8);
					if (!handle(this, code, seq, b)) {
						break;
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				disconnect(this);
			}
		}

		synchronized void write(int code, int seq, boolean encrypt, Out out) {
			try {
				byte[] content = out.bytes();
				if (encrypt) {
					int pad = 8 - content.length % 8;
					byte[] padded = new byte[content.length + pad];
					System.arraycopy(content, 0, padded, 0, content.length);
					content = DesEdeCipher.encrypt(key, padded, 0, pad);
				}
				int len = content.length + 2;
				OutputStream os = socket.getOutputStream();
				os.write(new byte[] { (byte) (encrypt ? 1 : 0), (byte) len, (byte) (len >> 8), (byte) code, (byte) (code >> 8),
						(byte) seq, (byte) (seq >> 8) });
				os.write(content);
				os.flush();
			} catch (Exception e) {
				close(socket);
			}
		}
	}

	/** Little-endian body writer. */
	static final class Out {
		private ByteBuffer b = ByteBuffer.allocate(10240).order(ByteOrder.LITTLE_ENDIAN);

		Out b(int v) {
			b.put((byte) v);
			return this;
		}

		Out s(int v) {
			b.putShort((short) v);
			return this;
		}

		Out l(long v) {
			b.putLong(v);
			return this;
		}

		Out str(String v) {
			byte[] s = StringUtil.getBytes(v);
			b.put((byte) s.length).put(s);
			return this;
		}

		Out data(byte[] v) {
			b.putShort((short) v.length).put(v);
			return this;
		}

		byte[] bytes() {
			byte[] out = new byte[b.position()];
			System.arraycopy(b.array(), 0, out, 0, out.length);
			return out;
		}
	}

	/** A room message kept for the history API. */
	public static final class Record {
		public final long id;
		public final long room;
		public final String sender;
		public final int type;
		public final long time;
		public final byte[] payload;

		Record(long id, long room, String sender, int type, long time, byte[] payload) {
			this.id = id;
			this.room = room;
			this.sender = sender;
			this.type = type;
			this.time = time;
			this.payload = payload;
		}
	}

	private final String appKey;
	private ServerSocket serverSocket;
	private HttpApi http;
	private int userPageSize = 16;
	private long nextUserId = 1000;
	private long nextRecordId = 1;
	private long nextSessionKey = 1;
	final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
	final List<Record> records = new ArrayList<Record>();
	final List<String[]> reports = new ArrayList<String[]>();
	final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private final Map<String, Client> online = new HashMap<String, Client>();

	public ChatServer(String appKey) {
		this.appKey = appKey;
		addRoom(new Room(7, "Lobby", 20, true));
		addRoom(new Room(8, "Duel", 1, false));
		addRoom(new Room(9, "Training", 5, false));
	}

	private void addRoom(Room room) {
		rooms.put(room.id, room);
	}

	/** Listens on 127.0.0.1 at the given port (0 picks a free one), with the HTTP API beside it. */
	public void start(int port) throws IOException {
		http = new HttpApi(this);
		http.start();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						new Client(serverSocket.accept()).start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}, "chat-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public HttpApi getHttpApi() {
		return http;
	}

	public void stop() {
		http.stop();
		close(serverSocket);
		synchronized (this) {
			for (Client client : new ArrayList<Client>(online.values())) {
				close(client.socket);
			}
		}
	}

	public void setUserPageSize(int size) {
		this.userPageSize = size;
	}

	/** Gags (or ungags) a user, in one room or everywhere (roomId 0), and tells that user. */
	public synchronized void gag(String username, boolean gag, long roomId) {
		Client client = online.get(username);
		client.gagged = gag;
		client.write(15101, 0, true, new Out().b(PushMessageNotify.Type.GAG.ordinal()).b(1).str(username).b(2).l(gag ? 0 : 1).l(roomId));
	}

	/** Tells a user that the server logged it out, then drops the connection. */
	public synchronized void forceLogout(String username) {
		Client client = online.get(username);
		client.write(15100, 0, true, new Out());
		close(client.socket);
	}

	private static String str(ByteBuffer b) {
		byte[] s = new byte[b.get() & 0xff];
		b.get(s);
		return StringUtil.getString(s);
	}

	private static byte[] data(ByteBuffer b) {
		byte[] d = new byte[b.getShort() & 0xffff];
		b.get(d);
		return d;
	}

	/** Handles one packet; false ends the connection. */
	synchronized boolean handle(Client c, int code, int seq, ByteBuffer b) {
		switch (code) {
		case 15000: {
			String key = str(b);
			str(b); // package name
			b.get(); // platform
			String username = str(b);
			if (!appKey.equals(key)) {
				c.write(15001, seq, false, new Out().b(2).str("").str("").str("").s(0).str(""));
				return false;
			}
			String token = UUID.randomUUID().toString();
			String desKey = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			tokens.put(token, new String[] { username, desKey });
			c.write(15001, seq, false, new Out().b(0).str(token).str(desKey).str("127.0.0.1").s(getPort()).str(http.baseUrl()));
			return false;
		}
		case 15002: {
			String[] login = tokens.remove(str(b));
			String username = str(b);
			if (login == null || !login[0].equals(username)) {
				return false;
			}
			Client old = online.get(username);
			if (old != null) {
				close(old.socket);
			}
			User user = users.get(username);
			if (user == null) {
				user = new User(username, nextUserId++);
				users.put(username, user);
			}
			user.key = login[1];
			c.username = username;
			c.key = StringUtil.getBytes(login[1]);
			online.put(username, c);
			c.write(15003, seq, true, new Out().b(0).l(user.id));
			return true;
		}
		case 15004:
			c.write(15005, seq, true, new Out().b(0));
			return false;
		case 15200: {
			String receiver = str(b);
			int type = b.get();
			byte[] payload = data(b);
			Client to = online.get(receiver);
			int result = receiver.equals(c.username) ? 0x12 : to == null ? 0x11 : c.gagged ? 0x24 : 0;
			c.write(15201, seq, true, new Out().b(result));
			if (result == 0) {
				to.write(15202, 0, true, new Out().str(c.username).b(type).l(System.currentTimeMillis()).data(payload));
			}
			return true;
		}
		case 15300: {
			long id = b.getLong();
			Room room = rooms.get(id);
			int reason = room == null ? 0x21 : room.members.contains(c) ? 0 : room.count() >= room.capacity ? 0x22 : 0;
			if (reason == 0 && !room.members.contains(c)) {
				room.members.add(c);
			}
			c.write(15301, seq, true, new Out().b(reason).l(id).l(System.currentTimeMillis()));
			return true;
		}
		case 15302: {
			long id = b.getLong();
			Room room = rooms.get(id);
			int result = room == null ? 0x21 : room.members.contains(c) ? 0 : 0x23;
			if (result == 0) {
				leave(c, room);
			}
			c.write(15303, seq, true, new Out().b(result).l(id));
			return true;
		}
		case 15304: {
			Room room = rooms.get(b.getLong());
			int page = b.get();
			Out out = new Out();
			if (room == null) {
				out.b(0x21).b(0);
			} else {
				List<Client> members = room.members;
				int from = Math.min(members.size(), page * userPageSize);
				int to = Math.min(members.size(), from + userPageSize);
				out.b(0).b(to - from);
				for (Client member : members.subList(from, to)) {
					out.str(member.username);
				}
			}
			c.write(15305, seq, true, out);
			return true;
		}
		case 15306: {
			Room room = rooms.get(b.getLong());
			int type = b.get();
			byte[] payload = data(b);
			int result = room == null ? 0x21 : !room.members.contains(c) ? 0x23 : c.gagged ? 0x24 : 0;
			c.write(15307, seq, true, new Out().b(result));
			if (result == 0) {
				Record record = new Record(nextRecordId++, room.id, c.username, type, System.currentTimeMillis(), payload);
				records.add(record);
				for (Client member : room.members) {
					if (member != c) {
						member.write(15308, 0, true, new Out().str(c.username).b(type).l(record.time).data(payload)
								.l(room.id).l(record.id));
					}
				}
			}
			return true;
		}
		case 15309: {
			Room room = rooms.get(b.getLong());
			int result = room == null ? 0x21 : !room.members.contains(c) ? 0x23 : room.talker != null && room.talker != c ? 0x25 : 0;
			c.write(15310, seq, true, new Out().b(result));
			if (result == 0 && room.talker == null) {
				room.talker = c;
				room.sessionKey = nextSessionKey++;
				for (Client member : room.members) {
					if (member != c) {
						member.write(15311, 0, true, new Out().l(room.id).str(c.username).l(room.sessionKey));
					}
				}
			}
			return true;
		}
		case 15312: {
			Room room = rooms.get(b.getLong());
			b.getShort(); // duration
			byte[] voice = data(b);
			if (room != null && room.talker == c) {
				for (Client member : room.members) {
					if (member != c) {
						member.write(15313, 0, true, new Out().l(room.sessionKey).data(voice));
					}
				}
			}
			return true;
		}
		case 15314: {
			Room room = rooms.get(b.getLong());
			int result = room == null ? 0x21 : !room.members.contains(c) ? 0x23 : 0;
			c.write(15315, seq, true, new Out().b(result));
			if (room != null && room.talker == c) {
				releaseMic(room);
			}
			return true;
		}
		default:
			return true;
		}
	}

	private void releaseMic(Room room) {
		for (Client member : room.members) {
			if (member != room.talker) {
				member.write(15316, 0, true, new Out().l(room.id).l(room.sessionKey).l(System.currentTimeMillis()));
			}
		}
		room.talker = null;
	}

	private void leave(Client c, Room room) {
		if (room.talker == c) {
			releaseMic(room);
		}
		room.members.remove(c);
	}

	synchronized void disconnect(Client c) {
		for (Room room : rooms.values()) {
			if (room.members.contains(c)) {
				leave(c, room);
			}
		}
		if (c.username != null && online.get(c.username) == c) {
			online.remove(c.username);
		}
		close(c.socket);
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ignore) {
		}
	}
}
