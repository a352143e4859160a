/*
 * Shows a single-choice list of setting titles, each paired with an integer type held in a
 * parallel list at the same index. setData replaces both lists and resets the highlighted row to
 * 0. Clicking a row or calling setCurrentPosition moves current_position and rebinds only the old
 * and new rows. A click also passes the row's title, type and index to the registered listener,
 * and binding colours the highlighted row by whether its view has focus.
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

import java.util.ArrayList;
import java.util.List;

public class SettingsMainAdapter extends RecyclerView.Adapter<SettingsMainAdapter.ViewHolder> {

    /**
     * Titles and types are copied into these lists, so later changes to the caller's lists do not
     * reach the adapter. types needs an entry for every title, because a click reads both lists at
     * the same index.
     */
    private List<String> data = new ArrayList<>();
    private List<Integer> types = new ArrayList<>();

    /**
     * Index of the highlighted row; setData sets it to 0 even when the new list is empty.
     */
    public int current_position = 0;

    public interface OnItemClickListener {
        void onItemClick(View view, String text, int type, int position);
    }

    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<String> data, List<Integer> types) {
        this.data.clear();
        this.types.clear();
        if (data != null)
            this.data.addAll(data);
        if (types != null)
            this.types.addAll(types);
        current_position = 0;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 for any index outside types, e.g. getItemType(5) with three types gives -1.
     */
    public int getItemType(int index) {
        if (index >= 0 && index < types.size()) {
            return types.get(index);
        }
        return -1;
    }

    /**
     * Out-of-range positions are ignored and leave the highlight unchanged.
     */
    public void setCurrentPosition(int position) {
        if (position >= 0 && position < data.size()) {
            int last_position = current_position;
            current_position = position;
            notifyItemChanged(last_position);
            notifyItemChanged(current_position);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_main_title;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_main_title = itemView.findViewById(R.id.tv_main_title);
            itemView.setOnClickListener(v -> {
                int index = getAdapterPosition();
                // NO_POSITION is reported while the holder is not bound to an adapter item.
                if (index == RecyclerView.NO_POSITION) return;

                int last_position = current_position;
                current_position = index;
                // Both rows are notified so the old one loses its highlight and the new one gains
                // it.
                notifyItemChanged(last_position);
                notifyItemChanged(current_position);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, data.get(index), types.get(index), index);
                }
            });
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_main, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.itemView.setSelected(current_position == position);
        holder.tv_main_title.setText(data.get(position));
        // A highlighted row is white while it has focus and switches to "#1ea5fa" once focus
        // leaves, so the choice stays visible; other rows are always white.
        if (current_position == position) {
            if (holder.itemView.hasFocus()) {
                holder.tv_main_title.setTextColor(Color.parseColor("#ffffff"));
            } else {
                holder.tv_main_title.setTextColor(Color.parseColor("#1ea5fa"));
            }
        } else {
            holder.tv_main_title.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
