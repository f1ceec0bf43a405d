/*
 * Specialises the multipost row for photo posts. It inflates photo layouts but reuses
 * MultipostViewHolder and all the binding inherited from MultipostCreator, so media, text and
 * counters are bound in the same way. It changes only the action texts, choosing the cover texts
 * when the single photo's aid is "_cover", and it never allows text autoresize.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;

public class PhotoViewCreator extends MultipostCreator {

    /**
     * Same three-groups-of-three layout as the parent's arrays, with photo-post event texts in
     * place of the multipost ones.
     */
    private static final int[] ACTIONS = {R.string.action_post_photo_male, R.string.action_like,
            R.string.action_comment_male, R.string.action_post_photo_female, R.string.action_like,
            R.string.action_comment_female, R.string.action_post_photo_me, R.string.action_like_me,
            R.string.action_comment_me};
    private static final int[] COVER_ACTIONS = { R.string.action_set_cover_male, R.string.action_like,
            R.string.action_comment_male, R.string.action_set_cover_female, R.string.action_like,
            R.string.action_comment_female, R.string.action_set_cover_me, R.string.action_like_me,
            R.string.action_comment_me };

    public PhotoViewCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);
    }

    public View buildView(FeedEvent eventExample) {
        View view = null;

        if (mOptions.isDetailed) {
            view = View.inflate(mContext, R.layout.event_photo_detailed, null);
        } else {
            view = View.inflate(mContext, R.layout.event_photo, null);
        }

        MultipostViewHolder holder = new MultipostViewHolder(view);
        view.setTag(holder);

        return view;
    }

    @Override
    public int[] getActionTextsIds(FeedEvent event) {
        // The cover texts need exactly one photo whose aid equals "_cover". A null list, an empty
        // list or several photos fall back to ACTIONS.
        List<PhotoInfo> photos = event.attachedPhotos;
        if (photos != null && photos.size() == 1
                && photos.get(0).aid.equals("_cover")) {
            return COVER_ACTIONS;
        } else {
            return ACTIONS;
        }
    }

    @Override
    public void bindData(View view, FeedEvent event) {
        super.bindData(view, event);
        MultipostViewHolder holder = (MultipostViewHolder) view.getTag();
    }

    @Override
    protected boolean needTextAutoresize(FeedEvent event) {
        return false;
    }

}
