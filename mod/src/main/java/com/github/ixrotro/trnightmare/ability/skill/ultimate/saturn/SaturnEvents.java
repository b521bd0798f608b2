/*
 * Connects Saturn to game events on the NeoForge bus, plus a scroll listener that hook registers
 * once. Two LivingIncomingDamageEvent listeners run in priority order. onCounter at HIGHEST
 * cancels hits from rooted attackers and reflects melee while the counter is armed, then onDamage
 * at HIGH scales the amount by the magic-projectile, ring and hammer factors. onImpact turns
 * projectiles back and tags them for onDamage, onTaken adds the damage taken to echo, and both
 * counters call disarm, so one arming absorbs one hit.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Saturn's event wiring: the counter (melee reflection, projectile turning,
 * rooted attackers), the ring damage reduction, the echo hammer, echo accrual
 * from damage taken, and Karma ball power scrolling.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SaturnEvents {
    private SaturnEvents() {
    }

    /**
     * Persistent-data key that onImpact sets on turned projectiles and onDamage reads.
     */
    private static final String TAG_MAGIC = "SaturnMagic";

    /**
     * Makes hook idempotent so the scroll listener is not registered twice.
     */
    private static boolean hooked;

    /** Re-entrancy guard for the counter's reflection strike. */
    private static boolean reflecting;

    public static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;

        // Shift-scroll in mode 2 adjusts Karma ball power.
        SkillEvents.SKILL_SCROLL.register((instance, owner, mode, delta) -> {
            ManasSkillInstance ins = instance.get();
            // Only Saturn in mode 2 with shift held consumes the scroll; anything else passes on
            // to other listeners.
            if (ins == null || !(ins.getSkill() instanceof SaturnSkill)
                    || mode.get() != 2) {
                return EventResult.pass();
            }
            if (!owner.isShiftKeyDown()) {
                return EventResult.pass();
            }
            if (!owner.level().isClientSide()) {
                NightmareUltSkillConfig.Saturn c = SaturnCore.cfg();
                // Each notch moves power by 10, clamped to [ballMinPower, 100]; with a minimum of
                // 20, 30 scrolled down becomes 20 and 100 scrolled up stays 100.
                int step = delta.get() > 0 ? 10 : -10;
                int power = Math.max(c.ballMinPower,
                        Math.min(100, SaturnCore.power(ins) + step));
                ins.getOrCreateTag().putInt(SaturnCore.TAG_POWER, power);
                ins.markDirty();
                SaturnSkill.powerMessage(owner, power);
            }
            // Returned on both sides so the scroll is consumed, while the tag is written only on
            // the server.
            return EventResult.interruptFalse();
        });
    }

    private static void disarm(ManasSkillInstance saturn) {
        // Zeroing the stamp closes the armed window, and the mode 1 cooldown blocks rearming until
        // it runs out, since counterArmed checks both.
        saturn.getOrCreateTag().putLong(SaturnCore.TAG_HELD, 0L);
        saturn.setCoolDown(SaturnCore.cfg().counterCooldownSeconds, 1);
        saturn.markDirty();
    }

    // ------------------------------------------------------------------
    // Counter — cancel hits from a rooted attacker and reflect melee hits
    // while the counter is held. HIGHEST so it cancels cleanly.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCounter(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // reflecting and striking keep the counter from answering its own reflection or Saturn's
        // own strikes.
        if (victim.level().isClientSide() || reflecting
                || SaturnCore.striking()) return;

        // Hits from a rooted attacker are cancelled.
        DamageSource source = event.getSource();
        // This cancel applies to every victim, Saturn holder or not, and is checked before the
        // counter.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim
                && SaturnSkill.rooted(attacker)) {
            event.setCanceled(true);
            return;
        }

        ManasSkillInstance saturn = SaturnCore.held(victim);
        if (saturn == null || !SaturnCore.counterArmed(victim, saturn)) return;

        // Melee counter: cancel the hit and reflect it back at the attacker.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim
                && !(source.getDirectEntity() instanceof Projectile)) {
            NightmareUltSkillConfig.Saturn c = SaturnCore.cfg();
            // Read before cancelling; the reflection deals it times counterDamageMultiplier, so 8
            // at 1.5 deals 12.
            float damage = event.getAmount();
            event.setCanceled(true);
            disarm(saturn);
            if (saturn.getSkill() instanceof TensuraSkill ts) {
                DamageSource reflected = ts.createSource(saturn, victim,
                        TensuraDamageTypes.REFLECTED, 1);
                reflecting = true;
                try {
                    // Cleared so the reflection lands even if the attacker was just hit.
                    attacker.invulnerableTime = 0;
                    attacker.hurt(reflected, (float) (damage * c.counterDamageMultiplier));
                } finally {
                    reflecting = false;
                }
            }
            // The direction is victim minus attacker, which pushes the attacker away from the
            // victim; hurtMarked sends the new motion to clients. This runs even when no
            // reflection strike was made.
            attacker.knockback(0.5 * c.counterForceMultiplier,
                    victim.getX() - attacker.getX(),
                    victim.getZ() - attacker.getZ());
            attacker.hurtMarked = true;
            victim.level().playSound(null, victim.getX(), victim.getY(),
                    victim.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                    0.8F, 1.6F);
            if (victim instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component
                        .translatable("trnightmare.skill.saturn.countered")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    // ------------------------------------------------------------------
    // Damage adjustments — reflected magic projectiles, the ring reduction
    // while Saturn is toggled, and the hammer bonus.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || SaturnCore.striking()) return;
        // The factors apply in order: 10 damage from a turned magic projectile at 0.5 becomes 5, a
        // 0.10 ring reduction makes 4.5, then the attacker's hammer may add to it.
        float amount = event.getAmount();

        // Projectiles turned back as magic deal scaled damage.
        Entity direct = event.getSource().getDirectEntity();
        if (direct != null && direct.getPersistentData().getBoolean(TAG_MAGIC)) {
            amount *= (float) SaturnCore.cfg().counterMagicProjectileDamage;
        }

        // Ring reduction, echo-scaled.
        ManasSkillInstance saturn = SaturnCore.held(victim);
        // The ring uses the victim's Saturn, and only while it is toggled on.
        if (saturn != null && saturn.isToggled()) {
            amount *= (float) (1.0 - SaturnCore.ringReduction(saturn));
        }

        // Hammer bonus on the attacker's hit.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != victim) {
            // The hammer uses the attacker's Saturn; hammerBonus checks its own conditions.
            amount = SaturnCore.hammerBonus(attacker, victim, amount);
        }
        // Set only on change, so the event's amount is left untouched when no factor applied.
        if (amount != event.getAmount()) event.setAmount(amount);
    }

    // ------------------------------------------------------------------
    // Echo accrual — damage taken while Remembrance is slotted.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onTaken(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Post damage comes after reductions, so echo grows by what was actually taken, ring
        // reduction included.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) {
            return;
        }
        if (!SaturnCore.remembrance(victim)) {
            return;
        }
        ManasSkillInstance saturn = SaturnCore.held(victim);
        if (saturn != null) {
            // Echo goes to the Saturn instance, so Remembrance must be slotted and Saturn must be
            // held.
            SaturnCore.addEcho(saturn, event.getNewDamage());
        }
    }

    // ------------------------------------------------------------------
    // Projectile counter — turn the projectile back at its owner, or discard
    // it when it has none.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.level().isClientSide()) {
            return;
        }
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof LivingEntity victim)) {
            return;
        }
        ManasSkillInstance saturn = SaturnCore.held(victim);
        if (saturn == null || !SaturnCore.counterArmed(victim, saturn)) {
            return;
        }
        // Cancelling stops the hit, and disarm spends the counter even when the projectile is only
        // discarded.
        event.setCanceled(true);
        disarm(saturn);
        Entity owner = projectile.getOwner();
        // With no owner, or a projectile owned by the victim, there is nothing to aim at, so it is
        // removed.
        if (owner == null || owner == victim) {
            projectile.discard();
            return;
        }
        NightmareUltSkillConfig.Saturn c = SaturnCore.cfg();
        Vec3 to = owner.getEyePosition().subtract(projectile.position());
        // Speed has a floor of 0.6 before scaling, so a projectile moving at 0.3 with
        // counterProjectileSpeed 2 flies back at 1.2.
        double speed = Math.max(0.6, projectile.getDeltaMovement().length())
                * c.counterProjectileSpeed;
        // Non-arrow projectiles from other namespaces count as magic.
        boolean magic = !(projectile instanceof AbstractArrow)
                && !"minecraft".equals(BuiltInRegistries.ENTITY_TYPE
                .getKey(projectile.getType()).getNamespace());
        // Taking ownership makes the returning hit come from the victim. The tag lets onDamage
        // apply counterMagicProjectileDamage when it lands, and it is false for arrows and for
        // minecraft-namespace projectiles.
        projectile.setOwner(victim);
        projectile.getPersistentData().putBoolean(TAG_MAGIC, magic);
        // Zero inaccuracy aims straight at the owner's eye position.
        projectile.shoot(to.x, to.y, to.z, (float) speed, 0.0F);
        victim.level().playSound(null, victim.getX(), victim.getY(),
                victim.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                0.8F, 1.6F);
        if (victim instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component
                    .translatable("trnightmare.skill.saturn.countered")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    // ------------------------------------------------------------------
    // Rooted entities cannot attack.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // Cancels attacks started by a rooted entity, alongside the damage cancel in onCounter.
        if (SaturnSkill.rooted(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
