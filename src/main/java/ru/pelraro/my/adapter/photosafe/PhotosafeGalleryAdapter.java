/*
 * Pages through safe photos with an empty placeholder page before the first photo and after the
 * last. getCount adds two, and getView shifts the position down by one to index mPhotos. Photo
 * pages reuse an inflated zoomable image whose ViewHolder is tagged on both the root and the image
 * view. That lets the shared static load listener reach the progress bar from the image view it is
 * handed. Each photo loads from its URL, or, when it has a local id, from a content URI built on
 * the media-store base.
 */
package ru.pelraro.my.adapter.photosafe;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import ru.pelraro.my.remote.volley.NetworkImageView;

import java.util.ArrayList;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.adapter.pager.PagerViewAdapter;
import ru.pelraro.my.fragment.gallery.BaseGalleryFragment;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;
import ru.pelraro.my.util.ImageUtils;

public class PhotosafeGalleryAdapter extends PagerViewAdapter {

    private static final int VIEW_TYPE_DUMMY = 0;
    private static final int VIEW_TYPE_IMAGE = 1;

    private Context mContext;
    private ArrayList<SafePhoto> mPhotos;

    private BaseGalleryFragment.SingleTapListener mTapListener;
    private BaseGalleryFragment.ZoomListener mZoomListener;

    public PhotosafeGalleryAdapter(Context context, ArrayList<SafePhoto> photos, BaseGalleryFragment.SingleTapListener tapListener,
                                   BaseGalleryFragment.ZoomListener zoomListener){
        mContext = context;
        mPhotos = photos;
        mTapListener = tapListener;
        mZoomListener = zoomListener;
    }


    @Override
    public int getItemViewType(int position) {

        // With three photos getCount is 5, so positions 0 and 4 are placeholders and positions 1
        // to 3 map to mPhotos indexes 0 to 2.
        if(position == 0 || position == getCount() - 1) {
            return VIEW_TYPE_DUMMY;
        }
        else {
            return VIEW_TYPE_IMAGE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        if(getItemViewType(position) == VIEW_TYPE_DUMMY) {
            // Placeholder pages are new empty views each time and are never given a holder.
            return new View(mContext);
        }

        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_gallery, null);
            ViewHolder holder = new ViewHolder(convertView);
            holder.image.setShouldCleanImageOnEmptyUrl(false);
            holder.image.setCropped(false);
            holder.image.setSingleTapListener(mTapListener);
            holder.image.setZoomListener(mZoomListener);
            holder.image.setLoadListener(mLoadListener);
            convertView.setTag(holder);
            // mLoadListener reads this tag to find the progress bar, so it must be the ViewHolder.
            holder.image.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();

        // Subtracting one skips the leading placeholder page.
        SafePhoto photo = mPhotos.get(position - 1);

        Uri photoUri = null;
        // A localId of 0 means the photo is loaded from its url; any other value is appended as an
        // id to the media-store images URI.
        if (photo.localId == 0){
            photoUri = Uri.parse(photo.url);
        } else {
            photoUri = ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, photo.localId );
        }
        ImageUtils.loadBitmap(holder.image, photoUri, null);

        return convertView;
    }

    @Override
    public int getCount() {
        return mPhotos.size() + 2;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two constants VIEW_TYPE_DUMMY and VIEW_TYPE_IMAGE, whose values 0 and 1 lie
        // within this count.
        return 2;
    }

    private static class ViewHolder {

        View progress;

        ImageViewTouch image;

        ViewHolder(View view) {

            progress = view.findViewById(R.id.progress_bar);
            image = (ImageViewTouch)view.findViewById(R.id.photo);
        }
    }


    /**
     * Static and shared by every page: it shows the progress bar when a load starts and hides it
     * on success or failure. It depends on each image view's tag being this adapter's ViewHolder.
     */
    private static NetworkImageView.LoadListener mLoadListener = new NetworkImageView.LoadListener() {
        @Override
        public void onLoadSucceded(NetworkImageView networkImageView) {
            setProgressVisibility(networkImageView, View.GONE);
        }


        @Override
        public void onLoadStarted(NetworkImageView networkImageView) {
            setProgressVisibility(networkImageView, View.VISIBLE);
        }

        @Override
        public void onLoadFailed(NetworkImageView networkImageView, VolleyError volleyError) {
            setProgressVisibility(networkImageView, View.GONE);
        }

        private void setProgressVisibility(NetworkImageView networkImageView, int visibility) {

            PhotosafeGalleryAdapter.ViewHolder holder = (PhotosafeGalleryAdapter.ViewHolder)networkImageView.getTag();
            holder.progress.setVisibility(visibility);
        }
    };

}
