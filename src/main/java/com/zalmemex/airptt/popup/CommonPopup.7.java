package com.zalmemex.airptt.popup;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;
import java.util.ArrayList;
import java.util.List;
import jp.co.nesic.skytransceiver2.R;

/**
 * Popup activity whose list rows each return a choice: a click puts it in the result intent under
 * wtConst.RESULT, sets RESULT_OK and finishes the popup.
 */
public class CommonPopup extends RootPopupActivity implements View.OnClickListener {

    final int codeOne;
    final int codeThree;
    final int codeFour;
    final int codeFive;
    final int chatRequestCode;
    final int buttonCount;
    final int codeNine;

    ExpandableListView channelListView = null;
    Button popupButton = null;
    EditText inputEditText = null;

    int activeChannelIndex;

    PTTContext pttContext3 = null;

    /**
     * Holds one row's views and looks each one up only on first request. getGroupView and
     * getChildView read some fields directly, so the matching getter must run when the row is
     * inflated, or those fields stay null.
     */
    private class FolderLoader {
        private View itemView = null;
        private TextView groupNameText = null;
        private TextView descriptionText = null;
        private ImageView secretIcon = null;
        private ImageView securityIcon = null;
        private ImageView descriptionIcon = null;
        private ImageView notificationIcon = null;
        private TextView chNoText = null;
        private TextView chNameText = null;

        public FolderLoader(View itemView) {
            super();
            this.itemView = itemView;
        }

        public TextView getGroupNameText() {
            if (groupNameText == null) {
                groupNameText = (TextView) itemView.findViewById(R.id.text_group_name);
            }
            return groupNameText;
        }

        public TextView getDescriptionText() {
            if (descriptionText == null) {
                descriptionText = (TextView) itemView.findViewById(R.id.text_description);
            }
            return descriptionText;
        }

        public ImageView getSecretIcon() {
            if (secretIcon == null) {
                secretIcon = (ImageView) itemView.findViewById(R.id.img_secret);
            }
            return secretIcon;
        }

        public ImageView getSecurityIcon() {
            if (securityIcon == null) {
                securityIcon = (ImageView) itemView.findViewById(R.id.img_security);
            }
            return securityIcon;
        }

        public ImageView getDescriptionIcon() {
            if (descriptionIcon == null) {
                descriptionIcon = (ImageView) itemView.findViewById(R.id.img_description);
            }
            return descriptionIcon;
        }

        public ImageView getNotificationIcon() {
            if (notificationIcon == null) {
                notificationIcon = (ImageView) itemView.findViewById(R.id.img_notification);
            }
            return notificationIcon;
        }
    }

    /**
     * Each group is one channel with a single child row for its description. The adapter draws
     * channels only when listType is 2; any other type gives an empty list.
     */
    class ChannelListAdapter extends BaseExpandableListAdapter {

        Context context = null;
        List<ChannelInfoPacket> channelInfoPackets = null;
        List<ServerInfoPacket> serverInfoPackets = null;

        private LayoutInflater inflater = null;
        /**
         * Shared by every bind call and overwritten each time, so it is valid only inside the
         * current getGroupView or getChildView call.
         */
        FolderLoader itemHolder = null;

        int listType = -1;

        public ChannelListAdapter(Context _context, int _listType) {
            this.context = _context;
            this.listType = _listType;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The setters store the caller's list, not a copy, so clearing here also empties the
         * caller's list.
         */
        public void clearLists() {
            Logger.debug("test","clear");
            if (channelInfoPackets != null) {
                Logger.debug("test","channelInfoPacket clear");
                channelInfoPackets.clear();
            }
            if (serverInfoPackets !=null) {
                Logger.debug("test","serverInfoPacket clear");
                serverInfoPackets.clear();
            }
        }

        public void setServerInfoPackets(List<ServerInfoPacket> serverInfoPackets) {
            this.serverInfoPackets = serverInfoPackets;
        }

        public void setChannelInfoPackets(List<ChannelInfoPacket> channelInfoPackets) {
            this.channelInfoPackets = channelInfoPackets;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_child_view, parent, false);
                itemHolder = new FolderLoader(view);
                // Fills descriptionText, which is read as a field below.
                itemHolder.getDescriptionText();
                view.setTag(itemHolder);
            } else {
                itemHolder = (FolderLoader) view.getTag();
            }

            // list type 2: channel list
            if (this.listType == 2) {

                // The description for PlayerService.lang wins. A null or empty entry falls back to
                // the default description.
                String description = (String) channelInfoPackets.get(groupPosition).descriptionLocal.get(PlayerService.lang);
                if (description == null || description.length()==0) {
                    description = channelInfoPackets.get(groupPosition).description;
                }
                itemHolder.descriptionText.setText(description);
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each channel has exactly one child row, its description.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // channelInfoPackets must be set before the list asks for a count, or this throws.
            if (listType == 2) {
                return channelInfoPackets.size();
            }
            return 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                View convertView, ViewGroup parent) {


            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_parent_view, parent, false);
                itemHolder = new FolderLoader(view);
                // These getter calls fill the fields read directly further down. Without them, the
                // visibility and text calls would hit null.
                itemHolder.getDescriptionIcon();
                itemHolder.getNotificationIcon();
                itemHolder.getGroupNameText();
                itemHolder.getSecretIcon();
                itemHolder.getSecurityIcon();
                view.setTag(itemHolder);
            } else {
                itemHolder = (FolderLoader) view.getTag();
            }

            // The listener is set again on every bind because convertView may be a recycled row
            // that still holds an earlier position.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Logger.debug(wtConst.TAGS,"listType = " +listType) ;
                    if (listType == 2) {
                        ChannelInfoPacket chData=channelInfoPackets.get(groupPosition);
                        if (chData != null) {
                            // The result is the channel's index in pttContext3, found by chUrl,
                            // not the row position. pttContext3 must be non-null by the time a row
                            // is clicked.
                            int index = pttContext3.findChannelIndexFromChUrl(chData.chUrl);
                            FileLogger.write("UI", "BTN_ConnectToChFromChList", "ChannelIndex= " + index);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(wtConst.RESULT, index);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                }
            });

            itemHolder.getDescriptionIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // isExpanded is the state from the last time this row was bound, so the toggle
                    // trusts that the row was bound again after the last expand or collapse.
                    if (isExpanded) {
                        channelListView.collapseGroup(groupPosition);
                    } else {
                        channelListView.expandGroup(groupPosition);
                    }
                }
            });

            if (this.listType == 2) {
                ChannelInfoPacket chInfo = channelInfoPackets.get(groupPosition);
                if (chInfo.isPrivate) {
                    itemHolder.secretIcon.setVisibility(ImageView.VISIBLE);
                } else {
                    itemHolder.secretIcon.setVisibility(ImageView.INVISIBLE);
                }
                // Only the default description controls the icon. A channel with an empty default
                // but a localized text gets no icon, even though its child row shows that text.
                if (chInfo.description.length() == 0) {
                    itemHolder.descriptionIcon.setVisibility(ImageView.INVISIBLE);
                } else {
                    itemHolder.descriptionIcon.setVisibility(ImageView.VISIBLE);
                }
                String name = (String) chInfo.chNameLocal.get(PlayerService.lang);
                if (name == null || name.length() == 0) {
                    name = chInfo.chName;
                }
                // The label uses chNo when it is present and chId otherwise. For example, chNo
                // "12" and name "Ops" give "12. Ops".
                if (chInfo.chNo != null && chInfo.chNo.length() > 0) {
                    itemHolder.groupNameText.setText(chInfo.chNo + ". " + name);
                } else {
                    itemHolder.groupNameText.setText(chInfo.chId + ". " + name);
                }
            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows only show text, so they cannot be selected.
            return false;
        }

        @Override
        public void onGroupCollapsed(final int groupPosition) {

            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(final int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }
    }

    class LanguageListAdapter extends BaseAdapter {
        ArrayList<String> languages = null;

        private LayoutInflater inflater = null;

        public LanguageListAdapter(Context context, ArrayList<String> languages) {
            this.languages = languages;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String getLanguage2(int position) {
            return languages.get(position);
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return getLanguage2(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row keeps its layout, so only the text and the listener are refreshed
            // below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_language_view, parent, false);
            }

            TextView textLanguage = (TextView) view.findViewById(R.id.text_language);
            textLanguage.setText(getLanguage2(position));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    Intent resultIntent = new Intent();
                    // The result is the row position, not the language string, so the caller must
                    // index the same list.
                    resultIntent.putExtra(wtConst.RESULT, position);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

            return view;
        }
    }

    class PathListAdapter extends BaseAdapter {
        ArrayList<String> paths = null;

        private LayoutInflater inflater = null;

        public PathListAdapter(Context context, ArrayList<String> paths) {
            this.paths = paths;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String getPath(int position) {
            return paths.get(position);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_path_view, parent, false);
            }

            TextView textPath = (TextView) view.findViewById(R.id.text_path);
            textPath.setText(getPath(position));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    Intent resultIntent = new Intent();
                    // Only the text before the first space is returned. For example, "/sdcard/ptt
                    // 2.1GB" yields "/sdcard/ptt". A row with no space is returned whole.
                    resultIntent.putExtra(wtConst.RESULT, getPath(position).split(" ")[0]);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

            return view;
        }
    }
}
