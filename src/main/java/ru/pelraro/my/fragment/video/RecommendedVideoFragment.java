/*
 * Lists recommended videos for BaseVideoFragment, fetching VIDEO_RECOMMENDED pages of 20 from
 * offset 0 on refresh and from the given offset on append.
 */
package ru.pelraro.my.fragment.video;

import android.text.TextUtils;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class RecommendedVideoFragment extends BaseVideoFragment {

    @Override
    protected AsyncRequestTask refreshVideos() {
        MyWorldServerManager manager = MyWorldServerManager.getInstance();
        return manager.getRecommendedVideo(this, 20, 0);
    }

    @Override
    protected AsyncRequestTask appendVideos(int offset) {
        MyWorldServerManager manager = MyWorldServerManager.getInstance();
        return manager.getRecommendedVideo(this, 20, offset);
    }

    @Override
    protected List<VideoClip> obtainVideos(Object data, TreeMap<String, String> params) {
        String offset = params.get("offset");
        // After a reload, where the offset is missing, empty or "0", the next offset becomes 20.
        // After an appended page it becomes getOffset() plus 20.
        boolean refresh = !TextUtils.isEmpty(offset) && !"0".equals(offset);
        if (refresh) {
            setNextOffset(getOffset() + 20);
        } else {
            setNextOffset(20);
        }
        return (List<VideoClip>) data;
    }

    @Override
    protected RequestType getRequestType() {
        return RequestType.VIDEO_RECOMMENDED;
    }

    @Override
    protected void logClick() {
        super.logClick();
    }

    @Override
    public int getTitleRes() {
        return R.string.recommended_video_title;
    }
}
