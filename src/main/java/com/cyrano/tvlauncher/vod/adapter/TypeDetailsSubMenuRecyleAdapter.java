/*
 * Shows a list of filter names as rows, marks one row with a check icon and a highlighted
 * background, and reports clicks to a listener along with the type given at construction. The
 * click handler reads the row index from the tag written during binding, records it as the checked
 * position and calls the listener. It does not move the visible mark: that changes only when
 * setSelctItem is called, which rebinds every row.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;

import java.util.ArrayList;
import java.util.List;

public class TypeDetailsSubMenuRecyleAdapter extends RecyclerView.Adapter<TypeDetailsSubMenuRecyleAdapter.ViewHolder> {

    private List<String> lists;
    private Context context;
    /**
     * Row drawn with the check icon and selected background; -1 means no row is marked. Only
     * setSelctItem changes it, not clicks.
     */
    private int selcted = -1;
    private int checkPosition = -1; // 选中的位置
    private int type;
    private OnItemClickListener mOnItemClickListener;

    public int getCheckedItemPosition() {
        return checkPosition;
    }

    public String getItem(int position) {
        // An empty list gives an empty string, but an index past the end of a non-empty list still
        // throws.
        if (lists != null && lists.size() > 0) {
            return lists.get(position);
        }
        return "";
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, int type);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public TypeDetailsSubMenuRecyleAdapter(Context context, List<String> lists, int type) {
        this.context = context;
        this.type = type;
        // A null list becomes an empty one, so getItemCount and binding never dereference null.
        if (lists != null) {
            this.lists = lists;
        } else {
            this.lists = new ArrayList<>();
        }
    }

    @Override
    public TypeDetailsSubMenuRecyleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.mv_type_details_filter_item, null);
        ViewHolder holder = new ViewHolder(view);
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                // The tag is the adapter position written in onBindViewHolder, so a recycled
                // holder reports the row it is showing now, not the row it was created for.
                int position = (int) holder.itemView.getTag();
                // Row 0 clears the choice: a click on it stores -1, and any other row stores its
                // own index, so a click on row 3 stores 3.
                if (position == 0) {
                    checkPosition = -1;
                } else {
                    checkPosition = position;
                }
                // The listener gets the raw position, including 0, plus this adapter's type, so
                // one listener can serve several adapters and tell them apart.
                mOnItemClickListener.onItemClick(v, position, type);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TypeDetailsSubMenuRecyleAdapter.ViewHolder holder, int position) {
        if (selcted == position) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundResource(R.drawable.filter_sleted_new);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.itemView.setBackgroundResource(R.drawable.filter_bg_selector_new);
        }
        String name = lists.get(position);
        holder.textView.setText(name);
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    /**
     * Rebinds every row so the old mark is cleared and the new one drawn; passing -1 leaves no row
     * marked.
     */
    public void setSelctItem(int position) {
        selcted = position;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.filter_name);
            imageView = (ImageView) itemView.findViewById(R.id.filter_gou);
        }
    }
}
