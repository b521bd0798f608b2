// Stand-in for Minecraft's SoundManager: keeps the sounds playing (ticking tickable ones); no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    /**
     * Only records the sound: no audio plays, and sounds that are not tickable stay listed until
     * stopped, unlike Minecraft.
     */
    public void play(SoundInstance s) { playing.add(s); }
    public boolean isActive(SoundInstance s) { return playing.contains(s); }
    public void stop(SoundInstance s) { playing.remove(s); }
    public void stop(ResourceLocation id, SoundSource source) { playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource())); }
    public void stop() { playing.clear(); }
    public List<SoundInstance> playing() { return playing; }
    /** The host calls this each client tick. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(playing)) if (s instanceof TickableSoundInstance t) { t.tick(); if (t.isStopped()) playing.remove(s); }
    }
}
