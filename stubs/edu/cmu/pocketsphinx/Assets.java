/*
 * Stand-in for pocketsphinx's asset sync (on-device keyword spotting, not served by any registry):
 * it gives the folder the models would be synced to.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {

    private final File syncDir;

    public Assets(Context context) throws IOException {
        syncDir = new File(context.getFilesDir(), "sync");
    }

    public File syncAssets() throws IOException {
        syncDir.mkdirs();
        return syncDir;
    }
}
