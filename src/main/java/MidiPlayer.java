import com.dorbezo.dorbezo.DorbeZo;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements javax.microedition.media.PlayerListener {
    // Private attributes
    //-------------------------------------------------------------------------

    /** Input stream from to read of the MIDI file. */
    private InputStream stream;

    /** Internal player instance. */
    private Player player;

    /** The volume control of the player. */
    private VolumeControl volumeControl;

    /** The currently played resource. */
    private String currentResource = null;

    /** Remember how many times the resource was set to loop; END_OF_MEDIA counts it down. */
    private int loopCount = 0;

    /** Check whether the player was paused, or not. */
    private boolean paused = false;

    /** Resume playing the paused playback at this point at resume time. */
    private long mediaTime = 0;

    // Private helpers
    //-------------------------------------------------------------------------

    /**
     * This method opens the specified resource and keeps the resource open
     * until it is explicitly closed.
     * @param resource The resource to open and realize a player for.
     * @param loopTimes The number of times to loop the resource.
     * @return <code>true</code> If the resource was opened successfully,
     *         <code>false</code> otherwise.
     */
    private boolean open(final String resource, final int loopTimes) {
       // If this fails, reset() clears every field and false is returned, so callers must not
       // assume the player is non-null afterwards.
       try {
           stream = DorbeZo.getResourceAsStream(getClass(), resource);

           player = Manager.createPlayer(stream, "audio/midi");
           player.addPlayerListener(this);
           player.realize();
           player.prefetch();
           // Under MIDP a loop count of -1 means play forever. The value is kept in loopCount so
           // the end-of-media handler can tell.
           player.setLoopCount(loopTimes);

           volumeControl = (VolumeControl)player.getControl("VolumeControl");
           if (volumeControl != null) {
               // The level runs from 0 to 100, so every opened resource starts at full volume.
               volumeControl.setLevel(100);
           }

        } catch (MediaException e) {
            // Nothing to do, probably a non supported media type.
            e.printStackTrace();

            // Close a player that was created, then reset the internal player and other members.
            if (player != null) player.close();
            reset();
            return false;
        } catch (IOException e) {
            // A serious error occured reading the input stream.
            e.printStackTrace();

            // Close a player that was created, then reset the internal player and other members.
            if (player != null) player.close();
            reset();
            return false;
        }
        // Save the information.
        currentResource = resource;
        loopCount       = loopTimes;
        
        return true;
    }

    /**
     * Reset the attributes to their default state and call garbage collection.
     */
    private void reset() {
        player           = null;
        volumeControl    = null;
        stream           = null;
        currentResource  = null;
        loopCount        = 0;
        paused           = false;
        mediaTime        = 0;

        // The references are dropped first so the collector can reclaim the old player and stream.
        System.gc();
    }

    /**
     * Starts the player if it is not closed.
     */
    private void startPlayer() {
        try {
            if (player != null && player.getState() != Player.CLOSED) {
                player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    // Public methods.
    //-------------------------------------------------------------------------

    /**
     * Stop the player by releasing all the system resources it might have
     * opened, and release the resource aswell.
     */
    public final void stop() {
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                // stop() may return before the state leaves STARTED, so this busy-waits until it
                // does before deallocating.
                player.stop();
                while (player.getState() == Player.STARTED) Thread.yield();
                player.deallocate();

                player.close();

                paused = false;
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Members are reset even when stopping or closing throws, so the object never keeps a
            // half-closed player.
            reset();
        }
    }

    /**
     * Play the resource, the number of times indicated. <i>resource</i>.
     * If the resource is the same as the one that is currently
     * opened/executing this method allows to have control over the "loop
     * forever" variant.
     * @param resource The resource from which the data stream should be read.
     * @param loopTimes The number of times to loop the resource.
     */
    public final void play(final String resource, final int loopTimes) {
        if (resource == null) {
            // Is the player running?
            if (player != null) {
                // Stop it.
                stop();
            }
        } else {
            // Check if the player was not created yet.
            if (player == null) {
                // Create a new player instance for the specified resource.
                open(resource, loopTimes);

                // Wait until the player is prefetched before playing back; none is left if the
                // resource failed to open.
                while (player != null && player.getState() != Player.PREFETCHED) Thread.yield();

                // Play the resource.
                startPlayer();
            } else {
                // If the player was closed, reset its members.
                if (player.getState() == Player.CLOSED) {
                    // Reset clears currentResource, so the comparison below fails and the resource
                    // is reopened.
                    reset();
                }

                // If the resource is equal to the currently loaded one, adjust
                // the loop count.
                if (resource.equals(currentResource)) {
                    // Check whether this is the "loop forever" case.
                    if (loopCount == -1 && loopCount != loopTimes) {
                        // Remember the new value. A started player takes no new loop count, so a
                        // playing one is paused for it and started again below.
                        loopCount = loopTimes;
                        if (player.getState() == Player.STARTED) pause();
                        player.setLoopCount(loopTimes);
                    }
                    if (paused) {
                        try {
                            player.start();
                            // The start comes before the seek, so playback resumes at the saved
                            // position rather than at the beginning.
                            player.setMediaTime(mediaTime);

                            paused = false;
                        } catch (MediaException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Stop the previously running player.
                    if (player != null) {
                        player.close();
                        reset();
                    }
                    // Open and play the new resource
                    open(resource, loopTimes);
                    startPlayer();
                }
            }
        }
    }

    /**
     * Stops playing the resource temporarily and continue at the last known
     * position as soon as {@see #resume()} is called.
     */
    public final void pause() {
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                // The position is captured before stopping so that resume() can seek back to it.
                mediaTime = player.getMediaTime();

                player.stop();
                while (player.getState() == Player.STARTED) Thread.yield();
                // Deallocating frees the resources while paused, and the player drops back to
                // REALIZED.
                player.deallocate();

                paused = true;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start the media playback from the position at which the player was
     * paused, if a player was created previously.
     */
    public final void resume() {
        // A player that is paused but was later stopped is null after reset, so nothing happens.
        if (paused && player != null) {
            try {
                player.start();
                // The order matches the one in play(), with start first and then the seek to the
                // saved media time.
                player.setMediaTime(mediaTime);

                mediaTime = 0;
                paused = false;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check whether the midi player is paused.
     * @return <code>true</code> The player is in paused state.
     *         <code>false</code> The player is not paused.
     */
    public final boolean isPaused() {
        return paused;
    }

    // Implements PlayerListener.
    //-------------------------------------------------------------------------

    @Override
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // This compares references against the library constant, so an equal but distinct event
        // string is ignored.
        if (event == PlayerListener.END_OF_MEDIA) {
            // Check if the number of loops is 'forever'.
            if (loopCount < 0) {
                // Rewind the player.
                mediaTime = 0;
                try {
                    // This uses the listener parameter, which shadows the field. The player that
                    // sent the event is the one rewound.
                    player.setMediaTime(mediaTime);
                } catch (Exception e) {
                    // A failed rewind is ignored.
                }
            } else if (--loopCount == 0) {
                // END_OF_MEDIA comes after each pass; close the player after the last one.
                player.close();
            }
        }
    }
}
