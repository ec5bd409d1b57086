/*
 * A RecyclerView that drops its adapter whenever it is detached from a window, so the detached
 * list no longer keeps a reference to it.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Clear out the adapter once the view is detached
		super.onDetachedFromWindow();
		// Passing true removes and recycles the existing item views as the null adapter replaces
		// the old one.
		swapAdapter(null, true);
	}
}
