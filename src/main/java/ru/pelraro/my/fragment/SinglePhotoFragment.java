/*
 * Shows one photo from the URL passed in the fragment arguments under "url", with a progress bar
 * standing in for it while the image loads. onCreate reads the URL, onCreateView inflates the
 * layout and hands the URL and image view to the shared ImageLoader with this fragment as the
 * loading listener, and the listener callbacks then switch visibility: a started load shows the
 * spinner and hides the photo, while failure, completion and cancellation all hide the spinner and
 * show the photo view again.
 */
package ru.pelraro.my.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.pelraro.my.R;
import ru.pelraro.my.util.ImageOptions;

/**
 * Фрагмент открытия фотографии
 */
public class SinglePhotoFragment extends BaseFragment implements ImageLoadingListener {

    /**
     * Stays null when the fragment has no arguments; it is passed to the loader as it is.
     */
    private String mUrl;
    private ImageView mPhotoView;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fr_single_photo, null);

        mPhotoView = (ImageView) view.findViewById(R.id.photo);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        ImageLoader.getInstance().displayImage(mUrl, mPhotoView, ImageOptions.sFeedPhotoOptions, this);

        return view;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mProgressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the photo's layout space, so the frame does not
        // collapse while the spinner shows.
        mPhotoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        mProgressBar.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        mProgressBar.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mProgressBar.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
    }

}
