/*
 * Shows a horizontal strip of tabs for the 'zx' parts the user has chosen, each tab backed by its
 * own list page. onCreateView builds one PartScrollView and keeps it for the fragment's life,
 * wrapping it in a new LinearLayout each time a view is requested. onViewCreated runs the strip's
 * setup once per instance. onResume runs the setup again, then shows or hides the publish button
 * based on the stored user's role. The part type string is carried across recreation in the
 * saved-instance Bundle.
 */
package com.welneren.project_jsnh.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welneren.project_jsnh.R;
import com.pt.net.DatabaseHelper;
import com.pt.baseview.SecondScrollView;
import com.pt.entity.part;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZX_PartFragment extends Fragment {
	
	
	PartScrollView partView;
	String partType;
	LinearLayout container;
	boolean inflated = false;

	/**
	 * The category is set directly on the field rather than in the fragment's arguments, so after
	 * the system recreates the fragment it comes back only through the Bundle read in
	 * onCreateView.
	 */
	public static ZX_PartFragment newInstance(String cat) {


		ZX_PartFragment fragment = new ZX_PartFragment();
		fragment.partType = cat;
		return fragment;
		
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs the strip's setup again on every resume, including the base class's
		// onFinishInflate.
		if(partView != null){
			partView.onFinishInflate();
		}
		
		View partbtn;
		try {
			// The current user is stored as a JSON string under this preference key. If it fails
			// to parse, the error is only logged and the button keeps its previous visibility.
			String jusnString = PrefsHelper.getString("current_user_key");
			JSONObject juser;
			juser = new JSONObject(jusnString);
			partbtn = partView.findViewById(R.id.fabu_btn);
			// parents may not publish
			if(TextUtils.equals(juser.optString("role"), "家长")) {
				partbtn.setVisibility(View.GONE);
			} else {
				partbtn.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		if (!inflated) {
			partView.onFinishInflate();
			inflated = true;
		}
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Restores the type only when newInstance did not set it, which is the case after the
		// system has recreated the fragment.
		if (partType == null
				&& savedInstanceState != null
				&& savedInstanceState
						.containsKey("ZX_PartFragment:parttype")) {
			partType = savedInstanceState.getString("ZX_PartFragment:parttype");
		}

		// The scroll view is reused when the view is recreated. It is first removed from its old
		// wrapper, because a View can have only one parent and adding it to the new wrapper would
		// otherwise throw.
		if(partView == null){
			partView = new PartScrollView(getActivity());
			this.container = new LinearLayout(getActivity());
			this.container.addView(partView);
		}else{
			
			if (this.container != null) {
				this.container.removeAllViews();
			}
			
			this.container = new LinearLayout(getActivity());
			this.container.addView(partView);
			
		}
		
		
		return this.container;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("ZX_PartFragment:parttype", partType);
	}

	/**
	 * Gives SecondScrollView the parts to show, the tab and indicator views, the styling for the
	 * selected tab and the fragment for each tab.
	 */
	public final class PartScrollView extends SecondScrollView {

		LinearLayout.LayoutParams layoutParams = null;
		LinearLayout.LayoutParams layoutImageParams = null;

		public PartScrollView(Context context) {

			super(context);

		}

		@Override
		public final void onFinishInflate() {

			initialized = true;

			// Tab height scales with screen width against a 480 px baseline. For example, a 1080
			// px wide screen gives 1080*45/480 = 101 px after integer division.
			int tabHeight = (getResources().getDisplayMetrics().widthPixels) * 45 / 480;

			// These params are built before the base setup runs, and createItemView applies them
			// to each tab's text.
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					tabHeight);

			layoutParams.setMargins(3, 0, 10, 0);

			super.onFinishInflate();
			showSideViews = true;
			if (!showSideViews) {
				rightView.setVisibility(View.GONE);
				leftView.setVisibility(View.GONE);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				tabContainer.setLayoutParams(params);
			
			}
		}

		@Override
		public final View createItemView(part item) {
			
			LinearLayout view = (LinearLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.second_text, null);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(item.part_name);
			textView.setPadding(20, 5, 20, 5);
			
			
			textView.setLayoutParams(layoutParams);
			textView.setGravity(Gravity.CENTER);
			
			return view;
		}

		@Override
		public final View createMoveView() {

			return LayoutInflater.from(getContext()).inflate(
					R.layout.second_move, null);

		}

		/**
		 * Colours the newly selected tab red and sets the previously selected one, the base
		 * class's selectedView, back to black.
		 */
		@Override
		public final void onItemSelected(View view) {
			((TextView) view.findViewById(R.id.text))
					.setTextColor(getResources().getColor(
							android.R.color.holo_red_light));
			if (selectedView != null) {
				((TextView) selectedView.findViewById(R.id.text)).setTextColor(getResources().getColor(android.R.color.black));
			}
			if (selectedView != null && view.getTag().equals(selectedView.getTag())) {
			}
		}

		@Override
		public final List<part> loadParts() {
			
			List<part> my_choise_part = new ArrayList<part>();
			
			try {
				
				List<part> selectparts = DatabaseHelper.getInstance().query(
						"part_list", part.class, "part_type="+"'zx'",
						0, 100);
				
				for(int i= 0 ;i<selectparts.size(); i++){
					
					System.err.println("selectparts.get(i).part_choise"+":"+selectparts.get(i).part_choise);
					
					if(selectparts.get(i).part_choise.equals("1")||
							selectparts.get(i).part_choise.equals("true")){
						my_choise_part.add(selectparts.get(i));
					}
				
					
				}
				

			} catch (Exception e) {
				e.printStackTrace();

			}
			
			System.err.println("===================" + my_choise_part.size());
			
			return my_choise_part;
		}


		@Override
		public final Fragment createFragment(String id) {
			// The part id is passed as both the id and the keyword of the list page.
			return ZX_ListFragment.newInstance(id, id);
		}

	}
}
