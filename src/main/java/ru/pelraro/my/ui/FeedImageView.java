/*
 * Image view for feed items that stops reacting to taps once its image got a 404 or 403 response.
 * It registers itself as the base class's load listener and keeps any other listener to forward
 * load events to. It sets a failure flag from the error's HTTP status, and the click and touch
 * overrides read that flag.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.volley.VolleyError;
import ru.pelraro.my.remote.volley.NetworkImageView;

import ru.pelraro.my.remote.volley.MultiResImageView;

public class FeedImageView extends MultiResImageView implements NetworkImageView.LoadListener {

	private LoadListener mListener;
	private boolean mIsLoadingFailed;

	public FeedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// this call is important for internal 404 processing, so listener passed to this method can not be internal
		setLoadListener(this);
	}

	public FeedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeedImageView(Context context) {
		this(context, null);
	}

	@Override
	public void setLoadListener(NetworkImageView.LoadListener listener) {
		// Only the view itself reaches the base class; any outside listener is stored instead, so
		// replacing it cannot unhook the status check.
		if (listener == this) {
			super.setLoadListener(listener);
		} else {
			mListener = listener;
		}
	}

	// LoadListener
	@Override
	public void onLoadStarted(NetworkImageView view) {
		mIsLoadingFailed = false;
		if (mListener != null) {
			mListener.onLoadStarted(view);
		}
	}

	@Override
	public void onLoadSucceded(NetworkImageView view) {
		mIsLoadingFailed = false;
		if (mListener != null) {
			mListener.onLoadSucceded(view);
		}
	}

	@Override
	public void onLoadFailed(NetworkImageView view, VolleyError error) {
		if (error != null && error.networkResponse != null) {
			int code = error.networkResponse.statusCode;
			// Other status codes, or errors without a network response, leave the flag unchanged.
			if (code == 404 || code == 403) {
				mIsLoadingFailed = true;
			}
		}
		if (mListener != null) {
			mListener.onLoadFailed(view, error);
		}
	}

	// click prevention
	@Override
	public boolean performClick() {
		return mIsLoadingFailed ? false : super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While failed, every touch is consumed here and never passed on, so no click is detected.
		return mIsLoadingFailed ? true : super.onTouchEvent(event);
	}

	public boolean isLoadingFailed() {
		return mIsLoadingFailed;
	}

}
