// Stand-in for the thread helper of the maker's service SDK (ru.pelraro.mrgservice.MRGSThreadUtil;
// the SDK's core is not here). Written for this project from its callers: runs work on a
// background thread.
package ru.pelraro.mrgservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    public static void invokeInBackground(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
