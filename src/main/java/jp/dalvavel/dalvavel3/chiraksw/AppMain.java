/*
 * Bridges Java to the native library "proxy", which is loaded once when the class is first
 * initialized. The native entry points take an API number plus arrays with explicit counts. The
 * helpers pack their arguments into arrays and pass each array's length as the count, so callers
 * can make fixed-arity calls.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import jp.dalvavel.util.DebugLog;

//================================================================
public class AppMain {
    //========================================
    // 静的初期化部分
    static {
        // Runs before any native method here can be called, so every entry point is bound once the
        // class is used.
        System.loadLibrary("proxy");
    }

    //================================================================
    // ネイティブメソッド
    public static native void init(int skipCount);

    public static native void quit();

    public static native int callApi32II(int api,int[] params, int paramCount);

    public static native int callApi32IS(int api,int[] iParams, int iParamCount, String[] sParams, int sParamCount);

    public static native void bitmapStep(Object bmp,int api);


    public static  int callApi32Pair(int api,int p1,int p2) {
        int[] iparms = { p1,p2 };
        // For example, callApi32Pair(a, 5, 7) sends {5, 7} with count 2.
        return callApi32II(api, iparms, iparms.length);
    }

    public static int callApi32Triple(int api,int p1,int p2,int p3) {
        int[] iparms = { p1,p2,p3 };
        return callApi32II(api, iparms, iparms.length);
    }

    static public int findModule(String name) {
        int[] iparms = { 0 };
        String[] sparms = {name};
        DebugLog.print("findModule="+name);
        // A single zero integer goes along with the name, so the native side gets one integer and
        // one string.
        return AppMain.callApi32IS(28800,iparms, iparms.length,sparms,sparms.length);
    }
//================================================================
} // end of AppMain
