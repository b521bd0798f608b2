// Stand-in for Tensura's TensuraRaceTags: race tag keys.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraRaceTags {
    private static TagKey<ManasRace> tag(String name) { return TagKey.create(RaceAPI.getRaceRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    public static final TagKey<ManasRace> DIVINE = tag("divine");
    public static final TagKey<ManasRace> SPIRITUAL = tag("spiritual");
    public static final TagKey<ManasRace> DAEMON = tag("daemon");

    private TensuraRaceTags() {}
}
