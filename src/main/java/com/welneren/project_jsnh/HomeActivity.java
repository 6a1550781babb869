/*
 * Builds a bottom menu of five radio buttons over a FragmentTabHost and keeps the two in step:
 * when a button is checked, the host switches to the tab with the matching tag. onCreate sizes the
 * menu bar from the screen width, registers one shared listener on all buttons, and adds the five
 * tabs. Only after that does it check the first button, so the listener has a tab to select.
 */
package com.welneren.project_jsnh;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.welneren.project_jsnh.fragment.InfosPageFragment;

/**
 * 首页，底部单选按钮切换五个标签页
 */
public class HomeActivity extends BaseActivity {
	private FragmentTabHost tabHost;
	private RadioGroup menuGroup;
	private RadioButton chatRadio, contactRadio, infoRadio, feedbackRadio, moreRadio;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		int menuWidth = getResources().getDisplayMetrics().widthPixels;
		// The integer division runs first and the fraction is dropped at the cast. On a 1080 px
		// wide screen, 1080 / 5 = 216, and 216 × 0.6875 = 148.5, which gives a 148 px tall bar.
		int menuHeight = (int) (menuWidth / 5 * 0.6875);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(menuWidth, menuHeight);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab call. The tab fragments are placed into the
		// realtabcontent container.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		menuGroup = (RadioGroup) findViewById(R.id.menu);
		menuGroup.setLayoutParams(params);

		chatRadio = (RadioButton) findViewById(R.id.tab_chat);
		contactRadio = (RadioButton) findViewById(R.id.tab_contact);
		infoRadio = (RadioButton) findViewById(R.id.tab_info);
		feedbackRadio = (RadioButton) findViewById(R.id.tab_feedback);
		moreRadio = (RadioButton) findViewById(R.id.tab_more);
		chatRadio.setOnCheckedChangeListener(tabSwitchListener);
		contactRadio.setOnCheckedChangeListener(tabSwitchListener);
		infoRadio.setOnCheckedChangeListener(tabSwitchListener);
		feedbackRadio.setOnCheckedChangeListener(tabSwitchListener);
		moreRadio.setOnCheckedChangeListener(tabSwitchListener);

		// Each tab gets a new Bundle so that it keeps its own "string" argument.
		Bundle args = new Bundle();
		args.putString("string", "infos1");
		tabHost.addTab(tabHost.newTabSpec("chatspage").setIndicator("chatspage"), InfosPageFragment.class, args);
		args = new Bundle();
		args.putString("string", "infos2");
		tabHost.addTab(tabHost.newTabSpec("contactspage").setIndicator("contactspage"), ContactsPageFragment.class, args);
		args = new Bundle();
		args.putString("string", "infos3");
		tabHost.addTab(tabHost.newTabSpec("infospage").setIndicator("infospage"), InfosPageFragment.class, args);
		args = new Bundle();
		args.putString("string", "infos4");
		tabHost.addTab(tabHost.newTabSpec("feedbackpage").setIndicator("feedbackpage"), InfosPageFragment.class, args);
		args = new Bundle();
		args.putString("string", "infos5");
		tabHost.addTab(tabHost.newTabSpec("morepage").setIndicator("morepage"), InfosPageFragment.class, args);

		// This fires tabSwitchListener, which selects "chatspage". It must follow the addTab
		// calls, because the host only knows a tag once that tab has been added.
		chatRadio.setChecked(true);
	}

	/**
	 * Shared by all five buttons. The tag strings here must match those passed to newTabSpec in
	 * onCreate.
	 */
	CompoundButton.OnCheckedChangeListener tabSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking a button in the group unchecks the previous one, which also calls this
			// listener with false. Those calls are ignored.
			if (isChecked) {
				int id = buttonView.getId();
				switch (id) {
					case R.id.tab_chat:
						tabHost.setCurrentTabByTag("chatspage");
						break;
					case R.id.tab_contact:
						tabHost.setCurrentTabByTag("contactspage");
						break;
					case R.id.tab_info:
						tabHost.setCurrentTabByTag("infospage");
						break;
					case R.id.tab_feedback:
						tabHost.setCurrentTabByTag("feedbackpage");
						break;
					case R.id.tab_more:
						tabHost.setCurrentTabByTag("morepage");
						break;
				}
			}
		}
	};

	@Override
	public void things(View v) { }

}
