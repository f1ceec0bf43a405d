/*
 * Lists the most popular videos, twenty per page, on top of BaseVideoFragment. refreshVideos and
 * appendVideos send the VIDEO_TOP request at offset 0 or at the given offset. obtainVideos moves
 * the next offset before handing the raw list back.
 */
package ru.pelraro.my.fragment.video;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class PopularVideoFragment extends BaseVideoFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((MainMenuActivity) getActivity()).getActionBar().setTitle(R.string.video_title);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected AsyncRequestTask refreshVideos() {
        MyWorldServerManager manager = MyWorldServerManager.getInstance();
        return manager.getVideoTop(this, 20, 0);
    }


    @Override
    protected AsyncRequestTask appendVideos(int offset) {
        MyWorldServerManager manager = MyWorldServerManager.getInstance();
        return manager.getVideoTop(this, 20, offset);
    }

    @Override
    protected List<VideoClip> obtainVideos(Object data, TreeMap<String, String> params) {
        String offset = params.get("offset");
        // A nonzero offset parameter means an appended page, so the next offset becomes
        // getOffset() plus 20. A reload with a missing, empty or "0" offset sets it to 20, the
        // start of the second page.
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
        return RequestType.VIDEO_TOP;
    }


    @Override
    protected void logClick() {
        super.logClick();
    }

    @Override
    public int getTitleRes() {
        return R.string.popular_video;
    }
}
