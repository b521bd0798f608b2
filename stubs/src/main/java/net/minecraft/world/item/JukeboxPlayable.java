// Stand-in for Minecraft's JukeboxPlayable: the item data component naming the song a music disc plays.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public record JukeboxPlayable(ResourceKey<JukeboxSong> song, boolean showInTooltip) {}
