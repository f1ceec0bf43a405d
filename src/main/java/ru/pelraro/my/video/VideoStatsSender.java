package ru.pelraro.my.video;

import android.os.SystemClock;

import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.api.StatConsumerRequest;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;

/**
 * Collects how one clip was watched: how long until playback started, how much was played and how
 * often the user seeked. send() reports it as a "video_view" stat (stat.consumer) and starts a new
 * count, so a replay is reported separately.
 */
public class VideoStatsSender {
    private static final String TAG = VideoStatsSender.class.getSimpleName();

    /**
     * Progress is reported every 200 ms; a larger step between two reports is a jump, not playing.
     */
    private static final int MAX_PROGRESS_STEP_MS = 1000;

    private final VideoClip mVideo;
    private final long mCreatedAt;

    /**
     * Milliseconds from preparing the clip to the first buffered data, -1 until then.
     */
    private long mStartDelay = -1;
    private int mLastPosition = -1;
    private int mWatchedMs;
    private int mSeekCount;

    public VideoStatsSender(VideoClip video) {
        mVideo = video;
        mCreatedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Called on every buffering update; only the first one counts.
     */
    public void playbackStarted() {
        if (mStartDelay < 0) {
            mStartDelay = SystemClock.elapsedRealtime() - mCreatedAt;
        }
    }

    public void seek(int fromMs, int toMs) {
        mSeekCount++;
        mLastPosition = toMs;
    }

    /**
     * Adds the time played since the last report. Positions that stand still (paused) or jump add
     * nothing.
     */
    public void progressChanged(int positionMs) {
        if (mLastPosition >= 0) {
            int step = positionMs - mLastPosition;
            if (step > 0 && step <= MAX_PROGRESS_STEP_MS) {
                mWatchedMs += step;
            }
        }
        mLastPosition = positionMs;
    }

    /**
     * Sends what was collected since the last send, if playback ever started and something
     * happened.
     */
    public void send() {
        if (mVideo == null || mStartDelay < 0 || (mWatchedMs == 0 && mSeekCount == 0)) {
            return;
        }
        VideoClip.Metadata metadata = mVideo.getMetadata();
        StatConsumerRequest request = new StatConsumerRequest(ApiRequest.buildParams(
                "action", StatConsumerRequest.STAT_TYPE_VIDEO,
                "id", mVideo.getId(),
                "thread_id", mVideo.getThreadId(),
                "duration", Integer.toString(mVideo.getDuration()),
                "watched", Integer.toString(mWatchedMs / 1000),
                "seeks", Integer.toString(mSeekCount),
                "start_delay", Long.toString(mStartDelay),
                "accid", metadata != null ? metadata.getAccid() : null,
                "external_id", metadata != null ? metadata.getExternalId() : null));
        DebugLog.d(TAG, "Video stats: watched " + mWatchedMs + " ms, seeks " + mSeekCount);
        VolleySingleton.getRequestQueue().add(request);

        mWatchedMs = 0;
        mSeekCount = 0;
    }
}
