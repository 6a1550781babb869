/*
 * Hosts the list fragment titled "我的发布" inside R.id.content. It reuses a fragment already
 * registered under tag "article", otherwise creating one keyed on the current user id and passing
 * the incoming "item" extra as its arguments. Back simply finishes.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welneren.project_jsnh.fragment.ZX_Self_ListFragment;
import com.utils.PrefsHelper;

/**
 * 我的资讯
 */
public class ZX_Release_Self_Activity extends BaseActivity {

	/**
	 * Set to whichever fragment was attached or added; the local of the same name in onCreate
	 * shadows it.
	 */
	Fragment listFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is the order the
		// window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zx_article);
		TextView title = (TextView) findViewById(R.id.title);
		findViewById(R.id.self_rel_save).setVisibility(View.VISIBLE);
		title.setText("我的发布");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After recreation the manager may still hold the fragment, and attaching it avoids a
		// second copy in R.id.content.
		Fragment listFragment = fm.findFragmentByTag("article");
		Intent mIntet=getIntent();
		Bundle mBundle=new Bundle();
		mBundle.putSerializable("item", mIntet.getSerializableExtra("item"));
		if (listFragment != null) {
			ft.attach(listFragment);
			this.listFragment = listFragment;
			ft.commitAllowingStateLoss();
		} else {
			// "FAV_TAG" plus the stored user id, passed as both factory arguments, so each user
			// gets a distinct key.
			String tag="FAV_TAG"+PrefsHelper.get("current_user_id_key");
			this.listFragment = ZX_Self_ListFragment.newInstance(tag,tag);
			this.listFragment.setArguments(mBundle);
			ft.add(R.id.content, this.listFragment, "article");
			// commitAllowingStateLoss does not throw if the activity's state was already saved.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void things(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		}
	}
	
}
