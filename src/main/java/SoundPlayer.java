import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the background music (/s/*.mid) through MMAPI. Any failure to create or start a player
 * is printed and ignored, so the game goes on without music; a track that failed is not retried
 * until another one is set.
 */
public final class SoundPlayer {
    /**
     * The sound setting. While it is false playLoop starts nothing and stops a playing track.
     */
    public boolean enabled;
    private Player player;
    private String resource;
    private boolean failed;

    /**
     * Selects the track. Setting the track that is already selected keeps it playing; another one
     * stops the current track and is started by the next playLoop.
     */
    public final void setResource(String path) {
        // Compares by value and handles null, so setting the same path again neither restarts the
        // track nor clears a failure.
        if (path == null ? this.resource == null : path.equals(this.resource)) {
            return;
        }

        this.stopPlayer();
        this.resource = path;
        this.failed = false;
    }

    /**
     * Called every frame: starts the selected track, looping count times (-1 forever), when
     * sound is enabled and the track is not already playing.
     */
    public final void playLoop(int count) {
        if (!this.enabled) {
            if (this.player != null) {
                this.stopPlayer();
            }
            return;
        }

        // A failed track is not retried every frame; only setResource clears the flag.
        if (this.resource == null || this.failed) {
            return;
        }

        try {
            // A started player is left alone, so calling this every frame does not restart the
            // track.
            if (this.player != null && this.player.getState() == Player.STARTED) {
                return;
            }

            if (this.player == null) {
                InputStream in = this.getClass().getResourceAsStream(this.resource);
                if (in == null) {
                    throw new IllegalArgumentException("no resource " + this.resource);
                }
                this.player = Manager.createPlayer(in, "audio/midi");
                this.player.realize();
                this.player.prefetch();
            }

            // A count of 0 keeps the player's current loop count, since MMAPI rejects
            // setLoopCount(0) with IllegalArgumentException.
            if (count != 0) {
                this.player.setLoopCount(count);
            }
            this.player.start();
        } catch (Throwable t) {
            t.printStackTrace();
            this.failed = true;
            this.stopPlayer();
        }
    }

    /**
     * Stops and closes the current player; the selected track starts over on the next playLoop.
     */
    public final void stopPlayer() {
        if (this.player != null) {
            Player p = this.player;
            // The field is cleared before stop and close, so a failing stop or close still leaves
            // no player behind.
            this.player = null;
            try {
                p.stop();
            } catch (Throwable t) {
            }
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }
}
