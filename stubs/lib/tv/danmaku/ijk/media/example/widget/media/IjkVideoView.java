/*
 * Stand-in for IjkVideoView of the ijkplayer example widgets
 * (tv.danmaku.ijk.media.example.widget.media), written from its callers in this project. It
 * decodes and renders nothing: it is a View (drawn black) that goes through the player's states so
 * the screen's code runs.
 *
 * - setVideoURI(...) fetches the URL on a background thread with HttpURLConnection, sending
 *   User-Agent, Referer, Origin and Cookie when given (not null or empty); HttpURLConnection
 *   follows redirects itself. The redirect flag, the ip argument and the last flag are accepted
 *   and not used.
 * - A 2xx answer makes the player prepared: onPrepared is posted to the main thread, and the video
 *   size is read from the first RESOLUTION=WxH token of the body (an HLS playlist), if any; it is
 *   0x0 otherwise. Any other answer posts onError(mp, 1, responseCode), an IOException (or an URI
 *   that cannot be fetched) onError(mp, 1, -1).
 * - start() on a prepared player marks it playing and, once per prepared URL, posts
 *   onInfo(mp, MEDIA_INFO_VIDEO_RENDERING_START, 0). start() before prepared does nothing.
 *   pause() marks it not playing.
 * - stopPlayback() drops the prepared/playing state and size; answers of requests made before it
 *   (or before a newer setVideoURI) are ignored, through a generation counter.
 * - getUri() and getHeaders() keep what the last setVideoURI got, also after stopPlayback, so the
 *   host program and tests can read it.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends View {

    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_BODY_BYTES = 256 * 1024;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)[xX](\\d+)");

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IMediaPlayer mMediaPlayer = new IMediaPlayer() {
    };

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    /** Bumped by every setVideoURI and stopPlayback; an answer for an older value is dropped. */
    private volatile int mGeneration;
    private Uri mUri;
    private Map<String, String> mHeaders = Collections.emptyMap();
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mRenderingStartReported;
    private int mVideoWidth;
    private int mVideoHeight;

    public IjkVideoView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setVideoURI(Uri uri, String userAgent, String allowCrossProtocolRedirects,
                            String referer, String origin, String ip, String cookie, boolean b) {
        final int generation = ++mGeneration;
        resetState();
        mUri = uri;
        Map<String, String> headers = new LinkedHashMap<>();
        putHeader(headers, "User-Agent", userAgent);
        putHeader(headers, "Referer", referer);
        putHeader(headers, "Origin", origin);
        putHeader(headers, "Cookie", cookie);
        mHeaders = Collections.unmodifiableMap(headers);

        final String url = uri == null ? null : uri.toString();
        final Map<String, String> requestHeaders = mHeaders;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(generation, url, requestHeaders);
            }
        }, "IjkVideoView-fetch");
        thread.setDaemon(true);
        thread.start();
    }

    public void start() {
        if (!mPrepared) {
            return;
        }
        mPlaying = true;
        if (mRenderingStartReported) {
            return;
        }
        mRenderingStartReported = true;
        final int generation = mGeneration;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration && mOnInfoListener != null) {
                    mOnInfoListener.onInfo(mMediaPlayer,
                            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    public void pause() {
        mPlaying = false;
    }

    public void stopPlayback() {
        mGeneration++;
        resetState();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /** The Uri of the last setVideoURI call (null before any). */
    public Uri getUri() {
        return mUri;
    }

    /** The headers sent for the last setVideoURI call. */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
    }

    private void resetState() {
        mPrepared = false;
        mPlaying = false;
        mRenderingStartReported = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    private static void putHeader(Map<String, String> headers, String name, String value) {
        if (value != null && !value.isEmpty()) {
            headers.put(name, value);
        }
    }

    /** Runs on the background thread; reports the outcome on the main thread. */
    private void fetch(int generation, String url, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                postError(generation, code);
                return;
            }
            Matcher matcher = RESOLUTION.matcher(readBody(connection));
            boolean sized = matcher.find();
            postPrepared(generation, sized ? Integer.parseInt(matcher.group(1)) : 0,
                    sized ? Integer.parseInt(matcher.group(2)) : 0);
        } catch (IOException | RuntimeException e) {
            postError(generation, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < MAX_BODY_BYTES && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void postPrepared(final int generation, final int width, final int height) {
        if (generation != mGeneration) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                mPrepared = true;
                mVideoWidth = width;
                mVideoHeight = height;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mMediaPlayer);
                }
            }
        });
    }

    private void postError(final int generation, final int extra) {
        if (generation != mGeneration) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                resetState();
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(mMediaPlayer, MEDIA_ERROR_UNKNOWN, extra);
                }
            }
        });
    }
}
