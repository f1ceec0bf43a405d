/*
 * Drives a feed list: each event is mapped to one of eighteen row kinds, and the drawing for that
 * kind is handed to a view creator object. getView asks getItemViewType for the kind, and
 * getCreator returns the creator for it, building one through newCreator on first use and caching
 * it in mCreators. The creator builds a row when none is recycled and always binds the event into
 * it. A reshared event is classified by its inner subevent, and the shared flag selects the
 * "commented" kinds. setData swaps the event list and redraws.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.creator.AlbumViewCreator;
import ru.pelraro.my.adapter.feed.creator.AudioCreator;
import ru.pelraro.my.adapter.feed.creator.BannerCreator;
import ru.pelraro.my.adapter.feed.creator.BaseFeedViewCreator;
import ru.pelraro.my.adapter.feed.creator.GameEventCreator;
import ru.pelraro.my.adapter.feed.creator.LinkViewCreator;
import ru.pelraro.my.adapter.feed.creator.LocalBannerCreator;
import ru.pelraro.my.adapter.feed.creator.MultipostCreator;
import ru.pelraro.my.adapter.feed.creator.MyTargetBannerCreator;
import ru.pelraro.my.adapter.feed.creator.PhotoViewCreator;
import ru.pelraro.my.adapter.feed.creator.PromoBlockCreator;
import ru.pelraro.my.adapter.feed.creator.StatusViewCreator;
import ru.pelraro.my.adapter.feed.creator.VideoAlbumViewCreator;
import ru.pelraro.my.adapter.feed.creator.VideoViewCreator;
import ru.pelraro.my.adapter.feed.creator.infoblock.CommunitiesIBCreator;
import ru.pelraro.my.adapter.feed.creator.infoblock.SuggestsIBCreator;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.BlockConfig;

public class FeedAdapter extends BaseAdapter {

	/**
	 * Ids must stay in 0..VIEW_TYPE_COUNT-1, because ListView keeps one recycle bin per id and
	 * sizes the bins from getViewTypeCount.
	 */
	private static final int VIEW_TYPE_STATUS = 0;
	private static final int VIEW_TYPE_PHOTO = 1;
	private static final int VIEW_TYPE_LINK = 2;
	private static final int VIEW_TYPE_ALBUM = 3;
	private static final int VIEW_TYPE_ALBUM_COMMENTED = 4;
	private static final int VIEW_TYPE_MULTIPOST = 5;
	private static final int VIEW_TYPE_MULTIPOST_COMMENTED = 6;
	private static final int VIEW_TYPE_AUDIO = 7;
	private static final int VIEW_TYPE_VIDEO = 8;
	private static final int VIEW_TYPE_VIDEO_ALBUM = 9;
	private static final int VIEW_TYPE_VIDEO_ALBUM_COMMENTED = 10;
	private static final int VIEW_TYPE_INFO_BLOCK_COMMUNITIES = 11;
	private static final int VIEW_TYPE_INFO_BLOCK_SUGGESTS = 12;
	private static final int VIEW_TYPE_PROMO_BLOCK = 13;
	private static final int VIEW_TYPE_LOCAL_BANNER = 14;
	private static final int VIEW_TYPE_MY_TARGET_BANNER = 15;
	private static final int VIEW_TYPE_GAME_EVENT = 16;
	private static final int VIEW_TYPE_BANNER = 17;
	/**
	 * Number of ids above; adding a kind means raising this as well.
	 */
	private static final int VIEW_TYPE_COUNT = 18;

	/**
	 * Held by reference and read directly by every position lookup; setData replaces it.
	 */
	private List<FeedEvent> mEvents;
	/**
	 * One creator per view type, created lazily by getCreator and kept for the adapter's lifetime.
	 */
	private SparseArray<BaseFeedViewCreator> mCreators;
	private boolean mIsSelfFeed;
	protected Context mContext;
	protected FeedListener mFeedListener;
	private FeedOptions mOptions;

	public FeedAdapter(Context context, List<FeedEvent> events, boolean isSelfFeed, FeedListener feedListener,
					   FeedOptions options) {
		mContext = context;
		mEvents = events;
		mIsSelfFeed = isSelfFeed;
		mCreators = new SparseArray<>();

		mFeedListener = feedListener;
		mOptions = options;
	}

	public int getCount() {
		return mEvents != null ? mEvents.size() : 0;
	}

	public Object getItem(int position) {
		if (mEvents == null || position >= mEvents.size()) {
			return null;
		}
		return mEvents.get(position);
	}

	public long getItemId(int position) {
		// Ids are just positions, so they do not follow an event across setData.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows for unrecognised event types are never
		// put in the recycler.
		int result = -1;

		// No null or range check here, so callers must pass a valid position of a non-null list.
		FeedEvent item = mEvents.get(position);
        boolean shared = false;
		// A reshare is laid out by what it wraps: a reshared photo post with three photos becomes
		// VIEW_TYPE_ALBUM_COMMENTED, and the same post unshared becomes VIEW_TYPE_ALBUM.
		if (item.subevent != null) {
			item = item.subevent;
			shared = true;
		}

		switch (item.type) {
			case FeedEvent.TYPE_POST_STATUS:
			case FeedEvent.TYPE_COMMENT_STATUS:
				result = VIEW_TYPE_STATUS;
				break;
			case FeedEvent.TYPE_POST_LINK:
			case FeedEvent.TYPE_COMMENT_LINK:
				result = VIEW_TYPE_LINK;
				break;
			case FeedEvent.TYPE_POST_PHOTO:
			case FeedEvent.TYPE_COMMENT_PHOTO:
			case FeedEvent.TYPE_COMMUNITY_PHOTO:
				// Zero or one photo gives the single photo row; two or more give an album.
				// attachedPhotos is read unchecked, so it must be set for these types.
				result = item.attachedPhotos.size() < 2 ? VIEW_TYPE_PHOTO : shared ? VIEW_TYPE_ALBUM_COMMENTED
						: VIEW_TYPE_ALBUM;
				break;
			case FeedEvent.TYPE_COMMUNITY:
			case FeedEvent.TYPE_MULTIPOST:
				// multiposts published by an application are shown as game events
				result = item.typeName == FeedEvent.TYPE_NAME.MULTIPOST_APP ? VIEW_TYPE_GAME_EVENT
						: shared ? VIEW_TYPE_MULTIPOST_COMMENTED : VIEW_TYPE_MULTIPOST;
				break;
			case FeedEvent.TYPE_VIDEO:
			case FeedEvent.TYPE_VIDEO_SHARE:
			case FeedEvent.TYPE_COMMUNITY_VIDEO:
				// A null video list or one video gives VIEW_TYPE_VIDEO; only two or more give a
				// video album.
				result = item.attachedVideos != null && item.attachedVideos.size() >= 2 ?
						(shared ? VIEW_TYPE_VIDEO_ALBUM_COMMENTED : VIEW_TYPE_VIDEO_ALBUM) : VIEW_TYPE_VIDEO;
				break;
			case FeedEvent.TYPE_AUDIO:
				result = VIEW_TYPE_AUDIO;
				break;
			case FeedEvent.TYPE_INFO_BLOCK:
				// Only TOP_CONTENT blocks get the communities layout; any other block config type
				// falls to suggests.
				result = item.block.getConfig().getType() == BlockConfig.Type.TOP_CONTENT ?
						VIEW_TYPE_INFO_BLOCK_COMMUNITIES : VIEW_TYPE_INFO_BLOCK_SUGGESTS;
				break;
			case FeedEvent.TYPE_PROMO_BLOCK:
				result = VIEW_TYPE_PROMO_BLOCK;
				break;
			case FeedEvent.TYPE_LOCAL_BANNER:
				result = VIEW_TYPE_LOCAL_BANNER;
				break;
			case FeedEvent.TYPE_MY_TARGET_BANNER:
				result = VIEW_TYPE_MY_TARGET_BANNER;
				break;
			case FeedEvent.TYPE_BANNER:
				result = VIEW_TYPE_BANNER;
				break;
			case FeedEvent.TYPE_GAME_EVENT_LEGACY:
			case FeedEvent.TYPE_GAME_EVENT:
				result = VIEW_TYPE_GAME_EVENT;
				break;
			default:
				break;
		}

		return result;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled as a list item, so the ListView fires no item clicks or selection
		// for it.
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		BaseFeedViewCreator creator = getCreator(getItemViewType(position));
		// An event of a kind this adapter cannot show gets an empty row.
		if (creator == null) {
			return new View(mContext);
		}

		// The outer event is passed even for reshares, so creators receive the wrapper together
		// with its subevent.
		FeedEvent data = (FeedEvent) getItem(position);
		View result = null;

		// Reuse is sound because ListView only hands back a view of the same type. bindData runs
		// for new and recycled rows alike, so it sets all of the row's content.
		if (convertView == null) {
			result = creator.buildView(data);
		} else {
			result = convertView;
		}
		creator.bindData(result, data);

		return result;
	}

	public void setData(List<FeedEvent> events) {
		mEvents = events;
		// Needed so the ListView requeries counts and types for the new list.
		notifyDataSetChanged();
	}

	private BaseFeedViewCreator getCreator(int viewType) {

		// SparseArray returns null both for an unseen type and for a stored null.
		BaseFeedViewCreator result = mCreators.get(viewType);

		if (result == null) {
			// For an unknown type newCreator gives null, which is stored; every later call for
			// that type repeats this and getView shows a blank row.
			result = newCreator(viewType);
			mCreators.put(viewType, result);
		}
		return result;
	}

	private BaseFeedViewCreator newCreator(int viewType) {

		BaseFeedViewCreator result = null;

		// Plain and commented album, multipost and video album kinds share a creator class but get
		// separate instances, since the cache is keyed by view type.
		switch (viewType) {
			case VIEW_TYPE_ALBUM_COMMENTED:
			case VIEW_TYPE_ALBUM:
				result = new AlbumViewCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_STATUS:
				result = new StatusViewCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_PHOTO:
				result = new PhotoViewCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_LINK:
				result = new LinkViewCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_MULTIPOST:
			case VIEW_TYPE_MULTIPOST_COMMENTED:
				result = new MultipostCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_AUDIO:
				result = new AudioCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_VIDEO:
				result = new VideoViewCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_VIDEO_ALBUM:
			case VIEW_TYPE_VIDEO_ALBUM_COMMENTED:
				result = new VideoAlbumViewCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_INFO_BLOCK_COMMUNITIES:
				// Info block and promo creators are built without the feed listener.
				result = new CommunitiesIBCreator(mContext, mOptions);
				break;
			case VIEW_TYPE_INFO_BLOCK_SUGGESTS:
				result = new SuggestsIBCreator(mContext, mOptions);
				break;
			case VIEW_TYPE_PROMO_BLOCK:
				result = new PromoBlockCreator(mContext, mOptions);
				break;
			case VIEW_TYPE_LOCAL_BANNER:
				result = new LocalBannerCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_MY_TARGET_BANNER:
				result = new MyTargetBannerCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_BANNER:
				result = new BannerCreator(mContext, mOptions, mFeedListener);
				break;
			case VIEW_TYPE_GAME_EVENT:
				result = new GameEventCreator(mContext, mOptions, mFeedListener);
				break;
		}

		return result;

	}
}
