/*
 * Shows the current PTT context's member list in a dimmed popup, lets the user search it, and lets
 * them invite one member to a group call. Tapping a waiting member opens ConfirmPopup with
 * REQUEST_GROUP_CALL. On an OK result, the stored invite target is passed to the group channel's
 * createGroup, and a progress dialog stays up until popupHandler receives a message that hides it.
 * popupHandler is registered with PTTContextManager in onCreate and onResume and cleared in finish
 * and onDestroy. It turns incoming message codes into list rebuilds, adapter redraws, progress
 * dismissal or failure alerts.
 */
package com.zalmemex.airptt.popup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.member.MemberInfo;
import com.zalmemex.airptt.member.MemberInfoList;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.util.List;
import java.util.Locale;

import jp.co.nesic.skytransceiver2.R;

public class ChannelMembersPopup extends RootPopupActivity implements View.OnClickListener {

	/**
	 * Static reference to the live instance, set in onCreate. onDestroy clears it only while it
	 * still points to this instance, so a newer popup's value survives an older popup's destroy.
	 * popupHandler and popupGroupConnectFail use it to load strings and start activities.
	 */
	public static Context context;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int REQUEST_GROUP_CALL = 1;

	public static final int REQUEST_EXISTS_USER = 2;

	ProgressDialog progressDialog = null;

	/**
	 * Invite target chosen in the list and kept while the confirm dialog is open, so
	 * onActivityResult can hand it to createGroup and showProgress can name it in its message.
	 */
	private String groupUserId;

	private String groupUserName;

	/**
	 * True from the tap that opens the confirm dialog until an OK or cancel result arrives, so
	 * further taps can't open a second invite dialog.
	 */
	boolean inviting = false;
	
	private TextView titleView;

	private Button closeButton;
	
	private ListView listView;
	
	private MemberListAdapter memberAdapter;

	private Button refreshButton;

	private Button searchButton;

	/**
	 * Mirrors the search box on every edit; an empty value means no search is active, which is the
	 * condition for message 1124/1125 to reload the list.
	 */
	String searchText = "";

	private EditText searchEdit;

	/**
	 * Captured once in onCreate; every member, lock-status and group-channel query in this popup
	 * goes through this instance.
	 */
	private PTTContext pttContext2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(this.getClass().getSimpleName(), "onCreate");
		// Repeated in onResume because finish, or another popup, may have replaced the manager's
		// single popup handler in the meantime.
		PTTContextManager.getInstance().setPopupHandler(popupHandler);

		context = this;

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.65f;
		getWindow().setAttributes(lpWindow);

        // Sets the default locale and the resource configuration to PlayerService.lang before
        // inflating, so the strings loaded below come in that language.
        Locale locale = new Locale(PlayerService.lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.popup_channel_members);

		titleView = (TextView) findViewById(R.id.text_popup_title);
		closeButton = (Button) findViewById(R.id.btn_close);
		listView = (ListView) findViewById(R.id.listview_members);
		refreshButton = (Button) findViewById(R.id.btn_refresh);
		searchEdit = (EditText) findViewById(R.id.ed_search);
		searchButton = (Button) findViewById(R.id.btn_search);

		closeButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		// Starts disabled; the text watcher enables it once the box holds at least one character.
		searchButton.setEnabled(false);

		pttContext2 = PTTContextManager.getInstance().getCurrentPTTContext();
		
		/*User Name list refresh*/
		updateMemberList(); 
		
		/*User Name list View refresh*/
		refreshAdapter();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Read at tap time, since the lock status can change while the popup is open.
				int lockStatus = pttContext2.getCurrentLockStatus();

				final MemberInfo memberInfo = (MemberInfo) memberAdapter.getItem(position);

				// Null items and the entry whose userId equals the server info's userId are
				// ignored, so that entry can never be invited.
				if(memberInfo != null && !memberInfo.userId.equals(pttContext2.getServerInfo().userId)) {
					// status 1: signed in; lock status 1703/1701: group channel being set up
					if( (memberInfo.userStatus == MemberInfoList.MEMBER_STATUS_WATING) && 
							!pttContext2.getGroupChannel().isGroupChannelConnected() &&
							lockStatus != 1703 &&
							lockStatus != 1701 &&
							!inviting) {
						// Set before the dialog starts; onActivityResult clears it on both
						// RESULT_OK and RESULT_CANCELED.
						inviting = true;
						setInviteTarget(memberInfo.userId, memberInfo.userName);

                        FileLogger.write("UI", "BTN_OneToOnePttInvite",
                                "UserId= " + memberInfo.userId + " UserName= " + memberInfo.userName);
						
						Intent intent = new Intent(ChannelMembersPopup.this, ConfirmPopup.class);
						Bundle bundle = new Bundle();
						// ConfirmPopup reads this bundle from wtConst.BUNDLE and uses the type
						// GroupCall to pick which button clicks it logs.
						bundle.putString("message", getString(R.string.group_chat_invite, memberInfo.userName));
						bundle.putString("type", "GroupCall");
						intent.putExtra(wtConst.BUNDLE, bundle);
						startActivityForResult(intent, REQUEST_GROUP_CALL);
					} else if( (memberInfo.userStatus == MemberInfoList.MEMBER_STATUS_WATING) && 
							pttContext2.getGroupChannel().isGroupChannelConnected()) {

                        FileLogger.write("UI", "BTN_OneToOnePttInvite","CREATE_GROUP_CHANNEL", "click user already connect");

						// A waiting member tapped while a group channel is already connected gets
						// an alert naming the connected user instead of an invite. Other statuses,
						// the 1703/1701 states and an invite already in progress do nothing.
						popupGroupConnectFail(getString(R.string.group_already_connect, pttContext2.getGroupChannel().getGroupChannelUserName()));
					}
				}
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				searchText = s.toString();

				if (searchText == null || searchText.length() <= 0) {
					searchButton.setEnabled(false);
				} else {
					searchButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	} 

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(this.getClass().getSimpleName(), "onResume");
		PTTContextManager.getInstance().setPopupHandler(popupHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info(this.getClass().getSimpleName(), "onDestroy");
		if (context == this) {
			context = null;
		}
		// popupHandler reads context, so it is unregistered and emptied here as well; otherwise a
		// late 134 or 13005 would hit the cleared field.
		if (PTTContextManager.getInstance().getPopupHandler() == popupHandler) {
			PTTContextManager.getInstance().setPopupHandler(null);
		}
		popupHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.info(this.getClass().getSimpleName(), "onStart");
	}

	@Override
	public void finish() {
		Logger.info(this.getClass().getSimpleName(), "finish");
		// Unregisters the handler as soon as closing starts, before onDestroy runs.
		PTTContextManager.getInstance().setPopupHandler(null);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(this.getClass().getSimpleName(), "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_GROUP_CALL: {
					inviting = false;

					int lockStatus = pttContext2.getCurrentLockStatus();
					// State is checked again after the dialog closes, because it may have changed
					// while it was open. With no connection and neither 1703 nor 1701, createGroup
					// runs and the progress dialog is shown. If a channel is connected, an alert
					// names its user. During 1703 or 1701, nothing happens.
					if (pttContext2.getGroupChannel().isGroupChannelConnected() == false &&
							lockStatus != 1703 &&
							lockStatus != 1701) {

						pttContext2.getGroupChannel().createGroup(groupUserId, groupUserName);
						showProgress();
					}
					else if (lockStatus != 1703 &&
							lockStatus != 1701) {
						popupGroupConnectFail(getString(R.string.group_already_connect, pttContext2.getGroupChannel().getGroupChannelUserName()));
					}
					break;
				}
				case REQUEST_EXISTS_USER: {
					// setText fires the text watcher, which resets searchText and disables the
					// search button before the full list is shown again.
					searchEdit.setText("");
					updateMemberList();
					break;
				}
			}
		} else {
			if (resultCode == RESULT_CANCELED) {
				if (requestCode == REQUEST_GROUP_CALL) {
					inviting = false;
				}
			}
		}
	}

	private void refreshAdapter() {
		// Only redraws the current adapter's rows from the list object it already holds; it
		// doesn't fetch a new list.
		memberAdapter.notifyDataSetChanged();
	}

	/**
	 * Created during construction on the activity's thread, so messages are handled on that
	 * thread's looper. Unknown msg.what codes are ignored.
	 */
	Handler popupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.debug(ChannelMembersPopup.class.getSimpleName(), "handleMessage msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);
			switch (msg.what) {
				case 134: {
					// group channel connection failed
					msg.getData().getString("userName");
					refreshAdapter();
					hideProgress();
					popupGroupConnectFail(context.getString(R.string.group_chat_connect_fail));
					break;
				}
				case 1124:
				case 1125: {
					// reload the member list unless a search is active
					if (searchText.equalsIgnoreCase("")) {
						// Clears the shared list and asks the player to send player info again.
						// While a search is active, the message is ignored so the filtered view
						// stays.
						pttContext2.getMemberInfoList().clearMemberInfo();
						searchEdit.setText("");
						pttContext2.player.sendPlayerInfo2(pttContext2);
					}
					break;
				}
				case 13000: {
					// Rebuilds from the full list, which replaces any search result being shown.
					updateMemberList();
					break;
				}
				case 13001: {

					hideProgress();
					// Closes the popup once the progress dialog is gone.
					finish();
					break;
				}
				case 13002: {
					refreshAdapter();
					hideProgress();
					break;
				}
				case 13003:
				case 13004: {
					refreshAdapter();
					break;
				}
				case 13005: {
					String failedUsername = msg.getData().getString("userName");
					// Falls back to an empty name so the formatted alert never shows "null".
					if(failedUsername == null) {
						failedUsername = "";
					}
					refreshAdapter();
					hideProgress();
					popupGroupConnectFail(context.getString(R.string.gruop_chat_not_connect_state, failedUsername));
					break;
				}
			}
		}
	};

	public void showProgress() {
		showProgress(this);
	}

	/**
	 * Any existing dialog is dismissed first, so progressDialog tracks at most one. The dialog can
	 * be cancelled with back but not by touching outside. The empty cancel listener only hides the
	 * dialog; nothing here stops the group request. Failures from show are caught and logged.
	 */
	public void showProgress(Context contex) {
		try {
			hideProgress();

			progressDialog = new ProgressDialog(contex);
			progressDialog.setMessage(getString(R.string.group_chat_connect, groupUserName));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progressDialog.show();
		} catch (Exception e2) {
			Logger.error(this.getClass().getSimpleName(), "showProgress contex : " + contex, e2);
		}

	}

	private void setInviteTarget(String userId, String userName) {
		groupUserId = userId;
		groupUserName = userName;
	}

	public void hideProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				// Cleared only after a successful dismiss; if dismiss throws, the reference stays
				// and the next call tries again.
				progressDialog = null;
			} catch (Exception e) {
				Logger.error(this.getClass().getSimpleName(), "hideProgress Exception", e);
			}
		}
	}


	/**
	 * Started for a result so onActivityResult can restore the full list once the alert closes.
	 */
	public void notExistsUserPopup() {
		Intent intent = new Intent(ChannelMembersPopup.this, OneButtonAlertPopup.class);
		intent.putExtra("message", getString(R.string.not_exists_user));
		startActivityForResult(intent, REQUEST_EXISTS_USER);
	}

	public void popupGroupConnectFail(String message) {
		try {

			Intent intent = new Intent(context, OneButtonAlertPopup.class);
			// Started through the static context with FLAG_ACTIVITY_NEW_TASK and without a result,
			// so popupHandler can call it too. An AndroidRuntimeException from startActivity is
			// printed and swallowed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("message", message);
			context.startActivity(intent);
		} catch(AndroidRuntimeException ae) {
			ae.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		Logger.debug(this.getClass().getSimpleName(), "onClick");
		switch (v.getId()) {
			case R.id.btn_refresh: {
				// Same reload as message 1124/1125, but it runs even while a search is active and
				// resets searchText itself.
				pttContext2.getMemberInfoList().clearMemberInfo();
				searchEdit.setText("");
				searchText = "";
				pttContext2.player.sendPlayerInfo2(pttContext2);
				break;
			}
			case R.id.btn_close: {
				finish();
				break;
			}
			case R.id.btn_search: {

				String text = searchEdit.getText().toString();

				if (text != null && text.length() > 0) {
					// An empty search result makes updateMemberList(List) open the not-exists
					// alert, whose result later restores the full list.
					updateMemberList(pttContext2.getMemberInfoList().searchMember(text, pttContext2.getServerInfo().userId));
				} else {
					updateMemberList();
				}

				break;
			}
		}
	}

	/**
	 * Rebuilds the list adapter from the full member list of the current context.
	 */
	public void updateMemberList() {
		try {
			// A new adapter each time scrolls back to the top and resizes checked to the new list.
			// Exceptions are logged, not thrown.
			memberAdapter = new MemberListAdapter(this, pttContext2.getMemberInfoList().getMemberList());
			listView.setAdapter(memberAdapter);
			listView.setSelection(0);
			memberAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Logger.error(this.getClass().getSimpleName(), "updateMemberList Exception", e);
		}
	}

	/**
	 * Shows a given list, such as a search result. Unlike the no-argument version, it opens the
	 * not-exists popup when the list is empty.
	 */
	public void updateMemberList(List<MemberInfo> memberList) {
		try {
			memberAdapter = new MemberListAdapter(this, memberList);
			listView.setAdapter(memberAdapter);
			listView.setSelection(0);
			memberAdapter.notifyDataSetChanged();

			if(memberList.size() <= 0 ) {
				notExistsUserPopup();
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getSimpleName(), "updateMemberList Exception", e);
		}
	}


	/**
	 * Keeps the list reference it is given, so refreshAdapter shows changes made to that same
	 * list.
	 */
	class MemberListAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater inflater;
		List<MemberInfo> members;

		public boolean[] checked;

		public MemberListAdapter(Context context, List<MemberInfo> members) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.members = members;

			this.checked = new boolean[getCount()];
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row id is 0; the click listener works by position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the color is set on every call; otherwise a reused row could
			// keep the gray meant for another entry.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.popup_list_channel_members, parent,false);
			}

			MemberInfo memberInfo = (MemberInfo) getItem(position);
			if (memberInfo != null) {
				TextView textMemberName = (TextView) convertView.findViewById(R.id.text_member_name);
				textMemberName.setText(memberInfo.displayName);
				// status 2: signed out
				textMemberName.setTextColor((memberInfo.userStatus == 2 ? Color.RED : Color.WHITE));

				// The entry matching the server info's userId is drawn gray, overriding the status
				// color.
				if(pttContext2.getServerInfo().userId.equals(memberInfo.userId)) {
					textMemberName.setTextColor(Color.GRAY);
				}
			}
			return convertView;
		}

	}
}
