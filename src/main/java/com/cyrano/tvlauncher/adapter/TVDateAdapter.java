/*
 * Shows a row of dates from StationDateBean items, each with a weekday and a display name, and
 * keeps one of them highlighted at current_position. A click moves the highlight, calls the
 * listener with the clicked bean, then rebinds the old and new rows. itemClick moves the highlight
 * without calling the listener. Binding colours the highlighted row by whether it has focus, and
 * getItem gives bounds-checked access to the beans.
 */
package com.cyrano.tvlauncher.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.domain.StationDateBean;

import java.util.ArrayList;
import java.util.List;

public class TVDateAdapter extends RecyclerView.Adapter<TVDateAdapter.ViewHolder> {
    private List<StationDateBean> data = new ArrayList<>();
    /**
     * Index of the highlighted date; setData resets it to 0.
     */
    public int current_position = 0;

    public interface OnItemClickListener{
        void onItemClick(View view, StationDateBean stationDateInfo, int position);
    }

    public OnItemClickListener onItemClickListener;
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<StationDateBean> data) {
        this.data.clear();
        if (data != null)
            this.data.addAll(data);
        current_position = 0;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewWeek;
        public TextView textViewDate;

        public ViewHolder(View view) {
            super(view);
            textViewWeek = view.findViewById(R.id.lv_week);
            textViewDate = view.findViewById(R.id.lv_date);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is registered once per holder at creation. The position is read at click
        // time, so a recycled holder reports the row it currently shows.
        viewHolder.itemView.setOnClickListener(v -> {
            // Clicks move the highlight only while a listener is set and the row is bound.
            if (onItemClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                int last_position = current_position;
                current_position = viewHolder.getAdapterPosition();
                // The listener runs before the rebinds, so it already sees the new
                // current_position.
                onItemClickListener.onItemClick(v, data.get(current_position), current_position);
                notifyItemChanged(last_position);
                notifyItemChanged(current_position);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StationDateBean stationDateInfo = data.get(position);
        // Highlighted and focused: week white, date "#B3ffffff". Highlighted without focus: both
        // "#1ea5fa". Other rows use the same colours as the focused case.
        if(current_position == position) {
            if (holder.itemView.hasFocus()) {
                holder.textViewWeek.setTextColor(Color.parseColor("#ffffff"));
                holder.textViewDate.setTextColor(Color.parseColor("#B3ffffff"));
            } else {
                holder.textViewWeek.setTextColor(Color.parseColor("#1ea5fa"));
                holder.textViewDate.setTextColor(Color.parseColor("#1ea5fa"));
            }
        } else {
            holder.textViewWeek.setTextColor(Color.parseColor("#ffffff"));
            holder.textViewDate.setTextColor(Color.parseColor("#B3ffffff"));
        }

        holder.textViewWeek.setText(stationDateInfo.getWeek());
        holder.textViewDate.setText(stationDateInfo.getDisplayName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns null instead of throwing for an index outside the list, e.g. getItem(-1).
     */
    public StationDateBean getItem(int position) {
        if (position < 0 || position >= data.size()) {
            return null;
        }
        return data.get(position);
    }
    /**
     * The view argument is not read. Rows rebind only when the selection actually changes, e.g.
     * itemClick(v, 3) while row 3 is highlighted changes nothing.
     */
    public void itemClick(View view, int selected_position) {
        int last_position = current_position;
        current_position = selected_position;
        if (last_position != selected_position) {
            notifyItemChanged(last_position);
            notifyItemChanged(current_position);
        }
    }
}
