/*
 * Turns raw touches on a RecyclerView into item clicks: every event goes through a
 * GestureDetector, and on a single tap the child under the finger is looked up and its ViewHolder
 * handed to onItemClick, which subclasses override. Touches are only watched, never consumed, so
 * scrolling and child views work as before.
 */
package com.brilevan.yksmartplug.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView 的条目点击: a tap on a child reports its ViewHolder to onItemClick.
 */
public class OnRecyclerItemClickListener<VH extends RecyclerView.ViewHolder> implements RecyclerView.OnItemTouchListener {

	private final GestureDetector mGestureDetector;

	public OnRecyclerItemClickListener(final RecyclerView recyclerView) {
		mGestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			@SuppressWarnings("unchecked")
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap on empty space finds no child and is ignored.
				View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (child != null) {
					// Unchecked cast: VH must match the adapter's ViewHolder type, or an override
					// taking VH fails with ClassCastException.
					onItemClick((VH) recyclerView.getChildViewHolder(child));
				}
				return true;
			}
		});
	}

	/**
	 * Does nothing by default; subclasses override it.
	 */
	public void onItemClick(VH vh) {
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		mGestureDetector.onTouchEvent(e);
		// Returning false lets the RecyclerView and its children handle the event as usual.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		mGestureDetector.onTouchEvent(e);
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
