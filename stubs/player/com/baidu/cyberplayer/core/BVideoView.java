// Stand-in for the Baidu CyberPlayer BVideoView (an outside SDK not available here), playing through android.media.MediaPlayer.
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that plays a file path or URL. Times are in seconds, as the SDK gives them.
 * Calls may come from any thread; the player is driven on the main thread, where the listeners
 * are called. The display is attached whenever the surface exists, so playback works without
 * one (the picture appears once the surface is created).
 */
public class BVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "BVideoView";

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    public interface OnPlayingBufferCacheListener {
        void onPlayingBufferCache(int percent);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private volatile boolean mPrepared = false;
    private boolean mPreparing = false;
    private boolean mStartWhenPrepared = false;
    private int mSeekWhenPreparedMs = 0;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public BVideoView(Context context) {
        this(context, null);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** The SDK's access keys: MediaPlayer needs none. */
    public static void setAKSK(String ak, String sk) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    /** Hardware (0) or software (1) decoding: MediaPlayer chooses its decoder itself. */
    public void setDecodeMode(int mode) {
    }

    /** The SDK's buffering overlay: there is none here. */
    public void showCacheInfo(boolean show) {
    }

    public void setVideoPath(final String path) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                openVideo(path);
            }
        });
    }

    /** Prepares the path set last if needed, then plays. */
    public void start() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                if (mPrepared) {
                    mPlayer.start();
                    return;
                }
                mStartWhenPrepared = true;
                if (!mPreparing) {
                    try {
                        mPreparing = true;
                        mPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, e);
                    }
                }
            }
        });
    }

    public void pause() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mStartWhenPrepared = false;
                if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
        });
    }

    public void resume() {
        start();
    }

    public void seekTo(final int seconds) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null && mPrepared) {
                    mPlayer.seekTo(seconds * 1000);
                } else {
                    mSeekWhenPreparedMs = seconds * 1000;
                }
            }
        });
    }

    public boolean isPlaying() {
        try {
            return mPlayer != null && mPrepared && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Position in seconds. */
    public int getCurrentPosition() {
        try {
            return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() / 1000 : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /** Length in seconds (0 while unknown). */
    public int getDuration() {
        try {
            return mPlayer != null && mPrepared ? Math.max(0, mPlayer.getDuration()) / 1000 : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void stopPlayback() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    private void openVideo(String path) {
        release();
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                mPreparing = false;
                mPrepared = true;
                if (mSeekWhenPreparedMs > 0) {
                    mp.seekTo(mSeekWhenPreparedMs);
                    mSeekWhenPreparedMs = 0;
                }
                if (mStartWhenPrepared) {
                    mp.start();
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mPlayer && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mPlayer) {
                    fail(what, extra, null);
                }
                // Handled: MediaPlayer must not report a completion as well.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return mp == mPlayer && mOnInfoListener != null && mOnInfoListener.onInfo(what, extra);
            }
        });
        mPlayer = player;
        try {
            SurfaceHolder holder = getHolder();
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                player.setDisplay(holder);
            }
            player.setDataSource(path);
        } catch (Exception e) {
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, e);
        }
    }

    /** Drops the broken player and tells the error listener. */
    private void fail(int what, int extra, Exception e) {
        Log.e(TAG, "playback error " + what + "," + extra, e);
        release();
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(what, extra);
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mPreparing = false;
        mStartWhenPrepared = false;
        mSeekWhenPreparedMs = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null) {
            try {
                mPlayer.setDisplay(holder);
            } catch (RuntimeException e) {
                Log.w(TAG, "setDisplay", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            try {
                mPlayer.setDisplay(null);
            } catch (RuntimeException e) {
                Log.w(TAG, "setDisplay", e);
            }
        }
    }
}
