/*
 * Full-screen live-TV player that builds category tabs and channel lists from the TVData cache,
 * picks a start channel, fetches that channel's detail, decrypts and parses its playback lines,
 * checks membership, resolves the stream address and plays it in IjkVideoView. Playback errors
 * fail over through the remaining lines, and after that a 15-second countdown moves to the next
 * channel. Remote keys, touch, typed channel numbers and local voice-search broadcasts drive
 * overlays for the channel list (with province and program-guide columns), a settings panel and an
 * info bar. Fields such as playingStation, playingType, playingPositionInType and currentTabFirst
 * tie these paths together, and onCreate runs initView before initData because startup reads the
 * tab adapter.
 */
package com.cyrano.tvlauncher.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager;
import com.cyrano.tvlauncher.Api;
import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.SettingsMainAdapter;
import com.cyrano.tvlauncher.adapter.SettingsSubAdapter;
import com.cyrano.tvlauncher.adapter.TVDateAdapter;
import com.cyrano.tvlauncher.adapter.TVDateProgramAdapter;
import com.cyrano.tvlauncher.adapter.TVStationListAdapter;
import com.cyrano.tvlauncher.adapter.TVTabAdapter;
import com.cyrano.tvlauncher.dao.TVStationDao;
import com.cyrano.tvlauncher.dao.bean.PlayerSource;
import com.cyrano.tvlauncher.dao.bean.TVSCollect;
import com.cyrano.tvlauncher.dao.bean.TypeTitleBear;
import com.cyrano.tvlauncher.tv2.NetModel;
import com.cyrano.tvlauncher.tv2.TVData;
import com.cyrano.tvlauncher.tv2.TVProgramBean;
import com.cyrano.tvlauncher.tvlive.network.ThreadPoolManager;
import com.cyrano.tvlauncher.utils.AIOpenUtils;
import com.cyrano.tvlauncher.utils.Constant;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.view.AIOpenService;
import com.cyrano.tvlauncher.view.GifImageView;
import com.cyrano.tvlauncher.view.PlayerProgressBar;
import com.cyrano.tvlauncher.view.VodExitConfirmDialog;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.domain.StationDateBean;
import com.cyrano.tvlauncher.vod.domain.VideoDetailInfo;
import com.cyrano.tvlauncher.vod.domain.VideoList;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;
import com.cyrano.tvlauncher.vod.domain.VodUrl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 点播电视直播播放界面（Activity）
 * 负责处理视频播放、分类选择、电视台列表、电视节目单查看等功能
 */
public class VodTVLivePlayActivity extends Activity implements TVStationListAdapter.OnCurrentProgramListener {
    private static final SimpleDateFormat TIME_PART_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    /**
     * Shared formatter for the yyyy-MM-dd day key that getCurrentProgramBean rebuilds on every
     * call, so its idea of today follows the clock rather than the moment the activity was
     * created.
     */
    private static final SimpleDateFormat DAY_KEY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    //区分日志标签
    private final String TAG = VodTVLivePlayActivity.class.getSimpleName();
    //网络请求超时时间
    private final long TIMEOUT_MS = 5000;
    //上下文对象
    private Context context;
    //视频播放组件
    private IjkVideoView i_video_view;
    //自动切台倒计时秒数
    private TextView tv_next_time;
    //错误提示布局
    private ConstraintLayout layout_error;
    //播放错误的电视台名称
    private TextView tv_error_station;
    //CountDownTimer
    private CountDownTimer mCountDownTimer;
    //播放失败处理（播放器出错或解析播放地址失败）
    private IMediaPlayer.OnErrorListener playErrorListener;
    //切换分类
    private FrameLayout flTab;
    /**
     * Container of the province column shown for the difangtai tab; showProvince and hideProvince
     * toggle it and swap its background.
     */
    private FrameLayout flProvince;
    //分类列表
    private TvRecyclerView rvTab;
    //地方台省份列表
    private TvRecyclerView rvProvince;
    //电视台列表
    private TvRecyclerView rvStation;
    //电视台列表布局
    private LinearLayout ll_video_source_list;
    //收藏栏提示
    private TextView tv_collection_tip;
    /**
     * Divider shown together with tv_collection_tip, only while the favorite tab is displayed.
     */
    private View view_collection_divider;
    //电视源列表
    private LinearLayout ll_video_source;
    //日期列表
    private TvRecyclerView rvDate;
    /**
     * Container of the date column; the left-arrow handler and toggleFavorite check its visibility
     * to tell whether the program-guide panel is open.
     */
    private FrameLayout flDate;
    //电视节目历史列表
    private TvRecyclerView rvDateProgram;
    //上一栏箭头（返回切换分类或小日期列表）
    private ImageView ivSourceLeft;
    /**
     * Right arrow that opens the date panel; it is hidden while that panel is open, and
     * hideDatePanel shows it again.
     */
    private ImageView ivSourceRight;
    /**
     * Adapter for the province column, filled from TVData.getDifangTabData minus blocked names.
     * processDetail reads its current_position to save the province of a difangtai channel as last
     * watched.
     */
    private TVTabAdapter provinceTabAdapter;
    //电视台列表适配器
    private TVStationListAdapter stationListAdapter;
    //分类列表适配器
    private TVTabAdapter tvTabAdapter;
    //日期列表适配器
    private TVDateAdapter dateListAdapter;
    //节目列表适配器
    private TVDateProgramAdapter dateProgramListAdapter;

    /**
     * Preferences file named cyrano that holds the settings this screen remembers: aspect_ratio,
     * start_channel, the last_watched nextlink/type/province, selected_province,
     * blocked_categories and last_selected_line, plus the account fields and the Message text.
     * onCreate assigns it before initView, which already reads it.
     */
    private SharedPreferences sp;

    //播放进度条
    private PlayerProgressBar progressBar;

    // ===== 顶部台标信息栏 =====
    private ConstraintLayout ll_tv_info_bar;          // 信息栏根布局
    private TextView tv_current_position;    // 频道号
    private TextView tv_current_station;     // 电视台名称
    private TextView tv_current_program;   // 当前节目
    private TextView tv_next_program;      // 下一个节目
    private FrameLayout ll_top_right;              // 右上角容器（网速行）
    private GifImageView iv_loading_gif;     // 动图 loading
    private TextView tv_station_name_top;    // 右上角电视台名称
    private TextView tv_net_speed;           // 网速显示
    /**
     * Overlay that echoes the digits typed for channel-number entry until commitChannelNumber
     * hides it.
     */
    private TextView input_number;

    //网速
    private long lastRxByte = 0;       // 上次累计流量
    private long lastSpeedTime = 0;    // 上次计算时间
    private long speed = 0;            // 计算出的网速（KB/s）

    /**
     * Text shown before the first speed sample; speedRunnable overwrites it and posts message 1 to
     * display it.
     */
    private String speedText = "10" + "Kb/s";

    // ===== 设置面板 =====
    private VodExitConfirmDialog exitConfirmDialog;
    private LinearLayout ll_settings_panel;
    private TvRecyclerView rv_settings_main;   // 一级菜单
    private TvRecyclerView rv_settings_sub;    // 二级菜单
    private SettingsMainAdapter settingsMainAdapter;
    private SettingsSubAdapter settingsSubAdapter;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    // 详情返回的各线路视频列表
    public VideoList videos = null;
    /**
     * Network helper obtained in initData; every request in this class goes through it, and onStop
     * and onDestroy cancel all of them.
     */
    private NetModel netModel;
    /**
     * Id of the last detail loaded, set in processDetail's success path and only logged in
     * onResume.
     */
    private String videoId;
    //设置播放超时时间
    private int Timeout = 25;
    private boolean isFirstIn = true;
    private VodDao dao;
    /**
     * Favorite-channel store. It is queried on every favorite toggle and cache rebuild, and the
     * channel name is the matching key.
     */
    private TVStationDao tvStationDao;  // 直接读数据库查收藏
    private boolean isDatePanelVisible = false;
    // ===== 收藏功能 =====
    private HashSet<String> favoriteTitleCache = new HashSet<>();
    // 网速监控
    private Handler mSpeedHandler;
    /**
     * Measures download speed once per second after onResume posts it, and re-posts itself until
     * onPause or onDestroy removes it from mSpeedHandler. mSpeedHandler also carries message 2
     * (hide the info bar) and the channel-number commit timer.
     */
    private Runnable speedRunnable;
    /**
     * Hides the top-right speed box; showTvInfoBar re-posts it so the box closes 5 seconds after
     * the last show.
     */
    private final Runnable hideSpeedRunnable = () -> ll_top_right.setVisibility(View.GONE);

    // ===== 设置面板状态 =====
    private boolean isSettingsPanelVisible = false;
    /**
     * Posted on rv_settings_main with a 5-second delay and re-posted on every key-up or touch, so
     * the panel closes after 5 idle seconds.
     */
    private final Runnable settingsPanelRunnable = this::hideSettingsPanel;

    /**
     * Main-menu row last selected; showSettingsPanel restores it, and the sub-menu click handler
     * reads its type.
     */
    private int currentSettingsMainPos = 0;
    /**
     * Tracks whether D-pad focus is meant to be in the sub-menu; dispatchKeyEvent flips it on
     * right and left presses while the panel is open.
     */
    private boolean isSettingsFocusOnSub = false;

    // ===== 收藏 Tab 的频道列表 =====
    private List<VodDataInfo> favoriteStationList = new ArrayList<>();

    // 是否需要切回第一条（回退播放到同分类第1条）
    private boolean pendingFallbackFirstOfTab = false;
    // 启动策略：保存用户选择的 nextlink，列表加载后直接播放
    private String pendingStartupNextlink = null;
    // 启动策略：列表未加载时，加载后再 fallback favorite
    private boolean pendingStartupAfterList = false;
    //各分类的频道缓存
    private Map<String, List<VodDataInfo>> categoryChannelCache = TVData.getVodDataInfoMap();

    //当前线路的视频地址列表
    private ArrayList<VodUrl> vodUrls = new ArrayList<>();
    //记忆源
    private HashMap<String, ArrayList<VodUrl>> xianLuMap = new HashMap<>();
    /**
     * Queue of line names used for error failover. It is refilled from xianLuMap's keys (line
     * display name to URL list) after every detail load and shortened by one on each findNextLine
     * call, so each line is tried at most once per channel load.
     */
    private List<String> lineNames = new ArrayList<>();
    /**当前播放频道所属分类标识 */
    private String playingType;

    /**
     * Base address for resolving play URLs; fetchPlayUrl sends Client + /?url= + the line URL. The
     * stored value is decrypted with Rc4 and Constant.numberkey when the activity object is
     * constructed.
     */
    private String Client = Rc4.decry_RC4(SharePreferenceDataUtil
            .getSharedStringData(null, "Client", ""), Constant.numberkey);
    private String BASE_HOST = Rc4.decry_RC4(SharePreferenceDataUtil
            .getSharedStringData(VodTVLivePlayActivity.this, "HOST", ""), Constant.numberkey);
    /**
     * Base address of the detail API used by processDetail, decrypted the same way at
     * construction.
     */
    private String pgUrl = Rc4.decry_RC4(SharePreferenceDataUtil
            .getSharedStringData(VodTVLivePlayActivity.this, "pgUrl", ""), Constant.numberkey);

    /**
     * Decrypted player-source JSON from the last detail response, kept for logging and parsing.
     */
    private String playerSourceJson;
    /**
     * type_en of the tab shown in the channel list. It can differ from playingType when the user
     * browses without playing. It starts empty, so the first rvTabSelected always counts as a new
     * tab.
     */
    private String currentTabFirst = "";
    /**
     * Province of the playing channel, used to look up the difangtai channel list when zapping. It
     * is restored from last_watched_province at startup.
     */
    private String currentPlayingProvince = "";
    /**
     * Province whose channels the list currently shows; isPlayingTab compares it with
     * currentPlayingProvince.
     */
    private String currentProvince = "";

    // 5 秒无操作自动隐藏电视台列表
    private final Runnable sourceHideRunnable = () -> {
        // Runs 5 seconds after the last key-up or touch while the list is open. The favorite tip
        // stays visible on the favorite tab, and the date and province columns are closed as well.
        ll_video_source.setVisibility(View.GONE);
        if (!currentTabFirst.equals("favorite")) {
            tv_collection_tip.setVisibility(View.GONE);
            view_collection_divider.setVisibility(View.GONE);
        }
        hideDatePanel();
        hideProvince();
    };

    /**
     * All tabs including blocked ones, in TVData order. The block menu and getPlayingCategoryName
     * read this list, while tvTabAdapter only receives the filtered copy.
     */
    private List<TypeTitleBear> categoryTabData = new ArrayList<>();

    // ===== 分类模型 =====
    private Set<String> blockedCategorySet = new HashSet<>();

    //当前播放线路名称
    private String currentLineName = "";
    //当前频道在其分类列表中的位置（快捷切换用）
    private int playingPositionInType = -1;
    //当前是否为收藏 Tab
    private boolean isFavoriteTab = false;
    /**
     * Channel now playing or being switched to. When no list entry matches, it can be a bare
     * VodDataInfo built from the detail title.
     */
    private VodDataInfo playingStation;

    //当前电视台按日期分组的节目单
    private Map<String, List<TVProgramBean>> currentStationProgramsByDate;
    /**
     * Today's key, computed once when the activity object is created, so it keeps that day for the
     * activity's lifetime; buildDateListForCurrent and doScrollDateAndPrograms compare against it.
     */
    String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    /**
     * The MM-dd label format and the EEE weekday format, used with dayKeyFormat to label dates in
     * buildDateListForCurrent.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
    SimpleDateFormat weekFormat = new SimpleDateFormat("EEE", Locale.CHINA);
    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Records the playing channel together with its category and its index in that category's
     * list. A null type keeps the previous playingType, so callers can update only the channel and
     * index.
     */
    private void setPlayingStation(VodDataInfo vod, String type, int index) {
        this.playingStation = vod;
        // type 为 null 时保留原有 playingType
        this.playingType = type != null ? type : this.playingType;
        playingPositionInType = index;
    }
    /**
     * Negative indexes, such as -1 from a failed title lookup, collapse to the unknown marker, so
     * zapping from an unknown position starts from -1.
     */
    private void setPlayingPositionInType(int index) {
        if (index < 0) {
            markPlayingPositionUnknown();
            return;
        }
        playingPositionInType = index;
    }

    /**
     * With -1 stored, switchToNextStation computes (-1 + 1) % count = 0 and plays the first
     * channel.
     */
    private void markPlayingPositionUnknown() {
        playingPositionInType = -1;
    }

    /**
     * Digits typed on the remote, committed after three digits or after 2 idle seconds.
     */
    private StringBuilder channelNumberBuffer = new StringBuilder();
    /**
     * Order matters here. sp must be set before initView, because initSettingsPanel reads blocked
     * categories from it. initView must create tvTabAdapter before initData, whose Category step
     * resolves the startup channel through that adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate.....");
        setContentView(R.layout.vod_play_tv_live);
        context = VodTVLivePlayActivity.this;
        dao = new VodDao(VodTVLivePlayActivity.this);
        tvStationDao = TVStationDao.getInstance(this);
        // The favorite title cache is filled before the adapters exist, so the first list render
        // already shows favorite marks.
        loadFavoriteCache();  // 启动时查一次库
        sp = getSharedPreferences("cyrano",MODE_PRIVATE);
        initView();
        initData();
        initAiService();
        initReceiver();
    }

    /**
     * Receives voice-search keywords from AIOpenService through LocalBroadcastManager, so only
     * broadcasts sent inside this app arrive. A non-empty trimmed keyword starts a title search
     * across all cached channels.
     */
    class AIOpenSearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && AIOpenUtils.ACTION_SEARCH.equals(intent.getAction())) {
                String keyword = intent.getStringExtra("keyword");
                Log.d(TAG, "Received AIOpenService keyword: " + (keyword != null ? keyword.trim() : null));

                if(!TextUtils.isEmpty(keyword)) {
                    commitChannelByKeyword(keyword.trim());
                }
            }
        }
    }
    /**
     * Kept so onDestroy can unregister the exact receiver that initReceiver registered.
     */
    private AIOpenSearchReceiver aIOpenSearchReceiver;
    /**
     * Started from onCreate. Only the receiver is released in onDestroy; this activity does not
     * stop the service.
     */
    private void initAiService() {
        Intent intent = new Intent(this, AIOpenService.class);
        startService(intent);
    }

    /**
     * Registers for AIOpenUtils.ACTION_SEARCH only; onDestroy unregisters it.
     */
    private void initReceiver() {
        final IntentFilter inF = new IntentFilter();
        inF.addAction(AIOpenUtils.ACTION_SEARCH);

        aIOpenSearchReceiver = new AIOpenSearchReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(aIOpenSearchReceiver, inF);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart.....");
    }

    /**
     * Resumes playback and restarts the 1-second speed sampler with a fresh byte and time
     * baseline, so the first sample after a pause does not cover the paused interval.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, " onResume()获取的videoId=" + videoId);
        super.onResume();
        if (i_video_view != null) {
            i_video_view.start();
        }
        if (mSpeedHandler != null && speedRunnable != null) {
            mSpeedHandler.removeCallbacks(speedRunnable);
            lastRxByte = TrafficStats.getTotalRxBytes();
            lastSpeedTime = System.currentTimeMillis();
            mSpeedHandler.postDelayed(speedRunnable, 1000);
        }
        // The loading animation is stopped in onPause and restarted here.
        if (iv_loading_gif != null) {
            iv_loading_gif.start();
        }
    }

    /**
     * loadBlockedCategories already ran in initSettingsPanel. It clears the set first, so this
     * second call just reloads the same preference before Category filters the tabs.
     */
    private void initData() {
        netModel = NetModel.getInstance(this);
        loadBlockedCategories();
        Category();
    }

    /**
     * 播放器准备完成时应用已保存的画面比例
     */
    private void loadSavedSettings() {

        // -1 means no ratio was ever chosen, which leaves the player's own layout; 0 to 3 map to
        // the scale types in selectScales.
        int savedAspectRatio = sp.getInt("aspect_ratio", -1);
        if (savedAspectRatio >= 0) {
            selectScales(savedAspectRatio);
        }
    }

    /**
     * 启动策略：根据「启动频道」设置（sp 的 start_channel）决定起始频道：
     *   0(推荐频道) — 调 getRecommend() 走网络拿推荐频道
     *   1(收藏频道) — 收藏不为空取按收藏顺序第一个频道；为空或分类被屏蔽则找第一个有频道的 tab
     *   其它(上次观看等) — 切到上次观看的 tab 并播放上次的 nextlink；无记录或分类被屏蔽则找第一个有频道的 tab
     */
    private void resolveStartupSource() {
        // Values come from the settings menu: 0 means recommend, 1 means favorites, and anything
        // else uses the last-watched record.
        int startupOpt = sp.getInt("start_channel", 0);  // 默认 0=推荐频道
        String lastNextlink = sp.getString("last_watched_nextlink", "");
        String lastType = sp.getString("last_watched_type", "");
        String lastProvince = sp.getString("last_watched_province", "");
        // Seeding this lets a last-watched difangtai channel find its province list for zapping
        // and list sync.
        this.currentPlayingProvince = lastProvince;

        Log.d(TAG, "resolveStartupSource: startupOpt=" + startupOpt
                + ", lastType=" + lastType
                + ", hasLast=" + !lastNextlink.isEmpty());

        switch (startupOpt) {
            case 0:
                // ── A) 推荐频道：走网络接口拿推荐频道
                Log.d(TAG, "启动策略: 推荐频道 → getRecommend()");
                getRecommend();
                break;

            case 1:
                // ── B) 收藏频道 ────────────────────────
                if (!isTypeVisible("favorite")) {
                    Log.d(TAG, "启动策略: 收藏频道 分类被屏蔽 → 找第一个有频道的 tab");
                    playFirstAvailableTabWithChannels();
                } else {
                    // preloadFavoriteTab filled this cache just before startup runs, sorted newest
                    // first, so index 0 is the most recently added favorite.
                    List<VodDataInfo> favList = categoryChannelCache.get("favorite");
                    if (favList != null && !favList.isEmpty()) {
                        Log.d(TAG, "启动策略: 收藏频道 → 按收藏顺序播放第一条: " + favList.get(0).getTitle());
                        // The tab switch fills the list synchronously. processDetail plays the
                        // channel, and its callback then matches the channel back to the list by
                        // nextlink.
                        switchTabForStartup("favorite", null);
                        processDetail(favList.get(0).getNextlink());
                    } else {
                        Log.d(TAG, "启动策略: 收藏频道 收藏为空 → 找第一个有频道的 tab");
                        playFirstAvailableTabWithChannels();
                    }
                }
                break;

            case 2:
            default:
                // ── C) 上次观看 ────────────────────────
                if (lastNextlink.isEmpty()) {
                    Log.d(TAG, "启动策略: 上次观看 无记录 → 找第一个有频道的 tab");
                    playFirstAvailableTabWithChannels();
                    break;
                }
                // The last tab must still appear in the filtered tab list; a blocked or removed
                // category takes the fallback.
                if (!isTypeVisible(lastType)) {
                    Log.d(TAG, "启动策略: 上次观看 分类被屏蔽(lastType=" + lastType + ") → 找第一个有频道的 tab");
                    playFirstAvailableTabWithChannels();
                    break;
                }
                Log.d(TAG, "启动策略: 上次观看 → 切到 tab=" + lastType + " 播放 lastNextlink=" + lastNextlink);
                // Passing null stops processList from also playing the link, because processDetail
                // is called directly on the next line.
                switchTabForStartup(lastType, null);
                processDetail(lastNextlink);
                break;
        }
    }

    /** 判断分类 key 是否在分类列表中可见（未被屏蔽） */
    private boolean isTypeVisible(String type) {
        // Checks the filtered adapter contents, so a blocked category, a null key and an empty key
        // all count as invisible.
        if (type == null || type.isEmpty()) return false;
        // 在 TVTabAdapter 中查找（屏蔽过滤后）
        for (int i = 0; i < tvTabAdapter.getItemCount(); i++) {
            TypeTitleBear t = tvTabAdapter.getItem(i);
            if (t != null && type.equals(t.getType_en())) return true;
        }
        return false;
    }

    /** 按 Tab 顺序遍历，找到第一个缓存非空的 tab，
     *  设置 pendingFallbackFirstOfTab 并切 Tab 播放第一条。 */
    private void playFirstAvailableTabWithChannels() {
        Log.d(TAG, "playFirstAvailableTabWithChannels: start");
        // Walks the tabs in displayed order, so blocked tabs are never picked; the first tab with
        // a non-empty cached list wins.
        for (int i = 0; i < tvTabAdapter.getItemCount(); i++) {
            TypeTitleBear t = tvTabAdapter.getItem(i);
            if (t == null) continue;
            String type = t.getType_en();
            List<VodDataInfo> cached = categoryChannelCache.get(type);
            if (cached == null || cached.isEmpty()) continue;
            Log.d(TAG, "playFirstAvailableTabWithChannels: 找到非空 tab type=" + type + " size=" + cached.size());
            // Set before switching because processList consumes it synchronously and plays index 0
            // of the list it has just applied.
            pendingFallbackFirstOfTab = true;
            switchTabForStartup(type, null);
            return;
        }
        // 所有可见 Tab 都没有频道，回退到网络推荐
        Log.w(TAG, "playFirstAvailableTabWithChannels: 所有可见 Tab 都没有频道，回退到 getRecommend()");
        // Only when no visible tab has any channels does startup fall back to the network
        // recommendation.
        getRecommend();
    }

    /**
     * 切换到指定 tab 并加载频道列表
     * @param nextlink 非 null 时由 processList 末尾直接播放此 nextlink
     */
    private void switchTabForStartup(String type, String nextlink) {
        // 把 nextlink 临时存起来，processList 完成后 processDetail 会用到
        pendingStartupNextlink = nextlink;
        // Also sets the shown tab, so processDetail records this type as last watched.
        currentTabFirst = type;
        isFavoriteTab = "favorite".equals(type);
        syncTabHighlight(type);
        // 不覆盖已有的 playingType
        if (playingType == null) {
            // Only filled when empty, so a type set earlier, such as recommend, survives the tab
            // switch.
            playingType = type;
        }
        processList(type);
    }

    /** 只更新 TabAdapter 高亮，不触发 tab 切换逻辑 */
    private void syncTabHighlight(String type) {
        // Moves both the focus and click markers to the matching tab without calling
        // rvTabSelected, so no list reload or panel change happens. An absent type leaves the
        // highlight unchanged.
        for (int i = 0; i < tvTabAdapter.getItemCount(); i++) {
            TypeTitleBear t = tvTabAdapter.getItem(i);
            if (t != null && type.equals(t.getType_en())) {
                tvTabAdapter.current_position = i;
                tvTabAdapter.click_position = i;
                tvTabAdapter.notifyDataSetChanged();
                rvTab.scrollToPosition(i);
                return;
            }
        }
    }

    private void getRecommend() {

        // Asks the server for a recommended channel. A null result and a request error both fall
        // back to the first tab with channels.
        netModel.getRecommend(new NetModel.Callback<VodDataInfo>() {
            @Override
            public void onSuccess(VodDataInfo vod) {
                if (vod == null) {
                    Log.d(TAG, "启动策略: 推荐频道 推荐为空 → 找第一个有频道的 tab");
                    // 回调在网络线程：切回主线程更新列表
                    runOnUiThread(() -> playFirstAvailableTabWithChannels());
                    return;
                }
                // Index -1 because the recommended channel has no position in any list.
                // applyStationData and syncStationListFocus later match it by title when its tab
                // is shown.
                setPlayingStation(vod, "recommend", -1);
                processDetail(vod.getNextlink());
            }

            @Override
            public void onError(NetModel.VolleyErrorInfo errorInfo) {
                Log.w(TAG, "getRecommend onError: " + errorInfo.message);
                runOnUiThread(() -> playFirstAvailableTabWithChannels());
            }
        });
    }

    /** 在当前已加载的 tab stationListAdapter 列表中查找收藏电视台，命中则播放；否则切换到第一个有频道的 tab */
    private void fallbackToFavoriteOrFirst() {
        // Matching runs against adapter rows, so the list must already be filled. If it is empty,
        // this defers by setting the flag that processList or loadFavoriteFromCache checks after
        // filling the list.
        if (stationListAdapter == null || stationListAdapter.getDataCount() == 0) {
            // 列表未加载完成，等待 processList 回调重试
            pendingStartupAfterList = true;
            return;
        }
        // 优先按收藏顺序找第一个在当前 tab 列表里命中的
        List<TVSCollect> favDb = tvStationDao.queryAllTvsi();
        // The outer loop follows the database order of favorites and the inner loop scans the
        // list. The result is the first favorite present in the current tab, not the first row of
        // the list.
        if (favDb != null) {
            for (TVSCollect sc : favDb) {
                for (int i = 0; i < stationListAdapter.getDataCount(); i++) {
                    if (sc.getChannelname() != null
                            && sc.getChannelname().equals(stationListAdapter.getDataTitle(i))) {
                        Log.d(TAG, "启动策略: 收藏频道 " + sc.getChannelname());
                        processDetail(stationListAdapter.getDataNextlink(i));
                        return;
                    }
                }
            }
        }
        // 当前 tab 也没有→ 再检查其它非空 tab
        Log.d(TAG, "启动策略: 兜底 当前 tab " + currentTabFirst + " 收藏无匹配，找下一个有频道的 tab");
        playFirstAvailableTabWithChannels();
    }

    /**
     * 初始化视图组件
     */
    private void initView() {
        //绑定布局组件的id
        i_video_view = (IjkVideoView) findViewById(R.id.i_video_view);

        tv_next_time = (TextView) findViewById(R.id.tv_next_time);
        layout_error = (ConstraintLayout) findViewById(R.id.layout_error);
        tv_error_station = (TextView) findViewById(R.id.tv_error_station);

        //分类列表
        flTab = (FrameLayout) findViewById(R.id.fl_video_source);
        flProvince = (FrameLayout) findViewById(R.id.fl_province);
        rvTab = (TvRecyclerView) findViewById(R.id.rv_video_source);
        rvProvince = (TvRecyclerView) findViewById(R.id.rv_province);
        //电视台列表
        rvStation = (TvRecyclerView) findViewById(R.id.rv_video_source_list);
        ll_video_source_list = (LinearLayout) findViewById(R.id.ll_video_source_list);
        tv_collection_tip = (TextView) findViewById(R.id.tv_collection_tip);
        view_collection_divider = findViewById(R.id.view_collection_divider);
        //电视源列表外层容器是为了整体显示隐藏
        ll_video_source = (LinearLayout) findViewById(R.id.ll_video_source);
        //日期列表
        rvDate = (TvRecyclerView) findViewById(R.id.rv_date_list);
        flDate = (FrameLayout) findViewById(R.id.fl_date_list);
        //日期列表节目
        rvDateProgram = (TvRecyclerView) findViewById(R.id.rv_video_history_list);
        //左右箭头
        ivSourceLeft = (ImageView) findViewById(R.id.iv_video_source_list_left);
        ivSourceRight = (ImageView) findViewById(R.id.iv_video_source_list_right);
        //播放进度条
        progressBar = (PlayerProgressBar) findViewById(R.id.progressBar);
        //日期面板默认不显示
        isDatePanelVisible = false;

        // ===== 顶部台标信息栏 =====
        ll_tv_info_bar = (ConstraintLayout) findViewById(R.id.ll_tv_info_bar);
        tv_current_position = (TextView) findViewById(R.id.tv_current_position);
        tv_current_station = (TextView) findViewById(R.id.tv_current_station);
        tv_current_program = (TextView) findViewById(R.id.tv_current_program);
        tv_next_program = (TextView) findViewById(R.id.tv_next_program);
        ll_top_right = (FrameLayout) findViewById(R.id.ll_top_right);
        iv_loading_gif = (GifImageView) findViewById(R.id.iv_loading_gif);
        tv_station_name_top = (TextView) findViewById(R.id.tv_station_name_top);
        tv_net_speed = (TextView) findViewById(R.id.tv_net_speed);
        input_number = findViewById(R.id.input_number);
        // Nine drawable frames cycle at the set interval; onResume starts the animation and
        // onPause stops it.
        iv_loading_gif.setFrameInterval(120);
        iv_loading_gif.setFrames(new int[]{
            R.drawable.gif_loading_frame_0,
            R.drawable.gif_loading_frame_1,
            R.drawable.gif_loading_frame_2,
            R.drawable.gif_loading_frame_3,
            R.drawable.gif_loading_frame_4,
            R.drawable.gif_loading_frame_5,
            R.drawable.gif_loading_frame_6,
            R.drawable.gif_loading_frame_7,
            R.drawable.gif_loading_frame_8
        });
        //设置播放器监听器
        setListener();

        //初始化RecyclerView方法
        initRecyclerView();

        // The speed monitor and settings panel are set up before the touch handler, so their views
        // and handler exist before any input arrives.
        initSpeedMonitor();

        initSettingsPanel();

        // ===== 箭头点击：打开/收起时间轴面板 =====
        ivSourceRight.setOnClickListener(v -> {
            // 右箭头 → 打开日期面板
            showDatePanel();
        });
        // The left arrow serves two panels. It closes the date panel first. Otherwise, when the
        // province column stands alone, it brings back the tab column and switches the province
        // column to its side-by-side style.
        ivSourceLeft.setOnClickListener(v -> {
            // 左箭头 → 关闭日期面板
            if (flDate.getVisibility() == View.VISIBLE) {
                hideDatePanel();
            } else if (flProvince.getVisibility() == View.VISIBLE) {
                // 省份列表打开时：恢复分类列表
                flTab.setVisibility(View.VISIBLE);
                rvTab.requestFocus();
                showProvince(false);
            }
        });

        // ===== 根布局触摸监听：全屏触摸区分左右半屏 =====
        setupRootTouchHandler();
    }


    /**
     * 网速监控
     */
    private void initSpeedMonitor() {
        // Runs on the thread that creates it, here the main thread from onCreate. Message 1 copies
        // speedText to the screen. Message 2, sent with a delay by showTvInfoBar, hides the info
        // bar.
        mSpeedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                if (what == 1) {
                    tv_net_speed.setText(speedText);
                } else if (what == 2) {
                    ll_tv_info_bar.setVisibility(View.GONE);
                }
            }
        };
        speedRunnable = () -> {
            // A zero baseline only occurs before the first sample; that run just records the
            // baseline and measures on the next tick.
            if (lastRxByte == 0 || lastSpeedTime == 0) {
                lastRxByte = TrafficStats.getTotalRxBytes();
                lastSpeedTime = System.currentTimeMillis();
            } else {
                long nowTime = System.currentTimeMillis();
                long nowRx = TrafficStats.getTotalRxBytes();
                long rx = nowRx - lastRxByte;        // 两次累计流量差
                long time = nowTime - lastSpeedTime; // 毫秒

                if (rx > 0 && time > 0) {
                    // Bytes per millisecond times 1000 gives bytes per second, and dividing by
                    // 1024 gives KB/s, all in long arithmetic. Example: 2,048,000 bytes over 1000
                    // ms gives 2048 * 1000 / 1024 = 2000 KB/s. That is at least 1024, so the text
                    // becomes 2000 / 1024 = 1 MB/s.
                    speed = rx / time * 1000 / 1024 ;
                    if (speed >= 1024) {
                        speedText = (speed / 1024)  + "MB/s";
                    } else {
                        speedText = speed  + "Kb/s";
                    }

                    // Only a positive difference posts a refresh; a zero difference leaves the old
                    // text, but the baseline still moves forward below.
                    mSpeedHandler.sendEmptyMessage(1);
                }

                // 更新上次数据
                lastRxByte = nowRx;
                lastSpeedTime = nowTime;
            }

            // 1 秒后再次执行自己
            mSpeedHandler.postDelayed(speedRunnable, 1000);
        };
    }

    private void initSettingsPanel() {
        ll_settings_panel = (LinearLayout) findViewById(R.id.ll_settings_panel);
        rv_settings_main = (TvRecyclerView) findViewById(R.id.rv_settings_main);
        rv_settings_sub = (TvRecyclerView) findViewById(R.id.rv_settings_sub);

        // Moving focus in the main menu rebuilds the sub-menu for that row's type, so the right
        // column always matches the focused entry.
        rv_settings_main.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                settingsMainAdapter.setCurrentPosition(position);
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                currentSettingsMainPos = position;
                isSettingsFocusOnSub = false;
                settingsMainAdapter.setCurrentPosition(position);
                loadSubItems(settingsMainAdapter.getItemType(position));
                // After a main row is selected the flag ends up true, treating the sub-menu as the
                // next focus target.
                isSettingsFocusOnSub = true;
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {}
        });
        rv_settings_sub.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                settingsSubAdapter.focusChange(false, itemView, position);
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                settingsSubAdapter.focusChange(true, itemView, position);
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {}
        });
        rv_settings_main.setLayoutManager(new V7LinearLayoutManager(this));
        rv_settings_sub.setLayoutManager(new V7LinearLayoutManager(this));

        settingsMainAdapter = new SettingsMainAdapter();
        settingsSubAdapter = new SettingsSubAdapter();

        rv_settings_main.setAdapter(settingsMainAdapter);
        rv_settings_sub.setAdapter(settingsSubAdapter);

        loadBlockedCategories();

        // Main rows act on focus only; clicking them does nothing extra.
        settingsMainAdapter.setOnItemClickListener((view, title, type, position) -> {});

        // Sub-menu clicks are dispatched by the type of the last selected main row, not by any row
        // under the finger.
        settingsSubAdapter.setOnItemClickListener((view, item, position) -> {
            int mainType = settingsMainAdapter.getItemType(currentSettingsMainPos);
            handleSubItemClick(mainType, item, position);
        });

        loadSettingsMainData();
    }

    /**
     * 加载主菜单数据并加载默认子菜单（切换线路）
     * 类型：0=切换线路，1=分类屏蔽，2=默认地方台，3=画面比例，4=启动频道
     */
    private void loadSettingsMainData() {
        // Types are not contiguous. Type 2 has handlers in loadSubItems and handleSubItemClick but
        // is not listed, so the menu has four rows and row 3 means type 4.
        List<String> titles = new ArrayList<>();
        List<Integer> types = new ArrayList<>();

        titles.add("切换线路");   types.add(0);
        titles.add("分类屏蔽");   types.add(1);
        titles.add("画面比例");   types.add(3);
        titles.add("启动频道");   types.add(4);

        settingsMainAdapter.setData(titles, types);
        currentSettingsMainPos = 0;

        // 加载默认子菜单（切换线路）
        loadSubItems(0);
    }

    /**
     * 加载子菜单数据
     */
    private void loadSubItems(int type) {
        List<String> subItems = new ArrayList<>();

        switch (type) {
            case 0:
                // Line names come from xianLuMap, so this list is empty until a channel detail has
                // loaded.
                subItems.addAll(xianLuMap.keySet());
                settingsSubAdapter.setMultiSelect(false);
                settingsSubAdapter.setData(subItems);
                String currentLine = null;
                // Marks the current line by finding the map entry whose list is the same object as
                // vodUrls. When none is found, the line name saved in last_selected_line is used
                // instead.
                if (vodUrls != null && !vodUrls.isEmpty()) {
                    for (Map.Entry<String, ArrayList<VodUrl>> entry : xianLuMap.entrySet()) {
                        if (entry.getValue() == vodUrls) {
                            currentLine = entry.getKey();
                            break;
                        }
                    }
                }
                if (currentLine == null) {
                    currentLine = sp.getString("last_selected_line", "");
                }
                int lineIdx = subItems.indexOf(currentLine);
                if (lineIdx >= 0) {
                    settingsSubAdapter.current_position = lineIdx;
                    settingsSubAdapter.notifyDataSetChanged();
                }
                break;

            case 1:
                // 分类屏蔽 — blockedCategorySet 保存屏蔽分类名称
                subItems.clear();
                // 已选的地方台省份 tab 不加入可屏蔽列表
                String savedProvinceB = sp.getString("selected_province", "");
                // The province added as a tab by the default-province setting is left out, so it
                // cannot be blocked from here.
                for (TypeTitleBear tb : categoryTabData) {
                    if (!savedProvinceB.equals(tb.getType_en())) {
                        subItems.add(tb.getType_name());
                    }
                }
                settingsSubAdapter.setMultiSelect(true);
                settingsSubAdapter.setData(subItems);
                // Indexes of names already in the block set become the initial multi-select marks.
                Set<Integer> selected = new HashSet<>();
                for (int i = 0; i < subItems.size(); i++) {
                    String name = subItems.get(i);
                    if (blockedCategorySet.contains(name)) {
                        selected.add(i);
                    }
                }
                settingsSubAdapter.setSelectedSet(selected);
                break;

            case 2:
                // Lists every province. The saved province's index becomes the single selection,
                // or -1 when nothing matches.
                ArrayList<TypeTitleBear> difangTabs = TVData.getDifangTabData();
                if (difangTabs != null) {
                    for (TypeTitleBear p : difangTabs) {
                        subItems.add(p.getType_name());
                    }
                }
                settingsSubAdapter.setMultiSelect(false);
                settingsSubAdapter.setData(subItems);
                // 恢复选中态：从 sp 读取已选省份 index
                String savedProvince = sp.getString("selected_province", "");
                int provinceIdx = -1;
                if (!savedProvince.isEmpty() && difangTabs != null) {
                    for (int i = 0; i < difangTabs.size(); i++) {
                        TypeTitleBear p = difangTabs.get(i);
                        if (p != null && savedProvince.equals(p.getType_en())) {
                            provinceIdx = i;
                            break;
                        }
                    }
                }
                settingsSubAdapter.current_position = provinceIdx;
                settingsSubAdapter.notifyDataSetChanged();
                break;

            case 3:
                subItems.add("原始比例");
                subItems.add("4:3");
                subItems.add("16:9");
                subItems.add("全屏拉伸");
                settingsSubAdapter.setMultiSelect(false);
                settingsSubAdapter.setData(subItems);
                // 恢复选中态
                int savedRatio = sp.getInt("aspect_ratio", -1);
                // The saved value is only marked when it is a valid index of the four entries, 0
                // to 3.
                if (savedRatio >= 0 && savedRatio < subItems.size()) {
                    settingsSubAdapter.current_position = savedRatio;
                    settingsSubAdapter.notifyDataSetChanged();
                }
                break;

            case 4:
                subItems.add("推荐频道");
                subItems.add("收藏频道");
                subItems.add("上次观看");
                subItems.add("开机启动");
                settingsSubAdapter.setMultiSelect(false);
                settingsSubAdapter.setData(subItems);
                // 恢复选中态
                int savedStartup = sp.getInt("start_channel", -1);
                // 0 to 3 are valid indexes here, although only 0 to 2 can be saved, because
                // setStartupChannel rejects 3.
                if (savedStartup >= 0 && savedStartup < subItems.size()) {
                    settingsSubAdapter.current_position = savedStartup;
                    settingsSubAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * 子菜单项点击处理
     */
    private void handleSubItemClick(int type, String item, int position) {
        switch (type) {
            case 0:
                switchToLine(item);
                break;

            case 1:
                toggleCategoryBlock(item, position);
                break;

            case 2:
                // 把选中的省份插到分类列表末尾，记忆到 SP
                // 通过子菜单项名称查找省份的 type_en
                String selectedProvinceEn = null;
                // Maps the clicked display name back to its province type_en. An unknown name
                // breaks out, and only the row selection below is updated.
                ArrayList<TypeTitleBear> difangTabsForClick = TVData.getDifangTabData();
                if (difangTabsForClick != null) {
                    for (TypeTitleBear p : difangTabsForClick) {
                        if (p != null && item.equals(p.getType_name())) {
                            selectedProvinceEn = p.getType_en();
                            break;
                        }
                    }
                }
                if (selectedProvinceEn == null) break;
                // 再次点击已选中的省份 → 取消选中（从 Tab 移除 + 清除 sp）
                String prevProvince = sp.getString("selected_province", "");
                // Clicking the saved province again clears the setting, removes its tab and clears
                // the row mark. It then returns before the final selectItem could mark the row
                // again.
                if (selectedProvinceEn.equals(prevProvince)) {
                    sp.edit().remove("selected_province").apply();
                    removeProvinceTab(selectedProvinceEn);
                    refreshTabVisibility();
                    settingsSubAdapter.deselectItem();
                    return;  // 已取消选中，退出避免重复选中
                }
                // 保存新省份并移除之前选中的省份
                sp.edit().putString("selected_province", selectedProvinceEn).apply();
                // Only one province tab exists at a time: the previous one is removed before the
                // new one is appended.
                if (!prevProvince.isEmpty()) {
                    removeProvinceTab(prevProvince);
                }
                // 插到末尾
                insertProvinceTabAtEnd(selectedProvinceEn);
                refreshTabVisibility();
                break;

            case 3:
                // The row position doubles as the scale type, so the menu order must stay aligned
                // with the cases in selectScales.
                selectScales(position);
                sp.edit().putInt("aspect_ratio", position).apply();
                break;

            case 4:
                // A rejected choice restores the mark on the saved option (default 0), because the
                // row click has already moved it.
                if (!setStartupChannel(position)) {
                    // 不可选时不选中：行点击已先选中，恢复已保存的选项
                    settingsSubAdapter.selectItem(sp.getInt("start_channel", 0));
                    return;
                }
                sp.edit().putInt("start_channel", position).apply();
                break;
        }

        // Marks the clicked row on every path that did not return early.
        settingsSubAdapter.selectItem(position);
    }

    /**
     * 切换线路
     */
    private void switchToLine(String lineName) {
        // Copies the line's URLs into vodUrls, remembers the line name and plays its first URL. An
        // unknown or empty line changes nothing.
        ArrayList<VodUrl> urls = xianLuMap.get(lineName);
        if (urls != null && !urls.isEmpty()) {
            currentLineName = lineName;
            vodUrls.clear();
            vodUrls.addAll(urls);
            sp.edit().putString("last_selected_line",lineName).apply();
            setVideoUrl(urls.get(0).getUrl());
        }
    }

    /**
     * 找到下一条线路
     * @return 下一条线路名称，找不到返回 null
     */
    private String findNextLine() {
        // Removes and returns the head of the queue, so repeated errors walk through the lines
        // once; null means every line has been tried.
        if (lineNames.isEmpty()) {
            return null;
        }
        // 取出剩余线路中的第一条
        return lineNames.remove(0);
    }

    /**
     * 切换分类屏蔽状态
     */
    private void toggleCategoryBlock(String categoryName, int position) {
        // Unblocking is always allowed. Blocking is refused for the playing category, or when it
        // would leave no category visible. Only a successful change is saved and applied to the
        // tab list.
        if (blockedCategorySet.contains(categoryName)) {
            // 取消屏蔽直接移去 Set
            blockedCategorySet.remove(categoryName);
        } else {
            // 屏蔽：检查条件
            // 不能屏蔽当前正在播放频道所在的分类
            String playingCategoryName = getPlayingCategoryName();
            if (playingCategoryName != null && playingCategoryName.equals(categoryName)) {
                Toast.makeText(this, "当前播放频道所在分类不能屏蔽", Toast.LENGTH_SHORT).show();
                return;
            }
            // 不能全部屏蔽（至少保留 1 个非屏蔽分类）
            if (blockedCategorySet.size() == settingsSubAdapter.getItemCount() - 1) {
                // Example: with five listed categories and four already blocked, 4 == 5 - 1, so
                // blocking the fifth is refused.
                Toast.makeText(this, "不能屏蔽所有分类", Toast.LENGTH_SHORT).show();
                return;
            }
            blockedCategorySet.add(categoryName);
        }

        // 刷新适配器选中状态
        settingsSubAdapter.selectItem(position);

        // 保存到 SP
        saveBlockedCategories();

        // 刷新 TVTabAdapter 可见性
        refreshTabVisibility();
    }

    /**
     * 获取当前正在播放频道所在分类的名称
     */
    private String getPlayingCategoryName() {
        // Translates playingType to a display name because blockedCategorySet stores names.
        // Returns null when nothing is playing or the type is not a listed tab, such as recommend.
        if (playingType == null || playingType.isEmpty()) return null;
        for (TypeTitleBear tb : categoryTabData) {
            if (tb != null && playingType.equals(tb.getType_en())) {
                return tb.getType_name();
            }
        }
        return null;
    }

    /**
     * 设置启动频道：返回 true 表示可选中，false 表示不可选（如收藏被屏蔽）
     */

    private boolean setStartupChannel(int index) {
        // Each accepted choice also rewrites last_watched_type. Index 3 and any other value return
        // false, so they are never saved as start_channel.
        switch (index) {
            case 0: // 推荐频道 — 始终可选
                sp.edit().putString("last_watched_type", "推荐").apply();
                return true;

            case 1: // 收藏频道 — 被分类屏蔽时不可选
                // The block set stores display names, so this tests the favorites tab by its
                // display name.
                if (blockedCategorySet.contains("收藏")) {
                    Log.w(TAG, "setStartupChannel: 收藏已被屏蔽，无法选择收藏频道");
                    Toast.makeText(this, "请先将我的收藏取消分类屏蔽", Toast.LENGTH_SHORT).show();
                    return false;
                }
                sp.edit().putString("last_watched_type", "favorite").apply();
                return true;

            case 2: // 上次观看 — 总是可选
                // Stores the current playingType, so the last-watched strategy reopens the tab of
                // the channel that was playing when this option was chosen.
                sp.edit().putString("last_watched_type", playingType).apply();
                return true;

            default:
                return false;
        }
    }

    /**
     * 从 SP 加载已保存的屏蔽分类
     */
    private void loadBlockedCategories() {
        // Stored as one comma-joined string. Empty parts and surrounding spaces are dropped, so
        // "a, ,b" loads as {a, b}.
        String saved = sp.getString("blocked_categories", "");
        blockedCategorySet.clear();
        if (saved == null || saved.isEmpty()) return;
        String[] arr = saved.split(",");
        for (String s : arr) {
            if (s != null && !s.trim().isEmpty()) {
                blockedCategorySet.add(s.trim());
            }
        }
    }

    /**
     * 将屏蔽分类保存到 SP
     */
    private void saveBlockedCategories() {
        StringBuilder sb = new StringBuilder();
        // HashSet iteration order means the saved order varies. Loading only rebuilds a set, so it
        // does not depend on that order.
        for (String s : blockedCategorySet) {
            if (sb.length() > 0) sb.append(",");
            sb.append(s);
        }
        sp.edit().putString("blocked_categories", sb.toString()).apply();
    }

    /**
     * 刷新 TVTabAdapter 数据（过滤屏蔽分类）
     */
    private void refreshTabVisibility() {
        // Both guards skip the refresh before Category has created the tab data.
        if (tvTabAdapter == null) return;
        if (categoryTabData == null || categoryTabData.isEmpty()) return;

        ArrayList<TypeTitleBear> filtered = filterBlockedTabs(categoryTabData);
        tvTabAdapter.setData(filtered);

        // 修正 position 指向 filtered 范围内
        if (tvTabAdapter.current_position >= filtered.size()) {
            // Positions past the shortened list reset to the first tab. Example: with 6 tabs and
            // position 5, blocking one leaves 5 tabs, so position becomes 0.
            tvTabAdapter.current_position = 0;
        }
        if (tvTabAdapter.click_position >= filtered.size()) {
            tvTabAdapter.click_position = 0;
        }
        tvTabAdapter.notifyDataSetChanged();
    }

    /**
     * 显示/隐藏设置面板
     */
    private void showSettingsPanel() {
        // 隐藏 tv 列表
        ll_video_source.setVisibility(View.GONE);

        ll_settings_panel.setVisibility(View.VISIBLE);
        isSettingsPanelVisible = true;
        // 恢复主菜单上一次的选中位置
        rv_settings_main.setSelection(currentSettingsMainPos);
        rv_settings_main.requestFocus();
        isSettingsFocusOnSub = false;
        // 5秒无操作自动关闭设置面板
        rv_settings_main.removeCallbacks(settingsPanelRunnable);
        rv_settings_main.postDelayed(settingsPanelRunnable, 5000);
    }

    /**
     * Also the target of settingsPanelRunnable. It only hides the panel and clears the flag,
     * leaving the menu selection as it was.
     */
    private void hideSettingsPanel() {
        ll_settings_panel.setVisibility(View.GONE);
        isSettingsPanelVisible = false;
    }

    /**
     * 显示 TV 信息栏，5 秒后自动隐藏
     */
    private void showTvInfoBar() {
        // 如果 tv 源列表已显示，不展示信息栏
        if (ll_video_source.getVisibility() == View.VISIBLE) return;

        // 信息栏根布局
        ll_tv_info_bar.setVisibility(View.VISIBLE);

        // 右上角容器也需要显示
        ll_top_right.setVisibility(View.VISIBLE);

        // Setting these TextViews selected is what lets text with marquee ellipsis scroll.
        tv_current_program.setSelected(true);
        tv_next_program.setSelected(true);

        // Any pending hide is cancelled before it is re-armed, so repeated calls keep the bar up
        // until 5 seconds after the last call.
        mSpeedHandler.removeMessages(2);
        mSpeedHandler.sendEmptyMessageDelayed(2, 5000);

        // 移除旧的关闭定时器，重新计时（5 秒后关闭）
        ll_top_right.removeCallbacks(hideSpeedRunnable);

        ll_top_right.postDelayed(hideSpeedRunnable, 5000);
    }

    /**
     * 更新 TV 信息栏内容
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void updateTvInfoBar() {
        if (playingStation == null) return;
        // Program data is looked up by the state field, not by the title; a null state becomes
        // empty, so both program lookups report nothing. The channel number is zero-padded to
        // three digits, so 7 shows as 007.
        String stationName = playingStation.getState();
        if (stationName == null) stationName = "";

        // 左侧区域：频道号 + 台名
        tv_current_position.setText(String.format("%03d", playingStation.getNumber()));
        tv_current_station.setText(playingStation.getTitle());

        // 右上角：台名
        tv_station_name_top.setText(playingStation.getTitle());

        // 当前节目
        TVProgramBean program = getCurrentProgramBean(stationName);
        // The next program is only looked up when a current one exists; otherwise both lines read
        // "none".
        if (program != null) {
            String next = getNextProgram(stationName);
            tv_current_program.setText("当前节目: " + TVData.fmtHm(program.getStartTime()) + " " + program.getTitle());
            tv_next_program.setText("下个节目: " + next);
        } else {
            tv_current_program.setText("当前节目: 暂无");
            tv_next_program.setText("下个节目: 暂无");
        }

        // 显示信息栏
        showTvInfoBar();
    }


    /**
     * 显示播放异常提示 + 15 秒自动切台
     */
    private void showPlayError() {
        // Shows the error layout and restarts a 15-second countdown, cancelling any earlier one so
        // two timers never both switch channels. onVideoPlaybackStarted cancels the countdown if
        // playback recovers.
        layout_error.setVisibility(View.VISIBLE);
        tv_error_station.setText(playingStation.getTitle());
        if(mCountDownTimer!=null){
            mCountDownTimer.cancel();
            mCountDownTimer=null;
        }
        mCountDownTimer = new CountDownTimer(15000, 1000) {

            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                // Displays whole seconds left; for example, 14999 ms shows as 14.
                tv_next_time.setText((millisUntilFinished / 1000) + "");
            }

            @Override
            public void onFinish() {
                // 15 秒倒计时结束，自动切到下一个台
                switchToNextStation();
            }

        }.start();
    }

    /**
     * Programs are sorted by start day only. The first one whose start and end contain now is the
     * current program, and the title after it is returned. If none contains now, the first
     * program's title is returned; if the current one is last, the result is empty. Example: with
     * A 18:00–19:00, B 19:00–20:00 and C after, the result at 19:15 is C.
     */
    private String getNextProgram(String stationName) {
        if (stationName == null || stationName.isEmpty()) return "";
        List<TVProgramBean> programs = TVData.getProgramsByChannel(stationName);
        if (programs == null || programs.isEmpty()) return "";
        long now = System.currentTimeMillis();
        List<TVProgramBean> sorted = new ArrayList<>(programs);
        Collections.sort(sorted, new Comparator<TVProgramBean>() {
            @Override
            public int compare(TVProgramBean a, TVProgramBean b) {
                return compareTimeString(a.getStartTime(), b.getStartTime());
            }
        });
        //在排序后的节目列表中找到当前正在播放的节目位置。
        int currentIndex = -1;
        for (int i = 0; i < sorted.size(); i++) {
            TVProgramBean p = sorted.get(i);
            try {
                // Programs with unparseable times are skipped rather than ending the search.
                long start = TVData.parseMillis(p.getStartTime());
                long end = TVData.parseMillis(p.getEndTime());
                if (start <= now && now <= end) {
                    currentIndex = i;
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        if (currentIndex < 0) {
            // 没有找到当前正在播放的，返回第一个
            return !sorted.isEmpty() ? (sorted.get(0).getTitle() != null ? sorted.get(0).getTitle() : "") : "";
        }
        // 下一个
        if (currentIndex < sorted.size() - 1) {
            TVProgramBean nextP = sorted.get(currentIndex + 1);
            return nextP.getTitle() != null ? nextP.getTitle() : "";
        }
        return "";
    }

    /**
     * 初始化所有RecyclerView（分类列表、省份列表、电视台列表、日期列表、节目列表）
     * 包括设置Adapter、LayoutManager和监听器
     */
    private void initRecyclerView() {
        //显示分类
        rvTab.setLayoutManager(new V7LinearLayoutManager(this));
        tvTabAdapter = new TVTabAdapter();
        rvTab.setAdapter(tvTabAdapter);
        // Touch clicks and D-pad selection both go through rvTabSelected.
        tvTabAdapter.setOnItemClickListener((view, tab, position) -> rvTabSelected(position));
        rvTab.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                // Notifying while RecyclerView is computing layout throws IllegalStateException,
                // so the highlight refresh is skipped then.
                if (rvTab.isComputingLayout()) return;
                tvTabAdapter.notifySelect();
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                rvTabSelected(position);
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
            }
        });
        //显示地方台省份
        rvProvince.setLayoutManager(new V7LinearLayoutManager(this));
        // The province column uses the same tab adapter type. Selection and both kinds of click
        // load the chosen province's channels.
        provinceTabAdapter = new TVTabAdapter();
        rvProvince.setAdapter(provinceTabAdapter);
        rvProvince.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                provinceTabAdapter.notifySelect();
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                provinceSelected(position);
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                provinceSelected(position);
            }
        });
        provinceTabAdapter.setOnItemClickListener(new TVTabAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, TypeTitleBear tab, int position) {
                provinceSelected(position);
            }
        });
        // Pressing left at the province column's edge brings back the tab column and focuses it;
        // other edges are left to the view.
        rvProvince.setOnInBorderKeyEventListener((direction, focused) -> {
            if (direction == View.FOCUS_LEFT) {
                flTab.setVisibility(View.VISIBLE);
                rvTab.requestFocus();
                return true;
            }
            return false;
        });

        //电视台列表
        rvStation.setLayoutManager(new V7LinearLayoutManager(this));

        stationListAdapter = new TVStationListAdapter();
        stationListAdapter.setOnCurrentProgramListener(this);
        // 刷新列表时按内存缓存判断收藏状态
        stationListAdapter.setOnIsFavoriteQueryListener(title ->
                title != null && favoriteTitleCache.contains(title)
        );
        // 长按收藏/取消收藏
        stationListAdapter.setOnItemLongClickListener((view, vodDetail, position) -> {
            // A long press toggles the favorite in the database and in both caches, then redraws
            // that row's mark.
            toggleFavorite(vodDetail);
            stationListAdapter.notifyItemChanged(position);
        });
        rvStation.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                // This flag tells the adapter that the redraw comes from focus movement.
                stationListAdapter.onFocusChange = true;
                if (!rvStation.isComputingLayout()) {
                    stationListAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                stationListAdapter.onFocusChange = true;
                // Focusing a channel only loads its program guide; playback changes on click.
                VodDataInfo vodDetail = stationListAdapter.getItem(position);
                getStationPrograms(vodDetail.getState());
                stationListAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                VodDataInfo vodDetail = stationListAdapter.getItem(position);
                if (vodDetail == null){
                    return;
                }
                // A click in the list adopts the shown tab as the playing category and the row as
                // the zap index, which later zaps step from.
                setPlayingStation(vodDetail, currentTabFirst, position);
                stationListAdapter.itemClick(itemView, position);
                // 记录当前分类 tab
                sp.edit().putString("last_watched_type", currentTabFirst).apply();
                // Starts the detail fetch. The list closes at once, and the info bar shows the
                // clicked channel before the stream starts.
                processDetail(vodDetail.getNextlink());
                getStationPrograms(vodDetail.getState());
                ll_video_source.setVisibility(View.GONE);
                updateTvInfoBar();
            }
        });
        rvStation.setAdapter(stationListAdapter);
        // The adapter-level (touch) click path mirrors onItemClick but does not write
        // last_watched_type itself; processDetail records it on success.
        stationListAdapter.setOnItemClickListener((view, vodDetail, position) -> {
            setPlayingStation(vodDetail, currentTabFirst, position);
            processDetail(vodDetail.getNextlink());
            getStationPrograms(vodDetail.getState());
            ll_video_source.setVisibility(View.GONE);
            updateTvInfoBar();
        });
        // Returns false so the view still handles the edge key after the date panel is shown or
        // hidden.
        rvStation.setOnInBorderKeyEventListener((direction, focused) -> {
            stationListAdapter.setOnInBorderKeyEvent(direction, focused, rvStation.getSelectedPosition());
            if (direction == View.FOCUS_LEFT) {
                hideDatePanel();
            } else if (direction == View.FOCUS_RIGHT) {
                showDatePanel();
            }
            return false;
        });

        rvDate.setLayoutManager(new V7LinearLayoutManager(this));
        dateListAdapter = new TVDateAdapter();
        rvDate.setAdapter(dateListAdapter);
        // Date clicks and date focus both swap the program column from
        // currentStationProgramsByDate without re-reading TVData.
        dateListAdapter.setOnItemClickListener((view, dateBean, position) -> refreshProgramsByDate(dateBean));
        rvDate.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                if (rvDate.isComputingLayout()) return;
                dateListAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                refreshProgramsByDate(dateListAdapter.getItem(position));
                dateListAdapter.itemClick(itemView, position);
                dateListAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {

            }
        });


        rvDateProgram.setLayoutManager(new V7LinearLayoutManager(this));
        dateProgramListAdapter = new TVDateProgramAdapter();
        // Program rows do nothing on click. The adapter asks whether the focused station row is
        // the playing one in order to decide its own display.
        dateProgramListAdapter.setOnItemClickListener(new TVDateProgramAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, TVProgramBean program, int position) {
            }

            @Override
            public boolean isRvStationPlaying() {
                return stationListAdapter.isPlayingPosition;
            }
        });

        rvDateProgram.setAdapter(dateProgramListAdapter);
    }

    /**
     * 处理地方台省份切换
     * @param position 被选中的地方台下标（同时用于更新 provinceTabAdapter 选中态）
     */
    private void provinceSelected(int position) {
        //记录选中的地方台,兼容选中响应或点击响应
        provinceTabAdapter.click_position = position;
        // Records the province as both selected and clicked, so the highlight survives when focus
        // leaves the column.
        provinceTabAdapter.notifySelect();

        TypeTitleBear p = provinceTabAdapter.getItem(position);
        // 隐藏分类列表，加载该省份频道，但不自动播放
        flTab.setVisibility(View.GONE);
        // The province column becomes the left-most column: the tabs hide and the left arrow
        // appears. Channels load into the list without starting playback.
        showProvince(true);
        refreshProcessListByProvince(p);

    }

    private void refreshProcessListByProvince(TypeTitleBear p){
        // 新省份切换时，各日期列表要归零
        dateListAdapter.setData(new ArrayList<>());
        dateProgramListAdapter.setData(new ArrayList<>());

        // currentProvince drives isPlayingTab, so the playing row is only highlighted when this
        // province is the playing one.
        currentProvince = p.getType_en();
        processList(currentProvince);
    }
    /**
     * 处理来自于 TVTabAdapter 设置监听
     * @param position 已选中或点击的下标
     */
    private void rvTabSelected(int position){
        //记录选中的分类,兼容选中响应或点击响应
        tvTabAdapter.click_position = position;
        tvTabAdapter.notifySelect();
        TypeTitleBear tab = tvTabAdapter.getItem(position);

        //记录是否为同一个分类选择
        boolean isSameTab = currentTabFirst.equals(tab.getType_en());
        // Focus callbacks fire repeatedly on the same tab. Comparing before assigning keeps those
        // repeats from reloading the list.
        currentTabFirst = tab.getType_en();
        isFavoriteTab = "favorite".equals(currentTabFirst);

        // 新 tab 切换时，各日期列表要归零
        dateListAdapter.setData(new ArrayList<>());
        dateProgramListAdapter.setData(new ArrayList<>());

        //切换到不同分类时才重新加载列表
        if(!isSameTab){
            // Posted so the reload runs after the current selection callback returns, not inside
            // it.
            tv_collection_tip.post(() -> {
                processList(currentTabFirst);
                if (isFavoriteTab) {
                    tv_collection_tip.setVisibility(View.VISIBLE);
                    view_collection_divider.setVisibility(View.VISIBLE);
                } else {
                    tv_collection_tip.setVisibility(View.GONE);
                    view_collection_divider.setVisibility(View.GONE);
                }
                // 地方台Tab时，同步刷新省份列表
                if ("difangtai".equals(currentTabFirst)) {
                    showProvince(false);
                    provinceTabAdapter.setData(filterBlockedTabs(TVData.getDifangTabData()));
                    // With no province selected yet the position is -1, which is clamped to 0, so
                    // the first province loads by default.
                    refreshProcessListByProvince(provinceTabAdapter.getItem(Math.max(rvProvince.getSelectedPosition(),0)));
                } else {
                    hideProvince();
                }
            });
        }
    }

    /**
     * 显示地方台省份列表
     */
    private void showProvince(boolean isLeft){
        // With isLeft true, the province column stands alone at the left with a rounded background
        // and the left arrow. With false, it sits beside the tab column with a flat background and
        // no arrow.
        flProvince.setVisibility(View.VISIBLE);
        ivSourceLeft.setVisibility(isLeft ? View.VISIBLE : View.GONE);
        if(isLeft){
            flProvince.setBackground(ContextCompat.getDrawable(this,R.drawable.bg_province_left_round));
        }
        else{
            flProvince.setBackgroundColor(Color.parseColor("#F2252834"));
        }
    }

    /**
     * 隐藏地方台列表,以正常选择tab
     */
    private void hideProvince(){
        flProvince.setVisibility(View.GONE);
        ivSourceLeft.setVisibility(View.GONE);
    }
    /**
     * 返回键监听：
     * - 电视台列表打开时，先关闭列表
     * - 设置面板打开时，先关闭设置面板
     * - 都关闭时，显示退出确认对话框
     */
    @Override
    public void onBackPressed() {
        // Closes one layer per press: the channel list first, then settings. Only with both closed
        // does the exit dialog appear.
        if (ll_video_source != null && ll_video_source.getVisibility() == View.VISIBLE) {
            // 关闭列表
            ll_video_source.setVisibility(View.GONE);
            hideDatePanel();
            hideProvince();
            return;
        }
        if (isSettingsPanelVisible) {
            hideSettingsPanel();
            return;
        }
        
        // 显示退出确认对话框
        showExitConfirmDialog();
    }

    /**
     * 显示退出确认对话框
     */
    private void showExitConfirmDialog() {
        // Built once and then reused, so the tip text read from the Message preference is fixed at
        // the first back press.
        if (exitConfirmDialog == null) {
            String msgTip = sp.getString("Message", "");
            exitConfirmDialog = new VodExitConfirmDialog(this);
            exitConfirmDialog.setTipText(msgTip);
            exitConfirmDialog.setOnPersonalCenterClickListener(new VodExitConfirmDialog.OnPersonalCenterClickListener() {
                    @Override
                    public void onPersonalCenterClick() {
                        // 跳转到个人中心
                        try {
                            Intent intent = new Intent(VodTVLivePlayActivity.this, EmpowerActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "启动个人中心失败: " + e.getMessage());
                        }
                    }
                });
            exitConfirmDialog.setOnRestClickListener(new VodExitConfirmDialog.OnRestClickListener() {
                @Override
                public void onRestClick() {
                    // 退出播放页
                    finish();
                }
            });
        }
        
        // 显示对话框
        if (!exitConfirmDialog.isShowing()) {
            exitConfirmDialog.show();
        }
    }

    /**
     * 全屏触摸区分区域：触摸左半屏弹出电视台列表，
     * 触摸右半屏弹出设置面板
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupRootTouchHandler() {
        View root = findViewById(android.R.id.content);
        if (root == null) return;
        // Every touch action except up (down and move) opens a panel. The handler therefore
        // returns early while a panel is already open, leaving touches to that panel's children.
        root.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) return false;
            // 设置面板或列表已打开时不拦截，让子控件正常处理
            if (isSettingsPanelVisible) return false;
            if (ll_video_source.getVisibility() == View.VISIBLE) return false;
            if (ll_settings_panel.getVisibility() == View.VISIBLE) return false;
            float x = event.getX();
            int w = v.getWidth();
            // A width of zero before layout would make every x count as the right half, so the
            // touch is ignored.
            if (w <= 0) return false;
            // Example: on a root 1920 pixels wide, x = 700 opens the channel list and x = 1200
            // opens settings.
            if (x < w / 2.0f) {
                showTVListPanel();
            } else {
                showSettingsPanel();
            }
            v.performClick();
            return true;
        });
    }

    /**
     * 视频播放设置监听器
     * 包括准备完成、首帧渲染和播放错误监听
     */
    protected void setListener() {
        //视频播放准备完成,开始播放监听
        i_video_view.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.v(TAG, "onPrepared");
                // 在 prepared 时应用保存的视频设置
                loadSavedSettings();
                // The aspect ratio is applied once the video size is known; then the progress bar
                // hides and playback starts.
                progressBar.setVisibility(View.GONE);
                i_video_view.start();
            }
        });

        // 视频渲染首帧时回调
        i_video_view.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Only the first rendered frame counts as playback start; other info codes pass
                // through because the method returns false.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    Log.d(TAG, "onInfo: MEDIA_INFO_VIDEO_RENDERING_START 播放开始");
                    onVideoPlaybackStarted(mp);
                }
                return false;
            }
        });

        // Kept in a field so fetchPlayUrl can run the same failover with a null player when
        // address resolving fails.
        i_video_view.setOnErrorListener(playErrorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // 有多条线路时先切换到下一条线路
                if (xianLuMap != null && xianLuMap.size() > 1) {
                    // Only tried with more than one line. Each call uses up one queued name, and
                    // the queue holds every line name from the detail, including the one that just
                    // failed.
                    String nextLine = findNextLine();
                    if (nextLine != null) {
                        Log.d(TAG, "onError: 切换到下一条线路 " + nextLine + " what=" + what + " extra=" + extra);
                        switchToLine(nextLine);
                        return true;
                    }
                }
                // With one line or an exhausted queue, the error screen and countdown take over.
                // Returning false lets IjkVideoView continue its own error handling.
                showPlayError();
                return false;
            }
        });

    }

    /**
     * 视频开始播放时调用，子类可重写以执行播放开始后的操作
     */
    protected void onVideoPlaybackStarted(IMediaPlayer mp) {
        // Clears the error screen and its countdown, so a recovered stream does not switch channel
        // 15 seconds later.
        Log.d(TAG, "onVideoPlaybackStarted: 播放开始（首帧已渲染）");
        layout_error.setVisibility(View.GONE);
        if(mCountDownTimer!=null){
            mCountDownTimer.cancel();
            mCountDownTimer=null;
        }
    }

    /**
     * 选择视频画面比例
     * @param scaleType 画面比例类型：0=原始比例,1=4:3,2=16:9,3=全屏拉伸
     */

    public void selectScales(int scaleType) {
        //得到 display 的 width height
        if(i_video_view.getWindowToken() == null) {
            // Without a window the visible frame cannot be measured, so nothing changes;
            // onPrepared calls this once the view is attached.
            return;
        }
        Rect display_rect = new Rect();
        i_video_view.getWindowVisibleDisplayFrame(display_rect);
        double DISPLAY_HEIGHT = display_rect.bottom - display_rect.top;
        double DISPLAY_WIDTH = display_rect.right - display_rect.left;


        if(DISPLAY_HEIGHT > 0 && DISPLAY_WIDTH > 0){
            //宽高为 0 时不计算，避免除数为 0
            int mVideoHeight = i_video_view.getVideoHeight();
            int mVideoWidth = i_video_view.getVideoWidth();

            // The video size is 0 until the stream reports it, so the call does nothing before
            // then.
            if(mVideoHeight > 0 && mVideoWidth > 0 ){
                Logger.d(TAG,"mVideoHeight="+mVideoHeight+"....mVideoWidth"+mVideoWidth);
                ViewGroup.LayoutParams layoutParams =i_video_view.getLayoutParams();
                switch (scaleType){
                    case 0: // 原始比例
                        Log.d(TAG, "1ww  iVV h=" + layoutParams.height  +"....iVV w" + layoutParams.width
                                +" w "+ i_video_view.getVideoWidth()+"h  "+  i_video_view.getVideoHeight());
                        // Fits the video inside the screen while keeping its ratio. Example: a
                        // 1920x1080 screen (ratio 1.78) and a 720x576 video (ratio 1.25). 1.78 is
                        // not below 1.25, so height = 1080 and width = 720 * 1080 / 576 = 1350.
                        if ((DISPLAY_WIDTH / DISPLAY_HEIGHT) < ((double)mVideoWidth / mVideoHeight)) {
                            layoutParams.width = (int) DISPLAY_WIDTH;
                            layoutParams.height = (int) (mVideoHeight * DISPLAY_WIDTH / mVideoWidth);
                        }
                        else {
                            layoutParams.height = (int) DISPLAY_HEIGHT;
                            layoutParams.width = (int) (mVideoWidth * DISPLAY_HEIGHT / mVideoHeight );
                        }
                        i_video_view.setLayoutParams(layoutParams);
                        Log.d(TAG, "2ww  iVV h=" + layoutParams.height  +"....iVV w" + layoutParams.width
                                +" w "+ i_video_view.getVideoWidth()+"h  "+  i_video_view.getVideoHeight());
                        break;
                    case 1:
                        // Largest 4:3 box. On 1920x1080, 1.78 >= 1.33, so height is 1080 and width
                        // is 1080 * 4 / 3 = 1440.
                        if ((DISPLAY_WIDTH / DISPLAY_HEIGHT) >= (4.0 / 3.0)) {
                            layoutParams.height = (int) DISPLAY_HEIGHT;
                            layoutParams.width = (int) (DISPLAY_HEIGHT * 4.0 / 3.0);
                        }
                        else {
                            layoutParams.width = (int) DISPLAY_WIDTH;
                            layoutParams.height = (int) (3.0 * DISPLAY_WIDTH / 4.0);
                        }
                        i_video_view.setLayoutParams(layoutParams);
                        Log.d(TAG, "3ww  iVV h=" + layoutParams.height  +"....iVV w" + layoutParams.width
                                +" w "+ i_video_view.getVideoWidth()+"h  "+  i_video_view.getVideoHeight());
                        break;
                    case 2://16:9
                        // Largest 16:9 box. On 1920x1080 the two ratios are equal, so height is
                        // 1080 and width is 1920.
                        if ((DISPLAY_WIDTH / DISPLAY_HEIGHT) >= (16.0 / 9.0)) {
                            layoutParams.height = (int) DISPLAY_HEIGHT;
                            layoutParams.width = (int) (DISPLAY_HEIGHT * 16.0 / 9.0);
                        }
                        else {
                            layoutParams.width = (int) DISPLAY_WIDTH;
                            layoutParams.height = (int) (9.0 * DISPLAY_WIDTH / 16.0);
                        }
                        i_video_view.setLayoutParams(layoutParams);
                        Log.d(TAG, "4ww  iVV h=" + layoutParams.height  +"....iVV w" + layoutParams.width
                                +" w "+ i_video_view.getVideoWidth()+"h  "+  i_video_view.getVideoHeight());
                        break;
                    case 3: // 全屏拉伸：宽度铺满，高度按视频比例计算
                        // Width always fills the screen and height follows the video ratio, so the
                        // height can exceed the screen: a 720x576 video on a 1920-wide screen gets
                        // height 576 * 1920 / 720 = 1536.
                        layoutParams.width = (int) DISPLAY_WIDTH;
                        layoutParams.height = (int) (mVideoHeight * DISPLAY_WIDTH / mVideoWidth);
                        i_video_view.setLayoutParams(layoutParams);
                        Log.d(TAG, "5ww  iVV h=" + layoutParams.height  +"....iVV w" + layoutParams.width
                                +" w "+ i_video_view.getVideoWidth()+"h  "+  i_video_view.getVideoHeight());
                        break;
                }

            }
        }
    }

    /**
     * 处理电视源列表
     * 从 categoryChannelCache 取对应类型的频道列表并填充到电视台列表
     * @param type 分类标识（如 "favorite"、"difangtai" 或省份标识）
     */
    protected void processList(String type) {
        Log.d(TAG, "processList: type=" + type + " currentType=" + currentTabFirst);

        // favorite and difangtai are handled separately. Favorites load from the cache through
        // loadFavoriteFromCache. The outer difangtai tab loads nothing, because its channels come
        // from a province key passed in a later call.
        if ("favorite".equals(type)) {
            // 收藏 Tab：从 categoryChannelCache 的收藏缓存加载
            loadFavoriteFromCache(categoryChannelCache.get("favorite"));
            return;
        } else if ("difangtai".equals(type)) {
            // 地方台外层 tab 不直接加载，省份频道由 processList(省份) 填充
            return;
        } else {
            // 同步路径：从 categoryChannelCache 取已加载的非收藏分类
            applyStationData(categoryChannelCache.get(type));

            // 启动策略：指定了 nextlink，数据就绪后直接播放
            if (pendingStartupNextlink != null && !pendingStartupNextlink.isEmpty()) {
                // At most one pending startup action runs per call, in this order: an explicit
                // link, then a deferred favorite lookup, then playing index 0. Each flag is
                // cleared before acting, so a nested processList call cannot repeat it.
                String link = pendingStartupNextlink;
                pendingStartupNextlink = null;
                processDetail(link);
            } else if (pendingStartupAfterList) {
                // 启动策略：收藏/兜底需要列表加载完才能查找收藏
                pendingStartupAfterList = false;
                fallbackToFavoriteOrFirst();
            } else if (pendingFallbackFirstOfTab) {
                // 回退查找：列表加载完毕后自动播放当前分类的第 1 条
                pendingFallbackFirstOfTab = false;
                // Example: switching to a tab with 12 channels plays its first row; an empty tab
                // moves on to the next visible tab that has channels.
                if (stationListAdapter != null && stationListAdapter.getDataCount() > 0) {
                    Log.d(TAG, "回退播放: " + type + " 第 1 条");
                    processDetail(stationListAdapter.getDataNextlink(0));
                } else {
                    Log.w(TAG, "当前 tab " + type + " 无频道，找下一个有频道的 tab");
                    playFirstAvailableTabWithChannels();
                }
            }
        }

        // The info bar is refreshed only on this path; the favorite and difangtai paths return
        // earlier.
        updateTvInfoBar();
    }

    /**
     * 从 categoryChannelCache 的 "favorite" 缓存加载收藏数据并刷新 rvStation。
     * 缓存由 preloadFavoriteTab() / updateFavoriteCache() 维护。
     */
    private void loadFavoriteFromCache(List<VodDataInfo> cachedList) {
        // Clearing and refilling keeps the adapter's list separate from the cache entry, which
        // updateFavoriteCache replaces wholesale.
        favoriteStationList.clear();
        if (cachedList != null) {
            favoriteStationList.addAll(cachedList);
        }
        applyStationData(favoriteStationList);

        // 启动策略：指定了 nextlink，列表加载完后直接播放
        if (pendingStartupNextlink != null && !pendingStartupNextlink.isEmpty()) {
            // Same pending-action order as processList, because the favorite tab skips that
            // method's body.
            String link = pendingStartupNextlink;
            pendingStartupNextlink = null;
            processDetail(link);
        } else if (pendingStartupAfterList) {
            // 启动策略：列表加载完后再查找收藏
            pendingStartupAfterList = false;
            fallbackToFavoriteOrFirst();
        } else if (pendingFallbackFirstOfTab) {
            pendingFallbackFirstOfTab = false;
            if (stationListAdapter != null && stationListAdapter.getDataCount() > 0) {
                processDetail(stationListAdapter.getDataNextlink(0));
            } else {
                Log.w(TAG, "favorite tab 无频道，找下一个有频道的 tab");
                playFirstAvailableTabWithChannels();
            }
        }
    }

    /**
     * 处理详情数据
     * 获取完整的视频 URL 列表，用于多线路切换
     * @param nextlink 下一级链接（频道编号或标识）
     */
    @SuppressLint("LongLogTag")
    protected void processDetail(String nextlink) { String url = pgUrl+"/api.php/localhost/vod/"+ nextlink;

        // Fetches the channel detail from pgUrl + /api.php/localhost/vod/ + nextlink. On success
        // it decodes the line list, saves the last-watched keys, matches playingStation if it is
        // unset, and starts the first line. A null detail only calls the progress hook; a failed
        // request shows a toast.
        Log.v(TAG,"processDetail: " + nextlink);

        netModel.getVodDetail(url,pgUrl ,1, new NetModel.Callback<VideoDetailInfo>() {
            @Override
            public void onSuccess(VideoDetailInfo detail) {
                if (detail != null) {
                    videoId = detail.getId();
                    Log.v(TAG,"VideoDetailInfo" + detail);

                    // The player field is decrypted with a key that is itself decrypted from the
                    // stored P preference.
                    playerSourceJson = Rc4.decry_RC4(detail.getPlayer(),Rc4.decry_RC4(SharePreferenceDataUtil
                            .getSharedStringData(null, "P", ""), Constant.numberkey));
                    Log.d(TAG, "playerSourceJson:" + playerSourceJson);
                    Gson gson     = new Gson();
                    Type listType = new TypeToken<ArrayList<PlayerSource>>() {}.getType();
                    // Gson turns the JSON array into PlayerSource entries, which fitPlayerSource
                    // pairs with the URL lists in videos.
                    ArrayList<PlayerSource> playerSources = gson.fromJson(playerSourceJson,listType);
                    videos = detail.getVideolist();
                    fitPlayerSource(playerSources);
                    // Saved only after a successful response, so a failed fetch keeps the previous
                    // last-watched channel.
                    sp.edit().putString("last_watched_nextlink", nextlink).apply();
                    sp.edit().putString("last_watched_type", currentTabFirst).apply();//记录分类
                    // The province of a difangtai channel is taken from the province column's
                    // current highlight, so it reflects the list shown when the detail returns.
                    if (currentTabFirst.equals("difangtai")) {
                        TypeTitleBear provinceTab = provinceTabAdapter.getItem(provinceTabAdapter.current_position);
                        if (provinceTab != null) {
                            sp.edit().putString("last_watched_province", provinceTab.getType_en()).apply();
                            currentPlayingProvince = provinceTab.getType_en();
                        }
                    }
                    //正在播放的频道未知时才补记
                    if (playingStation == null) {
                        // First tries to match by nextlink in the list currently shown.
                        if (stationListAdapter != null) {
                            for (int i = 0; i < stationListAdapter.getDataCount(); i++) {
                                if (nextlink != null &&  nextlink.equals(stationListAdapter.getDataNextlink(i))) {
                                    setPlayingStation(
                                            stationListAdapter.getItem(i),
                                            currentTabFirst,
                                            i
                                    );
                                    break;
                                }
                            }
                        }
                        if (playingStation == null) {
                            // 按 nextlink 匹配不到时按 title 匹配：
                            // 普通分类在当前 stationListAdapter 中查找；
                            // 地方台在对应省份的缓存中查找。
                            String detailTitle = detail.getTitle();
                            // difangtai channels are stored under province keys, so the title
                            // search uses the playing province's cached list.
                            if ("difangtai".equals(playingType)) {
                                List<VodDataInfo> cached = categoryChannelCache.get(currentPlayingProvince);
                                if (cached != null && detailTitle != null) {
                                    for (int i = 0; i < cached.size(); i++) {
                                        if (detailTitle.equals(cached.get(i).getTitle())) {
                                            setPlayingStation(
                                                    cached.get(i),
                                                    currentTabFirst,
                                                    i
                                            );
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Other types search the shown list by title.
                                int pos = findStationPosition(detailTitle);
                                if (pos >= 0) {
                                    setPlayingStation(
                                            stationListAdapter.getItem(pos),
                                            currentTabFirst,
                                            pos
                                    );
                                }
                            }
                        }
                        // Last resort: a bare entry holding only the title and nextlink, with
                        // index -1, so the next zap from it starts at the list's first channel.
                        if (playingStation == null) {
                            Log.w(TAG, "processDetail: playingStation 未匹配，使用 detail title 兜底");
                            VodDataInfo fallbackStation = new VodDataInfo();
                            fallbackStation.setTitle(detail.getTitle());
                            fallbackStation.setNextlink(nextlink);
                            setPlayingStation(fallbackStation, currentTabFirst, -1);
                        }
                    }
                    // No line matched a known source code, so nothing can play and the error
                    // countdown starts.
                    if (vodUrls.isEmpty()) {
                        // 没有可用线路：按播放失败处理
                        showPlayError();
                    } else {
                        // vodUrls holds the URLs of the last source fitPlayerSource matched; its
                        // first URL plays, and its first title also keys the program guide.
                        setVideoUrl(vodUrls.get(0).getUrl());
                        getStationPrograms(vodUrls.get(0).getTitle());
                    }
                    updateTvInfoBar();
                    // Must run after fitPlayerSource, so the saved last_selected_line names the
                    // line now in vodUrls.
                    resetPlayerLine();// 记录正在播放的线路

                }
                // Subclass hook, called for null and non-null details alike.
                closeProgressDialog();
            }

            @Override
            public void onError(NetModel.VolleyErrorInfo errorInfo) {
                Utils.showToast(context, getString(R.string.str_data_loading_error), R.drawable.toast_err);
                Log.e(TAG, "详情请求失败: " + errorInfo.message);
                closeProgressDialog();
            }
        });
    }

    /**
     * 将正在播放的线路名称记为当前选中线路
     */
    private void resetPlayerLine() {
        if (xianLuMap == null || xianLuMap.isEmpty()) {
            return;
        }
        Map.Entry<String, ArrayList<VodUrl>> playingLineEntry = null;
        for (Map.Entry<String, ArrayList<VodUrl>> entry : xianLuMap.entrySet()) {
            // Compares list contents with equals, because vodUrls is a separate copy and never the
            // same object as a map value.
            if (entry.getValue().equals(vodUrls)) {
                playingLineEntry = entry;
                break;
            }
        }
        if (playingLineEntry == null || playingLineEntry.getValue() == null || playingLineEntry.getValue().isEmpty()) {
            return;
        }
        String lineName = playingLineEntry.getKey();
        // 保存当前线路名称到 SP
        sp.edit().putString("last_selected_line", lineName).apply();
    }

    /**
     * 根据电视台名称（state 字段的值）从 TVData 中查找并按日期分组展示节目单
     * @param stationName 电视台名称（state 字段）
     */
    private void getStationProgramsByName(String stationName) {
        Log.d(TAG, "getStationPrograms: stationName=" + stationName);

        // An empty name, an unknown channel and a channel with no dated programs all clear both
        // columns. The first two also drop the cached grouping, so later date clicks show nothing.
        if (stationName == null || stationName.isEmpty()) {
            dateListAdapter.setData(new ArrayList<>());
            dateProgramListAdapter.setData(new ArrayList<>());
            currentStationProgramsByDate = null;
            return;
        }

        List<TVProgramBean> allPrograms = TVData.getProgramsByChannel(stationName);
        if (allPrograms == null) {
            Log.w(TAG, "未找到电视台 [" + stationName + "] 的节目单");
            dateListAdapter.setData(new ArrayList<>());
            dateProgramListAdapter.setData(new ArrayList<>());
            currentStationProgramsByDate = null;
            return;
        }

        // 复制并排序（不改动原列表）
        List<TVProgramBean> sortedPrograms = new ArrayList<>(allPrograms);
        // Sorting a copy leaves TVData's own list order unchanged.
        Collections.sort(sortedPrograms, new Comparator<TVProgramBean>() {
            @Override public int compare(TVProgramBean a, TVProgramBean b) {
                return compareTimeString(a.getStartTime(), b.getStartTime());
            }
        });

        // ==== 按开始时间的日期部分分组 ====
        SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
        SimpleDateFormat weekFormat = new SimpleDateFormat("EEE", Locale.CHINA);
        // These local formatters compute today at call time, unlike the instance field todayKey.
        String todayKey = dayKeyFormat.format(new Date());

        // LinkedHashMap keeps the days in sorted order, oldest first.
        Map<String, List<TVProgramBean>> grouped = new LinkedHashMap<>();
        for (TVProgramBean bean : sortedPrograms) {
            String startTime = bean.getStartTime();
            if (startTime == null || startTime.isEmpty()) continue;
            // split 一次拿到日期部分
            String timePart = startTime.split(" ")[0];
            // Start times whose part before the first space is shorter than 8 characters are
            // skipped. A start time beginning yyyyMMdd becomes the key yyyy-MM-dd, built from its
            // first four characters, the next two and the next two.
            if (timePart.length() < 8) continue;
            // 直接拼 yyyy-MM-dd
            String dayKey = timePart.substring(0, 4) + "-" + timePart.substring(4, 6) + "-" + timePart.substring(6, 8);
            if (!grouped.containsKey(dayKey)) grouped.put(dayKey, new ArrayList<TVProgramBean>());
            grouped.get(dayKey).add(bean);
        }

        // 存储到临时缓存（点击日期时直接替换节目列表，不重新查找）
        currentStationProgramsByDate = grouped;

        // 构建 StationDateBean 列表
        List<StationDateBean> dateList = new ArrayList<>();
        for (Map.Entry<String, List<TVProgramBean>> entry : grouped.entrySet()) {
            String dayKey = entry.getKey();
            boolean isToday = dayKey.equals(todayKey);
            try {
                // A key that fails to parse drops its date entry, although its programs stay in
                // the grouping.
                Date d = dayKeyFormat.parse(dayKey);
                String weekName = weekFormat.format(d);
                String displayName = displayFormat.format(d);
                dateList.add(new StationDateBean(dayKey, displayName, isToday, weekName));
            } catch (Exception ignored) {}
        }

        if (dateList.isEmpty()) {
            dateListAdapter.setData(new ArrayList<>());
            dateProgramListAdapter.setData(new ArrayList<>());
            return;
        }

        dateListAdapter.setData(dateList);

        // 默认选中今天
        int todayIndex = -1;
        // Today's date is preselected when present, otherwise the first (oldest) date, and its
        // programs load straight away.
        for (int i = 0; i < dateList.size(); i++) {
            if (dateList.get(i).isToday()) {
                todayIndex = i;
                break;
            }
        }
        int defaultIndex = (todayIndex >= 0) ? todayIndex : 0;
        dateListAdapter.current_position = defaultIndex;
        dateListAdapter.notifyDataSetChanged();
        refreshProgramsByDate(dateList.get(defaultIndex));
    }

    /**
     * 点击日期项后刷新右侧 rvDateProgram 的节目列表
     */
    private void refreshProgramsByDate(StationDateBean dateBean) {
        // A null date or a missing grouping clears the program column; a date absent from the
        // grouping shows an empty list.
        if (dateBean == null || currentStationProgramsByDate == null) {
            dateProgramListAdapter.setData(new ArrayList<>());
            return;
        }
        List<TVProgramBean> programs = currentStationProgramsByDate.get(dateBean.getDateKey());
        if (programs == null) {
            programs = new ArrayList<>();
        }
        Log.d(TAG, "refreshProgramsByDate: " + dateBean.getDateKey() + ", count=" + programs.size());
        dateProgramListAdapter.setData(programs);
    }

    /**
     * 纯字符串时间比较，不依赖 SimpleDateFormat
     */
    private static int compareTimeString(String a, String b) {
        // Nulls sort first. Only the first 8 characters (the day) are compared, so programs on the
        // same day keep their original order, because Collections.sort is stable. Strings shorter
        // than 8 are compared whole.
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        // 取前 8 位（日期部分）比较
        String aKey = a.length() >= 8 ? a.substring(0, 8) : a;
        String bKey = b.length() >= 8 ? b.substring(0, 8) : b;
        return aKey.compareTo(bKey);
    }

    /**
     * 判断当前选中的 Tab 是否正在播放的分类
     */
    private boolean isPlayingTab() {
        // Decides whether the list now shown holds the playing channel, which controls the
        // playing-row highlight and the zap-index sync.
        if (currentTabFirst.equals("difangtai")) {
            // 地方台：比较当前选中的省份与正在播放的省份
            return !currentPlayingProvince.isEmpty()
                    && currentPlayingProvince.equals(currentProvince);
        } else {
            // 其他分类：比较分类type
            return playingType != null && playingType.equals(currentTabFirst);
        }
    }

    /**
     * 将频道数据传递给 Adapter 并同步播放位置。
     * @param data 频道列表（null 视为空）
     */
    private void applyStationData(List<VodDataInfo> data) {
        // Computes the playing-tab state before the layout check. If RecyclerView is mid-layout,
        // the whole update is dropped and the adapter keeps its old rows.
        List<VodDataInfo> safeData = data != null ? data : new ArrayList<>();
        boolean playingTab = isPlayingTab();

        // RecyclerView 正在计算布局时不更新数据
        if (rvStation.isComputingLayout()) return;

        stationListAdapter.setData(safeData, playingTab);

        // Finds the playing channel by title among the new rows. A recommended channel only
        // updates the zap index, not the highlighted row.
        if (playingTab && playingStation != null) {
            // 在新数据中找到正在播放的台，把 position 同步回来
            int pos = findStationPosition(playingStation.getTitle());
            if (pos >= 0) {
                // "recommend" 类型：不同步选中 position
                if (!"recommend".equals(playingType)) {
                    stationListAdapter.current_position = pos;
                }
                setPlayingPositionInType(pos);
            }
        }
        Log.d(TAG, "applyStationData: type=" + currentTabFirst + " size=" + safeData.size()
                + " playingTab=" + playingTab);
    }

    @Override
    public String getCurrentProgram(String stationName) {
        // Called by the station adapter to show each row's current program title; returns null
        // when no program from today covers the current time.
        TVProgramBean p = getCurrentProgramBean(stationName);
        return p == null ? null : p.getTitle();
    }

    /**
     * 根据当前时间判断正在播放的节目：start ≤ 当前时间 ≤ end
     * @param stationName 电视台名称（state 字段）
     * @return 当前正在播放节目的 bean，若找不到则返回 null
     */
    private TVProgramBean getCurrentProgramBean(String stationName) {
        // Only programs whose start day is today are considered, so a program that started before
        // midnight is not reported after midnight. The first program in TVData order that covers
        // now wins.
        if (stationName == null || stationName.isEmpty()) {
            return null;
        }
        List<TVProgramBean> allPrograms = TVData.getProgramsByChannel(stationName);
        if (allPrograms == null || allPrograms.isEmpty()) {
            return null;
        }
        String todayKey = DAY_KEY_FORMAT.format(new Date());
        long now = System.currentTimeMillis();
        for (TVProgramBean p : allPrograms) {
            String st = p.getStartTime();
            String et = p.getEndTime();
            if (st == null || et == null) continue;
            // 只保留开始日期为今天的节目
            String startDayKey;
            try {
                // Any start string too short for these substrings throws, and that program is
                // skipped.
                String timePart = st.split(" ")[0];
                startDayKey = timePart.substring(0, 4) + "-"
                        + timePart.substring(4, 6) + "-"
                        + timePart.substring(6, 8);
            } catch (Exception e) { continue; }
            if (!startDayKey.equals(todayKey)) continue;
            try {
                long start = TVData.parseMillis(st);
                long end = TVData.parseMillis(et);
                //如果当前时间在节目的开始和结束时间之间
                if (start <= now && now <= end) {
                    return p;
                }
            } catch (Exception e) {
                Log.w(TAG, "parse time error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 加载分类 Tab 数据——从 TVData 构建
     */
    @SuppressLint("LongLogTag")
    private void Category() {
        // Builds tabs from TVData, adds the saved province tab, filters out blocked names for
        // display, then preloads favorites and resolves the startup channel. Empty tab data stops
        // the whole chain, so no channel plays.
        ArrayList<TypeTitleBear> allTabs = TVData.getTabData();

        if (allTabs == null || allTabs.isEmpty()) {
            Log.w(TAG, "Category: TVData.getTabData() 为空，无法继续");
            return;
        }

        //已选的地方台省份插到分类末尾
        String savedProvince = sp.getString("selected_province", "");

        if (!savedProvince.isEmpty()) {
            // insertProvinceTabAtEnd also appends to categoryTabData, but that list is cleared and
            // refilled from allTabs just below.
            insertProvinceTabAtEnd(savedProvince);
        }

        ArrayList<TypeTitleBear> filtered = filterBlockedTabs(allTabs);
        // categoryTabData 用于设置面板显示和屏蔽判断，必须从原始数据重建
        categoryTabData.clear();
        // An unfiltered copy, so blocked tabs can still be unblocked from the settings menu.
        categoryTabData.addAll(allTabs);
        tvTabAdapter.setData(filtered);

        preloadAllCategories(allTabs);
    }
    /**
     * 加载收藏频道缓存，然后执行启动策略 resolveStartupSource()
     */
    @SuppressLint("LongLogTag")
    private void preloadAllCategories(List<TypeTitleBear> allTabs) {
        if (allTabs == null || allTabs.isEmpty()) {
            return;
        }

        Log.d(TAG, "preloadAllCategories: 从 TVData 同步填充 " + allTabs.size() + " 个分类");

        // Only the favorite tab is loaded here. Other categories' lists are read from
        // categoryChannelCache, the TVData map keyed by tab or province type_en, as TVData filled
        // it.
        for (TypeTitleBear tab : allTabs) {
            String typeEn = tab.getType_en();
            if ("favorite".equals(typeEn)) {
                preloadFavoriteTab();
            }
        }

        // Startup runs only after the tab adapter has data and favorites are cached, since every
        // startup strategy walks those.
        resolveStartupSource();
    }

    /**
     * 预加载收藏 Tab 数据
     * 直接读数据库 → 按收藏时间降序排序 → 构建 VodDataInfo 列表 → 写入 categoryChannelCache
     */
    private void preloadFavoriteTab() {
        List<VodDataInfo> list = new ArrayList<>();
        List<TVSCollect> dbList = tvStationDao.queryAllTvsi();
        if (dbList != null) {
            // Newest favorite first, by collect time.
            Collections.sort(dbList, (a, b) -> Long.compare(b.getCollectTime(), a.getCollectTime()));
            for (TVSCollect sc : dbList) {
                if (sc.getChannelname() == null || sc.getChannelname().isEmpty()) continue;
                VodDataInfo v = new VodDataInfo();
                v.setTitle(sc.getChannelname());
                v.setNextlink(sc.getNextlink());
                // state carries the stored channelpic value, the same field toggleFavorite writes
                // state into, so program lookups by state keep working for favorites.
                v.setState(sc.getChannelpic());
                list.add(v);
            }
        }
        categoryChannelCache.put("favorite", list);
        Log.d(TAG, "preloadFavoriteTab: " + list.size() + " 条收藏数据已缓存");
    }
    /**
     * 地方台省份分类插到 TVData 分类列表末尾
     * 名称从 getDifangTabData() 中获取
     */
    private void insertProvinceTabAtEnd(String provinceTypeEn) {
        if (provinceTypeEn == null || provinceTypeEn.isEmpty()) return;
        ArrayList<TypeTitleBear> tabs = TVData.getTabData();
        if (tabs == null) return;
        // 检查是否已存在
        for (TypeTitleBear t : tabs) {
            // If a tab with this key already exists nothing is added, so repeated calls add it
            // only once.
            if (provinceTypeEn.equals(t.getType_en())) return;
        }
        // 从地方台数据获取省份名称
        String name = provinceTypeEn;
        // The display name comes from the province list; when the province is absent there, the
        // type_en key is used as the name.
        ArrayList<TypeTitleBear> difangTabs = TVData.getDifangTabData();
        if (difangTabs != null) {
            for (TypeTitleBear p : difangTabs) {
                if (provinceTypeEn.equals(p.getType_en())) {
                    name = p.getType_name();
                    break;
                }
            }
        }
        TypeTitleBear entry = new TypeTitleBear(provinceTypeEn, name, 1);
        // Appends to TVData's tab list and to categoryTabData; callers then run
        // refreshTabVisibility to show the new tab.
        tabs.add(entry);
        // categoryTabData 用于设置面板分类屏蔽列表，同步添加保持两端数据一致
        categoryTabData.add(entry);
    }

    private void removeProvinceTab(String provinceTypeEn) {
        if (provinceTypeEn == null || provinceTypeEn.isEmpty()) return;
        ArrayList<TypeTitleBear> tabs = TVData.getTabData();
        if (tabs == null) return;
        // Removes only the first match in each list.
        for (int i = 0; i < tabs.size(); i++) {
            TypeTitleBear t = tabs.get(i);
            if (t != null && provinceTypeEn.equals(t.getType_en())) { tabs.remove(i); break; }
        }
        for (int i = 0; i < categoryTabData.size(); i++) {
            TypeTitleBear t = categoryTabData.get(i);
            if (t != null && provinceTypeEn.equals(t.getType_en())) { categoryTabData.remove(i); break; }
        }
    }

    /**
     * 过滤掉被屏蔽的分类，返回用于显示的 Tab 列表
     * @param source 原始分类列表
     * @return 过滤后的列表（不包含被屏蔽的分类）
     */
    private ArrayList<TypeTitleBear> filterBlockedTabs(List<TypeTitleBear> source) {
        ArrayList<TypeTitleBear> result = new ArrayList<>();
        for (TypeTitleBear tb : source) {
            // Matches by display name, because the block set stores names.
            if (!blockedCategorySet.contains(tb.getType_name())) {
                result.add(tb);
            }
        }
        return result;
    }

    /**
     * 将 VideoList 中的各线路 VodUrl 分到 vodUrls / xianLuMap
     */
    private void fitPlayerSource(ArrayList<PlayerSource> playerSources) {
        // Rebuilds both structures for each detail. Each known source code copies its list into
        // xianLuMap under the source's show name and replaces the contents of vodUrls, so vodUrls
        // ends up with the last matching source in the server's order. Unknown codes and null
        // lists are skipped. Example: sources X then Y, both present, leave two lines, with
        // vodUrls holding Y's URLs.
        xianLuMap.clear();
        vodUrls.clear();
        for (int i = 0; i < playerSources.size(); i++) {
            PlayerSource playerSource = playerSources.get(i);
            // Each case reads the VideoList getter of the same name; the case bodies differ only
            // in that getter.
            switch (playerSource.getFrom()) {
                case "ESPN":
                    if (videos.getESPN() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getESPN());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getESPN()));
                    }

                    break;
                case "mgtv2":
                    if (videos.getMgtv2() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getMgtv2());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getMgtv2()));
                    }

                    break;
                case "qiyi2":
                    if (videos.getQiyi2() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getQiyi2());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getQiyi2()));
                    }

                    break;
                case "youku2":
                    if (videos.getYouku2() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getYouku2());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getYouku2()));
                    }

                    break;
                case "qq2":
                    if (videos.getQq2() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getQq2());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getQq2()));
                    }

                    break;
                case "ffm3u8":
                    if (videos.getFfm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getFfm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getFfm3u8()));
                    }

                    break;
                case "QingShan":
                    if (videos.getQingShan() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getQingShan());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getQingShan()));
                    }

                    break;
                case "xyzy":
                    if (videos.getXyzy() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getXyzy());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getXyzy()));
                    }

                    break;
                case "zxzj":
                    if (videos.getZxzj() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getZxzj());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getZxzj()));
                    }

                    break;
                case "xygz":
                    if (videos.getXygz() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getXygz());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getXygz()));
                    }

                    break;
                case "xygz2":
                    if (videos.getXygz2() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getXygz2());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getXygz2()));
                    }

                    break;
                case "shys":
                    if (videos.getShys() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getShys());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getShys()));
                    }

                    break;
                case "mtv":
                    if (videos.getMtv() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getMtv());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getMtv()));
                    }

                    break;
                case "xxvod":
                    if (videos.getXxvod() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getXxvod());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getXxvod()));
                    }

                    break;
                case "sbb":
                    if (videos.getSbb() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getSbb());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getSbb()));
                    }

                    break;
                case "dm84":
                    if (videos.getDm84() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getDm84());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getDm84()));
                    }

                    break;
                case "libvio":
                    if (videos.getLibvio() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getLibvio());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getLibvio()));
                    }

                    break;
                case "NBY":
                    if (videos.getNBY() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getNBY());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getNBY()));
                    }

                    break;
                case "czzy":
                    if (videos.getCzzy() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getCzzy());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getCzzy()));
                    }

                    break;
                case "lzm3u8":
                    if (videos.getLzm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getLzm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getLzm3u8()));
                    }

                    break;
                case "yhdm":
                    if (videos.getYhdm() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getYhdm());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getYhdm()));
                    }

                    break;
                case "nmys":
                    if (videos.getNmys() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getNmys());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getNmys()));
                    }

                    break;
                case "bfzym3u8":
                    if (videos.getBfzym3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getBfzym3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getBfzym3u8()));
                    }

                    break;
                case "leku":
                    if (videos.getLeku() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getLeku());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getLeku()));
                    }

                    break;
                case "dbm3u8":
                    if (videos.getdbm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getdbm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getdbm3u8()));
                    }

                    break;
                case "pptv":
                    if (videos.getpptv() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getpptv());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getpptv()));
                    }

                    break;

                case "m1905":
                    if (videos.getm1905() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getm1905());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getm1905()));
                    }

                    break;
                case "letv":
                    if (videos.getletv() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getletv());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getletv()));
                    }

                    break;

                case "ltnb":
                    if (videos.getltnb() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getltnb());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getltnb()));
                    }

                    break;

                case "funshion":
                    if (videos.getfunshion() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getfunshion());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getfunshion()));
                    }

                    break;
                case "rx":
                    if (videos.getrx() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getrx());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getrx()));
                    }

                    break;
                case "CL4K":
                    if (videos.getCL4K() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getCL4K());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getCL4K()));
                    }

                    break;
                case "sohu":
                    if (videos.getsohu() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getsohu());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getsohu()));
                    }

                    break;
                case "sdm3u8":
                    if (videos.getsdm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getsdm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getsdm3u8()));
                    }

                    break;
                case "hnm3u8":
                    if (videos.gethnm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.gethnm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.gethnm3u8()));
                    }

                    break;
                case "kbm3u8":
                    if (videos.getkbm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getkbm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getkbm3u8()));
                    }

                    break;
                case "tkm3u8":
                    if (videos.gettkm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.gettkm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.gettkm3u8()));
                    }

                    break;
                case "wasu":
                    if (videos.getwasu() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getwasu());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getwasu()));
                    }

                    break;
                case "mgtv":
                    if (videos.getmgtv() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getmgtv());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getmgtv()));
                    }

                    break;
                case "migu":
                    if (videos.getmigu() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getmigu());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getmigu()));
                    }

                    break;
                case "cctv":
                    if (videos.getcctv() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getcctv());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getcctv()));
                    }

                    break;
                case "cntv":
                    if (videos.getcntv() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getcntv());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getcntv()));
                    }

                    break;
                case "renrenmi":
                    if (videos.getrenrenmi() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getrenrenmi());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getrenrenmi()));
                    }

                    break;
                case "xfyun":
                    if (videos.getxfyun() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getxfyun());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getxfyun()));
                    }

                    break;
                case "bilibili":
                    if (videos.getbilibili() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getbilibili());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getbilibili()));
                    }

                    break;
                case "xigua":
                    if (videos.getxigua() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getxigua());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getxigua()));
                    }

                    break;
                case "wjm3u8":
                    if (videos.getwjm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getwjm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getwjm3u8()));
                    }

                    break;
                case "ukm3u8":
                    if (videos.getukm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getukm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getukm3u8()));
                    }

                    break;
                case "qiyi":
                    if (videos.getqiyi() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getqiyi());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getqiyi()));
                    }

                    break;
                case "qq":
                    if (videos.getqq() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getqq());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getqq()));
                    }

                    break;
                case "youku":
                    if (videos.getyouku() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getyouku());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getyouku()));
                    }

                    break;
                case "bjm3u8":
                    if (videos.getbjm3u8() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getbjm3u8());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getbjm3u8()));
                    }

                    break;
                case "other":
                    if (videos.getother() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getother());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getother()));
                    }

                    break;
                case "zb1":
                    if (videos.getZb1() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getZb1());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getZb1()));
                    }

                    break;
                case "zb2":
                    if (videos.getZb2() != null) {
                        vodUrls.clear();
                        vodUrls.addAll(videos.getZb2());
                        xianLuMap.put(playerSource.getShow(), new ArrayList<VodUrl>(videos.getZb2()));
                    }

                    break;
            }

        }

        // The failover queue restarts with every line name, in HashMap key order.
        lineNames.clear();
        lineNames.addAll(xianLuMap.keySet());
    }

    /**
     * 获取电视台节目列表
     * 按电视台名称（state 字段的值）查找节目单
     * @param channelName 电视台名称
     */
    private void getStationPrograms(String channelName) {
        // Thin wrapper, so all callers key the program guide the same way.
        getStationProgramsByName(channelName);
    }

    /**
     * 设置视频播放地址并开始播放（先校验会员状态）
     * @param url 视频播放地址
     */
    public void setVideoUrl(String url)
    {
        //先立即停止上一次播放
        i_video_view.stopPlayback();

            // 会员验证，非会员跳转到开通页
            netModel.checkVipStatus(new com.cyrano.tvlauncher.tv2.NetModel.VipCheckCallback() {
                // The previous stream stops before the membership check, so a non-member sees
                // playback stop and is sent to the membership screen. Members continue to
                // fetchPlayUrl with the same line URL.
                @Override
                public void onVipResult(boolean isVip) {
                    if (!isVip) {
                        Log.d(TAG, "setVideoUrl: 非会员，跳转 EmpowerActivity");
                        Toast.makeText(VodTVLivePlayActivity.this, "请先开通会员", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(VodTVLivePlayActivity.this, EmpowerActivity.class));
                        progressBar.setVisibility(View.GONE);
                        return;
                    }

                    Log.d(TAG, "setVideoUrl: 会员验证通过，解析播放地址");
                    fetchPlayUrl(url);
                }
            });

    }
    /**
     * 通过接口获取真实播放地址并设置到 IjkVideoView
     * 返回 code == 200 时设置播放地址并开始播放
     */
    @SuppressLint("WrongConstant")
    private void fetchPlayUrl(String url)
    {
        // Builds an RC4-encrypted key header from the stored account, password, app version and a
        // URL-encoded series label, then asks Client to resolve the line URL. On code 200 the
        // resolved address and its headers go to IjkVideoView. Any other code, and any request
        // error except code 3, goes through playErrorListener.
        String account = sp.getString("userName", "");
        String password = sp.getString("passWord", "");
        // The version string is parsed as a double for the edition field.
        double value=Double.valueOf(Utils.getVersion(this).toString());
        String UTF8=null;

        String seriesName = "";
        if (playingStation != null && playingStation.getTitle() != null) {
            seriesName = playingStation.getTitle();
        }
        String programName = "";
        try {
            if (vodUrls != null && !vodUrls.isEmpty() && vodUrls.get(0) != null && vodUrls.get(0).getTitle() != null) {
                programName = vodUrls.get(0).getTitle();
            }
            // The series label is the channel title, a hyphen and the first URL's title,
            // URL-encoded: title A B with program C becomes A+B-C. If encoding fails, UTF8 stays
            // null and the key carries null.
            UTF8 = URLEncoder.encode(seriesName + "-" + programName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        // RC4 key decrypted from the stored Y preference.
        String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(VodTVLivePlayActivity.this,"Y",""),Constant.numberkey);
        String key ="&account="+account+"&password="+password+"&series="+UTF8+"&edition="+value;
        headers.put("app", Api.APPID);
        headers.put("key", Rc4.encry_RC4_string(key,RC4KEY));
        // The line URL is appended unchanged after ?url=.
        String requestUrl = Client+"/?url="+url;

        Log.d(TAG, "fetchPlayUrl url:" + requestUrl);


        // Timeout is the value kept from the previous reply, 25 on the first call.
        netModel.getPlayUrl(requestUrl, headers, Timeout, new NetModel.Callback<NetModel.Json>() {
            @Override
            public void onSuccess(NetModel.Json playInfo) {
                // A null reply shows a toast and hides the progress bar, with no failover.
                if (playInfo == null) {
                    Utils.showToast(VodTVLivePlayActivity.this, "无法解析", R.drawable.toast_smile);
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                // Only code 200 plays; this reply's timeout also updates Timeout for the next
                // call.
                if (playInfo.getCode() == 200) {
                    Log.d(TAG, "playInfo  200");
                    String url = playInfo.getUrl();
                    String UserAgent = playInfo.getUserAgent();
                    String allowCrossProtocolRedirects = playInfo.getallowCrossProtocolRedirects();
                    String Referer = playInfo.getReferer();
                    String Origin = playInfo.getOrigin();
                    String IP = playInfo.getIP();
                    String Cookie = playInfo.getCookie();
                    int timeout = playInfo.gettimeout();
                    Log.d(TAG, "playInfo.getReferer() " + playInfo.getReferer());
                    Log.d(TAG, "playInfo.getMsg() " + playInfo.getMsg());
                    Log.d(TAG, "playInfo.getUrl() " + playInfo.getUrl());
                    Log.d(TAG, "playInfo.getUserAgent() " + playInfo.getUserAgent());
                    Log.d(TAG, "playInfo.getOrigin() " + playInfo.getOrigin());
                    Log.d(TAG, "playInfo.getClient() " + playInfo.getClient());
                    Log.d(TAG, "playInfo.getmaxClient() " + playInfo.getmaxClient());
                    Log.d(TAG, "playInfo allowCrossProtocolRedirects " + allowCrossProtocolRedirects);
                    // Example: a reply timeout of 10 makes the next resolve use 14; a timeout of 0
                    // resets it to 25.
                    if (timeout != 0) {
                        Timeout = timeout + 4;
                    } else {
                        Timeout = 25;
                    }
                    // Gives the stream the headers from the reply; playback starts later in
                    // onPrepared.
                    i_video_view.setVideoURI(Uri.parse(url), UserAgent, "true", Referer, Origin, IP, Cookie, false);
                } else {
                    // Passes the server code as the what argument with a null player, so line
                    // failover and the error countdown run just as for a player error.
                    playErrorListener.onError(null, playInfo.getCode(), 0);
                }

            }

            @Override
            public void onError(NetModel.VolleyErrorInfo errorInfo) {
                Log.d(TAG, "onErrorResponse");
                // Code 3 only shows a toast, leaving playback stopped with no countdown.
                if (errorInfo.code == 3) {
                    Utils.showToast(VodTVLivePlayActivity.this, "客户端不存在!", R.drawable.toast_err);
                } else {
                    playErrorListener.onError(null, errorInfo.code, 0);
                }

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Everything here runs on key-up; key-down events go straight to super. Any key-up while a
        // panel is open restarts that panel's 5-second idle timer.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // 收到有效按键，重置倒计时
            if (ll_video_source.getVisibility() == View.VISIBLE) {
                ll_video_source.removeCallbacks(sourceHideRunnable);
                ll_video_source.postDelayed(sourceHideRunnable, 5000);
            }
            if (isSettingsPanelVisible) {
                rv_settings_main.removeCallbacks(settingsPanelRunnable);
                rv_settings_main.postDelayed(settingsPanelRunnable, 5000);
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // 优先关闭电视台列表面板
                    if (ll_video_source.getVisibility() == View.VISIBLE) {
                        ll_video_source.setVisibility(View.GONE);
                        hideDatePanel();
                        hideProvince();
                        return true;
                    }
                    if (isSettingsPanelVisible) {
                        hideSettingsPanel();
                        return true;
                    }
                    break;

                // Menu toggles the settings panel and is consumed.
                case KeyEvent.KEYCODE_MENU:
                    if (isSettingsPanelVisible) {
                        hideSettingsPanel();
                    } else {
                        showSettingsPanel();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // 列表框任一打开时用 RV 原生上下选项
                    if (ll_video_source.getVisibility() == View.VISIBLE || isSettingsPanelVisible) {
                        // With a panel open, up and down move focus in its list; otherwise they
                        // zap channels.
                        return super.dispatchKeyEvent(event);
                    }
                    switchToPrevStation();
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (ll_video_source.getVisibility() == View.VISIBLE || isSettingsPanelVisible) {
                        return super.dispatchKeyEvent(event);
                    }
                    switchToNextStation();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right and left only move the sub-menu flag; the first press in each
                    // direction is consumed and not passed to the view.
                    if (isSettingsPanelVisible && !isSettingsFocusOnSub) {
                        isSettingsFocusOnSub = true;
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isSettingsPanelVisible && isSettingsFocusOnSub) {
                        isSettingsFocusOnSub = false;
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Opens the channel list if nothing is open, then falls through to super so
                    // the focused view also sees the key.
                    showTVListPanel();
                    break;

                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                    // digit: KEYCODE_7 minus KEYCODE_0 is 7.
                    int num = event.getKeyCode() - KeyEvent.KEYCODE_0;
                    appendChannelNumberDigit(num);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 触摸事件转发：列表或设置面板打开时重置 5 秒自动关闭计时
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch anywhere, even outside a panel, restarts the open panels' idle timers before
        // normal dispatch.
        if (ll_video_source.getVisibility() == View.VISIBLE) {
            ll_video_source.removeCallbacks(sourceHideRunnable);
            ll_video_source.postDelayed(sourceHideRunnable, 5000);
        }
        if (isSettingsPanelVisible) {
            rv_settings_main.removeCallbacks(settingsPanelRunnable);
            rv_settings_main.postDelayed(settingsPanelRunnable, 5000);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 显示 TV 电视列表面板——仅在列表和设置面板都隐藏时才弹出
     */
    private void showTVListPanel() {
        // 仅当面板隐藏时才弹出
        if (ll_video_source.getVisibility() != View.GONE
                || ll_settings_panel.getVisibility() != View.GONE) {return;}

        ll_tv_info_bar.setVisibility(View.GONE);

        // 焦点留给 applyToUI 同步到正在播放的台，显示时不让系统把焦点先给第一个分类
        ll_video_source.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Descendant focus stays blocked until applyToUI runs in the posted task, so the system
        // cannot focus the first tab first.
        ll_video_source.setVisibility(View.VISIBLE);
        ll_video_source.removeCallbacks(sourceHideRunnable);
        ll_video_source.postDelayed(sourceHideRunnable, 5000);

        isDatePanelVisible = false;
        // 布局完成后再同步焦点和位置
        ll_tv_info_bar.post(new Runnable() {
            // Posting defers the sync until after the list has been laid out.
            @Override
            public void run() {
               applyToUI();
            }
        });
    }

    /**
     * 切换到上一个台——基于 playingPositionInType 增减
     * 使用 playingType 对应的频道列表
     */
    private void switchToPrevStation() {
        // The zap list follows playingType: a province list for difangtai, the first available tab
        // for recommend (which also rewrites playingType), otherwise the type's own list. Stepping
        // back wraps around: from index 0 of 10 channels it goes to 9, and from the unknown -1 it
        // gives (-2 + 10) % 10 = 8.
        List<VodDataInfo> staionList;
        if ("difangtai".equals(playingType)) {
            staionList = categoryChannelCache.get(currentPlayingProvince);
        } else if ("recommend".equals(playingType)) {
            // 推荐频道：使用首个可用分类作快捷切换
            staionList = categoryChannelCache.get(findFirstAvailableTabType());
        } else {
            staionList = categoryChannelCache.get(playingType);
        }
        if (staionList == null) return;
        int count = staionList.size();
        if (count == 0) return;
        int newIndex = (playingPositionInType - 1 + count) % count;
        playStationAt(newIndex, staionList);
    }

    /**
     * 切换到下一个台——基于 playingPositionInType 增减
     */
    private void switchToNextStation() {
        // Same list choice as switchToPrevStation. Forward steps wrap with (index + 1) % count, so
        // the last of 10 channels goes to 0 and an unknown -1 also goes to 0.
        List<VodDataInfo> staionList;
        if ("difangtai".equals(playingType)) {
            staionList = categoryChannelCache.get(currentPlayingProvince);
        } else if ("recommend".equals(playingType)) {
            staionList = categoryChannelCache.get(findFirstAvailableTabType());
        } else {
            staionList = categoryChannelCache.get(playingType);
        }
        if (staionList == null) return;
        int count = staionList.size();
        if (count == 0) return;
        int newIndex = (playingPositionInType + 1) % count;
        playStationAt(newIndex, staionList);
    }

    /**
     * 播放指定位置的频道。
     */
    private void playStationAt(int index, List<VodDataInfo> staionList) {
        // Out-of-range indexes and null entries do nothing.
        if (index < 0 || index >= staionList.size()) return;
        VodDataInfo vod = staionList.get(index);
        if (vod == null) return;
        // Keeps playingType and stores the new index, so repeated zaps step on from here.
        setPlayingStation(vod, playingType, index);
        processDetail(vod.getNextlink());
        getStationPrograms(vod.getState());
        updateTvInfoBar();
        // With the list open, its highlight and the date panel follow the new channel.
        if (ll_video_source.getVisibility() == View.VISIBLE) {
            syncStationListFocus();
            doScrollDateAndPrograms(vod.getState());
        }
    }

    // ================ 供子类重写 ================

    protected void closeProgressDialog() { }

    /**
     * 取消网络请求
     */
    @Override
    protected void onStop() {
        // Cancels pending requests through netModel once the screen is no longer visible.
        super.onStop();
        if (netModel != null) netModel.cancelAll();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Log.d(TAG, "onStop.....");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onStop.....");
        // Pauses playback and stops speed sampling and the loading animation; onResume restarts
        // all three.
        if (i_video_view != null) {
            i_video_view.pause();
        }
        if (mSpeedHandler != null && speedRunnable != null) {
            mSpeedHandler.removeCallbacks(speedRunnable);
        }
        if (iv_loading_gif != null) {
            iv_loading_gif.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netModel != null) netModel.cancelAll();
        // Removes every pending callback and message on the handler: speed ticks, the info-bar
        // hide and the channel-number commit.
        if (mSpeedHandler != null) mSpeedHandler.removeCallbacksAndMessages(null);
        i_video_view.stopPlayback();
        if(mCountDownTimer!=null){
            mCountDownTimer.cancel();
        }
        if(aIOpenSearchReceiver != null) {
            LocalBroadcastManager.getInstance(VodTVLivePlayActivity.this).unregisterReceiver(aIOpenSearchReceiver);
        }
        Log.d(TAG, "onDestroy.....");
    }

    // ================ 时间轴面板控制 ================

    private void showDatePanel() {
        // 隐藏分类/省份列表，显示日期面板 + 左箭头
        hideProvince();
        // The date panel replaces the tab and province columns. The list gets a left-rounded
        // background, and the date list re-selects its current row after layout.
        flTab.setVisibility(View.GONE);
        ivSourceRight.setVisibility(View.GONE);
        ivSourceLeft.setVisibility(View.VISIBLE);
        flDate.setVisibility(View.VISIBLE);
        rvDateProgram.setVisibility(View.VISIBLE);
        ll_video_source_list.setBackgroundResource(R.drawable.bg_btn_left_round);
        isDatePanelVisible = true;
        rvDate.post(() -> rvDate.setSelection(dateListAdapter.current_position));
    }

    private void hideDatePanel() {
        // 隐藏日期面板，恢复分类列表
        ll_video_source_list.setVisibility(View.VISIBLE);
        // Restores the tab column, or the province column alone when the difangtai tab is shown
        // and the list is open.
        ivSourceRight.setVisibility(View.VISIBLE);
        ivSourceLeft.setVisibility(View.GONE);
        flDate.setVisibility(View.GONE);
        rvDateProgram.setVisibility(View.GONE);
        ll_video_source_list.setBackgroundResource(R.drawable.bg_btn_right_round);
        isDatePanelVisible = false;
        // 地方台分类时恢复显示省份列表
        if ("difangtai".equals(currentTabFirst) && ll_video_source.getVisibility() == View.VISIBLE) {
            showProvince(true);
        } else {
            flTab.setVisibility(View.VISIBLE);
        }
    }

    // ================ 收藏功能 ================

    /**
     * 从数据库加载收藏标题到内存缓存（启动时调用一次，避免每次刷新都查库）
     */
    private void loadFavoriteCache() {
        // The cache holds titles, matching how favorites are keyed everywhere in this class.
        favoriteTitleCache.clear();
        List<TVSCollect> list = tvStationDao.queryAllTvsi();
        if (list != null) {
            for (TVSCollect sc : list) {
                if (sc.getChannelname() != null) {
                    favoriteTitleCache.add(sc.getChannelname());
                }
            }
        }
    }

    /**
     * 切换电视台收藏状态（长按触发）
     * 已收藏 → 取消收藏；未收藏 → 添加收藏
     */
    private void toggleFavorite(VodDataInfo vod) {
        // Favorites are matched by title alone; null or empty titles are ignored.
        if (vod == null) return;
        String title = vod.getTitle();
        if (title == null || title.isEmpty()) return;
        List<TVSCollect> list = tvStationDao.queryAllTvsi();

        TVSCollect existing = null;

        if (list != null) {
            for (TVSCollect sc : list) {
                if (sc.getChannelname() != null && sc.getChannelname().equals(title)) {
                    existing = sc;
                    break;
                }
            }
        }
        if (existing != null) {
            // 已收藏 → 取消收藏
            tvStationDao.deleteTvsi(existing);
            favoriteTitleCache.remove(title);
            Utils.showToast(VodTVLivePlayActivity.this, "已取消收藏 " + title, R.drawable.toast_smile);
        } else {
            // 未收藏 → 添加收藏
            TVSCollect tvsi = new TVSCollect();
            tvsi.setChannelname(title);
            // state is stored in channelpic, which preloadFavoriteTab and updateFavoriteCache read
            // back into state.
            tvsi.setChannelpic(vod.getState() == null ? "" : vod.getState());
            tvsi.setNextlink(vod.getNextlink() != null ? vod.getNextlink() : "");
            tvsi.setTvindex(-1);
            // The collect time orders the favorites tab newest first.
            tvsi.setCollectTime(System.currentTimeMillis());
            tvStationDao.addTvsi(tvsi);
            favoriteTitleCache.add(title);
            Utils.showToast(VodTVLivePlayActivity.this, "已收藏 " + title, R.drawable.toast_smile);
        }

        // 同步内存缓存（updateFavoriteCache 统一维护 categoryChannelCache["favorite"]）
        updateFavoriteCache();

        // 收藏 Tab 下，刷新列表
        if (isFavoriteTab) {
            // On the favorite tab the list refreshes at once. When the last favorite is removed,
            // the date panel closes and focus returns to the tab column.
            applyStationData(categoryChannelCache.get("favorite"));
            if (favoriteTitleCache.isEmpty()) {
                if (flDate.getVisibility() == View.VISIBLE) {
                    hideDatePanel();
                }
                rvTab.requestFocus();
            }
        }
    }

    /**
     * 更新收藏缓存（按收藏时间降序排列，最新收藏排第一）
     */
    private void updateFavoriteCache() {
        // Same rebuild as preloadFavoriteTab: newest first, blank names skipped, and the favorite
        // entry replaced by a new list.
        List<VodDataInfo> list = new ArrayList<>();
        List<TVSCollect> dbList = tvStationDao.queryAllTvsi();
        if (dbList != null) {
            Collections.sort(dbList, (a, b) -> Long.compare(b.getCollectTime(), a.getCollectTime()));
            for (TVSCollect sc : dbList) {
                if (sc.getChannelname() == null || sc.getChannelname().isEmpty()) continue;
                VodDataInfo v = new VodDataInfo();
                v.setTitle(sc.getChannelname());
                v.setNextlink(sc.getNextlink());
                v.setState(sc.getChannelpic());
                list.add(v);
            }
        }
        categoryChannelCache.put("favorite", list);
    }

    /**
     * 电视台列表显示后，同步分类/省份/频道的焦点和高亮，并滚动日期面板到当前播放台
     */
    private void applyToUI() {
        // Re-enables the descendant focus that showTVListPanel blocked, and reopens the list if it
        // was hidden in the meantime.
        ll_video_source.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (ll_video_source.getVisibility() != View.VISIBLE) {
            ll_video_source.setVisibility(View.VISIBLE);
            ll_video_source.removeCallbacks(sourceHideRunnable);
            ll_video_source.postDelayed(sourceHideRunnable, 5000);
        }
        // Without a playing channel and type, focus simply goes to the tab column.
        if (playingStation == null || playingType == null) {
            if (rvTab != null) rvTab.requestFocus();
            return;
        }

        // playingType 可能是 "recommend"（不是有效分类），重定向到首个可用分类
        String outerTab = playingType;
        // recommend is not a tab, so the list opens on the first tab that has channels.
        if ("recommend".equals(outerTab)) {
            String fallback = findFirstAvailableTabType();
            if (fallback != null) outerTab = fallback;
        }

        // 同步外层分类 tab 焦点/高亮
        syncTvTabFocus(outerTab);

        // 地方台特殊处理
        boolean isDifangtai = "difangtai".equals(outerTab);
        if (isDifangtai) {
            // The province column is filled from TVData only when it is not already visible. Its
            // highlight then moves to the playing province, and the tab column hides.
            if (flProvince.getVisibility() != View.VISIBLE) {
                showProvince(true);
                provinceTabAdapter.setData(filterBlockedTabs(TVData.getDifangTabData()));
            }
            syncProvinceTabFocus(currentPlayingProvince);
            flTab.setVisibility(View.GONE);
        } else {
            flProvince.setVisibility(View.GONE);
        }

        // The shown tab becomes the playing category before processList runs, so isPlayingTab sees
        // them as equal and highlights the playing row.
        currentTabFirst = outerTab;
        isFavoriteTab = "favorite".equals(outerTab);

        // 地方台 processList 传 currentPlayingProvince，其它传 outerTab
        if (isDifangtai) {
            processList(currentPlayingProvince);
        } else {
            processList(outerTab);
        }
        // 同步频道列表焦点
        syncStationListFocus();

        // 滚动日期面板到当前播放台
        String state = playingStation.getState();
        if (state != null) {
            doScrollDateAndPrograms(state);
        }
    }

    /**
     * 查找第一个有频道且非推荐、非收藏的分类 type.
     */
    private String findFirstAvailableTabType() {
        // Skips recommend and favorite and returns the first visible tab with cached channels, or
        // null. As a side effect, a recommend playingType is rewritten to the found type, so later
        // zaps use that list directly.
        if (tvTabAdapter == null) return null;
        for (int i = 0; i < tvTabAdapter.getItemCount(); i++) {
            TypeTitleBear t = tvTabAdapter.getItem(i);
            if (t == null) continue;
            String type = t.getType_en();
            if ("recommend".equals(type) || "favorite".equals(type)) continue;
            List<VodDataInfo> cached = categoryChannelCache.get(type);
            if (cached != null && !cached.isEmpty()) {
                if ("recommend".equals(playingType)) playingType = type;
                return type;
            }
        }
        return null;
    }

    /**
     * 同步外层分类 tab 高亮并滚动到该位置
     * @param type 分类 type_en 标识
     */
    private void syncTvTabFocus(String type) {
        if (tvTabAdapter == null) return;
        for (int i = 0; i < tvTabAdapter.getItemCount(); i++) {
            TypeTitleBear t = tvTabAdapter.getItem(i);
            if (t != null && type.equals(t.getType_en())) {
                // Redraws only when the highlight actually moves.
                if (tvTabAdapter.current_position != i || tvTabAdapter.click_position != i) {
                    tvTabAdapter.current_position = i;
                    tvTabAdapter.click_position = i;
                    tvTabAdapter.notifyDataSetChanged();
                    rvTab.scrollToPosition(i);
                }
                break;
            }
        }
    }

    /**
     *同步地方省份 tab 焦点/高亮
     * @param type 省份 type_en
     */
    private void syncProvinceTabFocus(String type) {
        if (provinceTabAdapter == null) return;
        for (int i = 0; i < provinceTabAdapter.getItemCount(); i++) {
            TypeTitleBear p = provinceTabAdapter.getItem(i);
            if (p != null && type.equals(p.getType_en())) {
                provinceTabAdapter.current_position = i;
                provinceTabAdapter.click_position = i;
                provinceTabAdapter.notifyDataSetChanged();
                rvProvince.scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * 同步 station 列表焦点/播放标识
     */
    private void syncStationListFocus() {
        // Looks up the playing title among the shown rows and stores the result as the zap index;
        // no match sets -1. A recommended channel leaves the row highlight alone. The list scrolls
        // to the position after layout.
        if (stationListAdapter == null || playingStation == null) return;
        String name = playingStation.getTitle();
        int pos = name != null ? findStationPosition(name) : -1;
        setPlayingPositionInType(pos);
        // "recommend" 类型：不同步选中 position
        if (!"recommend".equals(playingType)) {
            stationListAdapter.current_position = pos;
            stationListAdapter.notifyDataSetChanged();
        }
        rvStation.post(() -> rvStation.setSelection(pos));
    }

    /**
     * 在当前 stationListAdapter 列表中查找指定名称的台，找到返回其下标，找不到返回 -1
     * @param title 电视台名称
     */
    private int findStationPosition(String title) {
        // Linear scan by exact title: the first match wins, and the result is -1 when the title is
        // absent or null.
        if (stationListAdapter == null || title == null) return -1;
        for (int i = 0; i < stationListAdapter.getDataCount(); i++) {
            if (title.equals(stationListAdapter.getDataTitle(i))) return i;
        }
        return -1;
    }

    // ================ 频道号快速输入 ================

    /** 逐位累积数字键输入，3 位提交 / 2s 定时提交 */
    private void appendChannelNumberDigit(int digit) {
        // Example: pressing 1 then 2 shows 12 and commits two seconds later, while pressing 1, 2,
        // 3 commits at once. The timer is re-posted even after an immediate commit; it then finds
        // an empty buffer and returns.
        input_number.setVisibility(View.VISIBLE);
        channelNumberBuffer.append(digit);
        input_number.setText(channelNumberBuffer.toString());
        if (channelNumberBuffer.length() >= 3) {
            commitChannelNumber();
        }
        mSpeedHandler.removeCallbacks(channelNumberCommitRunnable);
        mSpeedHandler.postDelayed(channelNumberCommitRunnable, 2000);
    }

    private final Runnable channelNumberCommitRunnable = () ->commitChannelNumber();

    private void commitChannelNumber() {
        // The buffer is emptied before parsing so the next digit starts a new number. 007 parses
        // to 7, and 000 parses to 0, which is ignored.
        input_number.setVisibility(View.GONE);
        String numStr = channelNumberBuffer.toString();
        channelNumberBuffer.setLength(0);
        if (numStr.isEmpty()) return;
        final int target;
        try {
            target = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return;
        }
        if (target <= 0) return;

        // 查找放后台线程，避免阻塞主线程
        ThreadPoolManager.getInstance().addTask(() -> {
            // Searches all non-favorite lists off the main thread, in map iteration order. The
            // first channel whose number equals the target decides the category (parentType), the
            // province (subParentType) and the index.
            String findType = null;
            String subParent = null;
            int indexInList = -1;
            int hitCount = 0;
            int firstSampleNumber = -1;

            for (Map.Entry<String, List<VodDataInfo>> entry : categoryChannelCache.entrySet()) {
                String type = entry.getKey();
                List<VodDataInfo> stations = entry.getValue();
                if (stations == null || stations.isEmpty()) continue;
                if ("favorite".equals(type)) continue;

                // 首条采样，判断 number 字段是否有值
                if (firstSampleNumber == -1) {
                    // The sampled number is only used for logging.
                    firstSampleNumber = stations.get(0).getNumber();
                    Log.d(TAG, "commitChannelNumber: cache size=" + categoryChannelCache.size() + " firstType=" + type + " firstNumber=" + firstSampleNumber + " target=" + target);
                }

                for (int i = 0; i < stations.size(); i++) {
                    VodDataInfo s = stations.get(i);
                    if (s == null) continue;
                    if (s.getNumber() == target) {
                        findType = s.getParentType();
                        subParent = s.getSubParentType();
                        indexInList = i;
                        hitCount++;
                        break;
                    }
                }
                if (findType != null) break;
            }
            Log.d(TAG, "commitChannelNumber: target=" + target + " hitCount=" + hitCount + " findType=" + findType + " subParent=" + subParent + " indexInList=" + indexInList);
            if (findType != null && indexInList >= 0) {
                final String fFindType = findType;
                final String fSubParent = subParent;
                final int fIndex = indexInList;
                runOnUiThread(() -> {
                    // Back on the main thread, the list is chosen again from the found category,
                    // as the zap methods do, and the found index is checked against it before
                    // playing.
                    this.playingType = fFindType;
                    if (fSubParent != null && !fSubParent.isEmpty()) {
                        this.currentPlayingProvince = fSubParent;
                    }
                    List<VodDataInfo> stationList;
                    if ("difangtai".equals(this.playingType)) {
                        stationList = categoryChannelCache.get(this.currentPlayingProvince);
                    } else if ("recommend".equals(this.playingType)) {
                        stationList = categoryChannelCache.get(findFirstAvailableTabType());
                    } else {
                        stationList = categoryChannelCache.get(this.playingType);
                    }
                    if (stationList == null || stationList.isEmpty()) return;
                    if (fIndex >= stationList.size()) {
                        Utils.showToast(this, "频道号 " + target + " 不存在", R.drawable.toast_err);
                        return;
                    }
                    playStationAt(fIndex, stationList);
                });
            } else {
                runOnUiThread(() -> Utils.showToast(this, "频道号 " + target + " 不存在", R.drawable.toast_err));
            }
        });
    }

    /** 语音指令播放频道：按 title 模糊匹配（contains + 忽略大小写），全局查找 */
    private void commitChannelByKeyword(String keyword) {
        // Case-insensitive substring match on titles across all non-favorite lists; the first hit
        // in map order plays. Example: the keyword news matches City News HD. No match shows a
        // toast containing the keyword.
        if (TextUtils.isEmpty(keyword)) return;
        final String target = keyword.trim();

        ThreadPoolManager.getInstance().addTask(() -> {
            String findType = null;
            String subParent = null;
            int indexInList = -1;

            for (Map.Entry<String, List<VodDataInfo>> entry : categoryChannelCache.entrySet()) {
                String type = entry.getKey();
                List<VodDataInfo> stations = entry.getValue();
                if (stations == null || stations.isEmpty()) continue;
                if ("favorite".equals(type)) continue;

                for (int i = 0; i < stations.size(); i++) {
                    VodDataInfo s = stations.get(i);
                    if (s == null) continue;
                    String title = s.getTitle();
                    if (TextUtils.isEmpty(title)) continue;
                    // contains + 忽略大小写匹配
                    if (title.toLowerCase().contains(target.toLowerCase())) {
                        findType = s.getParentType();
                        subParent = s.getSubParentType();
                        indexInList = i;
                        break;
                    }
                }
                if (findType != null) break;
            }

            if (findType != null && indexInList >= 0) {
                final String fFindType = findType;
                final String fSubParent = subParent;
                final int fIndex = indexInList;
                runOnUiThread(() -> {
                    this.playingType = fFindType;
                    if (fSubParent != null && !fSubParent.isEmpty()) {
                        this.currentPlayingProvince = fSubParent;
                    }
                    List<VodDataInfo> stationList;
                    if ("difangtai".equals(this.playingType)) {
                        stationList = categoryChannelCache.get(this.currentPlayingProvince);
                    } else if ("recommend".equals(this.playingType)) {
                        stationList = categoryChannelCache.get(findFirstAvailableTabType());
                    } else {
                        stationList = categoryChannelCache.get(this.playingType);
                    }
                    if (stationList == null || stationList.isEmpty()) return;
                    // An index out of range for the re-chosen list ends silently, unlike number
                    // entry, which shows a toast.
                    if (fIndex >= stationList.size()) return;
                    playStationAt(fIndex, stationList);
                });
            } else {
                runOnUiThread(() -> Utils.showToast(this, "未找到电视台: " + target, R.drawable.toast_err));
            }
        });
    }

    // ================ 通用辅助 ================

    /**
     * 滚动时间轴到今天 + 定位到正在播放的节目
     */
    private void doScrollDateAndPrograms(String stationName) {
        // Uses the guide grouped by the last getStationProgramsByName call. It selects today's
        // date, or the first date, and scrolls the program column to the current program by title.
        if (currentStationProgramsByDate == null || currentStationProgramsByDate.isEmpty()) return;
        List<StationDateBean> cachedDates = buildDateListForCurrent();
        int dateIndex = -1;
        for (int i = 0; i < cachedDates.size(); i++) {
            if (todayKey.equals(cachedDates.get(i).getDateKey())) {
                dateIndex = i;
                break;
            }
        }
        if (dateIndex < 0 && !cachedDates.isEmpty()) dateIndex = 0;
        if (dateIndex < 0) return;

        dateListAdapter.current_position = dateIndex;
        dateListAdapter.notifyItemChanged(dateIndex);
        rvDate.scrollToPosition(dateIndex);

        StationDateBean sel = cachedDates.get(dateIndex);
        refreshProgramsByDate(sel);

        // 定位到当前播放节目
        String progName = getCurrentProgram(stationName);
        // The first row whose title equals the current program is highlighted; with no current
        // program, the scroll position stays as it was.
        if (progName != null && !progName.isEmpty()) {
            for (int i = 0; i < dateProgramListAdapter.getItemCount(); i++) {
                if (progName.equals(dateProgramListAdapter.getProgramTitle(i))) {
                    rvDateProgram.scrollToPosition(i);
                    dateProgramListAdapter.setCurrentPosition(i);
                    dateProgramListAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * 构建当前电视台的日期列表
     */
    private List<StationDateBean> buildDateListForCurrent() {
        // Labels combine the date and the weekday, as MM-dd followed by the short weekday name; a
        // key that fails to parse keeps the raw key as its label.
        List<StationDateBean> result = new ArrayList<>();
        if (currentStationProgramsByDate == null) return result;
        
        for (Map.Entry<String, List<TVProgramBean>> entry : currentStationProgramsByDate.entrySet()) {
            String dayKey = entry.getKey();
            String displayName = dayKey;
            boolean isToday = dayKey.equals(todayKey);
            try {
                Date d = dayKeyFormat.parse(dayKey);
                displayName = displayFormat.format(d) + " " + weekFormat.format(d);
            } catch (Exception ignored) {}
            result.add(new StationDateBean(dayKey, displayName, isToday));
        }
        return result;
    }
}
