package com.github.ixrotro.trnightmare.ability.skill.ultimate.trebes;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrebesSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Event handlers for Trebes: the castle's lethal-blow guard, combat stamps and gift expiry. */
@EventBusSubscriber(modid = "trnightmare")
public final class TrebesEvents {

    /**
     * Maps each ally to the game time its gift expires. Weak keys let unloaded entities drop out
     * without explicit removal.
     */
    private static final Map<LivingEntity, Long> GIFTS = new WeakHashMap<>();

    private TrebesEvents() {}

    @Nullable
    private static ManasSkillInstance trebes(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.TREBES.get()).orElse(null);
    }

    /** Applies an ally's share of the hoard at the given fraction and records when it expires. */
    static void grantGift(LivingEntity ally, double fraction, int durationTicks) {
        TrebesPowers.applyHoard(ally, fraction,
                TrebesPowers.GIFT_ATTACK, TrebesPowers.GIFT_HEALTH, TrebesPowers.GIFT_SPEED);
        // Granting again overwrites the expiry, so a new gift restarts the timer.
        GIFTS.put(ally, ally.level().getGameTime() + durationTicks);
    }

    /** Castle: a lethal blow is cut down to leave the holder at the configured floor, if they can
     * pay a base magicule cost plus a price per point of overkill. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide())
            return;

        // Damage that bypasses invulnerability is not caught.
        float damage = event.getNewDamage(), health = entity.getHealth();
        // Damage equal to current health counts as lethal. Anything smaller passes untouched.
        if (damage <= 0F || damage < health || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return;

        ManasSkillInstance instance = trebes(entity);
        if (instance == null || !instance.isToggled())
            return;

        NightmareUltSkillConfig.Trebes t = TrebesSkill.cfg();
        // The floor is clamped between 0.5 and max health. With floor 1, health 8 and damage 30:
        // allowed is 7, overkill is 23, and cost is base + 23 × the per-point price.
        float floor = Math.max(0.5F, Math.min(t.castleSurviveHealth, entity.getMaxHealth()));
        // If health is already below the floor, allowed is 0 and all of the damage counts as
        // overkill.
        float allowed = Math.max(0F, health - floor);
        double overkill = damage - allowed;

        double cost = Math.max(0D, t.castleBaseMagiculeCost) + Math.max(0D, t.castleMagiculePerOverkill) * overkill;
        // An infinite or NaN cost, or one the holder can't cover, lets the blow through unchanged.
        if (!Double.isFinite(cost) || EnergyHelper.isOutOfEnergy(entity, 0D, cost))
            return;

        event.setNewDamage(allowed);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.6F, 0.6F);
    }

    /** Stamps the last combat time on Trebes holders, whether hit or hitting. */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide())
            return;
        long now = victim.level().getGameTime();
        if (trebes(victim) != null)
            victim.getPersistentData().putLong("trnightmare_trebes_last_combat", now);
        Entity attacker = event.getSource().getEntity();
        // Self-inflicted damage only stamps the victim once.
        if (attacker instanceof LivingEntity living && attacker != victim && trebes(living) != null)
            living.getPersistentData().putLong("trnightmare_trebes_last_combat", now);
    }

    /** Every ten ticks, strips gifts from allies that are removed, dead or past their time. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Uses the server's tick counter, so checks happen every tenth server tick.
        if (GIFTS.isEmpty() || event.getServer().getTickCount() % 10 != 0)
            return;
        // Iterates over a copy, because removing from GIFTS inside the loop would throw
        // ConcurrentModificationException.
        for (Map.Entry<LivingEntity, Long> entry : new ArrayList<>(GIFTS.entrySet())) {
            LivingEntity ally = entry.getKey();
            // Keeps the entry only while the ally is present, alive and before its expiry.
            // Removed, dead or expired allies fall through and are stripped.
            if (ally == null || !ally.isRemoved() && ally.isAlive()
                    && ally.level().getGameTime() < entry.getValue())
                continue;
            TrebesPowers.applyHoard(ally, 0D,
                    TrebesPowers.GIFT_ATTACK, TrebesPowers.GIFT_HEALTH, TrebesPowers.GIFT_SPEED);
            GIFTS.remove(ally);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Dropped on server stop, so no entries carry over into the next server run.
        GIFTS.clear();
    }
}
