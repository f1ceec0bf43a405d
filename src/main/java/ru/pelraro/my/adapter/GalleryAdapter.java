/*
 * Feeds a ViewPager with one page per photo, optionally framed by a loading page at each end.
 * Building an end page asks the Callback to fetch earlier or later photos. When the back loading
 * page is on, page and photo indices differ by one, so pageToPhoto and photoToPage convert between
 * them, and isPhotoPage and getPhoto skip loading pages. Each photo page binds an ImageViewTouch
 * to the shared tap, zoom and load listeners and then loads the chosen photo URL.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.gallery.BaseGalleryFragment;
import ru.pelraro.my.fragment.gallery.GalleryFragment;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;
import ru.pelraro.my.util.ImageUtils;

public class GalleryAdapter extends PagerAdapter {
  /**
   * Supplied by the owner of the pager. instantiateItem calls appendPrevious or appendNext when it
   * builds a loading page, and buildPhotoLoadingListener wraps each photo page's progress bar.
   */
  public interface Callback {
    public GalleryFragment.PhotoLoadingListener buildPhotoLoadingListener(View progressBar);

    public void appendPrevious();

    public void appendNext();

  }

  private List<PhotoInfo> mPhotos;
  private Context mContext;
  /**
   * The back loading page starts off and can only be turned on through setBackAppendingEnabled,
   * while the forward one is set in the constructor.
   */
  private boolean mIsBackAppendingEnabled;
  private boolean mIsForwardAppendingEnabled;
  private Callback mCallback;
  private BaseGalleryFragment.SingleTapListener mTapListener;
  private BaseGalleryFragment.ZoomListener mZoomListener;

  public GalleryAdapter(Context context, List<PhotoInfo> photos, boolean isForwardAppendingEnabled, Callback callback,
                        BaseGalleryFragment.SingleTapListener tapListener,
                        BaseGalleryFragment.ZoomListener zoomListener) {
    mContext = context;
    mPhotos = photos;
    mIsForwardAppendingEnabled = isForwardAppendingEnabled;
    mCallback = callback;
    mTapListener = tapListener;
    mZoomListener = zoomListener;
  }

  public void setBackAppendingEnabled(boolean backAppendingEnabled) {
    mIsBackAppendingEnabled = backAppendingEnabled;
  }

  public void setForwardAppendingEnabled(boolean forwardAppendingEnabled) {
    mIsForwardAppendingEnabled = forwardAppendingEnabled;
  }

  @Override
  public int getCount() {
    if (mPhotos != null) {
      int anchorsCount = 0;

      if (mIsBackAppendingEnabled) {
        anchorsCount++;
      }
      if (mIsForwardAppendingEnabled) {
        anchorsCount++;
      }

      return anchorsCount + mPhotos.size();
    } else {
      return 0;
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View mainView;

    // Building a loading page is what starts the fetch, so the callback runs each time the pager
    // instantiates that page.
    if (position == 0 && mIsBackAppendingEnabled) {
      mainView = View.inflate(mContext, R.layout.item_gallery_loading, null);
      mCallback.appendPrevious();
    } else if (position != 0 && position == getCount() - 1 && mIsForwardAppendingEnabled) {
      mainView = View.inflate(mContext, R.layout.item_gallery_loading, null);
      mCallback.appendNext();
    } else {
      int photoIdx = pageToPhoto(position);

      mainView = View.inflate(mContext, R.layout.item_gallery, null);
      ImageViewTouch imageViewTouch = (ImageViewTouch) mainView.findViewById(R.id.photo);
      imageViewTouch.setCropped(false);

      View progressBar = mainView.findViewById(R.id.progress_bar);

      imageViewTouch.setSingleTapListener(mTapListener);
      imageViewTouch.setZoomListener(mZoomListener);
      imageViewTouch.setLoadListener(mCallback.buildPhotoLoadingListener(progressBar));

      String imageUrl = ImageUtils.choosePhotoUrl(mPhotos.get(photoIdx));
      // The PhotoTag lives on the image view and is reused if one is there. It is also put on the
      // page view, so code holding the page can reach the image view, the photo index and the
      // downloaded flag. The flag is reset to false for this new load.
      PhotoTag photoTag = (PhotoTag) imageViewTouch.getTag();
      if (photoTag == null) {
        photoTag = new PhotoTag();
        imageViewTouch.setTag(photoTag);
      }
      mainView.setTag(photoTag);
      photoTag.photoView = imageViewTouch;
      photoTag.position = photoIdx;
      photoTag.isImageDownloaded = false;

      imageViewTouch.setImageUrl(imageUrl);
    }
    container.addView(mainView);
    return mainView;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  public int pageToPhoto(int page) {
    // With the back loading page on, page 3 shows photo 2; photoToPage does the reverse and puts
    // photo 2 on page 3.
    if (mIsBackAppendingEnabled) {
      return page - 1;
    } else {
      return page;
    }
  }

  public int photoToPage(int photo) {
    if (mIsBackAppendingEnabled) {
      return photo + 1;
    } else {
      return photo;
    }
  }

  public boolean isPhotoPage(int page) {
    // A null or empty photo list has no photo pages, and both loading pages are excluded. Any
    // other page from 0 up to getCount() inclusive is accepted.
    if (mPhotos == null || mPhotos.isEmpty()) {
      return false;
    }
    if (page == 0 && mIsBackAppendingEnabled) {
      return false;
    }
    if (page != 0 && page == getCount() - 1 && mIsForwardAppendingEnabled) {
      return false;
    }
    return page >= 0 && page <= getCount();
  }

  public PhotoInfo getPhoto(int position) {
    return mPhotos != null && !mPhotos.isEmpty() && isPhotoPage(position) ? mPhotos.get(
        pageToPhoto(position)) : null;
  }

  /**
   * Per-view record of which photo index an image view shows and whether its image is downloaded.
   * position stays -1 until a page binds it.
   */
  public static class PhotoTag {
    public int position = -1;
    public ImageView photoView;
    public boolean isImageDownloaded;
  }
}
