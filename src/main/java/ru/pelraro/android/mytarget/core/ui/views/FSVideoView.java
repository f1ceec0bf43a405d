/*
 * Plays a promo banner's video full-screen on black, with a close button, a progress wheel and an
 * optional call-to-action button laid over it. buildVideo creates the video container and the
 * overlay controls, then starts playback through playVideo. playVideo builds first if no container
 * exists; otherwise it picks a media file and plays it, from a local path when the banner has one.
 * Each measure pass checks whether the view turned landscape or portrait, and on a change
 * setLayoutOrientation works out the black bars around the fitted video and shifts the overlays
 * inside them. setVideoListener must come before buildVideo, since the container receives the
 * listener held at build time.
 */
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.pelraro.android.mytarget.core.models.MediaFile;
import ru.pelraro.android.mytarget.core.models.banners.FSPromoBanner;
import ru.pelraro.android.mytarget.core.resources.MyTargetResources;
import ru.pelraro.android.mytarget.core.ui.views.controls.IconButton;
import ru.pelraro.android.mytarget.core.utils.AnimationUtils;
import ru.pelraro.android.mytarget.core.utils.UIutils;
import ru.pelraro.android.mytarget.core.utils.VideoUtils;

public class FSVideoView extends RelativeLayout
{
	private static final boolean SHOW_BUTTONS_DEPENDING_ON_VIDEO = true;

	/**
	 * Resolution hint passed to VideoUtils.chooseBestMediaFile when choosing among the banner's
	 * media files.
	 */
	private static final int DEFAULT_RESOLUTION = 360;
	private static final int ON_VIDEO_CLOSE_BUTTON_DIAMETER_DP = 26;
	private static final int BUTTONS_MIN_WIDTH_DP = 100;

	private VideoContainer videoContainer;
	private VideoProgressWheel progressWheel;
	private FsPromoViewVideoListener videoListener;
	private IconButton closeVideoButton;
	protected Button onVideoCtaButton;

	private final UIutils uiUtils;

	public FSVideoView(Context context)
	{
		super(context);
		uiUtils = new UIutils(context);
		setBackgroundColor(Color.BLACK);

		initViews();
	}

	private void initViews()
	{
		onVideoCtaButton = new Button(getContext());

		// Created here rather than in buildVideo so that setCtaListener works at any time; it is
		// only attached to the layout in buildVideo when the banner has a CTA.
		onVideoCtaButton.setMinimumWidth(uiUtils.getPx(BUTTONS_MIN_WIDTH_DP));
	}

	public void buildVideo(FSPromoBanner banner)
	{
		videoContainer = new VideoContainer(getContext());
		// The listener held at this moment is handed over; a later setVideoListener call does not
		// reach this container.
		videoContainer.setVideoListener(videoListener);
		videoContainer.setBackgroundColor(Color.BLACK);
		videoContainer.setOnClickListener(null);
		videoContainer.setCheckProgressTime(100L);
		videoContainer.setVisibility(View.VISIBLE);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT, TRUE);
		addView(videoContainer, params);

		closeVideoButton = new IconButton(getContext());
		// The banner's HD close icon is used when it has a bitmap; otherwise the bundled icon is
		// set without padding.
		if(banner.getCloseIconHD() != null && banner.getCloseIconHD().getBitmap() != null)
		{
			closeVideoButton.setBitmap(banner.getCloseIconHD().getBitmap(), true);
		}
		else
		{
			closeVideoButton.setBitmapNoPadding(MyTargetResources.getCloseIcon(getContext()), false);
		}
		// A click reports onClosedByUser to videoListener, so the listener must be set by the time
		// the button is shown.
		closeVideoButton.setOnClickListener(closeVideoClickListener);

		progressWheel = new VideoProgressWheel(getContext());

		if((banner.getVideoBanner() != null) && (banner.getVideoBanner().isHasCtaButton()))
		{
			onVideoCtaButton.setPadding(uiUtils.getPx(30), uiUtils.getPx(5), uiUtils.getPx(30), uiUtils.getPx(5));
			// Large and extra-large screen layouts count as tablets and get double the text size.
			int ctaTextSize = isTablet() ? 32 : 16;
			onVideoCtaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, ctaTextSize);
			onVideoCtaButton.setTextColor(Color.WHITE);
			GradientDrawable roundedBorderDraw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x5500ABF2, 0x5500ABF2 });
			GradientDrawable roundedBorderPressedDraw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x550076A9, 0x550076A9 });
			StateListDrawable background = new StateListDrawable();
			// StateListDrawable uses the first state that matches, so the pressed state must come
			// before the wildcard, which matches everything.
			background.addState(new int[] {android.R.attr.state_pressed}, roundedBorderPressedDraw);
			background.addState(StateSet.WILD_CARD, roundedBorderDraw);
			onVideoCtaButton.setBackgroundDrawable(background);
			onVideoCtaButton.setText(banner.getCtaText());

			// A view that already has a parent cannot be added again, so the button is attached
			// only once.
			if(onVideoCtaButton.getParent() == null)
			{
				addView(onVideoCtaButton);
			}
		}
		// At this point the bar padding is still whatever the last orientation pass set, which is
		// zero before the first one.
		updateButtonsParams();

		// videoContainer is now non-null, so playVideo takes its play branch, which records the
		// media size that setLayoutOrientation needs next.
		playVideo(banner);
		// Before the first measure both sizes are 0, so this only resets the bar padding to zero.
		setLayoutOrientation(getMeasuredWidth(), getMeasuredHeight());
	}

	private boolean isTablet()
	{
		return (getContext().getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private void updateButtonsParams()
	{
		if(closeVideoButton != null)
		{
			// Each control sits 7dp plus the bar padding from the edge, which keeps it over the
			// video picture rather than in the black bar.
			LayoutParams closeVideoButtonParams = new LayoutParams(uiUtils.getPx(ON_VIDEO_CLOSE_BUTTON_DIAMETER_DP), uiUtils.getPx(ON_VIDEO_CLOSE_BUTTON_DIAMETER_DP));
			closeVideoButtonParams.addRule(ALIGN_PARENT_RIGHT);
			closeVideoButtonParams.topMargin = uiUtils.getPx(7) + paddingDependingVideoSizeVertical;
			closeVideoButtonParams.rightMargin = uiUtils.getPx(7) + paddingDependingVideoSizeHorizontal;
			closeVideoButton.setLayoutParams(closeVideoButtonParams);
		}
		if(progressWheel != null)
		{
			LayoutParams progressWheelParams = new LayoutParams(uiUtils.getPx(28), uiUtils.getPx(28));
			progressWheelParams.addRule(ALIGN_PARENT_LEFT);
			progressWheelParams.topMargin = uiUtils.getPx(7) + paddingDependingVideoSizeVertical;
			progressWheelParams.leftMargin = uiUtils.getPx(7) + paddingDependingVideoSizeHorizontal;
			progressWheel.setLayoutParams(progressWheelParams);
		}
		if(onVideoCtaButton != null)
		{
			LayoutParams onVideoCtaParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// These two margins are raw pixels, unlike the dp-converted values around them.
			onVideoCtaParams.leftMargin = 52;
			onVideoCtaParams.rightMargin = 52;
			onVideoCtaParams.topMargin = uiUtils.getPx(7) + paddingDependingVideoSizeVertical;
			onVideoCtaParams.addRule(CENTER_HORIZONTAL);
			onVideoCtaButton.setLayoutParams(onVideoCtaParams);
		}
	}

	public void setVideoAllowedToClose()
	{
		// The button is attached and animated in only on the first call; repeated calls do
		// nothing.
		if(closeVideoButton != null && closeVideoButton.getParent() == null)
		{
			addView(closeVideoButton);
			AnimationUtils.scaleFromLittle(closeVideoButton);
		}
	}

	public void setVideoSpinnerProgress(float progress, int digit)
	{
		if(progressWheel != null)
		{
			// The wheel is attached on its first progress update.
			if(progressWheel.getParent() == null)
				addView(progressWheel);
			progressWheel.setProgress(progress);
			progressWheel.setDigit(digit);
		}
	}

	public void removeOnVideoControls()
	{
		// Both controls are created in buildVideo, so this must run after it.
		if(closeVideoButton.getParent() != null)
		{
			((ViewGroup) closeVideoButton.getParent()).removeView(closeVideoButton);
		}
		if(progressWheel.getParent() != null)
		{
			((ViewGroup) progressWheel.getParent()).removeView(progressWheel);
		}
	}

	public void setCtaListener(OnClickListener l)
	{
		// The button exists from construction, so the listener can be set before or after
		// buildVideo.
		onVideoCtaButton.setOnClickListener(l);
	}

	public void setVideoListener(FsPromoViewVideoListener videoListener)
	{
		this.videoListener = videoListener;
	}

	public void completeVideoBanner()
	{
		if(videoContainer != null)
			videoContainer.destroy();
	}

	public void pause()
	{
		// The state checks make pause act only on a playing video and resume only on a paused one.
		if(videoContainer != null && videoContainer.isPlaying() && !videoContainer.isPaused())
			videoContainer.pause();
	}

	public void resume()
	{
		if(videoContainer != null && !videoContainer.isPlaying() && videoContainer.isPaused())
			videoContainer.resume();
	}

	public boolean isPlaying()
	{
		return videoContainer != null && videoContainer.isPlaying();
	}

	public boolean isPaused()
	{
		return videoContainer != null && videoContainer.isPaused();
	}

	public void playVideo(FSPromoBanner banner)
	{
		if(videoContainer == null)
		{
			buildVideo(banner);
		}
		else if(!videoContainer.isPlaying() && !videoContainer.isPaused())
		{
			// The chosen file's size is recorded even when a local file is played, so the layout
			// uses these dimensions either way.
			MediaFile mediaFile = VideoUtils.chooseBestMediaFile(banner.getVideoBanner().getMediaFiles(), DEFAULT_RESOLUTION);
			mediaFileHeight = mediaFile.getHeight();
			mediaFileWidth = mediaFile.getWidth();
			if(TextUtils.isEmpty(banner.getVideoBannerLocalPath()))
			{
				videoContainer.play(mediaFile);
			}
			else
			{
				videoContainer.play(banner.getVideoBannerLocalPath());
			}
		}
	}

	/**
	 * Starts at 0, which equals neither Configuration.ORIENTATION_LANDSCAPE nor
	 * ORIENTATION_PORTRAIT, so the first measure always runs setLayoutOrientation.
	 */
	private int orientation;
	/**
	 * Sizes of the black bars above and beside the fitted video, used to offset the overlay
	 * controls.
	 */
	private int paddingDependingVideoSizeVertical = 0;
	private int paddingDependingVideoSizeHorizontal = 0;
	/**
	 * Set in playVideo and zero until then, which makes setLayoutOrientation clear the bar
	 * padding.
	 */
	private int mediaFileHeight;
	private int mediaFileWidth;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		updateLayout(width, height);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void updateLayout(int width, int height)
	{
		float screenRatio = (float) width / (float) height;
		int orientationSetting;

		if (screenRatio > 1.f)
		{
			orientationSetting = Configuration.ORIENTATION_LANDSCAPE;
		}
		else
		{
			orientationSetting = Configuration.ORIENTATION_PORTRAIT;
		}

		// Layout is recomputed only when the orientation flips; a resize that keeps the same
		// orientation keeps the old padding.
		if (orientationSetting != orientation)
		{
			orientation = orientationSetting;
			setLayoutOrientation(width, height);
		}
	}

	private void setLayoutOrientation(int screenWidth, int screenHeight)
	{
		// Any zero size, such as a view not measured yet or no media file chosen yet, falls
		// through to zero padding.
		if ((screenWidth >= 1) && (screenHeight >= 1) && (mediaFileHeight >= 1) && (mediaFileWidth >= 1))
		{
			int newVideoHeight, newVideoWidth;
			// The media side that limits the fit is stretched to the matching screen side and the
			// other side scales with it. Equal aspect ratios go to height. For example, 640x360
			// media on a 1280x800 screen becomes 1280x720.
			if((float) mediaFileWidth / mediaFileHeight <= (float) screenWidth / screenHeight)
			{
				newVideoHeight = screenHeight;
				newVideoWidth = (int) ((float)mediaFileWidth * ((float)screenHeight/ mediaFileHeight));
			}
			else
			{
				newVideoWidth = screenWidth;
				newVideoHeight = (int)((float)mediaFileHeight * ((float)screenWidth/ mediaFileWidth));
			}

			//считаем, с каким паддингом позиционировать кнопки
			if(newVideoHeight < screenHeight)
			{
				// Continuing the example, 800 - 720 leaves 80px, so 40px above and below, and the
				// controls move down by 40px; the horizontal padding stays 0.
				paddingDependingVideoSizeVertical = (screenHeight - newVideoHeight) / 2;
			}
			else
			{
				paddingDependingVideoSizeVertical = 0;
			}

			if(newVideoWidth < screenWidth)
			{
				paddingDependingVideoSizeHorizontal = (screenWidth - newVideoWidth) / 2;
			}
			else
			{
				paddingDependingVideoSizeHorizontal = 0;
			}
			// New layout params are applied to each control, which schedules a new layout.
			updateButtonsParams();
		}
		else
		{
			paddingDependingVideoSizeVertical = 0;
			paddingDependingVideoSizeHorizontal = 0;
			updateButtonsParams();
		}
	}

	private View.OnClickListener closeVideoClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The listener must have been set beforehand.
			videoListener.onClosedByUser();
		}
	};

	/**
	 * Extends the container's video callbacks with a user-close event, so one object receives both
	 * kinds of event.
	 */
	public static abstract class FsPromoViewVideoListener extends VideoContainer.VideoListener
	{
		public abstract void onClosedByUser();
	}
}
