/*
 * Sends a report about a user or message as plain form parameters and maps the server's JSON
 * status to a result code on the request's future. putReportParams fills the parameters before the
 * request is sent. onResponse reads the whole body, records the raw status and chooses the code
 * for 200, 310, 300 and 500, reporting every other outcome as an unknown error. The stream is
 * closed on every path.
 */
package com.taldelor.net.request;

import com.taldelor.TaldelorStatusCode;
import com.taldelor.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ReportRequest extends TaldelorBaseRequest implements
		ResponseHandler {
	private static String requestName = "Report";
	/**
	 * Raw status of the last parsed reply; it starts at 0 and keeps its earlier value when no
	 * status is parsed.
	 */
	private int lastStatus = 0;

	public ReportRequest() {
		super(requestName);
	}

	public final void putReportParams(int type, String userName, int msgType,
			String msg, String mobile, long msgId) {
		// userName and msg pass through StringUtil.escapeNull, while mobile is added as given
		// under ObjectId.
		addParam("Report", StringUtil.escapeNull(userName));
		addParam("Type", type);
		addParam("MsgType", msgType);
		addParam("ObjectId", mobile);
		addParam("Msg", StringUtil.escapeNull(msg));
		addParam("MsgID", msgId);
	}

	@Override
	public final void onSuccess() {
	}

	@Override
	public final boolean onResponse(InputStream in, long length) {
		try {
			try {
				InputStreamReader is = new InputStreamReader(in, "utf-8");
				BufferedReader reader = new BufferedReader(is);
				char[] buff = new char[1024];
				int len = -1;
				StringBuffer content = new StringBuffer();
				while ((len = reader.read(buff)) != -1) {
					content = content.append(buff, 0, len);
				}
				if (!StringUtil.isEmpty(content.toString())) {
					JSONObject json = new JSONObject(content.toString());
					// getInt throws when status is missing or not numeric, and the catch below
					// turns that into the unknown-error code.
					int status = json.getInt("status");
					lastStatus = status;
					content.setLength(0);
					if (status == 200) {
						setResultCode(TaldelorStatusCode.STATUS_OK);
					} else if (status == 310) {
						setResultCode(TaldelorStatusCode.STATUS_PARAME_ERROR);
					} else if (status == 300) {
						setResultCode(TaldelorStatusCode.STATUS_VERIFY_FAILED);
					} else if (status == 500) {
						setResultCode(TaldelorStatusCode.STATUS_SYSTEM_ERROR);
					} else {
						setResultCode(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
					}
				} else {
					setResultCode(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				setResultCode(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	@Override
	public final void onError(int statusCode) {
		// A positive code means network-disconnected; zero or a negative code gives an unknown
		// error.
		if (statusCode > 0) {
			setResultCode(TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
		} else {
			setResultCode(TaldelorStatusCode.STATUS_UNKOWN_ERROR);
		}
	}

	/**
	 * Public so the code can also be set outside the response path; the lock on this request makes
	 * writes to the future happen one at a time.
	 */
	public void setResultCode(int code) {
		synchronized (this) {
			getFuture().setCode(code);
		}
	}

	@Override
	public final boolean shouldEncrypt() {
		return false;
	}
}
