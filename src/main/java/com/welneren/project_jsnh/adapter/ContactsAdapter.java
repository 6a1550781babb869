/*
 * Binds a list of contacts to rows that show a photo, a name, online icons and a letter heading.
 * Taps on each row's phone and message buttons go through one shared listener. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag. It also stores the contact in each
 * button's tag, which is how the listener finds the contact it acts on. The heading appears only
 * where a contact's first pinyin letter differs from the row above.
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
import android.widget.TextView;

import com.welneren.app.ContactUtils;
import com.welneren.app.image.ImageLoader;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsAdapter extends BaseAdapter {
    /**
     * Dispatches on the tapped view's id, and any other id does nothing.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            ContactEntity tag = (ContactEntity) v.getTag();
            switch (v.getId()) {
                case R.id.contactitem_phone_bt:
                    // The current user is read as JSON from preferences, and only its role field
                    // is used.
                    String current_user = PrefsHelper.getString("current_user_key");
                    try {
                        String role = new JSONObject(current_user).optString("role");
                        // These two roles open the dialer prefilled with the contact's number
                        // rather than placing the call. Every other role goes through
                        // ContactsPageFragment.callContact.
                        if (TextUtils.equals(role, "家长") || TextUtils.equals(role, "OA用户")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + tag.getNumber()));
                            context.startActivity(intent);
                            return;
                        }
                        ContactsPageFragment.callContact(context, tag);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.contactitem_message_bt:
                    // A contact whose SMS service is off gets a toast instead of a chat.
                    if (tag.getisSMSonline()) {
                        ContactUtils.startChat(context, (ContactEntity) v.getTag());
                        return;
                    } else {
                        ToastUtil.show("该用户已到期，无法发送信息");
                        return;
                    }
                default:
                    return;
            }
        }
    };
    Context context;
    List<ContactEntity> contacts;

    public ContactsAdapter(Context context, List<ContactEntity> contacts) {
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
     * The row position doubles as the id, so ids only stay stable while the list is unchanged.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row has its child views looked up once and cached in the holder, and a recycled
        // row gets them back from its tag.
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
        // Clearing the photo first stops a recycled row from showing the previous contact's
        // picture, whether this contact has no URL or its image is still loading.
        holder.photo.setImageBitmap(null);
        holder.photo.setTag(contact);
        if (TextUtils.isEmpty(contact.getPhotoURL())) {
            holder.photo.setImageBitmap(null);
        } else {
            ImageLoader.getInstance(this.context).displayImage(contact.getPhotoURL(), holder.photo, 70);
        }
        // The heading text is the first pinyin character upper-cased, so 'wang' gives 'W'. An
        // empty pinyin gives an empty heading.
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
        if (contact.getisClientonline()) {
            holder.phoneTag.setImageResource(R.drawable.phone_icon);
        } else {
            holder.phoneTag.setImageResource(R.drawable.phone_icon_no);
        }
        if (contact.getisSMSonline()) {
            holder.messageTag.setImageResource(R.drawable.message_icon);
        } else {
            holder.messageTag.setImageResource(R.drawable.message_icon_no);
        }
        // The message button is enabled or disabled on every bind, matching the icon set just
        // above.
        if (!contact.getisSMSonline()) {
            holder.messageButton.setEnabled(false);
        } else {
            holder.messageButton.setEnabled(true);
        }
        // Row 0 always shows its heading. For example, 'zhou' after 'zhang' shares 'z', so its
        // heading is hidden, while after 'wang' it shows 'Z'. An empty pinyin on either row also
        // hides it.
        if (position != 0) {
            ContactEntity previous = (ContactEntity) getItem(position - 1);
            if (pinyin.length() == 0 || previous.getNamePinyin().length() == 0 || TextUtils.equals(pinyin.subSequence(0, 1), previous.getNamePinyin().subSequence(0, 1))) {
                // Every branch sets visibility because recycled rows carry the previous state.
                holder.sectionTitle.setVisibility(View.GONE);
                return convertView;
            }
        }
        holder.sectionTitle.setVisibility(View.VISIBLE);
        return convertView;
    }

    static final class ViewHolder {
        ImageView messageButton;
        ImageView messageTag;
        TextView name;
        ImageView phoneButton;
        ImageView phoneTag;
        ImageView photo;
        TextView sectionTitle;

        ViewHolder() {
        }
    }
}
