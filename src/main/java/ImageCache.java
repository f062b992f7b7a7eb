/*
 * Keeps one lazily loaded Image per resource path, indexed by its position in paths, with a
 * reference count per slot. Callers add references, then loadImages or reloadImages create the
 * referenced images that are still missing, and reloadImages first drops unreferenced ones. The
 * class also resets the screen clip and draws sub-images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

    /**
     * Array positions are the image ids callers pass, so inserting or reordering entries shifts
     * every caller's index.
     */
    private static final String[] paths = {
        "/logoIP4U_loading.png", "/logo_loading_en.png", "/logo_loading_fr.png",
        "/logo_loading_es.png",  "/logo_loading_it.png", "/logo_loading_po.png",
        "/logo_loading_de.png",  "/loading_en.png",      "/loading_fr.png",
        "/loading_es.png",       "/loading_it.png",      "/loading_po.png",
        "/loading_de.png",       "/background1.png",     "/background2.png",
        "/background3.png",      "/tileset1.png",         "/tileset2.png",
        "/tileset3.png",         "/barremenu.png",        "/curseurs.png",
        "/window.png",           "/logo_icefever.png",    "/lose_win.png",
        "/isles.png",            "/flags.png",            "/flag.png",      "/flag_a.png",
        "/inukleft.png",         "/inukright.png",        "/penguin_alien.png",    "/penguin_basic.png",
        "/penguin_bigger.png",   "/penguin_bridger.png",  "/penguin_clown.png",    "/penguin_king.png",
        "/penguin_worker.png",   "/penguins_brothers.png","/worker_fx.png",        "/penguin_alien_a.png",
        "/penguin_basic_a.png",  "/penguin_bridger_a.png","/penguin_clown_a.png",  "/penguin_king_a.png",
        "/end.png",              "/font_medium.png",      "/cinematic/ice26.png",  "/star.png"
    };

    public static Image[] images   = new Image[paths.length];
    /**
     * 0 means unwanted, a positive value counts holders, and -1 marks a failed load; add and
     * release leave -1 in place, so that slot is never retried and stays null.
     */
    private static int[]  refCounts = new int[paths.length];

    /**
     * setScreenClip skips its reset while this is true, and drawImageClipped sets it only for its
     * own duration.
     */
    public static boolean clipping = false;

    /**
     * Only referenced slots that are still null are loaded; nothing is dropped here, so callers
     * must null-check slots whose load failed.
     */
    public static void loadImages() {
        for (int i = 0; i < images.length; i++) {
            if (refCounts[i] > 0 && images[i] == null) {
                try {
                    images[i] = Image.createImage(paths[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    refCounts[i] = -1;
                }
            }
        }
    }

    public static void addImageRef(int index) {
        if (refCounts[index] != -1) refCounts[index]++;
    }

    public static void setScreenClip(Graphics g) {
        if (!clipping) g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the w by h region at (sx, sy) of img by clipping to the destination and shifting the
     * image back. With sx 32 and dx 100, the image origin goes to x 68, so its column 32 lands at
     * x 100. The clip stays narrowed until setScreenClip resets it.
     */
    public static void drawImageClipped(Graphics g, Image img, int sx, int sy,
                                        int w, int h, int dx, int dy, int anchor) {
        clipping = true;
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, anchor);
        clipping = false;
    }

    public static void reloadImages() {
        for (int i = 0; i < images.length; i++) {
            // Unreferenced images are dropped and collected before loading, so the freed memory is
            // available for the new ones.
            if (refCounts[i] == 0 && images[i] != null) images[i] = null;
        }
        System.gc();
        for (int i = 0; i < images.length; i++) {
            if (refCounts[i] > 0 && images[i] == null) {
                try {
                    images[i] = Image.createImage(paths[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    refCounts[i] = -1;
                }
            }
        }
    }

    /**
     * Lowering a count never frees the image; only reloadImages drops slots that reach 0.
     */
    public static void releaseImageRef(int index) {
        if (refCounts[index] > 0) refCounts[index]--;
    }

    public static void unloadImages() {
        // Counts are kept, so a later loadImages reloads every referenced image.
        for (int i = 0; i < images.length; i++) images[i] = null;
        System.gc();
    }
}
