// Stand-in for Minecraft's MusicManager: whether music is playing; no audio.
package net.minecraft.client.sounds;

public class MusicManager {
    public boolean playing;
    public void stopPlaying() { playing = false; }
}
