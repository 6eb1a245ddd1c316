/*
 * Turns rows of a chat-message cursor into list items, one row per message, with four layouts:
 * received, sent, channel system message and user system message. newView inflates a row layout
 * and caches its child views in a ChatMessageViewHolder stored as the view's tag; bindView reads
 * that tag back, so a view must pass through newView before bindView sees it. bindView decodes the
 * Base64 name and content, turns the stored timestamp into a local time-of-day string, shows
 * exactly one of the four layouts and tints it by channel "A" or "B". The viewHolder field is
 * overwritten by every call and only holds the holder currently being filled or bound.
 */
package com.zalmemex.airptt.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.client.wtUIConst;
import com.zalmemex.tblock.android.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.nesic.skytransceiver2.R;

/**
 * Rows must carry, in order from column 1, the context id, the sender kind, a "yyyy-MM-dd HH:mm:ss
 * z" timestamp, a Base64 name and a Base64 message body.
 */
public class ChatCursorAdapter extends CursorAdapter {

	LayoutInflater inflater;
	ChatMessageViewHolder viewHolder;
	/**
	 * One shared formatter; bindView resets its time zone before each parse.
	 */
	SimpleDateFormat timeFormat;

	public ChatCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		inflater = LayoutInflater.from(context);

		// e.g.) 2015-06-28 04:40:05 JST
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	}

	/**
	 * Because CursorAdapter recycles views, every branch below sets the visibility of all four
	 * layouts, or leftovers from the previous row would show.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Logger.debug(wtConst.TAGS, "ChatCursorAdapter - bindView");

		String pttContextId = "";
		int isSender = -1;
		String time = "";
		String name = "";
		String content = "";
		pttContextId = cursor.getString(1);
		isSender = cursor.getInt(2);
		time = cursor.getString(3);
		// The Base64 bytes become a String in the platform's default charset, so name and content
		// must have been encoded with the same charset.
		name = new String(Base64.decode(cursor.getString(4), Base64.DEFAULT));
		content = new String(Base64.decode(cursor.getString(5), Base64.DEFAULT));

		Logger.info(wtConst.TAGS, "TimeZone.getDefault() = "+TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
		// The short display name of the default zone, such as "JST", is looked up again as a zone
		// ID; TimeZone.getTimeZone returns GMT for any name it does not recognise.
		final String local_tz = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
		timeFormat.setTimeZone(TimeZone.getTimeZone(local_tz));

		Date date = null;
		// "date" parsing
		try {
			// With the trailing "z" in the pattern, a value like "2015-06-28 04:40:05 JST" is read
			// with its own zone abbreviation.
			date = timeFormat.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparseable timestamp is shown as the current time instead of failing the bind.
			date = new Date();
		}

		// "date" -> "Local_Date"
		Calendar cal = null;
		cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(date);

		// Only the time of day is kept, following the device's 12/24-hour setting, so "04:40:05
		// JST" on a JST device shows as 4:40 AM or 04:40 with no date.
		time = (String) DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);

		// The guard skips building these strings when debug logging is off.
		if (Logger.isDebugEnabled()) {
			Logger.debug(wtConst.TAGS, "############ dbStrng ############");
			Logger.debug(wtConst.TAGS, "pttContextId = "+pttContextId);
			Logger.debug(wtConst.TAGS, "isSender = "+isSender);
			Logger.debug(wtConst.TAGS, "time = "+time);
			Logger.debug(wtConst.TAGS, "name = "+name);
			Logger.debug(wtConst.TAGS, "content = "+content);
			Logger.debug(wtConst.TAGS, "#################################");
		}

		// Kind 2 shows the channel system layout, 3 the user system layout, 1 the sent layout and
		// 0 the received layout; any other value changes nothing and the recycled view keeps its
		// previous content.
		viewHolder = (ChatMessageViewHolder) view.getTag();
		// 2: channel system message, 3: user system message, 1: sent, 0: received
		if(isSender == 2) {
			viewHolder.systemChannelLayout.setVisibility(View.VISIBLE);
			viewHolder.receiverLayout.setVisibility(View.GONE);
			viewHolder.senderLayout.setVisibility(View.GONE);
			viewHolder.systemUserLayout.setVisibility(View.GONE);
			// Ids other than "A" and "B" leave the text color from whatever row this view showed
			// before.
			if("A".equals(pttContextId)) {
				viewHolder.systemChannelMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
				viewHolder.systemChannelTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
			} else if("B".equals(pttContextId)) {
				viewHolder.systemChannelMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
				viewHolder.systemChannelTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
			}
			viewHolder.systemChannelMessageText.setText(content);
			viewHolder.systemChannelTimeText.setText(time);
		} else if(isSender == 3){
			viewHolder.systemUserLayout.setVisibility(View.VISIBLE);
			viewHolder.receiverLayout.setVisibility(View.GONE);
			viewHolder.senderLayout.setVisibility(View.GONE);
			viewHolder.systemChannelLayout.setVisibility(View.GONE);
			if("A".equals(pttContextId)) {
				viewHolder.systemUserMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
				viewHolder.systemUserTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
			} else if("B".equals(pttContextId)) {
				viewHolder.systemUserMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
				viewHolder.systemUserTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
			}
			viewHolder.systemUserMessageText.setText(content);
			viewHolder.systemUserTimeText.setText(time);
		} else if(isSender == 1) {
			// Only sent and received messages show a name; the system layouts have no name field.
			viewHolder.senderLayout.setVisibility(View.VISIBLE);
			viewHolder.receiverLayout.setVisibility(View.GONE);
			viewHolder.systemChannelLayout.setVisibility(View.GONE);
			viewHolder.systemUserLayout.setVisibility(View.GONE);
			if("A".equals(pttContextId)) {
				viewHolder.senderMessageText.setBackgroundResource(R.drawable.send_msg_a);
			} else if("B".equals(pttContextId)) {
				viewHolder.senderMessageText.setBackgroundResource(R.drawable.send_msg_b);
			}
			viewHolder.senderMessageText.setText(content);
			viewHolder.senderNameText.setText(name);
			viewHolder.senderTimeText.setText(time);
		} else if(isSender == 0) {
			viewHolder.receiverLayout.setVisibility(View.VISIBLE);
			viewHolder.senderLayout.setVisibility(View.GONE);
			viewHolder.systemChannelLayout.setVisibility(View.GONE);
			viewHolder.systemUserLayout.setVisibility(View.GONE);
			if("A".equals(pttContextId)) {
				viewHolder.receiverMessageText.setBackgroundResource(R.drawable.receive_msg_a);
			} else if("B".equals(pttContextId)) {
				viewHolder.receiverMessageText.setBackgroundResource(R.drawable.receive_msg_b);
			}
			viewHolder.receiverMessageText.setText(content);
			viewHolder.receiverNameText.setText(name);
			viewHolder.receiverTimeText.setText(time);
		}
	}

	/**
	 * Called by CursorAdapter only when no recycled view is available, so the lookups below run
	 * once per created row view.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgrup) {
		Logger.debug(wtConst.TAGS, "ChatCursorAdapter - newView");

		// Passing the parent with attachToRoot false keeps its layout params without adding the
		// view to the list, which the adapter does itself.
		View returnView = inflater.inflate(R.layout.popup_list_chat_view, viewgrup, false);
		viewHolder = new ChatMessageViewHolder(returnView);
		viewHolder.receiverLayout = (LinearLayout) returnView.findViewById(R.id.layout_receiver);
		viewHolder.senderLayout = (LinearLayout) returnView.findViewById(R.id.layout_sender);
		viewHolder.systemChannelLayout = (LinearLayout) returnView.findViewById(R.id.layout_system_channel);
		viewHolder.systemUserLayout = (LinearLayout) returnView.findViewById(R.id.layout_system_user);
		viewHolder.receiverTimeText = (TextView) returnView.findViewById(R.id.text_receiver_time);
		viewHolder.receiverNameText = (TextView) returnView.findViewById(R.id.text_receiver_name);
		viewHolder.receiverMessageText = (TextView) returnView.findViewById(R.id.text_message_receiver);
		viewHolder.senderTimeText = (TextView) returnView.findViewById(R.id.text_sender_time);
		viewHolder.senderNameText = (TextView) returnView.findViewById(R.id.text_sender_name);
		viewHolder.senderMessageText = (TextView) returnView.findViewById(R.id.text_message_sender);
		viewHolder.systemChannelTimeText = (TextView) returnView.findViewById(R.id.text_system_time_channel);
		viewHolder.systemChannelMessageText = (TextView) returnView.findViewById(R.id.text_message_system_channel);
		viewHolder.systemUserTimeText = (TextView) returnView.findViewById(R.id.text_system_time_user);
		viewHolder.systemUserMessageText = (TextView) returnView.findViewById(R.id.text_message_system_user);

		// bindView depends on this tag; a view inflated elsewhere without it would fail the cast
		// or hit a null holder there.
		returnView.setTag(viewHolder);

		return returnView;
	}

	/**
	 * Holds the four layouts and their text views so bindView avoids findViewById on every bind.
	 */
	class ChatMessageViewHolder {
		View rootView;
		LinearLayout receiverLayout = null;
		LinearLayout senderLayout = null;
		LinearLayout systemChannelLayout = null;
		LinearLayout systemUserLayout = null;
		TextView receiverTimeText = null;
		TextView receiverNameText = null;
		TextView receiverMessageText = null;
		TextView senderTimeText = null;
		TextView senderNameText = null;
		TextView senderMessageText = null;
		TextView systemChannelTimeText = null;
		TextView systemChannelMessageText = null;
		TextView systemUserTimeText = null;
		TextView systemUserMessageText = null;

		public ChatMessageViewHolder(View view) {
			rootView = view;
		}
	}
}
