/*
 * Shows the list of chat partners and keeps it current as new messages arrive, the screen resumes,
 * a search runs or a chat is deleted. loadMessages queries the chat controller on a background
 * task, fills the shared adapter on the main thread, then starts LoadContactsTask to fill each
 * entry from stored contacts. The paused flag blocks reloads while the fragment is not resumed,
 * and the loading flag lets the loading indicator opened in onCreate be hidden exactly once. The
 * first load after a new-message launch also forwards once to the chat dialog.
 */
package com.welneren.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.app.DialogFactory;
import com.welneren.chat.adapter.ChatUserAdapter;
import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.util.TaskExecutor;
import com.welneren.project_jsnh.BaseActivity;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.IContactBase;
import com.pt.loadimage.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment implements View.OnClickListener, NewChatMsgReceiver.MessageListener {
    /**
     * Created once in onCreate and, because the instance is retained, reused by every new
     * ListView; LoadContactsTask also reads its list from a background thread.
     */
    protected ChatUserAdapter adapter;
    private ListView listView;
    /**
     * Set in onCreate while the indicator is showing; cleared by the first finished load or by
     * onDestroyView, whichever comes first, so hideLoading runs at most once.
     */
    protected boolean loading;
    /**
     * Starts true so reloadIfVisible does nothing until the first onResume.
     */
    protected boolean paused = true;
    private NewChatMsgReceiver newMsgReceiver;
    private ListenerCallback listener;
    /**
     * Pixel size read once in onAttach and passed to setHead when LoadContactsTask fills in
     * contact photos.
     */
    private int headImageSize;

    public interface ListenerCallback {
        void onUnreadChanged(boolean hasUnread);
    }

    /**
     * Only valid between onAttach and onDetach, since newMsgReceiver is null outside that span.
     */
    public final void stopReceiving() {
        newMsgReceiver.setAlwaysNotify(false);
    }

    public final void startReceiving() {
        newMsgReceiver.setAlwaysNotify(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welneren.NEW_MSG");
        this.newMsgReceiver = new NewChatMsgReceiver();
        // Registered on the attaching activity; onDetach unregisters it from getActivity(), which
        // is still that activity at that point.
        activity.registerReceiver(newMsgReceiver, mFilter);
        newMsgReceiver.setListener(this);
        this.headImageSize = getResources().getDimensionPixelSize(R.dimen.contact__head_image_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        // Retaining the instance keeps the adapter and the flags across configuration changes;
        // only the view hierarchy is rebuilt.
        setRetainInstance(true);

        this.adapter = new ChatUserAdapter(getActivity());
        ToastUtil.showLoading(getActivity(), "正在加载消息...");

        loading = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat_msg_list_fragment, container, false);

        View sendMsgBtn = view.findViewById(R.id.btnSendMsg);
        sendMsgBtn.setOnClickListener(this);
        
        final View searchBtn = view.findViewById(R.id.ivChatMsgListSearch);
        searchBtn.setOnClickListener(this);

        this.listView = ((ListView) view.findViewById(R.id.lvChatMsgList));
        listView.setLongClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> listView, android.view.View view, int position, long id) {
                // Ignores repeated taps in quick succession so one tap opens at most one chat
                // screen.
                if (!BaseActivity.isRapidClick()) {
                    ChatMsgUserInfo user = ChatFragment.this.adapter.getUserInfo(position);
                    ChatFragment.this.openChat(user);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> listView, android.view.View view, int position, long id) {
                final ChatMsgUserInfo user = ChatFragment.this.adapter.getUserInfo(position);
                // confirmDeleteChat always returns true, so the long press is consumed and no item
                // click follows it.
                return confirmDeleteChat(user);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ChatManager.hideKeyboard(view, ChatFragment.this.getActivity());
                }
                // Returning false leaves scrolling and item clicks to the ListView; the listener
                // only hides the keyboard on touch-down.
                return false;
            }
        });
        
        final EditText etSearch = (EditText) view.findViewById(R.id.etChatMsgListSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The keyboard's search action reuses the search button's click path, so both
					// run the same filtered load.
					onClick(view.findViewById(R.id.ivChatMsgListSearch));
					
					// Moving focus to the parent takes it off the search field before the soft
					// keyboard is hidden.
					final View parentView = (View) v.getParent();
					parentView.setFocusable(true);
					parentView.setFocusableInTouchMode(true);
					parentView.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
					
				return false;
			}
        	
        });
        
        this.listView.setAdapter(this.adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        // Without a chat controller there is nothing to query, so the first reload waits for a
        // later resume.
        if (ChatManager.getChatController() != null) {
        	reloadIfVisible();
        }
    }

    @Override
    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.listView = null;

        // Covers a view destroyed before the first load finished, which would otherwise leave the
        // indicator showing.
        if (loading) {
            ToastUtil.hideLoading();
            loading = false;
        }
    }

    @Override
    public void onDetach() {
        // The null check makes a second detach a no-op; clearing the listener stops callbacks into
        // a detached fragment.
        if (newMsgReceiver != null) {
            getActivity().unregisterReceiver(newMsgReceiver);
            newMsgReceiver.setListener(null);
            newMsgReceiver = null;
        }
        super.onDetach();
    }

    protected final boolean confirmDeleteChat(final ChatMsgUserInfo user) {
        new AlertDialog.Builder(getActivity()).setMessage("要删除当前聊天吗?")
        .setNegativeButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public final synchronized void run() {
                        // deleteChat runs on the executor thread; only a successful delete posts a
                        // reload to the UI thread, and that reload is still skipped while paused.
                        if(ChatManager.getChatController().deleteChat(""+user.getUserId())) {
                        	getActivity().runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
        							reloadIfVisible();
        						}
        					});
                        }
                    	
                    }
                });
            }
        })
        .setNeutralButton("取消", null).show();
        return true;
    }

    protected final void openChat(ChatMsgUserInfo user) {
        final Intent chatIntent = new Intent(getActivity(), ChatDialogActivity.class);

        boolean notExistsInContacts = false;
        List<IContactBase> contacts = null;
        long sendId = 0;
        // A negative id means the entry carries its own contact list, and that id is forwarded as
        // the send id; otherwise sendId stays 0.
        if(user.getUserId() < 0){
        	contacts = user.getContacts();
        	sendId = user.getUserId();
        } else {
            // Non-negative ids are looked up as strings, e.g. 42 becomes "42". If no stored
            // contact exists, a placeholder is built from the entry's name and photo and the flag
            // tells the chat screen so.
            ContactEntity contact = ContactEntity.getContactById(user.getUserId() + "");
            contacts = new ArrayList<IContactBase>();
            if (contact == null) {
                notExistsInContacts = true;
                contact = new ContactEntity();
                contact.set_id(user.getUserId() + "");
                contact.setName(user.getUserName());
                contact.setPhotoURL(user.getHead());
            } 
            
            contacts.add(contact);
        }
        
        chatIntent.putExtra("extra_key_contacts", (Serializable)contacts);
        chatIntent.putExtra("extra_key_not_exists_in_contacts", notExistsInContacts);
        chatIntent.putExtra("extra_key_contacts_fsend_id", sendId);
        startActivity(chatIntent);
    }

    @Override
    public void onClick(View view) {
    	if (!BaseActivity.isRapidClick()) {
    		
    		if(view.getId() == R.id.btnSendMsg) {
    			// Students always get the single-chat selector. Others get a choice only when both
    			// students and teachers are stored: button 0 opens the group selector and the
    			// other opens the single one. With only teachers they get the single selector;
    			// otherwise, including when no contacts are stored, they get the group selector.
    			if(ChatManager.getCurrentUser().isStudent()) {
    				openSingleChatSelector();
    			} else {
    				boolean existsStudents = ContactEntity.existsStudents();
    				boolean existsTeacher = ContactEntity.existsTeacher();
    				if (existsStudents && existsTeacher) {
    					DialogFactory.createTwoButtonDialog(getActivity(), "请选择发送对象", "学生", "教师", 
								new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							if(which == 0) {
    								openGroupChatSelector();
    							} else {
    								openSingleChatSelector();
    							}
    						}
    					}).show();
    				} else if(existsTeacher) {
    					openSingleChatSelector();
    				} else {
    					openGroupChatSelector();
    				}
    			}
    		} else if(view.getId() == R.id.ivChatMsgListSearch) {
				EditText et = (EditText)getActivity().findViewById(R.id.etChatMsgListSearch);
				final String condition = et.getText().toString().trim();
				loadMessages(condition);
			}
    	}
    }

    /**
     * Only the first filter element is used; with no argument the query receives null.
     */
    private void loadMessages(String... filter) {
    	TaskExecutor.executeTask(new TaskExecutor.MainThreadTask() {
			List<ChatMsgUserInfo> userList;
			@Override
			public void doInBackground() {
				if (ChatManager.getChatController() != null) {
	                userList = new ArrayList<ChatMsgUserInfo>();
	                ChatManager.getChatController().queryChatUsers((filter.length>0)?filter[0]:null, userList);
	            } else {
	            	// A null list makes onPostExecute clear the adapter instead of keeping stale
	            	// entries.
	            	userList = null;
	            }
			}
			@Override
			public void onPostExecute() {
				if (loading) {
	                ToastUtil.hideLoading();
	                loading = false;
	            }
				if (userList != null) {
	                ChatFragment.this.adapter.setUserList(userList);
	            } else {
	                ChatFragment.this.adapter.clear();
	            }
	            ChatFragment.this.adapter.notifyDataSetChanged();
	            // Each load starts a fresh LoadContactsTask over the list just shown.
	            new LoadContactsTask().execute(new String[0]);
	            if (getActivity() == null) {
	                return; // the main screen closed while the list loaded
	            }
	            // Opened from a new-message notification: forward once to the chat dialog
	            Intent intent = getActivity().getIntent();
	            // Clearing the action afterwards makes the forward happen only on the first load
	            // after such a launch.
	            if ("com.welneren.NEW_MSG".equals(intent.getAction())) {
	                // The copy keeps the notification's extras, including the contacts the dialog
	                // needs, but drops the action so the dialog is not treated as a new-message
	                // launch.
	                Intent dialogIntent = new Intent(intent);
	                dialogIntent.setAction(null);
	                dialogIntent.setClass(getActivity(), ChatDialogActivity.class);
	                List<ContactEntity> contacts = (List<ContactEntity>) getActivity().getIntent().
	                		getSerializableExtra("extra_key_contacts");
	                
	                // The dialog only opens when the notification carried at least one contact.
	                if (contacts != null && contacts.size() > 0) {
	                    startActivity(dialogIntent);
	                }
	                getActivity().getIntent().setAction(null);
	            }
			}
    	});
    }
    
    /**
     * Used by onResume and after a delete; any call while paused is dropped, not queued.
     */
    public final void reloadIfVisible() {
        if (!paused) {
            loadMessages(new String[0]);
        }
    }

    public final void setListener(ListenerCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onUnreadUser(ChatMsgUserInfo user) {
        if (user != null) {
            // The entry is passed with true, then the list is redrawn at once on the calling
            // thread.
            this.adapter.addUserInfo(user, true);
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public final void onMessagesUpdated() {
        if (this.listener != null && ChatManager.getChatController() != null) {
            // Reports whether any users still have unread messages, not the single update that
            // triggered the call.
            this.listener.onUnreadChanged(ChatManager.getChatController().hasUnreadUsers());
        }
    }

    final void openSingleChatSelector() {
		Intent intent = new Intent(getActivity(), ChatWithSelectorActivity.class);
		// 1 asks the selector for single chats; 357 uses 2 for group chats.
		intent.putExtra("extra_key_chat_with_type", 1);
		startActivity(intent);
	}
	
	final void openGroupChatSelector() {
		Intent intent = new Intent(getActivity(), ChatWithSelectorActivity.class);
		intent.putExtra("extra_key_chat_with_type", 2);
		startActivity(intent);
	}
	
    /**
     * Fills names, groups, photos and phone numbers in place on the adapter's own entries, so the
     * list shows the stored contact data without rebuilding it.
     */
    private final class LoadContactsTask extends AsyncTask<String, ChatMsgUserInfo, List<ChatMsgUserInfo>> {
        @Override
        protected final List<ChatMsgUserInfo> doInBackground(String... params) {
            if (ChatManager.getChatController() != null) {
                List<ChatMsgUserInfo> userList = adapter.getUserList();
                for (int i = 0; i < userList.size(); i++) {
                    final ChatMsgUserInfo user = userList.get(i);
                    if (user != null) {
                        // Only positive ids have stored contacts to look up; other entries are
                        // still published unchanged.
                        if(user.getUserId()>0){
                        	ContactEntity contact = ContactEntity.getContactById(user.getUserId() + "");
                            // The controller is checked again because it can become null while the
                            // loop runs.
                            if (contact != null && ChatManager.getChatController() != null) {
                                ChatManager.getChatController().syncContact(contact);
                                user.setUserName(contact.getName());
                                user.setDepGroup(contact.getSimpleGroups());
                                user.setHead(contact.getPhotoFileId(), headImageSize);
                                user.setPhone(contact.getNumber());
                            }
                        }
                        // Each published entry causes one notifyDataSetChanged on the UI thread,
                        // so rows refresh one by one as they are filled.
                        this.publishProgress(user);
                    }
                }

                return userList;
            }
            return null;
        }

        @Override
        protected final void onPostExecute(List<ChatMsgUserInfo> chatMsgUsers) {
            // The returned list is not used; the progress updates have already redrawn every row.
            super.onPostExecute(chatMsgUsers);
        }

        @Override
        protected final void onProgressUpdate(ChatMsgUserInfo... values) {
            adapter.notifyDataSetChanged();
        }
    }
}
