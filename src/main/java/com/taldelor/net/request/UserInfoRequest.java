/*
 * Looks up a user's profile and copies the reply's name, sex, ID and icon into the TaldelorUser
 * given to bindUser. bindUser must run before a response arrives, because onResponse writes into
 * that object. Results reach the future through notifyResult, which sets the code under this
 * object's lock. Status codes map as in the room list: 200 succeeds, 310, 300 and 500 each have
 * their own error, and any other status is unknown.
 */
package com.taldelor.net.request;

import com.taldelor.TaldelorStatusCode;
import com.taldelor.api.RequestSender;
import com.taldelor.bean.TaldelorSex;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class UserInfoRequest extends TaldelorBaseRequest implements ResponseHandler{
	
	/**
	 * The client argument is not kept.
	 */
	public UserInfoRequest(RequestSender client){
		super(actionName);
	}
	
	private static String actionName = "GetUser";
	
	private TaldelorUser user;
	
	private RequestSender dataSource;
	
	private int status = 0;
	
	/**
	 * Sends the username as bindAccount; a null user throws here.
	 */
	public final void bindUser(TaldelorUser user){
		this.user = user;
		addParam("bindAccount", user.getUsername());
	}
	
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
			
			String resultText = resultBuffer.toString();
			
			if(StringUtil.isEmpty(resultText)){
				notifyResult(user, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
				return true;
			}

			JSONObject resultObject = new JSONObject(resultBuffer.toString());
			status = resultObject.getInt("status");
			resultBuffer.setLength(0);
			
			if(status == 200){
				String nickName = resultObject.getString("name");
				// A missing or non-numeric sex falls back to 0, but a value outside the TaldelorSex
				// range throws and is reported as 9999.
				int sexCode = 0;
				try{
					sexCode = resultObject.getInt("sex");
				}catch(Exception e){}
				long uid = resultObject.getLong("userId");
				String logoId = resultObject.getString("headValue");
				// All fields are read before any setter runs, so a failed read or an out-of-range
				// sex leaves the user unchanged.
				TaldelorSex sex = TaldelorSex.values()[sexCode];

				user.setUserIcon(logoId);
				user.setSex(sex);
				user.setNickName(nickName);
				user.setUserID(uid);
				
				notifyResult(user,TaldelorStatusCode.STATUS_OK);
			}else if(status == 310){
				notifyResult(user,TaldelorStatusCode.STATUS_PARAME_ERROR);
			}else if(status == 300){
				notifyResult(user,TaldelorStatusCode.STATUS_VERIFY_FAILED);
			}else if(status == 500){
				notifyResult(user,TaldelorStatusCode.STATUS_SYSTEM_ERROR);
			}else{
				notifyResult(user,TaldelorStatusCode.STATUS_UNKOWN_ERROR);
			}
		} catch (Exception e) {
			// Any parse failure, including a missing name, userId or headValue, reports
			// STATUS_UNKOWN_ERROR with the user as it was.
			e.printStackTrace();
			
			notifyResult(user, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
			return true;
		} finally {
			if (in != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	public void notifyResult(TaldelorUser user,int status){
		synchronized (this) {
			this.getFuture().setCode(status);
		}
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onError(int error) {
		notifyResult(user, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
	}

	@Override
	public final boolean shouldEncrypt() {
		return false;
	}

}
