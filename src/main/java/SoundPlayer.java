/*
 * Plays one looping MIDI track at a time through MMAPI. play loads a resource only when it differs
 * from currentUrl, and closes the previous player first. stop closes the player and clears
 * currentUrl, so the same resource is loaded afresh next time. The volume level comes from
 * GameCanvas.settings[3], scaled by 25 onto the 0 to 100 range of VolumeControl.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Plays MIDI resources in a loop using MMAPI.
 */
public final class SoundPlayer {

    int volume;

    private VolumeControl volumeControl;

    Player player = null;

    String currentUrl = null; //stores the current track url

    /**
     * Counts how many times stop has closed a live player.
     */
    private int stopCount;

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
            currentUrl = null;
            stopCount++;
        }
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            this.volume = GameCanvas.settings[3];
            // The level is settings[3] times 25, so a setting of 4 gives 100 and a setting of 2
            // gives 50.
            volumeControl.setLevel(this.volume * (100 / 4));
        }
    }

    /** Loads the resource unless it is already playing and loops it;
     * a volume of zero stops the player instead.
     */
    final void play(String resource) {
        try {
            // Comparing with currentUrl keeps a track that is already playing from restarting when
            // play is called again with the same resource.
            if (currentUrl == null || !currentUrl.equals(resource)) {

                this.stop();
                currentUrl = resource;

                InputStream is = this.getClass().getResourceAsStream(resource);
                player = Manager.createPlayer(is, "audio/midi");
                if (player != null && player.getState() != Player.CLOSED) {
                    player.realize();
                    player.prefetch();
                }
                if (player != null) {
                    volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    this.volume = GameCanvas.settings[3];
                    volumeControl.setLevel(volume * (100 / 4));
                }
                // With a volume setting of 0 the new player is closed right away and currentUrl is
                // cleared, so a later play of the same resource loads it again.
                if (volume > 0) {
                    try {
                        // The loop starts only once prefetch has succeeded.
                        if (player != null && player.getState() == Player.PREFETCHED) {
                            player.setLoopCount(-1);
                            player.start();
                        }
                    } catch (Exception e) { }
                } else {
                    this.stop();
                }
                is.close(); 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
