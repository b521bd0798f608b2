package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.entity.humansoul.BraveryFistEntity;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.SoulMovementTracker;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * <p><b>Intrinsic · Human Soul · Bravery</b>.
 *
 * <p>Passively, every attack dealt while the owner is moving ({@link SoulMovementTracker})
 * is multiplied by the configured moving-damage multiplier, and damage taken while standing
 * still is multiplied by the configured still-damage-taken multiplier.
 *
 * <p>Mode {@code barrage} summons spirit fists ({@link BraveryFistEntity}) around the caster
 * that fly at the target; each punch lands via {@link #landPunch}, dealing spiritual damage
 * and applying Spiritual Anti-Heal. A punch that empties the target's spiritual health kills it.
 */
public class BraverySoulSkill extends HumanSoulSkill implements FastSkillTicker.FastTicking {
    /** Barrier and resistance bypass level of the soul-scatter kill. */
    private static final float BYPASS_LEVEL = 10f;
    /** Orange burst shown where a punch lands. */
    private static final DustParticleOptions ORANGE_DUST =
            new DustParticleOptions(new Vector3f(1.0f, 0.5f, 0.0f), 1.5f);

    /**
     * Defaults of the config section, used when the config is not registered or has no BraverySoul
     * section, so cfg() never returns null.
     */
    private static final NightmareIntrinsicSkillConfig.BraverySoul FALLBACK =
            new NightmareIntrinsicSkillConfig.BraverySoul();

    public static NightmareIntrinsicSkillConfig.BraverySoul cfg() {
        var root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.BraverySoul != null ? root.BraverySoul : FALLBACK;
    }

    @Override public SoulTrait soul() { return SoulTrait.BRAVERY; }
    @Override public int soulColor() { return 0xFF8000; }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // There is a single mode, so the mode argument is ignored.
        return Component.translatable("trnightmare.skill.mode.soul_bravery.barrage");
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) { return "soul_bravery.barrage"; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().barrageMagiculeCost;
    }

    /* --------- passive: move-to-hit / move-to-endure (read off the movement tracker) --------- */

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /** Registers this skill with the {@link FastSkillTicker#start fast ticker} so the
     *  movement tracker is polled between server ticks. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        FastSkillTicker.start(entity, this);
    }

    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        // Poll the movement tracker so onDamageEntity / onTakenDamage see a current reading.
        SoulMovementTracker.isMoving(entity);
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        // Self-inflicted damage is never multiplied.
        if (target == owner) return true;
        if (SoulMovementTracker.isMoving(owner)) {
            amount.set(amount.get() * cfg().movingDamageMultiplier);
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource source, Changeable<Float> amount) {
        // Applies only while the owner is standing still; moving owners take unchanged damage.
        if (!SoulMovementTracker.isMoving(owner)) {
            amount.set(amount.get() * cfg().stillDamageTakenMultiplier);
        }
        return true;
    }

    /* --------- barrage mode --------- */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs only on the server and only when this mode is off cooldown.
        if (!(entity.level() instanceof ServerLevel level) || instance.onCoolDown(mode)) return;

        var cfg = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, cfg.targetRange, 1.0, false, true, false);
        if (target == null) { if (entity instanceof Player p) p.displayClientMessage(Component.translatable("trnightmare.skill.soul_bravery.no_target").withStyle(ChatFormatting.RED), true); return; }
        // Energy is checked only after a target is found, so a press with no target stops before
        // the energy check.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Summon one fist per punch, each launched a fixed interval after the previous one.
        entity.swing(InteractionHand.MAIN_HAND, true);
        for (int i = 0; i < cfg.barragePunches; i++) {
            // Alternate sides with a random spread so the fists fan out around the caster.
            double side = (i % 2 == 0 ? 1.0 : -1.0) * (0.7 + level.random.nextDouble() * 1.1);
            double up = 0.9 + level.random.nextDouble() * 1.4;
            double back = -0.3 - level.random.nextDouble() * 0.8;
            BraveryFistEntity.summon(entity, target,
                    new Vec3(side, up, back), 4 + i * cfg.punchIntervalTicks, cfg.punchSpeed);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.8f, 1.4f);
        // Cooldown and mastery are applied only after a barrage was actually summoned.
        instance.setCoolDown(cfg.barrageCooldownSeconds, mode);
        addMasteryPoint(instance, entity);
    }

    /* ============================ punch landing ============================ */

    /** Lands one barrage punch on {@code target}: spiritual damage scaled by the attacker's
     *  SPIRITUAL_BOOST, {@link NightmareMobEffects#SPIRITUAL_ANTI_HEAL}, an orange burst — and,
     *  if the punch empties the target's spiritual health, a soul-scatter kill. */
    public static void landPunch(ServerLevel level, LivingEntity target, @Nullable LivingEntity attacker, Vec3 at) {
        // Creative and spectator players are skipped entirely: no damage, no effect, no particles.
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        NightmareIntrinsicSkillConfig.BraverySoul cfg = cfg();
        float dmg = cfg.punchSpiritualDamage;
        // With no attacker the base damage is used unchanged. Example: base 10 and SPIRITUAL_BOOST
        // 1.5 give 15.
        if (attacker != null) dmg *= (float) attacker.getAttributeValue(NeoNightmareAttributes.SPIRITUAL_BOOST);

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Clamped at zero so spiritual health never goes negative; markDirty follows so the
        // changed value is flagged for saving and sync.
        existence.setSpiritualHealth(Math.max(existence.getSpiritualHealth() - dmg, 0.0));
        existence.markDirty();
        TensuraDamageHelper.markHurt(target, attacker);

        // forceAddEffect applies anti-heal even to targets that would normally reject the effect;
        // amplifier 0, visible, with icon.
        target.forceAddEffect(new MobEffectInstance(NightmareMobEffects.SPIRITUAL_ANTI_HEAL, cfg.antiHealTicks, 0, false, true, true), attacker);

        level.sendParticles(ORANGE_DUST, at.x, at.y, at.z, 10, 0.25, 0.25, 0.25, 0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.3);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
                0.9f, 0.9f + level.random.nextFloat() * 0.3f);

        // The isAlive check keeps die from running again on a target that is already dead, for
        // example when several fists land one after another.
        if (existence.getSpiritualHealth() <= 0 && target.isAlive()) {
            // Spiritual health is gone: finish the target with a soul-scatter kill.
            DamageSource src = soulSource(level, attacker);
            // Recorded before health is zeroed, with the full remaining health as the amount, so
            // the combat tracker credits this source for the death.
            target.getCombatTracker().recordDamage(src, target.getHealth());
            target.setHealth(0);
            // Cleared together with health so no absorption is left on the dead target.
            target.setAbsorptionAmount(0);
            target.die(src);
        }
    }

    /**
     * Soul-scatter source flagged spiritual, undodgeable, and bypassing barriers and resistances
     * up to BYPASS_LEVEL.
     */
    private static DamageSource soulSource(ServerLevel level, @Nullable LivingEntity attacker) {
        TensuraDamageSource src =
                (TensuraDamageSource)
                        TensuraDamageTypes.getEntityDamageSource(
                                level, TensuraDamageTypes.SOUL_SCATTER, attacker);
        src.tensura$setSpiritual();
        src.tensura$setDodgeBypass();
        src.tensura$setBarrierBypassLevel(BYPASS_LEVEL);
        return src.tensura$setResistanceBypassLevel(BYPASS_LEVEL);
    }
}
