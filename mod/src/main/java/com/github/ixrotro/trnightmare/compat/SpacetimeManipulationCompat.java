/*
 * Keeps a shared, synchronized list of ultimate skill ids parsed from the spacetime domination
 * config, and answers whether an entity knows any of them. At mod common setup, the handler defers
 * syncFromConfig as setup work, and that method clears the list and refills it.
 * isLearnabilityConfigured and hasRequiredUltimate only read that list, so until the sync runs
 * they see it empty and report false.
 */
package com.github.ixrotro.trnightmare.compat;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Resolves the {@code trnightmare:spacetime_domination} compatible ultimate list from
 * {@link NightmareExtraSkillConfig} at {@link FMLCommonSetupEvent}
 * and provides hasRequiredUltimate() (any ultimate in {@link #REQUIRED_ULTIMATE_IDS}).
 * An empty REQUIRED_ULTIMATE_IDS list disables learnability.
 */
@EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
public final class SpacetimeManipulationCompat {
    public static final ResourceLocation SPACETIME_MANIPULATION_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "spacetime_manipulation");

    public static final ResourceLocation SPACETIME_DOMINATION_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "spacetime_domination");

    /** Synced from config at {@link FMLCommonSetupEvent}. Empty disables learnability. */
    public static final List<ResourceLocation> REQUIRED_ULTIMATE_IDS =
            Collections.synchronizedList(new ArrayList<>());

    private SpacetimeManipulationCompat() {
    }

    /** Re-reads {@link NightmareExtraSkillConfig} into {@link #REQUIRED_ULTIMATE_IDS}. */
    public static void syncFromConfig() {
        // Clearing first makes a repeated sync replace the ids rather than append to them, and
        // leaves the list empty when the config or its section is missing.
        REQUIRED_ULTIMATE_IDS.clear();

        NightmareExtraSkillConfig root =
                ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        if (root == null || root.SpacetimeDomination == null) {
            return;
        }

        for (String rawId : root.SpacetimeDomination.compatibleUltimateSkillIds) {
            // Null and blank entries are skipped, and the rest are trimmed, so " minecraft:foo "
            // parses as minecraft:foo.
            if (rawId == null || rawId.isBlank()) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(rawId.trim());
            // tryParse returns null for text that is not a valid resource location, and such
            // entries are dropped without error.
            if (id != null) {
                REQUIRED_ULTIMATE_IDS.add(id);
            }
        }
    }

    public static boolean isLearnabilityConfigured() {
        return !REQUIRED_ULTIMATE_IDS.isEmpty();
    }

    /** True when {@code living} knows at least one ultimate in {@link #REQUIRED_ULTIMATE_IDS}. */
    public static boolean hasRequiredUltimate(LivingEntity living) {
        // Returns on the first id the entity has. With an empty list the loop never runs and the
        // result is false, so no entity qualifies.
        for (ResourceLocation requiredId : REQUIRED_ULTIMATE_IDS) {
            if (SkillAPI.getSkillsFrom(living).getSkill(requiredId).isPresent()) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the sync as deferred setup work rather than directly on the event's
        // thread.
        event.enqueueWork(SpacetimeManipulationCompat::syncFromConfig);
    }
}
