/*
 * Lists sub-setting options in either single-choice mode, tracked by current_position, or
 * multi-select mode, tracked by selectedSet, chosen with setMultiSelect. A click goes through
 * selectItem and then to the listener, except on a row whose checkbox is shown, where it only
 * flips the checkbox. Every checkbox writes its state to the "start_boot" key in the "cyrano"
 * SharedPreferences. Binding shows the checkbox only on the row whose text equals the fixed label
 * compared in onBindViewHolder, and reads its state back from that same key. focusChange lets the
 * caller rebind a row so its colour follows focus.
 */
package com.cyrano.tvlauncher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsSubAdapter extends RecyclerView.Adapter<SettingsSubAdapter.ViewHolder> {

    private List<String> data = new ArrayList<>();
    private Set<Integer> selectedSet = new HashSet<>();

    /**
     * -1 means no row is highlighted; setData sets it to 0 and deselectItem sets it back to -1.
     */
    public int current_position = -1;
    /**
     * Set this before data is shown: binding branches on it, and changing it does not notify the
     * list.
     */
    private boolean multiSelect = false;
    /**
     * Fetched once when the adapter is constructed, so MyApplication.application must already be
     * set by then.
     */
    private SharedPreferences sp =
            MyApplication.application.getSharedPreferences("cyrano", Context.MODE_PRIVATE);

    public interface OnItemClickListener {
        void onItemClick(View view, String text, int position);
    }

    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<String> data) {
        this.data.clear();
        if (data != null)
            this.data.addAll(data);
        current_position = 0;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedSet(Set<Integer> selectedSet) {
        this.selectedSet.clear();
        if (selectedSet != null)
            this.selectedSet.addAll(selectedSet);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void selectItem(int index) {
        if (multiSelect) {
            if (selectedSet.contains(index)) {
                selectedSet.remove(index);
            } else {
                selectedSet.add(index);
            }
            notifyItemChanged(index);
        } else {
            int lastIndex = current_position;
            current_position = index;
            notifyItemChanged(lastIndex);
            notifyItemChanged(current_position);
        }
    }

    /**
     * Has no effect in multi-select mode or when nothing is highlighted.
     */
    public void deselectItem() {
        if (multiSelect) return;
        int lastIndex = current_position;
        if (lastIndex < 0) return;
        current_position = -1;
        notifyItemChanged(lastIndex);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_sub_title, tv_check;
        CheckBox check;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_sub_title = itemView.findViewById(R.id.tv_sub_title);
            tv_check = itemView.findViewById(R.id.tv_check);
            check = itemView.findViewById(R.id.check);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // Items with a visible checkbox only toggle it
                if (check.getVisibility() == View.VISIBLE) {
                    // Toggling fires the checkbox listener, which commits the new value; the item
                    // listener is not called for these rows.
                    check.setChecked(!check.isChecked());
                    return;
                }
                selectItem(position);

                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, data.get(position), position);
                }
            });
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_sub, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, and the same key is written whichever row's
                // checkbox changed.
                sp.edit().putBoolean("start_boot", isChecked).commit();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String text = data.get(position);
        holder.tv_sub_title.setText(text);
        holder.tv_sub_title.setTextColor(Color.WHITE);
        // State is reset first because holders are recycled and may carry the previous row's
        // colour or visibility.
        holder.tv_check.setVisibility(View.GONE);
        if (multiSelect) {
            holder.itemView.setSelected(selectedSet.contains(position));
            // Rows selected in multi-select mode are drawn dimmed with strike-through. The flag is
            // cleared otherwise, so a recycled view does not keep it.
            if (selectedSet.contains(position)) {
                holder.tv_sub_title.setTextColor(Color.parseColor("#66FFFFFF"));
                holder.tv_sub_title.setPaintFlags(holder.tv_sub_title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.tv_sub_title.setTextColor(Color.WHITE);
                holder.tv_sub_title.setPaintFlags(holder.tv_sub_title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            // Same focus rule as the main list: the highlighted row is white when focused and
            // "#1ea5fa" otherwise. tv_check is shown only on the highlighted row.
            if (current_position == position) {
                if (holder.itemView.hasFocus()) {
                    holder.tv_sub_title.setTextColor(Color.parseColor("#ffffff"));
                    holder.tv_check.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    holder.tv_sub_title.setTextColor(Color.parseColor("#1ea5fa"));
                    holder.tv_check.setTextColor(Color.parseColor("#1ea5fa"));
                }
            } else {
                holder.tv_sub_title.setTextColor(Color.parseColor("#ffffff"));
                holder.tv_check.setTextColor(Color.parseColor("#ffffff"));
            }
            holder.itemView.setSelected(current_position == position);
            if (current_position == position) {
                holder.tv_check.setVisibility(View.VISIBLE);
            }
            holder.tv_sub_title.setPaintFlags(holder.tv_sub_title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // This check runs after both mode branches and overrides them: the matching row always
        // shows the checkbox instead of tv_check, checked from the stored "start_boot" value.
        if ("开机启动".equals(text)) {
            boolean start_boot = sp.getBoolean("start_boot", false);
            holder.check.setVisibility(View.VISIBLE);
            holder.tv_check.setVisibility(View.GONE);
            holder.check.setChecked(start_boot);
        } else {
            holder.check.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void focusChange(boolean hasFocus, View v, int position) {
        // Posting defers the rebind until the current callback returns, so onBindViewHolder reads
        // hasFocus after the change. The hasFocus argument itself is not read.
        v.post(() -> notifyItemChanged(position));
    }
}
