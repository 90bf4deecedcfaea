package com.taldelor.server;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the chat server's HTTP side, on 127.0.0.1 at a free port: serves the files handed
 * to serve() or uploaded from memory under /files/, and answers the SDK's HTTP API (GetRoomList,
 * GetUser, ModifyUser, Report, GetChatMsgHistory, UploadFile) in JSON from the rooms, users and
 * messages its ChatServer holds. The UID and UKEY headers must name a logged-in user and the key
 * the login handed out (else status 300); a missing or bad parameter gives 310.
 */
public class HttpApi {
	
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final ChatServer chat;
	private HttpServer server;
	private ExecutorService executor;

	public HttpApi() {
		this(null);
	}

	public HttpApi(ChatServer chat) {
		this.chat = chat;
	}
	
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
				if (data == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, data.length);
					OutputStream out = exchange.getResponseBody();
					out.write(data);
				}
				exchange.close();
			}
		});
		HttpHandler api = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject answer;
				try {
					answer = answer(exchange);
				} catch (Exception e) {
					answer = status(310);
				}
				byte[] body = answer.toString().getBytes("utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
		for (String name : new String[] { "GetRoomList", "GetUser", "ModifyUser", "Report", "GetChatMsgHistory", "UploadFile" }) {
			server.createContext("/" + name, api);
		}
		server.start();
	}
	
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}
	
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	/** Keeps the bytes and returns the URL that serves them. */
	public String serve(String name, byte[] data) {
		files.put(name, data);
		return baseUrl() + "files/" + name;
	}

	private static JSONObject status(int status) {
		try {
			return new JSONObject().put("status", status);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private JSONObject answer(HttpExchange exchange) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], params, parts);
		} else {
			for (String pair : new String(body, "utf-8").split("&")) {
				if (pair.indexOf('=') > 0) {
					params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "utf-8"),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "utf-8"));
				}
			}
		}
		String name = exchange.getRequestURI().getPath().substring(1);
		synchronized (chat) {
			ChatServer.User me = chat.users.get(URLDecoder.decode(exchange.getRequestHeaders().getFirst("UID"), "utf-8"));
			if (me == null || !me.key.equals(exchange.getRequestHeaders().getFirst("UKEY"))) {
				return status(300);
			}
			JSONObject answer = status(200);
			if (name.equals("GetRoomList")) {
				JSONArray list = new JSONArray();
				int index = 0;
				int from = Integer.parseInt(params.get("PageNumber"));
				for (ChatServer.Room room : chat.rooms.values()) {
					if (index++ >= from && list.length() < 16) {
						list.put(new JSONObject().put("roomID", room.id).put("roomName", room.name).put("curNumber", room.count())
								.put("ceilingNumber", room.capacity).put("headValue", room.icon).put("isTop", room.top ? 1 : 0));
					}
				}
				answer.put("roomList", list);
			} else if (name.equals("GetUser")) {
				ChatServer.User user = chat.users.get(params.get("bindAccount"));
				answer.put("name", user.nickName).put("sex", user.sex).put("userId", user.id).put("headValue", user.icon);
			} else if (name.equals("ModifyUser")) {
				me.nickName = new String(parts.get("Name"), "utf-8");
				me.sex = Integer.parseInt(new String(parts.get("Sex"), "utf-8"));
				if ("1".equals(new String(parts.get("IsModifyHead"), "utf-8"))) {
					me.icon = store(parts.get("HeadValue"));
					answer.put("headPic", me.icon);
				}
			} else if (name.equals("Report")) {
				if (!chat.users.containsKey(params.get("ObjectId"))) {
					return status(310);
				}
				chat.reports.add(new String[] { me.name, params.get("ObjectId"), params.get("Type"), params.get("Report"),
						params.get("MsgID"), params.get("Msg") });
			} else if (name.equals("GetChatMsgHistory")) {
				long room = Long.parseLong(params.get("ReceiverID"));
				long before = Long.parseLong(params.get("LastMsgID"));
				int count = Integer.parseInt(params.get("count"));
				JSONArray list = new JSONArray();
				List<ChatServer.Record> records = chat.records;
				int end = records.size();
				while (end > 0 && records.get(end - 1).id >= before) {
					end--;
				}
				int taken = 0;
				int start = end;
				while (start > 0 && taken < count) {
					if (records.get(--start).room == room) {
						taken++;
					}
				}
				for (ChatServer.Record record : records.subList(start, end)) {
					if (record.room == room) {
						list.put(new JSONObject().put("msgID", record.id).put("senderID", record.sender).put("msgType", record.type)
								.put("senderDate", record.time).put("msgContent", Base64.encodeToString(record.payload, Base64.NO_WRAP)));
					}
				}
				answer.put("msgList", list);
			} else {
				answer.put("url", store(parts.get("file")));
			}
			return answer;
		}
	}

	/** Keeps uploaded bytes; the answer names them relative to the base URL, as the SDK joins them. */
	private String store(byte[] data) {
		String id = UUID.randomUUID().toString();
		files.put(id, data);
		return "files/" + id;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> parts)
			throws IOException {
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			byte[] value = part.substring(split + 4, part.length() - 2).getBytes("ISO-8859-1");
			parts.put(name, value);
			params.put(name, new String(value, "utf-8"));
		}
	}
}
