/*
 * Reports whether external storage is usable by comparing the platform's storage state with the
 * mounted state.
 */
package util;

import android.os.Environment;

public class Storage {
    /**
     * @return <code>true</code> when the external storage is mounted.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
