/*
 * Holds pending requests in one list ordered by descending priority and removes low-priority
 * entries when it overflows. pushRequest inserts each request, and send runs the head request on
 * the caller's thread, then removes it or moves it to the back. Queue methods synchronize on the
 * pool, but send holds the lock only while it picks the head, so other threads can push while a
 * request runs.
 */
package ru.pelraro.android.adman.net;

import android.content.Context;

import java.util.ArrayList;

import ru.pelraro.android.adman.Tracer;
import ru.pelraro.android.adman.utils.Destroyable;

public class RequestsPool implements Destroyable {

    /**
     * Index 0 runs next. Requests of equal priority stay in arrival order.
     */
    private ArrayList<Request> queue = new ArrayList<>();
    private int maxSize;
    private boolean isDestroyed;

    public RequestsPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Throws on an empty queue, so callers check hasRequests under the same lock first.
     */
    private synchronized Request getNext() {
        return queue.get(0);
    }

    /**
     * Re-adds only a request that is still queued, so one removed by destroy or by overflow
     * dropping while it ran is not brought back.
     */
    private synchronized void moveRequestToEnd(Request request) {
        if (removeRequest(request))
            queue.add(request);
    }

    private synchronized boolean removeRequest(Request request) {
        boolean success = false;
        int index = queue.indexOf(request);
        if (index >= 0) {
            queue.remove(index);
            success = true;
        }
        return success;
    }

    public void addRequest(Request request) {
        Tracer.d("add request");
        pushRequest(request);
    }

    @Override
    public synchronized void destroy() {
        queue.clear();
        isDestroyed = true;
    }

    public synchronized boolean hasRequests() {
        return !queue.isEmpty();
    }

    @Override
    public synchronized boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Inserts before the first request of lower priority. Example: priorities [4,3,3,1] plus a new
     * 3 gives index 3 and [4,3,3,3,1].
     */
    public synchronized void pushRequest(Request request) {
        int size = queue.size();
        int index = 0;
        if (size > 0) {
            while (index < size) {
                Request req = queue.get(index);
                if (req.getPriority() < request.getPriority())
                    break;
                index++;
            }
        }
        queue.add(index, request);
        // when the pool is full, drop the oldest of the lowest-priority requests below HIGH
        if (size >= maxSize) {
            int drop = -1;
            index = 0;
            while (index < queue.size()) {
                Request req = queue.get(index);
                if (req.getPriority() < Request.RequestPriority.HIGH
                        && (drop < 0 || req.getPriority() < queue.get(drop).getPriority()))
                    drop = index;
                index++;
            }
            if (drop >= 0)
                queue.remove(drop);
        }
    }

    public boolean send(Context context, String connection) {
        boolean hasRequests = false;
        Request request;
        synchronized (this) {
            request = hasRequests() ? getNext() : null;
        }
        if (request != null) {
            request.execute(context, connection);
            // A failed request goes to the very end, behind lower-priority ones too. With three
            // repeats it is removed after its fourth failure.
            if (request.isSuccess() || request.getFailExecutions() > request.getRepeatsOnFail())
                removeRequest(request);
            else
                moveRequestToEnd(request);
            // Tells the caller whether to call send again.
            hasRequests = hasRequests();
        }
        return hasRequests;
    }

}
