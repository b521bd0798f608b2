package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.PatienceConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Game hooks of the Commandment of Patience ({@link PatienceSkill}):
 * <ul>
 * <li>Domain of Patience (skill toggled on): inside the square around the holder, heals larger
 *     than {@code healThreshold} of the healer's max HP are nullified and dealt back as damage
 *     ({@code painMultiplier}).</li>
 * <li>Show of Fortitude (skill held): {@code fortitudeReduction} of incoming damage is blocked
 *     and {@code fortitudeAuraPerSecond} of max aura regenerates (see PatienceSkill#onHeld).</li>
 * </ul>
 */
public final class PatienceHelper {
    private PatienceHelper() {}

    private static boolean registered;

    /** Adds the hooks to the game bus once (called from the common setup). */
    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(PatienceHelper::onHeal);
        NeoForge.EVENT_BUS.addListener(PatienceHelper::onIncomingDamage);
    }

    private static Optional<ManasSkillInstance> patience(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PATIENCE.get()).filter(i -> i.getMastery() >= 0);
    }

    /** A holder whose Domain covers {@code entity}, if any. */
    private static LivingEntity domainOwner(LivingEntity entity, PatienceConfig cfg) {
        if (!(entity.level() instanceof ServerLevel level)) return null;
        double half = cfg.domainSize / 2.0;
        AABB box = entity.getBoundingBox().inflate(half, cfg.domainHeight / 2.0, half);
        for (Player holder : level.getEntitiesOfClass(Player.class, box)) {
            if (holder == entity && !cfg.affectsUser) continue;
            if (patience(holder).map(ManasSkillInstance::isToggled).orElse(false)) return holder;
        }
        return null;
    }

    private static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        PatienceConfig cfg = PatienceConfig.get();
        if (cfg == null || event.getAmount() <= entity.getMaxHealth() * cfg.healThreshold) return;
        if (cfg.sparesCreative && entity instanceof Player p && p.isCreative()) return;
        LivingEntity owner = domainOwner(entity, cfg);
        if (owner == null) return;
        float pain = (float) (event.getAmount() * cfg.painMultiplier);
        event.setCanceled(true);
        if (pain > 0) entity.hurt(entity.level().damageSources().magic(), pain);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        if (!PatienceSkill.fortitudeActive(entity)) return;
        PatienceConfig cfg = PatienceConfig.get();
        if (cfg == null) return;
        event.setAmount((float) (event.getAmount() * (1.0 - Math.max(0.0, Math.min(1.0, cfg.fortitudeReduction)))));
    }

    /** One second of Show of Fortitude: aura regeneration. */
    static void fortitudeSecond(LivingEntity entity) {
        PatienceConfig cfg = PatienceConfig.get();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (cfg == null || existence == null) return;
        double max = EnergyHelper.getMaxAura(entity);
        existence.setAura(Math.min(max, existence.getAura() + max * cfg.fortitudeAuraPerSecond));
    }
}
