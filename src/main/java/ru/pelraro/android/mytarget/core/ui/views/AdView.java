/*
 * Lays out ad content at a preferred size. When a desired size is set, the view measures to that
 * size and shrinks it to fit the parent's bounds while keeping the same aspect ratio. Without a
 * desired size, it fills the given bounds, with the width capped by maxWidth.
 */
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout
{
	private int desiredWidth = 0;
	private int maxWidth = 0;
	private int desiredHeight = 0;
	/**
	 * Zero means no desired size, and is also used when either desired dimension is not positive.
	 */
	private float aspectRatio = 0f;

	public AdView(Context context)
	{
		super(context);
	}
	
	public int getDesiredWidth()
	{
		return this.desiredWidth;
	}
	
	public int getDesiredHeight()
	{
		return this.desiredHeight;
	}
	
	public void setDesiredSize(int desiredWidth, int desiredHeight)
	{
		this.desiredWidth = desiredWidth;
		this.desiredHeight = desiredHeight;
		if(desiredWidth > 0 && desiredHeight > 0)
		{
			aspectRatio = (float)desiredWidth / (float)desiredHeight;
		}
		else
		{
			aspectRatio = 0f;
		}
	}

	public void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int resizedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int resizedHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The local aspectRatio is the available ratio and shadows the field, which holds the
		// desired ratio.
		if(aspectRatio > 0 && resizedWidth > 0 &&  resizedHeight > 0)
		{
			float aspectRatio = (float)resizedWidth  / (float)resizedHeight;
			int measuredWidth = desiredWidth;
			int measuredHeight = desiredHeight;
			// shrink to fit the available space while keeping the desired aspect ratio
			if(measuredWidth > resizedWidth || measuredHeight > resizedHeight)
			{
				// The available space is wider than desired, so height is the limit. Example:
				// desired 320x50 (6.4) in 300x250 (1.2) takes the else branch, giving width 300
				// and height (int)(300/6.4) = 46.
				if(aspectRatio > this.aspectRatio)
				{
					measuredWidth = (int)(resizedHeight * this.aspectRatio);
					measuredHeight = resizedHeight;
				}
				else
				{
					measuredWidth = resizedWidth;
					measuredHeight = (int)(resizedWidth / this.aspectRatio);
				}
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		}
		else if(resizedWidth > 0 &&  resizedHeight > 0)
		{
			// maxWidth applies only on this path, not when a desired aspect ratio is set.
			if(maxWidth > 0 && resizedWidth > maxWidth)
				resizedWidth = maxWidth;
			super.onMeasure(MeasureSpec.makeMeasureSpec(resizedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
