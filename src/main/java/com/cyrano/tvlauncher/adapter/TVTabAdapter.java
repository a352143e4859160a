/*
 * Shows category tabs as text items. The selected tab is drawn blue while unfocused and white
 * while focused. Selection takes two steps: a click reports the tab and stores click_position, but
 * the highlight moves only when notifySelect copies click_position into current_position and
 * redraws the old and new tabs. Both positions start at 0, so the first tab is highlighted before
 * any click.
 */
package com.cyrano.tvlauncher.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.dao.bean.TypeTitleBear;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TVTabAdapter extends RecyclerView.Adapter<TVTabAdapter.ViewHolder> {

    private ArrayList<TypeTitleBear> data = new ArrayList<>();
    private Set<String> blockedSet = new HashSet<>();
    public int current_position = 0;
    public int click_position = 0;
    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(ArrayList<TypeTitleBear> data) {
        // current_position is kept across data changes, so it still names the same index in the
        // new list.
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void notifySelect() {
        // Call this after a click to move the highlight. Both tabs are redrawn even when the
        // position did not change, for example when the same tab is clicked twice.
        int last_position = current_position;
        current_position = click_position;
        notifyItemChanged(last_position);
        notifyItemChanged(current_position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(View.inflate(parent.getContext(), R.layout.item_tab, null));
        // The listener is set on the text view, not the whole item, and only once per holder.
        // click_position is updated after the callback returns, so the callback still sees the
        // previous value.
        viewHolder.textView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, data.get(viewHolder.getLayoutPosition()), viewHolder.getLayoutPosition());
                click_position = viewHolder.getLayoutPosition();
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TypeTitleBear tab = data.get(position);
        // Only the selected tab depends on focus: white when focused, blue otherwise. Every other
        // tab is white.
        if (current_position == position) {
            if (holder.itemView.hasFocus()) {
                holder.textView.setTextColor(Color.parseColor("#ffffff"));
            } else {
                holder.textView.setTextColor(Color.parseColor("#1ea5fa"));
            }
        } else {
            holder.textView.setTextColor(Color.parseColor("#ffffff"));
        }
        holder.textView.setText(tab.getType_name());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public TypeTitleBear getItem(int position) {
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, TypeTitleBear data, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.lv_text);
        }
    }
}
