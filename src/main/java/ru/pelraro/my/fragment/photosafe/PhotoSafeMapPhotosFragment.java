/*
 * Shows the SafePhoto list passed in the fragment arguments under "photos_list" as a grid of
 * cropped thumbnails. Tapping one opens the gallery activity with that photo's id and the whole
 * list.
 */
package ru.pelraro.my.fragment.photosafe;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.photosafe.PhotoSafeGalleryActivity;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.util.ImageUtils;

public class PhotoSafeMapPhotosFragment extends BaseFragment {

    /**
     * The same list the adapter shows; it is sent whole to the gallery on each tap.
     */
    private ArrayList<SafePhoto> mPhotos;
    private PhotosAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_photosafe_map_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setOnItemClickListener(new OnPhotoClickListener());

        Bundle args = getArguments();
        // The arguments are read without a null check, so the fragment must be created with a
        // bundle that holds this list.
        mPhotos = args.getParcelableArrayList("photos_list");
        gridView.setAdapter(mAdapter = new PhotosAdapter(mPhotos));
    }

    private static class PhotosAdapter extends BaseAdapter {

        private final List<SafePhoto> photos;

        public PhotosAdapter(List<SafePhoto> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public SafePhoto getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the database id as the stable item id.
            return getItem(position).dbId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is built only when no recycled one is passed in; a recycled view keeps its
            // layout settings and only receives a new thumbnail.
            if (convertView == null) {
                FiledImageView imageView = new FiledImageView(parent.getContext());
                convertView = imageView;
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAspectRatio(1F);
            }

            SafePhoto item = getItem(position);
            ImageUtils.loadThumbnail((FiledImageView) convertView, item.getUri(), ImageUtils.THUMBNAIL_KIND_MINI);
            return convertView;
        }
    }

    private class OnPhotoClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SafePhoto item = mAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), PhotoSafeGalleryActivity.class);
            // The tapped photo's dbId, a long, goes under "image_uri", and the full list goes
            // under "photo_group", so the gallery receives both the photo and its group.
            intent.putExtra("image_uri", item.dbId);
            intent.putExtra("photo_group", mPhotos);
            startActivity(intent);
        }
    }
}
