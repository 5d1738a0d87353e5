/*
 * Copies an asset file into the cache directory unless the copy already exists and the version
 * stored in the default shared preferences matches. A single preference key serves every file
 * name.
 */
package jp.dalvavel.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//================================================================
public class AppSetup {
    private static final String VERSION_KEY = "SYS_VERSION";

    //================================================================
    // アセットのファイルをキャッシュディレクトリに用意する
    // コピーが無いか、前回のバージョンと違うときだけコピーする
    public static void prepare(Activity activity, int version, String fileName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        File file = new File(activity.getCacheDir(), fileName);
        // A version that was never stored reads as -1, so a first run copies for any caller
        // version other than -1.
        if( file.exists() && pref.getInt(VERSION_KEY, -1) == version ) return;

        // Resources open in order, so a missing asset throws before the output file is created.
        try( InputStream in = activity.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(file) ) {
            byte[] buf = new byte[8192];
            int len;
            while( (len = in.read(buf)) > 0 ) {
                out.write(buf, 0, len);
            }
        } catch( IOException ex ) {
            // Returning here skips saving the version, so the next call tries the copy again.
            DebugLog.print("AppSetup copy failed " + fileName + ": " + ex);
            return;
        }
        // The version is stored only after a full copy, and commit writes it before returning.
        pref.edit().putInt(VERSION_KEY, version).commit();
        DebugLog.print("AppSetup prepared " + fileName + " version " + version);
    }
} // end of AppSetup
