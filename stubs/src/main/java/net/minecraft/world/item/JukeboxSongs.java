// Stand-in for Minecraft's JukeboxSongs: the vanilla songs, registered in the jukebox song registry when this class loads.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public interface JukeboxSongs {
    ResourceKey<JukeboxSong> THIRTEEN = song("13", 178, 1);
    ResourceKey<JukeboxSong> CAT = song("cat", 185, 2);
    ResourceKey<JukeboxSong> BLOCKS = song("blocks", 345, 3);
    ResourceKey<JukeboxSong> CHIRP = song("chirp", 185, 4);
    ResourceKey<JukeboxSong> FAR = song("far", 174, 5);
    ResourceKey<JukeboxSong> MALL = song("mall", 197, 6);
    ResourceKey<JukeboxSong> MELLOHI = song("mellohi", 96, 7);
    ResourceKey<JukeboxSong> STAL = song("stal", 150, 8);
    ResourceKey<JukeboxSong> STRAD = song("strad", 188, 9);
    ResourceKey<JukeboxSong> WARD = song("ward", 251, 10);
    ResourceKey<JukeboxSong> ELEVEN = song("11", 71, 11);
    ResourceKey<JukeboxSong> WAIT = song("wait", 238, 12);
    ResourceKey<JukeboxSong> PIGSTEP = song("pigstep", 149, 13);
    ResourceKey<JukeboxSong> OTHERSIDE = song("otherside", 195, 14);
    ResourceKey<JukeboxSong> FIVE = song("5", 178, 15);
    ResourceKey<JukeboxSong> RELIC = song("relic", 218, 14);
    ResourceKey<JukeboxSong> PRECIPICE = song("precipice", 299, 13);
    ResourceKey<JukeboxSong> CREATOR = song("creator", 176, 12);
    ResourceKey<JukeboxSong> CREATOR_MUSIC_BOX = song("creator_music_box", 73, 11);

    /**
     * Vanilla only declares these keys and fills the data-driven registry from a separate
     * bootstrap step, using its registered music disc sound events rather than the unregistered
     * direct holders built below.
     */
    private static ResourceKey<JukeboxSong> song(String name, float seconds, int comparatorOutput) {
        ResourceKey<JukeboxSong> key = ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.withDefaultNamespace(name));
        Registry<JukeboxSong> registry = BuiltInRegistries.find(Registries.JUKEBOX_SONG).orElseThrow();
        Holder<SoundEvent> sound = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music_disc." + name)));
        Registry.register(registry, key, new JukeboxSong(sound, Component.translatable("jukebox_song.minecraft." + name), seconds, comparatorOutput));
        return key;
    }
}
