package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceAuthority;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Shared helpers for Galatine: reading its config section, the sun authority settings,
 * true demon lord detection and the kill statistic.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GalatineHelper {

    /** Custom stat id, incremented every time a player kills a true demon lord. */
    public static final ResourceLocation STAT_TRUE_DEMON_LORDS_SLAIN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "true_demon_lords_slain");

    private GalatineHelper() {}

    public static NightmareUltSkillConfig.Galatine cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // A fresh default section is returned when the config or its Galatine section is null, so
        // callers never receive null.
        return root != null && root.Galatine != null ? root.Galatine : new NightmareUltSkillConfig.Galatine();
    }

    public static GraceAuthority.Settings sunAuthority() {
        NightmareUltSkillConfig.Galatine c = cfg();
        // Settings are built anew on each call from the current config values.
        return new GraceAuthority.Settings(c.sunAuthorityMultiplier, c.sunAuthorityDegrade, c.sunAuthorityDegradeMinEp);
    }

    /**
     * Whether the entity is a true demon lord by player capability, by its existence storage,
     * or by being of a config-listed entity type.
     */
    public static boolean isTrueDemonLord(LivingEntity entity) {
        // Any one of the three sources is enough. The player capability is checked first.
        if (entity instanceof Player player && TensuraPlayerCapability.isTrueDemonLord(player)) return true;

        try {
            // Any Throwable from the storage lookup, errors included, is swallowed, and the config
            // list decides.
            if (TensuraStorages.getExistenceFrom(entity).isTrueDemonLord())
                return true;
        } catch (Throwable ignored) {} // storage unavailable → fall back to the config list below

        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // The match is against the full "namespace:path" string, so config entries must be written
        // in that form.
        return typeId != null && cfg().trueDemonLordEntities.contains(typeId.toString());
    }

    /**
     * Awards {@link #STAT_TRUE_DEMON_LORDS_SLAIN} to a server player who kills a true demon lord
     * other than themselves.
     */
    @SubscribeEvent
    public static void onTrueDemonLordSlain(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Stats are awarded only on the server.
        if (victim.level().isClientSide()) return;
        // Only the causing entity counts, so a kill by a player's projectile is credited. A death
        // without a player source awards nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        // Killing oneself awards nothing, even as a true demon lord.
        if (victim != killer && isTrueDemonLord(victim))
            killer.awardStat(Stats.CUSTOM.get(STAT_TRUE_DEMON_LORDS_SLAIN), 1);
    }
}
