// Stand-in for the file helper of the maker's service SDK (ru.pelraro.mrgservice.MRGSFileManager;
// the SDK's core is not here). Written for this project from its callers: whole files read and
// written under the app's private files folder.
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    /** Ends with a separator, so a file name can be appended. */
    public static String getWritableAppPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static boolean writeFile(byte[] data, String path) {
        try {
            Files.write(new File(path).toPath(), data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("Fail to write " + path, e);
            return false;
        }
    }

    /** Returns null when the file is missing or can't be read. */
    public static byte[] readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("Fail to read " + path, e);
            return null;
        }
    }
}
