/*
 * Builds its bar and content area once, on the first initialized onFinishInflate, and then refills
 * only the tab row on later calls. A tab tap goes through select, which tells the subclass, moves
 * the underline through a relayout and switches the part fragment. showFragment detaches the
 * fragments of other parts and attaches or adds the chosen one in a child fragment manager. That
 * manager comes from the fragment whose view contains this one; when no such fragment exists, tabs
 * still change but no fragment is shown.
 */
package com.pt.baseview;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pt.entity.part;
import com.pt.res.R;

import java.util.List;

/**
 * 二级栏目条：a row of part tabs between a left view ("订阅", dingyue_btn) and a right view
 * ("发布", fabu_btn), both handed to the host activity's things(View), over the content area
 * that shows the selected part's fragment (createFragment(part_sa), tagged with that id).
 * The move view underlines the selected tab. onFinishInflate rebuilds the tabs from loadParts()
 * once the subclass has set initialized, and can be called again at any time: the selected
 * part stays selected while it is still listed.
 */
public abstract class SecondScrollView extends LinearLayout {

	/**
	 * Until a subclass sets this to true, onFinishInflate does nothing.
	 */
	protected boolean initialized = false;
	protected boolean showSideViews = true;
	protected View leftView;
	protected View rightView;
	protected LinearLayout tabContainer;
	/**
	 * The tab whose part is shown; its tag is the part_sa id, which lets the selection survive a
	 * rebuild.
	 */
	protected View selectedView;
	protected View moveView;
	protected FrameLayout tabFrame;
	protected FrameLayout contentView;

	public SecondScrollView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public abstract View createItemView(part item);

	public abstract View createMoveView();

	public abstract void onItemSelected(View view);

	public abstract List<part> loadParts();

	public abstract Fragment createFragment(String id);

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if (!initialized) {
			return;
		}
		if (tabContainer == null) {
			buildViews();
		}
		// The selected id is read before the old tabs are removed, so the same part can be found
		// among the new tabs.
		String selectedId = selectedView != null ? (String) selectedView.getTag() : null;
		tabContainer.removeAllViews();
		View first = null;
		View previous = null;
		for (part item : loadParts()) {
			View itemView = createItemView(item);
			itemView.setTag(item.part_sa);
			itemView.setOnClickListener(tabClickListener);
			tabContainer.addView(itemView);
			if (first == null) {
				first = itemView;
			}
			if (selectedId != null && selectedId.equals(item.part_sa)) {
				previous = itemView;
			}
		}
		// The earlier part stays selected if it is still listed, otherwise the first tab is
		// chosen; with no parts, every part fragment is detached.
		if (first != null) {
			select(previous != null ? previous : first);
		} else {
			selectedView = null;
			showFragment(null);
		}
	}

	private void buildViews() {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setOrientation(HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);

		leftView = createSideView("订阅", R.id.dingyue_btn);
		bar.addView(leftView);

		HorizontalScrollView strip = new HorizontalScrollView(getContext());
		strip.setHorizontalScrollBarEnabled(false);
		// Places the move view after its own layout, once tab positions are known; the stale-tab
		// check skips a selectedView that a rebuild has removed.
		tabFrame = new FrameLayout(getContext()) {
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				// The move view underlines the selected tab.
				if (selectedView != null && selectedView.getParent() == tabContainer) {
					// For example, with the tab row at left 0 and a selected tab at left 120 and
					// width 80, the underline runs from 120 to 200 along the frame's bottom.
					int left = tabContainer.getLeft() + selectedView.getLeft();
					moveView.layout(left, b - t - moveView.getMeasuredHeight(), left + selectedView.getWidth(), b - t);
				}
			}
		};
		tabContainer = new LinearLayout(getContext());
		tabContainer.setOrientation(HORIZONTAL);
		tabContainer.setGravity(Gravity.CENTER_VERTICAL);
		tabFrame.addView(tabContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		moveView = createMoveView();
		// Zero width here, because onLayout gives it the width of the selected tab.
		tabFrame.addView(moveView, new FrameLayout.LayoutParams(0,
				(int) (3 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));
		strip.addView(tabFrame);
		// Weight 1 with zero width lets the scrolling tab strip take all the room left between the
		// two side views.
		bar.addView(strip, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		rightView = createSideView("发布", R.id.fabu_btn);
		bar.addView(rightView);
		addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		contentView = new FrameLayout(getContext());
		// showFragment uses R.id.content both as the container and to tell part fragments apart.
		contentView.setId(R.id.content);
		addView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	private View createSideView(String text, int id) {
		TextView view = new TextView(getContext());
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setText(text);
		view.setId(id);
		view.setOnClickListener(sideClickListener);
		return view;
	}

	/**
	 * Like android:onClick="things": the host activity's things(View) handles the side views.
	 */
	private final OnClickListener sideClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// getMethod finds only a public things(View) on the context's class or its supers;
				// when it is missing, the stack trace is printed and the click does nothing.
				getContext().getClass().getMethod("things", View.class).invoke(getContext(), v);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the tab that is already selected does nothing, so its fragment is not shown
			// again.
			if (v != selectedView) {
				select(v);
			}
		}
	};

	private void select(View view) {
		// onItemSelected runs while selectedView still names the previous tab.
		onItemSelected(view);
		selectedView = view;
		tabFrame.requestLayout();
		showFragment((String) view.getTag());
	}

	/**
	 * Shows the fragment of part id (added once, then attached again) and detaches the others.
	 */
	private void showFragment(String id) {
		FragmentManager manager = getHostFragmentManager();
		if (manager == null) {
			return;
		}
		FragmentTransaction transaction = manager.beginTransaction();
		List<Fragment> fragments = manager.getFragments();
		for (Fragment fragment : fragments) {
			// Only attached fragments in R.id.content that are not the one to show are detached; a
			// null id detaches them all.
			if (fragment != null && fragment.getId() == R.id.content && !fragment.isDetached()
					&& (id == null || !id.equals(fragment.getTag()))) {
				transaction.detach(fragment);
			}
		}
		if (id != null) {
			Fragment fragment = manager.findFragmentByTag(id);
			// A part seen for the first time gets a new fragment tagged with its id; a detached
			// one is attached again, so the same fragment object is reused.
			if (fragment == null) {
				transaction.add(R.id.content, createFragment(id), id);
			} else if (fragment.isDetached()) {
				transaction.attach(fragment);
			}
		}
		// Lets the switch happen even after the host has saved its state, but such a change is not
		// part of the saved state.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The child fragment manager of the fragment whose view holds this one (null while there is
	 * none), so the part fragments are kept and restored with it.
	 */
	private FragmentManager getHostFragmentManager() {
		if (!(getContext() instanceof FragmentActivity)) {
			return null;
		}
		FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
		for (Fragment fragment : manager.getFragments()) {
			View root = fragment != null ? fragment.getView() : null;
			// Walks up from this view's parent; the first fragment whose root view is an ancestor
			// supplies the manager.
			for (ViewParent parent = getParent(); root != null && parent != null; parent = parent.getParent()) {
				if (parent == root) {
					return fragment.getChildFragmentManager();
				}
			}
		}
		return null;
	}
}
