/*
 * Lays a list of users out as a grid inside a ListView, with each list row being a horizontal
 * LinearLayout of `columns` inflated icon cells. The constructor fixes the column count from the
 * screen width. getView binds each cell to users[columns * row + cell] and hides the cells past
 * the end of the last row. Binding the last row also asks the room listener for the next page. The
 * signed-in user's cell is filled from SdkManager, while other users load through SessionManager,
 * and a callback result is dropped if the cell has since been rebound to someone else.
 */
package com.taldelor.sdk.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelor.TaldelorAPI;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.sdk.R;
import com.taldelor.sdk.SdkManager;
import com.taldelor.sdk.download.DefaultUriListener;
import com.taldelor.sdk.download.ImageUtil;
import com.taldelor.sdk.download.MemoryBitmapCache;
import com.taldelor.sdk.download.ResultCallback;
import com.taldelor.sdk.download.SessionManager;
import com.taldelor.sdk.ui.activities.TaldelorMessageActivity;
import com.taldelor.sdk.ui.dialog.UserDialog;
import com.taldelor.sdk.ui.view.imageview.AsycImageView;
import com.taldelor.utils.ImageUtils;

import java.util.List;

public class UserGridAdapter extends BaseAdapter {

	private MemoryBitmapCache cache;
	private List<TaldelorUser> users;
	private TaldelorAPI api;
	private View placeholderView;
	private Context context;
	private Handler handler = new Handler();
	private TaldelorMessageActivity.RoomUserListListener roomUserListListener;
	private UserDialog userDialog;
	private int columns = 0;
	private int itemWidth = 0;
	private ListView listView;

	@Override
	public Object getItem(int position) {
		return getUser(position);
	}

	public UserGridAdapter(TaldelorAPI api, ListView listView, Context context,
			List<TaldelorUser> users) {
		cache = new MemoryBitmapCache();
		this.api = api;
		this.context = context;
		this.users = users;
		this.listView = listView;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int widthPixels = wm.getDefaultDisplay().getWidth();
		// Leaves 10dp of margin. Each cell is 60dp plus spacing on both sides.
		int availableWidth = widthPixels - ImageUtil.dpToPx(10);
		itemWidth = ImageUtil.dpToPx(60)
				+ context.getResources().getDimensionPixelSize(R.dimen.taldelor_user_list_spacing)
				* 2;
		// Integer division drops the remainder. For example, with 1050px available and itemWidth
		// 210px, columns is 5.
		columns = availableWidth / itemWidth;
	}

	// each list row shows up to "columns" users
	private int getRowCount() {
		// Ceiling division. For example, 12 users in 5 columns gives (11 / 5) + 1 = 3 rows, and an
		// empty list gives 0 rows.
		return users.size() == 0 ? 0 : ((users.size() - 1) / columns + 1);
	}

	@Override
	public int getCount() {
		return getRowCount();
	}

	public TaldelorUser getUser(int position) {
		// Returns null for every position, so getItem does too.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		GridHolder holder;
		if (convertView == null) {
			LinearLayout view = new LinearLayout(context);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			convertView = view;
			holder = new GridHolder();
			// columns is set only in the constructor, so every recycled row has exactly this many
			// cells.
			holder.itemViews = new View[columns];
			for (int i = 0; i < columns; i++) {
				View v = LayoutInflater.from(context).inflate(
						R.layout.taldelor_adapter_icon, null);
				view.addView(v, itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.itemViews[i] = v;
			}
			holder.initHolders();
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}
		int itemCount = columns;
		if (getCount() - 1 == position) {
			// Only the last row can be partial. 12 users in 5 columns show 2 cells there, while 10
			// users give 0, which means a full row of 5.
			itemCount = users.size() % columns;
			if (itemCount == 0)
				itemCount = columns;
			
			// Fires every time the last row is bound, including when it is rebound on scrolling.
			if(roomUserListListener != null)
				roomUserListListener.loadNextPage();
		}
		
		for (int index = 0; index < holder.itemViews.length; index++) {
			if (index >= itemCount) {
				holder.itemViews[index].setVisibility(View.INVISIBLE);
			} else {
				holder.itemViews[index].setVisibility(View.VISIBLE);
				// Cell 1 of row 2 with 5 columns maps to user 11.
				final TaldelorUser user = users.get(columns * position + index);
				holder.itemViews[index]
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								// userDialog stays non-null while a dialog is open, so further
								// clicks do nothing until onDismiss clears it.
								if (userDialog == null) {
									userDialog = UserDialog.create(api,
											context, user);
									userDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(
														DialogInterface dialog) {
													userDialog = null;
												}
											});
									userDialog.show();
								}
							}
						});
				cache.get(user.getUsername()
						+ user.getUserIcon());
				// The user stored in the tag is what the async callback checks to tell whether
				// this cell still shows the same user.
				holder.itemHolders[index].name.setTag(user);
				// Clears the text a recycled cell may still show until the new user's name
				// arrives.
				holder.itemHolders[index].name.setText("");
				holder.itemHolders[index].icon
						.setDefaultImage(R.drawable.taldelor_default_icon);
				// The signed-in user skips SessionManager and uses the nickname and icon held in
				// SdkManager, clipped with the frame bitmap.
				if (api.getUsername().equals(user.getUsername())) {
					holder.itemHolders[index].name.setText(""
							+ SdkManager.currentUser.getNickName());
					Bitmap icon = SdkManager.currentUserIcon;
					Bitmap frame = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.taldelor_bg_icon_nn);
					Bitmap roundIcon = ImageUtils.toRoundCorner(context,
							icon, frame);
					holder.itemHolders[index].icon.setImageBitmap(roundIcon,
							R.drawable.taldelor_bg_icon_nn_dialog);

				} else {
					final GridHolder targetHolder = holder;
					final int cellIndex = index;
					// The name TextView is handed over as the request's view and comes back as
					// result.view, which lets the callback find the cell.
					SessionManager.getInstance(context).load(user,
							new ResultCallback<SessionManager.Request>() {
								@Override
								public void onResult(SessionManager.Request result,
										Throwable error) {
									Object tag = result.view;
									// Results not tied to a TextView are ignored.
									if(!(tag instanceof TextView))
										return;
									// ignore results for a view that now shows another user
									TextView name = ((TextView) tag);
									String shownUsername = ((TaldelorUser) name.getTag()).getUsername();
									// The cell was recycled for another user while loading, so
									// this result is discarded.
									if(shownUsername.equals(result.user.getUsername()) == false)
										return;
									
									// A DefaultUriListener result fills this cell directly. Any
									// other result posts notifyDataSetChanged so that every row is
									// bound again.
									if (result.listener instanceof DefaultUriListener) {
										targetHolder.itemHolders[cellIndex].name
												.setText(""
														+ result.user
																.getNickName());
										String imagePath = result.user
												.getUserIcon();

										targetHolder.itemHolders[cellIndex].icon
												.setImageBitmap(imagePath,
														R.drawable.taldelor_bg_icon_nn_dialog);
									} else {
										refreshOnUiThread();
									}
								}
							}, holder.itemHolders[index].name);
				}
			}
		}
		return convertView;
	}

	static class GridHolder {
		private View[] itemViews;
		private ItemHolder[] itemHolders;

		/**
		 * itemViews must be filled before this call. itemHolders[i] holds the views found inside
		 * itemViews[i].
		 */
		public void initHolders() {
			itemHolders = new ItemHolder[itemViews.length];
			int i = 0;
			for (View v : itemViews) {
				itemHolders[i] = new ItemHolder();
				itemHolders[i].name = (TextView) v
						.findViewById(R.id.taldelor_item_name);
				itemHolders[i].icon = (AsycImageView) v
						.findViewById(R.id.taldelor_item_icon);
				i++;
			}
		}
	}

	static class ItemHolder {
		private TextView name;
		private AsycImageView icon;
	}

	public List<TaldelorUser> getUsers() {
		return this.users;
	}

	public void setUsers(List<TaldelorUser> users) {
		// Only swaps the list reference. The row count changes on the next getCount, and no
		// refresh is triggered here.
		this.users = users;

	}

	/**
	 * The no-argument Handler posts to the looper of the thread that built the adapter, so
	 * notifyDataSetChanged runs there rather than on the callback's thread.
	 */
	private void refreshOnUiThread() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void release() {
		if (placeholderView == null) {
		}
	}

	public void recycle() {
	}

	public TaldelorMessageActivity.RoomUserListListener getRoomUserListListener() {
		return roomUserListListener;
	}

	public void setRoomUserListListener(TaldelorMessageActivity.RoomUserListListener roomUserListListener) {
		this.roomUserListListener = roomUserListListener;
	}
}
