/*
 * Robolectric tests that start GAActivity and drive it the way the system would, through surface
 * callbacks, touch events, lifecycle steps and the menu activity. Outcomes are checked by reading
 * engine values through the static GAActivity.engine. Indices 40 to 46 hold counters of touches,
 * the last x, the last flags, button sends, the last button and frames drawn. Tests that wait for
 * frames or scores rely on GameThread running in real time.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.dalvavel.util.AppSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GAActivityTest {
    // what the stand-in engine records (stubs/proxy/proxy.c)
    static final int TOUCHES = 40, LAST_X = 41, LAST_FLAGS = 43, BUTTONS = 44, LAST_BUTTON = 45, FRAMES = 46;

    /**
     * Every game started here is torn down after each test. A test that tears one down itself
     * removes it from this list first.
     */
    private final List<ActivityController<GAActivity>> games = new ArrayList<>();

    @After
    public void closeGames() {
        for (ActivityController<GAActivity> game : games) game.pause().stop().destroy();
    }

    private GAActivity startGame() {
        // setup() takes the activity through create, start and resume.
        ActivityController<GAActivity> game = Robolectric.buildActivity(GAActivity.class).setup();
        games.add(game);
        return game.get();
    }

    // the system's surface callbacks, as they come when the surface appears
    static GAScreenView createSurface(GAActivity activity) {
        GAScreenView view = screenView(activity);
        view.surfaceCreated(view.getHolder());
        // The view's own laid-out size is passed on, so the drawing thread gets a real width and
        // height.
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        return view;
    }

    static GAScreenView screenView(GAActivity activity) {
        // This assumes the screen view is the first child of the content view.
        return (GAScreenView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static int value(int index) {
        return GAActivity.engine.getSystemValue(index);
    }

    // pointer i has id ids[i] and stands at (10 + 10 * i, 100)
    static MotionEvent event(int action, float x, float y, int... ids) {
        // For example, event(ACTION_MOVE, 10, 100, 3, 5, 7, 9) places pointers with ids 3, 5, 7
        // and 9 at x 10, 20, 30 and 40, all at y 100.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 10 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static MotionEvent down(float x, float y) {
        return event(MotionEvent.ACTION_DOWN, x, y, 0);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsTheGameAndRunsFrames() throws Exception {
        GAActivity activity = startGame();

        assertTrue(new File(activity.getCacheDir(), "root.top").isFile());
        assertNotNull(GAActivity.engine);
        assertEquals(activity, GAActivity.current);
        // findModule is positive for a module that was loaded and 0 for an unknown name.
        assertTrue(AppMain.findModule("root.top") > 0);
        assertEquals(0, AppMain.findModule("unknown.top"));

        createSurface(activity);
        // Frames are counted only once the surface exists and the drawing thread has run.
        waitFor(() -> value(FRAMES) >= 3);
    }

    @Test
    public void appSetupCopiesAgainOnlyWhenTheVersionChanges() throws Exception {
        GAActivity activity = startGame();
        File file = new File(activity.getCacheDir(), "root.top");
        byte[] asset = Files.readAllBytes(file.toPath());
        int version = activity.getResources().getInteger(R.integer.sys_version);

        // The file is overwritten with one byte so that it can be seen whether prepare copies
        // again.
        Files.write(file.toPath(), new byte[] { 1 });
        AppSetup.prepare(activity, version, "root.top");
        // The version is unchanged and the file exists, so nothing is copied and the length stays
        // 1.
        assertEquals(1, file.length());

        AppSetup.prepare(activity, version + 1, "root.top");
        // A new version forces the copy, which restores the asset's full length.
        assertEquals(asset.length, file.length());

        AppSetup.prepare(activity, version, "missing.top"); // logged, not thrown
        // The asset open fails before any output file is made, so none appears.
        assertFalse(new File(activity.getCacheDir(), "missing.top").exists());
    }

    @Test
    public void movesOfEveryPointerReachTheEngineThroughEitherPath() {
        GAActivity activity = startGame();
        GAScreenView view = createSurface(activity);

        // value 8 clear: the view's onTouchEvent hands the move on
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 100, 3, 5, 7, 9));
        // Four pointers are counted, and the last x is 40 (10 + 3 * 10). The expected flags carry
        // the last pointer's id, 9, in the low bits.
        assertEquals(4, value(TOUCHES));
        assertEquals(40, value(LAST_X));
        assertEquals((2 << 24) | 9, value(LAST_FLAGS));

        // value 8 set: the activity's dispatchTouchEvent takes it
        GAActivity.engine.setValue(8, 1);
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 100, 3, 5, 7, 9, 11));
        // Five more pointers bring the count from 4 to 9, and the fifth pointer sits at x 50.
        assertEquals(9, value(TOUCHES));
        assertEquals(50, value(LAST_X));
        assertEquals((2 << 24) | 11, value(LAST_FLAGS));
    }

    @Test
    public void leavingTheGamePausesIt() {
        startGame();
        games.get(0).pause();
        // Pausing sends exactly one button, with value 32.
        assertEquals(1, value(BUTTONS));
        assertEquals(32, value(LAST_BUTTON));
    }

    @Test
    public void onScreenButtonsRunTheirCommands() {
        GAActivity activity = startGame();
        GAScreenView view = createSurface(activity);
        int w = view.getWidth(), h = view.getHeight();

        // The point w*7/8, h/10 lies in the third column of the top row, which is the PAUSE box.
        assertTrue(activity.handleTouch(down(w * 7 / 8, h / 10))); // PAUSE
        assertEquals(32, value(LAST_BUTTON));
        GAActivity.engine.setValue(11, 1);
        activity.handleTouch(down(w * 7 / 8, h / 10));
        assertEquals(1, value(BUTTONS));
        // With value 11 set, the second PAUSE touch sends nothing: the button count stays 1 and no
        // touch is counted.
        assertEquals(0, value(TOUCHES));

        assertTrue(activity.handleTouch(down(w / 2, h / 2))); // no button
        assertEquals(1, value(TOUCHES));
        // A point outside every box goes to the engine as a touch. Its flags are 1 << 24 with
        // pointer id 0 in the low bits, where the move events above gave 2 << 24.
        assertEquals(1 << 24, value(LAST_FLAGS));

        // x = 1 falls in the left strip, so handleTouch reports false and no touch is counted.
        assertFalse(activity.handleTouch(down(1, h / 2))); // left strip
        assertEquals(1, value(TOUCHES));
    }

    @Test
    public void scoresAreSavedOnDestroyAndHandedBackOnTheNextStart() throws Exception {
        GAActivity activity = startGame();
        GAScreenView view = createSurface(activity);
        GAActivity.engine.setValue(6, 1234);
        GAActivity.engine.setValue(9, 5);
        // The scores reach the view only through the drawing thread's copy, hence the wait.
        waitFor(() -> view.hiScore == 1234 && view.clearCount == 5);

        view.surfaceDestroyed(view.getHolder());
        // The game is removed from the list before it is destroyed, so closeGames does not destroy
        // it a second time.
        games.remove(0).pause().stop().destroy();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // On destroy the scores are saved under HISCORE and CLEAR.
        assertEquals(1234, pref.getInt("HISCORE", 0));
        assertEquals(5, pref.getInt("CLEAR", 0));

        createSurface(startGame());
        // A new game hands the saved values back to engine indices 6 and 9.
        assertEquals(1234, value(6));
        assertEquals(5, value(9));
    }

    // the MENU button's command opens the menu
    static MenuActivity openMenu(GAActivity game, GAScreenView view) {
        // The point w/2, h/10 lies in the middle column of the top row, which is the MENU box.
        assertTrue(game.handleTouch(down(view.getWidth() / 2, view.getHeight() / 10)));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // The menu is built from the intent the game started, so it receives what the game put in
        // it.
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    @Test
    public void menuClosesTheGameOrGoesBack() {
        GAActivity game = startGame();
        GAScreenView view = createSurface(game);
        MenuActivity menu = openMenu(game, view);
        menu.findViewById(R.id.back_button).performClick();
        assertTrue(menu.isFinishing());
        assertFalse(game.isFinishing());

        menu = openMenu(game, view);
        // Close finishes the game as well as the menu, while back above finished only the menu.
        menu.findViewById(R.id.close_button).performClick();
        assertTrue(menu.isFinishing());
        assertTrue(game.isFinishing());
    }

    @Test
    public void menuClosesWithoutAGame() {
        // With no current game, close must still finish the menu without failing.
        GAActivity.current = null;
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.close_button).performClick();
        assertTrue(menu.isFinishing());
    }
}
