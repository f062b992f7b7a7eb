import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorkerEffect {
    // Private attributes
    //-------------------------------------------------------------------------

    /** Reference to the current state of the board. */
    private PuzzleScreen board;

    /** The current frame index of the effect. */
    private byte frameIndex;

    // Effect type and the tile position of the effect.
    private int type;
    private byte row;
    private byte column;

    /** Sprite sheet for the effects. */
    private static Image sheet = null;

    /** The image to draw. */
    private Image image;

    /*
     * Miniature "animation engine" for the effect. These are the attributes that
     * are used for each type of effect.
     */

    // Attributes for the animation engine.
    private byte frameDuration;  // milliseconds
    private byte frameCount;
    private int frameWidth;
    private int frameHeight;

    /*
     * Animation engine private attributes. These are used for each type of
     * animation.
     */

    // The first value in this array is the time of the previous update, the second
    // the time of the current update, and the last is the time accumulated since
    // the last frame change, which is used for delaying the animation according to
    // the current effect frame's duration.
    private long[] timestamps = {0, 0, 0};

    // Private helpers.
    //-------------------------------------------------------------------------

    /**
     * Configure the drawing attributes of this effect. This method should be
     * called everytime the type of the effect changes.
     * @param type The type of the effect. Only type 0 is configured.
     */
    private void configure(final byte type) {
        // Set the attributes according to the current type.
        switch (type) {
            case 0:
                // Set the duration of each frame in millis.
                frameDuration = 100;
                // The sheet holds three frames side by side. For example a 66-pixel-wide sheet
                // gives 22-pixel frames.
                frameWidth = sheet.getWidth() / 3;
                frameHeight = sheet.getHeight();
                frameCount = 3;
                image = sheet;
                break;

            // Other types leave frameDuration at 0 and frameCount at 0. The frame then advances on
            // every call, and since frameIndex starts at 1 after the first step, it never equals 0
            // again until the byte wraps.
            default:
                // Nothing to do for the others.
                break;
        }
    }

    /**
     * Called internally from {@link #advanceFrame()} whenever the current
     * frame changes to notify the board of important frame changes.
     */
    private void notifyBoard() {
        // Act according to the current effect type.
        switch (type) {
            case 0:
                // Only at the second frame of the animation does the board
                // have to be updated.
                if (frameIndex == 1) {
                    // The refreshed tile is the one below the effect, at row + 1 in the same
                    // column.
                    board.refreshTile(column, (byte)(row + 1));
                }
                break;

            default:
                break;
        }
    }

    // Public methods
    //-------------------------------------------------------------------------

    /**
     * Creates an effect of the given type at the given tile of the board.
     */
    public WorkerEffect(PuzzleScreen board, byte initialType, byte column, byte row) {
        this.type = initialType;
        this.column = column;
        this.row = row;
        this.board = board;
        frameIndex = 0;

        // If the sprite sheet wasn't loaded yet. Load it.
        if (sheet == null) {
            // The sheet is static and shared, so only the first effect pays the loading cost. If
            // loading fails, sheet stays null and configure() throws on type 0.
            try {
                // Load sprite sheet.
                sheet = Image.createImage("/worker_fx.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Initialize the animation engine attributes according to the effect
        // type.
        configure(initialType);

        // Starting the clock here means the first advanceFrame() measures the time since
        // construction.
        timestamps[1] = System.currentTimeMillis();
    }

    /**
     * Draw the current frame of the animation.
     * @param g The graphics object to draw to.
     */
    public final void draw(final Graphics g) {
        // The clip is one frame wide, so only the current frame of the strip is visible.
        g.setClip(
            (column * 22 - 1) + 11 - frameWidth/2,
            (row * 22 + 80) - frameHeight,
            frameWidth,
            frameHeight
        );
        // The strip is shifted left by frameIndex frame widths so the wanted frame falls inside
        // the clip.
        g.drawImage(
            image,
            (column * 22 + 11 - 1) - frameIndex * frameWidth,
            (row * 22 + 80),
            Graphics.BOTTOM | Graphics.HCENTER
        );
    }

    /**
     * Advance to the next frame.
     * @return <code>true</code> If the animation has finished.
     *         <code>false</code> If the animation is still playing.
     */
    public final boolean advanceFrame() {
        // Calculate the elapsed time to determine whether enough time
        // has passed since last update for animating.
        timestamps[0] = timestamps[1]; 
        timestamps[1] = System.currentTimeMillis();
        // Elapsed time builds up across calls, so slow callers still advance by at least one frame
        // per call.
        timestamps[2] += timestamps[1] - timestamps[0];

        // Advance to the next frame if enough time has passed since
        // the last update.
        if (timestamps[2] >= frameDuration) {
            ++frameIndex;

            // Reset the accumulated time.
            timestamps[2] = 0;

            notifyBoard();

            // The effect finishes when the index reaches frameCount. For type 0 that is after
            // three steps, about 300 ms.
            return frameIndex == frameCount;
        }

        return false;
    }
}
