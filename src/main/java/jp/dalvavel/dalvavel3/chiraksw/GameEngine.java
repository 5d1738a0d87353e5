/*
 * Passes each engine request to AppMain's static callApi32 entry points. Every method packs its
 * arguments into int arrays, or sends them as separate ints, and loadFile also sends a String
 * array. Each call carries its fixed API number, and the engine's int result is returned
 * unchanged. The class keeps no state, so any instance reaches the same engine.
 */
package jp.dalvavel.dalvavel3.chiraksw;

//================================================================
// ネイティブのゲームエンジンへの窓口。どの呼び出しも AppMain の API 呼び出しで送る
public class GameEngine {
    // エンジンの API 番号
    static final int API_SETUP = 28672;
    static final int API_LOAD_FILE = 28673;
    static final int API_START = 28674;
    static final int API_TOUCH = 28688;
    static final int API_TOUCH_PAIR = 28689;
    static final int API_TOUCH_TRIPLE = 28690;
    static final int API_SEND_BUTTON = 28704;
    static final int API_GET_SYSTEM_VALUE = 28720;
    static final int API_SET_VALUE = 28721;

    //================================================================
    public int setup() {
        // An empty array with count 0, so the engine receives no parameters.
        return AppMain.callApi32II(API_SETUP, new int[0], 0);
    }

    public int loadFile(String path, int mode) {
        int[] iparms = { mode };
        String[] sparms = { path };
        // The mode goes in the int array and the path in the string array, and each array travels
        // with its own count.
        return AppMain.callApi32IS(API_LOAD_FILE, iparms, iparms.length, sparms, sparms.length);
    }

    public int start(int param) {
        return callApi32(API_START, param);
    }
    //================================================================
    // タッチ（座標は整数で送る）
    public int touch(float x, float y, int flags) {
        // The casts truncate toward zero, so x = 12.9 is sent as 12 and x = -0.5 as 0; every touch
        // method drops the fraction this way.
        return AppMain.callApi32Triple(API_TOUCH, (int)x, (int)y, flags);
    }

    public int touchPair(float x1, float y1, int flags1, float x2, float y2, int flags2) {
        // Each pointer is sent as x, y, flags in that order, so the engine reads two triples back
        // to back, six ints in all.
        int[] iparms = { (int)x1, (int)y1, flags1, (int)x2, (int)y2, flags2 };
        return AppMain.callApi32II(API_TOUCH_PAIR, iparms, iparms.length);
    }

    public int touchTriple(float x1, float y1, int flags1, float x2, float y2, int flags2,
                           float x3, float y3, int flags3) {
        int[] iparms = { (int)x1, (int)y1, flags1, (int)x2, (int)y2, flags2, (int)x3, (int)y3, flags3 };
        return AppMain.callApi32II(API_TOUCH_TRIPLE, iparms, iparms.length);
    }
    //================================================================
    public int sendButton(int button) {
        return callApi32(API_SEND_BUTTON, button);
    }

    public int getSystemValue(int index) {
        return callApi32(API_GET_SYSTEM_VALUE, index);
    }

    public int setValue(int index, int value) {
        return AppMain.callApi32Pair(API_SET_VALUE, index, value);
    }
    //------------------------------------------------------------------------
    private static int callApi32(int api, int param) {
        int[] iparms = { param };
        return AppMain.callApi32II(api, iparms, iparms.length);
    }
} // end of GameEngine
