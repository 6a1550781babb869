/*
 * Displays a single TextView, with no layout inflation, whose text is the "string" entry from the
 * fragment's arguments.
 */
package com.welneren.project_jsnh.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InfosPageFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		textView.setText(getArguments().getString("string"));
		return textView;
	}
}
