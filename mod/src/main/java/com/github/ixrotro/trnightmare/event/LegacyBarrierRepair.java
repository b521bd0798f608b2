/*
 * Runs a one-time repair when a server player logs in. It removes leftover barrier, space-boost
 * and movement-speed modifiers and resets a barrier base stuck on a configured value. A version
 * number stored in the mod's persistent-data attachment limits the repair to once per player per
 * version.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Removes leftover barrier, space-boost and movement-speed modifiers from a player once, on
 * login, and resets a barrier base that was left on a configured barrier value.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LegacyBarrierRepair {

    /**
     * Key in the persistent-data compound. getInt reads 0 when it is absent, so a player never
     * repaired compares 0 with VERSION 1 and the repair runs.
     */
    private static final String KEY = "trnightmare_legacy_barrier_repair";
    /** Repair version stored under KEY once the repair has run. */
    private static final int VERSION = 1;

    /** Leftover multi-layer barrier modifiers. */
    private static final ResourceLocation[] LEGACY_BARRIERS = {
            ResourceLocation.fromNamespaceAndPath("trnightmare", "samael_multidimensional_barrier"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_multidimensional_barrier"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_multidimensional_barrier")
    };

    /** Leftover Azathoth fault-field SPACE_BOOST modifier. */
    private static final ResourceLocation AZATHOTH_FAULT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_fault_field");

    /** Leftover Cthugha fault-field movement-speed modifier. */
    private static final ResourceLocation CTHUGHA_FAULT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_fault_field");

    private LegacyBarrierRepair() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repair(player);
        }
    }

    /**
     * repair is public and takes any Player. Each attribute is handled independently, and players
     * lacking one of the attributes are still marked done.
     */
    public static void repair(Player player) {
        CompoundTag persistent = player.getData(NightmareAttachments.PERSISTENT_DATA);
        // Raising VERSION would make every player run the repair again on their next login.
        if (persistent.getInt(KEY) >= VERSION) {
            return;
        }
        AttributeInstance barrier = player.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            for (ResourceLocation id : LEGACY_BARRIERS) {
                barrier.removeModifier(id);
            }
            // Reset the base to the default if it was left on a barrier value.
            if (stuckBase(barrier.getBaseValue())) {
                // The default comes from the attribute's registered definition, not a fixed
                // number.
                barrier.setBaseValue(barrier.getAttribute().value().getDefaultValue());
            }
        }
        AttributeInstance space = player.getAttribute(TensuraAttributes.SPACE_BOOST);
        if (space != null) {
            space.removeModifier(AZATHOTH_FAULT);
        }
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(CTHUGHA_FAULT);
        }
        // The version mark is written, and the compound handed back through setData, only after
        // every removal has run.
        persistent.putInt(KEY, VERSION);
        player.setData(NightmareAttachments.PERSISTENT_DATA, persistent);
    }

    /** True if {@code base} is one of the barrier values produced by the configured
     *  Susanoo / Nyarlathotep thresholds × multipliers. */
    private static boolean stuckBase(double base) {
        // A missing config, or a missing section, falls back to a freshly built default section.
        NightmareUltSkillConfig cfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        NightmareUltSkillConfig.Susanoo sc = cfg != null && cfg.Susanoo != null
                ? cfg.Susanoo : new NightmareUltSkillConfig.Susanoo();
        NightmareUltSkillConfig.Nyarlathotep nc = cfg != null && cfg.Nyarlathotep != null
                ? cfg.Nyarlathotep : new NightmareUltSkillConfig.Nyarlathotep();
        // Each candidate is a threshold times a multiplier. For example, a threshold of 1000 with
        // a multiplier of 2 marks a base of 2000 as stuck.
        double[] stuck = {
                sc.barrierEPThreshold * sc.barrierNormal,
                sc.barrierEPThreshold * sc.barrierMastered,
                nc.barrierEPThreshold * nc.barrierNormal,
                nc.barrierEPThreshold * nc.barrierMastered
        };
        for (double value : stuck) {
            // Non-positive products are ignored, so a base of 0 never matches. The 1e-6 tolerance
            // absorbs floating-point error in the products.
            if (value > 0 && Math.abs(base - value) < 1e-6) {
                return true;
            }
        }
        return false;
    }
}
