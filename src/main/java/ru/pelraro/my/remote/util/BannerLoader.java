/*
 * Fetches native ad banners one at a time, queues them as they arrive and splices them into a feed
 * list at evenly spaced positions taken from the app config. init reads the total count, first
 * position and spacing once, then starts a load. Each loaded ad is queued and reported to the
 * completion listener. addBanners drains the queue into the list; when the queue runs dry it
 * requests one more ad and stops, so insertion resumes on a later call.
 */
package ru.pelraro.my.remote.util;

import android.content.Context;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.MyTargetBlock;
import ru.pelraro.my.util.DebugLog;

public class BannerLoader implements NativeAd.NativeAdListener {

	private static final String TAG = "BannerLoader";
	public static final int NO_POSITION = -1;

	private final Context mContext;
	private BannersLoadCompleteListener mCompletionListener;
	/**
	 * Set once by init and never reset, so clear keeps the first config values and later init
	 * calls do nothing.
	 */
	private boolean mIsInitialized;

	/*
	local storage
	 */
	private Queue<NativeAd> mBannerQueue = new LinkedList<>();

	/*
	positions tracking
	 */
	private int mLastAddedPosition = NO_POSITION;

	/*
	counters
	 */
	private int mInitialBannersMaxCount;
	/**
	 * Counts down in addBanners. At 0 no more banners are inserted until clear restores the
	 * configured total.
	 */
	private int mBannersLeftToAdd;

	/*
	position data received from the server
	 */
	private int mFirstBannerPosition;
	/**
	 * Index step between banners after insertion. With first 3 and offset 5, banners land at 3, 8
	 * and 13, leaving four feed items between each pair.
	 */
	private int mBannerOffset;

	/*
	how many banners to load by one loadBanners() call
	 */
	public static final int DEFAULT_BANNER_BATCH_COUNT = 1;

	public interface BannersLoadCompleteListener {
		void onBannersLoadComplete();
	}

	public BannerLoader(Context context, BannersLoadCompleteListener listeners) {
		mContext = context;
		mCompletionListener = listeners;
	}

	public void clear() {
		mBannerQueue.clear();
		mLastAddedPosition = NO_POSITION;
		mBannersLeftToAdd = mInitialBannersMaxCount;
	}

	public void init(ApplicationConfig config) {
		if (mIsInitialized) {
			return;
		}
		mBannersLeftToAdd = mInitialBannersMaxCount = config.getBannerTotalCount();
		mFirstBannerPosition = config.getBannerFirstPosition();
		mBannerOffset = config.getBannerOffset();
		mIsInitialized = true;
		DebugLog.d(TAG, "Init maxBanners: " + mBannersLeftToAdd + " first: " + mFirstBannerPosition + " offset:" + mBannerOffset);
		loadBanners();
	}

	public void loadBanners() {
		if (!mIsInitialized) {
			return;
		}
		DebugLog.d(TAG, "Loading banners batch");
		for (int i = 0; i < DEFAULT_BANNER_BATCH_COUNT; i++) {
			loadOneBanner();
		}
	}

	private void loadOneBanner() {
		NativeAd nativeAd = new NativeAd(15670, mContext);
		nativeAd.setListener(this);
		DebugLog.d(TAG, "Send load request: time: " + Calendar.getInstance().getTime());
		nativeAd.load();
	}

	/**
	 * Inserts loaded banners into listData at the configured positions
	 * while banners are available and still needed.
	 *
	 * @param listData feed items to insert banners into
	 */
	public void addBanners(List<FeedEvent> listData) {
		// mLastAddedPosition holds the index set aside for the next banner, so a later call
		// resumes one spacing step after the last insert.
		int nextPosition = mLastAddedPosition == NO_POSITION ? mFirstBannerPosition : mLastAddedPosition;
		// The loop stops when the target index reaches the list end, the quota is used up, or the
		// queue is empty. A list no longer than the first position gets no banners.
		while (nextPosition < listData.size()) {
			if (mBannersLeftToAdd == 0) {
				DebugLog.d(TAG, "All banners added, no more needed");
				break;
			}
			if (!addBannerToPosition(nextPosition, listData)) {
				DebugLog.d(TAG, "Not enough banners, loading another one");
				loadOneBanner();
				break;
			}
			// The next slot is advanced and recorded only after a successful insert, so a failed
			// attempt retries the same index next time.
			nextPosition += mBannerOffset;
			mLastAddedPosition = nextPosition;
			mBannersLeftToAdd--;
		}

	}

	private boolean addBannerToPosition(int nextPosition, List<FeedEvent> listData) {
		//peek() returns null if the queue is empty
		NativeAd nativeBanner = mBannerQueue.peek();
		if (nativeBanner != null) {
			// Inserting at nextPosition shifts the feed item there, and every item after it, one
			// place down.
			listData.add(nextPosition, createBannerFeedEvent(nativeBanner, nextPosition));
			mBannerQueue.remove();
			return true;
		}
		return false;
	}

	protected FeedEvent createBannerFeedEvent(NativeAd nativeBanner, int bannerPosition) {
		DebugLog.v(TAG, "creating mytarget feed event pos: " + bannerPosition + " mLeftToAdd: " + mBannersLeftToAdd);
		FeedEvent event = new FeedEvent();
		event.type = FeedEvent.TYPE_MY_TARGET_BANNER;
		event.block = new MyTargetBlock(bannerPosition, nativeBanner);
		return event;
	}

	@Override
	public void onLoad(NativePromoBanner nativePromoBanner, NativeAd nativeAd) {
		mBannerQueue.add(nativeAd);
		DebugLog.v(TAG, "NativeAd onLoad added to queue. size: " + mBannerQueue.size() +
				" time: " + Calendar.getInstance().getTime());
		// The listener fires once for each ad added to the queue, not once per batch.
		mCompletionListener.onBannersLoadComplete();
	}

	@Override
	public void onNoAd(String s, NativeAd nativeAd) {
		// A failed load is only logged. Nothing retries until addBanners next finds the queue
		// empty.
		DebugLog.e(TAG, "No add loaded: " + s);
	}

	@Override
	public void onClick(NativeAd nativeAd) {
	}

	@Override
	public void onShow(NativeAd nativeAd) {
		DebugLog.v(TAG, "NativeAd onShow: " + nativeAd);
	}

	@Override
	public void onVideoComplete(NativeAd nativeAd) {
	}

	@Override
	public void onVideoPause(NativeAd nativeAd) {
	}

	@Override
	public void onVideoPlay(NativeAd nativeAd) {
	}
}
