/*
 * Shows a full-screen image centred in a RelativeLayout, choosing between a landscape and a
 * portrait bitmap by the size it is measured at and shrinking it to fit. On each measure pass
 * onMeasure calls updateImage before the superclass measures, so the image view's size is set in
 * time for that same pass. setImages and configuration changes only store state and request a new
 * layout. The close button and the optional age-restriction label are placed by RelativeLayout
 * rules against the image view's id, so they follow the image's corners rather than the screen's.
 */
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.pelraro.android.mytarget.core.resources.MyTargetResources;
import ru.pelraro.android.mytarget.core.ui.views.controls.IconButton;

public class FSImageView extends RelativeLayout
{
	/**
	 * RelativeLayout rules for the close button and the label refer to the image view through this
	 * id, so it must stay unique among this layout's children.
	 */
	private final int imageId = 256;

	private ImageView imageView;

	private IconButton closeButton;
	private RelativeLayout.LayoutParams closeButtonParams;
	private RelativeLayout.LayoutParams imageViewParams;

	private Bitmap landscape;
	private Bitmap portrait;

	private BorderedTextView ageRestrictionLabel;
	private LayoutParams ageRestrictionParams;


	public FSImageView(Context context)
	{
		super(context);

		// Colour 0 is fully transparent.
		setBackgroundColor(0);

		imageView = new ImageView(getContext());
		imageView.setId(imageId);

		imageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewParams.addRule(CENTER_IN_PARENT);
		imageView.setLayoutParams(imageViewParams);
		addView(imageView);


		closeButton = new IconButton(context);
		closeButton.setBitmap(MyTargetResources.getCloseIcon(context), false);
		closeButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning both the right and top edges to the image puts the button in the image's
		// top-right corner at whatever size the image is scaled to.
		closeButtonParams.addRule(ALIGN_RIGHT, imageId);
		closeButtonParams.addRule(ALIGN_TOP,imageId);
		closeButton.setLayoutParams(closeButtonParams);
		addView(closeButton);
	}

	public IconButton getCloseButton()
	{
		return closeButton;
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	public void setImages(Bitmap landscape, Bitmap portrait, Bitmap closeIcon)
	{
		this.landscape = landscape;
		this.portrait = portrait;

		if (closeIcon != null)
		{
			closeButton.setBitmap(closeIcon, true);
			// Both margins reuse the button's width from its last measure pass, which is 0 if the
			// button has not been measured yet.
			closeButtonParams.bottomMargin = closeButtonParams.leftMargin = -closeButton.getMeasuredWidth();
		}

		// The bitmap is picked and sized in onMeasure, so a layout request is what applies the new
		// images.
		requestLayout();
	}

	public void setAgeRestrictions(String ageRestrictions)
	{
		// The label is built on the first call only; later calls just replace its text.
		if (ageRestrictionLabel == null)
		{
			int lWhiteColor = 0xffEEEEEE;
			ageRestrictionLabel = new BorderedTextView(getContext());
			ageRestrictionLabel.setBorder(1, 0xFF888888);
			ageRestrictionLabel.setPadding(getPx(2), 0, 0, 0);

			ageRestrictionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// With the ALIGN_LEFT and ALIGN_TOP rules below, this places the label 10dp inside the
			// image's top-left corner.
			ageRestrictionParams.leftMargin = ageRestrictionParams.topMargin = getPx(10);
			ageRestrictionParams.addRule(ALIGN_LEFT, imageId);
			ageRestrictionParams.addRule(ALIGN_TOP, imageId);
			ageRestrictionLabel.setLayoutParams(ageRestrictionParams);

			ageRestrictionLabel.setTextColor(lWhiteColor);
			ageRestrictionLabel.setBorder(1, lWhiteColor, getPx(3));
			ageRestrictionLabel.setBackgroundColor(0x66000000);

			addView(ageRestrictionLabel);
		}

		ageRestrictionLabel.setText(ageRestrictions);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-measuring lets the landscape or portrait choice follow the new shape.
		requestLayout();
	}

	private void updateImage(int w, int h)
	{
		// With neither bitmap set, the image view keeps its current content and its WRAP_CONTENT
		// size.
		if (landscape == null && portrait == null)
			return;

		Bitmap bitmapToApply;
		float screenRatio = (float) w / (float) h;
		// Only a strictly wider-than-tall area counts as landscape, so a square area gets the
		// portrait bitmap.
		if (screenRatio > 1.f)
		{
			bitmapToApply = landscape;
		}
		else
		{
			bitmapToApply = portrait;
		}

		// If the preferred bitmap is missing, whichever one exists is shown instead.
		if (bitmapToApply == null)
		{
			if (landscape != null)
				bitmapToApply = landscape;
			else
				bitmapToApply = portrait;
		}

		int desiredWidth = bitmapToApply.getWidth();
		int desiredHeight = bitmapToApply.getHeight();

		// Bitmaps are only shrunk, never enlarged. A 1600x900 bitmap in an 800x600 area gives
		// ratios 2.0 and 1.5; dividing by the larger, 2.0, yields 800x450.
		if (desiredWidth > w || desiredHeight > h)
		{
			float maximumRatio = Math.max((float) bitmapToApply.getWidth() / (float) w, (float) bitmapToApply.getHeight() / (float) h);
			desiredWidth = (int) ((float) desiredWidth / maximumRatio);
			desiredHeight = (int) ((float) desiredHeight / maximumRatio);
		}

		imageView.setImageBitmap(bitmapToApply);
		// The fields are changed in place without setLayoutParams because the superclass measure
		// that follows reads these same params.
		imageViewParams.width = desiredWidth;
		imageViewParams.height = desiredHeight;
	}

	private int getPx(int dp)
	{
		// Converts dp to pixels by the display density and truncates the result.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		updateImage(width, height);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
