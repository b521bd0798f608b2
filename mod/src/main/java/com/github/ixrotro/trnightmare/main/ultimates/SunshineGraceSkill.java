/*
 * Implements a toggleable ultimate skill with a passive sunlight buff and five selectable active
 * modes. While the skill is toggled on, each tick checks whether the holder stands in open
 * daylight and, if so, keeps a set of potion effects topped up. The same toggle grants immunity to
 * a list of effects and multiplies outgoing light, heat, fire and holy damage. Pressing the skill
 * key reads the active mode and spawns a blade, a solar beam, a solar grenade or a flare circle;
 * each is gated by a magicule check and most set a cooldown. Mode 2 works through holding and
 * releasing the key instead: it spawns three disintegration pillars on a target and records their
 * UUIDs per caster in a shared map.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import io.github.manasmods.tensura.entity.magic.beam.SolarBeamProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SolarGrenadeProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class SunshineGraceSkill extends Skill {

    public SunshineGraceSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Holds the result of the most recent sunlight check in onTick, which reads it right after
     * setting it; onToggleOff resets it to false.
     */
    private boolean isSunshineBoosted = false;
    /**
     * Maps a caster's UUID to the UUIDs of the three pillars from their last divine judgement, so
     * doDivineJudgement can look them up in the server level; each new cast replaces the entry,
     * and nothing in this class removes entries.
     */
    private final Map<UUID, UUID[]> trinityPillarsByCaster = new HashMap<>();


    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity shooter) {
        // Toggling is allowed whenever mastery is non-negative.
        return instance.getMastery() >= 0;
    }


    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // canTick already requires the toggle, and this guard repeats that check here.
        if (!instance.isToggled()) return;

        Level level = entity.level();
        BlockPos pos = entity.blockPosition();
        // The boost needs daytime, the server side, an open view of the sky at the holder's block
        // and a sky light level of at least 13; on the client it is always false, so the effects
        // below are only applied on the server.
        boolean sunlightBoost = level.isDay() && !level.isClientSide && level.canSeeSky(pos)
                && level.getBrightness(LightLayer.SKY, pos) >= 13;

        isSunshineBoosted = sunlightBoost;
        if (!isSunshineBoosted) return;

        // While boosted, the ambient sound plays once every 100 ticks.
        if (entity.tickCount % 100 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.75F, 0.6F);
        }

        // Mastery is truncated to an int, so the divisions below step in whole levels.
        int mastery = (int) instance.getMastery();
        // 2 * 60 * 1000 gives 120000 ticks per effect; applyOrRefreshEffect re-adds an effect once
        // fewer than 60000 ticks remain.
        int duration = 2 * 60 * 1000;

        // Amplifiers scale with mastery and are capped; for mastery 250 this gives strengthen 13,
        // resistance 3, regeneration 4, speed 1 and absorption 2, while speed and absorption stay
        // at amplifier 0 below mastery 150 and 100 respectively.
        applyOrRefreshEffect(entity, TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),     duration,   Math.min(50, 1 + mastery / 20));
        applyOrRefreshEffect(entity, MobEffects.DAMAGE_RESISTANCE,                                      duration,   Math.min(3, 1 + mastery / 100));
        applyOrRefreshEffect(entity, MobEffects.REGENERATION,                                           duration,   Math.min(4, 1 + mastery / 80));
        applyOrRefreshEffect(entity, NightmareMobEffects.COSTLESS,                                      duration,   1);
        applyOrRefreshEffect(entity, MobEffects.FIRE_RESISTANCE,                                        duration,   0);
        applyOrRefreshEffect(entity, MobEffects.MOVEMENT_SPEED,                                         duration,   Math.min(2, mastery / 150));
        applyOrRefreshEffect(entity, MobEffects.GLOWING,                                                duration,   1);
        applyOrRefreshEffect(entity, MobEffects.ABSORPTION,                                             duration,   Math.min(4, mastery / 100));
        // Saturation uses a short 360-tick duration, so it is re-added whenever fewer than 180
        // ticks remain, much more often than the other effects.
        applyOrRefreshEffect(entity, MobEffects.SATURATION,                                             6*60,       2);
    }

    /**
     * Re-adds the effect as ambient with visible particles only when it is missing, weaker than
     * wanted, or below half the requested duration; otherwise the existing instance is left alone,
     * so calling this every tick does not keep resetting it. Example: with amplifier 2 wanted and
     * a current amplifier 2 at 70000 of 120000 ticks, nothing changes; at 59999 ticks it is
     * replaced.
     */
    private void applyOrRefreshEffect(LivingEntity entity, Holder<MobEffect> effect, int duration, int amplifier) {
        MobEffectInstance current = entity.getEffect(effect);
        if (current == null || current.getAmplifier() < amplifier || current.getDuration() < duration / 2) {
            entity.addEffect(new MobEffectInstance(effect, duration, amplifier, true, true));
        }
    }


    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only the flag is cleared here; this method does not remove the effects already granted.
        isSunshineBoosted = false;

        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /**
     * Five modes, numbered 0 to 4 to match getModeName.
     */
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean sneaking) {
        // Sneaking steps backward and wraps from 0 to the last mode; otherwise it steps forward
        // and wraps from the last mode back to 0, taking the mode count from instance.getModes().
        if (sneaking) {
            return (mode == 0) ? instance.getModes() - 1 : mode - 1;
        } else {
            return (mode == instance.getModes() - 1) ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.sunshine2.blade");
            case 1 -> Component.translatable("trnightmare.skill.mode.sunshine2.beam");
            case 2 -> Component.translatable("trnightmare.skill.mode.sunshine2.judge");
            case 3 -> Component.translatable("trnightmare.skill.mode.sunshine2.sun");
            case 4 -> Component.translatable("trnightmare.skill.mode.sunshine2.helios");
            // Any index outside 0 to 4 shows an empty name.
            default -> Component.empty();
        };
    }


    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // When the skill is off, no immunities are granted.
        if (!instance.isToggled()) return list;

        // The shared abnormal-condition set comes first, then 18 further effects are appended one
        // by one.
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());

        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));

        return list;
    }

    // 在这里定义主动技能
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int modeInt, int requestedMode) {
        Level level = entity.level();
        instance.getOrCreateTag();
        // The mode is read from the instance through the compat helper, not from the modeInt or
        // requestedMode arguments.
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        // Mode 2 has no press action; it is driven by onHeld and onRelease instead.
        switch (mode) {
            case 0 -> {
                LightBladeAttack(instance, entity);
            }
            case 1 -> {
                SolarBeamProjectile(instance, entity);
            }
            case 3 -> {
                useGreatestSun(instance, level, entity);
            }
            case 4 -> {
                useHeliosFair(level, entity, instance);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The early return reports true, the same value as the normal path, but skips the
        // judgement.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return true;

        instance.getOrCreateTag();

        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 2 -> {
                // The target is looked up as on release, up to 11 blocks away.
                LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, entity, 11.0D, 0.3, false, true);
                // In mode 2 this can call doDivineJudgement on every held tick while a target is
                // in range; that method decides whether pillars actually spawn.
                if (target != null) doDivineJudgement(instance, entity, target);
            }
        }
        return true;
    }

    // 技能实现



    // 光之刃
    public void LightBladeAttack(ManasSkillInstance instance, LivingEntity entity) {
        // Each active method starts with a magicule check and does nothing further if it fails.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        this.addMasteryPoint(instance, entity);

        // The blade carries 750 damage, knockback force 3 and the computed magicule cost. It flies
        // without gravity and is aimed from the caster by setPosAndShoot before it is added to the
        // level.
        SeveranceCutterProjectile blade = new SeveranceCutterProjectile(entity.level(), entity);
        blade.setDamage(750);
        blade.setKnockForce(3);
        blade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        blade.setSkill(instance);
        blade.setNoGravity(true);
        blade.setPosAndShoot(entity);
        entity.level().addFreshEntity(blade);
        entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        // A cooldown of 5 is set after each cast through the compat helper.
        int cd = 5;
        SkillInstanceCompat.setCooldownForInstance(instance, cd);
    }

    // 至点
    public void useGreatestSun(ManasSkillInstance instance, Level level, LivingEntity caster) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) return;
        // The grenade spawns at the caster's eye height, and this method gives it no velocity.
        Vec3 position = caster.position().add(0, caster.getEyeHeight(), 0);
        SolarGrenadeProjectile sun = new SolarGrenadeProjectile(level, caster);
        // It deals 1000 damage and has a large size of 15, but an explosion radius of only 0.1 and
        // a life of 20.
        sun.setDamage(1000);
        sun.setExplosionRadius(0.1f);
        sun.setLife(20);
        sun.setSize(15.0f);
        sun.setPos(position);
        level.addFreshEntity(sun);
        int cd = 10;
        SkillInstanceCompat.setCooldownForInstance(instance, cd);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 1.0f);

    }

    // 太阳光束
    public void SolarBeamProjectile(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        this.addMasteryPoint(instance, entity);

        SolarBeamProjectile blade = new SolarBeamProjectile(entity.level(), entity);
        blade.setDamage(1750);
        blade.setKnockForce(3);
        blade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        blade.setSkill(instance);
        blade.setNoGravity(true);
        // The beam starts at the eye position, and its target point lies 10 blocks along the
        // normalized look direction; for an eye at (0, 65, 0) looking along +X, the target is (10,
        // 65, 0).
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 eyePos = entity.getEyePosition(1.0f);
        Vec3 targetPos = eyePos.add(look.scale(10));
        blade.setPos(eyePos);
        blade.setTargetPos(targetPos.x, targetPos.y, targetPos.z);
        entity.level().addFreshEntity(blade);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

        // A cooldown is only set once the skill is mastered: 5 if any cooldown is already running
        // on the instance, otherwise 2. Before mastery, this method sets none.
        if (instance.isMastered(entity)) {
            if (SkillInstanceCompat.onCooldownAny(instance)) {
                SkillInstanceCompat.setCooldownForInstance(instance, 5);
            } else {
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
            }
        }
    }

    // 天裁判决

    // 处理松开按键的逻辑（蓄力）
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The parent release handling runs before the charge check.
        super.onRelease(instance, entity, heldTicks, keyNumber, mode);

        // getHeldTicks reports instance.getMaxHeldTime, and the judgement fires only when that
        // value reaches castingTime, which is 40.
        if (getHeldTicks(instance, entity) >= castingTime(instance, entity)) {
            if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

            // Uses the same 11-block lookup as onHeld; when no target is found, nothing happens
            // and no cooldown is set.
            LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, entity, 11.0D, 0.3, false, true);
            if (target != null) {
                doDivineJudgement(instance, entity, target);
            }
        }
    }

    private void doDivineJudgement(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        // The pillars are only spawned in mode 2.
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        // A caster with no entry gets three null UUIDs, so in mode 2 their first judgement passes
        // the spawn check below.
        UUID[] pillars = trinityPillarsByCaster.getOrDefault(entity.getUUID(), new UUID[3]);
        UUID trinityDisintegration01UUID = pillars[0];
        UUID trinityDisintegration02UUID = pillars[1];
        UUID trinityDisintegration03UUID = pillars[2];

        if (mode == 2 &&
                (trinityDisintegration01UUID == null || ((ServerLevel) entity.level()).getEntity(trinityDisintegration01UUID) == null &&
                        trinityDisintegration02UUID == null || ((ServerLevel) entity.level()).getEntity(trinityDisintegration02UUID) == null &&
                        trinityDisintegration03UUID == null || ((ServerLevel) entity.level()).getEntity(trinityDisintegration03UUID) == null)) {

            // All three pillars are built with identical settings: size 3, height 50, 500 damage
            // and a life of 15 * 20 = 300 ticks.
            DisintegrationEntity trinityDisintegration01 = new DisintegrationEntity(entity.level(), entity);
            DisintegrationEntity trinityDisintegration02 = new DisintegrationEntity(entity.level(), entity);
            DisintegrationEntity trinityDisintegration03 = new DisintegrationEntity(entity.level(), entity);

            trinityDisintegration01.setSize(3F);
            trinityDisintegration01.setHeight(50F);
            trinityDisintegration01.setLife(15 * 20);
            trinityDisintegration01.setDamage(500);

            trinityDisintegration02.setSize(3F);
            trinityDisintegration02.setHeight(50F);
            trinityDisintegration02.setLife(15 * 20);
            trinityDisintegration02.setDamage(500);

            trinityDisintegration03.setSize(3F);
            trinityDisintegration03.setHeight(50F);
            trinityDisintegration03.setLife(15 * 20);
            trinityDisintegration03.setDamage(500);

            // All three pillars are placed at the target's current position, so they overlap on
            // one spot.
            Vec3 targetPos = new Vec3(target.getX(), target.getY(), target.getZ());

            trinityDisintegration01.setPos(targetPos);
            trinityDisintegration02.setPos(targetPos);
            trinityDisintegration03.setPos(targetPos);

            entity.level().addFreshEntity(trinityDisintegration01);
            entity.level().addFreshEntity(trinityDisintegration02);
            entity.level().addFreshEntity(trinityDisintegration03);

            // Records the new pillar UUIDs for this caster, replacing any earlier entry, so the
            // next call checks these pillars in the level.
            trinityPillarsByCaster.put(entity.getUUID(), new UUID[]{trinityDisintegration01.getUUID(), trinityDisintegration02.getUUID(), trinityDisintegration03.getUUID()});

            // The target gets two movement interference effects, first 120 ticks at amplifier 29
            // and then 220 ticks at amplifier 9, and its last-hurt-mob record is cleared between
            // them.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 120, 29, false, false));
            target.setLastHurtMob(null);
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 220, 9, false, false));
            // The mastery point and the cooldown of 150 are only applied when the pillars actually
            // spawn.
            addMasteryPoint(instance, entity);
            int cd = 150;
            SkillInstanceCompat.setCooldownForInstance(instance, cd);
        }
    }


    /**
     * The required charge, compared against getHeldTicks in onRelease.
     */
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        return 40;
    }

    public int getHeldTicks(ManasSkillInstance instance, LivingEntity entity) {
            return instance.getMaxHeldTime(entity);
    }

    public void useHeliosFair(Level level, LivingEntity caster, ManasSkillInstance instance) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) {
            return;
        }

        // The cooldown is set before the flare is built, so it applies on both sides even though
        // the entity is only added on the server.
        int cd = 10;
        SkillInstanceCompat.setCooldownForInstance(instance, cd);

        FlareCircleEntity flare = new FlareCircleEntity(level, caster);

        // 属性设置
        flare.setDamage(3500.0F);
        flare.setSize(3.5F);
        flare.setHeight(1.5F);
        flare.setOwner(caster);
        flare.setSkill(instance);
        flare.setMpCost(LegacySkillHelper.magiculeCost(this, caster, instance));

        // 设置位置：视线前方2.5格
        Vec3 look = caster.getLookAngle();
        Vec3 eyePos = caster.getEyePosition();
        Vec3 flarePos = eyePos.add(look.scale(2.5));
        // The Y position moves the flare up by half its bounding-box height and down by its
        // getHeight value, measured from the point 2.5 blocks ahead of the eye.
        double adjustedY = flarePos.y + flare.getBbHeight() / 2.0 - flare.getHeight();

        flare.setPos(flarePos.x, adjustedY, flarePos.z);

        // The flare entity is only spawned on the server side.
        if (!level.isClientSide) {
            level.addFreshEntity(flare);
        }

        // 特效与音效
        ((ServerLevel) level).sendParticles(
                net.minecraft.core.particles.ParticleTypes.FLAME,
                flarePos.x, adjustedY, flarePos.z,
                30,
                1.0, 0.2, 1.0,
                0.02
        );

        // The sound plays at the caster, not at the flare.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Returns true both when off and when on, so the multipliers below are the only effect of
        // this method.
        if (!instance.isToggled()) return true;

        // 光/热/火属性伤害与神圣伤害增幅
        if (TensuraDamageHelper.isLightDamage(source) || TensuraDamageHelper.isHeat(source) || TensuraDamageHelper.isFireDamage(source)) {
            amount.set(amount.get() * 20.0f); // 强度增加
        } else if (TensuraDamageHelper.isHoly(source)) {
            amount.set(amount.get() * 10.0f); // 强度增加
        }
        return true;
    }
}
