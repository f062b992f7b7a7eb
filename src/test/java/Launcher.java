import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a user would: mvn test -Dtest=Launcher -Dsteps="wait:6000 5 menu".
 * Each step is a key (0..9 star pound up down left right center menu back), keys joined by +
 * (pressed in quick succession), tap:X,Y, wait:MS, pause or resume; after each the window is
 * saved as target/screens/NNN.png.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        // -DfirstRun=true starts as a first run. It is false when the property is absent.
        AppDriver app = AppDriver.start(Boolean.getBoolean("firstRun"));
        int n = 0;
        // Picture 000 is taken before any step.
        shot(app, n++, "start");
        // Empty steps split into a single "", which is skipped, so only the start picture is
        // taken.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) {
                app.waitMs(Long.parseLong(step.substring(5)));
            } else if (step.startsWith("tap:")) {
                String[] xy = step.substring(4).split(",");
                app.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else if (step.contains("+")) {
                // Keys in quick succession: each held 60 ms, with no wait for the game between them.
                for (String key : step.split("\\+")) {
                    // Sent straight to the activity, each key held 60 ms, with no wait for the
                    // game between keys.
                    app.send(KeyEvent.ACTION_DOWN, keyCode(key));
                    app.waitMs(60);
                    app.send(KeyEvent.ACTION_UP, keyCode(key));
                }
            } else if (step.equals("pause")) {
                app.pause();
            } else if (step.equals("resume")) {
                app.resume();
            } else {
                app.key(keyCode(step));
            }
            shot(app, n++, step);
        }
    }

    private static void shot(AppDriver app, int n, String step) throws Exception {
        // %03d pads the step number: step 7 is saved as 007.png.
        File f = new File(String.format("target/screens/%03d.png", n));
        app.save(f);
        System.out.println("step " + step + " -> " + f
                + (app.activity.isDestroyed() ? " (the app has ended)" : ""));
    }

    private static int keyCode(String step) {
        switch (step) {
            case "star": return KeyEvent.KEYCODE_STAR;
            case "pound": return KeyEvent.KEYCODE_POUND;
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "center": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "back": return KeyEvent.KEYCODE_BACK;
            default:
                if (step.length() == 1 && Character.isDigit(step.charAt(0))) {
                    // The digit key codes are consecutive, so "7" gives KEYCODE_0 + 7.
                    return KeyEvent.KEYCODE_0 + (step.charAt(0) - '0');
                }
                // A word that is not a known step stops the run.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
