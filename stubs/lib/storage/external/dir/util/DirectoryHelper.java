// Stand-in for the app's unserved storage directory helper.
package storage.external.dir.util;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Stand-in for the app's unserved storage directory helper (the app named it under two
 * packages; util/FileSystemHelper and util/UiUtils both use this one). It hands on to Universal
 * Image Loader's StorageUtils: the named folder on external storage when it is mounted and
 * writable, else the app's own cache directory.
 */
public final class DirectoryHelper {

    private DirectoryHelper() {
    }

    public static File getDirectory(Context context, String relativePath) {
        return StorageUtils.getOwnCacheDirectory(context, relativePath);
    }
}
