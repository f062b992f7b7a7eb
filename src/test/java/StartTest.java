/*
 * Starts the app and checks that the descriptor's first MIDlet class is GameMidlet, that its
 * canvas becomes current with focus and is painted, and that the MIDlet's thread reaches the title
 * screen.
 */
import com.sylelin.dorbezo.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidpTestRunner.class)
public class StartTest {

    @Test
    public void mainRunsTheMidletOfTheDescriptorOnCanvasImpl() {
        AppDriver app = AppDriver.start(true);
        assertEquals("GameMidlet", Device.getInstance().getMidletApp().getMidletClasses()[0]);
        app.waitFor("the MIDlet's canvas to be current", () -> app.canvas() != null, 5000);
        assertTrue(Device.getInstance().getUI().canvasImpl.hasFocus());
        app.screen();
        assertNotNull("CanvasImpl paints the current canvas", app.canvas().graphics);
        assertEquals("1.0.0", GameMidlet.version);
        app.waitFor("the MIDlet's thread to reach the intro", () -> app.canvas().titleScreen != null, 5000);
    }
}
