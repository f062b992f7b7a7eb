import android.os.SystemClock;
import android.view.MotionEvent;

import com.sylelin.dorbezo.impl.CanvasImpl;
import com.sylelin.dorbezo.util.MultiControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import static org.junit.Assert.*;

/** The keypad: which key a point hits in each layout, and what the game's Canvas receives. */
@RunWith(MidpTestRunner.class)
public class MultiControlTest {

    /**
     * Key events are logged in order as "press" or "release" plus the MIDP key code.
     */
    private final List<String> keys = new ArrayList<>();

    /** Laid out as UI.init does: placed for the game screen, then sized to the whole layout. */
    private MultiControl keypad(boolean landscape, int vw, int vh, int x, int y, int w, int h) {
        // A real CanvasImpl feeds an empty game Canvas that only logs its keys.
        CanvasImpl canvasImpl = new CanvasImpl(RuntimeEnvironment.getApplication());
        canvasImpl.setCanvas(new Canvas() {
            protected void paint(Graphics g) {
            }

            protected void keyPressed(int keyCode) {
                keys.add("press " + keyCode);
            }

            protected void keyReleased(int keyCode) {
                keys.add("release " + keyCode);
            }
        });
        MultiControl mc = new MultiControl(RuntimeEnvironment.getApplication(), canvasImpl);
        if (landscape) mc.initLandscape(x, y, w, h);
        else mc.initPortrait(x, y, w, h);
        // Layout comes after init, with the whole view, just as UI.init does.
        mc.layout(0, 0, vw, vh);
        return mc;
    }

    /** One finger down and up at x,y; true when the keypad took it. */
    private static boolean tap(MultiControl mc, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState.
        boolean taken = mc.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up is sent only when the down was taken, and then it must be taken as well.
        if (taken) assertTrue(mc.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)));
        return taken;
    }

    @Test
    public void portraitKeysLieBelowTheScreenOrOverItsFoot() {
        // 320 px below a 480 px screen: five rows of 64 from y=480.
        MultiControl mc = keypad(false, 480, 800, 0, 0, 480, 480);
        // y 470 lies inside the 480 px game screen, so the keypad lets it through.
        assertFalse(tap(mc, 240, 470));
        assertTrue(tap(mc, 100, 500));   // left soft key
        assertTrue(tap(mc, 400, 500));   // right soft key
        assertTrue(tap(mc, 80, 570));    // 1
        assertTrue(tap(mc, 240, 700));   // 8
        assertTrue(tap(mc, 80, 790));    // *
        assertTrue(tap(mc, 400, 790));   // #
        // -6 and -7 are the soft keys; the others are the ASCII codes of the keys: 49 is '1', 56
        // is '8', 42 is '*' and 35 is '#'. Rows are 64 px and columns 160 px, so y 570 is row 2
        // and y 700 is row 4.
        assertEquals(Arrays.asList("press -6", "release -6", "press -7", "release -7", "press 49", "release 49",
                "press 56", "release 56", "press 42", "release 42", "press 35", "release 35"), keys);

        // 40 px below a 760 px screen: rows of an eighth of the width, rising to y=500.
        keys.clear();
        // 480 / 8 gives 60 px rows, and 5 x 60 = 300 rises from 800 to y 500. y 760 falls in the
        // last row, and 48 is '0'.
        mc = keypad(false, 480, 800, 0, 0, 480, 760);
        assertFalse(tap(mc, 240, 495));
        assertTrue(tap(mc, 400, 520));   // right soft key
        assertTrue(tap(mc, 240, 760));   // 0
        assertEquals(Arrays.asList("press -7", "release -7", "press 48", "release 48"), keys);
    }

    @Test
    public void landscapeKeysFillTheStripsBesideTheScreen() {
        // The screen at x 160..640; three rows of 160 on each side.
        MultiControl mc = keypad(true, 800, 480, 160, 0, 480, 480);
        // Points just inside the screen's edges stay with the game.
        assertFalse(tap(mc, 165, 240));
        assertFalse(tap(mc, 635, 400));
        assertTrue(tap(mc, 80, 80));     // left soft key
        assertTrue(tap(mc, 130, 400));   // 6
        assertTrue(tap(mc, 720, 80));    // right soft key
        assertTrue(tap(mc, 660, 200));   // 7
        assertTrue(tap(mc, 780, 470));   // #
        assertEquals(Arrays.asList("press -6", "release -6", "press 54", "release 54", "press -7", "release -7",
                "press 55", "release 55", "press 35", "release 35"), keys);
    }

    @Test
    public void eachFingerPressesAndReleasesItsOwnKey() {
        MultiControl mc = keypad(false, 480, 800, 0, 0, 480, 480);
        long t = SystemClock.uptimeMillis();
        // The pointer index goes in the action's index bits; the first finger needs none.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, third = 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // the first finger on 2, the second on 6
        assertTrue(mc.onTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 0, 240, 570)));
        // Each event lists every finger that is down, in the order of their ids.
        assertTrue(mc.onTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | second, 0, 240, 570, 400, 640)));
        // a third finger on the game screen is not taken
        assertFalse(mc.onTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | third, 0, 240, 570, 400, 640, 240, 100)));
        // the first lifts, then the second
        assertTrue(mc.onTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP, 0, 240, 570, 400, 640)));
        // The finger left over has id 1, so keys must follow pointer ids, not indexes.
        assertTrue(mc.onTouchEvent(fingers(t, MotionEvent.ACTION_UP, 1, 400, 640)));
        // 50 is '2' and 54 is '6'; each release matches its own finger's press.
        assertEquals(Arrays.asList("press 50", "press 54", "release 50", "release 54"), keys);
    }

    /** A touch with the given fingers (ids from firstId, at x,y pairs). */
    private static MotionEvent fingers(long t, int action, int firstId, int... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The fields after coords are metaState, buttonState, xPrecision, yPrecision, deviceId,
        // edgeFlags, source and flags.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
