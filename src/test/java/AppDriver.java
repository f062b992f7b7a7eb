import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cydevan.ume.u1308218679216.Main;
import com.sylelin.dorbezo.impl.AudioPlayerImpl;
import com.sylelin.dorbezo.util.SoundControl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the launcher and the tests: starts Main, sends keys and touches the
 * way a device does, lets the MIDlet's own thread run, and draws the window. Below that, what the
 * tests read of the game and the ways through it that several of them take.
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
            // Children are removed before their folder, because a folder is deleted only once it
            // is empty.
            deleteTree(new File("/data/data/com.cydevan.ume.u1308218679216"));
        }
        // The device plays every sound file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppDriver app = new AppDriver(Robolectric.buildActivity(Main.class).setup());
        // Gives the MIDlet's thread time to start before the caller acts.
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
            // Idling the main looper runs the work posted with runOnUiThread, such as
            // Display.setCurrent. The sleep gives the game thread real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
        // Once the MIDlet has finished the activity, it is taken through its end here, so
        // isDestroyed turns true for the tests.
        if (activity.isFinishing() && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The MIDlet's canvas, the current Displayable; null before it is shown and after the exit. */
    public MainCanvas canvas() {
        // Display.free clears the instance at exit. The cast assumes the current Displayable is a
        // MainCanvas.
        return Display.getInstance() == null ? null : (MainCanvas) Display.getInstance().getCurrent();
    }

    /** Lets time pass until the condition holds; fails after timeoutMs. */
    public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            waitMs(20);
        }
    }

    /** A press and release of an Android key once the game takes it, held for a moment, then time for the game. */
    public void key(int keyCode) {
        awaitReady();
        send(KeyEvent.ACTION_DOWN, keyCode);
        // Held for 120 ms, then 250 ms for the game to react.
        waitMs(120);
        send(KeyEvent.ACTION_UP, keyCode);
        waitMs(250);
    }

    /** One key event straight to the activity, with no wait for the game. */
    public void send(int action, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /** No screen or state change under way and the last key handled: the game takes a key now. */
    public boolean ready() {
        MainCanvas c = canvas();
        // The names must match the canvas's private fields. A renamed field fails through field()
        // with an AssertionError.
        return c != null && !c.actionPending && !c.secondaryPending && !(Boolean) field(c, "inputLocked")
                && !(Boolean) field(c, "suspended") && !(Boolean) field(c, "transitioning");
    }

    /**
     * While the app runs, waits (10 s at most) until ready() holds on two looks 20 ms apart: the
     * game thread takes a pending key a moment before it locks the input for what the key starts.
     */
    private void awaitReady() {
        long end = System.currentTimeMillis() + 10000;
        // The wait also ends when the app stops or 10 s pass. No error is raised then, and the key
        // is sent anyway.
        for (int seen = 0; seen < 2 && Display.getInstance() != null && !activity.isDestroyed()
                && System.currentTimeMillis() < end; ) {
            seen = ready() ? seen + 1 : 0;
            if (seen < 2) waitMs(20);
        }
    }

    public void keys(int... keyCodes) {
        for (int k : keyCodes) key(k);
    }

    /** A touch at device pixel x,y, pressed and released once the game takes a key. */
    public void tap(int x, int y) {
        awaitReady();
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitMs(120);
        // The same down time with an event time 120 ms later, so the two events form one gesture.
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
        // createBitmap throws if the decor view has not yet been laid out to a non-zero size.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        decor.draw(c);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            // Drawn onto the same canvas from its origin, at the window's top-left.
            d.getWindow().getDecorView().draw(c);
        }
        return b;
    }

    public void save(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The game's state as the tests read it, and the ways through it that several tests take.

    public static final int LEFT = 3, RIGHT = 7;

    /** A field of the game's, private ones too; a Class for a static field. */
    public static Object field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared by that exact class, not inherited ones.
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            // Static fields are read with a null target.
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The intro's state: 3 the language list, 0 the sound question, 2 "PRESS 5"; -9 when gone. */
    public int titleState() {
        GameStateScreen t = canvas() == null ? null : canvas().titleScreen;
        return t == null ? -9 : t.state;
    }

    /** The menu's page: 0 main menu, 1 CONTINUE / NEW GAME, 2 options, 3 rules, 4 credits, 5 languages, 7 quit. */
    public int menuPage() {
        MenuScreen m = canvas() == null ? null : canvas().menuScreen;
        // The menu's state is a Byte; if its type changes, this cast fails.
        return m == null ? -9 : (Byte) field(m, "state");
    }

    /** The menu's page, once entered: the canvas takes keys again. */
    public void waitForPage(String what, int page) {
        waitFor(what, () -> menuPage() == page && ready(), 15000);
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
        waitForPage("the main menu", 0);
        return canvas();
    }

    /** The cheat code, typed on the main menu. */
    public void cheat() {
        keys(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_7,
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_POUND);
    }

    /** The map waits for a key: Inuk stands on a node, nothing closes or opens. */
    public boolean onMap() {
        LevelMapScreen map = canvas().levelMapScreen;
        return map != null && (Integer) field(map, "gameState") == 1 && ready();
    }

    /** PLAY (or CONTINUE) on the menu, to the map. */
    public void toMap() {
        key(KeyEvent.KEYCODE_5);
        waitFor("the map", this::onMap, 15000);
    }

    /** A key on the map that walks Inuk to the node of the given world. */
    public void walkTo(int keyCode, int world) {
        key(keyCode);
        waitFor("the node of world " + world, () -> onMap() && ProgressTracker.getWorld() == world, 15000);
    }

    /** First run without sound, the cheat on the menu and '1' on the map: every node open. */
    public void openEveryNode() {
        toMainMenu(false);
        cheat();
        toMap();
        key(KeyEvent.KEYCODE_1);
        // Node 15 reaching state 3 is taken to mean that the cheat has opened every node.
        waitFor("every node open", () -> ProgressTracker.levelStates[15] == 3, 5000);
    }

    /** First run without sound, PLAY and the map's first node: FLAT, ready to play. */
    public void playFirstLevel() {
        toMainMenu(false);
        toMap();
        key(KeyEvent.KEYCODE_5);
        waitForPlay();
    }

    public PuzzleScreen level() {
        return canvas().puzzleScreen;
    }

    /** Inuk, the level's PlayerMover (PuzzleScreen's private cursor). */
    public PlayerMover inuk() {
        return (PlayerMover) field(level(), "cursor");
    }

    public void waitForPlay() {
        waitFor("play", () -> level() != null && level().state == 1 && ready() && inuk().isIdle(), 20000);
    }

    /** The push played out and the banner in place, so that its soft keys work. */
    public void waitForResult() {
        waitFor("the result", () -> level().state == 3 && (Boolean) field(level(), "messageShown"), 30000);
    }

    /** A key that leaves Inuk standing at x,y facing the given side (LEFT or RIGHT). */
    public void step(int keyCode, int x, int y, int facing) {
        key(keyCode);
        waitFor("Inuk at " + x + "," + y, () -> inuk().isIdle() && inuk().getTileX() == x
                && inuk().getTileY() == y && inuk().getMoveMode() == facing, 10000);
    }

    /** Record id of a store, as the game saved it. */
    public static byte[] record(String store, int id) throws Exception {
        // Shares the game's open store: the open raises its count and the close lowers it again,
        // so the game's handle stays open. A missing store throws instead of being created.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The last tune the game started (SoundControl keeps every player it was given). */
    @SuppressWarnings("unchecked")
    public static AudioPlayerImpl tune() {
        // lastElement throws if no tune has been started yet.
        return ((Vector<AudioPlayerImpl>) field(SoundControl.class, "pool")).lastElement();
    }

    /** The device pixel that shows game pixel x,y: the game's screen is drawn at 2x from y 213. */
    public static int gamePixel(Bitmap screen, int x, int y) {
        // Example: game pixel 10,5 is device pixel 20,223.
        return screen.getPixel(2 * x, 213 + 2 * y);
    }

    /** The screen's buffer keeps 5-6-5 bits of colour, so colours match within 8. */
    public static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) <= 8 && Math.abs(Color.green(a) - Color.green(b)) <= 8
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }

    /**
     * Whether the screen shows text where the game's font draws it centred on game x 120, y. The
     * 2x scaling blends each pixel with its upper and left neighbours, so only glyph pixels that
     * match those neighbours are compared.
     */
    public static boolean shows(Bitmap screen, String text, int y) {
        Image ref = Image.createImage(240, 320);
        BitmapText.drawText(ref.getGraphics(), text, 120, y);
        Bitmap glyphs = ref.getImpl().getBitmap();
        int n = 0;
        // gy and gx start at 1, so the neighbour reads stay inside the bitmap. y + 19 must stay
        // below 320.
        for (int gy = Math.max(1, y - 20); gy < y + 20; gy++) {
            for (int gx = 1; gx < 240; gx++) {
                int p = glyphs.getPixel(gx, gy);
                // Skips transparent pixels and glyph edges, whose scaled colour is blended.
                if (Color.alpha(p) < 255 || p != glyphs.getPixel(gx - 1, gy) || p != glyphs.getPixel(gx, gy - 1)
                        || p != glyphs.getPixel(gx - 1, gy - 1)) continue;
                if (!near(p, gamePixel(screen, gx, gy))) return false;
                n++;
            }
        }
        // Text with no comparable pixel counts as not shown.
        return n > 0;
    }

    /**
     * The map's iris or a level's wipe above the keypad (game rows 0-269): their dark blue fills
     * all above a hole whose top row is much narrower than its widest, so round rather than square.
     */
    public static boolean roundHole(Bitmap screen) {
        int[] row = new int[480];
        int top = -1, topSpan = 0, widest = 0;
        for (int y = 0; y < 270; y++) {
            // One device row, 480 pixels wide, showing game row y.
            screen.getPixels(row, 0, 480, 0, 213 + 2 * y, 480, 1);
            int left = -1, right = -1;
            for (int x = 0; x < 240; x++) {
                // Every second device pixel, one for each game pixel.
                if (!near(row[2 * x], Color.rgb(16, 28, 74))) {
                    if (left < 0) left = x;
                    right = x;
                }
            }
            if (left < 0) continue;
            if (top < 0) {
                top = y;
                topSpan = right - left + 1;
            }
            widest = Math.max(widest, right - left + 1);
        }
        // The hole must not reach row 0. Example: a top row 10 wide against a widest row of 40
        // gives 30 < 40, so round. A square 40 wide gives 120, so not round.
        return top > 0 && widest >= 30 && topSpan * 3 < widest;
    }
}
