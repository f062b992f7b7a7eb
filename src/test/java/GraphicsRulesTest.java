/*
 * Checks the MIDP drawing and key rules the game relies on, running the lcdui layer under
 * Robolectric with native graphics. Most tests draw into fresh mutable images and read the result
 * back pixel by pixel through the pixel helper, which reads the Android bitmap behind each MIDP
 * image. The rotation and RGB tests read the bitmaps of ImageImpl objects directly. The last test
 * first starts the app, so that the worker effect can load its sheet from the app's assets.
 */
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import com.sylelin.dorbezo.impl.ImageImpl;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;

/** The MIDP rules the game's keys and drawing rest on: game actions, image anchors, the clip, how images are made; the worker's effect. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsRulesTest {

    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;

    @Test
    public void gameActionsOfTheCodesCanvasImplSends() {
        Canvas c = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Negative codes are the arrow keys and fire, and the digits 2, 8, 4, 6 and 5 map to the
        // same actions. The other digits, star, pound and the soft keys -6 and -7 have no game
        // action and give 0.
        int[][] actions = {
            {-1, Canvas.UP}, {-2, Canvas.DOWN}, {-3, Canvas.LEFT}, {-4, Canvas.RIGHT}, {-5, Canvas.FIRE},
            {'2', Canvas.UP}, {'8', Canvas.DOWN}, {'4', Canvas.LEFT}, {'6', Canvas.RIGHT}, {'5', Canvas.FIRE},
            {'0', 0}, {'1', 0}, {'*', 0}, {'#', 0}, {-6, 0}, {-7, 0},
        };
        for (int[] a : actions) {
            assertEquals("key " + a[0], a[1], c.getGameAction(a[0]));
        }
        // -8 is outside every code listed above, and getGameAction rejects it rather than
        // returning 0.
        assertThrows(IllegalArgumentException.class, () -> c.getGameAction(-8));
    }

    @Test
    public void drawImageMovesTheImageByItsAnchor() {
        Image red = Image.createImage(4, 6);
        Graphics rg = red.getGraphics();
        rg.setColor(255, 0, 0);
        rg.fillRect(0, 0, 4, 6);
        // {anchor, left, top} for an image drawn at 20,20
        int[][] cases = {
            {0, 20, 20},
            {Graphics.HCENTER | Graphics.VCENTER, 18, 17},
            {Graphics.RIGHT | Graphics.BOTTOM, 16, 14},
        };
        // For the 4x6 image at 20,20: centred gives left 20-4/2 = 18 and top 20-6/2 = 17, and
        // right-bottom gives 20-4 = 16 and 20-6 = 14. The asserts check both corners inside the
        // image and the four pixels just past its edges.
        for (int[] c : cases) {
            Image target = Image.createImage(40, 40);
            target.getGraphics().drawImage(red, 20, 20, c[0]);
            String where = "anchor " + c[0];
            assertEquals(where, RED, pixel(target, c[1], c[2]));
            assertEquals(where, RED, pixel(target, c[1] + 3, c[2] + 5));
            assertNotEquals(where, RED, pixel(target, c[1] - 1, c[2]));
            assertNotEquals(where, RED, pixel(target, c[1], c[2] - 1));
            assertNotEquals(where, RED, pixel(target, c[1] + 4, c[2] + 5));
            assertNotEquals(where, RED, pixel(target, c[1] + 3, c[2] + 6));
        }
    }

    @Test
    public void setClipReplacesTheClip() {
        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        g.setColor(255, 0, 0);
        g.setClip(0, 0, 10, 10);
        // The second clip does not overlap the first, so an intersected clip would draw nothing;
        // red at 25,25 shows that the first clip was dropped.
        g.setClip(20, 20, 10, 10);
        g.fillRect(0, 0, 40, 40);
        assertEquals("the second clip, outside the first, still draws", RED, pixel(target, 25, 25));
        assertNotEquals(RED, pixel(target, 5, 5));
        assertNotEquals(RED, pixel(target, 19, 25));
        assertNotEquals(RED, pixel(target, 30, 25));
    }

    /** MIDP's transformed region: the area x,y,w,h of the source, turned; 90 degrees gives h by w. */
    @Test
    public void rotatedRegionIsThatAreaTurned() {
        Image source = Image.createImage(6, 4);
        Graphics g = source.getGraphics();
        g.setColor(0, 255, 0);
        g.fillRect(2, 1, 3, 2);
        g.setColor(255, 0, 0);
        g.fillRect(2, 2, 1, 1); // the area's bottom left corner
        // The 3x2 area starting at 2,1, turned by transform 5, must come out 2 wide and 3 high.
        // Its red pixel at 2,2 is local 0,1 in the area.
        ImageImpl turned = ImageImpl.createImage(source.getImpl(), 2, 1, 3, 2, 5); // Sprite.TRANS_ROT90
        assertEquals(2, turned.getWidth());
        assertEquals(3, turned.getHeight());
        assertEquals("the bottom left turns to the top left", RED, turned.getBitmap().getPixel(0, 0));
        assertEquals(GREEN, turned.getBitmap().getPixel(1, 0));
        assertEquals(GREEN, turned.getBitmap().getPixel(0, 2));
        assertEquals(GREEN, turned.getBitmap().getPixel(1, 2));
    }

    @Test
    public void rgbImageWithoutAlphaIsOpaque() {
        // The pixel's alpha byte is 0, but with processAlpha false it must still read back as
        // fully opaque red.
        ImageImpl img = ImageImpl.createRGBImage(new int[] {0x00FF0000}, 1, 1, false);
        assertEquals(RED, img.getBitmap().getPixel(0, 0));
    }

    @Test
    public void missingImageIsAnIOException() {
        assertThrows(IOException.class, () -> Image.createImage("/no-such-image.png"));
    }

    @Test
    public void workerEffectDrawsItsFrameAlikeOnEveryRow() {
        AppDriver.start(true); // the effect's sheet is an asset of the app
        Image[] rows = new Image[2];
        for (int i = 0; i < 2; i++) {
            rows[i] = Image.createImage(240, 320);
            // The two effects differ only in their last argument, 0 or 5, and the test expects the
            // second picture to be the first moved down by 5 × 22 = 110 pixels.
            new WorkerEffect(null, (byte) 0, (byte) 4, (byte) (5 * i)).draw(rows[i].getGraphics());
        }
        int drawn = 0;
        for (int y = 40; y < 80; y++) {
            for (int x = 80; x < 120; x++) {
                assertEquals(x + "," + y, pixel(rows[0], x, y), pixel(rows[1], x, y + 5 * 22));
                // Pixels that differ from the corner at 0,0, taken as the background, are counted,
                // so the test cannot pass on two blank images.
                if (pixel(rows[0], x, y) != pixel(rows[0], 0, 0)) drawn++;
            }
        }
        assertTrue(drawn > 0);
    }

    private static int pixel(Image img, int x, int y) {
        return img.getImpl().getBitmap().getPixel(x, y);
    }
}
