/*
 * Bridges a packet transport and the SDK's listener callbacks for login, rooms, chat, users and
 * the microphone. Outgoing packets go through submit. It queues them on the current
 * TransportConnection, or, when there is none or it has ended, sets STATUS_NETWORK_DISCONNECTED
 * and feeds them straight back into handle. offer turns chat messages into send-request payloads,
 * first uploading voice and image files through the RequestSender. handle turns each packet into
 * changes to the shared joinedRooms table and the voice player, then posts listener calls through
 * the MessageDispatcher. The connection field is set by connect and cleared only when a
 * DisconnectResponse is handled, so connect must run before submit can queue anything.
 */
package com.taldelor.client;

import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.TaldelorStatusCode;
import com.taldelor.TaldelorUserListener;
import com.taldelor.api.BundleProperties;
import com.taldelor.api.ContextProvider;
import com.taldelor.api.MessageDispatcher;
import com.taldelor.api.RequestSender;
import com.taldelor.audio.PcmBuffer;
import com.taldelor.audio.VoicePlayer;
import com.taldelor.bean.TaldelorDecoder;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.Packet;
import com.taldelor.net.PacketConnection;
import com.taldelor.net.protocol.ClientPlatform;
import com.taldelor.net.protocol.MessageType;
import com.taldelor.net.session.response.DisconnectResponse;
import com.taldelor.net.packet.EnterRoomResponse;
import com.taldelor.net.packet.PushMessageNotify;
import com.taldelor.net.packet.LeaveRoomResponse;
import com.taldelor.net.packet.LogoutResponse;
import com.taldelor.net.packet.ShortMessageNotify;
import com.taldelor.net.packet.ReleaseMicResponse;
import com.taldelor.net.packet.RequestMicResponse;
import com.taldelor.net.packet.RoomMessageNotify;
import com.taldelor.net.packet.SendMessageResponse;
import com.taldelor.net.packet.SendRoomMessageRequest;
import com.taldelor.net.packet.SendRoomMessageResponse;
import com.taldelor.net.packet.UserListResponse;
import com.taldelor.net.packet.UserLoginResponse;
import com.taldelor.net.packet.RoomVoiceNotify;
import com.taldelor.net.packet.RequestMicNotify;
import com.taldelor.net.packet.ReleaseMicNotify;
import com.taldelor.net.packet.EnterRoomRequest;
import com.taldelor.net.packet.LeaveRoomRequest;
import com.taldelor.net.packet.RequestMicRequest;
import com.taldelor.net.packet.ReleaseMicRequest;
import com.taldelor.net.packet.SendMessageRequest;
import com.taldelor.net.packet.UserListRequest;
import com.taldelor.net.request.UploadFileRequest;
import com.taldelor.net.transport.TransportConnection;
import com.taldelor.utils.AppLog;
import com.taldelor.utils.ImageUtils;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

/**
 * Overrides the PacketConnection members handle, submit, offer, connect, disconnect, reset,
 * isConnected, getUserId and setUserId. The listener lists and the joined-room table are plain
 * references passed in by the constructor's caller, so this object shares them with that caller
 * rather than holding private copies.
 */
final class ChatHandler extends PacketConnection {
	/**
	 * The live transport. It is null before the first connect and again after a DisconnectResponse
	 * has been handled. Methods read it once into a local, so the null check and the later use act
	 * on the same object even if the field changes in between.
	 */
	private TransportConnection connection;
	private Hashtable<String, HashMap<String, Object>> pendingData;
	/**
	 * Supplies the rich-text message class under multi_message_class, the taldelor_version string
	 * for each new transport, and the voice player's configuration.
	 */
	private BundleProperties settings;
	/**
	 * Each listener list is iterated while holding that list's own monitor. Code elsewhere that
	 * adds or removes listeners must lock the same list, or the iterator can throw
	 * ConcurrentModificationException.
	 */
	private ArrayList<TaldelorLoginListener> loginListeners;
	private ArrayList<TaldelorRoomListener> roomListeners;
	private ArrayList<TaldelorChatListener> chatListeners;
	private ArrayList<TaldelorUserListener> userListeners;
	private ContextProvider context;
	/**
	 * Rooms the user is in, keyed by room id. An entry is added only when an EnterRoomResponse has
	 * status 0 and reason 0. Entries are removed on a failed enter, on a leave request or
	 * response, and all at once on disconnect. Every write here locks the table itself.
	 */
	private Hashtable<Long, TaldelorRoom> joinedRooms;
	/**
	 * Sends the blocking file uploads inside offer and is handed to each new transport in connect.
	 */
	private RequestSender requester;
	private TaldelorClient account;
	/**
	 * Every listener callback is posted through this dispatcher rather than run directly inside
	 * handle.
	 */
	private MessageDispatcher uiExecutor;
	private ArrayList<MicListener> micListeners;

	/**
	 * Stores the shared references and configures the VoicePlayer instance returned by getInstance
	 * with these settings and this context. Building a second handler therefore reconfigures that
	 * same player.
	 */
	public ChatHandler(ContextProvider context,
			TaldelorClient account,
			BundleProperties settings,
			Hashtable<Long, TaldelorRoom> joinedRooms,
			ArrayList<TaldelorLoginListener> loginListeners,
			ArrayList<TaldelorRoomListener> roomListeners,
			ArrayList<TaldelorChatListener> chatListeners,
			ArrayList<TaldelorUserListener> userListeners,
			ArrayList<MicListener> micListeners,
			RequestSender requester, MessageDispatcher uiExecutor) {
		this.account = account;
		this.loginListeners = loginListeners;
		this.roomListeners = roomListeners;
		this.chatListeners = chatListeners;
		this.userListeners = userListeners;
		this.settings = settings;
		this.micListeners = micListeners;
		this.context = context;
		this.joinedRooms = joinedRooms;
		this.requester = requester;
		this.uiExecutor = uiExecutor;
		VoicePlayer.getInstance().setConfig(settings);
		VoicePlayer.getInstance().setContextProvider(context);
		new Hashtable<String, HashMap<String, Object>>();
	}

	/**
	 * Dispatches on the packet's concrete type through one instanceof chain; the first matching
	 * branch wins and unmatched types are ignored. Request types arrive here, for example, when
	 * submit could not queue them, so their branches report STATUS_NETWORK_DISCONNECTED. Response
	 * branches use the server's answer only when the packet status is 0.
	 */
	@Override
	public final void handle(final Packet packet) {
		if (packet == null) {
			return;
		}
		AppLog.debug("", "====" + packet);
		if (packet instanceof UserLoginResponse) {
			// The login result code goes to onLogin unchanged, without passing through
			// mapErrorCode; the same holds for the logout code below.
			final int code = ((UserLoginResponse) packet).getResultCode();
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (loginListeners) {
						Iterator<TaldelorLoginListener> iter = loginListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorLoginListener listener = iter.next();
							// Each listener call is wrapped on its own, so a listener that throws
							// is only printed and the remaining listeners are still notified.
							try {
								listener.onLogin(account.getAppKey(),
										account.getUsername(), code);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof LogoutResponse) {
			final int code = ((LogoutResponse) packet).getResultCode();
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (loginListeners) {
						Iterator<TaldelorLoginListener> iter = loginListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorLoginListener listener = iter.next();
							try {
								listener.onLogout(account.getAppKey(),
										account.getUsername(), code);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof EnterRoomRequest) {
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<TaldelorRoomListener> iter = roomListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorRoomListener listener = iter.next();
							try {
								// The room travels in the request's user data. The timestamp is 0
								// because no server answer was received.
								listener.onEnterRoom(account.getAppKey(),
										account.getUsername(),
										(TaldelorRoom) packet.getUserData(), 0,
										TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof EnterRoomResponse) {
			final EnterRoomResponse response = (EnterRoomResponse) packet;
			// The room is taken from the originating request through getParent, not from the
			// response, and that object is what listeners receive.
			final TaldelorRoom room = (TaldelorRoom) response.getParent()
					.getUserData();
			// The status stays STATUS_NETWORK_DISCONNECTED unless the packet status is 0, in which
			// case the reason chooses the code. For example, reason 34 removes the room id from
			// joinedRooms and yields STATUS_ROOM_FULL, the same status mapErrorCode gives for
			// 0x22.
			int status = TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED;
			if (packet.getStatus() == 0) {
				if (response.getReason() == 0) {
					synchronized (joinedRooms) {
						// Only reason 0 records the room as joined, keyed by the id from the
						// response.
						joinedRooms.put(response.getRoomId(), room);
					}
					status = TaldelorStatusCode.STATUS_OK;
				} else if (response.getReason() == 33) {
					synchronized (joinedRooms) {
						joinedRooms.remove(response.getRoomId());
					}
					status = TaldelorStatusCode.STATUS_ROOM_NOT_EXISTS;
				} else if (response.getReason() == 34) {
					synchronized (joinedRooms) {
						joinedRooms.remove(response.getRoomId());
					}
					status = TaldelorStatusCode.STATUS_ROOM_FULL;
				} else if (response.getReason() == 35) {
					synchronized (joinedRooms) {
						joinedRooms.remove(response.getRoomId());
					}
					status = TaldelorStatusCode.STATUS_NOT_IN_ROOM;
				} else {
					synchronized (joinedRooms) {
						joinedRooms.remove(response.getRoomId());
					}
					status = TaldelorStatusCode.STATUS_UNKOWN_ERROR;
				}
			} else {
				synchronized (joinedRooms) {
					// When the exchange failed, the id to remove comes from the request's room
					// rather than from the response.
					joinedRooms.remove(room.getRoomID());
				}
			}
			final int finalStatus = status;
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<TaldelorRoomListener> iter = roomListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorRoomListener listener = iter.next();
							try {
								listener.onEnterRoom(account.getAppKey(),
										account.getUsername(), room,
										response.getTimestamp(), finalStatus);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof LeaveRoomRequest) {
			// A leave request that could not be sent still drops the room locally and reports
			// onLeaveRoom with result 0.
			final TaldelorRoom room = (TaldelorRoom) ((LeaveRoomRequest) packet)
					.getUserData();
			synchronized (joinedRooms) {
				joinedRooms.remove(room.getRoomID());
			}
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<TaldelorRoomListener> iter = roomListeners
								.iterator();
						while (iter.hasNext()) {
							try {
								iter.next().onLeaveRoom(account.getAppKey(),
										account.getUsername(), room, 0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof LeaveRoomResponse) {
			final LeaveRoomResponse response = (LeaveRoomResponse) packet;
			synchronized (joinedRooms) {
				// The room is removed whatever result the response carries. Listeners always
				// receive result 0 and the room object from the originating request.
				joinedRooms.remove(response.getRoomId());
			}
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<TaldelorRoomListener> iter = roomListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorRoomListener listener = iter.next();
							try {
								listener.onLeaveRoom(account.getAppKey(),
										account.getUsername(),
										(TaldelorRoom) packet.getParent()
												.getUserData(), 0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof DisconnectResponse) {
			// Acts only while a connection is still set, so a second DisconnectResponse after the
			// field has been cleared does nothing. The transport's monitor is held while voice
			// playback stops, the rooms are cleared and the field is nulled.
			TransportConnection current = connection;
			if (current != null) {
				synchronized (current) {
					VoicePlayer.getInstance().stopAll();
					synchronized (joinedRooms) {
						// One onLeaveRoom task is posted for each joined room, and each task
						// captures its own room. The clear that follows does not affect those
						// tasks, because each already holds its room.
						Iterator<TaldelorRoom> iter = joinedRooms.values()
								.iterator();
						while (iter.hasNext()) {
							final TaldelorRoom room = iter.next();
							uiExecutor.dispatch(new Runnable() {
								@Override
								public void run() {
									synchronized (roomListeners) {
										Iterator<TaldelorRoomListener> iter = roomListeners
												.iterator();
										while (iter.hasNext()) {
											try {
												iter.next().onLeaveRoom(
														account.getAppKey(),
														account.getUsername(),
														room, 0);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}
								}
							});
						}
						joinedRooms.clear();
					}
					// Nulling the field lets connect build a fresh transport and makes submit
					// report every new packet as disconnected.
					connection = null;
				}
			}
		} else if (packet instanceof SendRoomMessageRequest) {
			// Send requests carry a map whose "message" entry is the TaldelorMessage. The response
			// branches read the same map back through getParent.
			HashMap<String, Object> map = (HashMap<String, Object>) ((SendRoomMessageRequest) packet)
					.getUserData();
			final TaldelorMessage message = (TaldelorMessage) map.get("message");
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (chatListeners) {
						Iterator<TaldelorChatListener> iter = chatListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorChatListener listener = iter.next();
							try {
								listener.onSendMessage(account.getAppKey(),
										account.getUsername(), message, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof SendMessageRequest) {
			HashMap<String, Object> map = (HashMap<String, Object>) ((SendMessageRequest) packet)
					.getUserData();
			final TaldelorMessage message = (TaldelorMessage) map.get("message");
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (chatListeners) {
						Iterator<TaldelorChatListener> iter = chatListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorChatListener listener = iter.next();
							try {
								listener.onSendMessage(account.getAppKey(),
										account.getUsername(), message, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof SendMessageResponse) {
			final SendMessageResponse response = (SendMessageResponse) packet;
			HashMap<String, Object> map = (HashMap<String, Object>) response
					.getParent().getUserData();
			final TaldelorMessage message = (TaldelorMessage) map.get("message");
			// The result code runs through mapErrorCode only when the packet status is 0; for
			// example, result 0x12 becomes STATUS_SEND_MSG_TO_SELF. Any other packet status
			// reports STATUS_NETWORK_DISCONNECTED.
			int status = TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED;
			if (packet.getStatus() == 0) {
				status = mapErrorCode(response.getResultCode());
			}
			final int resultCode = status;
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (chatListeners) {
						Iterator<TaldelorChatListener> iter = chatListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorChatListener listener = iter.next();
							try {
								listener.onSendMessage(account.getAppKey(),
										account.getUsername(), message,
										resultCode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof SendRoomMessageResponse) {
			final SendRoomMessageResponse response = (SendRoomMessageResponse) packet;

			HashMap<String, Object> map = (HashMap<String, Object>) response
					.getParent().getUserData();
			final TaldelorMessage message = (TaldelorMessage) map.get("message");
			int status = TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED;
			if (packet.getStatus() == 0) {
				status = mapErrorCode(response.getResultCode());
			}
			final int resultCode = status;
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (chatListeners) {
						Iterator<TaldelorChatListener> iter = chatListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorChatListener listener = iter.next();
							try {
								listener.onSendMessage(account.getAppKey(),
										account.getUsername(), message,
										resultCode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof RoomMessageNotify) {
			RoomMessageNotify received = (RoomMessageNotify) packet;
			TaldelorRoom room0 = new TaldelorRoom(received.getRoomId());
			// Room messages are dropped unless the packet arrived with status 0 and the room is in
			// joinedRooms. A fresh TaldelorRoom built from the id is used as the lookup key, so the
			// check relies on TaldelorRoom equality by room id.
			if (!(packet.getStatus() == 0 && joinedRooms.contains(room0))) {
				return;
			}
			TaldelorMessage m = null;
			// Each received message gets a random UUID as its id, the packet's timestamp, the room
			// as its target and the sender id as its user.
			TaldelorRoom room = new TaldelorRoom(received.getRoomId());
			final TaldelorUser sender = new TaldelorUser(received.getSenderId());
			switch (received.getMessageType()) {
			case EMT_TEXT:
				TaldelorTextMessage tm = new TaldelorTextMessage(UUID.randomUUID()
						.toString(), received.getTimestamp(), room, sender);
				tm.setText(StringUtil.getString(received.getPayload()));
				m = tm;
				break;
			case EMT_VOICEFILE_EX:
				try {
					TaldelorVoiceMessage vm = new TaldelorVoiceMessage(UUID
							.randomUUID().toString(), received.getTimestamp(),
							room, sender);
					// The first two payload bytes form a count that is multiplied by 20; a count
					// of 150 gives a duration of 3000. The bytes from index 2 to the end are the
					// download URL, so a 30-byte payload yields a 28-byte URL. A payload shorter
					// than two bytes throws, and the message is dropped.
					vm.setDuration(PcmBuffer.bytesToShort(
							received.getPayload()[0], received.getPayload()[1]) * 20);
					vm.setDownloadUrl(StringUtil.getString(
							received.getPayload(), 2,
							received.getPayload().length - 2));

					m = vm;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				break;
			case EMT_PICEX:
				try {
					TaldelorImageMessage im = new TaldelorImageMessage(UUID
							.randomUUID().toString(), received.getTimestamp(),
							room, sender);
					// The image payload is one unsigned name-length byte (0 to 255), the name, a
					// two-byte thumbnail length, then the thumbnail. With namelen 10, the name is
					// bytes 1 to 10, the length sits at 11 and 12, and the thumbnail starts at 13.
					// Lengths that run past the array throw, and the message is dropped.
					int namelen = received.getPayload()[0] & 0xff;
					String name = StringUtil.getString(received.getPayload(),
							1, namelen);
					int pos = 1 + namelen;
					int thumbnailbuflen = PcmBuffer.bytesToShort(
							received.getPayload()[pos],
							received.getPayload()[pos + 1]);
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(received.getPayload(), pos + 2,
							thumbnailbuflen);
					im.setThumbnailData(buffer.toByteArray());

					// The name field read above is what becomes the image's download URL.
					im.setDownloadUrl(name);
					m = im;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				break;
			case EMT_RICH_TEXT:
				try {
					// The rich-text class comes from the settings key "multi_message_class". It
					// must declare a (String, long, TaldelorTargetable, TaldelorUser) constructor,
					// implement TaldelorDecoder and extend TaldelorMessage. Any reflection or decode
					// failure drops the message without notifying listeners.
					Class multimsg = (Class) settings
							.getObject("multi_message_class");
					Constructor cst = multimsg.getDeclaredConstructor(
							new Class[] { String.class, long.class,
									TaldelorTargetable.class, TaldelorUser.class });
					TaldelorDecoder md = (TaldelorDecoder) cst.newInstance(new Object[] {
							UUID.randomUUID().toString(),
							received.getTimestamp(), room, sender });
					md.decode(context, received.getPayload());
					m = (TaldelorMessage) md;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				break;
			default:
				// Any other message type is dropped without a callback.
				return;
			}
			// On the room path the record id comes from the packet's own record id.
			m.setRecordID(received.getRecordId());
			final TaldelorMessage message = m;
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (chatListeners) {
						Iterator<TaldelorChatListener> iter = chatListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorChatListener listener = iter.next();
							try {
								listener.onReceiveMessage(account.getAppKey(),
										account.getUsername(), message);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof ShortMessageNotify) {
			ShortMessageNotify received = (ShortMessageNotify) packet;
			// Direct-message packets whose status is not 0 are ignored entirely.
			if (packet.getStatus() == 0) {
				TaldelorMessage m = null;
				// For direct messages, both the target and the sender are built from the sender
				// id.
				TaldelorUser owner = new TaldelorUser(received.getSenderId());
				final TaldelorUser sender = new TaldelorUser(received.getSenderId());
				switch (received.getMessageType()) {
				case EMT_TEXT:
					TaldelorTextMessage tm = new TaldelorTextMessage(UUID
							.randomUUID().toString(), received.getTimestamp(),
							owner, sender);
					tm.setText(StringUtil.getString(received.getPayload()));
					m = tm;
					break;
				case EMT_VOICEFILE_EX:
					try {
						TaldelorVoiceMessage vm = new TaldelorVoiceMessage(UUID
								.randomUUID().toString(),
								received.getTimestamp(), owner, sender);
						vm.setDuration(PcmBuffer.bytesToShort(
								received.getPayload()[0],
								received.getPayload()[1]) * 20);
						vm.setDownloadUrl(StringUtil.getString(
								received.getPayload(), 2,
								received.getPayload().length - 2));

						m = vm;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					break;
				case EMT_PICEX:
					try {
						TaldelorImageMessage im = new TaldelorImageMessage(UUID
								.randomUUID().toString(),
								received.getTimestamp(), owner, sender);
						int namelen = received.getPayload()[0] & 0xff;
						String name = StringUtil.getString(
								received.getPayload(), 1, namelen);
						int pos = 1 + namelen;
						int thumbnailbuflen = PcmBuffer.bytesToShort(
								received.getPayload()[pos],
								received.getPayload()[pos + 1]);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(received.getPayload(), pos + 2,
								thumbnailbuflen);
						im.setThumbnailData(buffer.toByteArray());
						im.setDownloadUrl(name);
						m = im;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					break;
				case EMT_RICH_TEXT:
					try {
						Class multimsg = (Class) settings
								.getObject("multi_message_class");
						Constructor cst = multimsg
								.getDeclaredConstructor(new Class[] {
										String.class, long.class,
										TaldelorTargetable.class, TaldelorUser.class });
						TaldelorDecoder md = (TaldelorDecoder) cst
								.newInstance(new Object[] {
										UUID.randomUUID().toString(),
										received.getTimestamp(), owner, sender });
						md.decode(context, received.getPayload());
						m = (TaldelorMessage) md;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					break;
				default:
					return;
				}
				// Here the record id is set from the packet's timestamp, unlike the room path,
				// which uses getRecordId.
				m.setRecordID(received.getTimestamp());
				final TaldelorMessage message = m;
				uiExecutor.dispatch(new Runnable() {
					@Override
					public void run() {
						synchronized (chatListeners) {
							Iterator<TaldelorChatListener> iter = chatListeners
									.iterator();
							while (iter.hasNext()) {
								TaldelorChatListener listener = iter.next();
								try {
									listener.onReceiveMessage(
											account.getAppKey(),
											account.getUsername(), message);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				});
			}
		} else if (packet instanceof UserListRequest) {
			// The user data holds the room under "room" and the page as an Integer under "page".
			// The failure callback receives that page and an empty user list.
			HashMap<String, Object> userData = (HashMap<String, Object>) ((UserListRequest) packet)
					.getUserData();
			final TaldelorRoom room = (TaldelorRoom) userData.get("room");
			final int page = (Integer) userData.get("page");
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<TaldelorRoomListener> iter = roomListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorRoomListener listener = iter.next();
							try {
								listener.onGetRoomUserList(account.getAppKey(),
										account.getUsername(), room, page,
										new ArrayList<TaldelorUser>(), TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof UserListResponse) {
			final UserListResponse response = (UserListResponse) packet;
			int status = TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED;
			if (packet.getStatus() == 0) {
				// The result goes through mapErrorCode; the names are converted below regardless
				// of the resulting code.
				status = mapErrorCode(response.getResultCode());
			}
			final int resultCode = status;
			HashMap<String, Object> userData = (HashMap<String, Object>) response
					.getParent().getUserData();
			final TaldelorRoom room = (TaldelorRoom) userData.get("room");
			final int page = (Integer) userData.get("page");
			final ArrayList<TaldelorUser> users = new ArrayList<TaldelorUser>();
			String[] messageUserNames = response.getUserNames();
			// Each returned name becomes a TaldelorUser in server order. An empty array yields an
			// empty list.
			for (String userName : messageUserNames) {
				TaldelorUser user = new TaldelorUser(userName);
				users.add(user);
			}
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<TaldelorRoomListener> iter = roomListeners
								.iterator();
						while (iter.hasNext()) {
							TaldelorRoomListener listener = iter.next();
							try {
								listener.onGetRoomUserList(account.getAppKey(),
										account.getUsername(), room, page,
										users, resultCode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof RequestMicRequest) {
			// A mic request that fails before a response is reported through onRequestMic with status
			// 5. These status callbacks lock roomListeners while iterating micListeners.
			uiExecutor.dispatch(new Runnable() {
				// Every mic callback, both failure and response, is posted through the dispatcher
				// like the other listener notifications.
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<MicListener> iter = micListeners
								.iterator();
						while (iter.hasNext()) {
							MicListener listener = iter.next();
							try {
								listener.onRequestMic(account.getAppKey(),
										account.getUsername(), TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof RequestMicResponse) {
			final RequestMicResponse response = (RequestMicResponse) packet;
			TaldelorRoom room = (TaldelorRoom) response.getParent()
					.getUserData();
			int status = TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED;
			if (packet.getStatus() == 0) {
				status = mapErrorCode(response.getResultCode());
			}
			final int resultCode = status;
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<MicListener> iter = micListeners
								.iterator();
						while (iter.hasNext()) {
							MicListener listener = iter.next();
							try {
								listener.onRequestMic(account.getAppKey(),
										account.getUsername(), resultCode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof ReleaseMicRequest) {
			// A failed release request is reported as state 5 through onReleaseMic.
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<MicListener> iter = micListeners
								.iterator();
						while (iter.hasNext()) {
							MicListener listener = iter.next();
							try {
								// onReleaseMic takes only the status; neither the app key nor the
								// user name is passed to it.
								listener.onReleaseMic(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof ReleaseMicResponse) {
			final ReleaseMicResponse response = (ReleaseMicResponse) packet;
			TaldelorRoom room = (TaldelorRoom) response.getParent()
					.getUserData();

			int status = TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED;
			if (packet.getStatus() == 0) {
				status = mapErrorCode(response.getResultCode());
			}
			final int resultCode = status;
			uiExecutor.dispatch(new Runnable() {
				@Override
				public void run() {
					synchronized (roomListeners) {
						Iterator<MicListener> iter = micListeners
								.iterator();
						while (iter.hasNext()) {
							MicListener listener = iter.next();
							try {
								listener.onReleaseMic(resultCode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		} else if (packet instanceof RequestMicNotify) {
			// A mic notice starts a playback session keyed by the session key, for the sender's id
			// in the room. The session is given chatListeners and the same dispatcher for its own
			// callbacks. Voice data that arrives later under that key is passed to the player with
			// the same key.
			RequestMicNotify v = (RequestMicNotify) packet;
			TaldelorRoom room = new TaldelorRoom(v.getRoomId());
			TaldelorUser sender = new TaldelorUser(v.getUserId());
			VoicePlayer.VoiceSession session = new VoicePlayer.VoiceSession(
					account.getUsername(), account.getAppKey(), sender, room);
			session.setListeners(chatListeners);
			session.setExecutor(uiExecutor);
			VoicePlayer.getInstance().startSession(v.getSessionKey(), session);
		} else if (packet instanceof ReleaseMicNotify) {
			ReleaseMicNotify v = (ReleaseMicNotify) packet;
			TaldelorRoom room = new TaldelorRoom(v.getRoomId());
			// When the session key differs from the packet's timestamp, that playback session is
			// stopped. When they are equal, no session is stopped and mic listeners get
			// STATUS_VOICE_TIME_UP instead.
			if (v.getSessionKey() != packet.getTimeStamp()) {
				VoicePlayer.getInstance().stopSession(v.getSessionKey());
			} else {
				uiExecutor.dispatch(new Runnable() {
					@Override
					public void run() {
						synchronized (roomListeners) {
							Iterator<MicListener> iter = micListeners
									.iterator();
							while (iter.hasNext()) {
								MicListener listener = iter.next();
								try {
									listener.onReleaseMic(TaldelorStatusCode.STATUS_VOICE_TIME_UP);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				});
			}
		} else if (packet instanceof RoomVoiceNotify) {
			RoomVoiceNotify v = (RoomVoiceNotify) packet;
			// The whole data array, from offset 0 to its length, goes to the player for the
			// session named by the key.
			VoicePlayer.getInstance().receiveVoiceData(v.getSessionKey(),
					v.getData(), 0, v.getData().length);
		} else if (packet instanceof PushMessageNotify) {
			final PushMessageNotify notify = (PushMessageNotify) packet;
			// Only the gag push is surfaced. flags[0] == 0 is passed as the boolean, and a zero
			// flags[1] means no room is attached.
			if (notify.getType() == PushMessageNotify.Type.GAG) {
				uiExecutor.dispatch(new Runnable() {
					@Override
					public void run() {
						synchronized (userListeners) {

							Iterator<TaldelorUserListener> iter = userListeners
									.iterator();
							while (iter.hasNext()) {
								TaldelorUserListener l = iter.next();
								try {
									// Only the first user id in the notice is used; flags[1], when
									// nonzero, serves as the room id.
									l.onGagged(
											account.getAppKey(),
											account.getUsername(),
											new TaldelorUser(notify.getUserIds()[0]),
											notify.getFlags()[0] == 0,
											notify.getFlags()[1] == 0 ? null
													: new TaldelorRoom(notify
															.getFlags()[1]));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Status 1 is set before a packet is enqueued, unlike the failure status on the other two
	 * paths. Trace: with no connection, the packet gets STATUS_NETWORK_DISCONNECTED and goes to
	 * handle. With a connection that has not ended, it is queued. With one that has ended, it
	 * again gets the failure status and goes to handle.
	 */
	@Override
	public final void submit(Packet packet) {
		TransportConnection current = connection;
		if (current == null || !current.hasEnded()) {
			// While a connection exists but has not ended, the packet is queued with status 1 to be
			// sent later. Otherwise it is handed straight back to handle() with status 5, so
			// listeners get a failure callback for it.
			if (current != null) {
				packet.setStatus(1);
				current.enqueue(packet);
			} else {
				packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
				handle(packet);
			}
		} else {
			packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
			handle(packet);
		}
	}

	// Intentionally empty.
	private static void placeholderHook() {
	}

	// Intentionally empty.
	private static void placeholderCallback() {
	}

	/**
	 * Encodes a send request's message into its payload and calls send on the request. It returns
	 * true when the packet is ready, and false, with a failure status set on the packet, when it
	 * is not. Packets other than the two send requests, and message kinds not matched below,
	 * return true without any send call. The voice and image paths block the calling thread until
	 * the upload future completes.
	 */
	@Override
	public final boolean offer(Packet packet) {
		if (packet instanceof SendRoomMessageRequest
				|| packet instanceof SendMessageRequest) {
			HashMap<String, Object> map = (HashMap<String, Object>) packet
					.getUserData();
			TaldelorMessage message = (TaldelorMessage) map.get("message");
			TaldelorTargetable target = message.getTarget();
			// A room target requires the packet to be a SendRoomMessageRequest, and a user target
			// a SendMessageRequest, because those are the casts used to send.
			if (target instanceof TaldelorRoom) {
				TaldelorRoom room = (TaldelorRoom) target;
				if (message instanceof TaldelorTextMessage) {
					TaldelorTextMessage text = (TaldelorTextMessage) message;
					((SendRoomMessageRequest) packet).send(room.getRoomID(),
							MessageType.EMT_TEXT,
							StringUtil.getBytes(text.getText()));
					return true;
				} else if (message instanceof TaldelorVoiceMessage) {
					TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
					// A voice message without recorded data fails with STATUS_UNKOWN_ERROR and
					// nothing is uploaded.
					ByteArrayOutputStream voiceData = voice.getVoiceData();
					if (voiceData != null) {
						UploadFileRequest request = new UploadFileRequest();
						request.uploadFile(voiceData.toByteArray());
						TaldelorRequestFuture future = requester.sendAsync(request);
						try {
							// An exception from the upload future is only printed. Success is
							// judged afterwards by whether getUploadedUrl returns a URL.
							future.get();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						String response = request.getUploadedUrl();
						// A null URL is reported as STATUS_NETWORK_DISCONNECTED and offer returns
						// false.
						if (response != null) {
							ByteArrayOutputStream requestData = new ByteArrayOutputStream();
							try {
								// The duration is divided by 20 in integer arithmetic, so 3010
								// becomes 150, which the receive path turns back into 3000. The
								// URL bytes follow the count.
								int length = (int) (voice.getDuration() / 20);
								requestData.write(PcmBuffer.intToBytes(length));
								requestData.write(StringUtil
										.getBytes(response));
								((SendRoomMessageRequest) packet).send(
										room.getRoomID(),
										MessageType.EMT_VOICEFILE_EX,
										requestData.toByteArray());
								return true;
							} catch (IOException ex) {
								ex.printStackTrace();
								packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
								return false;
							}
						} else {
							packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							return false;
						}
					}
					packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
					return false;
				} else if (message instanceof TaldelorImageMessage) {
					TaldelorImageMessage image = (TaldelorImageMessage) message;
					byte[] data = image.getImageData();
					byte[] thumbnail = image.getThumbnailData();
					// A null image is uploaded as an empty array after a warning. A null thumbnail
					// fails the send with STATUS_UNKOWN_ERROR before any upload.
					if (data == null) {
						data = new byte[0];
						AppLog.warn("", "you send empty image");
					}
					if (thumbnail == null) {
						AppLog.warn("", "thumbnail is null");
						packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
						return false;
					}
					if (thumbnail.length > ImageUtils.THUMBNAIL_BYTES) {
						AppLog.warn("",
								"thumbnail is larger then 3800 bytes. recompress it.");
					}
					// The thumbnail is always run through makeThumbnail, whatever its size; the
					// size check above only logs a warning.
					thumbnail = ImageUtils.makeThumbnail(thumbnail);
					UploadFileRequest request = new UploadFileRequest();
					request.uploadFile(data);
					TaldelorRequestFuture future = requester.sendAsync(request);
					try {
						future.get();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					String response = request.getUploadedUrl();
					if (response != null) {
						ByteArrayOutputStream requestData = new ByteArrayOutputStream();
						byte[] filename = StringUtil.getBytes(response);
						try {
							// ByteArrayOutputStream.write(int) writes one byte, the low eight bits
							// of the URL length, matching the one-byte name length read on
							// receive. The URL bytes, the thumbnail length from intToBytes and the
							// thumbnail itself follow.
							requestData.write(filename.length);
							requestData.write(filename);
							requestData.write(PcmBuffer
									.intToBytes(thumbnail.length));
							requestData.write(thumbnail);
							((SendRoomMessageRequest) packet).send(
									room.getRoomID(), MessageType.EMT_PICEX,
									requestData.toByteArray());
							return true;
						} catch (IOException ex) {
							ex.printStackTrace();
							packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
							return false;
						}
					} else {
						packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
						return false;
					}
				}
			} else if (target instanceof TaldelorUser) {
				// The direct-message branches build the same payloads as the room branches but
				// address them to the user name.
				TaldelorUser user = (TaldelorUser) target;
				if (message instanceof TaldelorTextMessage) {
					TaldelorTextMessage text = (TaldelorTextMessage) message;
					((SendMessageRequest) packet).send(user.getUsername(),
							MessageType.EMT_TEXT,
							StringUtil.getBytes(text.getText()));
					return true;
				} else if (message instanceof TaldelorVoiceMessage) {
					TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
					ByteArrayOutputStream voiceData = voice.getVoiceData();
					if (voiceData != null) {
						UploadFileRequest request = new UploadFileRequest();
						request.uploadFile(voiceData.toByteArray());
						TaldelorRequestFuture future = requester.sendAsync(request);
						try {
							future.get();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						String response = request.getUploadedUrl();
						if (response != null) {
							ByteArrayOutputStream requestData = new ByteArrayOutputStream();
							try {
								int length = (int) (voice.getDuration() / 20);
								requestData.write(PcmBuffer.intToBytes(length));
								requestData.write(StringUtil
										.getBytes(response));
								((SendMessageRequest) packet).send(
										user.getUsername(),
										MessageType.EMT_VOICEFILE_EX,
										requestData.toByteArray());
								return true;
							} catch (IOException ex) {
								ex.printStackTrace();
								packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
								return false;
							}
						} else {
							packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
							return false;
						}
					}
					packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
					return false;
				} else if (message instanceof TaldelorImageMessage) {
					TaldelorImageMessage image = (TaldelorImageMessage) message;
					byte[] data = image.getImageData();
					byte[] thumbnail = image.getThumbnailData();
					if (data == null) {
						data = new byte[0];
						AppLog.warn("", "you send empty image");
					}
					if (thumbnail == null) {
						AppLog.warn("", "thumbnail is null");
						packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
						return false;
					}
					if (thumbnail.length > ImageUtils.THUMBNAIL_BYTES) {
						AppLog.warn("",
								"thumbnail is larger then 3800 bytes. recompress it.");
					}
					thumbnail = ImageUtils.makeThumbnail(thumbnail);
					UploadFileRequest request = new UploadFileRequest();
					request.uploadFile(data);
					TaldelorRequestFuture future = requester.sendAsync(request);
					try {
						future.get();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					String response = request.getUploadedUrl();
					if (response != null) {
						ByteArrayOutputStream requestData = new ByteArrayOutputStream();
						byte[] filename = StringUtil.getBytes(response);
						try {
							requestData.write(filename.length);
							requestData.write(filename);
							requestData.write(PcmBuffer
									.intToBytes(thumbnail.length));
							requestData.write(thumbnail);
							((SendMessageRequest) packet).send(
									user.getUsername(), MessageType.EMT_PICEX,
									requestData.toByteArray());
							return true;
						} catch (IOException ex) {
							ex.printStackTrace();
							packet.setStatus(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
							return false;
						}
					} else {
						packet.setStatus(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
						return false;
					}
				}
			}
		}
		return true;
	}

	// Maps server result codes to the SDK's status codes.
	private static int mapErrorCode(int resultCode) {
		// Each known code is checked in turn. 0 is STATUS_OK, and 0x21 to 0x23 give the same
		// statuses as enter-room reasons 33 to 35. Any unlisted code, such as 0x13, gives
		// STATUS_UNKOWN_ERROR.
		if (resultCode == 0) {
			return TaldelorStatusCode.STATUS_OK;
		}
		if (resultCode == 0x21) {
			return TaldelorStatusCode.STATUS_ROOM_NOT_EXISTS;
		}
		if (resultCode == 0x22) {
			return TaldelorStatusCode.STATUS_ROOM_FULL;
		}
		if (resultCode == 0x23) {
			return TaldelorStatusCode.STATUS_NOT_IN_ROOM;
		}
		if (resultCode == 0x24) {
			return TaldelorStatusCode.STATUS_FORBIDDEN_SEND_MSG;
		}
		if (resultCode == 0x25) {
			return TaldelorStatusCode.STATUS_REQUEST_MIC_FAILED;
		}
		if (resultCode == 0x11) {
			return TaldelorStatusCode.STATUS_USER_NOT_EXISTS;
		}
		if (resultCode == 0x12) {
			return TaldelorStatusCode.STATUS_SEND_MSG_TO_SELF;
		}
		return TaldelorStatusCode.STATUS_UNKOWN_ERROR;
	}

	@Override
	public final void connect() {
		// A new transport is built and started only when there is no connection or the current one
		// has ended. The synchronized block keeps two callers from starting two transports at once.
		synchronized (this) {
			TransportConnection current = connection;
			if (current == null || current.hasEnded()) {
				// The transport receives this handler, the app key, the context's package name,
				// the ANDROID platform, the user name, the requester and the taldelor_version
				// setting. It is started while the lock is still held.
				connection = new TransportConnection(this, account.getAppKey(),
						context.getPackageName(),
						ClientPlatform.ANDROID,
						account.getUsername(), requester,
						settings.getValue("taldelor_version"));
				connection.start();
			}
		}
	}

	@Override
	public final void disconnect() {
		// Closing does not null the field. The connection is cleared when the DisconnectResponse
		// is handled in handle().
		TransportConnection current = connection;
		if (current != null) {
			current.close();
		}
	}

	@Override
	public final void reset() {
		// Closes the current transport in the same way disconnect does. The field stays set until
		// a DisconnectResponse is handled.
		TransportConnection current = connection;
		if (current != null) {
			current.close();
		}
	}

	/**
	 * The result reports whether the transport is open, which is a separate check from the
	 * hasEnded() used to decide whether to queue.
	 */
	@Override
	public final boolean isConnected() {
		// A null connection, as before connect or after a handled disconnect, reads as not
		// connected.
		TransportConnection current = connection;
		if (current != null) {
			return current.isOpen();
		} else {
			return false;
		}
	}

	/**
	 * The user id from the login answer, which getUserId and setUserId read and write.
	 */
	private long userId = 0;

	@Override
	public final long getUserId() {
		return userId;
	}

	@Override
	public final void setUserId(long userId) {
		this.userId = userId;
	}
}
