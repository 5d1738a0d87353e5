/*
 * A SurfaceView that owns the GameThread. surfaceCreated builds the thread, takes GAActivity's
 * static engine, loads the high score and clear count from the default SharedPreferences, gives
 * them to the engine as values 6 and 9, and starts the thread. surfaceChanged forwards new sizes.
 * surfaceDestroyed, or the activity's releaseGame, stops the thread through stopThread, which
 * saves the scores and waits for it to end. The activity given by setGAContext is used in
 * surfaceCreated for preferences and the thread, so it has to be set before the surface exists.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import jp.dalvavel.util.DebugLog;

//================================================================
public class GAScreenView extends SurfaceView implements SurfaceHolder.Callback,View.OnApplyWindowInsetsListener {
    private GameThread thread;
    private GAActivity activity;

    // 全体のスコアにかかわる状態
    public int hiScore  = 0;// ハイスコア
    public int clearCount  = 0; // 面クリア数
    /**
     * Updated only by onApplyWindowInsets.
     */
    boolean isRound = false; // 画面は円形？
    //================================================================
    GameEngine engine = null;
    //================================================================
    public GAScreenView(Context context) {
        super(context);

        DebugLog.print("GASurfaceView constructor 2");
        // Registers for insets so isRound can be recorded.
        setOnApplyWindowInsetsListener(this);

        getHolder().addCallback(this);

    }

    /**
     * Unlike the one-argument constructor, this one registers no insets listener, so isRound is
     * not updated by insets.
     */
    public GAScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DebugLog.print("GASurfaceView constructor");
        getHolder().addCallback(this);
    }
    //================================================================
    static Rect makeRect(int x,int y,int w,int h) {
        // Turns a size into right/bottom edges; for example, makeRect(10,20,30,40) gives left 10,
        // top 20, right 40, bottom 60.
        return new Rect( x,y, x+w,y+h);
    }
    //------------------------------------------------------------------------
    static RectF makeRectF(float x,float y,float w,float h) {
        return new RectF( x,y, x+w,y+h);
    }

    //================================================================
    public int hitTest(int x,int y) {
        // The thread is null before the surface is created and after stopThread, so 0 then means
        // no button.
        if( thread != null ) {
            return thread.hitTest(x, y);
        } else {
            return 0;
        }
    }
    //================================================================
    // スコアを保存する
    public void saveScores() {
        DebugLog.print("SAVE");
        SharedPreferences pref   = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("HISCORE",hiScore);
        editor.putInt("CLEAR",clearCount);
        DebugLog.print("save HISCORE "+hiScore);
        DebugLog.print("save CLEAR "+clearCount);
        // commit writes synchronously, so the scores are stored before the thread join that
        // follows.
        editor.commit();

    }
    //------------------------------------------------------------------------
    // スレッドを停止し、スコアを保存して終了を待つ
    public void stopThread() {
        if( thread != null ) {
            thread.requestStop();
            // The stop is requested first, then the scores are saved while the thread winds down.
            saveScores();
            boolean retry = true;
            // join is retried after an interrupt, so this method does not return until the thread
            // has ended.
            while( retry ) {
                try {
                    thread.join();
                    retry = false;
                } catch( InterruptedException ex ) {}
            }
            // Clearing the field makes later calls, such as a second releaseGame, do nothing.
            thread = null;
        }
    }
    //================================================================
    // 画面が丸いかどうかを記録する
    @Override
    public WindowInsets onApplyWindowInsets(View v,WindowInsets ins) {
        DebugLog.print("INSET isRound="+ins.isRound());

        isRound = ins.isRound();
        return ins;

    }
    //================================================================
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // エンジンが入力を受けていないときはここで処理する
        if( engine == null || engine.getSystemValue(8) == 0 ) {
            // Runs only when the activity did not intercept the touch (no engine, or system value
            // 8 is 0); handleTouch is called only if the default view handling does not consume
            // it.
            if( super.onTouchEvent(event) == false ) {
                activity.handleTouch(event);
            }
        }
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }

    //================================================================
    public void setGAContext(GAActivity activity) {
        this.activity = activity;
    }
    //------------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Sizes that arrive while no thread exists are dropped; the next thread takes its size in
        // surfaceCreated.
        if( thread != null ) {
            thread.resize(width, height);
        }
    }
    //------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DebugLog.print("GASurfaceView surfaceCreated");

        DebugLog.print("CC Width="+getWidth()+" Height="+getHeight());

        thread = new GameThread(this,activity);
        // Copied here for onTouchEvent's checks; it stays null until the first surface is created.
        engine = GAActivity.engine;
        thread.setInitialSize(getWidth(),getHeight());

        // スコアデータをローカルから持ってきておく
        SharedPreferences pref   = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both default to 0 when nothing has been saved yet.
        hiScore  = pref.getInt("HISCORE" , 0 );
        clearCount  = pref.getInt("CLEAR" , 0 );

        // スコアデータをエンジンに渡す
        engine.setValue(6,hiScore);
        engine.setValue(9,clearCount);

        // Started only after its initial size and the score values are in place.
        thread.start();

    }
    //------------------------------------------------------------------------
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DebugLog.print("GASurfaceView surfaceDestroyed");
        // The same stop path that releaseGame uses, so the scores are saved here as well.
        stopThread();
    }
    //================================================================
} // end of GAScreenView
