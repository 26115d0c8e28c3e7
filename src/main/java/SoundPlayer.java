import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sounds through javax.microedition.media, at most one at a time. A sound
 * resource is kept as its WAV bytes and each play makes a new Player from them, because a player
 * may not be started again once it has stopped. currentId is the resource id of the sound
 * playing, or -1.
 */
public final class SoundPlayer implements PlayerListener {
    public int currentId = -1;
    private Player current;
    private boolean looping;
    private int pausedId = -1;
    /** The last player that reported the end of its media; written by the media thread. */
    private volatile Player ended;

    public SoundPlayer() {
    }

    /** Reads a WAV sound of size bytes; the bytes are what the resource cache keeps. */
    public Object loadSound(InputStream stream, int size) {
        byte[] data = new byte[size];
        try {
            new DataInputStream(stream).readFully(data);
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    /** Stops the sound playing and plays resource id from its start, looped when loop is set. */
    public void play(int id, boolean loop) {
        stop();
        byte[] data = (byte[]) ((GameBase) RollIt.screen).getResource(id);
        this.ended = null;
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.addPlayerListener(this);
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            this.current = player;
        } catch (Exception e) {
            // No player could be made or started (for example a machine without an audio line).
            return;
        }
        this.currentId = id;
        this.looping = loop;
    }

    public void stop() {
        if (this.current != null) {
            this.current.close();
        }
        this.current = null;
        this.currentId = -1;
        this.pausedId = -1;
    }

    /** Stops the sound playing and remembers it, so that resume plays it again. */
    public void pause() {
        if (this.current != null) {
            int id = this.currentId;
            stop();
            this.pausedId = id;
        }
    }

    public void resume() {
        if (this.pausedId != -1) {
            play(this.pausedId, this.looping);
        }
    }

    public void release() {
        stop();
    }

    /** Once per frame: a sound that is not looped and has reached its end is no longer playing. */
    public void tick() {
        if (this.current != null && !this.looping && this.ended == this.current) {
            stop();
        }
    }

    public boolean isPlaying() {
        return this.current != null;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            this.ended = player;
        }
    }
}
