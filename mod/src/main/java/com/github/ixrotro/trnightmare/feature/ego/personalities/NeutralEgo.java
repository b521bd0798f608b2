/*
 * Gives the Neutral personality its behaviour. Sleeping grants Admiration and satisfies REST. Each
 * tick records the current biome's id in a string list kept in the ego tag, and each newly seen
 * biome after the first satisfies WANDER.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class NeutralEgo extends Ego {

    public static final NightmarePersonalityConfig.Neutral CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Neutral;
    /**
     * Holds a list of the biome ids seen so far, with no duplicates.
     */
    private static final String TAG_BIOMES = "egoVisitedBiomes";

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() { return CONFIG; }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        // super.onSleep is not called, so the base sleep behaviour does not run for this
        // personality.
        egoInstance.gainAdmiration(user);
        EgoDesires.satisfy(egoInstance, user, EgoDesires.REST);
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        trackNewBiome(egoInstance, user);
    }

    public static void trackNewBiome(EgoInstance egoInstance, LivingEntity user) {
        String biomeId = user.level().getBiome(user.blockPosition())
                .unwrapKey()
                .map(ResourceKey::location)
                .map(ResourceLocation::toString)
                .orElse("");

        // A biome with no registry key gives an empty id and is skipped without being recorded.
        if (biomeId.isEmpty()) return;

        // 8 is the NBT string type id. getList returns an empty list when the key is missing or
        // has another type, which is why the list is put back below.
        ListTag visited = egoInstance.getOrCreateTag().getList(TAG_BIOMES, 8); // ListTag of StringTag

        // A linear search; the list grows by one entry for each distinct biome.
        for (Tag tag : visited) {
            if (biomeId.equals(tag.getAsString())) return;
        }

        visited.add(StringTag.valueOf(biomeId));
        egoInstance.getOrCreateTag().put(TAG_BIOMES, visited);
        egoInstance.markDirty();

        // The first biome is recorded without credit. For example, spawning in plains gives size 1
        // and nothing; then entering a forest gives size 2 and satisfies WANDER.
        if (visited.size() > 1) EgoDesires.satisfy(egoInstance, user, EgoDesires.WANDER);
    }
}
