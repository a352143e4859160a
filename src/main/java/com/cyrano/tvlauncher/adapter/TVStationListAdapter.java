/*
 * Binds a list of channel entries to station rows in a RecyclerView, and marks one row as the
 * playing row by showing equalizer bars in place of its three-digit number. current_position is
 * shared by the click handler, itemClick and binding, and a change to it redraws only the old row
 * and the new row. setOnInBorderKeyEvent stores a left or right focus move in mDirection, and the
 * next bind of an unfocused row uses it up to choose white or blue colours. Program text and
 * favourite state come from optional callbacks on every bind, so they stay unset or hidden until
 * those listeners are given.
 */
package com.cyrano.tvlauncher.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.view.EqualizerBarView;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView适配器
 */
public class TVStationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** 数据源集合 */
    private ArrayList<VodDataInfo> data = new ArrayList<>();
    /** 当前选中的Item位置 */
    public int current_position = -1;
    /** 是否在播放列表位置 */
    public boolean isPlayingPosition = false;
    /** 列表焦点是否发生变化 */
    public boolean onFocusChange = false;
    /** 按压键盘方向 */
    private int mDirection = -1;
    /** 点击事件 */
    public OnItemClickListener onItemClickListener;
    /** 当前节目回调接口 */
    public OnCurrentProgramListener onCurrentProgramListener;
    /** 长按事件 */
    public OnItemLongClickListener onItemLongClickListener;
    /** 是否收藏事件 */
    public OnIsFavoriteQueryListener onIsFavoriteQueryListener;
    /**
     * 为Item设置点击事件
     *
     * @param onItemClickListener 点击事件
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    /**
     * 设置当前节目查询回调
     *
     * @param listener 回调接口
     */
    public void setOnCurrentProgramListener(OnCurrentProgramListener listener) {
        this.onCurrentProgramListener = listener;
    }
    /**
     * 为Item设置长按事件
     *
     * @param onItemLongClickListener 长按事件
     */
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
    /**
     * 设置是否收藏查询回调
     *
     * @param listener 回调接口
     */
    public void setOnIsFavoriteQueryListener(OnIsFavoriteQueryListener listener) {
        this.onIsFavoriteQueryListener = listener;
    }
    /**
     * 设置数据源
     *
     * @param data 数据源集合
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<VodDataInfo> data,boolean currentProgram ) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list are not seen until setData runs again. A null list just leaves the adapter empty.
        Log.d("SourceListAdapter", "setData: currentProgram=" + currentProgram + ", current_position=" + current_position);
        this.data.clear();
        if(data!=null) {
            this.data.addAll(data);
        }
        // The playing marker is kept only when the caller passes currentProgram as true. Otherwise
        // -1 clears it, so an index from the old list cannot mark a row of the new one.
        if(!currentProgram)
            this.current_position = -1;
        notifyDataSetChanged();
    }

    public int getDataCount(){
        return data.size();
    }

    /**
     * Returns an empty string instead of throwing when id is outside 0..size-1. For example, id 5
     * on a 5-item list gives "".
     */
    public String getDataTitle(int id){
        if(id >= 0 && id < data.size()){
            return data.get(id).getTitle();
        }
        return "";
    }

    /**
     * Uses the same bounds check as getDataTitle, so an out-of-range id gives "" and not an
     * exception.
     */
    public String getDataNextlink(int id){
        if(id >= 0 && id < data.size()){
            return data.get(id).getNextlink();
        }
        return "";
    }
    /**
     * 创建Holder，并为Item设置点击和长按事件
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click and long-click handlers are attached once per holder, not on each bind. They
        // read the holder's adapter position when the event fires, so they do not keep a position
        // that has gone stale after recycling.
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_station, parent, false));
        viewHolder.itemView.setOnClickListener(v -> {
            // NO_POSITION means the holder is no longer tied to a data item, so the
            // click is ignored. When no listener is set, a click also leaves the selection
            // unchanged.
            if (onItemClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The selection moves before the listener runs, so the listener already sees the
                // new current_position. Rows are redrawn only when it changed; for example, a move
                // from 3 to 7 refreshes rows 3 and 7.
                int last_position = current_position;
                current_position = viewHolder.getAdapterPosition();
                onItemClickListener.onItemClick(v, data.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition());
                if (last_position != current_position) {
                    notifyItemChanged(last_position);
                    notifyItemChanged(current_position);
                }
            }
        });
        // Returning true consumes the long press, so no click follows it. Without a listener the
        // method returns false and the press goes on to normal handling.
        viewHolder.itemView.setOnLongClickListener(v -> {
            if (onItemLongClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                onItemLongClickListener.onItemLongClick(v, data.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition());
                return true;
            }
            return false;
        });
        return viewHolder;
    }
    /**
     * 绑定Item数据
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        VodDataInfo station = data.get(position);
        // The channel number is zero-padded to three digits, so 7 shows as 007 and 1234 stays
        // 1234.
        viewHolder.textViewPosition.setText(String.format("%03d", station.getNumber()));

        // The playing row hides its number with INVISIBLE, which keeps the space, and runs the
        // bars. Every other row restores its number styling and stops the bars. This is needed
        // because a recycled holder may still carry the playing state from another position.
        if (current_position == position) {
            viewHolder.textViewPosition.setVisibility(View.INVISIBLE);
            viewHolder.iv_playing.setVisibility(View.VISIBLE);
            viewHolder.iv_playing.setBarColor(Color.parseColor("#ffffff"));
            viewHolder.iv_playing.start();
        } else {
            viewHolder.textViewPosition.setBackgroundResource(R.drawable.position_bg_border);
            viewHolder.textViewPosition.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.textView.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.textViewProgram.setTextColor(Color.parseColor("#B3ffffff"));
            viewHolder.textViewPosition.setVisibility(View.VISIBLE);
            viewHolder.iv_playing.setVisibility(View.GONE);
            viewHolder.iv_playing.stop();
        }
        // Focus styling runs after the playing branch and replaces its colours, so a focused row
        // is always white.
        if (holder.itemView.hasFocus()) {
            viewHolder.textViewPosition.setBackgroundResource(R.drawable.position_bg_border);
            viewHolder.textViewPosition.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.textView.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.textViewProgram.setTextColor(Color.parseColor("#B3ffffff"));
            viewHolder.iv_playing.setBarColor(Color.parseColor("#ffffff"));
        } else {
            // mDirection is a one-shot flag. The first unfocused row bound after
            // setOnInBorderKeyEvent resets it to -1, so only that one bind gets the left (white)
            // or right (blue) styling. Any other unfocused bind keeps the colours set by the
            // branch above.
            if (mDirection == View.FOCUS_LEFT) {
                mDirection = -1;
                viewHolder.textViewPosition.setBackgroundResource(R.drawable.position_bg_border);
                viewHolder.textViewPosition.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.textView.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.textViewProgram.setTextColor(Color.parseColor("#B3ffffff"));
                viewHolder.iv_playing.setBarColor(Color.parseColor("#ffffff"));
            } else if (mDirection == View.FOCUS_RIGHT) {
                mDirection = -1;
                viewHolder.textViewPosition.setBackgroundResource(R.drawable.position_bg_border_blue);
                viewHolder.textViewPosition.setTextColor(Color.parseColor("#1ea5fa"));
                viewHolder.textView.setTextColor(Color.parseColor("#1ea5fa"));
                viewHolder.textViewProgram.setTextColor(Color.parseColor("#1ea5fa"));
                viewHolder.iv_playing.setBarColor(Color.parseColor("#1ea5fa"));
            }
        }
        viewHolder.textView.setText(station.getTitle());

        // 设置当前节目
        if (onCurrentProgramListener != null) {
            // The program is looked up by the item's state value on every bind. Without a
            // listener, the text view keeps whatever text the recycled holder already had.
            String program = onCurrentProgramListener.getCurrentProgram(station.getState());
            viewHolder.textViewProgram.setText(program);
        }

        // 设置收藏状态
        boolean isFavorite = false;
        if (onIsFavoriteQueryListener != null) {
            // Favourites are looked up by the item title. A missing listener counts as not
            // favourite, and INVISIBLE keeps the icon's space so the row layout does not shift.
            isFavorite = onIsFavoriteQueryListener.isFavorite(station.getTitle());
        }
        viewHolder.ivFavorite.setSelected(isFavorite);
        viewHolder.ivFavorite.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);

    }
    /**
     * 数据源长度
     */
    @Override
    public int getItemCount() {
        return data.size();
    }
    /**
     * 通过position获取item点
     */
    public VodDataInfo getItem(int position) {
        // Returns null for a position outside the list, so callers must check the result.
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    /**
     * Moves the playing marker the same way a click does, but does not call onItemClickListener.
     * Rows are redrawn only when the position actually changes.
     */
    public void itemClick(View itemView, int position) {
        int last_position = current_position;
        current_position = position;
        if (last_position != position) {
            notifyItemChanged(last_position);
            notifyItemChanged(current_position);
        }
    }

    /**
     * Stores a left or right direction for the next bind, then redraws the row at position so
     * onBindViewHolder applies it. A right move also records whether that row is the playing one.
     * Any other direction only triggers the redraw.
     */
    public void setOnInBorderKeyEvent(int direction, View itemView, int position) {
        if (direction == View.FOCUS_LEFT) {
            mDirection = View.FOCUS_LEFT;
        } else if (direction == View.FOCUS_RIGHT) {
            mDirection = View.FOCUS_RIGHT;
            isPlayingPosition = (position == current_position);
        }
        notifyItemChanged(position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, VodDataInfo data, int position);
    }

    public interface OnCurrentProgramListener {
        /**
         * 根据 state 查询当前正在播放的节目
         *
         * @param state 频道的 state
         * @return 当前节目名称
         */
        String getCurrentProgram(String state);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, VodDataInfo data, int position);
    }

    public interface OnIsFavoriteQueryListener {
        /**
         * The argument passed here is the item title, taken from onBindViewHolder.
         */
        boolean isFavorite(String title);
    }


    /**
     * 自定义ViewHolder
     * 里面的成员变量根据自己的条目view去初始化
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        //节目名称
        public TextView textViewProgram;
        public TextView textViewPosition;
        public ImageView ivFavorite;
        public EqualizerBarView iv_playing;

        public ViewHolder(View itemView) {
            // Each view is looked up once per holder so that binding only sets values. The ids
            // must exist in item_station, or the fields are null and binding fails.
            super(itemView);
            textView = itemView.findViewById(R.id.lv_text);
            textViewProgram = itemView.findViewById(R.id.lv_text_program);
            textViewPosition = itemView.findViewById(R.id.tv_position);
            ivFavorite = itemView.findViewById(R.id.iv_favorite);
            iv_playing = itemView.findViewById(R.id.iv_playing);
        }
    }

}
