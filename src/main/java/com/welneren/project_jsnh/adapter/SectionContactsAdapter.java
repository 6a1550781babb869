/*
 * Binds contacts to rows with a photo, a name, online state and a letter heading, and also answers
 * section lookups so an index bar can jump the list to a letter. Recycled rows keep their child
 * views in a ViewHolder stored in the row's tag. Every bind puts the contact in both button tags
 * for the shared click listener. Only getPositionForSection does real work for SectionIndexer, and
 * the other two methods return fixed values.
 */
package com.welneren.project_jsnh.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welneren.app.ContactUtils;
import com.welneren.app.image.ImageLoader;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.utils.PrefsHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SectionContactsAdapter extends BaseAdapter implements SectionIndexer {
    Context context;
    List<ContactEntity> contacts;
    /**
     * Phone taps read the current user's role from the JSON stored in preferences. Two roles open
     * the dialer with the contact's number, any other role uses ContactsPageFragment.callContact,
     * and unparsable JSON is logged and ignored. Message taps start a chat without checking SMS
     * state.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            ContactEntity item = (ContactEntity) v.getTag();
            switch (v.getId()) {
                case R.id.contactitem_phone_bt:
                    String current_user = PrefsHelper.getString("current_user_key");
                    try {
                        String role = new JSONObject(current_user).optString("role");
                        if (TextUtils.equals(role, "家长") || TextUtils.equals(role, "OA用户")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + item.getNumber()));
                            context.startActivity(intent);
                            return;
                        }
                        ContactsPageFragment.callContact(context, item);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.contactitem_message_bt:
                    ContactUtils.startChat(context, (ContactEntity) v.getTag());
                    return;
                default:
                    return;
            }
        }
    };

    static final class ViewHolder {
        ImageView messageButton;
        ImageView messageTag;
        TextView name;
        ImageView phoneButton;
        ImageView photo;
        TextView sectionTitle;
        ImageView phoneTag;

        ViewHolder() {
        }
    }

    public SectionContactsAdapter(Context context, List<ContactEntity> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public final int getCount() {
        return this.contacts.size();
    }

    public final Object getItem(int position) {
        return this.contacts.get(position);
    }

    /**
     * The position doubles as the id.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once, and a recycled row gets
        // them back from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.contactitem_layout, null);
            holder.photo = (ImageView) convertView.findViewById(R.id.contactitem_image);
            holder.sectionTitle = (TextView) convertView.findViewById(R.id.sectionbg_title);
            holder.name = (TextView) convertView.findViewById(R.id.contactitem_name);
            holder.messageButton = (ImageView) convertView.findViewById(R.id.contactitem_message_bt);
            holder.phoneButton = (ImageView) convertView.findViewById(R.id.contactitem_phone_bt);
            holder.phoneTag = (ImageView) convertView.findViewById(R.id.contactitem_phone_tag);
            holder.messageTag = (ImageView) convertView.findViewById(R.id.contactitem_message_tag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContactEntity contact = (ContactEntity) getItem(position);
        // The photo is cleared first so a recycled row never shows the previous contact's picture
        // when this one has no URL.
        holder.photo.setImageBitmap(null);
        holder.photo.setTag(contact);
        if (TextUtils.isEmpty(contact.getPhotoURL())) {
            holder.photo.setImageBitmap(null);
        } else {
            ImageLoader.getInstance(this.context).displayImage(contact.getPhotoURL(), holder.photo, 70);
        }
        // The heading text is the upper-cased first pinyin character, or empty when there is no
        // pinyin.
        String pinyin = contact.getNamePinyin();
        if (TextUtils.isEmpty(pinyin)) {
            holder.sectionTitle.setText("");
        } else {
            holder.sectionTitle.setText(pinyin.subSequence(0, 1).toString().toUpperCase());
        }
        holder.name.setText(contact.getName());
        holder.phoneButton.setTag(contact);
        holder.messageButton.setTag(contact);
        holder.phoneButton.setOnClickListener(this.itemClickListener);
        holder.messageButton.setOnClickListener(this.itemClickListener);
        // Online state drives both the phone icon and the photo's background frame.
        if (contact.getisClientonline()) {
            holder.phoneTag.setImageResource(R.drawable.phone_icon);
            holder.photo.setBackgroundResource(R.drawable.baseicon_online);
        } else {
            holder.phoneTag.setImageResource(R.drawable.phone_icon_no);
            holder.photo.setBackgroundResource(R.drawable.baseicon_offline);
        }
        if (contact.getisSMSonline()) {
            holder.messageTag.setImageResource(R.drawable.message_icon);
        } else {
            holder.messageTag.setImageResource(R.drawable.message_icon_no);
        }
        // The heading is shown on row 0 and wherever the first pinyin letter changes. It is hidden
        // when it matches the previous row or when either pinyin is empty. Visibility is set on
        // every path because the row may be recycled.
        if (position != 0) {
            ContactEntity previous = (ContactEntity) getItem(position - 1);
            if (pinyin.length() == 0 || previous.getNamePinyin().length() == 0 || TextUtils.equals(pinyin.subSequence(0, 1), previous.getNamePinyin().subSequence(0, 1))) {
                holder.sectionTitle.setVisibility(View.GONE);
                return convertView;
            }
        }
        holder.sectionTitle.setVisibility(View.VISIBLE);
        return convertView;
    }

    /**
     * Maps a letter, passed as its char code, to a list position. '#' goes to 0, and any other
     * letter goes to one past the index of the first contact whose upper-cased pinyin starts with
     * it. For example, with pinyin 'an' and 'bo', section 'B' matches index 1 and returns 2. No
     * match returns -1.
     */
    public final int getPositionForSection(int section) {
        if (section == '#') {
            return 0;
        }
        for (int i = 0; i < this.contacts.size(); i++) {
            if (this.contacts.get(i).getNamePinyin().toUpperCase().charAt(0) == section) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * No section array is provided, so callers of getSections get null.
     */
    public final Object[] getSections() {
        return null;
    }

    /**
     * Every position reports section 0.
     */
    public final int getSectionForPosition(int position) {
        return 0;
    }
}
