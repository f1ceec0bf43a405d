/*
 * Lists videos related to one thread in pages of 20, sending VIDEO_RELATED requests with the
 * thread id read from the fragment arguments. Offsets follow the same scheme as the other
 * BaseVideoFragment subclasses here.
 */
package ru.pelraro.my.fragment.video;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class RelatedVideoFragment extends BaseVideoFragment {

    /**
     * Read once in onCreate from the "thread_id" argument. It stays null when the fragment has no
     * arguments, and is passed to the server as is.
     */
    private String threadId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            threadId = args.getString("thread_id");
        }
    }

    @Override
    protected AsyncRequestTask refreshVideos() {
        MyWorldServerManager manager = MyWorldServerManager.getInstance();
        return manager.getRelatedVideo(this, threadId, 20, 0);
    }

    @Override
    protected AsyncRequestTask appendVideos(int offset) {
        MyWorldServerManager manager = MyWorldServerManager.getInstance();
        return manager.getRelatedVideo(this, threadId, 20, offset);
    }

    @Override
    protected List<VideoClip> obtainVideos(Object data, TreeMap<String, String> params) {
        String offset = params.get("offset");
        boolean refresh = !TextUtils.isEmpty(offset) && !"0".equals(offset);
        // A reload sets the next offset to 20; an appended page adds 20 to getOffset().
        if(refresh) {
            setNextOffset(getOffset() + 20);
        } else {
            setNextOffset(20);
        }
        return (List<VideoClip>)data;
    }

    @Override
    protected RequestType getRequestType() {
        return RequestType.VIDEO_RELATED;
    }

    @Override
    public int getTitleRes() {
        return R.string.recommended_video;
    }

    /**
     * Overrides the hook with nothing, so clicks in this list are not logged.
     */
    @Override
    protected void logClick() {
    }
}
