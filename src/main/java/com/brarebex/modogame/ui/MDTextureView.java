/*
 * Plays a video URI through a MediaPlayer that draws onto a Surface wrapped around this view's own
 * SurfaceTexture. Playback needs both a path from setVideoPath and a surface from
 * onSurfaceTextureAvailable, and whichever arrives second lets openVideo go further; openVideo
 * prepares asynchronously and the prepared callback starts playback. mMediaState follows the
 * player through its lifecycle and gates start and pause, while an optional OnStateChangeListener
 * hears onPlaying and onStop. setWidthAndHeight and setRotate are read only when the surface
 * appears, so they must be called before then to take effect.
 */
package com.brarebex.modogame.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.brarebex.android.libs.device.PhoneUtil;

import java.io.IOException;

public class MDTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private Surface mSurface = null;
	/**
	 * Reference video size used only to compute the display scale; it defaults to the screen width
	 * and the screen height minus the status bar.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private Context mContext;
	private MediaPlayer mMediaPlayer = null;
	private Uri mUri;
	private MediaState mMediaState = MediaState.STATE_IDLE;
	private boolean isRotate = false;
	/**
	 * Returned by the overridden isAvailable; it is true from surface creation until surface
	 * destruction.
	 */
	boolean mIsAvailable;
	public enum MediaState {
		STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSE, STATE_ERROR, STATE_COMPLETED
	}

	OnStateChangeListener onStateChangeListener;

	public interface OnStateChangeListener {
		void onStop();
	    void onPlaying();
		void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);
	}

	public MDTextureView(Context context) {
		this(context, null);
	}
	/**
	 * Has no effect on a surface that already exists, because the scale is computed once in
	 * onSurfaceTextureAvailable.
	 */
	public void setWidthAndHeight(int width,int height){
        this.mVideoWidth=width;
        this.mVideoHeight=height;
    }

	public void setRotate(boolean isRotate){
		this.isRotate=isRotate;
	}

    public MDTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mVideoWidth = getResources().getDisplayMetrics().widthPixels;
		mVideoHeight = getResources().getDisplayMetrics().heightPixels - PhoneUtil.getStatusBarHeight(getContext());
		setSurfaceTextureListener(this);
	}

	/**
	 * If no surface exists yet, openVideo returns early and the stored URI waits for
	 * onSurfaceTextureAvailable to call it again.
	 */
	public void setVideoPath(String path) {
		mUri = Uri.parse(path);
		openVideo();
	}

	private void openVideo() {
		if (mUri == null || mSurface == null) {
			return;
		}
		// The player is reused across calls and its listeners are attached once; stop nulls it so
		// the next open builds a fresh one.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnInfoListener(onInfoListener);
			mMediaPlayer.setOnCompletionListener(onCompletionListener);
			mMediaPlayer.setOnPreparedListener(onPreparedListener);
		}
		try {
			// reset returns a reused player to the idle state, since setDataSource is not accepted
			// once a source has already been set.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mContext, mUri);
			mMediaPlayer.setSurface(mSurface);
			mMediaState = MediaState.STATE_PREPARING;
			// Returns at once; playback begins later in onPreparedListener.
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mMediaState = MediaState.STATE_ERROR;
		} catch (SecurityException e) {
			e.printStackTrace();
			mMediaState = MediaState.STATE_ERROR;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mMediaState = MediaState.STATE_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			mMediaState = MediaState.STATE_ERROR;
		}
	}

	@Override
	public boolean isAvailable() {
		return mIsAvailable;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
		mSurface = new Surface(surfaceTexture);
		mIsAvailable = true;

		// The axis with the larger ratio becomes 1 and the other is stretched to keep the video's
		// aspect, so the frame covers the view and is cropped around the centre; e.g. a 1080x1000
		// view with a 1080x1920 video gives sx=1, sy=0.52, then sy=1920*1/1000=1.92, sx=1.
		float sx = (float) w / (float) mVideoWidth;
        float sy = (float) h / (float) mVideoHeight;

        //计算pivot points, 我们选择画面的中心点
        float px = 0;
        float py = 0;
        if (sx > sy) {
            sy = mVideoHeight * sx / h;
            sx = 1;
        } else {
            sx = mVideoWidth * sy / w;
            sy = 1;
        }

        // Integer division, so for w=1081 the pivot is at 540.
        px = w / 2;
        py = h / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, px, py);
        setTransform(matrix);
		// With rotation the layout width and height are swapped before turning the view 90
		// degrees, so the rotated view fills the original w by h box.
		if(isRotate){
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(h, w, Gravity.CENTER);
			setRotation(90);
			setLayoutParams(layoutParams);
		}else {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
			setLayoutParams(layoutParams);
		}
		// Handles the case where setVideoPath ran before the surface existed.
		openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// The listener hears onSurfaceTextureDestroyed first, then onStop from stop; returning
		// true lets the framework release the SurfaceTexture.
		mIsAvailable = false;
		if (onStateChangeListener != null) {
			onStateChangeListener.onSurfaceTextureDestroyed(surfaceTexture);
		}
		// A player still holding the surface (paused or preparing) is released with it.
		if (mMediaPlayer != null) {
			stop();
		}
		mSurface.release();
		mSurface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (onStateChangeListener != null) {
				// onPlaying fires for every info event but buffering start, once each.
				// Returning false reports the event as not handled.
				switch (what) {
					case MediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓冲
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END://缓冲结束
				    onStateChangeListener.onPlaying();
						break;
					default:
						onStateChangeListener.onPlaying();
				}
			}
			return false;
		}
	};


	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			if (mMediaState != MediaState.STATE_COMPLETED) {
				if (isInPlaybackState()) {
					mp.seekTo(0);
				}
				mMediaState = MediaState.STATE_COMPLETED;
				mUri = null;
				if (onStateChangeListener != null) {
					onStateChangeListener.onStop();
				}
			}
		}
	};

	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
		    // PREPARED is only transient, because start is called immediately and the state moves
		    // on to PLAYING.
		    mMediaState = MediaState.STATE_PREPARED;
			mp.start();
			mMediaState = MediaState.STATE_PLAYING;
			if (onStateChangeListener != null) {
				onStateChangeListener.onPlaying();
			}
		}
	};

	
	/**
	 * The player is paused only if it is actually playing, but mUri is cleared in every case, so a
	 * surface recreated later does not reopen the video.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mMediaState = MediaState.STATE_PAUSE;
			}
		}
		mUri = null;
	}

	/**
	 * Resumes from PREPARED, PAUSE or COMPLETED; after completion the player was rewound with
	 * seekTo(0), so playback restarts from the beginning.
	 */
	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mMediaState = MediaState.STATE_PLAYING;
			if (onStateChangeListener != null) {
				onStateChangeListener.onPlaying();
			}
		}
	}

	/**
	 * onStop fires even when no player exists.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mUri = null;
			mMediaState = MediaState.STATE_IDLE;
		}
		if (onStateChangeListener != null) {
			onStateChangeListener.onStop();
		}
	}

	public MediaState getState() {
		return mMediaState;
	}

	/**
	 * True only for PREPARED, PLAYING, PAUSE and COMPLETED with a live player.
	 */
	public boolean isInPlaybackState() {
		return (mMediaPlayer != null && mMediaState != MediaState.STATE_ERROR
				&& mMediaState != MediaState.STATE_IDLE && mMediaState != MediaState.STATE_PREPARING);
	}

	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}
}
