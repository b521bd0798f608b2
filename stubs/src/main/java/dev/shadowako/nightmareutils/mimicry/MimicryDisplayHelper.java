// Stand-in for nightmareutils' MimicryDisplayHelper: the race id a player shows.
package dev.shadowako.nightmareutils.mimicry;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class MimicryDisplayHelper {
    private MimicryDisplayHelper() {}

    public static ResourceLocation resolveDisplayedRaceId(Player player) {
        return player == null ? null : RaceAPI.getRaceFrom(player).getRace().map(ManasRaceInstance::getRaceId).orElse(null);
    }
}
