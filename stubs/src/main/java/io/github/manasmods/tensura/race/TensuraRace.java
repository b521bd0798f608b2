// Stand-in for Tensura's TensuraRace: a ManasCore race with Tensura's shared config and modifier id.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.config.race.RaceConfig;
import net.minecraft.resources.ResourceLocation;

public abstract class TensuraRace extends ManasRace {
    public static final ResourceLocation DEFAULT_RACE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race");
    public static final RaceConfig BASE_CONFIG = ConfigRegistry.getConfig(RaceConfig.class);

    protected TensuraRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
