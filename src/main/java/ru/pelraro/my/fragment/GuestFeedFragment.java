/*
 * Loads a guest feed filtered by the categories saved in preferences, and splices promo cards
 * built from the host activity's application config into the event list. The host must be a
 * SessionTrackingActivity. On attach, the fragment registers a session listener and builds the
 * promo blocks at once if a config is already known. The blocks are kept across instance state.
 * When the first feed arrives before any config, addFeedInsets sets promoBlocksFailed. The
 * listener then inserts the blocks into mEvents and refreshes the adapter once the config shows
 * up.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.remote.util.MyWorldRequestUtils;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.Block;
import ru.pelraro.my.remote.model.block.BlockConfig;
import ru.pelraro.my.remote.model.block.PromoBlock;
import ru.pelraro.my.remote.volley.ParamsBuilder;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class GuestFeedFragment extends FeedFragment {

    private static final String TAG = GuestFeedFragment.class.getSimpleName();

    private static final String STATE_PROMOBLOCKS = "promo_blocks";
    /**
     * promo blocks for guest
     */
    private List<PromoBlock> promoBlocks;

    /**
     * Set when the feed asked for insets while promoBlocks was still null, and cleared once the
     * listener has inserted them late. This stops a second insertion.
     */
    private boolean promoBlocksFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Brings back the promo blocks saved by onSaveInstanceState.
            promoBlocks = savedInstanceState.getParcelableArrayList(STATE_PROMOBLOCKS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The raw cast holds because promoBlocks is only ever assigned an ArrayList, either built
        // in addPromoBlocks or read back from the bundle.
        outState.putParcelableArrayList(STATE_PROMOBLOCKS, (ArrayList)promoBlocks);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting fails with ClassCastException if the host is any other activity. The listener
        // stays registered until onDetach.
        SessionTrackingActivity sessionActivity = (SessionTrackingActivity)activity;
        sessionActivity.addSessionListener(sessionListener);
        ApplicationConfig config = sessionActivity.getApplicationConfig();
        // Without a config, promoBlocks stays null until the session listener delivers one.
        if (config != null) {
            addPromoBlocks(config);
        }
    }

    /**
     * Unregisters the listener that onAttach added.
     */
    @Override
    public void onDetach() {
        ((SessionTrackingActivity)getActivity()).removeSessionListener(sessionListener);
        super.onDetach();
    }

    private SessionTrackingActivity.SessionListener sessionListener = new SessionTrackingActivity.SessionListener() {
        @Override
        public void onSessionInfoChanged(ApplicationConfig config) {
            // Every config change rebuilds the block list. The blocks are only pushed into the
            // already shown feed when an earlier addFeedInsets found none. The flag is then
            // cleared so the same blocks are not spliced in twice.
            if (config != null) {
                addPromoBlocks(config);
                if (promoBlocksFailed) {
                    insertPromoBlocks();
                    getAdapterWrapper().notifyDataSetChanged();
                    promoBlocksFailed = false;
                }
            }
        }
    };

    /**
     * Always starts from a fresh list, so a rebuild replaces earlier blocks rather than adding to
     * them. The enabled types are stored in preferences by enum ordinal. The first time, none are
     * stored, so welcome, music and video are enabled and saved. Blocks follow the order of the
     * config's promo list, not the preference order. Types other than these three are skipped, and
     * a type listed twice in the config yields two blocks.
     */
    private void addPromoBlocks(ApplicationConfig appConfig) {
        promoBlocks = new ArrayList<PromoBlock>();
        ArrayList<Integer> blockTypes = PrefUtils.getActivePromoBlocks();
        if (blockTypes == null) {
            blockTypes = new ArrayList<Integer>();
            blockTypes.add(BlockConfig.Type.PROMO_WELCOME.ordinal());
            blockTypes.add(BlockConfig.Type.PROMO_MUSIC.ordinal());
            blockTypes.add(BlockConfig.Type.PROMO_VIDEO.ordinal());
            PrefUtils.saveActivePromoBlocks(blockTypes);
        }
        List<PromoBlock.PromoBlockConfig> configs = appConfig.getPromoConfigs();
        for (PromoBlock.PromoBlockConfig config : configs) {
            final BlockConfig.Type type = config.getType();
            switch (type) {
                case PROMO_MUSIC:
                    if (blockTypes.contains(type.ordinal())) {
                        PromoBlock music = new PromoBlock(R.drawable.promo_music, R.string.unreg_promo_music_heading, R.string.unreg_promo_music_text,
                                R.string.unreg_promo_music_button);
                        music.setConfig(config);
                        promoBlocks.add(music);
                    }
                    break;
                case PROMO_VIDEO:
                    if (blockTypes.contains(type.ordinal())) {
                        PromoBlock video = new PromoBlock(R.drawable.promo_video, R.string.unreg_promo_video_heading, R.string.unreg_promo_video_text,
                                R.string.unreg_promo_video_button);
                        video.setConfig(config);
                        promoBlocks.add(video);
                    }
                    break;
                case PROMO_WELCOME:
                    if (blockTypes.contains(type.ordinal())) {
                        PromoBlock welcome = new PromoBlock(R.drawable.promo_welcome, R.string.unreg_promo_welcome_heading,
                                R.string.unreg_promo_welcome_text, R.string.unreg_promo_welcome_button);
                        welcome.setConfig(config);
                        promoBlocks.add(welcome);
                    }
                    break;
            }
        }
    }

    @Override
    protected void startLoadRequest() {
        // Builds the first-page request and queues it on the shared Volley queue. It is kept in
        // mRefreshRequest.
        mRefreshRequest = new FeedRequest(getRefreshFeedParams(), true, true);
        VolleySingleton.getRequestQueue().add(this.mRefreshRequest);
    }

    /**
     * Page size is EVENTS_LIMIT with the fixed filter_group "android2", plus the optional category
     * filter.
     */
    private Map<String, String> getRefreshFeedParams() {
        ParamsBuilder builder = new ParamsBuilder()
                .limit(EVENTS_LIMIT).withFiledUrl().param("filter_group", "android2");
        appendCategoriesToParams(builder);
        return builder.build();
    }

    /**
     * The category parameter is sent only when preferences hold a non-empty list and it joins into
     * a non-empty string. Otherwise the feed is requested without a category filter.
     */
    private void appendCategoriesToParams(ParamsBuilder builder) {
        ArrayList<Integer> categories = PrefUtils.getCategories();
        if (categories != null && !categories.isEmpty()) {
            String catParam = MyWorldRequestUtils.buildVarargParam(categories);
            if (!TextUtils.isEmpty(catParam)) {
                builder.param("category", catParam);
            }
        }
    }

    @Override
    protected void startAppendRequest() {
        // Paging skips past the id of the last non-promo event, so a list without one cannot page
        // and finishes the append at once.
        if (getLastFeedEvent() != null) {
            // The flag is raised before the request is queued.
            isAppending = true;
            mAppendRequest = new FeedRequest(getAppendFeedParams(), false, false);
            VolleySingleton.getRequestQueue().add(this.mAppendRequest);
        } else {
            appendComplete(false);
        }
    }

    /**
     * Precondition: getLastFeedEvent() is non-null, which startAppendRequest checks before
     * calling. The skip parameter carries that event's id.
     */
    private Map<String, String> getAppendFeedParams() {
        ParamsBuilder builder = new ParamsBuilder()
                .limit(EVENTS_LIMIT).withFiledUrl().param("filter_group", "android2")
                .param("skip", getLastFeedEvent().id);
        appendCategoriesToParams(builder);
        return builder.build();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the publisher item is handled: it opens the guest popup with the post-add message.
		// Any other item returns false so it can be handled elsewhere.
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.menu_publisher:
				UnregPopupActivity.show(getActivity(), R.string.unreg_popup_post_add);
				break;
			default:
				processed = false;
				break;
		}
		return processed;
	}

    /**
     * For guests we insert all promo blocks on specified stream position
     */
	@Override
	protected void addFeedInsets() {
        // If promoBlocks is still null, the blocks are added later by the session listener.
        if (promoBlocks != null) {
            insertPromoBlocks();
        } else {
            //sessionInfo wasn't gained before first feed received
            promoBlocksFailed = true;
        }
	}

    /**
     * Each block's stream position counts the feed events between it and the previous block. The
     * running index therefore adds that offset plus one for the block itself. For example, offsets
     * 0, 2 and 3 give indexes 0, 3 and 7, so the first card leads the list and two and then three
     * events separate the next ones. An index past the end appends the card, and later cards also
     * land at the end. The last index is returned.
     */
    private int insertPromoBlocks() {
        int position = -1;
        for (Block block : promoBlocks) {
            position += block.getConfig().getStreamPosition() + 1;
            FeedEvent event = new FeedEvent();
            // promo cell type
            event.type = FeedEvent.TYPE_PROMO_BLOCK;
            event.block = block;
            if (position < mEvents.size()) {
                mEvents.add(position, event);
            } else {
                mEvents.add(event);
            }
            DebugLog.d(TAG, "Promoblock: " + block.getConfig().getType() + " position: " + position);
        }
        return position;
    }
}
