/*
 * Stand-in for IMediaPlayer of the ijkplayer library (tv.danmaku.ijk.media.player), written from
 * its callers in this project: they only use the listener interfaces and the "first video frame
 * rendered" info code, and get an IMediaPlayer handed back in the callbacks.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
