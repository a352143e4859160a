/*
 * The launcher. It stores the shipped settings (assets/config.json) in the "cyrano" preferences as
 * the app reads them: the server addresses and keys RC4-encrypted with Constant.numberkey, the
 * rest as they are, and sets grzx for the exit dialog. It then loads the categories, the local
 * provinces, each category's and province's channels and the XMLTV guide from the server into
 * TVData, starts the services and opens the live screen. When the server cannot be reached it says
 * so with a toast.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.cyrano.tvlauncher.application.TitanService;
import com.cyrano.tvlauncher.dao.bean.TypeTitleBear;
import com.cyrano.tvlauncher.tv2.TVData;
import com.cyrano.tvlauncher.tv2.TVProgramBean;
import com.cyrano.tvlauncher.tv2.TVxmlParseter;
import com.cyrano.tvlauncher.tvlive.network.ThreadPoolManager;
import com.cyrano.tvlauncher.utils.Constant;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.view.MyvService;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreate parses the bundled config on the main thread and hands only the plain pgUrl to
 * loadData. loadData runs on the shared pool and makes every request one after another through get
 * and read. Nothing reaches TVData until all requests and the guide parse have succeeded; the
 * lists and map are then replaced on the main thread, so the live screen opened next sees a
 * complete set. grzx is static, so its value holds for the whole process once a launch has set it.
 */
public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    /** 1: the exit dialog offers the personal centre; 0: it offers cancel */
    public static int grzx = 0;

    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pgUrl;
        try {
            // saveSettings reads keys with opt methods, which do not throw on missing keys, so a
            // failure here means the asset is missing or unreadable, or is not a JSON object; the
            // method then returns without finishing the activity and without starting any load.
            pgUrl = saveSettings(new JSONObject(new String(read(getAssets().open("config.json")), "UTF-8")));
        } catch (Exception e) {
            Log.e(TAG, "settings: " + e);
            Utils.showToast(this, "配置读取失败", R.drawable.toast_err);
            return;
        }
        // The requests block, so they run on a pool worker rather than the main thread.
        ThreadPoolManager.getInstance().addTask(() -> loadData(pgUrl));
    }

    /** 保存配置：地址与密钥按 Constant.numberkey 加密，返回 pgUrl */
    private String saveSettings(JSONObject config) {
        SharedPreferences.Editor editor = getSharedPreferences("cyrano", MODE_PRIVATE).edit();
        // A missing key yields "" from optString, and Rc4 returns "" for empty input, so the
        // stored value is "" and not cipher text.
        for (String key : new String[]{"pgUrl", "HOST", "Client", "yryUrl", "Y", "P"}) {
            editor.putString(key, Rc4.encry_RC4_string(config.optString(key), Constant.numberkey));
        }
        editor.putString("Authorization", config.optString("Authorization"));
        editor.putString("Message", config.optString("Message"));
        // optInt gives 0 for a missing or non-numeric value, so such keys are stored as 0.
        for (String key : new String[]{"state", "xstate", "key"}) {
            editor.putInt(key, config.optInt(key));
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // later reads in this process see the new values.
        editor.apply();
        grzx = config.optInt("grzx");
        // Returned in plain form, so loadData can build URLs without decrypting what was just
        // stored.
        return config.optString("pgUrl");
    }

    /** 后台加载分类、省份、频道与节目单，完成后回到主线程打开直播页 */
    private void loadData(String pgUrl) {
        String api = pgUrl + "/api.php/localhost/";
        try {
            List<TypeTitleBear> tabs = gson.fromJson(get(api + "type"),
                    new TypeToken<ArrayList<TypeTitleBear>>() {}.getType());
            List<TypeTitleBear> provinces = gson.fromJson(get(api + "province"),
                    new TypeToken<ArrayList<TypeTitleBear>>() {}.getType());
            // Provinces come first, so a category whose type_en equals a province's overwrites
            // that province's channel list in the map below.
            List<TypeTitleBear> allTabs = new ArrayList<>(provinces);
            allTabs.addAll(tabs);
            Map<String, List<VodDataInfo>> channels = new HashMap<>();
            for (TypeTitleBear tab : allTabs) {
                String type = tab.getType_en();
                // These two tabs get no channel request and no entry in the map.
                if ("favorite".equals(type) || "difangtai".equals(type)) continue;
                channels.put(type, gson.fromJson(get(api + "vod/?ac=list&t=" + type),
                        new TypeToken<ArrayList<VodDataInfo>>() {}.getType()));
            }
            // The parser reads from a path, so the guide goes to a fixed cache file that each
            // launch overwrites.
            File epg = new File(getCacheDir(), "epg.xml");
            try (FileOutputStream out = new FileOutputStream(epg)) {
                out.write(get(api + "epg").getBytes("UTF-8"));
            }
            Map<String, List<TVProgramBean>> programs = TVxmlParseter.parseFromFile(epg.getPath());
            runOnUiThread(() -> {
                // Clear-then-add replaces the two lists; the channel map is merged with putAll, so
                // keys from an earlier load that are missing now keep their old lists.
                TVData.getTabData().clear();
                TVData.getTabData().addAll(tabs);
                TVData.getDifangTabData().clear();
                TVData.getDifangTabData().addAll(provinces);
                TVData.getVodDataInfoMap().putAll(channels);
                TVData.setProgramMap(programs);
                // The services start before the live screen opens; finish takes the splash off the
                // back stack.
                startService(new Intent(this, TitanService.class));
                startService(new Intent(this, MyvService.class));
                startActivity(new Intent(this, VodTVLivePlayActivity.class));
                finish();
            });
        } catch (Exception e) {
            // One failed request or parse aborts the whole load, and TVData keeps whatever it held
            // before.
            Log.e(TAG, "loadData: " + e);
            runOnUiThread(() -> Utils.showToast(this, "无法连接服务器，请检查网络", R.drawable.toast_err));
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Waits at most 10 s to connect and 20 s for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            // Any status other than 200, such as 204 or 404, throws with the code and URL, which
            // loadData turns into the toast.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(read(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        // The try-with-resources closes the stream the caller passed in, on success and on
        // failure.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream; with an 8192-byte buffer it never returns 0, so
            // the loop ends only there.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
