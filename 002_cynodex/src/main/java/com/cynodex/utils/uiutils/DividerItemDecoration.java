package com.cynodex.utils.uiutils;

import android.content.Context;

/**
 * A divider line between the items of a RecyclerView; orientation 1 is vertical, 0 horizontal.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

	/**
	 * Adds nothing to the support class: the constructor passes both arguments on.
	 */
	public DividerItemDecoration(Context context, int orientation) {
		super(context, orientation);
	}
}
