/*
 * Runs the drawing loop on its own thread. Each pass has the engine render into an offscreen
 * bitmap through AppMain.bitmapStep and copies that bitmap to the view's surface. It then paints
 * five labelled button boxes over it and copies engine values 6 and 9 into the view's hiScore and
 * clearCount. resize lays out the buttons, hitTest maps a touch point to a button's command, and
 * drawFrame paints them. All three are synchronized, so a layout change never lands in the middle
 * of a frame or a hit test. resize must run before hitTest, because buttons and edge are filled
 * only there.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

//================================================================
// 描画スレッド：エンジンの画面と画面上のボタンを描き、スコアを取ってくる
public class GameThread extends Thread {
    static final int API_BITMAP_STEP = 28736; // エンジンにフレームを描かせる API
    static final int FRAME_MILLIS = 33;       // 約30fps

    // 描くボタン：文字、コマンド、3x2 の升目での列と行
    private static final String[] LABELS = { "START", "MENU", "PAUSE", "A", "B" };
    /**
     * COMMANDS, COLUMNS and ROWS are parallel to LABELS by index and must keep the same length.
     */
    private static final int[] COMMANDS = { 1, 2, 5, 3, 4 };
    private static final int[] COLUMNS = { 0, 1, 2, 0, 2 };
    private static final int[] ROWS = { 0, 0, 0, 1, 1 };
    static final int EDGE_COMMAND = 6; // 左端の細い帯（描かない）

    private final GAScreenView view;
    private final SurfaceHolder holder;
    private final Rect[] buttons = new Rect[LABELS.length];
    private Rect edge;
    private int width = 0;
    private int height = 0;
    /**
     * This field is volatile so that a requestStop from another thread is seen by the loop in run.
     */
    private volatile boolean running = true;
    private Bitmap frame;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //================================================================
    public GameThread(GAScreenView view, GAActivity activity) {
        this.view = view;
        this.holder = view.getHolder();
        paint.setTextAlign(Paint.Align.CENTER);
    }
    //================================================================
    public void setInitialSize(int w, int h) {
        resize(w, h);
    }

    // 画面サイズを覚えてボタンを並べ直す。丸い画面では円に切られないよう内側に寄せる
    public synchronized void resize(int w, int h) {
        width = w;
        height = h;
        edge = GAScreenView.makeRect(0, 0, w / 16, h);
        int x0 = edge.right;
        int y0 = 0;
        int areaW = w - x0;
        int areaH = h;
        if( view.isRound ) {
            x0 = w * 3 / 20;
            y0 = h * 3 / 20;
            areaW = w - 2 * x0;
            areaH = h - 2 * y0;
        }
        // For example, on a round 320x320 screen x0 = y0 = 48 and the area is 224x224, so bw = 74
        // and bh = 44. The columns then start at 49, 123 and 197, row 0 starts at y 49 and row 1
        // at y 229, with the middle band left empty.
        int bw = areaW / 3;
        int bh = areaH / 5;
        for( int i = 0; i < buttons.length; i++ ) {
            // ROWS picks the top band (0) or the bottom band (areaH - bh). Each box is inset by 1
            // px on every side, leaving a 2 px gap between neighbours.
            buttons[i] = GAScreenView.makeRect(x0 + COLUMNS[i] * bw + 1, y0 + ROWS[i] * (areaH - bh) + 1, bw - 2, bh - 2);
        }
    }
    //------------------------------------------------------------------------
    // (x,y) にあるボタンのコマンド。無ければ 0（サイズ 0 では矩形が空なので常に 0）
    public synchronized int hitTest(int x, int y) {
        for( int i = 0; i < buttons.length; i++ ) {
            // Buttons are checked before the left strip, so a button wins wherever the two
            // overlap.
            if( buttons[i].contains(x, y) ) return COMMANDS[i];
        }
        return edge.contains(x, y) ? EDGE_COMMAND : 0;
    }
    //------------------------------------------------------------------------
    public void requestStop() {
        running = false;
    }
    //================================================================
    @Override
    public void run() {
        while( running ) {
            drawFrame();
            // The engine is read once into a local, so the null check and both reads use the same
            // object even if view.engine changes meanwhile.
            GameEngine engine = view.engine;
            if( engine != null ) {
                view.hiScore = engine.getSystemValue(6);
                view.clearCount = engine.getSystemValue(9);
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch( InterruptedException ex ) {}
        }
    }
    //------------------------------------------------------------------------
    private synchronized void drawFrame() {
        // Nothing is drawn until a positive size has arrived through resize.
        if( width <= 0 || height <= 0 ) return;
        // The bitmap is reused across frames and rebuilt only when the size changes.
        if( frame == null || frame.getWidth() != width || frame.getHeight() != height ) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        AppMain.bitmapStep(frame, API_BITMAP_STEP);

        Canvas canvas = holder.lockCanvas();
        // When no canvas is available the frame is skipped, but the engine has already rendered
        // into the bitmap.
        if( canvas == null ) return;
        canvas.drawBitmap(frame, 0, 0, null);
        paint.setTextSize(buttons[0].height() / 2f);
        for( int i = 0; i < buttons.length; i++ ) {
            Rect r = buttons[i];
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(r, paint);
            paint.setColor(Color.WHITE);
            // The text size is half the button height, and the baseline sits a third of that below
            // the centre. For example, a 42 px box gets 21 px text with its baseline 7 px below
            // centerY.
            canvas.drawText(LABELS[i], r.centerX(), r.centerY() + paint.getTextSize() / 3, paint);
        }
        holder.unlockCanvasAndPost(canvas);
    }
} // end of GameThread
