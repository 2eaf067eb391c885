/*
 * SurfaceView that keeps the video's aspect ratio. setVideoSize records the video dimensions and
 * fixes the surface buffer to them. onMeasure then shrinks one side of the space offered by the
 * layout so the view matches that ratio. Until a non-zero size is set, the default measured size
 * is used unchanged.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.telteno.mobile.sync.util.Logger;

public class VideoSurfaceView extends SurfaceView {
	private int videoWidth = 0;
	private int videoHeight = 0;

	public VideoSurfaceView(Context context) {
		super(context);
	}

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logger.logInfo("FullScreenLayout", "onMeasure");
		
		// getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the video size only
		// for UNSPECIFIED.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// Cross-multiplication compares the two ratios without division. Example: video
			// 1920x1080 in a 1000x1000 box gives 1920000 > 1080000, so height becomes
			// 1080*1000/1920 = 562 with integer division.
			if ( videoWidth * height  > videoHeight * width ) {
				Logger.logInfo("FullScreenLayout", "image too tall, correcting");
				height = videoHeight * width / videoWidth;
			} else if ( videoWidth * height  < videoHeight * width ) {
				Logger.logInfo("FullScreenLayout", "image too wide, correcting");
				width = videoWidth * height / videoHeight;
			} else {
				Logger.logInfo("\"FullScreenLayout\"","aspect ratio is correct: " + width + "/" + height + "=" + videoWidth + "/" + videoHeight);
			}
		}
		Logger.logInfo("FullScreenLayout", "setting size: " + width + 'x' + height);
		setMeasuredDimension(width, height);
	}

	public final void setVideoSize(int width, int height) {
		Logger.logDebug("FullScreenLayout", "onVideoSizeChanged " + width + ' ' + height);
		// Zero sizes are ignored, so onMeasure keeps the last valid ratio.
		if (height != 0 && width != 0) {
			videoWidth = width;
			videoHeight = height;
			getHolder().setFixedSize(videoWidth, videoHeight);
		}
	}
}
