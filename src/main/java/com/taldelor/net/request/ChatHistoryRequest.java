/*
 * Fetches a page of chat history for a room or a single user and turns the JSON reply into message
 * objects. populateParams must run first: it stores the target, context and configuration that
 * onResponse later needs, and it adds the paging parameters. onResponse reads the whole body as
 * UTF-8 and decodes each entry's content with ByteCodec. It builds a text, voice, image or
 * configured rich-text message by type and skips entries it cannot parse. The outcome goes through
 * notifyMessages, which sets the status code on the future under this object's lock, so setFuture
 * must have been called before a response or error arrives.
 */
package com.taldelor.net.request;

import com.taldelor.TaldelorStatusCode;
import com.taldelor.api.BundleProperties;
import com.taldelor.api.ContextProvider;
import com.taldelor.audio.PcmBuffer;
import com.taldelor.bean.TaldelorDecoder;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.net.protocol.MessageType;
import com.taldelor.utils.ByteCodec;
import com.taldelor.utils.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHistoryRequest extends TaldelorBaseRequest implements ResponseHandler{
	
	public ChatHistoryRequest(){
		super(actionName);
	}
	
	private static String actionName = "GetChatMsgHistory";
	
	private TaldelorTargetable target;
	
	private ContextProvider messageContext;
	
	private BundleProperties configStore;
	
	/**
	 * A room target pages by LastMsgID, and a user target sends the same number as senderDate. Any
	 * other target kind sends only count, with no receiver.
	 */
	public final void populateParams(ContextProvider messageContext,TaldelorTargetable target,long lastMsgID,int count,BundleProperties configStore)
	{
		this.target = target;
		this.messageContext = messageContext;
		this.configStore = configStore;
		addParam("count", count);
		if (target instanceof TaldelorRoom) {
			addParam("LastMsgID", lastMsgID);
			addParam("ReceiverID", ((TaldelorRoom) target).getRoomID());
			addParam("ReceiverType", 1);
		} else if (target instanceof TaldelorUser) {
			addParam("senderDate", lastMsgID);
			addParam("ReceiverID", ((TaldelorUser) target).getUsername());
			addParam("ReceiverType", 0);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final boolean onResponse(InputStream response, long size) {
		
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(response, "utf-8");
			BufferedReader reader = new BufferedReader(in);
			char[] buff = new char[1024];
			StringBuffer resultBuffer = new StringBuffer();
			int len = 0;

			while ((len = reader.read(buff)) != -1) {
				resultBuffer.append(buff, 0, len);
			}

			JSONObject resultObject = new JSONObject(resultBuffer.toString());
			int retCode = resultObject.getInt("status");
			
			// Any status other than 200 yields an empty result reported as
			// STATUS_NETWORK_DISCONNECTED, the same as a parse failure.
			if(retCode == 200){
				JSONArray msgList = resultObject.getJSONArray("msgList");
				int count = msgList.length();
				resultBuffer.setLength(0);
			
				ArrayList<TaldelorMessage> messageList = new ArrayList<TaldelorMessage>();
				
				
				TaldelorMessage message = null;
				for(int i=0;i<count;i++){
					JSONObject msgObject = (JSONObject) msgList.get(i);
				
					byte[] rawContent = ByteCodec.decode(msgObject.getString("msgContent"));
					// msgContent is a same-length copy of rawContent, so the cases below read the
					// same bytes from either array.
					byte[] msgContent = new byte[rawContent.length];
					System.arraycopy(rawContent, 0, msgContent, 0, msgContent.length);
					
					long senderDate = msgObject.getLong("senderDate");
					MessageType type;
					try{
						// The type is the enum constant at the position msgType gives; an index
						// outside the enum throws and the entry is skipped.
						type = MessageType.values()[msgObject.getInt("msgType")];
					}catch(Exception e){
						continue;
					}
					
					TaldelorUser sender = new TaldelorUser(msgObject.getString("senderID"));
					
					switch (type) {						
					case EMT_TEXT:{
						TaldelorTextMessage tmsg = new TaldelorTextMessage(UUID.randomUUID().toString(), senderDate, target, sender);
						message = tmsg;
						tmsg.setText(StringUtil.getString(msgContent));
						break;
					}

					case EMT_VOICEFILE_EX:{
						try{
							TaldelorVoiceMessage voiceMessage = new TaldelorVoiceMessage(UUID.randomUUID().toString(),senderDate,target,sender);
							message = voiceMessage;
							// Duration is the two-byte value from bytes 0 and 1 multiplied by 20,
							// so a value of 50 gives 1000. The rest of the content, from byte 2
							// on, is the download URL.
							int durationSeg = PcmBuffer.bytesToShort(rawContent[0], msgContent[1]);
							
							voiceMessage.setDuration(durationSeg * 20);
							voiceMessage.setDownloadUrl(StringUtil.getString(rawContent, 2, msgContent.length - 2));
						}catch(Exception e){
							e.printStackTrace();
							continue;
						}
						break;
					}
					case EMT_PICEX:{
						try{
							TaldelorImageMessage imageMessage = new TaldelorImageMessage(UUID.randomUUID().toString(),senderDate,target,sender);
							message = imageMessage;
							// The layout is one length byte, that many file-name bytes, two
							// thumbnail-length bytes, then the thumbnail. For a name length of 3,
							// the name is bytes 1 to 3, the length comes from bytes 4 and 5, and
							// the thumbnail starts at byte 6. A length running past the end makes
							// write throw, and the entry is skipped.
							int pos = 0;
							
							// Masking with 0xff reads the byte as 0 to 255 instead of a negative
							// number.
							int filenameLen = msgContent[pos++] & 0x000000ff;
							String fileName = StringUtil.getString(msgContent, pos, filenameLen);
							pos += filenameLen;
							
							int thumbLength = PcmBuffer.bytesToShort(msgContent[pos++], msgContent[pos++]);
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							os.write(rawContent, pos, thumbLength);
							
							imageMessage.setThumbnailData(os.toByteArray());
							imageMessage.setDownloadUrl(fileName);
						}catch(Exception e){
							e.printStackTrace();
							continue;
						}
						break;
					}
						
					case EMT_RICH_TEXT:{
						try{
							// The rich text class comes from configuration and must have a
							// (String, long, TaldelorTargetable, TaldelorUser) constructor and implement
							// both TaldelorDecoder and TaldelorMessage.
							Class<? extends TaldelorDecoder> cls = 
									(Class<? extends TaldelorDecoder>) configStore.getObject("multi_message_class");
							Constructor<?> constructor = cls.getDeclaredConstructor(String.class,long.class,TaldelorTargetable.class,TaldelorUser.class);
							TaldelorDecoder decoder = (TaldelorDecoder)constructor.newInstance(UUID.randomUUID().toString(),senderDate,target,sender);
							message = (TaldelorMessage)decoder;
							decoder.decode(messageContext,msgContent);
						}catch(Exception e){
							e.printStackTrace();
							continue;
						}
						
						break;
					}
						
					// Unhandled types are dropped without creating a message.
					default:
						continue;
					}
					// The record ID follows the paging key populateParams sends: senderDate for a
					// user chat, msgID for a room.
					if(target instanceof TaldelorUser){
						message.setRecordID(senderDate);
					}else{
						message.setRecordID(msgObject.getLong("msgID"));
					}
					
					if(message != null){
						messageList.add(message);
					}
				}

				notifyMessages(messageList, TaldelorStatusCode.STATUS_OK);
			}else{
				notifyMessages(new ArrayList<TaldelorMessage>(), TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ArrayList<TaldelorMessage> emptyList = new ArrayList<TaldelorMessage>();
			notifyMessages(emptyList, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
			return true;
		} finally {
			// The underlying response stream is closed once the reader exists, whether parsing
			// succeeded or not.
			if (in != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every path returns true, including failures.
		return true;
	}
	
	public void notifyMessages(ArrayList<TaldelorMessage> messageList,int status){
		synchronized (this) {
			this.getFuture().setCode(status);
		}
	}

	@Override
	public final void onError(int error) {
		// super.onError runs first; TaldelorBaseRequest's version does nothing.
		super.onError(error);
		
		ArrayList<TaldelorMessage> emptyList = new ArrayList<TaldelorMessage>();
		notifyMessages(emptyList, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
	}

	@Override
	public final boolean shouldEncrypt() {
		return false;
	}

	@Override
	public final void onFinish() {
	}

}
