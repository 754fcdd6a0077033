/*
 * Holds one MIDP Player created and realized from a resource, starts it only when the global
 * GameCanvas.soundOn is set, and rewinds it on stop so each play starts from the beginning.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;

    public SoundPlayer(final String music, final String type) {
        this.player = createPlayer(music, type);
    }

    /**
     * Media and I/O failures are swallowed and leave the player null; play then tries the fixed
     * background track instead.
     */
    private Player createPlayer(final String path, final String type) {
        Player playerNew = null;
        try {
            InputStream stream = this.getClass().getResourceAsStream(path);
            playerNew = Manager.createPlayer(stream, type);
            playerNew.realize();
        } catch (MediaException ex) {
        } catch (IOException ex2) {}
        return playerNew;
    }

    public final void play(final boolean loop) {
        if (this.player == null) {
            this.player = createPlayer("/Image/sound/bgsound.mid", "audio/midi");
        }
        // A player already in STARTED is not restarted, so repeated calls do not rewind a running
        // track.
        if (GameCanvas.soundOn && this.player != null && this.player.getState() != Player.STARTED) {
            try {
                if (loop) {
                    // -1 loops forever; a call with loop false leaves any loop count set earlier
                    // unchanged.
                    this.player.setLoopCount(-1);
                }
                this.player.start();
            } catch (MediaException ex) {}
        }
    }

    public final void stop() {
        // A player still only REALIZED has never been started, so there is nothing to stop;
        // rewinding to time 0 makes the next start play from the beginning.
        if (this.player != null && this.player.getState() != Player.REALIZED) {
            try {
                this.player.stop();
                this.player.setMediaTime(0L);
            } catch (MediaException ex) {}
        }
    }

    public final void setVolume(final int vol) {
        if (this.player == null) {
            return;
        }
        // VolumeControl levels run from 0 (silent) to 100.
        final VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
        vc.setLevel(vol);
    }
}
