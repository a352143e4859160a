/*
 * Binds video entries to poster cards showing a title, a state and a score, loading posters
 * through the given ImageLoader with shared display options. Each card's root layout carries its
 * position as a tag, which the click and focus handlers read to report which entry was chosen or
 * focused. The list lives in a static field, so every instance of this adapter and any other class
 * reading vodDatas share one list, and the latest constructor call or changData replaces it for
 * all of them.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.util.ArrayList;
import java.util.List;

public class VodtypeRecyleAdapter extends RecyclerView.Adapter<VodtypeRecyleAdapter.ViewHolder> {

    // 显示配置信息
    private DisplayImageOptions options;
    // 图片加载的核心类
    private ImageLoader imageLoader;

    /**
     * Static, so the constructor and setVideos overwrite the one list shared by all instances;
     * getItemCount and binding read whatever was stored last.
     */
    public static List<VodDataInfo> vodDatas;

    private AdapterView.OnItemClickListener listener;
    private OnItemSeletedListener onItemSeletedListener;

    public void setOnItemSeletedListener( OnItemSeletedListener onItemSeletedListener ){
        this.onItemSeletedListener = onItemSeletedListener;
    }

    public interface OnItemSeletedListener {
        void onItemSeleted(View view,int position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public VodtypeRecyleAdapter(Context context, List<VodDataInfo> vodDatas,ImageLoader pImageLoader) {
        // Writes the static field through this, replacing the list any earlier adapter was using.
        this.vodDatas = vodDatas;
        this.imageLoader = pImageLoader;
        // 初始化显示图片的配置
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_film_img)
                .showImageForEmptyUri(R.drawable.default_film_img)
                .showImageOnFail(R.drawable.default_film_img).resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();
    }

    public void changData(ArrayList<VodDataInfo> newVideos){
        // setVideos swaps the whole list, so every row is bound again.
        setVideos(newVideos);
        notifyDataSetChanged();
    }

    private void setVideos(ArrayList<VodDataInfo> newVideos) {
        // A null argument stores an empty list so later size and get calls have a list to work on.
        if (newVideos != null) {
            vodDatas = newVideos;
        } else {
            vodDatas = new ArrayList<>();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.mv_type_details_item, null);
        final ViewHolder holder = new ViewHolder(view);
        // Reuses AdapterView's click interface with no parent view and an id of 0; only the view
        // and the position from the tag carry information.
        holder.rootLayout.setOnClickListener((v)->{
            if (listener != null) {
                listener.onItemClick(null,v,(int)v.getTag(),0);
            }
        });
        holder.rootLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onItemSeletedListener != null){
                    // Only gaining focus is reported, so moving focus off a card sends nothing and
                    // the listener sees one call per newly focused card.
                    if (hasFocus){
                        onItemSeletedListener.onItemSeleted(v,(int)v.getTag());
                    }
                }

            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
            VodDataInfo vodData = vodDatas.get(position);
            imageLoader.displayImage(vodData.getPic(), holder.poster, options);

            holder.videoName.setText(vodData.getTitle());
            holder.state.setText(vodData.getState());
            // A missing or empty score shows two spaces on the alternate background, keeping the
            // badge the same shape; otherwise the score is followed by the same two spaces.
            if (vodData.getScore() == null || "".equals(vodData.getScore())) {
                holder.score.setText("  ");
                holder.score.setBackgroundResource(R.drawable.video_textbg_selectorsa);
            } else {
                holder.score.setText(vodData.getScore() + "  ");
                holder.score.setBackgroundResource(R.drawable.video_textbg_selectors);
            }
            // Set after the content so the click and focus handlers created in onCreateViewHolder
            // read this binding's position.
            holder.rootLayout.setTag(position);
    }

    @Override
    public int getItemCount() {
        return vodDatas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView poster;
        public TextView state;
        public TextView score;
        public TextView videoName;
        public FrameLayout rootLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.video_poster);
            state = (TextView) itemView.findViewById(R.id.video_state);
            score = (TextView) itemView.findViewById(R.id.video_score);
            videoName = (TextView) itemView.findViewById(R.id.video_name);
            rootLayout = (FrameLayout) itemView.findViewById(R.id.root_frame_layout);
        }
    }
}
