import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Taps on the on-screen keypad reach the game as keys: through the intro to the main menu, into
 * the map and a level, then walking, taking and dropping a penguin and the pause menu.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadPlayTest {

    // Key centres on the 480x1066 device: rows of 60 px from y 766, MENU and BACK halves, then
    // three columns of 160.
    private static final int[] MENU = {120, 796}, BACK = {360, 796}, K1 = {80, 856}, K4 = {80, 916},
            K5 = {240, 916}, K6 = {400, 916};

    private AppDriver app;

    @Test
    public void tapsOnTheKeypadReachTheGameAsKeys() {
        app = AppDriver.start(true);
        app.waitFor("the intro's question", () -> app.titleState() == 3, 30000);
        tap(K5);
        app.waitFor("the sound question", () -> app.titleState() == 0, 10000);
        tap(BACK);
        app.waitFor("PRESS 5", () -> app.titleState() == 2, 10000);
        tap(K5);
        app.waitForPage("the main menu", 0);
        // x 160 is where the first and second key columns meet, on the row of keys 4 to 6.
        assertEquals("the keypad is drawn over the screen's foot", 0xFFFFFFFF, app.screen().getPixel(160, 916));
        tap(K5);
        app.waitFor("the map", app::onMap, 15000);
        tap(K5);
        app.waitForPlay();

        // Inuk walks onto the basic penguin, takes it, turns, walks back and drops it with the left
        // soft key; key 1 opens the pause menu.
        tapTo(K6, 3, AppDriver.RIGHT);
        tapTo(K6, 4, AppDriver.RIGHT);
        tap(K5);
        app.waitFor("the penguin taken", () -> app.inuk().isIdle() && app.inuk().isCarrying(), 10000);
        // 105 is what findNeighbor returns when no penguin stands at 4,7.
        assertEquals("its cell empty", 105, app.level().findNeighbor((byte) 4, (byte) 7, (byte) 8));
        tapTo(K4, 4, AppDriver.LEFT);
        tapTo(K4, 3, AppDriver.LEFT);
        tap(MENU);
        app.waitFor("the penguin dropped", () -> app.inuk().isIdle() && !app.inuk().isCarrying(), 10000);
        assertEquals("the basic penguin at 3", 2,
                app.level().getNodeKind(app.level().findNeighbor((byte) 3, (byte) 7, (byte) 8)));

        tap(K1);
        app.waitFor("the pause menu", () -> app.level().state == 4, 10000);
    }

    private void tap(int[] key) {
        app.tap(key[0], key[1]);
    }

    /** A tap that leaves Inuk standing at column x facing the given side. */
    private void tapTo(int[] key, int x, int facing) {
        tap(key);
        // Idle, column and facing are all checked, because a tap may only turn Inuk without moving
        // him.
        app.waitFor("Inuk at " + x, () -> app.inuk().isIdle() && app.inuk().getTileX() == x
                && app.inuk().getMoveMode() == facing, 10000);
    }
}
