/*
 * Hosts the game in a full-screen Android activity. onCreate prepares app data, starts the native
 * layer, builds the shared static GameEngine and loads root.top, then installs a GAScreenView as
 * the content view. Touches reach handleTouch in one of two ways: through dispatchTouchEvent while
 * engine system value 8 is nonzero, or through the view's onTouchEvent otherwise. Down events are
 * first hit-tested against on-screen buttons; moves are batched to the engine. The static current
 * and engine fields are shared with GAScreenView and MenuActivity. onDestroy stops the view's
 * thread and then quits the native side.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import jp.dalvavel.util.AppSetup;
import jp.dalvavel.util.DebugLog;

//================================================================
public class GAActivity extends Activity implements DialogInterface.OnCancelListener,DialogInterface.OnDismissListener {
    //================================================================
    private GAScreenView screenView; // ゲーム画面View
    private boolean createStarted = false;
    private boolean created = false;

    /**
     * Set at the end of onCreate; finishWithResult uses it so MenuActivity can close the game.
     */
    public static GAActivity current = null;  // 現在のActivityインスタンス

    private int designHeight=280;
    /**
     * Subtracted from Down coordinates before hit-testing; nothing in this class changes them from
     * 0.
     */
    private int offsetX=0;
    private int offsetY=0;

    /**
     * Null until initEngine runs and again after releaseGame; the touch paths check it before
     * calling into the engine.
     */
    public static GameEngine engine = null;

    //================================================================
    // メニューから終了させるときに使う
    public static void finishWithResult() {
        // Null if no GAActivity has finished onCreate, in which case nothing happens.
        if( current != null ) {
            current.setResult(RESULT_OK);
            current.finish();
        }
    }
    //================================================================
    private void initEngine() {
        // 親のゲームエンジン
        AppMain.init(2);

        // Built only after AppMain.init, then set up, loaded with root.top from the cache
        // directory (the name also given to AppSetup.prepare) and started, in that order.
        engine = new GameEngine();
        engine.setup();
        // キャッシュディレクトリのファイルを読み込む
        engine.loadFile(new File(getCacheDir(),"root.top").toString(),1);
        engine.start(0);

    }
    //------------------------------------------------------------------------
    // GAのリソースを開放
    // 複数回呼ばれる可能性があり、２回目以降を考慮する
    private void releaseGame() {
        DebugLog.print("GAActivity RELEASE GAME");
        // Stops and joins the render thread, saving scores, before the native side is quit, so the
        // thread is no longer running at quit time.
        screenView.stopThread();

        // The null check makes a second call skip quit; stopThread is likewise a no-op once its
        // thread is null.
        if( engine != null ) {
            AppMain.quit();
            engine = null;
        }
        DebugLog.print("GAActivity RELEASE GAME END");

    }
    //================================================================
    public boolean handleTouch(MotionEvent event) {
        // The masked action drops the pointer index bits, and getActionIndex tells which pointer a
        // POINTER_DOWN or POINTER_UP refers to.
        int action =  event.getActionMasked();
        int index =  event.getActionIndex();

        if( engine == null ) return false;   // 未初期化なら何もしない

        // Always 0 here, so Y values reach the engine unchanged.
        float offy = 0.0f;

        // イベントコンバータ
        int eventMode=0; // 0=Up/その他.1=Down.2=Move
        // Actions not matched here, such as ACTION_CANCEL, keep mode 0 and are sent like an Up.
        if( action == MotionEvent.ACTION_MOVE ) { eventMode = 2; }
        else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ) { eventMode = 0; }
        else if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) { eventMode = 1; }

        // Each flag is eventMode<<24 OR the pointer id; for example, a move of pointer 1 gives
        // 0x02000001.
        if( eventMode == 2 ) {
            int count = event.getPointerCount();
            int idx = 0;
            // 最大16本まで、3本ずつまとめてエンジンに送る
            if( count > 16 ) { count = 16; }
            // Pointers go out greedily in groups of up to three: 5 pointers become a triple
            // (indexes 0-2) and a pair (3-4); 7 become two triples and a single.
            while( count > 0 ) {
                if( count >= 3 ) {
                    engine.touchTriple(
                            event.getX(idx + 0),event.getY(idx + 0) - offy,(eventMode<<24)|( event.getPointerId(idx + 0) ),
                            event.getX(idx+1),event.getY(idx + 1) - offy,(eventMode<<24) | (event.getPointerId(idx+1)),
                            event.getX(idx+2),event.getY(idx + 2) - offy,(eventMode<<24) | (event.getPointerId(idx+2))
                    );
                    idx+=3;
                    count-=3;
                } else if( count >= 2 ) {
                    engine.touchPair(
                            event.getX(idx + 0),event.getY(idx + 0) - offy,(eventMode<<24)|( event.getPointerId(idx + 0) ),
                            event.getX(idx+1),event.getY(idx + 1) - offy,(eventMode<<24) | (event.getPointerId(idx+1))
                    );
                    idx+=2;
                    count-=2;
                } else {
                    engine.touch(event.getX(idx),event.getY(idx) - offy,(eventMode<<24) | (event.getPointerId(idx)));
                    idx++;
                    count--;
                }
            }
        } else {
            // POINTER_DOWN is also mode 1, so a second finger can press a button as well.
            if( eventMode == 1 ) { // Down
                float tapX  = event.getX(index) - offsetX;
                float tapY  = event.getY(index) - offy - offsetY;

                // A result of 0 means no button was hit, or there is no thread yet, and the tap
                // falls through to the engine.
                int tapCmd = screenView.hitTest( (int)tapX, (int)tapY );

                // UIボタンに当たったらそのコマンドを処理する
                if( tapCmd != 0 ) {
                    // Case 2 opens MenuActivity; case 5 sends 32 only while system value 11 is 0;
                    // any other nonzero code is consumed with no action.
                    switch( tapCmd ) {
                        case 1:
                            if (engine != null) engine.sendButton(4096);
                            break;
                        case 2:
                            startActivity(new Intent(this, MenuActivity.class));
                            break;
                        case 3:
                            if (engine != null) engine.sendButton(1);
                            break;
                        case 4:
                            if (engine != null) engine.sendButton(2);
                            break;
                        case 5:
                            if( engine.getSystemValue(11) == 0 ) {
                                engine.sendButton(32);
                            }
                            break;
                        case GameThread.EDGE_COMMAND:
                            // Returning false lets dispatchTouchEvent pass the event to super
                            // instead of consuming it.
                            return false;
                    }
                    return true;
                }
            }
            // Up events and Down events that miss every button go to the engine as one touch for
            // the pointer that acted.
            engine.touch( event.getX(index ),event.getY(index) - offy ,(eventMode<<24) | ( event.getPointerId(index) ));
        }
        return true;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // While system value 8 is nonzero the activity takes touches before its views; otherwise
        // GAScreenView.onTouchEvent forwards them here.
        if( engine != null && engine.getSystemValue(8) != 0 ) {
            if (handleTouch(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
    // ---- ダイヤログ系のコールバック ----
    // キャンセルボタン
    public void onCancel(DialogInterface dialog) {
        DebugLog.print("DIALOG Cancel");
    }
    // configが変わった？
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    //------------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createStarted = true;

        // Must run before initEngine, which reads root.top from the cache directory.
        AppSetup.prepare(this, getResources().getInteger( R.integer.sys_version) , "root.top" );

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initEngine(); // GALibエンジンを初期化
        // Created after initEngine because the view's surfaceCreated reads GAActivity.engine and
        // calls setValue on it.
        screenView = new GAScreenView(this);
        screenView.setGAContext(this);
        setContentView(screenView);

        current = this;
        created = true;

    }
    //------------------------------------------------------------------------
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.print("GAActivity onDestroy");
        // releaseGame tolerates repeat calls, because the view may have stopped its thread already
        // in surfaceDestroyed.
        releaseGame();
    }

    // ---- ダイヤログ系のコールバック ----
    public void onDismiss(DialogInterface dialog) {
        DebugLog.print("DIALOG Dismiss");
    }
    public void onFinishActivity(View view) {
        setResult(RESULT_OK);
        finish();
    }

    //------------------------------------------------------------------------
    // Activityのライフサイクル系のコールバック

    protected void onPause() {
        DebugLog.print("GAActivity onPause");
        super.onPause();
        if( engine != null ) {
            // Sends the same button code as hit-test command 5, but without checking system value
            // 11.
            engine.sendButton(32);
        }
    }

    //------------------------------------------------------------------------
    protected void onRestart() {
        super.onRestart();
        DebugLog.print("GAActivity onRestart");
    }
    //------------------------------------------------------------------------
    // 状況復帰（通常は何もやる事がない）
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //------------------------------------------------------------------------
    protected void onResume() {
        DebugLog.print("GAActivity onResume");
        super.onResume();

    }
    // 一時要素をカプセルに格納
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //------------------------------------------------------------------------
    protected void onStart() {
        super.onStart();
        DebugLog.print( "GAActivity onStart" );
    }
    //------------------------------------------------------------------------
    protected void onStop() {
        super.onStop();
        DebugLog.print("GAActivity onStop");
    }
    //================================================================
} // end of GAActivity
