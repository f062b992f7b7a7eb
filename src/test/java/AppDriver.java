import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cydevan.ume.u1308218679216.Main;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the launcher and the tests: starts Main, sends keys and touches the
 * way a device does, lets the MIDlet's own thread run, and draws the window.
 */
public class AppDriver {
    public final ActivityController<Main> controller;
    public final Main activity;

    private AppDriver(ActivityController<Main> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts Main; a first run starts with the app's data folder cleared. */
    public static AppDriver start(boolean firstRun) {
        if (firstRun) {
            deleteTree(new File("/data/data/com.cydevan.ume.u1308218679216"));
        }
        // The device plays every sound file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppDriver app = new AppDriver(Robolectric.buildActivity(Main.class).setup());
        app.waitMs(100);
        return app;
    }

    private static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) deleteTree(c);
        }
        f.delete();
    }

    /** Real time passes for the game thread while the UI thread runs what it was given. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
        if (activity.isFinishing() && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The MIDlet's canvas, the current Displayable. */
    public MainCanvas canvas() {
        return (MainCanvas) Display.getInstance().getCurrent();
    }

    /** Lets time pass until the condition holds; fails after timeoutMs. */
    public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            waitMs(20);
        }
    }

    /**
     * Through the intro to the main menu: English on a first run, the sound question answered
     * (left soft key YES, right soft key NO), then "PRESS 5".
     */
    public MainCanvas toMainMenu(boolean sound) {
        waitFor("the intro's question", () -> titleState() == 3 || titleState() == 0, 30000);
        if (titleState() == 3) {
            key(KeyEvent.KEYCODE_5);
            waitFor("the sound question", () -> titleState() == 0, 10000);
        }
        key(sound ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK);
        waitFor("PRESS 5", () -> titleState() == 2, 10000);
        key(KeyEvent.KEYCODE_5);
        waitFor("the main menu", () -> canvas().mapScreen != null, 10000);
        waitMs(500);
        return canvas();
    }

    private int titleState() {
        GameStateScreen t = Display.getInstance() == null ? null : canvas().titleScreen;
        return t == null ? -9 : t.state;
    }

    /** A press and release of an Android key, held for a moment, then time for the game. */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        waitMs(120);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        waitMs(250);
    }

    public void keys(int... keyCodes) {
        for (int k : keyCodes) key(k);
    }

    /** A touch at device pixel x,y, pressed and released. */
    public void tap(int x, int y) {
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitMs(120);
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        waitMs(250);
    }

    /** The activity goes to the background and comes back. */
    public void pause() {
        controller.pause().stop();
        waitMs(300);
    }

    public void resume() {
        controller.restart().resume();
        waitMs(300);
    }

    /** The whole window, with a dialog that is showing drawn over it. */
    public Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        decor.draw(c);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            // The window manager gives the full-screen dialog the whole window.
            View dv = d.getWindow().getDecorView();
            dv.measure(View.MeasureSpec.makeMeasureSpec(b.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(b.getHeight(), View.MeasureSpec.EXACTLY));
            dv.layout(0, 0, b.getWidth(), b.getHeight());
            dv.draw(c);
        }
        return b;
    }

    public void save(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
