/*
 * Acts as the client's entry point. Room, chat and mic calls become packets submitted to a
 * ChatHandler connection. Profile, report, room list, history and download calls become request
 * objects sent through a RequestSender, with their future attached while the request's monitor is
 * held. Listener lists are shared with ChatHandler and the request classes, and every chat
 * listener call made in this file is queued on the UI dispatcher and wrapped so that one throwing
 * listener does not stop the rest. Voice talk runs on the VoiceRecorder singleton: startTalkTo
 * arms a session, room mode waits for onRequestMic, and the record callbacks build or stream the
 * audio.
 */
package com.taldelor.client;

import android.graphics.Bitmap;

import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorProgressListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.TaldelorStatusCode;
import com.taldelor.TaldelorStreamPlayListener;
import com.taldelor.TaldelorUserListener;
import com.taldelor.api.BundleProperties;
import com.taldelor.api.ContextProvider;
import com.taldelor.api.MessageDispatcher;
import com.taldelor.api.RequestSender;
import com.taldelor.audio.AudioPlayer;
import com.taldelor.audio.PlaybackController;
import com.taldelor.audio.RecordCallback;
import com.taldelor.audio.VoiceEffect;
import com.taldelor.audio.VoicePlayer;
import com.taldelor.audio.VoiceRecorder;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetType;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.PacketConnection;
import com.taldelor.net.PacketType;
import com.taldelor.net.packet.EnterRoomRequest;
import com.taldelor.net.packet.LeaveRoomRequest;
import com.taldelor.net.packet.ReleaseMicRequest;
import com.taldelor.net.packet.RequestMicRequest;
import com.taldelor.net.packet.SendMessageRequest;
import com.taldelor.net.packet.SendRoomMessageRequest;
import com.taldelor.net.packet.SendVoiceRequest;
import com.taldelor.net.packet.UserListRequest;
import com.taldelor.net.protocol.MessageType;
import com.taldelor.net.request.ChatHistoryRequest;
import com.taldelor.net.request.FileDownloadRequest;
import com.taldelor.net.request.ModifyUserRequest;
import com.taldelor.net.request.RoomListRequest;
import com.taldelor.net.request.UserInfoRequest;
import com.taldelor.utils.Clock;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Client facade that turns API calls into packets or requests and fans results out to listeners.
 * It registers itself as a room listener and mic listener, so mic answers come back through
 * onRequestMic and onReleaseMic.
 */
public final class TaldelorClient implements TaldelorAPI, TaldelorRoomListener, MicListener, PlaybackController, RecordCallback
{

    /**
     * This map is handed to ChatHandler at construction; this class only reads it, in
     * getUserState, while holding its monitor.
     */
    private Hashtable<Long, TaldelorRoom> enteredRooms       = new Hashtable<Long, TaldelorRoom>();
    /**
     * Set by a successful startTalkTo and cleared by onRecordStop, a refused mic request or a
     * time-up release. While it is set, startTalkTo refuses a new session.
     */
    private boolean                    talking            = false;
    /**
     * Records the mode of the current or last talk session: true streams audio to a room under a
     * mic grant, false records one voice message in memory.
     */
    private boolean                    roomTalk           = false;

    private ArrayList<TaldelorLoginListener>   loginListeners = new ArrayList<TaldelorLoginListener>();
    /**
     * These lists are package-private so the request classes can iterate them; the add and remove
     * methods lock each list before changing it.
     */
    ArrayList<TaldelorRoomListener>            roomListeners  = new ArrayList<TaldelorRoomListener>();
    ArrayList<TaldelorChatListener>            chatListeners  = new ArrayList<TaldelorChatListener>();
    ArrayList<TaldelorUserListener>            userListeners   = new ArrayList<TaldelorUserListener>();
    private ArrayList<MicListener>             micListeners   = new ArrayList<MicListener>();
    private RequestSender requestSender;

    private ContextProvider        context;
    private BundleProperties       settings;
    private TaldelorStreamPlayListener streamListener;

    /**
     * Read by the request classes when they call listeners, and set only in the constructor.
     */
    String appKey;
    String username;

    private PacketConnection   clientCore;
    MessageDispatcher  uiHandler;


    public TaldelorClient(ContextProvider context, String appKey, String username,
            BundleProperties settings, MessageDispatcher uiHandler,
            RequestSender sender)
    {
        // The client itself is always the first mic listener and room listener;
        // removeAllRoomListener also drops the client's own registration.
        this.micListeners.add(this);
        // Both registrations happen before ChatHandler is built, so the client is already in the
        // lists that ChatHandler is given.
        this.addRoomListener(this);
        this.context = context;
        this.settings = settings;
        this.requestSender = sender;
        // ChatHandler receives references to the room map, every listener list, the sender and the
        // dispatcher, plus the client itself.
        clientCore = new ChatHandler(context, this, settings, enteredRooms,
                                     loginListeners, roomListeners,
                                     chatListeners, userListeners,
                                     micListeners, sender, uiHandler);
        this.appKey = appKey;
        this.username = username;
        this.uiHandler = uiHandler;
    }

    private String getKey()
    {
        return this.appKey + this.username;
    }

    @Override
    public final String getUsername()
    {
        return this.username;
    }

    @Override
    public final String getAppKey()
    {
        return this.appKey;
    }

    @Override
    public final void login()
    {
        // Connection state belongs to ChatHandler: login connects, logout resets, and isOnline
        // reports what ChatHandler says.
        clientCore.connect();
    }

    @Override
    public final void logout()
    {
        clientCore.reset();
    }

    @Override
    public final boolean isOnline()
    {
        return clientCore.isConnected();
    }

    @Override
    public final Object getUserState(String key)
    {
        // Returns a new list filled while holding the map's monitor, so changes made by the caller
        // never reach the map. Any key other than the two known ones gives null.
        if (STATE_ENTERED_ROOMS.equals(key)) {
            ArrayList<TaldelorRoom> rooms = null;
            synchronized (enteredRooms) {
                Enumeration<TaldelorRoom> enums = enteredRooms.elements();
                rooms = new ArrayList<TaldelorRoom>();
                while (enums.hasMoreElements())
                    rooms.add(enums.nextElement());
            }
            return rooms;
        }
        else if (STATE_USER_ID.equals(key)) {
            return clientCore.getUserId();
        }
        return null;
    }

    @Override
    public final void addLoginListener(TaldelorLoginListener listener)
    {
        // A null listener is ignored, and a listener already present is not added a second time.
        if (listener != null) {
            synchronized (loginListeners) {
                if (!loginListeners.contains(listener))
                    loginListeners.add(listener);
            }
        }
    }

    @Override
    public final void removeLoginListener(TaldelorLoginListener listener)
    {
        // A null listener is ignored here too, and removing a listener that was never added
        // changes nothing.
        if (listener != null) {
            synchronized (loginListeners) {
                loginListeners.remove(listener);
            }
        }
    }

    @Override
    public final void enterRoom(TaldelorRoom targetRoom)
    {
        // A null room or a negative id is rejected before any packet is built, while room id 0
        // passes.
        if (targetRoom == null || targetRoom.getRoomID() < 0) {
            throw new InvalidParameterException("invalid room." + targetRoom);
        }

        EnterRoomRequest request = (EnterRoomRequest) PacketType.C2U_REQ_ENTER_ROOM_API
                .newPacket();
        request.setRoomId(targetRoom.getRoomID());
        // The whole room object travels with the packet as user data, alongside its id.
        request.setUserData(targetRoom);
        clientCore.submit(request);
    }

    @Override
    public final void leaveRoom(TaldelorRoom targetRoom)
    {
        if (targetRoom == null || targetRoom.getRoomID() < 0) {
            throw new InvalidParameterException("invalid room." + targetRoom);
        }
        LeaveRoomRequest request = (LeaveRoomRequest) PacketType.C2U_REQ_LEAVE_ROOM_API
                .newPacket();
        request.setRoomId(targetRoom.getRoomID());
        request.setUserData(targetRoom);
        clientCore.submit(request);
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public final void sendMessageToTarget(TaldelorMessage msg)
    {
        // A null msg fails here with a NullPointerException. Only user and room targets map to a
        // packet; any other target type matches no case and nothing is submitted.
        switch (TaldelorTargetType.getTargetType(msg.getTarget())) {
            case TALDELOR_USER:
                SendMessageRequest messageRequest = (SendMessageRequest) PacketType.C2U_REQ_SHORT_MSG_API
                        .newPacket();
                HashMap<String, Object> messageData = new HashMap<String, Object>();
                // The message is stored in a map under the key "message", the same shape for both
                // packet types.
                messageData.put("message", msg);
                messageRequest.setUserData(messageData);
                clientCore.submit(messageRequest);
                break;
            case TALDELOR_ROOM:
                SendRoomMessageRequest roomMessageRequest = (SendRoomMessageRequest) PacketType.C2U_REQ_ROOM_SENDMSG_API
                        .newPacket();
                HashMap<String, Object> roomMessageData = new HashMap<String, Object>();
                roomMessageData.put("message", msg);
                roomMessageRequest.setUserData(roomMessageData);
                clientCore.submit(roomMessageRequest);
                break;
        }
    }

    @Override
    public final void addChatListener(TaldelorChatListener listener)
    {
        if (listener != null) {
            synchronized (chatListeners) {
                if (!chatListeners.contains(listener))
                    chatListeners.add(listener);
            }
        }
    }

    @Override
    public final void removeChatListener(TaldelorChatListener listener)
    {
        if (listener != null) {
            synchronized (chatListeners) {
                chatListeners.remove(listener);
            }
        }
    }

    @Override
    public final void addRoomListener(TaldelorRoomListener listener)
    {
        if (listener != null) {
            synchronized (roomListeners) {
                if (!roomListeners.contains(listener))
                    roomListeners.add(listener);
            }
        }
    }

    @Override
    public final void removeRoomListener(TaldelorRoomListener listener)
    {
        if (listener != null) {
            synchronized (roomListeners) {
                roomListeners.remove(listener);
            }
        }
    }

    @Override
    public final TaldelorRequestFuture downloadRes(String url, String savePath,
            TaldelorProgressListener listener) throws IOException
    {
        // Only the URL is checked: an empty one fails with IOException before a request exists,
        // and savePath is passed on as given.
        if (StringUtil.isEmpty(url)) {
            throw new IOException("downloadUrl is null");
        }
        FileDownloadRequest request = new FileDownloadRequest(appKey,
                username, url, savePath, listener) {

        };
        TaldelorRequestFuture result;
        // Holding the request's monitor across send and setFuture means code that locks the same
        // request cannot run between the two steps.
        synchronized (request) {
            result = requestSender.send(request);
            request.setFuture(result);
        }
        return result;
    }

    @Override
    public final TaldelorRequestFuture getRoomList(int pageNumber)
    {
        // Page 0 is allowed and negative pages fail.
        if (pageNumber < 0) {
            throw new IllegalArgumentException("invalid pageNum." + pageNumber);
        }

        RoomListRequest request = new RoomListRequestImpl(this, username,
                pageNumber);
        // The page is shifted left by 4, which multiplies it by 16, so page 3 goes out as 48 while
        // RoomListRequestImpl keeps 3 for its listeners. This is the only request here sent with
        // sendAsync.
        request.setPageNumber(pageNumber << 4);
        TaldelorRequestFuture future;
        synchronized (request) {
            future = requestSender.sendAsync(request);
            request.setFuture(future);
        }
        return future;
    }

    @Override
    public final TaldelorRequestFuture getUserInfo(TaldelorUser user)
    {
        if (user == null) {
            throw new IllegalArgumentException("invalid user." + user);
        }
        UserInfoRequest request = new UserInfoRequestImpl(this, requestSender);
        request.bindUser(user);
        TaldelorRequestFuture future;
        synchronized (request) {
            future = requestSender.send(request);
            request.setFuture(future);
        }
        return future;
    }

    @Override
    public final TaldelorRequestFuture modifyUserInfo(TaldelorUser user,
            Bitmap avatar)
    {
        // Only the client's own profile may be changed: the user's name must equal this client's
        // username, so a different name or a null user throws before anything is sent.
        if (user == null || !user.getUsername().equals(this.username)) {
            throw new IllegalArgumentException("invalid user." + user);
        }
        ModifyUserRequest request = new ModifyUserRequestImpl(this);
        request.modifyUser(user, avatar);
        TaldelorRequestFuture future;
        synchronized (request) {
            future = requestSender.send(request);
            request.setFuture(future);
        }
        return future;
    }

    @Override
    public final void getRoomUserList(TaldelorRoom targetRoom, int pageNumber)
    {
        // Applies the same room rule as enterRoom, but a failure throws IllegalArgumentException
        // instead of InvalidParameterException.
        if (targetRoom == null || targetRoom.getRoomID() < 0) {
            throw new IllegalArgumentException("invalid room." + targetRoom);
        }
        if (pageNumber < 0) {
            throw new IllegalArgumentException("invalid pageNum." + pageNumber);
        }

        UserListRequest request = (UserListRequest) PacketType.C2U_REQ_USER_LIST_API
                .newPacket();
        // The page is cast to a byte for the packet, so 300 goes out as 44, while the user data
        // keeps the full int 300.
        request.setQuery(targetRoom.getRoomID(), (byte) pageNumber);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("room", targetRoom);
        data.put("page", pageNumber);
        request.setUserData(data);
        clientCore.submit(request);
    }

    @Override
    public final TaldelorRequestFuture report(TaldelorUser reportTarget,
            int reportType, String description, TaldelorMessage msg)
    {
        // Checks run in this order. A null reportTarget throws on getUsername, an empty name or a
        // null msg throws NullPointerException, a non-room target is unsupported, the description
        // goes through escapeNull, and a message without a sender is rejected.
        if (StringUtil.isEmpty(reportTarget.getUsername()) || msg == null) {
            throw new NullPointerException(
                    "reportTarget's username is null");
        }
        if (!(msg.getTarget() instanceof TaldelorRoom)) {
            throw new UnsupportedOperationException(
                    "only support report room message");
        }
        description = StringUtil
                .escapeNull(description);
        ReportRequestImpl request = new ReportRequestImpl(this, reportTarget);
        if (msg.getSender() == null) {
            throw new IllegalArgumentException("message dont include sender");
        }
        // The reported user must be the message's sender. The message class then picks the type
        // code and the content: text sends its text, while voice and image send their download
        // URL.
        if (msg.getSender().getUsername()
                .equals(reportTarget.getUsername())) {
            if (msg instanceof TaldelorTextMessage) {
                request.putReportParams(
                        reportType,
                        description,
                        MessageType.EMT_TEXT.ordinal(),
                        ((TaldelorTextMessage) msg).getText(),
                        reportTarget.getUsername(), msg.getRecordID());
            } else if (msg instanceof TaldelorVoiceMessage) {
                request.putReportParams(
                        reportType,
                        description,
                        MessageType.EMT_VOICEFILE_EX.ordinal(),
                        ((TaldelorVoiceMessage) msg).getDownloadUrl(),
                        reportTarget.getUsername(), msg.getRecordID());
            } else if (msg instanceof TaldelorImageMessage) {
                request.putReportParams(
                        reportType,
                        description,
                        MessageType.EMT_PICEX.ordinal(),
                        ((TaldelorImageMessage) msg)
                                .getDownloadUrl(),
                        reportTarget.getUsername(), msg.getRecordID());
            }
        } else {
            throw new IllegalArgumentException(
                    "message sender's username dont match reportTarget's username");
        }
        // This point is also reached by a message of none of the three classes, in which case
        // putReportParams was never called but the request is still sent.
        TaldelorRequestFuture future;
        synchronized (request) {
            future = requestSender.send(request);
            request.setFuture(future);
        }
        return future;
    }

    @Override
    public final void addUserListener(TaldelorUserListener listener) {
        if (listener != null) {
            synchronized (userListeners) {
                if (!userListeners.contains(listener))
                    userListeners.add(listener);
            }
        }
    }

    @Override
    public final void removeUserListener(TaldelorUserListener listener) {
        if (listener != null) {
            synchronized (userListeners) {
                userListeners.remove(listener);
            }
        }
    }

    @Override
    public final void requestMic(TaldelorRoom room)
    {
        // Only null is rejected; unlike enterRoom, the room id is not range-checked.
        if (room == null) {
            throw new InvalidParameterException("invalid room." + room);
        }

        RequestMicRequest request = (RequestMicRequest) PacketType.C2U_REQ_ROOM_VOICEBEGIN_API
                .newPacket();
        request.setRoomId(room.getRoomID());
        request.setUserData(room);
        clientCore.submit(request);
    }

    @Override
    public final void releaseMic(TaldelorRoom room)
    {
        if (room == null) {
            throw new InvalidParameterException("invalid room." + room);
        }

        ReleaseMicRequest request = (ReleaseMicRequest) PacketType.C2U_REQ_ROOM_VOICEEND_API
                .newPacket();
        request.setRoomId(room.getRoomID());
        request.setUserData(room);
        clientCore.submit(request);
    }

    private void sendVoice(TaldelorRoom room, byte[] buff, int offset,
            int length, long dur)
    {
        if (room == null) {
            throw new InvalidParameterException("invalid room." + room);
        }

        SendVoiceRequest request = (SendVoiceRequest) PacketType.C2U_REQ_ROOM_SENDVOICE_API
                .newPacket();
        // The duration is divided by 20 with truncation before packing, so 65 becomes 3 and
        // anything under 20 becomes 0.
        request.setVoice(room.getRoomID(), (int) (dur / 20), buff, offset, length);
        request.setUserData(room);
        clientCore.submit(request);
    }

    @Override
    public final void removeAllLoginListener()
    {
        // Clears the list while holding its lock; the other removeAll methods below work the same
        // way.
        synchronized (loginListeners) {
            loginListeners.clear();
        }
    }

    @Override
    public final void removeAllChatListener()
    {
        synchronized (chatListeners) {
            chatListeners.clear();
        }
    }

    @Override
    public final void removeAllRoomListener()
    {
        synchronized (roomListeners) {
            roomListeners.clear();
        }
    }

    @Override
    public final void removeAllUserListener() {
        synchronized (userListeners) {
            userListeners.clear();
        }
    }

    @Override
    public final TaldelorRequestFuture getHistoryMessage(final TaldelorTargetable target,
            long lastMsgId, int pageLimit, final boolean includeLastMsg) {
        // A null target throws NullPointerException and any non-room target is unsupported, both
        // checked before the zero shortcut.
        if (target == null) {
            throw new NullPointerException(
                    "TaldelorTargetable is null");
        }
        if (!(target instanceof TaldelorRoom)) {
            throw new UnsupportedOperationException(
                    "only support get room messagelist");
        }
        final long checkedLastMsgId = lastMsgId;
        // A zero id or a zero page limit sends nothing. Chat listeners get an empty list and a
        // count of 0 on the UI thread, with the caller's id unchanged, and the caller gets a
        // future whose task does nothing.
        if (lastMsgId == 0 || pageLimit == 0) {
            final TaldelorClient me = this;
            this.uiHandler.dispatch(new Runnable() {
                @Override
                public void run() {
                    synchronized (me.chatListeners) {
                        for (TaldelorChatListener listener : me.chatListeners) {
                            try {
                                listener.onGetHistoryMessages(
                                        me.appKey,
                                        me.username,
                                        target,
                                        checkedLastMsgId,
                                        new ArrayList<TaldelorMessage>(),
                                        includeLastMsg,
                                        0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            return new TaldelorRequestFuture(new Runnable() {

                @Override
                public void run() {

                }

            });
        }

        final ChatHistoryRequest request = new ChatHistoryRequestImpl(this,
                target, checkedLastMsgId, includeLastMsg);
        // Past the shortcut the id is nonzero, so the id sent is the caller's id plus one when
        // includeLastMsg is set: 500 goes out as 501, or as 500 without the flag.
        lastMsgId = 0;
        if (checkedLastMsgId != 0) {
            lastMsgId = includeLastMsg ? checkedLastMsgId + 1
                    : checkedLastMsgId;
        }
        request.populateParams(this.context, target, lastMsgId,
                pageLimit, this.settings);
        TaldelorRequestFuture future;
        synchronized (request) {
            future = requestSender.send(request);
            request.setFuture(future);
        }
        return future;
    }

    @Override
    public final void startPlayStream(InputStream stream,
            TaldelorStreamPlayListener streamPlayListener)
    {
        // Any stream already playing is stopped before the new listener is stored, and VoicePlayer
        // stays paused until this client's stop method unpauses it.
        AudioPlayer.getInstance().stop();
        streamListener = streamPlayListener;
        VoicePlayer.getInstance().setPaused(true);
        // The client registers as AudioPlayer's listener; its start, setPlayedMs and stop methods
        // forward to streamListener.
        AudioPlayer.getInstance().setListener(this);
        AudioPlayer.getInstance().play(stream);
    }

    @Override
    public final void stopPlayStream()
    {
        // Stops both players, and the stored stream listener is kept.
        AudioPlayer.getInstance().stop();
        VoicePlayer.getInstance().stopAll();
    }

    @Override
    public final void onRecordStart(final VoiceRecorder recorder) {
        // VoicePlayer stays muted for the whole recording, and onRecordStop unmutes it.
        VoicePlayer.getInstance().setMuted(true);
        TaldelorVoiceMessage vm = null;
        // A voice message buffer is built only for direct talk. In room mode audio is streamed, so
        // the message tag stays whatever it was before.
        if (!roomTalk) {
            // The direct message gets a random UUID id, the current time, and the target and
            // sender tags set in startTalkTo. It starts with zero duration and an empty buffer
            // that onRecordData fills.
            vm = new TaldelorVoiceMessage(UUID.randomUUID().toString(),
                    Clock.currentTime(), (TaldelorTargetable) recorder.getTargetTag(),
                    (TaldelorUser) recorder.getSenderTag());
            recorder.setMessageTag(vm);
            vm.setDuration(0);
            vm.setVoiceData(new ByteArrayOutputStream());
        }

        final TaldelorTargetable target = (TaldelorTargetable) recorder.getTargetTag();
        final VoiceEffect effect = (VoiceEffect) recorder.getEffectTag();
        // roomTalk is copied into a final local so the queued task reports the mode seen at record
        // start, even if a later startTalkTo changes the field first.
        final boolean roomMode = roomTalk;
        final TaldelorClient me = this;
        this.uiHandler.dispatch(new Runnable() {
            @Override
            public void run() {
                synchronized (me.chatListeners) {
                    for (TaldelorChatListener listener : me.chatListeners) {
                        try {
                            listener.onStartTalkTo(me.appKey,
                                    me.username, target, effect,
                                    roomMode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onRecordData(VoiceRecorder recorder, byte[] data,
            int offset, int length, long recordTime)
    {
        // Room talk sends each chunk at once as a voice packet. Direct talk appends the chunk to
        // the message buffer and adds recordTime to the duration, so chunks with 60, 60 and 40
        // leave it at 160.
        if (roomTalk) {
            TaldelorRoom room = (TaldelorRoom) recorder.getTargetTag();
            sendVoice(room, data, 0, length, recordTime);
        } else {
            TaldelorVoiceMessage vm = (TaldelorVoiceMessage) recorder
                    .getMessageTag();
            vm.getVoiceData().write(data, 0, length);
            vm.setDuration(vm.getDuration() + recordTime);
        }
    }

    @Override
    public final void onRecordStop(final VoiceRecorder recorder,
            final Exception exception)
    {
        // VoicePlayer is unmuted first; in room mode, stopping also sends a mic release for the
        // target room.
        VoicePlayer.getInstance().setMuted(false);
        if (roomTalk) {
            releaseMic((TaldelorRoom) recorder.getTargetTag());
        }
        // Room talk has no stored message, so listeners get null for it; the elapsed time comes
        // from the recorder, and the status code is 0.
        final TaldelorVoiceMessage vm = roomTalk ? null : (TaldelorVoiceMessage) recorder.getMessageTag();
        final TaldelorTargetable target = (TaldelorTargetable) recorder.getTargetTag();
        final VoiceEffect effect = (VoiceEffect) recorder.getEffectTag();
        final boolean roomMode = roomTalk;
        final long elapsed = recorder.getElapsedMs();
        final TaldelorClient me = this;
        this.uiHandler.dispatch(new Runnable() {
            @Override
            public void run() {
                synchronized (me.chatListeners) {
                    for (TaldelorChatListener listener : me.chatListeners) {
                        try {
                            listener.onStopTalkTo(me.appKey,
                                    me.username, target, effect,
                                    roomMode, vm, elapsed, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // talking is cleared while the notification is only queued, so a new startTalkTo can
        // succeed before listeners hear about this stop.
        talking = false;
    }

    @Override
    public final void start()
    {
        // Playback callbacks are forwarded only when a stream listener was given, and they run on
        // the calling thread, not through uiHandler.
        if (null != streamListener) {
            streamListener.onPlayStart();
        }
    }

    @Override
    public final void setPlayedMs(float power)
    {
        if (null != streamListener) {
            streamListener.onPlaying(power);
        }
    }

    @Override
    public final void stop()
    {
        // Unpauses VoicePlayer, undoing startPlayStream, before the stream listener is told.
        VoicePlayer.getInstance().setPaused(false);
        if (null != streamListener) {
            streamListener.onPlayStop();
        }
    }

    @Override
    public final boolean startTalkTo(TaldelorTargetable target, VoiceEffect effect,
            boolean roomMode, long duration)
    {
        // A session starts only when none is active here and the recorder reports idle; otherwise
        // false is returned and nothing changes. The recorder tags set below are read back in
        // onRecordStart, onRecordStop and onRequestMic.
        if (talking == false && VoiceRecorder.getInstance().isIdle()) {
            talking = true;
            roomTalk = roomMode;
            VoiceRecorder.getInstance().setTargetTag(target);
            VoiceRecorder.getInstance().setSenderTag(new TaldelorUser(this.username));
            VoiceRecorder.getInstance().setEffectTag(effect);
            // effect must not be null, because its pitch shift and gain are read here.
            VoiceRecorder.getInstance().setPitchShift(effect.getPitchShift());
            VoiceRecorder.getInstance().setGain(effect.getGain());
            if (roomMode) {
                // recording starts once the mic request is answered
                requestMic((TaldelorRoom) target);
            } else {
                // Only direct talk caps the recording length with duration; room talk does not set
                // the cap.
                VoiceRecorder.getInstance().setMaxDurationMs(duration);
                VoiceRecorder.getInstance().setCallback(this);
                VoiceRecorder.getInstance().start();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void stopTalk()
    {
        // Only stops the recorder. talking is cleared in onRecordStop, onRequestMic or
        // onReleaseMic.
        VoiceRecorder.getInstance().stop();
    }

    /**
     * These room callbacks do nothing; the client's own reactions to room events are in
     * onRequestMic and onReleaseMic.
     */
    @Override
    public final void onEnterRoom(String appKey, String username,
            TaldelorRoom room, long timestamp, int resultCode) {
    }

    @Override
    public final void onLeaveRoom(String appKey, String username,
            TaldelorRoom room, int resultCode) {
    }

    @Override
    public final void onGetRoomList(String appKey, String username,
            int pageNum, List<TaldelorRoom> roomList, int resultCode) {
    }

    @Override
    public final void onGetRoomUserList(String appKey, String username,
            TaldelorRoom room, int pageNum, List<TaldelorUser> userList,
            int resultCode) {
    }

    @Override
    public final void onRequestMic(final String appKey, final String username,
            final int errorCode) {
        // A grant with code 0 starts recording only if a room session is still waiting; an answer
        // that arrives after the session ended is ignored.
        if (errorCode == 0) {
            if (roomTalk && talking) {
                VoiceRecorder.getInstance().setCallback(this);
                VoiceRecorder.getInstance().start();
            }
        } else {
            if (roomTalk && talking) {
                // A refusal ends the waiting session. The recorder is stopped, listeners get
                // onStopTalkTo with no message, zero elapsed time and STATUS_REQUEST_MIC_FAILED,
                // and talking is cleared.
                VoiceRecorder.getInstance().stop();
                final TaldelorTargetable target = (TaldelorTargetable) VoiceRecorder
                        .getInstance().getTargetTag();
                final VoiceEffect effect = (VoiceEffect) VoiceRecorder
                        .getInstance().getEffectTag();
                final TaldelorClient me = this;
                this.uiHandler.dispatch(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (me.chatListeners) {
                            for (TaldelorChatListener listener : me.chatListeners) {
                                try {
                                    // appKey and username here are this callback's parameters,
                                    // which shadow the fields, not the client's stored values.
                                    listener.onStopTalkTo(appKey, username,
                                            target, effect, true, null, 0,
                                            TaldelorStatusCode.STATUS_REQUEST_MIC_FAILED);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                talking = false;
            }
        }
    }

    @Override
    public final void onReleaseMic(int state) {
        // Only a time-up release has an effect: it stops an active room recording and clears
        // talking. Other states are ignored.
        if (state == TaldelorStatusCode.STATUS_VOICE_TIME_UP) {
            if (roomTalk && talking) {
                VoiceRecorder.getInstance().stop();
                talking = false;
            }
        }
    }

    @Override
    public final void setMute(boolean mute)
    {
        // Only VoicePlayer is silenced; recording and stream playback are left as they are.
        VoicePlayer.getInstance().setSilent(mute);
    }
}
