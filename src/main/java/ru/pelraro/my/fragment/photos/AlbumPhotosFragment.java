/*
 * Loads the photos of one album, taken from the "album" argument, in pages of PHOTOS_LIMIT through
 * the shared server manager, using refresh and append state from BasePhotosFragment. A refresh
 * asks for the first page, and an append asks for the next page starting at the count already
 * loaded. In picker mode, a photo click opens a single-image preview for a result; otherwise it
 * opens the full-album gallery with the loaded photos or a window around the clicked one.
 */
package ru.pelraro.my.fragment.photos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListAdapter;

import java.util.ArrayList;

import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.SingleImagePreviewActivity;
import ru.pelraro.my.fragment.dialog.PhotoChooserFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.util.ImageUtils;

public class AlbumPhotosFragment extends BasePhotosFragment {

    // max numbers of photos loaded per one request
    private static final int PHOTOS_LIMIT = 40;

    private Album mAlbum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mAlbum comes only from the arguments, and onRefresh, onAppend, getAlbumId and getTitle
        // all dereference it, so the "album" argument is required.
        mAlbum = getArguments().getParcelable("album");
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            isRefreshing = true;
            ServerManager serverManager = MyWorldServerManager.getInstance();
            // Offset 0 restarts from the first page, and editing is cancelled because the list is
            // about to be replaced.
            mRefreshTask = serverManager.photosGet(this, mOwner.uid, mAlbum.aid, PHOTOS_LIMIT, 0);
            cancelEditing();
        }
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        if (!isAppending) {
            // The offset equals the number already loaded: with 40 photos, the request asks for 40
            // more starting at index 40. With an empty list there is nothing to continue, so
            // appending is ended at once with false.
            if (!mPhotos.isEmpty()) {
                isAppending = true;
                ServerManager serverManager = MyWorldServerManager.getInstance();
                mAppendTask = serverManager.photosGet(this, mOwner.uid, mAlbum.aid, PHOTOS_LIMIT, mPhotos.size());
            } else {
                appendComplete(false);
            }
        }
    }


    @Override
    public void onPhotoClick(int position, PhotoInfo photoInfo) {
        if (mPhotoPickerMode != 0) {
            Intent intent = new Intent(getActivity(), SingleImagePreviewActivity.class);
            String url = ImageUtils.choosePhotoUrl(photoInfo);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            // The request code is derived from the picker mode, and the preview is told to draw
            // its highlight only in mode 1.
            int requestCode = PhotoChooserFragment.getRequestCodeForPickerMode(mPhotoPickerMode, 2);
            intent.putExtra("request_code", requestCode);
            intent.putExtra("draw_highlight", mPhotoPickerMode == 1);
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            // The owner is copied into every photo so the gallery receives it with each parcelled
            // item.
            for (PhotoInfo info : mPhotos) {
                info.owner = mOwner;
            }

            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.putExtra("gallery_type", BaseGalleryStrategy.TYPE_FULL_ALBUM);
            intent.putExtra("owner", mOwner);
            intent.putExtra("album_id", mAlbum.aid);
            intent.putExtra("album_size", mAlbum.size);

            // large albums pass only a window of photos around the clicked one
            if (mPhotos.size() > 20) {
                // Example: with 50 photos and a click on position 30, startIndex is 20 and
                // lastIndex is 41, so 21 photos are sent, photo_position is 10 and photo_offset is
                // 20. With a click on position 3, the window is 0..14 and the position stays 3.
                int headPart = 10;
                int tailPart = headPart;
                int startIndex = Math.max(0, position - headPart);
                int lastIndex = Math.min(position + tailPart + 1, mPhotos.size());
                ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>((mPhotos.subList(startIndex, lastIndex)));
                intent.putExtra("photo_position", position - startIndex);
                intent.putParcelableArrayListExtra("photos_list", photos);
                intent.putExtra("photo_offset", startIndex);
            } else {
                intent.putExtra("photo_position", position);
                intent.putParcelableArrayListExtra("photos_list", new ArrayList<PhotoInfo>(mPhotos));
            }

            startActivity(intent);
        }
    }

    @Override
    protected String getAlbumId() {
        return mAlbum.aid;
    }

    @Override
    public CharSequence getTitle() {
        return mAlbum.title;
    }
}
