/*
 * Hosts a single article fragment and hands it the serializable "item" extra from the launching
 * intent as its arguments. Back clicks routed through things() close the screen.
 */
package com.welneren.project_jsnh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.welneren.project_jsnh.fragment.AraticleFragment;

import java.io.Serializable;

public class ArticleActivity extends BaseActivity {

	Fragment contentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zx_article);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// After recreation the fragment manager may already hold the fragment under the "article"
		// tag. Reattaching it avoids adding a second copy, and in that branch the newly built
		// bundle is not applied.
		Fragment pf = fm.findFragmentByTag("article");
		
		Bundle bundle = new Bundle();
        Serializable data = getIntent().getSerializableExtra("item");
		bundle.putSerializable("item", data);
		if(pf!=null){
			 ft.attach(pf);
			 contentFragment = pf;
			 // commitAllowingStateLoss lets the transaction go through even after state has been
			 // saved, at the cost of losing it if the activity is later restored.
			 ft.commitAllowingStateLoss();
			}else{
				contentFragment = new AraticleFragment();
				contentFragment.setArguments(bundle);
				ft.add(R.id.content, contentFragment,"article");
				ft.commitAllowingStateLoss();
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void things(View v) {
		// Only the back control is handled; clicks on any other id do nothing.
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		default:
			break;
		}
	}

}
