package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.RulerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.StealerSkill;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Event hooks for several skills:
 *
 * <ul>
 *   <li><b>Creative Expanse</b> — a player who has mastered Creator, Astral Light or
 *       Akashic Records also receives the Creative Expanse extra skill.</li>
 *   <li><b>Meat Shield</b> (Ruler) — while active, damage directed at the Ruler is
 *       redirected to the nearest living subordinate within 16 blocks. The original hit is
 *       cancelled and the subordinate is hurt by the same source for the same amount, so its
 *       own defences still apply. Damage coming from a subordinate is not redirected.</li>
 *   <li><b>Stealer</b> — every kill by a living entity is forwarded to the skill.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SyntheticSkillHandler {

    /**
     * The bounding box is inflated by this much on every side, so a corner candidate can be
     * further than 16 blocks away in a straight line.
     */
    private static final double MEAT_SHIELD_RANGE = 16.0;

    /** Reentrancy guard — a secondary {@code hurt()} call must not re-trigger this handler. */
    private static final ThreadLocal<Boolean> REDIRECTING = ThreadLocal.withInitial(() -> false);

    private SyntheticSkillHandler() {}

    /** Every 40 ticks: grant Creative Expanse once any of the three prerequisites is mastered. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // The check is server-only and runs on every 40th tick, because the skill lookups below
        // don't need to run each tick.
        if (player.level().isClientSide() || player.tickCount % 40 != 0) return;
        Skills data = SkillAPI.getSkillsFrom(player);
        // A player who already has the skill stops here, so it is never learned twice.
        if (data.getSkill(ExtraSkills.CREATIVE_EXPANSE.get()).isPresent()) return;
        if (mastered(player, data, UniqueSkills.CREATOR.get())
                || mastered(player, data, UltimateSkills.ASTRAL_LIGHT.get())
                || mastered(player, data, UltimateSkills.AKASHIC_RECORDS.get())) {
            SkillHelper.learnSkill(player, ExtraSkills.CREATIVE_EXPANSE.get());
        }
    }

    private static boolean mastered(Player player, Skills data, ManasSkill skill) {
        // A prerequisite that has not been learned counts as not mastered.
        return data.getSkill(skill).map(inst -> inst.isMastered(player)).orElse(false);
    }

    /**
     * Meat Shield: redirect incoming damage from anything other than a subordinate to the nearest living
     * subordinate within range. Runs at {@code LOW} priority and does not receive cancelled events, so a
     * hit already cancelled by an earlier handler is not redirected.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity owner = event.getEntity();
        // REDIRECTING is set while the subordinate is hurt, so a subordinate that itself has Meat
        // Shield active does not pass the hit on again. A zero or negative amount is never
        // redirected.
        if (owner.level().isClientSide() || REDIRECTING.get()
                || event.getAmount() <= 0.0F
                || !RulerSkill.isMeatShieldActive(owner)) return;
        // Incoming damage from a subordinate is not redirected — they are the shield.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && OwnershipCompatHelper.isSubordinate(owner, attacker)) return;

        List<LivingEntity> candidates = owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(MEAT_SHIELD_RANGE), candidate -> candidate != owner
                        && candidate.isAlive()
                        && OwnershipCompatHelper.isSubordinate(owner, candidate));
        // The closest subordinate is picked by squared distance. Ties go to whichever comes first
        // in the list.
        LivingEntity shield = candidates.stream()
                .min(Comparator.comparingDouble(owner::distanceToSqr))
                .orElse(null);
        if (shield == null) return; // no living subordinate in range

        // The finally block clears the guard even if hurt() throws. A guard left set would turn
        // off Meat Shield for every later hit on this thread.
        REDIRECTING.set(true);
        try {
            // The result of hurt() is not checked: the owner's hit is cancelled below even if the
            // subordinate takes no damage.
            shield.hurt(event.getSource(), event.getAmount());
        } finally {
            REDIRECTING.set(false);
        }
        if (owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANTED_HIT,
                    shield.getX(), shield.getY() + shield.getBbHeight() * 0.5, shield.getZ(),
                    8, 0.3, 0.4, 0.3, 0.1);
        }
        // The hit is cancelled only after a subordinate was found and hurt, so with no shield in
        // range the owner is damaged normally.
        event.setCanceled(true);
    }

    /** Stealer: forwards every kill made by a living entity to the skill. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Deaths with no living source entity are not forwarded.
        if (event.getSource().getEntity() instanceof LivingEntity killer) {
            StealerSkill.onKill(killer, event.getEntity());
        }
    }
}
