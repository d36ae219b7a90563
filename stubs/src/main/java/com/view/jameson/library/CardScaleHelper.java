// Stand-in for the card gallery library's CardScaleHelper (com.view.jameson.library), not served:
// only what the app calls.
package com.view.jameson.library;

import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes a horizontal RecyclerView a one-card-at-a-time gallery: flings snap to a single card, and
 * the position of the card that scrolling settled on is kept.
 */
public class CardScaleHelper {

    private int mCurrentItemPos;
    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();

    public void setCurrentItemPos(int currentItemPos) {
        mCurrentItemPos = currentItemPos;
    }

    public int getCurrentItemPos() {
        return mCurrentItemPos;
    }

    /**
     * Unlike the library, this stub scales no cards; it only snaps.
     */
    public void attachToRecyclerView(final RecyclerView recyclerView) {
        recyclerView.scrollToPosition(mCurrentItemPos);
        mSnapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snap = mSnapHelper.findSnapView(rv.getLayoutManager());
                    if (snap != null) {
                        mCurrentItemPos = rv.getLayoutManager().getPosition(snap);
                    }
                }
            }
        });
    }
}
