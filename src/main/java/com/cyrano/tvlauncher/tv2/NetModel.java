/*
 * Singleton network gateway that sends the app's requests through two clients. A Volley queue
 * handles the detail and play-address requests, and GsonRequest maps their JSON into
 * VideoDetailInfo or Json. OkHttpUtil handles the recommendation and VIP checks. Results return
 * through Callback or VipCheckCallback, and Volley failures are turned into VolleyErrorInfo codes
 * by handleError. Server addresses and keys are read from shared preferences and decrypted with
 * Rc4.decry_RC4 and Constant.numberkey before use, and most requests carry an Authorization header
 * rebuilt from a stored encoded value. Obtain the object through getInstance; the instance lives
 * for the whole process.
 */
package com.cyrano.tvlauncher.tv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cyrano.tvlauncher.Api;
import com.cyrano.tvlauncher.application.MyApplication;
import com.cyrano.tvlauncher.network.GsonRequest;
import com.cyrano.tvlauncher.utils.Constant;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.Md5Encoder;
import com.cyrano.tvlauncher.utils.OkHttpUtil;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.vod.domain.VideoDetailInfo;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetModel {   
    
    /**
     * Created lazily by getInstance and never cleared, so every caller shares one queue and one
     * preferences handle.
     */
    private static NetModel instance;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an Activity alive.
     */
    private final Context context;
    /**
     * One Volley queue is shared by every Volley request here; cancelAll drops everything queued
     * on it.
     */
    private final RequestQueue mQueue;
    /**
     * The private "cyrano" preferences file; checkVipStatus reads the saved ckinfo token from it.
     */
    protected SharedPreferences sp;


    /**
     * Read and decrypted once, when the instance is created; a value stored later in preferences
     * is not seen by this field.
     */
    String pgUrl= Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(MyApplication.application, "pgUrl", ""), Constant.numberkey);
    /**
     * Decrypted the same way as pgUrl, from the HOST preference entry, and likewise only once.
     */
    String BASE_HOST=Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(MyApplication.application, "HOST", ""), Constant.numberkey);

    /* ==========================
     *  回调接口
     * ========================== */

    public interface Callback<T> {
        /**
         * For getRecommend this runs on the OkHttp background thread and may receive null when the
         * body fails to parse or holds no item; for Volley requests it runs on the main thread.
         */
        void onSuccess(T data);
        /**
         * Receives the code chosen by handleError, or code -1 when the OkHttp recommendation call
         * fails or its status is not 200.
         */
        void onError(VolleyErrorInfo error);
    }

    /* ==========================
     *  错误信息类
     * ========================== */

    public static class VolleyErrorInfo {
        /**
         * Category code: -1 means there was no error object or the OkHttp call failed, 0 means
         * unclassified, and 1 to 4 mean timeout, auth failure, server error and network error.
         */
        public final int code;
        /**
         * For code 0 this is the VolleyError's own message and can be null.
         */
        public final String message;

        public VolleyErrorInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /* ==========================
     *  构造函数
     * ========================== */

    private NetModel(Context context) {
        this.context = context.getApplicationContext();
        // HurlStack makes Volley use HttpURLConnection as its transport.
        mQueue = Volley.newRequestQueue(this.context, new HurlStack());
        sp = context. getSharedPreferences("cyrano", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at the same time cannot create two queues; after
     * the first call, the context argument is ignored.
     */
    public static synchronized NetModel getInstance(Context context) {
        if (instance == null) {
            instance = new NetModel(context);
        }
        return instance;
    }

    /* ==========================
     *  获取视频详情
     * ========================== */

    public void getVodDetail(String baseUrl,String pgUrl, int page, final Callback<VideoDetailInfo> callback) {
        // buildUrl appends its parameters with '&', so baseUrl must already contain a query
        // string.
        String url = buildUrl(baseUrl, pgUrl,page);

        Log.d("NetModel", "getVodDetail: " + url);
        // Volley parses the body into VideoDetailInfo and delivers the success or error listener
        // on the main thread.
        GsonRequest<VideoDetailInfo> request = new GsonRequest<>(
                Request.Method.GET,
                url,
                VideoDetailInfo.class,
                new Response.Listener<VideoDetailInfo>() {
                    @Override
                    public void onResponse(VideoDetailInfo response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(handleError(error));
                    }
                },
                getTimeout(context, 25),
                buildAuthHeaders()
        );

        // The request runs asynchronously and nothing is returned; if cancelAll runs first,
        // neither listener fires.
        mQueue.add(request);
    }

    /* ==========================
     *  获取播放地址
     * ========================== */

    public void getPlayUrl(String url,Map<String,String> extraHeaders, int timeout, final Callback<Json> callback) {

        // A positive timeout is extended by one, so 10 becomes 11; zero or a negative value uses
        // 26, which is the 25 default of getVodDetail plus one.
        int t = (timeout > 0) ? timeout + 1 : 26;

        Log.d("NetModel", "getPlayUrl: " + url);

        // Sends the auth header plus any extraHeaders; extras are added last, so an extra
        // Authorization entry replaces the stored one.
        GsonRequest<Json> request = new GsonRequest<>(
                Request.Method.GET,
                url,
                Json.class,
                new Response.Listener<Json>() {
                    @Override
                    public void onResponse(Json response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(handleError(error));
                    }
                },
                t,
                buildAuthHeaders(extraHeaders)
        );

        mQueue.add(request);
    }

    /* ==========================
     *  获取推荐频道
     * ========================== */

    public void getRecommend(final Callback<VodDataInfo> callback) {
        // Decrypted afresh on every call, so it reflects the current preference value, unlike the
        // field of the same name.
        String pgUrl= Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, "pgUrl", ""), Constant.numberkey);
        // Only the decrypted host prefix varies; the path and query string are fixed.
        String url = pgUrl + "/api.php/localhost/recommend?key=YOUR_API_KEY&tt=1744547499&type=1";

        // OkHttp invokes this callback on a background thread, so callback methods here are not on
        // the main thread.
        OkHttpUtil.get(url, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A connection or I/O failure reports code -1 with a fixed message.
                if (callback != null) {
                    callback.onError(
                            new VolleyErrorInfo(-1, "获取推荐频道失败")
                    );
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // A non-200 status reports an error; an empty or missing data array reports
                // success with null, as a parse failure does.
                if (response.code() == 200) {
                    // Reads the whole body into memory; an OkHttp body can be consumed only once.
                    String jsonStr = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonStr);
                        JSONArray jsonArray = object.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {

                            // Only the first recommended item is used. For example, vod_id 42
                            // gives the nextlink "?ac=detail&ids=42", and a missing vod_id gives
                            // 0.
                            JSONObject first = jsonArray.getJSONObject(0);

                            if (first != null && callback != null) {
                                VodDataInfo vodDataInfo = new VodDataInfo();
                                vodDataInfo.setNextlink("?ac=detail&ids=" + first.optInt("vod_id"));
                                vodDataInfo.setTitle(first.optString("vod_name"));
                                vodDataInfo.setState(first.optString("vod_remarks"));
                                vodDataInfo.setType(first.optString("vod_en"));
                                callback.onSuccess(vodDataInfo);
                            }
                        } else if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } catch (Exception e) {
                        // Any parse failure is reported as success with null, so onSuccess
                        // implementations must accept null.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else {
                    response.close();
                    if (callback != null) {
                        callback.onError(new VolleyErrorInfo(-1, "获取推荐频道失败"));
                    }
                }
            }
        });

    }

    /* ==========================
     *  取消所有请求
     * ========================== */

    public void cancelAll() {
        // The filter accepts every request, so all pending Volley requests are cancelled; OkHttp
        // calls already started are not affected.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /* ==========================
     *  VIP状态检测
     * ========================== */

    public interface VipCheckCallback {
        /**
         * Called on the main thread, with true only when the server reports Try equal to 1.
         */
        void onVipResult(boolean isVip);
    }

    public void checkVipStatus(final VipCheckCallback callback) {
        // The service address and both keys are stored encrypted and are decrypted with the same
        // Constant.numberkey.
        String yryUrl = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(context, "yryUrl", ""),
                Constant.numberkey
        );
        String RC4KEY = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(context, "Y", ""),
                Constant.numberkey
        );
        String APPKEY = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(context, "P", ""),
                Constant.numberkey
        );

        // Pairs the saved ckinfo token with the current timestamp; if no token is saved, the
        // concatenation yields the text "null".
        String data = "token=" + sp.getString("ckinfo", null) + "&t=" + GetTimeStamp.timeStamp();
        // The data field carries the payload RC4-encrypted with the decrypted RC4KEY.
        String rc4data = Rc4.encry_RC4_string(data, RC4KEY);
        // The signature is an MD5 of the plain payload joined to APPKEY with '&', not of rc4data.
        String sign = Md5Encoder.encode(data + "&" + APPKEY);
        String url = yryUrl + "/api.php?app=" + Api.APPID + "&act=motion";
        Map<String, String> map = new HashMap<>();
        map.put("data", rc4data);
        map.put("sign", sign);
        Map<String, String> header = new HashMap<>();
        String Authorization = SharePreferenceDataUtil.getSharedStringData(MyApplication.application, "Authorization", "");
        // Drops the first 16 characters and Base64-decodes the rest twice. Unlike
        // buildAuthHeaders, there is no length check or catch here, so a shorter or malformed
        // stored value throws before the request is sent.
        header.put("Authorization", new String(Base64.decode(Base64.decode(Authorization.substring(16), Base64.NO_PADDING), Base64.NO_PADDING)));
        // Sends map as the form body and header as the request headers.
        OkHttpUtil.post(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("NetModel", "checkVipStatus onFailure: " + e.getMessage());
                postResult(false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response httpResponse) throws IOException {
                String response = httpResponse.body().string();
                try {

                    // The outer JSON must have code 200; its msg field is itself a JSON string,
                    // which is parsed again to read Try.
                    if (new JSONObject(response).optInt("code") == 200) {
                        String msg = new JSONObject(response).optString("msg");
                        int tryValue = new JSONObject(msg).optInt("Try");
                        Log.d("NetModel", "checkVipStatus: Try=" + tryValue);
                        postResult(tryValue == 1);
                    } else {
                        postResult(false);
                    }

                } catch (JSONException e) {
                    // Malformed JSON at either level is treated as not VIP.
                    e.printStackTrace();
                    postResult(false);
                }
            }

            // Every handled outcome goes through here, so the callback runs on the main thread
            // even though OkHttp calls back on a worker thread.
            private void postResult(boolean isVip) {
                // post 回主线程
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onVipResult(isVip);
                        }
                    }
                });
            }
        }, map, header);


    }

    /* ==========================
     *  Helper 方法
     * ========================== */

    private String buildUrl(String baseUrl, String pgUrl, int page) {
        StringBuilder sb = new StringBuilder(baseUrl);

        // Page 1 and below add nothing, so the first page uses baseUrl as is; page 3, for example,
        // appends "&page=3".
        if (page > 1) {
            sb.append("&page=").append(page);
        }
        // A non-zero stored "key" flag adds a key parameter, made by RC4-encrypting the current
        // timestamp with itself, plus that timestamp as tt.
        int keyFlag = SharePreferenceDataUtil.getSharedIntData(context, "key", 0);

        if (keyFlag != 0) {
            sb.append("&key=" + Rc4.encry_RC4_string(GetTimeStamp.timeStamp(), GetTimeStamp.timeStamp()) + "&tt=" + GetTimeStamp.timeStamp());
        }

        return sb.toString();
    }

    private Map<String, String> buildAuthHeaders() {
        // Same headers as the overload below, with no extras.
        return buildAuthHeaders(null);
    }

    private Map<String, String> buildAuthHeaders(Map<String, String> extra) {
        Map<String, String> headers = new HashMap<>();

        String auth = SharePreferenceDataUtil.getSharedStringData(
                context, "Authorization", ""
        );

        // Values of 16 characters or fewer send no Authorization header; longer values lose their
        // first 16 characters and the rest is Base64-decoded twice.
        if (auth != null && auth.length() > 16) {
            try {
                String decoded = new String(
                        Base64.decode(
                                Base64.decode(auth.substring(16), Base64.NO_PADDING),
                                Base64.NO_PADDING
                        )
                );
                headers.put("Authorization", decoded);
            } catch (Exception e) {
                Log.w("NetModel", "Authorization decode failed", e);
            }
        }

        // Extras are added last, so a key already present is overwritten.
        if (extra != null) headers.putAll(extra);
        return headers;
    }

    /**
     * Returns def when it is positive and 0 otherwise: 25 gives 25, and -5 gives 0.
     */
    private int getTimeout(Context ctx, int def) {
        return (def > 0 ? def : 0);
    }

    /**
     * Maps Volley error subclasses to codes 1 to 4; NoConnectionError, being a NetworkError
     * subclass, gets 4, and any other error gets 0 with its own message.
     */
    private VolleyErrorInfo handleError(VolleyError error) {
        // A null error is reported as code -1 rather than causing a NullPointerException.
        if (error == null) return new VolleyErrorInfo(-1, "未知错误");

        if (error instanceof TimeoutError)
            return new VolleyErrorInfo(1, "请求超时");
        if (error instanceof AuthFailureError)
            return new VolleyErrorInfo(2, "身份验证失败");
        if (error instanceof ServerError)
            return new VolleyErrorInfo(3, "服务器错误");
        if (error instanceof NetworkError)
            return new VolleyErrorInfo(4, "网络错误");

        return new VolleyErrorInfo(0, error.getMessage());
    }

    /* ==========================
     *  JSON 数据模型
     * ========================== */

    public static class Json {

        /**
         * With Gson's default naming these field names are the JSON keys, so renaming a field,
         * including the capitalised ones such as UserAgent, changes what is read.
         */
        private int    code;
        private String msg;
        private String url;
        private String UserAgent;
        private String Referer;
        private String Origin;
        private String IP;
        private String Cookie;
        private int    Client;
        private int    maxClient;
        private int    timeout;
        private String allowCrossProtocolRedirects;

        /**
         * Getters only: the values are set solely through deserialization.
         */
        public int getCode()      { return code; }
        public String getMsg()    { return msg; }
        public String getUrl()    { return url; }
        public String getUserAgent() { return UserAgent; }
        public String getallowCrossProtocolRedirects() { return allowCrossProtocolRedirects; }
        public String getReferer(){ return Referer; }
        public String getOrigin() { return Origin; }
        public String getIP()     { return IP; }
        public String getCookie() { return Cookie; }
        public int getClient()    { return Client; }
        public int getmaxClient() { return maxClient; }
        public int gettimeout()   { return timeout; }
    }
}
