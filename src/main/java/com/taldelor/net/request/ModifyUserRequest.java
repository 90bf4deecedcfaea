/*
 * Sends a multipart form that updates a user's name, sex and, optionally, head picture, then turns
 * the JSON reply into a result code on the request's future. modifyUser must run before the
 * response is handled, because it stores the user and the headModified flag that onResponse reads.
 * When a picture was sent, onResponse copies the returned picture address into that same user
 * object. Server status values 200, 310, 300 and 500 each map to their own code; any other value
 * or an empty body maps to the unknown-error code, and the input stream is closed on every path.
 */
package com.taldelor.net.request;

import android.graphics.Bitmap;

import com.taldelor.TaldelorStatusCode;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.utils.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ModifyUserRequest extends TaldelorBaseRequest {
	/**
	 * Set by modifyUser and read by onResponse; true only when a head bitmap was sent, so headPic
	 * is expected in a successful reply.
	 */
	private boolean headModified;

	private TaldelorUser user;
	public ModifyUserRequest() {
		super("ModifyUser");
	}

	public final void modifyUser(TaldelorUser modUser, Bitmap head) {
		try {
			user = modUser;
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("Name",
					new StringBody(modUser.getNickName(), Charset.forName("utf-8")));

			// A null sex is sent as "0", otherwise as the enum ordinal, so reordering the enum
			// constants changes what the server receives.
			multipartEntity
					.addPart("Sex",
							new StringBody((modUser.getSex() == null ? "0"
									: (modUser.getSex().ordinal() + "")),
									Charset.forName("utf-8")));
			if (head == null) {
				multipartEntity.addPart("IsModifyHead", new StringBody("0",
						Charset.forName("utf-8")));

				headModified = false;
			} else {
				multipartEntity.addPart("IsModifyHead", new StringBody("1",
						Charset.forName("utf-8")));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The bitmap is encoded as a full-quality JPEG into memory and sent as a single
				// part, so a large bitmap makes a large request.
				head.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				multipartEntity
						.addPart("HeadValue",
								new ByteArrayBody(bos.toByteArray(),
										"HeadValue"));
				headModified = true;
			}
			// Reached only if every StringBody was built; an encoding failure is printed and
			// setEntity is skipped.
			setEntity(multipartEntity);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
	}

	@Override
	public final void onSuccess() {
	}

	@Override
	public final boolean onResponse(InputStream in, long expectLength) {
		try {
			// A parse or read failure is reported as 9999.
			try {
				InputStreamReader is = new InputStreamReader(in, "utf-8");
				BufferedReader reader = new BufferedReader(is);
				char[] buff = new char[1024];
				StringBuffer content = new StringBuffer();
				int len = -1;
				while ((len = reader.read(buff)) != -1) {
					content = content.append(buff, 0, len);
				}

				if (!StringUtil.isEmpty(content.toString())) {

					JSONObject json = new JSONObject(content.toString());
					int status = json.getInt("status");

					// The buffer is cleared once parsed, since the JSON object already holds the
					// data.
					content.setLength(0);

					if (status == 200) {
						if (headModified) {
							// getString throws when headPic is missing, and the catch below then
							// reports the unknown-error code even though the status was 200.
							String head = json.getString("headPic");
							user.setUserIcon(head);
						}
						setResultCode(user, TaldelorStatusCode.STATUS_OK);
					} else if (status == 310) {
						setResultCode(user, TaldelorStatusCode.STATUS_PARAME_ERROR);
					} else if (status == 300) {
						setResultCode(user, TaldelorStatusCode.STATUS_VERIFY_FAILED);
					} else if (status == 500) {
						setResultCode(user, TaldelorStatusCode.STATUS_SYSTEM_ERROR);
					} else {
						setResultCode(user, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
					}

				} else {
					setResultCode(user, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
				}

			} catch (Exception e) {
				e.printStackTrace();
				setResultCode(user, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
			}
		} finally {
			// Closing in finally releases the stream after success, after an unknown status and
			// after an exception alike.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Always returns true; a body that could not be read or parsed gives 9999.
		return true;
	}

	@Override
	public final void onError(int statusCode) {
		// A positive status code is reported as network-disconnected; zero or a negative code is
		// reported as an unknown error.
		if (statusCode > 0) {
			setResultCode(user, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
		} else {

			setResultCode(user, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
		}
	}



	/**
	 * The code is stored on the future while holding this request's monitor, so concurrent callers
	 * of onResponse and onError write one at a time.
	 */
	protected void setResultCode(TaldelorUser user, int code) {
		synchronized (this) {
			getFuture().setCode(code);
		}
	}

	@Override
	public final boolean shouldEncrypt() {
		return false;
	}

}
