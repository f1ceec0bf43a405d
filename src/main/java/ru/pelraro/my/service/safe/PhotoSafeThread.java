package ru.pelraro.my.service.safe;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.pelraro.my.remote.model.SafePhoto;

/**
 * Base of the PhotoSafeService worker threads: a queue of photos to work on and a cancel flag that
 * the run loops check. cancel() only sets the flag; a thread blocked on the queue is stopped by
 * interrupting it.
 */
public abstract class PhotoSafeThread extends Thread {

    protected final PhotoSafeService mService;

    protected final BlockingQueue<SafePhoto> mQueue = new LinkedBlockingQueue<SafePhoto>();

    protected volatile boolean isCanceled;

    public PhotoSafeThread(PhotoSafeService service) {
        mService = service;
    }

    public void cancel() {
        isCanceled = true;
    }

    /**
     * Queues the photos behind those already waiting.
     */
    public void addPhotos(ArrayList<SafePhoto> photos) {
        mQueue.addAll(photos);
    }
}
