package com.brilevan.yksmartplug.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevan.yksmartplug.R;

import java.util.List;

/**
 * Cards of the trial gallery, one per trial device. The card itself opens nothing: the screen's
 * "try now" button opens the current card's trial page.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    private List<Integer> mList;
    private Context mContext;

    public CardAdapter(List<Integer> list, Context context) {
        mList = list;
        mContext = context;
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        CardViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_card, parent, false));
    }

    /**
     * Nothing is bound. Every card uses the same item_card layout, and the list only sets the
     * count.
     */
    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards.
        return mList == null ? 0 : mList.size();
    }
}
