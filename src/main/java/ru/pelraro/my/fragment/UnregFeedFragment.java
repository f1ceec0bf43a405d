/*
 * Feed for unregistered users that interleaves promo blocks with the loaded events. The blocks are
 * built from the application config, filtered by type ordinals saved in preferences, and survive
 * recreation through the saved instance state. When the feed asks for insets they are inserted
 * into mEvents; if they are not built yet a flag is set and the next session-info change inserts
 * them and notifies the list. Load and append requests share a fixed filter group and the user's
 * saved categories, and appending skips past the last feed event's id.
 */
package ru.pelraro.my.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.Block;
import ru.pelraro.my.remote.model.block.BlockConfig;
import ru.pelraro.my.remote.model.block.PromoBlock;
import ru.pelraro.my.remote.util.MyWorldRequestUtils;
import ru.pelraro.my.remote.volley.ParamsBuilder;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class UnregFeedFragment extends FeedFragment {

	private static final String STATE_PROMOBLOCKS = "promo_blocks";

	private static final String TAG = UnregFeedFragment.class.getSimpleName();

	/** Promo-blocks that will be added to feed */
	private List<PromoBlock> promoBlocks;

	/**
	 * Set by addFeedInsets when no blocks were available; cleared after the late insertion in
	 * onSessionInfoChanged.
	 */
	private boolean promoBlocksFailed;

	@Override
	public void onSessionInfoChanged(ApplicationConfig config) {
		super.onSessionInfoChanged(config);

		if(config != null) {
			// Rebuilds the block list from scratch each time a config arrives.
			addPromoBlocks(config);
		}

		// this code will add promo-blocks if was unable to add them before.
		if(promoBlocksFailed && promoBlocks != null) {
			insertPromoBlocks();
			// Notifying through the wrapper redraws the list with the newly inserted promo events.
			getAdapterWrapper().notifyDataSetChanged();
			promoBlocksFailed = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			// Restored blocks let addFeedInsets insert them even before a config is available.
			promoBlocks = savedInstanceState.getParcelableArrayList(STATE_PROMOBLOCKS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// addPromoBlocks and the bundle both produce an ArrayList, which this cast relies on; null
		// is saved if no blocks were ever built.
		outState.putParcelableArrayList(STATE_PROMOBLOCKS, (ArrayList<PromoBlock>) promoBlocks);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Assumes the hosting activity is a SessionTrackingActivity.
		final ApplicationConfig config = ((SessionTrackingActivity) getActivity()).getApplicationConfig();
		if(config != null) {
			addPromoBlocks(config);
		}
	}

	@Override
	protected boolean isBannersNeeded(ApplicationConfig config) {
		// Banners need both the base condition and the config's flag for unregistered users.
		return super.isBannersNeeded(config) && config.isBannerShowForUnreg();
	}

	/**
	 * Build promo-blocks for unreg users from the config.
	 */
	private void addPromoBlocks(ApplicationConfig config) {
		// Ids are ordinals of BlockConfig.Type, so saved values keep their meaning only while the
		// enum order is unchanged.
		promoBlocks = new ArrayList<PromoBlock>();

		// Get saved ids of active promo blocks.
		ArrayList<Integer> activePromoBlocksIds = PrefUtils.getActivePromoBlocks();

		// if there's no saved ids, then create default ones and save to preferences
		if(activePromoBlocksIds == null) {
			// Default set is welcome, music only when music is enabled, and video; it is saved so
			// later calls reuse it.
			activePromoBlocksIds = new ArrayList<Integer>();
			activePromoBlocksIds.add(BlockConfig.Type.PROMO_WELCOME.ordinal());
			if(ApplicationConfig.isMusicEnabled()) {
				activePromoBlocksIds.add(BlockConfig.Type.PROMO_MUSIC.ordinal());
			}
			activePromoBlocksIds.add(BlockConfig.Type.PROMO_VIDEO.ordinal());

			PrefUtils.saveActivePromoBlocks(activePromoBlocksIds);
		}

		// Block order follows the config's order, not the saved ids; types other than these three
		// are skipped.
		for(PromoBlock.PromoBlockConfig blockConfig : config.getPromoConfigs()) {
			BlockConfig.Type type = blockConfig.getType();
			switch(type) {
			case PROMO_MUSIC:
				if(activePromoBlocksIds.contains(type.ordinal())) {
					PromoBlock promoSpotifyBlock = new PromoBlock(R.drawable.promo_music,
							R.string.unreg_promo_music_heading, R.string.unreg_promo_music_text,
							R.string.unreg_promo_music_button);
					promoSpotifyBlock.setConfig(blockConfig);
					promoBlocks.add(promoSpotifyBlock);
				}
				break;
			case PROMO_VIDEO:
				if(activePromoBlocksIds.contains(type.ordinal())) {
					PromoBlock promoVideoBlock = new PromoBlock(R.drawable.promo_video,
							R.string.unreg_promo_video_heading, R.string.unreg_promo_video_text,
							R.string.unreg_promo_video_button);
					promoVideoBlock.setConfig(blockConfig);
					promoBlocks.add(promoVideoBlock);
				}
				break;
			case PROMO_WELCOME:
				if(activePromoBlocksIds.contains(type.ordinal())) {
					PromoBlock promoMyWorldWelcomeBlock = new PromoBlock(R.drawable.promo_welcome,
							R.string.unreg_promo_welcome_heading, R.string.unreg_promo_welcome_text,
							R.string.unreg_promo_welcome_button);
					promoMyWorldWelcomeBlock.setConfig(blockConfig);
					promoBlocks.add(promoMyWorldWelcomeBlock);
				}
				break;
			}
		}
	}

	@Override
	protected void startLoadRequest() {
		mRefreshRequest = new FeedRequest(getRefreshFeedParams(), true, true);
		VolleySingleton.getRequestQueue().add(mRefreshRequest);
	}

	private Map<String, String> getRefreshFeedParams() {
		ParamsBuilder request = new ParamsBuilder();
		request.limit(EVENTS_LIMIT).withFiledUrl().param("filter_group", "android3");

		appendCategoriesToParams(request);
		return request.build();
	}

	/**
	 * Append the selected categories to the params
	 * @param request params builder
	 */
	private void appendCategoriesToParams(ParamsBuilder request) {
		ArrayList<Integer> categoriesIds = PrefUtils.getCategories();
		// The category parameter is added only when categories are saved and the joined value is
		// not empty.
		if(categoriesIds != null && !categoriesIds.isEmpty()) {
			String categoryList = MyWorldRequestUtils.buildVarargParam(categoriesIds);
			if(!TextUtils.isEmpty(categoryList)) {
				request.param("category", categoryList);
			}
		}
	}

	@Override
	protected void startAppendRequest() {
		// Appending skips past the id of the last non-promo event. With no such event there is no
		// anchor, so the wrapper is told there is nothing more.
		if(getLastFeedEvent() != null) {
			isAppending = true;
			mAppendRequest = new FeedRequest(getAppendFeedParams(), false, false);
			VolleySingleton.getRequestQueue().add(mAppendRequest);
		} else {
			appendComplete(false);
		}
	}

	private Map<String, String> getAppendFeedParams() {
		ParamsBuilder request = new ParamsBuilder();
		request.limit(EVENTS_LIMIT).withFiledUrl().param("filter_group", "android3")
				.param("skip", getLastFeedEvent().id);

		appendCategoriesToParams(request);
		return request.build();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_publisher: {
			UnregPopupActivity.show(getActivity(), R.string.unreg_popup_post_add);
			return true;
		}
		}
		// Other items are not passed to the superclass; returning false leaves them unhandled
		// here.
		return false;
	}

	@Override
	protected void addFeedInsets() {
		if(promoBlocks != null) {

			// adding promo-blocks to the events
			insertPromoBlocks();

		} else {
			// Remembered so onSessionInfoChanged can insert the blocks once a config builds them.
			promoBlocksFailed = true;
		}
	}

	/**
	 * @see FeedFragment#addFeedInsets()
	 */
	private int insertPromoBlocks() {
		// Stream positions are gaps counted from the previous block in the list that already
		// contains it: stream positions 0 and 2 give indexes 0 and 0+2+1=3, so two events sit
		// between the blocks. Indexes past the end append instead, and -1 is returned when there
		// are no blocks.
		int position = -1;
		for(Block block : promoBlocks) {
			position += block.getConfig().getStreamPosition() + 1;
			FeedEvent event = new FeedEvent();
			event.type = FeedEvent.TYPE_PROMO_BLOCK;
			event.block = block;
			if(position < mEvents.size()) {
				mEvents.add(position, event);
			} else {
				mEvents.add(event);
			}
			DebugLog.d(TAG, "Promoblock: " + block.getConfig().getType() + " position: " + position);
		}
		return position;
	}
}
