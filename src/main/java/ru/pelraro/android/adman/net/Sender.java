/*
 * Static front end for outgoing traffic. It builds requests through RequestsFactory, pushes them
 * into one shared pool and starts AdmanService on every add. Stat URLs are checked, and decoded if
 * needed, before they are queued. A shared single-thread executor is also exposed for callers to
 * use.
 */
package ru.pelraro.android.adman.net;

import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.android.adman.Tracer;
import ru.pelraro.android.adman.factories.RequestsFactory;
import ru.pelraro.android.adman.models.Stat;
import ru.pelraro.android.adman.services.AdmanService;

public class Sender {

    /**
     * Numeric levels passed through to log requests; a higher value means a more severe level.
     */
    public static class LogLevel {
        public static final int DEBUG = 10;
        public static final int INFO = 20;
        public static final int WARN = 30;
        public static final int ERROR = 40;
        public static final int FATAL = 50;
    }

    /**
     * One pool for every caller. With capacity 50, the 51st pending request causes a low-priority
     * entry to be dropped.
     */
    private static RequestsPool pool = new RequestsPool(50);
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    private Sender() { }

    public static void addEvent(String host, String event, Map<String, String> params,
            Context context) {
        Tracer.d("add event type: " + event);
        addRequest(RequestsFactory.getEventRequest(host, event, params), context);
    }

    public static void addException(String host, String auth, int level, Throwable throwable,
            String transactionName, Context context) {
        Tracer.d("add log message level: " + level);
        addRequest(RequestsFactory.getLogRequest(host, auth, level, null, throwable,
                transactionName), context);
    }

    public static void addMessage(String host, String auth, int level, String message,
            String transactionName, Context context) {
        Tracer.d("add log message level: " + level);
        addRequest(RequestsFactory.getLogRequest(host, auth, level, message, null,
                transactionName), context);
    }

    public static void addRBCounter(int uid, Context context) {
        // Appends "d", the uid and ".gif" to the counter host; for example, uid 7 gives host +
        // "d7.gif".
        addStat(Hosts.getRbCounterHost() + "d" + uid + ".gif", null, context);
    }

    public static void addRequest(Request request, Context context) {
        Tracer.d("add request");
        pool.pushRequest(request);
        // The service is started on every add; for a service already running, Android delivers
        // another start command instead of creating a second instance.
        context.startService(new Intent(context, AdmanService.class));
    }

    public static void addStat(String host, Context context) {
        addStat(host, null, context);
    }

    public static void addStat(String host, String type, Context context) {
        // isNetworkUrl accepts http and https URLs only.
        if (host != null && !URLUtil.isNetworkUrl(host)) {
            try {
                // Decoded before validation only when the URL is not accepted as is, so a stat URL
                // percent-encoded as a whole is accepted. On failure the original string is checked.
                host = URLDecoder.decode(host, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Tracer.d(e.getMessage());
            }
        }
        if (host == null || !URLUtil.isNetworkUrl(host)) {
            Tracer.d("invalid stat url: " + host);
            return;
        }
        Tracer.d("add stat type: " + type + " url: " + host);
        addRequest(RequestsFactory.getStatRequest(host), context);
    }

    public static void addStat(List<String> hosts, Context context) {
        for (String host : hosts)
            addStat(host, context);
    }

    /**
     * Only stats whose type equals the given type are queued; each one is passed on with its own
     * type.
     */
    public static void addStat(List<Stat> stats, String type, Context context) {
        for (Stat stat : stats)
            if (stat.getType().equals(type))
                addStat(stat.getUrl(), stat.getType(), context);
    }

    public static void addStat(Stat stat, Context context) {
        addStat(stat.getUrl(), stat.getType(), context);
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public static RequestsPool getPool() {
        return pool;
    }

}
