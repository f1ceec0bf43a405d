/*
 * Builds a full-screen promo card in code and fills it from an FSPromoBanner. The card has an
 * image or video-preview area with an optional play button, a row with the icon, title, a category
 * or domain line and a rating, then the description, a disclaimer, and the CTA and replay buttons;
 * an age label and a close button sit on top. The constructor builds the view tree and applies the
 * phone or tablet sizes; setBanner stores the banner and calls buildFSPromo to fill the content.
 * Every onMeasure calls updateLayout, which sets margins and, when the aspect ratio flips, moves
 * the buttons either below the content (portrait) or beside the image (landscape). Because of
 * this, a banner must be set before the first measure pass; taps on the play and replay buttons go
 * to the PlayVideoListener.
 */
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.android.mytarget.core.engines.FSPromoActivityEngine;
import ru.pelraro.android.mytarget.core.models.banners.FSPromoBanner;
import ru.pelraro.android.mytarget.core.models.banners.VideoBanner;
import ru.pelraro.android.mytarget.core.resources.MyTargetResources;
import ru.pelraro.android.mytarget.core.ui.views.controls.IconButton;
import ru.pelraro.android.mytarget.core.utils.AnimationUtils;
import ru.pelraro.android.mytarget.core.utils.UIutils;
import ru.pelraro.android.mytarget.nativeads.models.ImageData;
import ru.pelraro.android.mytarget.nativeads.views.StarsRatingView;

public class FSPromoView extends RelativeLayout {
	/**
	 * Minimum CTA width in dp, converted to pixels by uiUtils.getPx in initView.
	 */
	private static final int BUTTONS_MIN_WIDTH_DP = 100;
	/**
	 * The CTA height and the side of the square replay button are 52 dp on phones and 64 dp on
	 * tablets; updateParams picks one through isTablet.
	 */
	public static final int CTA_BUTTON_SIZE_NORMAL_DP = 52;
	public static final int CTA_BUTTON_SIZE_TABLET_DP = 64;
	/**
	 * Replaced in buildFSPromo by wrap-content height params when the banner has no image and no
	 * preview.
	 */
	protected RelativeLayout.LayoutParams rootParams;

	protected RelativeLayout.LayoutParams closeButtonParams;

	protected LinearLayout appContentLayout;
	protected LinearLayout.LayoutParams appContentParams;

	protected LinearLayout rootLayout;

	/**
	 * Holds playButtonHolder (the image) and buttonPlaceholder; in landscape the buttons are moved
	 * into the placeholder.
	 */
	protected HorizontalEqualSpaceLayout imageLayout;
	protected RelativeLayout.LayoutParams imageLayoutParams;
	protected LinearLayout.LayoutParams ctaParams;
	protected LinearLayout.LayoutParams replayParams;
	protected RelativeLayout.LayoutParams ratingParams;
	protected RelativeLayout.LayoutParams disclaimerParams;
	protected RelativeLayout.LayoutParams ageRestrictionParams;
	protected RelativeLayout.LayoutParams urlLabelParams;
	protected LinearLayout.LayoutParams descriptionLabelParams;
	protected LinearLayout iconLabelsLayout;

	protected CacheImageView imageView;
	protected LinearLayout.LayoutParams imageViewParams;

	protected RelativeLayout ctaLayout;
	protected Button ctaButton;
	protected ImageButton replayButton;
	protected RelativeLayout playButtonHolder;

	protected CacheImageView iconImageView;
	protected LinearLayout.LayoutParams iconImageParams;

	/**
	 * Has a 1 px grey line along its bottom and receives buttonsLayout in landscape when there is
	 * an image or preview.
	 */
	protected RelativeLayout buttonPlaceholder;

	protected TextView titleLabel;
	protected TextView urlLabel;
	protected TextView descriptionLabel;
	protected LinearLayout labelsLayout;
	protected TextView disclaimerLabel;
	protected RelativeLayout.LayoutParams titleLayoutParams;
	protected RelativeLayout.LayoutParams labelsLayoutParams;
	protected BorderedTextView ageRestrictionLabel;
	protected StarsRatingView starsView;
	protected LinearLayout.LayoutParams starsParams;
	protected TextView votesLabel;
	protected FSPromoBanner banner;
	protected IconButton closeButton;

	/**
	 * A row of ctaButton and then replayButton; setLayoutOrientation moves it between ctaLayout
	 * and buttonPlaceholder.
	 */
	private LinearLayout buttonsLayout;

	private final UIutils uiUtils;
	/**
	 * Set to true in buildFSPromo once a preview bitmap is shown, and never reset here;
	 * setLayoutOrientation treats it the same as an image being present.
	 */
	private boolean hasPreview;

	/**
	 * Created anew by each buildFSPromo call that shows a preview, and detached when a later call
	 * shows no preview.
	 */
	private IconButton playButton;

	/**
	 * The orientation last applied; it starts as undefined, so the first updateLayout always calls
	 * setLayoutOrientation.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	private FSPromoActivityEngine.PlayVideoListener playVideoListener;

	protected LinearLayout ratingLayout;

	/**
	 * Fixed ids assigned to the children in initView.
	 */
	protected static final int ICON_ID = 257;
	protected static final int LABELS_ID = 258;
	protected static final int TITLE_ID = 259;
	protected static final int URL_ID = 260;
	protected static final int DESC_ID = 261;
	protected static final int IMAGE_ID = 263;
	protected static final int TITLE_2_ID = 264;
	protected static final int AGE_ID = 256;
	protected static final int CTA_ID = 266;
	protected static final int STARS_ID = 267;
	protected static final int VOTES_ID = 268;
	protected static final int RATING_ID = 269;
	protected static final int REPLAY_ID = 270;

	/**
	 * Shared by replayButton and playButton; a user tap passes true to playVideo, and nothing
	 * happens while no listener is set.
	 */
	private OnClickListener playVideoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (playVideoListener != null) {
				playVideoListener.playVideo(true);
			}
		}
	};

	public FSPromoView(Context context) {
		super(context);
		// Must be assigned before initView, because every dp size there is converted through
		// uiUtils.
		this.uiUtils = new UIutils(context);
		initView();
	}

	/**
	 * Builds the tree: this view holds rootLayout (a vertical stack of imageLayout,
	 * appContentLayout and ctaLayout), the age label and the close button. Most params objects are
	 * kept in fields so that updateParams, updateLayout and setLayoutOrientation can change them
	 * later.
	 */
	private void initView() {
		rootLayout = new LinearLayout(getContext());
		rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootParams.addRule(CENTER_IN_PARENT);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(rootParams);

		iconImageView = new CacheImageView(getContext());
		iconImageView.setId(ICON_ID);
		// The icon is 54 dp square; updateLayout swaps this for 54 dp or 72 dp depending on
		// isTablet.
		iconImageParams = new LinearLayout.LayoutParams(uiUtils.getPx(54), uiUtils.getPx(54));
		iconImageParams.gravity = Gravity.CENTER_VERTICAL;
		iconImageParams.rightMargin = uiUtils.getPx(10);
		iconImageView.setLayoutParams(iconImageParams);

		labelsLayout = new LinearLayout(getContext());
		labelsLayout.setId(LABELS_ID);
		labelsLayout.setOrientation(LinearLayout.VERTICAL);
		// This minimum matches the 54 dp icon, so the text column is never shorter than the icon
		// beside it.
		labelsLayout.setMinimumHeight(uiUtils.getPx(54));
		labelsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		labelsLayoutParams.leftMargin = uiUtils.getPx(9);
		labelsLayoutParams.topMargin = uiUtils.getPx(3);
		labelsLayout.setLayoutParams(labelsLayoutParams);

		titleLabel = new TextView(getContext());
		titleLabel.setId(TITLE_ID);
		titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLabel.setLayoutParams(titleLayoutParams);

		urlLabel = new TextView(getContext());
		urlLabel.setId(URL_ID);
		urlLabelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		urlLabel.setLayoutParams(urlLabelParams);

		descriptionLabel = new TextView(getContext());
		descriptionLabel.setId(DESC_ID);
		descriptionLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		descriptionLabelParams.topMargin = uiUtils.getPx(9);
		descriptionLabel.setLayoutParams(descriptionLabelParams);

		imageView = new CacheImageView(getContext());
		imageView.setId(IMAGE_ID);
		imageViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageViewParams);

		playButtonHolder = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams playButtonHolderParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		playButtonHolder.setLayoutParams(playButtonHolderParams);

		buttonPlaceholder = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonPlaceholder.setLayoutParams(params);

		View borderView = new View(getContext());
		borderView.setBackgroundColor(0xffaaaaaa);
		// A 1 px high line pinned to the bottom of buttonPlaceholder.
		RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		borderParams.addRule(ALIGN_PARENT_BOTTOM);
		borderView.setLayoutParams(borderParams);

		imageLayout = new HorizontalEqualSpaceLayout(getContext());
		imageLayout.setId(IMAGE_ID);
		imageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageLayout.setLayoutParams(imageLayoutParams);

		ratingLayout = new LinearLayout(getContext());
		ratingLayout.setId(RATING_ID);
		ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
		ratingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratingLayout.setLayoutParams(ratingParams);

		starsView = new StarsRatingView(getContext());
		starsView.setId(STARS_ID);
		starsParams = new LinearLayout.LayoutParams(uiUtils.getPx(73), uiUtils.getPx(12));
		starsParams.topMargin = uiUtils.getPx(4);
		starsView.setLayoutParams(starsParams);

		votesLabel = new TextView(getContext());
		votesLabel.setId(VOTES_ID);

		disclaimerLabel = new TextView(getContext());
		// Placeholder text; buildFSPromo replaces it with the banner's disclaimer or hides the
		// label.
		disclaimerLabel.setText("Disclaimer!");
		disclaimerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		disclaimerLabel.setLayoutParams(disclaimerParams);

		ageRestrictionLabel = new BorderedTextView(getContext());
		ageRestrictionLabel.setId(AGE_ID);
		ageRestrictionLabel.setBorder(1, Color.GRAY);
		ageRestrictionLabel.setPadding(uiUtils.getPx(2), 0, 0, 0);
		ageRestrictionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Keeps the age label 10 dp from the top-left corner of the card.
		ageRestrictionParams.leftMargin = ageRestrictionParams.topMargin = uiUtils.getPx(10);
		ageRestrictionLabel.setLayoutParams(ageRestrictionParams);

		iconLabelsLayout = new LinearLayout(getContext());
		iconLabelsLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams iconLabelsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		iconLabelsLayout.setLayoutParams(iconLabelsParams);

		appContentLayout = new LinearLayout(getContext());
		appContentLayout.setOrientation(LinearLayout.VERTICAL);
		appContentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		appContentLayout.setLayoutParams(appContentParams);

		// CTA button layout below the app content
		ctaLayout = new RelativeLayout(getContext());
		LinearLayout.LayoutParams ctaLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ctaLayout.setLayoutParams(ctaLayoutParams);
		// This is set after setLayoutParams, but it still applies because the same params object
		// is read at measure time. Weight 1 lets ctaLayout take the height left over in
		// rootLayout.
		ctaLayoutParams.weight = 1;

		buttonsLayout = new LinearLayout(getContext());
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonsLayoutParams.addRule(CENTER_IN_PARENT);
		buttonsLayout.setLayoutParams(buttonsLayoutParams);

		ctaButton = new Button(getContext());
		ctaButton.setId(CTA_ID);
		ctaButton.setPadding(uiUtils.getPx(15), 0, uiUtils.getPx(15), 0);
		// The phone size to start with; updateParams replaces these params, so later code must
		// read the field again instead of keeping a reference.
		ctaParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, uiUtils.getPx(CTA_BUTTON_SIZE_NORMAL_DP));
		ctaParams.gravity = Gravity.CENTER;
		ctaButton.setLayoutParams(ctaParams);
		ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		ctaButton.setMinimumWidth(uiUtils.getPx(BUTTONS_MIN_WIDTH_DP));

		replayButton = new ImageButton(getContext());
		replayButton.setId(REPLAY_ID);
		replayParams = new LinearLayout.LayoutParams(uiUtils.getPx(CTA_BUTTON_SIZE_NORMAL_DP), uiUtils.getPx(CTA_BUTTON_SIZE_NORMAL_DP));
		replayParams.leftMargin = uiUtils.getPx(6);
		replayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		replayButton.setLayoutParams(replayParams);
		replayButton.setPadding(uiUtils.getPx(15), uiUtils.getPx(15), uiUtils.getPx(15), uiUtils.getPx(15));

		closeButton = new IconButton(getContext());
		closeButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonParams.addRule(ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(closeButtonParams);

		GradientDrawable ctaBlueNormal;
		GradientDrawable ctaBluePressed;
		GradientDrawable ctaWhiteNormal;
		GradientDrawable ctaWhitePressed;

		// Each gradient has two stops of the same colour, so it is a flat fill with corners
		// rounded by 2 dp.
		ctaBlueNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				0xff00abf2,
				0xff00abf2
		});
		ctaBlueNormal.setCornerRadius(uiUtils.getPx(2));

		ctaBluePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				0xff0076a9,
				0xff0076a9
		});

		ctaBluePressed.setCornerRadius(uiUtils.getPx(2));
		ctaWhiteNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				0xfff1f1f1,
				0xfff1f1f1
		});
		ctaWhiteNormal.setCornerRadius(uiUtils.getPx(2));
		ctaWhitePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				0xffc2bebe,
				0xffc2bebe
		});
		ctaWhitePressed.setCornerRadius(uiUtils.getPx(2));

		StateListDrawable ctaBackground = new StateListDrawable();
		// A StateListDrawable uses the first entry whose states match. The pressed entry must come
		// before WILD_CARD, which matches every state.
		ctaBackground.addState(new int[] {
			android.R.attr.state_pressed
		}, ctaBluePressed);
		ctaBackground.addState(StateSet.WILD_CARD, ctaBlueNormal);

		StateListDrawable replayBackground = new StateListDrawable();
		replayBackground.addState(new int[] {
			android.R.attr.state_pressed
		}, ctaWhitePressed);
		replayBackground.addState(StateSet.WILD_CARD, ctaWhiteNormal);

		ctaButton.setBackgroundDrawable(ctaBackground);
		ctaButton.setTextColor(Color.WHITE);
		replayButton.setBackgroundDrawable(replayBackground);

		// The whole card turns light blue while pressed; this needs setClickable(true) below.
		ColorDrawable pressedDrawable = new ColorDrawable(0xffc5eaf8);
		ColorDrawable normalDrawable = new ColorDrawable(Color.WHITE);
		StateListDrawable viewBackgroundDrawable = new StateListDrawable();
		viewBackgroundDrawable.addState(new int[] {
			android.R.attr.state_pressed
		}, pressedDrawable);
		viewBackgroundDrawable.addState(StateSet.WILD_CARD, normalDrawable);

		setBackgroundDrawable(viewBackgroundDrawable);
		setClickable(true);
		// rootLayout is added first so that the age label and close button, added after it, are
		// drawn above the content.
		addView(rootLayout);

		addView(ageRestrictionLabel);
		addView(closeButton);

		labelsLayout.addView(titleLabel);
		labelsLayout.addView(urlLabel);
		labelsLayout.addView(ratingLayout);

		iconLabelsLayout.addView(iconImageView);
		iconLabelsLayout.addView(labelsLayout);

		appContentLayout.addView(iconLabelsLayout);
		appContentLayout.addView(descriptionLabel);
		appContentLayout.addView(disclaimerLabel);

		buttonPlaceholder.addView(borderView);
		playButtonHolder.addView(imageView);
		imageLayout.addView(playButtonHolder);
		imageLayout.addView(buttonPlaceholder);

		buttonsLayout.addView(ctaButton);
		buttonsLayout.addView(replayButton);
		// By default the buttons sit under the content; setLayoutOrientation may later move them.
		ctaLayout.addView(buttonsLayout);

		rootLayout.addView(imageLayout);
		rootLayout.addView(appContentLayout);
		rootLayout.addView(ctaLayout);

		ratingLayout.addView(starsView);
		ratingLayout.addView(votesLabel);
		// Applies the text sizes, colours and button sizes for phone or tablet.
		updateParams();
		setClickable(true);
	}

	private boolean isTablet(final Context context) {
		// Screen-size buckets are ordered integers, so >= LARGE matches both large and xlarge
		// screens.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Tablet and phone values are: CTA 64/52 dp high with 30/22 sp text, description 24/16 sp, url
	 * 20/14 sp, title 28/18 sp bold, disclaimer 20/14 sp, votes 16/14 sp.
	 */
	private void updateParams() {
		int greyColor = 0xff999999;
		int ageColor = 0xffeeeeee;

		// Both branches below override this 20 sp.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		titleLabel.setTextColor(Color.BLACK);
		descriptionLabel.setTextColor(Color.BLACK);

		disclaimerLabel.setTextColor(greyColor);
		urlLabel.setTextColor(greyColor);
		votesLabel.setTextColor(greyColor);

		ageRestrictionLabel.setTextColor(ageColor);
		ageRestrictionLabel.setBorder(1, ageColor, uiUtils.getPx(3));
		// A 40% black fill (alpha 0x66) keeps the light text readable over the image.
		ageRestrictionLabel.setBackgroundColor(0x66000000);

		if (isTablet(getContext())) {
			// New params objects replace the fields, so setLayoutParams must be called again for
			// them to take effect.
			ctaParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, uiUtils.getPx(CTA_BUTTON_SIZE_TABLET_DP));
			replayParams = new LinearLayout.LayoutParams(uiUtils.getPx(CTA_BUTTON_SIZE_TABLET_DP), uiUtils.getPx(CTA_BUTTON_SIZE_TABLET_DP));
			replayParams.leftMargin = uiUtils.getPx(6);

			ctaButton.setLayoutParams(ctaParams);
			replayButton.setLayoutParams(replayParams);

			ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

			descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			titleLabel.setTypeface(null, Typeface.BOLD);
			disclaimerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			votesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			ctaParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, uiUtils.getPx(CTA_BUTTON_SIZE_NORMAL_DP));
			replayParams = new LinearLayout.LayoutParams(uiUtils.getPx(CTA_BUTTON_SIZE_NORMAL_DP), uiUtils.getPx(CTA_BUTTON_SIZE_NORMAL_DP));
			replayParams.leftMargin = uiUtils.getPx(6);

			ctaButton.setLayoutParams(ctaParams);
			replayButton.setLayoutParams(replayParams);

			ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

			descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			titleLabel.setTypeface(null, Typeface.BOLD);
			disclaimerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			votesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

	}

	/**
	 * Three paths: a video with autoplay asks the listener to play with false and builds with the
	 * replay button shown and no preview; a video without autoplay builds with its preview and
	 * hides replay; with no video there is neither preview nor replay.
	 */
	public void setBanner(final FSPromoBanner banner) {
		this.banner = banner;
		VideoBanner videoBanner = banner.getVideoBanner();

		// Отображаем иконку для кнопки закрытия
		if (banner.getCloseIconHD() != null && banner.getCloseIconHD().getBitmap() != null) {
			closeButton.setBitmap(banner.getCloseIconHD().getBitmap(), true);
		} else {
			closeButton.setBitmap(MyTargetResources.getCloseIcon(getContext()), false);
		}

		if (videoBanner != null) {
			// The replay button gets a click handler only when the banner has a video.
			replayButton.setOnClickListener(playVideoClickListener);
			if (videoBanner.isAutoPlay()) {
				// Here playVideoListener is called without a null check, so setPlayVideoListener
				// must come before setBanner for autoplay banners.
				playVideoListener.playVideo(false);
				buildFSPromo(banner, null, true);
			} else {
				buildFSPromo(banner, videoBanner.getPreview(), false);
			}
		} else {
			buildFSPromo(banner, null, false);
		}
	}

	/**
	 * Only sets the icon; buildFSPromo controls visibility. It reads banner, so it needs setBanner
	 * first.
	 */
	public void showReplayButton() {
		// Отображаем иконку для кнопки рестарта видео
		if (banner.getReplayIconHD() != null && banner.getReplayIconHD().getBitmap() != null) {
			replayButton.setImageBitmap(banner.getReplayIconHD().getBitmap());
		} else {
			replayButton.setImageBitmap(MyTargetResources.getReplayIcon(getContext()));
		}
	}

	/**
	 * Sets replay visibility, the image or preview with play button, the text fields, and the
	 * visibility of the rating, url, disclaimer and age label. banner.getIcon() must be non-null.
	 */
	public void buildFSPromo(final FSPromoBanner banner, final ImageData videoPreview, final boolean showReplayBtn) {
		if (showReplayBtn) {
			replayButton.setVisibility(View.VISIBLE);
			// The replay button appears with a scale animation each time it is shown.
			AnimationUtils.scaleFromLittle(replayButton);
		} else {
			replayButton.setVisibility(View.GONE);
		}

		if (videoPreview != null && videoPreview.getBitmap() != null) {
			hasPreview = true;
			imageView.setImageBitmap(videoPreview.getBitmap());
			// A clickable child consumes taps, so taps on the preview do not reach the card's own
			// click listener; in the plain-image branch clickable is false, so taps fall through
			// to the card.
			imageView.setClickable(true);

			// add play button
			playButton = new IconButton(getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);
			playButton.setLayoutParams(params);
			ImageData data = banner.getPlayIconHD();
			if (data != null && data.getBitmap() != null) {
				playButton.setBitmap(data.getBitmap(), true);
			} else {
				// Fallback play icon size: 140 dp on tablets and 96 dp on phones.
				int pSize;
				if (isTablet(getContext())) {
					pSize = uiUtils.getPx(140);
				} else {
					pSize = uiUtils.getPx(96);
				}
				playButton.setBitmap(MyTargetResources.getPlayIcon(pSize), false);
			}
			playButton.setOnClickListener(playVideoClickListener);
			playButtonHolder.addView(playButton);
		} else {
			// Removes a play button left by an earlier call with a preview.
			if (playButton != null && playButton.getParent() != null) {
				((ViewGroup) playButton.getParent()).removeView(playButton);
			}
			if (banner.getImage() != null && banner.getImage().getBitmap() != null) {
				imageView.setImageBitmap(banner.getImage().getBitmap());
				imageView.setClickable(false);
			} else {
				// With no picture, the root wraps its content and is centred in the card instead
				// of filling it.
				rootParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rootParams.addRule(CENTER_IN_PARENT);
				rootLayout.setLayoutParams(rootParams);
			}
		}

		iconImageView.setImageBitmap(banner.getIcon().getBitmap());
		titleLabel.setText(banner.getTitle());
		ctaButton.setText(banner.getCtaText());
		descriptionLabel.setText(banner.getDescription());
		starsView.setRating(banner.getRating());
		votesLabel.setText(Integer.toString(banner.getVotes()));
		// For store banners the line under the title shows the category, plus the subcategory when
		// both are present. For example, "Games" and "Puzzle" give "Games, Puzzle", while a
		// subcategory alone shows nothing and hides the line.
		if ("store".equals(banner.getNavigationType())) {
			String categoryString = null;
			if (!TextUtils.isEmpty(banner.getCategory())) {
				categoryString = banner.getCategory();

				if (!TextUtils.isEmpty(banner.getSubcategory())) {
					categoryString += ", " + banner.getSubcategory();
				}
			}

			if (!TextUtils.isEmpty(categoryString)) {
				urlLabel.setText(categoryString);
				urlLabel.setVisibility(View.VISIBLE);
			} else {
				urlLabel.setVisibility(View.GONE);
			}

			ratingLayout.setVisibility(View.VISIBLE);

			// The rating row is shown only with non-zero votes and a rating above 0. For example,
			// 120 votes with rating 0 hides it.
			if (banner.getVotes() != 0 && banner.getRating() > 0) {
				ratingLayout.setVisibility(View.VISIBLE);
			} else {
				ratingLayout.setVisibility(View.GONE);
			}
		} else {
			ratingLayout.setVisibility(View.GONE);
			urlLabel.setText(banner.getDomain());
			ratingLayout.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(banner.getDisclaimer())) {
			disclaimerLabel.setVisibility(View.GONE);
		} else {
			disclaimerLabel.setVisibility(View.VISIBLE);
			disclaimerLabel.setText(banner.getDisclaimer());
		}

		// The label is hidden for a null or empty value. Nothing here makes it visible again.
		if (banner.getAgeRestrictions() != null && !banner.getAgeRestrictions().equals("")) {
			ageRestrictionLabel.setText(banner.getAgeRestrictions());
		} else {
			ageRestrictionLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every measure pass. Aspect ratio decides the orientation: 1920×1080 gives landscape,
	 * while a square 1080×1080 gives a ratio of exactly 1, so portrait. With h = 0 and w > 0 the
	 * float division gives Infinity, so landscape; 0/0 gives NaN, so portrait.
	 */
	public void updateLayout(final int w, final int h) {
		int newOrientation = ((float) w / (float) h) > 1 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		if (newOrientation != orientation) {
			setLayoutOrientation(newOrientation);
		}

		int left, top, right, bottom;

		if (isTablet(getContext())) {
			ctaButton.setPadding(uiUtils.getPx(30), 0, uiUtils.getPx(30), 0);
			appContentParams.topMargin = appContentParams.bottomMargin = uiUtils.getPx(20);
			top = bottom = uiUtils.getPx(20);
			if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
				left = right = uiUtils.getPx(30);
			} else {
				// Tablet landscape pads by 20% of the width on each side; for example, w = 2000
				// gives 400 px left and 400 px right.
				left = right = (int) (w * .2);
			}
			iconImageParams = new LinearLayout.LayoutParams(uiUtils.getPx(72), uiUtils.getPx(72));
			iconImageParams.gravity = Gravity.CENTER_VERTICAL;
			iconImageParams.rightMargin = uiUtils.getPx(10);
			iconImageView.setLayoutParams(iconImageParams);
		} else {
			left = right = uiUtils.getPx(15);
			top = uiUtils.getPx(10);
			// On phones the content has no bottom margin; the buttons below supply the spacing.
			bottom = 0;
			ctaButton.setPadding(uiUtils.getPx(15), 0, uiUtils.getPx(15), 0);
			iconImageParams = new LinearLayout.LayoutParams(uiUtils.getPx(54), uiUtils.getPx(54));
			iconImageParams.gravity = Gravity.CENTER_VERTICAL;
			iconImageParams.rightMargin = uiUtils.getPx(10);
			iconImageView.setLayoutParams(iconImageParams);
		}
		// Changes the existing params object in place; onMeasure then calls super.onMeasure, so
		// the new margins are used in the same pass.
		appContentParams.setMargins(left, top, right, bottom);
	}

	/**
	 * Reads banner, so setBanner must have run. When there is an image or preview, it detaches
	 * buttonsLayout from its parent and both buttons from buttonsLayout, then re-adds them in
	 * order; adding a view that still has a parent would throw IllegalStateException.
	 */
	private void setLayoutOrientation(int orientation) {
		this.orientation = orientation;
		// buttons are moved only when there is an image or a video preview to place them over
		if (banner.getImage() != null && banner.getImage().getBitmap() != null || this.hasPreview) {
			((ViewGroup) buttonsLayout.getParent()).removeView(buttonsLayout);
			((ViewGroup) ctaButton.getParent()).removeView(ctaButton);
			((ViewGroup) replayButton.getParent()).removeView(replayButton);
		}

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait the content takes only its own height, and ctaLayout (weight 1) fills
			// the rest of the height below it.
			appContentParams.weight = 0;

			// insert CTA button box into end app content
			if (banner.getImage() != null && banner.getImage().getBitmap() != null || this.hasPreview) {
				buttonPlaceholder.setVisibility(View.GONE);
				ctaLayout.setVisibility(View.VISIBLE);
				buttonsLayout.addView(ctaButton);
				buttonsLayout.addView(replayButton);
				ctaLayout.addView(buttonsLayout);
			}
		} else {
			// In landscape ctaLayout is hidden when there is a picture, so the content takes the
			// spare height and centres its children vertically.
			appContentParams.weight = 1;
			appContentLayout.setGravity(Gravity.CENTER_VERTICAL);

			// centering buttons
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);
			params.addRule(CENTER_HORIZONTAL);
			params.addRule(CENTER_VERTICAL);
			buttonsLayout.setLayoutParams(params);

			// add CTA button to image
			if (banner.getImage() != null && banner.getImage().getBitmap() != null || this.hasPreview) {
				buttonPlaceholder.setVisibility(View.VISIBLE);
				ctaLayout.setVisibility(View.GONE);
				buttonsLayout.addView(ctaButton);
				buttonsLayout.addView(replayButton);
				buttonPlaceholder.addView(buttonsLayout);
			}

			// Asks for a new layout so the placeholder is measured again with its new child.
			buttonPlaceholder.requestLayout();
		}
	}

	/**
	 * Callers attach their own close handling to this button.
	 */
	public IconButton getCloseButton() {
		return closeButton;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The card and the CTA share one listener, so a tap on either runs the same handler.
		super.setOnClickListener(l);
		ctaButton.setOnClickListener(l);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Runs before super.onMeasure so the margins, params and moved buttons set here are used
		// in this pass. With an UNSPECIFIED spec the size may be 0.
		updateLayout(w, h);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Must be set before setBanner for autoplay videos. It is also used by the play and replay
	 * buttons.
	 */
	public void setPlayVideoListener(final FSPromoActivityEngine.PlayVideoListener playVideoListener) {
		this.playVideoListener = playVideoListener;
	}
}
