// Stands in for de.halfbit.pinnedsection.PinnedSectionListView (pinned-section-listview 1.0.0) under the
// name and obfuscated members the app uses.
package org.lucasr.twowayview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

	/** An adapter whose view type a(viewType) says is a pinned section header. */
	public interface b extends PinnedSectionListAdapter {

		boolean a(int viewType);

		@Override
		default boolean isItemViewTypePinned(int viewType) {
			return a(viewType);
		}
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** setAdapter */
	public void a(ListAdapter adapter) {
		setAdapter(adapter);
	}
}
