package ru.pelraro.my.util;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Closes the stream if there is one; a failure to close is only logged.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }
}
