package com.welnorel.wearcam.rtsp;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The camera's live view: plays an RTSP url on a SurfaceView with MediaPlayer.
 * Every method is safe to call with no player; a stopped or failed player is rebuilt by play().
 */
public class VideoPlayerView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "VideoPlayerView";

	private final SurfaceView mSurfaceView;
	private final String mUrl;
	/**
	 * Only this player's callbacks act. Callbacks from a released older player are ignored.
	 */
	private MediaPlayer mPlayer;
	/** prepareAsync called, onPrepared not yet come */
	private boolean mPreparing = false;
	/** stopped or completed: start() would be illegal, so play() builds a new player */
	private boolean mStopped = false;

	/** The context is not needed: the url is handed to MediaPlayer as a string. */
	public VideoPlayerView(SurfaceView surfaceView, String url, Context context) {
		mSurfaceView = surfaceView;
		mUrl = url;
		mSurfaceView.getHolder().addCallback(this);
	}

	/** Whether a player exists and is playing (or about to, once prepared). */
	public boolean getPlayerState() {
		if (mPlayer == null) {
			return false;
		}
		if (mPreparing) {
			return true;
		}
		try {
			return mPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** Builds a new player for the url (dropping any old one) and starts it once prepared. */
	public void createPlayer() {
		// The old player is released first, so only one player holds the stream.
		releasePlayer();
		MediaPlayer player = new MediaPlayer();
		// Set before prepareAsync, in case onPrepared comes at once.
		mPlayer = player;
		mPreparing = true;
		try {
			SurfaceHolder holder = mSurfaceView.getHolder();
			// The surface may not exist yet, in which case surfaceCreated attaches it later.
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				player.setDisplay(holder);
			}
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setOnCompletionListener(this);
			player.setDataSource(mUrl);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot open " + mUrl, e);
			// mPlayer is left null, so the next play() tries again.
			releasePlayer();
		}
	}

	/** Shows the surface and starts playing, building the player if there is none to start. */
	public void play() {
		mSurfaceView.setVisibility(View.VISIBLE);
		// A stopped or completed player would need preparing again, so a new one is built.
		if (mPlayer == null || mStopped) {
			createPlayer();
			return;
		}
		// onPrepared starts it.
		if (mPreparing) {
			return;
		}
		try {
			if (!mPlayer.isPlaying()) {
				mPlayer.start();
			}
		} catch (IllegalStateException e) {
			createPlayer();
		}
	}

	/** Stops the player if it plays; one still preparing is dropped. */
	public void stop() {
		if (mPlayer == null) {
			return;
		}
		// Releasing also means onPrepared for it is ignored, so it never starts.
		if (mPreparing) {
			releasePlayer();
			return;
		}
		try {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
				mStopped = true;
			}
		} catch (IllegalStateException e) {
			releasePlayer();
		}
	}

	public void releasePlayer() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (Exception e) {
				Log.w(TAG, "release", e);
			}
			mPlayer = null;
		}
		mPreparing = false;
		mStopped = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != mPlayer) {
			return;
		}
		mPreparing = false;
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "error " + what + "," + extra + " on " + mUrl);
		if (mp == mPlayer) {
			releasePlayer();
		}
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion for
		// it.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The stream ended: the next play() reconnects.
		if (mp == mPlayer) {
			mStopped = true;
		}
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
				// The display is detached when the surface goes, so the player is not left holding
				// it.
				mPlayer.setDisplay(null);
			} catch (RuntimeException e) {
				Log.w(TAG, "setDisplay", e);
			}
		}
	}
}
