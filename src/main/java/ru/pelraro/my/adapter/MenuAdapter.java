/*
 * Supplies the rows of a navigation menu list: updateItems rebuilds mItems from the shared ITEMS
 * array plus rows that depend on whether the user is unregistered, an optional rb banner row and a
 * block of ad banner rows. getItemViewType maps each row's class to a view type. getView inflates
 * a layout and holder per type the first time, and bindView fills it from the item and from
 * adapter state such as counters, user, name and cover. The banner setters only store values, so
 * updateItems must run afterwards for them to show. setMyLastGames inserts game rows after the
 * games row, and the next updateItems drops them again.
 */
package ru.pelraro.my.adapter;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.ui.BlurImageLoadListener;
import ru.pelraro.my.ui.CounterView;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ads.AppwallHelper;

public class MenuAdapter extends BaseAdapter {

    /**
     * View type values index the list's recycled views, so each must stay below VIEW_TYPES_COUNT.
     */
    public static final int TYPE_ICON_ITEM = 0;
    public static final int TYPE_LINK = 1;
    public static final int TYPE_HEADING = 2;
    public static final int TYPE_PROMO = 3;
    public static final int TYPE_COUNTER = 4;
    public static final int TYPE_GAME = 6;
    public static final int TYPE_DEFAULT = 7;
    public static final int TYPE_FEATURE = 8;
    public static final int TYPE_SEPARATOR = 9;
    public static final int TYPE_GROUP = 10;
    public static final int TYPE_CUSTOM = 11;
    public static final int TYPE_SUBITEM = 12;
    /**
     * ListView needs every type value below this count, so it is the largest type, 12, plus one.
     */
    public static final int VIEW_TYPES_COUNT = 13;

    /**
     * Index in mItems where the rb banner row goes, right after the first row; it is also the id
     * given to that row.
     */
    private static final int RB_BANNER_POSITION = 1;

    public static final int ICON_ID = R.id.icon;
    public static final int TITLE_ID = R.id.title;

    /**
     * Static and shared by every adapter instance and every rebuild. updateItems copies the
     * references, not the items, and inserts the account-dependent rows around them by index, so
     * the order here fixes where those rows land.
     */
    private static MenuItem[] ITEMS = new MenuItem[]{
            new IconMenuItem(R.id.menu_feed, R.drawable.ic_feed_sel, R.string.menu_feed),
            new CounterMenuItem(R.id.menu_friends, R.drawable.ic_friends_sel, R.string.menu_friends),
            new IconMenuItem(R.id.menu_video, R.drawable.ic_menu_video_sel, R.string.menu_video),
            new IconMenuItem(R.id.menu_community, R.drawable.ic_menu_community_sel, R.string.menu_community),
            new FeatureMenuItem(R.id.menu_games, R.drawable.ic_games_sel, R.string.menu_games, R.drawable.ic_apps_sel),
    };

    private MainMenuActivity mActivity;
    private ArrayList<MenuItem> mItems;
    /**
     * Maps menu item ids to badge counts. The constructor replaces this empty map with the
     * caller's, and SparseIntArray.get yields 0 for ids not present.
     */
    private SparseIntArray mCounters = new SparseIntArray();
    private User mUser;
    private List<AdBanner> mBanners;
    private AdBanner rbBanner;
    private String mUserName;
    private String mCoverUrl;
    private AppwallHelper mAppwallHelper;
    /**
     * Ids of MenuGroup rows whose sub-items updateItems should insert; toggleGroup only flips
     * membership.
     */
    private Set<Integer> expandedGroupIds;

    public MenuAdapter(MainMenuActivity context, SparseIntArray counters) {
        mActivity = context;
        mItems = new ArrayList<MenuItem>();
        expandedGroupIds = new HashSet<Integer>();
        ApplicationConfig config = mActivity.getApplicationConfig();
        // Runs before mCounters is replaced, which works because updateItems reads no counters; no
        // banners are set yet, so only the base rows are built.
        updateItems(config);
        mCounters = counters;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem item = mItems.get(position);
        if (item instanceof MenuGroup) return TYPE_GROUP;
        if (item instanceof PromoMenuItem) return TYPE_PROMO;
        if (item instanceof HeadingMenuItem) return TYPE_HEADING;
        if (item instanceof CounterMenuItem) return TYPE_COUNTER;
        if (item instanceof GameMenuItem) return TYPE_GAME;
        if (item instanceof LinkMenuItem) return TYPE_LINK;
        if (item instanceof FeatureMenuItem) return TYPE_FEATURE;
        if (item instanceof SeparatorMenuItem) return TYPE_SEPARATOR;
        if (item instanceof SubMenuItem) return TYPE_SUBITEM;
        if (item instanceof IconMenuItem) return TYPE_ICON_ITEM;
        if (item instanceof CustomMenuItem) return TYPE_CUSTOM;
        return TYPE_DEFAULT;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // For promo and game rows the id is the list index they were inserted at, not a resource
        // id.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        int type = getItemViewType(position);
        // Holders are created only with a new view and kept in its tag, so a recycled view of the
        // same type skips the findViewById lookups.
        if (convertView == null) {
            holder = null;
            v = null;
            switch (type) {
                case TYPE_ICON_ITEM:
                    v = createView(R.layout.menu_row_default);
                    holder = new IconViewHolder(v, ICON_ID, TITLE_ID);
                    break;
                case TYPE_HEADING:
                    v = createView(R.layout.menu_row_heading);
                    holder = new HeadingViewHolder(v, TITLE_ID);
                    break;
                case TYPE_COUNTER:
                    v = createView(R.layout.menu_row_counter);
                    holder = new CounterViewHolder(v, ICON_ID, TITLE_ID, R.id.counter);
                    break;
                case TYPE_LINK:
                    v = createView(R.layout.menu_row_link);
                    holder = new LinkViewHolder(v, ICON_ID, TITLE_ID, R.id.jump);
                    break;
                case TYPE_PROMO:
                    v = createView(R.layout.menu_row_banner);
                    holder = new PromoViewHolder(v, ICON_ID, TITLE_ID);
                    break;
                case TYPE_GAME:
                    v = createView(R.layout.menu_row_game);
                    holder = new IconViewHolder(v, ICON_ID, TITLE_ID);
                    break;
                case TYPE_DEFAULT:
                    v = createView(R.layout.menu_row_top);
                    holder = new TopViewHolder(v, mActivity);
                    break;
                case TYPE_FEATURE:
                    v = createView(R.layout.menu_row_feature);
                    holder = new FeatureViewHolder(v, ICON_ID, TITLE_ID);
                    break;
                // Separator rows are a plain one-dp-high view with no holder, so a null tag is
                // stored and bindView does nothing for them.
                case TYPE_SEPARATOR:
                    v = new View(mActivity);
                    int height = mActivity.getResources().getDimensionPixelSize(R.dimen.one_dp);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                    v.setBackgroundColor(mActivity.getResources().getColor(R.color.div));
                    break;
                // The layout comes from the item itself and no holder is made, so bindView leaves
                // the row as inflated.
                case TYPE_CUSTOM:
                    CustomMenuItem customItem = (CustomMenuItem) getItem(position);
                    v = createView(customItem.layoutId);
                    break;
                case TYPE_GROUP:
                    v = createView(R.layout.menu_row_group);
                    holder = new IconViewHolder(v, ICON_ID, TITLE_ID);
                    break;
                case TYPE_SUBITEM:
                    v = createView(R.layout.menu_row_subitem);
                    holder = new IconViewHolder(v, ICON_ID, TITLE_ID);
                    break;
                default:
                    throw new IllegalArgumentException("wrong type of view in menuadapter");
            }
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        bindView(holder, v, position, type);
        return v;
    }

    /**
     * Does not call notifyDataSetChanged, so the list redraws only after a caller notifies it.
     */
    public void updateItems(ApplicationConfig config) {
        // The list is rebuilt from scratch each time, so game rows from setMyLastGames are gone
        // until it is called again.
        mItems.clear();
        mItems.addAll(Arrays.asList(ITEMS));
        // Trace for a registered user: ITEMS gives feed, friends, video, community and games at
        // 0..4. The top row at 0 shifts them to 1..5, so index 4 puts the photos group between
        // video and community, with its two sub-items at 5 and 6 when expanded; settings goes
        // last.
        if (!PrefUtils.isUnregUser()) {
            mItems.add(0, new MenuItem(R.id.menu_top));
            // add Photos group
            MenuGroup photosGroup = new MenuGroup(R.id.menu_group_photos, R.drawable.ic_profile_photos_sel,
                    R.string.menu_photos, new SubMenuItem(R.id.menu_my_photos, R.drawable.ic_myphoto_sel,
                    R.string.menu_my_photos), new SubMenuItem(R.id.menu_photosafe, R.drawable.ic_photosafe_sel,
                    R.string.menu_photosafe));
            mItems.add(4, photosGroup);
            if (expandedGroupIds.contains(photosGroup.id)) {
                mItems.addAll(5, Arrays.asList(photosGroup.items));
            }
            mItems.add(new IconMenuItem(R.id.menu_settings, R.drawable.ic_settings_sel, R.string.menu_settings));
        } else {
            // For an unregistered user the register row takes index 0 and interests index 1, ahead
            // of the ITEMS rows, and exit goes last.
            mItems.add(0, new CustomMenuItem(R.id.menu_register, R.layout.menu_row_register));
            mItems.add(1, new IconMenuItem(R.id.menu_interests, R.drawable.ic_menu_interests_sel,
                    R.string.unreg_your_interests));
            mItems.add(new IconMenuItem(R.id.menu_exit, R.drawable.ic_exit_sel, R.string.menu_exit));
        }

        // display rb_banner
        if (rbBanner != null) {
            // Inserted after the rows above, so it lands at index 1, right after the top or
            // register row, and its id is that index.
            PromoMenuItem promoItem =
                    new PromoMenuItem(RB_BANNER_POSITION, R.drawable.ic_right_arrow, R.string.menu_games, rbBanner);
            mItems.add(RB_BANNER_POSITION, promoItem);
        }

        //display ad banners
        if (mBanners != null && !mBanners.isEmpty()) {
            // Six banner rows at most, unless the config gives a positive limit.
            int maxCnt = 6;
            if (config != null && config.getMaxAdmanBanners() > 0) {
                maxCnt = config.getMaxAdmanBanners();
            }
            // The heading is appended after every other row, so getIndexOfItem, which searches
            // from the end, finds it at size minus one.
            mItems.add(new HeadingMenuItem(R.id.menu_recommend, R.string.menu_recommend));
            int heading = getIndexOfItem(R.id.menu_recommend);
            int cnt = 0;
            for (AdBanner banner : mBanners) {
                if (!banner.isSubItem()) {
                    // Each shown banner goes right below the previous one: with the heading at 10,
                    // rows land at 11, 12 and so on, each with its index as id. Sub-item banners
                    // and those past maxCnt are skipped, but the loop still runs through the whole
                    // list.
                    if (cnt < maxCnt) {
                        PromoMenuItem promoItem =
                                new PromoMenuItem(heading + (++cnt), R.drawable.ic_right_arrow, R.string.menu_games,
                                        banner);
                        mItems.add(heading + cnt, promoItem);
                    }
                }
            }
            // Any skipped banner, whether a sub-item or beyond the limit, leaves cnt short of the
            // list size and adds an apps row after the last promo. For example, 8 banners with a
            // limit of 6 put apps at heading plus 7, while 3 banners all shown end with a
            // separator at heading plus 4.
            if (cnt < mBanners.size()) {
                mItems.add(heading + cnt + 1,
                        new FeatureMenuItem(R.id.menu_apps, R.drawable.ic_apps_sel, R.string.menu_apps,
                                R.drawable.ic_apps_sel));
            } else {
                mItems.add(heading + cnt + 1, new SeparatorMenuItem(R.id.separator));
            }
        }
    }

    /**
     * Only records the state: sub-item rows appear or vanish on the next updateItems, and the
     * group row's activated state follows on its next bind. Set.remove boxes the int, so it
     * removes the value, not an index.
     */
    public void toggleGroup(int groupId) {
        if (expandedGroupIds.contains(groupId)) {
            expandedGroupIds.remove(groupId);
        } else {
            expandedGroupIds.add(groupId);
        }
    }

    public boolean isGroupExpanded(int groupId) {
        return expandedGroupIds.contains(groupId);
    }

    private View createView(int layoutId) {
        // Inflating with a null root leaves the layout_ attributes of the layout's root element
        // unapplied.
        return View.inflate(mActivity, layoutId, null);
    }

    private void bindView(ViewHolder holder, View v, int position, int type) {
        IconViewHolder h;
        switch (type) {
            case TYPE_DEFAULT:
                TopViewHolder topViewHolder = (TopViewHolder) holder;

                // The top row reads its three counters by the ids of its three click areas.
                topViewHolder.messagesCounter.setCount(mCounters.get(R.id.menu_messages));
                topViewHolder.noticesCounter.setCount(mCounters.get(R.id.menu_notices));
                topViewHolder.guestsCounter.setCount(mCounters.get(R.id.menu_guests));

                // Registered users get the avatar from mUser at middle size; unregistered users
                // get a fixed drawable instead.
                if (!PrefUtils.isUnregUser()) {
                    topViewHolder.avatar.setShouldCleanImageOnEmptyUrl(true);
                    topViewHolder.avatar.setAvatar(mUser, User.AVATAR_MIDDLE);
                } else {
                    topViewHolder.avatar.setShouldCleanImageOnEmptyUrl(false);
                    topViewHolder.avatar.setImageResource(R.drawable.ic_ab_like);
                }

                topViewHolder.name.setText(mUserName);

                // A null cover still resets the URL, so the row drops any earlier cover.
                if (mCoverUrl != null) {
                    topViewHolder.cover.setImageUrl(mCoverUrl);
                    topViewHolder.cover.setLoadListener(new BlurImageLoadListener(topViewHolder.cover, 10));
                } else {
                    topViewHolder.cover.setImageUrl(null);
                }
                break;
            case TYPE_SEPARATOR:
                break;
            case TYPE_CUSTOM:
                break;
            default:
                // Every type reaching here belongs to an IconMenuItem subclass, so the cast holds.
                // Group sub-items are shown activated through isChild, and group rows overwrite
                // this with their expanded state below.
                IconMenuItem iconItem = (IconMenuItem) mItems.get(position);
                h = (IconViewHolder) holder;
                v.setActivated(iconItem.isChild);

                if (type == TYPE_ICON_ITEM || type == TYPE_SUBITEM) {
                    h.mIcon.setImageResource(iconItem.icon);
                    h.mTitle.setText(iconItem.title);
                } else if (type == TYPE_HEADING) {
                    HeadingViewHolder hHolder = (HeadingViewHolder) holder;
                    hHolder.mTitle.setText(iconItem.title);
                } else if (type == TYPE_LINK) {
                    h.mIcon.setImageResource(iconItem.icon);
                    h.mTitle.setText(iconItem.title);
                    LinkViewHolder lHolder = (LinkViewHolder) holder;
                    lHolder.mJump.setImageResource(R.drawable.ic_jump);
                } else if (type == TYPE_PROMO) {
                    PromoViewHolder pHolder = (PromoViewHolder) h;
                    AdBanner banner = ((PromoMenuItem) iconItem).getBanner();
                    // Each optional part is set on both branches, since a recycled promo row may
                    // still carry another banner's description and label.
                    if (banner.showDescription()) {
                        pHolder.description.setVisibility(View.VISIBLE);
                        pHolder.description.setText(banner.getDescription());
                    } else {
                        pHolder.description.setVisibility(View.GONE);
                        pHolder.description.setText(null);
                    }
                    pHolder.mTitle.setText(banner.getName());
                    String iconUrl = banner.getIconUrl();
                    NetworkImageView icon = (NetworkImageView) pHolder.mIcon;
                    icon.setImageUrl(iconUrl);
                    int textColor = mActivity.getResources().getColor(R.color.text_main);
                    // A banner color of 0 counts as unset and falls back to the main text color.
                    textColor = banner.getTextColor() != 0 ? banner.getTextColor() : textColor;
                    pHolder.mTitle.setTextColor(textColor);
                    // The new label uses a local drawable with a null URL when the banner is new.
                    // Otherwise it loads the cross notification icon URL when a description shows.
                    // Otherwise it hides and the jump arrow shows.
                    if ("new".equals(banner.getStatus()) || banner.isNew()) {
                        pHolder.mNewLabel.setDefaultImageResId(R.drawable.ic_menu_new);
                        pHolder.mNewLabel.setImageUrl(null);
                        pHolder.mNewLabel.setVisibility(View.VISIBLE);
                        pHolder.mJumpView.setVisibility(View.GONE);
                    } else if (banner.showDescription() && !TextUtils.isEmpty(banner.getCrossNotifIcon())) {
                        pHolder.mNewLabel.setDefaultImageResId(0);
                        pHolder.mNewLabel.setImageUrl(banner.getCrossNotifIcon());
                        pHolder.mNewLabel.setVisibility(View.VISIBLE);
                        pHolder.mJumpView.setVisibility(View.GONE);
                    } else {
                        pHolder.mNewLabel.setVisibility(View.GONE);
                        pHolder.mJumpView.setVisibility(View.VISIBLE);
                    }
                    // Runs on each bind, so scrolling the row back into view or any
                    // notifyDataSetChanged reports the same banner again.
                    if (mAppwallHelper != null) {
                        mAppwallHelper.bannerCreated(banner);
                    }
                } else if (type == TYPE_COUNTER) {
                    CounterMenuItem cItem = (CounterMenuItem) iconItem;
                    h.mIcon.setImageResource(iconItem.icon);
                    h.mTitle.setText(iconItem.title);
                    CounterViewHolder cHolder = (CounterViewHolder) holder;
                    // Looks up the count by the row's own id, giving 0 when absent.
                    cHolder.mCounter.setCount(mCounters.get(cItem.id));
                } else if (type == TYPE_GAME) {
                    GameMenuItem gItem = (GameMenuItem) iconItem;
                    Game game = gItem.game;
                    // Title and icon come from the game, not from the fixed icon and title
                    // GameMenuItem was built with.
                    h.mTitle.setText(game.getTitle());
                    String iconUrl = game.getIconUrl();
                    NetworkImageView icon = (NetworkImageView) h.mIcon;
                    icon.setImageUrl(iconUrl);
                } else if (type == TYPE_FEATURE) {
                    h.mIcon.setImageResource(iconItem.icon);
                    h.mTitle.setText(iconItem.title);
                    FeatureMenuItem fItem = (FeatureMenuItem) iconItem;
                    FeatureViewHolder fHolder = (FeatureViewHolder) holder;
                    fHolder.mFeature.setImageResource(fItem.feature);
                } else if (type == TYPE_GROUP) {
                    h.mIcon.setImageResource(iconItem.icon);
                    h.mTitle.setText(iconItem.title);
                    // Overrides the isChild value set above.
                    v.setActivated(isGroupExpanded(iconItem.id));
                }
        }
    }

    public void setCover(String url) {
        // The list redraws on every call, even when the URL is unchanged.
        mCoverUrl = url;
        notifyDataSetChanged();
    }

    public void setUser(User user) {
        mUser = user;
        // user must be non-null, since fullName is read. mUser is always stored, but the list
        // redraws only when a non-null name differs from the last one, so an avatar change with
        // the same name waits for another redraw.
        String userName = user.fullName;
        if (userName != null && !userName.equals(mUserName)) {
            mUserName = userName;
            notifyDataSetChanged();
        }
    }

    public void setBanners(List<AdBanner> banners, AppwallHelper helper) {
        // Only stores the list and helper; the banner rows are built by the next updateItems.
        this.mAppwallHelper = helper;
        mBanners = banners;
    }

    public void setRbBanner(AdBanner rbBanner) {
        // Only stored; the promo row at RB_BANNER_POSITION appears on the next updateItems.
        this.rbBanner = rbBanner;
    }

    private int getIndexOfItem(int idToFind) {
        // Searches from the end, so the last row with that id wins; 0 means either a match at the
        // first row or no match.
        for (int i = mItems.size() - 1; i >= 0; --i) {
            if (mItems.get(i).id == idToFind) {
                return i;
            }
        }
        return 0;
    }

    public void setMyLastGames(List<Game> lastGames) {
        // Old game rows are removed first, so repeated calls replace rather than add; lastGames
        // must be non-null.
        for (Iterator<MenuItem> iterator = mItems.iterator(); iterator.hasNext(); ) {
            if (iterator.next() instanceof GameMenuItem) {
                iterator.remove();
            }
        }
        // Game rows go right after the games row: with it at 6, three games land at 7, 8 and 9 in
        // list order, each with its index as id. Without a games row, the 0 fallback would place
        // them from index 1.
        int gameIndex = getIndexOfItem(R.id.menu_games);
        for (Game game : lastGames) {
            GameMenuItem gameMenuItem = new GameMenuItem(++gameIndex, game);
            mItems.add(gameIndex, gameMenuItem);
        }
        // This is called once, even for an empty list, so removed rows are also reported.
        notifyDataSetChanged();
    }

    public boolean isBannersAdded() {
        // Reports that banners were stored, not that their rows are in mItems yet.
        return mBanners != null && !mBanners.isEmpty();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    private static class ViewHolder {
    }

    /**
     * Built once per inflated top row. The three counter areas get the activity as click listener
     * here, so recycled views keep it.
     */
    private static class TopViewHolder extends ViewHolder {

        AvatarImageView avatar;
        TextView name;
        CounterView messagesCounter;
        CounterView noticesCounter;
        CounterView guestsCounter;
        NetworkImageView cover;

        public TopViewHolder(View v, MainMenuActivity activity) {
            super();
            avatar = (AvatarImageView) v.findViewById(R.id.avatar);
            name = (TextView) v.findViewById(R.id.name);
            cover = (NetworkImageView) v.findViewById(R.id.cover);
            View messages = v.findViewById(R.id.menu_messages);
            messages.setOnClickListener(activity);
            // Each CounterView is looked up inside its own area, because all three share the
            // counter id.
            messagesCounter = (CounterView) messages.findViewById(R.id.counter);
            View notices = v.findViewById(R.id.menu_notices);
            notices.setOnClickListener(activity);
            noticesCounter = (CounterView) notices.findViewById(R.id.counter);
            View guests = v.findViewById(R.id.menu_guests);
            guests.setOnClickListener(activity);
            guestsCounter = (CounterView) guests.findViewById(R.id.counter);
        }
    }

    private static class IconViewHolder extends ViewHolder {
        ImageView mIcon;
        TextView mTitle;

        public IconViewHolder(View v, int iconId, int titleId) {
            super();
            mIcon = (ImageView) v.findViewById(iconId);
            mTitle = (TextView) v.findViewById(titleId);
        }
    }

    private static class HeadingViewHolder extends IconViewHolder {
        public HeadingViewHolder(View v, int titleId) {
            // Passes 0 as the icon id; bindView only sets the title for headings.
            super(v, 0, titleId);
        }
    }

    private static class CounterViewHolder extends IconViewHolder {
        CounterView mCounter;

        public CounterViewHolder(View v, int iconId, int titleId, int counterId) {
            super(v, iconId, titleId);
            mCounter = (CounterView) v.findViewById(counterId);
        }
    }

    private static class LinkViewHolder extends IconViewHolder {
        ImageView mJump;

        public LinkViewHolder(View v, int iconId, int titleId, int jumpId) {
            super(v, iconId, titleId);
            mJump = (ImageView) v.findViewById(jumpId);
        }
    }

    private static class PromoViewHolder extends IconViewHolder {
        View mJumpView;
        NetworkImageView mNewLabel;
        TextView description;

        public PromoViewHolder(View v, int iconId, int titleId) {
            super(v, iconId, titleId);
            mJumpView = v.findViewById(R.id.jump);
            mNewLabel = (NetworkImageView) v.findViewById(R.id.new_marker);
            description = (TextView) v.findViewById(R.id.description);
        }
    }

    private static class FeatureViewHolder extends IconViewHolder {
        ImageView mFeature;

        public FeatureViewHolder(View v, int iconId, int titleId) {
            super(v, iconId, titleId);
            mFeature = (ImageView) v.findViewById(R.id.extra_icon);
        }
    }

    private static class MenuItem {
        /**
         * What getItemId returns and what getIndexOfItem and the counters match on.
         */
        int id;

        public MenuItem(int id) {
            this.id = id;
        }
    }

    private static class IconMenuItem extends MenuItem {
        /**
         * Set only by MenuGroup for its sub-items; bindView shows such rows activated.
         */
        boolean isChild;
        int icon, title;

        public IconMenuItem(int id, int icon, int title) {
            super(id);
            this.icon = icon;
            this.title = title;
        }
    }

    private static class HeadingMenuItem extends IconMenuItem {

        public HeadingMenuItem(int id, int title) {
            super(id, 0, title);
        }
    }

    private static class CounterMenuItem extends IconMenuItem {
        public CounterMenuItem(int id, int icon, int title) {
            super(id, icon, title);
        }
    }

    private static class LinkMenuItem extends IconMenuItem {
        public LinkMenuItem(int id, int icon, int title) {
            super(id, icon, title);
        }
    }

    private static class SubMenuItem extends IconMenuItem {
        public SubMenuItem(int id, int icon, int title) {
            super(id, icon, title);
        }
    }

    private static class SeparatorMenuItem extends MenuItem {
        public SeparatorMenuItem(int id) {
            super(id);
        }
    }

    /**
     * Public with a getter, unlike most item types, so code outside the adapter can reach a row's
     * banner from getItem.
     */
    public static class PromoMenuItem extends IconMenuItem {
        AdBanner banner;

        public PromoMenuItem(int id, int icon, int title, AdBanner banner) {
            super(id, icon, title);
            this.banner = banner;
        }

        public AdBanner getBanner() {
            return banner;
        }
    }

    private static class FeatureMenuItem extends IconMenuItem {
        int feature;

        public FeatureMenuItem(int id, int icon, int title, int feature) {
            super(id, icon, title);
            this.feature = feature;
        }
    }

    /**
     * Public like PromoMenuItem, so the game behind a row can be read from getItem outside the
     * adapter.
     */
    public static class GameMenuItem extends IconMenuItem {
        Game game;

        public GameMenuItem(int id, Game game) {
            super(id, R.drawable.ic_games_sel, R.string.menu_games);
            this.game = game;
        }

        public Game getGame() {
            return game;
        }
    }

    /**
     * Has no icon or title; getView inflates layoutId and bindView binds nothing.
     */
    private static class CustomMenuItem extends MenuItem {
        int layoutId;

        public CustomMenuItem(int id, int layoutId) {
            super(id);
            this.layoutId = layoutId;
        }
    }

    /**
     * Its sub-items become rows of their own only when updateItems inserts them after the group,
     * while its id is in expandedGroupIds.
     */
    private static class MenuGroup extends IconMenuItem {
        IconMenuItem[] items;

        private MenuGroup(int id, int icon, int title, IconMenuItem... items) {
            super(id, icon, title);
            this.items = items;
            for (IconMenuItem item : items) {
                // Marks each child so bindView draws it activated.
                item.isChild = true;
            }
        }
    }
}
