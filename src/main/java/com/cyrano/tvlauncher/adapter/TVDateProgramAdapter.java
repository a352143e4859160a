/*
 * Lists a day's TV programmes, each row showing its start time and title, with at most one
 * highlighted row and a playing indicator on the programme airing now. A click highlights the row,
 * passes its TVProgramBean to the listener and rebinds the old and new rows. While binding, the
 * adapter asks the listener whether the station is playing. It combines that with a time-range
 * check on the programme's start and end strings, parsed by TVData.parseMillis, and animates the
 * indicator only when both are true.
 */
package com.cyrano.tvlauncher.adapter;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.tv2.TVData;
import com.cyrano.tvlauncher.tv2.TVProgramBean;
import com.cyrano.tvlauncher.view.EqualizerBarView;

import java.util.ArrayList;
import java.util.List;

public class TVDateProgramAdapter extends RecyclerView.Adapter<TVDateProgramAdapter.ViewHolder> {
    private List<TVProgramBean> data = new ArrayList<>();
    /**
     * -1 means no programme is highlighted; setData resets the index to it.
     */
    public int current_position = -1;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<TVProgramBean> data) {
        this.data.clear();
        if (data != null)
            this.data.addAll(data);
        current_position = -1;
        notifyDataSetChanged();
    }

    /**
     * Only stores the index and notifies no row, so the caller must refresh the list for the
     * highlight to appear.
     */
    public void setCurrentPosition(int pos) {
        this.current_position = pos;
    }

    /**
     * Returns an empty string rather than throwing when position is outside the list.
     */
    public String getProgramTitle(int position) {
        if (position < 0 || position >= data.size()) {
            return "";
        }
        return data.get(position).getTitle();
    }

    private boolean isDateAndTimeInRange(String startDateAndTime, String endDateAndTime) {
        // Null or empty times, and parse failures below, count as not airing.
        if (startDateAndTime == null || startDateAndTime.isEmpty() || endDateAndTime == null || endDateAndTime.isEmpty()) {
            return false;
        }

        try {
            long start = TVData.parseMillis(startDateAndTime);
            long end = TVData.parseMillis(endDateAndTime);
            long now = System.currentTimeMillis();
            // End before start: the programme crosses midnight and ends on the next day
            if (end < start) {
                end += 24 * 60 * 60 * 1000L;
            }
            return now >= start && now <= end;
        } catch (Exception e) {
            Log.w("TVDateProgramAdapter", "isDateAndTimeInRange parse error: " + e.getMessage());
            return false;
        }
    }


    /**
     * Cached copy of the listener's answer, refreshed on each bind when a listener is set; without
     * a listener it keeps its last value.
     */
    public boolean isRvStationPlaying = false;

    public interface OnItemClickListener {
        void onItemClick(View view, TVProgramBean program, int position);
        boolean isRvStationPlaying();
    }

    public OnItemClickListener onItemClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTime;
        public TextView tvTitle;
        public EqualizerBarView iv_playing;

        public ViewHolder(View view) {
            super(view);
            tvTime = view.findViewById(R.id.tv_program_time);
            tvTitle = view.findViewById(R.id.tv_program_title);
            iv_playing = view.findViewById(R.id.iv_playing);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date_program, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                int last_position = current_position;
                current_position = viewHolder.getAdapterPosition();
                onItemClickListener.onItemClick(v, data.get(current_position), current_position);
                // When nothing was highlighted before, there is no old row to rebind.
                if (last_position != -1) {
                    notifyItemChanged(last_position);
                }
                notifyItemChanged(current_position);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TVProgramBean program = data.get(position);
        holder.itemView.setSelected(current_position == position);
        holder.tvTime.setText(TVData.fmtHm(program.getStartTime()));
        holder.tvTitle.setText(program.getTitle());

        // The highlighted row uses R.color.sm_blue and other rows use
        // R.color.sm_text_program_title, both resolved from the item view's context.
        int color = current_position == position ? ContextCompat.getColor(holder.itemView.getContext(), R.color.sm_blue) : ContextCompat.getColor(holder.itemView.getContext(), R.color.sm_text_program_title);
        holder.tvTitle.setTextColor(color);

        // Uses the device clock at bind time, so the indicator moves to the next programme only
        // when rows are rebound.
        boolean isPlayingAndTime = isDateAndTimeInRange(program.getStartTime(), program.getEndTime());
        if(onItemClickListener != null) {
            isRvStationPlaying = onItemClickListener.isRvStationPlaying();
        }
        Log.d("TVDateProgramAdapter", "isPlayingInRange: " + isPlayingAndTime + " isRvStationPlaying: " + isRvStationPlaying);
        if (isPlayingAndTime && isRvStationPlaying) {
            holder.iv_playing.setVisibility(View.VISIBLE);
            holder.iv_playing.start();
        } else {
            // stop is also called on hidden rows, so a recycled holder does not keep animating.
            holder.iv_playing.setVisibility(View.GONE);
            holder.iv_playing.stop();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
