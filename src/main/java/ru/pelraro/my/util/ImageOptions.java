/*
 * Builds the shared Universal Image Loader display options once and exposes them as static fields
 * for different kinds of images. The fields stay null until init runs, so init must come before
 * any of them is read. The first three sets share one builder and so inherit its earlier settings,
 * while each later set starts from a fresh builder.
 */
package ru.pelraro.my.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.uil.ImageDisplayer;

public class ImageOptions {

	/**
	 * Null until init is called.
	 */
	public static DisplayImageOptions sSmallAvatarOptions;
	public static DisplayImageOptions sBigAvatarOptions;
	public static DisplayImageOptions sGalleryOptions;
	public static DisplayImageOptions sCoverOptions;
	public static DisplayImageOptions sFeedPhotoOptions;
	public static DisplayImageOptions sSmileOptions;
	public static DisplayImageOptions sMsgOptions;
	public static DisplayImageOptions sRoundedAvatarOptions;

	public static void init(){
		
		// small avatar options
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
		b.cacheInMemory();
		b.cacheOnDisc();
		b.resetViewBeforeLoading();
		b.showImageForEmptyUri(R.drawable.no_avatar_small);
		b.showImageOnFail(R.drawable.no_avatar_small);
		b.displayer(new ImageDisplayer(0, R.drawable.no_avatar_small));
		b.cacheOnDisc();
		sSmallAvatarOptions = b.build();

		// big avatar options
		b.showImageForEmptyUri(R.drawable.no_avatar_big);
		// Reusing builder b keeps the memory and disk caching and the view reset set above, and
		// only swaps the placeholder and displayer.
		b.showImageOnFail(R.drawable.no_avatar_big);
		b.displayer(new ImageDisplayer(0, R.drawable.no_avatar_big));
		b.cacheOnDisc();
		sBigAvatarOptions = b.build();

		// gallery options
		b.showImageForEmptyUri(R.drawable.no_image);
		// Still the same builder, so gallery options inherit all the avatar caching settings as
		// well.
		b.showImageOnFail(R.drawable.no_image);
		b.displayer(new ImageDisplayer(500, R.drawable.no_image));
		b.cacheOnDisc();
		sGalleryOptions = b.build();
		
		// cover options
		DisplayImageOptions.Builder obtain = new DisplayImageOptions.Builder();
		obtain.cacheInMemory();
		sCoverOptions = obtain.build();
		
		// feed photo options
		obtain = new DisplayImageOptions.Builder();
		obtain.cacheInMemory();
		obtain.cacheOnDisc();
		obtain.resetViewBeforeLoading();
		// Only this set shows a stub image while the photo is loading.
		obtain.showStubImage(R.drawable.stub_feed_photo);		
		obtain.showImageForEmptyUri(R.drawable.no_image);
		obtain.showImageOnFail(R.drawable.no_image);
		obtain.displayer(new ImageDisplayer(500, R.drawable.no_image));	
		sFeedPhotoOptions = obtain.build();
		
		// smile options
		obtain = new DisplayImageOptions.Builder();
		obtain.cacheInMemory();
		obtain.cacheOnDisc();
		sSmileOptions = obtain.build();
	
		// message options
		obtain = new DisplayImageOptions.Builder();
		// Same settings as the small avatar set, built as a separate object.
		obtain.cacheInMemory();
		obtain.cacheOnDisc();
		obtain.resetViewBeforeLoading();
		obtain.showImageForEmptyUri(R.drawable.no_avatar_small);
		obtain.showImageOnFail(R.drawable.no_avatar_small);
		obtain.displayer(new ImageDisplayer(0, R.drawable.no_avatar_small));
		sMsgOptions = obtain.build();	
		
		// rounded avatar options
		obtain = new DisplayImageOptions.Builder();
		obtain.cacheInMemory();
		// Without cacheOnDisc, rounded avatars are cached only in memory.
		obtain.resetViewBeforeLoading();
		obtain.showImageForEmptyUri(R.drawable.no_avatar_small);
		obtain.showImageOnFail(R.drawable.no_avatar_small);
		obtain.displayer(new ImageDisplayer(0, R.drawable.no_avatar_small));
		obtain.displayer(new RoundedBitmapDisplayer(5));
		sRoundedAvatarOptions = obtain.build();
		
	}

}
