/*
 * Shows the user's feedback thread and lets them post new feedback or dial a contact number.
 * onCreateView wires up the list, the edit box and two buttons, then starts LoadOpinionsTask,
 * which fetches up to 100 entries from the OpinionList endpoint and replaces the contents of the
 * shared opinions list that OpinionAdapter renders. The submit button runs SubmitOpinionTask,
 * which posts the trimmed edit text to OpinionCreate and inserts the returned entry at the top of
 * that same list. A TextWatcher caps the edit text at 100 characters.
 */
package com.welneren.project_jsnh.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.app.image.ImageLoader;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment implements OnClickListener {
	ListView feedbackList;
	/**
	 * The adapter and both tasks share this one list instance; it is never reassigned, only
	 * cleared and refilled or prepended to, so the adapter always reads current data.
	 */
	List<Opinion> opinions = new ArrayList<Opinion>();
	View loadingLayout;
	OpinionAdapter opinionAdapter;
	EditText contentEdit;
	TextView submitButton;
	TextView callButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View _view = LayoutInflater.from(getActivity()).inflate(R.layout.feedbacklayout, null);
		loadingLayout = _view.findViewById(R.id.loadinglayout);
		feedbackList = (ListView)_view.findViewById(R.id.feedbacklist);
		submitButton = (TextView)_view.findViewById(R.id.submit);
		callButton = (TextView)_view.findViewById(R.id.feedbackcall);
		submitButton.setOnClickListener(this);
		callButton.setOnClickListener(this);
		contentEdit = (EditText)_view.findViewById(R.id.feedbackedit);
		contentEdit.addTextChangedListener(contentWatcher);
		opinionAdapter = new OpinionAdapter();
		feedbackList.setAdapter(opinionAdapter);
		// Starts the initial load; the string argument is ignored by doInBackground.
		new LoadOpinionsTask().execute("");
		return _view;
	}
	
	public final class Opinion {
		String id;
		String content;
		String replyContent;
		String replyTime;
		String createTime;
		String pic;
		/**
		 * An empty or "0" pic yields "" so getView can fall back to a default drawable; otherwise
		 * the pic value is formatted into the file URL with both size arguments fixed at 70.
		 */
		public String getPicUrl(){
			if (TextUtils.isEmpty(pic) || "0".equals(pic)) {
				return "";
			}
			return String.format(ApiUrls.fileGetUrlFormat,pic,70,70);
		}
	}
	
	public final class OpinionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return opinions.size();
		}

		@Override
		public Object getItem(int position) {
			return opinions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, not the Opinion id, so ids shift whenever
			// SubmitOpinionTask inserts at index 0.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder _holder = null;
			if (convertView == null) {
				_holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						 R.layout.feedbackitemchatlayout, null);

				_holder.content = (TextView) convertView
						.findViewById(R.id.chatcontent);
				_holder.avatar = (ImageView) convertView
						.findViewById(R.id.chatimage);
				_holder.time = (TextView) convertView
						.findViewById(R.id.chattime);
				
				_holder.replyContentView = (TextView) convertView
						.findViewById(R.id.chatcontent1);
				_holder.replyAvatar = (ImageView) convertView
						.findViewById(R.id.chatimage1);
				_holder.replyTimeView = (TextView) convertView
						.findViewById(R.id.chattime1);
				_holder.replyLayout = (RelativeLayout)convertView.findViewById(R.id.replyrl);
				convertView.setTag(_holder);
			} else {
				// A recycled row carries the holder in its tag, set when it was first inflated.
				_holder = (ViewHolder) convertView.getTag();
			}

			Opinion _opinion = opinions.get(position);

			_holder.content.setText(_opinion.content);
			_holder.time.setText(_opinion.createTime);
			// Clears any bitmap left from a recycled row, so it is not shown while the new image
			// loads or when the URL is empty.
			_holder.avatar.setImageBitmap(null);
			// The left-hand avatar always uses the current user's head picture, not data from the
			// opinion.
			UserInfo _user = ChatManager.getCurrentUser();
			if(_user != null){
				String _url = _user.getFullHeadPicture(70);
				if(!"".equals(_url)){
					ImageLoader.with(getActivity()).load(_url,_holder.avatar, 70);
				}
			}
			// optString returns "" for missing keys, so an entry with no reply text or time hides
			// the reply block.
			if(!TextUtils.isEmpty(_opinion.replyContent) || !TextUtils.isEmpty(_opinion.replyTime)){
				_holder.replyLayout.setVisibility(View.VISIBLE);
				_holder.replyContentView.setText(_opinion.replyContent);
				_holder.replyTimeView.setText(_opinion.replyTime);
				if(!TextUtils.isEmpty(_opinion.getPicUrl())){
					_holder.replyAvatar.setImageBitmap(null);
					ImageLoader.with(getActivity()).load(_opinion.getPicUrl(),_holder.replyAvatar, 70);
				}else{
					_holder.replyAvatar.setImageResource(R.drawable.ic_launcher);
				}
			}else{
				// Must be set explicitly because a recycled row may still be VISIBLE from an
				// earlier entry.
				_holder.replyLayout.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	final class ViewHolder {
		TextView content;
		TextView time;
		TextView replyContentView;
		TextView replyTimeView;
		ImageView avatar;
		ImageView replyAvatar;
		RelativeLayout replyLayout;
	}
	
public final class LoadOpinionsTask extends AsyncTask {
	@Override
	protected Object doInBackground(Object... params) {
		return loadOpinions();
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result means the request or parsing failed; the previous list is kept, but the
		// loading view is still hidden below.
		List<Opinion> opinions = (List<Opinion>) result;
		super.onPostExecute(opinions);
		if (opinions != null) {
			if(FeedbackFragment.this.opinions != null){
				FeedbackFragment.this.opinions.clear();
				FeedbackFragment.this.opinions.addAll(opinions);
				opinionAdapter.notifyDataSetChanged();
			}
		}
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	private List<Opinion> loadOpinions() {
		String _response = "";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Requests the first page, starting at offset 0 and holding at most 100 entries.
			params.add(new BasicNameValuePair("start", "0"));
			params.add(new BasicNameValuePair("take", "100"));
			_response = ApiUrls.postSignedForm(ApiUrls.opinionApiUrl
					+ "/OpinionList", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Covers both an exception during the request and an empty body.
		if (TextUtils.isEmpty(_response)) {
			return null;
		}
		List<Opinion> _messages = null;
		try {
			// The do/while(true) acts as a breakable block: a nonzero "result" breaks out with
			// _messages still null. A response with no "result" key reads as 0 through optInt and
			// is treated as success.
			do {
				JSONObject _jObject = new JSONObject(_response);
				if (_jObject.optInt("result") != 0) {
					break;
				}
				String _opinions = _jObject.optString("opinions");
				_messages = new ArrayList<Opinion>();
				// Re-parses the text of "opinions" as an array; a missing key gives "", which
				// throws and ends in the catch.
				JSONArray _jArray = new JSONArray(_opinions);
				for (int i = 0, size = _jArray.length(); i < size; i++) {
					JSONObject _jo = _jArray.getJSONObject(i);
					Opinion _message = new Opinion();
					_message.content = _jo.optString("content");
					_message.id = _jo.optString("id");
					_message.createTime = _jo.optString("createtime");
					String _reply = _jo.optString("reply");
					// Every entry needs a parseable "reply" object; if one lacks it, the exception
					// discards the whole list, not just that entry.
					JSONObject _replyjo = new JSONObject(_reply);
					_message.replyContent = _replyjo.optString("content");
					_message.replyTime = _replyjo.optString("replyTime");
					_message.pic = _replyjo.optString("pic");
					_messages.add(_message);
				}
				break;
			} while (true);
		} catch (Exception e) {
			// Any parse failure returns null, so onPostExecute leaves the displayed list
			// unchanged.
			_messages = null;
		}
		return _messages;
	}
}
	
public final class SubmitOpinionTask extends AsyncTask {
	@Override
	protected Object doInBackground(Object... params) {
		return submitOpinion();
	}

	@Override
	protected void onPostExecute(Object result) {
		Opinion opinion = (Opinion) result;
		super.onPostExecute(opinion);
		// a failed submission yields no opinion to show
		if (opinion == null) {
			return;
		}
		contentEdit.setText("");
		// Newest entry goes to index 0, and the list scrolls to the top so it is visible.
		opinions.add(0,opinion);
		feedbackList.setSelection(0);
		opinionAdapter.notifyDataSetChanged();
		InputMethodManager imm = (InputMethodManager) contentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard up so the user can type another entry straight away.
		imm.showSoftInput(contentEdit,InputMethodManager.SHOW_FORCED);
		ToastUtil.showToast("反馈信息提交成功！");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ToastUtil.showToast("正在提交反馈信！");
	}
	
	private Opinion submitOpinion() {
		String _response = "";
		// Reads the edit box when the task runs; onClick has already rejected text that is empty
		// after trimming.
		String content = contentEdit.getText().toString().trim();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("filesid", ""));
			_response = ApiUrls.postSignedForm(ApiUrls.opinionApiUrl
					+ "/OpinionCreate", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(_response)) {
			return null;
		}
		Opinion opinion = null;
		try {
			do {
				JSONObject _jObject = new JSONObject(_response);
				if (_jObject.optInt("result") != 0) {
					break;
				}
				// Unlike the list call, "opinions" here holds a single object, the entry just
				// created.
				String _opinion = _jObject.optString("opinions");
				
					JSONObject _jo = new JSONObject(_opinion);
					 opinion = new Opinion();
					opinion.content = _jo.optString("content");
					opinion.id = _jo.optString("id");
					opinion.createTime = _jo.optString("createtime");
					String _reply = _jo.optString("reply");
					JSONObject _replyjo = new JSONObject(_reply);
					opinion.replyContent = _replyjo.optString("content");
					opinion.replyTime = _replyjo.optString("replyTime");
					opinion.pic = _replyjo.optString("pic");
				break;
			} while (true);
		} catch (Exception e) {
			opinion = null;
		}
		return opinion;
	}
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.submit:
		// Whitespace-only input counts as empty and only shows a toast.
		if(!TextUtils.isEmpty(contentEdit.getText().toString().trim())){
			new SubmitOpinionTask().execute("");
		}else{
			ToastUtil.showToast("反馈信息不能为空！");
		}
		break;
	case R.id.feedbackcall:
		// Both numbers are read once, when the dialog is built, and captured by the button
		// listeners below.
		final String phone = PrefsHelper.getString("companyphone");
		final String customerPhone = ChatManager.getCurrentUser().customerPhone;
		final Dialog dialog = new Dialog(getActivity(), R.style.part_dialog);
		View contentView = LayoutInflater.from(getActivity()).inflate(
				 R.layout.addgrouplayout, null);
		Button companyPhoneButton = (Button) contentView
				.findViewById(R.id.addgrouplayout_button1);
		companyPhoneButton.setText("公司电话:" + phone);
		companyPhoneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + phone);
				intent.setData(data);
				startActivity(intent);
				dialog.cancel();
				dialog.dismiss();
			}
		});
		
		final Button customerPhoneButton = (Button) contentView.findViewById(R.id.addgrouplayout_button2);
		customerPhoneButton.setText("客服电话:" + customerPhone);
		customerPhoneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + customerPhone);
				intent.setData(data);
				startActivity(intent);
				dialog.cancel();
				dialog.dismiss();
			}
		});

		View cancelButton = contentView.findViewById(R.id.addgrouplayout_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		
		TextView titleText = (TextView)contentView.findViewById(R.id.addgrouplayout_title);
		titleText.setText("反馈电话");
		
		dialog.setContentView(contentView);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		// Width is the screen width less 100 pixels, so a 1080-pixel screen gives a 980-pixel
		// dialog; the height wraps the content.
		lp.width = screenWidth - 100;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialog.show();
		break;
	default:
		break;
	}
}

// Limits the feedback text to 100 characters, keeping the cursor in range
private TextWatcher contentWatcher = new TextWatcher() {
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Editable editable = contentEdit.getText();
		int len = editable.length();

		// When the text grows past 100, it keeps the first 100 characters. The nested setText
		// fires this watcher again, but the length is then 100, so it does not truncate a second
		// time.
		if(len > 100) {
			int selEndIndex = Selection.getSelectionEnd(editable);
			String  str = editable.toString();
			String newStr = str.substring(0,100);
			contentEdit.setText(newStr);
			editable = contentEdit.getText();

			int newLen = editable.length();
			// setText moves the cursor, so the saved end is restored and clamped: pasting up to
			// 120 characters with the cursor at 110 leaves the cursor at 100.
			if(selEndIndex > newLen)
			{
				selEndIndex = editable.length();
			}
			Selection.setSelection(editable, selEndIndex);
			ToastUtil.showToast("字数超限");
		}
	
	}
	
	// The other callbacks are empty because all of the work happens in onTextChanged.
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
 int after) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
};

}
