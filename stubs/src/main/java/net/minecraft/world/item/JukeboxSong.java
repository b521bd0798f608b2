// Stand-in for Minecraft's JukeboxSong: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
    public int lengthInTicks() { return (int) (lengthInSeconds * 20f); }
    /** The song of the stack's jukebox component, looked up in the registries; empty for an item that plays none. */
    public static Optional<Holder<JukeboxSong>> fromStack(HolderLookup.Provider registries, ItemStack stack) {
        JukeboxPlayable playable = stack.get(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE);
        return playable == null ? Optional.empty() : registries.holder(playable.song()).map(h -> h);
    }
}
