/*
 * Shows one user's details, filled in when the API's answer arrives. create builds the dialog,
 * registers it as a user listener of the given API, and asks for the user by name. onGetUser fills
 * the views only for a successful answer about this same user. onStop removes the listener again,
 * so answers after that no longer touch the dialog.
 */
package com.taldelor.sdk.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorUserListener;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorSex;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.sdk.R;
import com.taldelor.sdk.ui.view.imageview.AsycImageView;

/**
 * A user's details: nickname, id, sex and icon, as getUserInfo answers them.
 */
public class UserDialog extends Dialog implements TaldelorUserListener {

	private TaldelorAPI api;
	private TaldelorUser user;

	/**
	 * Private, so each dialog comes from create, which also registers it and sends the request.
	 */
	private UserDialog(TaldelorAPI api, Context context, TaldelorUser user) {
		super(context);
		this.api = api;
		this.user = user;
		setContentView(R.layout.taldelor_dialog_userinfo);
		// The title shows the username from the start, while the other fields wait for the answer.
		setTitle(user.getUsername());
		((AsycImageView) findViewById(R.id.taldelor_icon)).setDefaultImage(R.drawable.taldelor_default_icon);
	}

	/**
	 * Asks for the user's details; the dialog fills in when they arrive.
	 */
	public static UserDialog create(TaldelorAPI api, Context context, TaldelorUser user) {
		UserDialog dialog = new UserDialog(api, context, user);
		// Registered before the request goes out, so even an answer that comes at once reaches the
		// dialog.
		api.addUserListener(dialog);
		// The request carries a new user with only the username set.
		api.getUserInfo(new TaldelorUser(user.getUsername()));
		return dialog;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// After onStop, answers to this request no longer reach the dialog.
		api.removeUserListener(this);
	}

	@Override
	public void onGetUser(String appKey, String username, TaldelorUser user, int status) {
		// Failed answers and answers about any other user leave the dialog as it is.
		if (status != 0 || !user.equals(this.user)) {
			return;
		}
		((TextView) findViewById(R.id.taldelor_username)).setText(user.getNickName());
		((TextView) findViewById(R.id.taldelor_userid)).setText(String.valueOf(user.getUserID()));
		// MAN and WOMEN map to their labels; any other value shows the "not set" string.
		int sex = user.getSex() == TaldelorSex.MAN ? R.string.taldelor_male
				: user.getSex() == TaldelorSex.WOMEN ? R.string.taldelor_female : R.string.taldelor_notset;
		((TextView) findViewById(R.id.taldelor_usersex)).setText(sex);
		((AsycImageView) findViewById(R.id.taldelor_icon)).setImageBitmap(user.getUserIcon(),
				R.drawable.taldelor_bg_icon_nn_dialog);
	}

	@Override
	public void onModifyUser(String appKey, String username, TaldelorUser user, int status) {
	}

	@Override
	public void onGagged(String appKey, String username, TaldelorUser user, boolean isGag, TaldelorRoom room) {
	}

	@Override
	public void onReport(String appKey, String username, TaldelorUser user, int status) {
	}
}
