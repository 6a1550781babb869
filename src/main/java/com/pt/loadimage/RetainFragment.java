/*
 * Headless fragment that survives configuration changes through setRetainInstance and holds one
 * object for its activity, found again by its fixed tag.
 */
package com.pt.loadimage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * @Description:  用于缓存Fragment的保留实例
 */
public class RetainFragment extends Fragment {
	private Object retained;

	public static RetainFragment obtain(FragmentManager fm) {
		RetainFragment frag = (RetainFragment) fm
				.findFragmentByTag("RetainFragment");
		// commit runs asynchronously, so findFragmentByTag sees the new fragment only after the
		// transaction has executed.
		if (frag == null) {
			frag = new RetainFragment();
			fm.beginTransaction().add(frag, "RetainFragment").commit();
		}
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保留该实例
		setRetainInstance(true);
	}

	public final void setRetained(Object retained) {
		this.retained = retained;
	}

	public final Object getRetained() {
		return retained;
	}
}
