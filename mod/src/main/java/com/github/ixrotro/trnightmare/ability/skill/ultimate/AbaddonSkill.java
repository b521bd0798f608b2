/*
 * Server-side ultimate skill with six modes whose state lives in the skill instance's tag, shared
 * by the press, hold, release, tick and damage hooks. In mode 0, onPressed spawns a preview bullet
 * and stores its id; onHeld then finds it by that id, grows a power scale and restyles it, and
 * onRelease discards it and fires a fan of bouncing bullets sized by that scale. In mode 1, a
 * press toggles a timed inner-world session that blockades nearby non-allied players and adds a
 * growing bonus to the user's direct physical hits. Toggling the skill sets a flag that raises
 * physical damage dealt and cuts spatial damage taken. The remaining modes run through
 * AbaddonHelper on every server tick.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.projectile.BouncingAuraBulletProjectile;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.projectile.magic.AuraBulletProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ultimate skill that also grants nihility capacity; its runtime state is kept only in the
 * instance tag under the keys below, and markDirty is called after several of the writes.
 */
public class AbaddonSkill extends UltimateSkill implements INihilityAbility {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/abaddon.png");

    private static final String TAG_SANDALPHON_ABSORBED = "abaddon_sandalphon_absorbed";
    private static final String TAG_BULLET_CHARGING = "abaddon.bullet_charging";
    private static final String TAG_BULLET_CHARGE_TICKS = "abaddon.bullet_charge_ticks";
    /**
     * Power scale is stored in tenths of a level, so a stored 37 means power 3.7.
     */
    private static final String TAG_POWER_SCALE = "PowerScale";
    private static final String TAG_PROJECTILE_ID = "abaddon.projectile_id";
    private static final String TAG_PROJECTILE_ACTIVE = "abaddon.projectile_active";
    private static final String TAG_REALITY_BREAKER = "abaddon.reality_breaker_active";
    private static final String TAG_LIMITLESS_WORLD = "abaddon.limitless_world_active";
    private static final String TAG_LIMITLESS_WORLD_EXPIRES = "abaddon.limitless_world_expires_at";
    private static final String TAG_LIMITLESS_WORLD_BOOST = "abaddon.limitless_world_boost";
    /**
     * onTick keeps this flag equal to whether Limit Breaker is currently slotted.
     */
    private static final String TAG_POWER_BREAK = "breaker.power_break_active";
    /**
     * On release, the time-based charge level gains one level per 30 held ticks above a base of 3;
     * for example, 90 ticks gives level 6.
     */
    private static final int BULLET_CHARGE_TICKS_PER_LEVEL = 30;
    /**
     * Base cap on bullet level. Limit Breaker raises it by 5, or by 10 when mastered, giving 20 or
     * 25.
     */
    private static final int BULLET_MAX_SCALE = 15;
    private static final int POWER_BREAK_EXTRA_LEVELS = 5;
    private static final int POWER_BREAK_EXTRA_LEVELS_MASTERED = 10;
    /**
     * At 20 ticks per second, this is three minutes; the mastered duration is six minutes.
     */
    private static final int LIMITLESS_WORLD_DURATION_TICKS = 3_600;
    private static final int LIMITLESS_WORLD_DURATION_TICKS_MASTERED = 7_200;
    /**
     * Half-width of the cube around the user that is scanned each tick while the inner world is
     * active.
     */
    private static final double LIMITLESS_WORLD_RADIUS = 24.0;

    public AbaddonSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return AbaddonHelper.cfg().mpAcquirement;
    }

    @Override
    public double grantedMaxNihility() {
        // Floors the configured value at 25,000, so a lower config setting never lowers the
        // granted maximum.
        return Math.max(AbaddonHelper.cfg().maxNihility, 25_000.0);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Mode indices 0 to 5 match the ids in getModeId.
        return 6;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of();
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // This is the highest mode index (5), used as the wrap point.
        int modes = getModes(instance) - 1;
        int next = currentMode;
        // Mode 4 is skipped until the skill is mastered
        for (int i = 0; i <= modes; i++) {
            // Wraps at both ends. Going forward from 3 without mastery, 4 is rejected and 5 is
            // returned; going forward from 5 gives 0; going in reverse from 0 gives 5.
            next = reverse ? (next <= 0 ? modes : --next) : (next >= modes ? 0 : ++next);
            if (next != 4 || instance.isMastered(livingEntity)) {
                return next;
            }
        }
        return currentMode;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "abaddon.bullet_break_storm";
            case 1 -> "abaddon.limitless_world";
            case 2 -> "abaddon.dimensional_rupture";
            case 3 -> "abaddon.limit_breaker";
            case 4 -> "abaddon.nihility_supply";
            case 5 -> "abaddon.rapture";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // All six modes share one translation prefix built from their mode id.
            case 0, 1, 2, 3, 4, 5 -> Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Learning needs both the config switch and the Nightmare ultimates gamerule to be on, and
        // is allowed when both are.
        if (!AbaddonHelper.cfg().enableUltimateEvolution) {
            return false;
        }
        if (!livingEntity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (instance.getMastery() < 0) {
        }
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        // A player who has already learned this skill is never offered it again.
        if (SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        if (!AbaddonHelper.cfg().enableUltimateEvolution) {
            return false;
        }
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (UltimateEvolutionHelper.hasEvolved(player, UltimateSkills.ABADDON.get())) {
            return false;
        }
        // The null check makes a missing condition set block evolution instead of throwing.
        if (EvolutionConditions.BREAKER_TO_ABADDON == null
                || !EvolutionCondition.EvolutionUtil.checkAll(player, EvolutionConditions.BREAKER_TO_ABADDON)) {
            return false;
        }
        // The player's maximum magicule must reach the configured acquisition cost.
        if (EnergyHelper.getMaxMagicule(player) < AbaddonHelper.cfg().mpAcquirement) {
            return false;
        }
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                player,
                UltimateSkills.ABADDON.get(),
                EvolutionConditions.BREAKER_TO_ABADDON,
                Component.translatable("trnightmare.evolution.abaddon").withStyle(ChatFormatting.DARK_RED),
                UniqueSkills.BREAKER.get(),
                UltimateSkills.SANDALPHON_JUDGMENT.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onLearnSkill(instance, livingEntity);
        // Temporary instances skip granting the barrier skill and Spacetime Manipulation.
        if (instance.isTemporarySkill()) {
            return;
        }
        MultidimensionalBarrierSkill.grantBarrierSkill(instance, livingEntity);
        TensuraSkillInstance spacetimeManipulation = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
        SkillHelper.learnSkill(livingEntity, spacetimeManipulation);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onForgetSkill(instance, livingEntity);
        // Every charge, projectile, toggle and inner-world key is reset, so a relearned skill
        // starts idle; the blockade effect and any open session are also ended.
        CompoundTag data = instance.getOrCreateTag();
        data.putBoolean(TAG_REALITY_BREAKER, false);
        data.putBoolean(TAG_LIMITLESS_WORLD, false);
        data.remove(TAG_LIMITLESS_WORLD_EXPIRES);
        data.remove(TAG_LIMITLESS_WORLD_BOOST);
        data.putBoolean(TAG_BULLET_CHARGING, false);
        data.remove(TAG_BULLET_CHARGE_TICKS);
        data.putInt(TAG_POWER_SCALE, 0);
        data.putInt(TAG_PROJECTILE_ID, 0);
        data.putBoolean(TAG_PROJECTILE_ACTIVE, false);
        data.putBoolean(TAG_POWER_BREAK, false);
        livingEntity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        if (livingEntity instanceof ServerPlayer player) {
            AbaddonInnerWorldSessionHelper.endSession(player);
        }
        AbaddonHelper.clear(instance, livingEntity);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Because getAcquirementMastery returns 0, a newly acquired skill can already be toggled.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int toggleCode, int mode) {
        // All mode logic and tag writes happen on the server only.
        if (livingEntity.level().isClientSide()) {
            return;
        }
        CompoundTag data = instance.getOrCreateTag();
        switch (mode) {
            case 0 -> {
                // Charge state is reset before the preview spawns, so values left by an earlier
                // hold do not carry over.
                data.putBoolean(TAG_BULLET_CHARGING, true);
                data.putInt(TAG_BULLET_CHARGE_TICKS, 0);
                data.putInt(TAG_POWER_SCALE, 0);
                data.putInt(TAG_PROJECTILE_ID, 0);
                data.putBoolean(TAG_PROJECTILE_ACTIVE, false);

                // The preview bullet has no physics or gravity, starts at power 0 and sits in
                // front of the eyes; onHeld repositions and restyles it.
                AuraBulletProjectile projectile = new BouncingAuraBulletProjectile(livingEntity.level(), livingEntity);
                projectile.noPhysics = true;
                projectile.setSpeed(1.0f);
                projectile.setSize(0.4f);
                projectile.setColor(this.getBulletColor(0));
                projectile.setSkill(livingEntity, instance, this, mode, 0);
                projectile.setNoGravity(true);
                projectile.setPos(this.getBulletPosition(livingEntity, projectile));

                livingEntity.level().addFreshEntity(projectile);
                // The id is stored only after addFreshEntity, so onHeld can look the entity up in
                // the level.
                data.putInt(TAG_PROJECTILE_ID, projectile.getId());
                data.putBoolean(TAG_PROJECTILE_ACTIVE, true);
            }
            // Mode 1 toggles on press; the other modes do nothing on press and are served by the
            // onTick helpers.
            case 1 -> toggleLimitlessWorld(instance, livingEntity, data);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld, int mode) {
        if (mode != 0 || livingEntity.level().isClientSide()) {
            return false;
        }

        CompoundTag data = instance.getOrCreateTag();
        // The raw held ticks are stored on every call, separately from the power scale.
        data.putInt(TAG_BULLET_CHARGE_TICKS, ticksHeld);

        // Power scale rises by 1 every 2 held ticks and caps at 150, or higher with Limit Breaker
        // slotted. Displayed power is scale / 10, so one power level takes 20 ticks and the base
        // 15.0 cap takes 300 ticks.
        int powerUpRate = 2;
        if (ticksHeld > 0 && ticksHeld % powerUpRate == 0) {
            int currentPower = data.getInt(TAG_POWER_SCALE);
            // The cap is in tenths: 150 normally, 200 with Limit Breaker, and 250 with Limit
            // Breaker when mastered.
            int maxScale = (BULLET_MAX_SCALE + this.powerBreakExtraLevels(instance, livingEntity)) * 10;
            int newPower = Math.min(maxScale, currentPower + 1);
            // The tag is written and marked dirty only when the value changes, so nothing is
            // rewritten once the cap is reached.
            if (newPower != currentPower) {
                data.putInt(TAG_POWER_SCALE, newPower);
                instance.markDirty();
            }
        }

        int projectileId = data.getInt(TAG_PROJECTILE_ID);
        // The entity is looked up by the stored id; if it is missing or of another type, the reset
        // below runs.
        var entityObj = livingEntity.level().getEntity(projectileId);
        if (entityObj instanceof AuraBulletProjectile projectile) {
            // The preview's age is set back to 0 on every held tick and its position is set to
            // follow the user's eyes.
            projectile.setAge(0);
            projectile.setPos(this.getBulletPosition(livingEntity, projectile));
            int scale = data.getInt(TAG_POWER_SCALE);
            float power = scale / 10.0f;

            // Power is truncated to a whole level. For example, scale 47 gives power 4.7 and level
            // 4, which means speed 1.6 and damage 100.
            int i = (int) power;
            if (i >= 1) {
                // Speed rises by 0.4 per level and reaches its 2.0 cap at level 5.
                projectile.setSpeed(Math.min(0.4f * i, 2.0f));
                float mult = 25.0f;
                projectile.setDamage(mult * i);
                if (i > 4) {
                    int explosionMult = 3;
                    // An explosion is set only above level 4, with radius i minus 3 but never
                    // below 8: levels 5 to 11 give 8, and level 12 gives 9.
                    int radius = Math.max(i - explosionMult, 8);
                    projectile.setExplosionRadius(radius);
                }
                // Size uses the fractional power, so power 4.7 gives size 0.87.
                projectile.setSize(0.4f + 0.1f * power);
                projectile.setColor(this.getBulletColor(power));
                projectile.setSkill(livingEntity, instance, this, mode, power);
            }

            TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, ParticleTypes.ELECTRIC_SPARK, 1.0);
            if (livingEntity instanceof Player player) {
                Component message = Component.translatable("tensura.skill.power_scale", String.format(Locale.ROOT, "%.1f", power))
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_GREEN));
                player.displayClientMessage(message, true);
            }
            return true;
        }

        // The preview is gone, so the id, active flag and scale are cleared; onRelease will then
        // see no preview and no power.
        data.putInt(TAG_PROJECTILE_ID, 0);
        data.putBoolean(TAG_PROJECTILE_ACTIVE, false);
        data.putInt(TAG_POWER_SCALE, 0);
        instance.markDirty();
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld, int toggleCode, int mode) {
        if (mode != 0 || livingEntity.level().isClientSide()) {
            return;
        }

        CompoundTag data = instance.getOrCreateTag();
        // The preview is discarded first, so it neither stays behind after a failed release nor
        // fires alongside the real volley.
        if (data.getInt(TAG_PROJECTILE_ID) > 0) {
            var entity = livingEntity.level().getEntity(data.getInt(TAG_PROJECTILE_ID));
            if (entity instanceof AuraBulletProjectile projectileEntity) {
                projectileEntity.discard();
            }
        }
        // Here the cap is in whole levels, not the tenths used in onHeld.
        int maxScale = BULLET_MAX_SCALE + this.powerBreakExtraLevels(instance, livingEntity);
        // The time-based level is at least 3 and gains one level per 30 ticks; for example, 120
        // ticks gives 7, capped at maxScale.
        int chargeScale = Math.min(maxScale, Math.max(3, 3 + ticksHeld / BULLET_CHARGE_TICKS_PER_LEVEL));
        int powerScale = data.getInt(TAG_POWER_SCALE);
        if (powerScale > 0) {
            // The larger of the time-based level and the power-based level sets the energy cost;
            // for example, a power scale of 150 gives 15.
            chargeScale = Math.max(chargeScale, Math.max(3, powerScale / 10));
        }
        // The cost is 50 per level, so level 7 costs 350. If the energy check fails, all charge
        // state is cleared and nothing fires.
        double cost = chargeScale * 50.0;
        if (EnergyHelper.isOutOfEnergy(livingEntity, cost, cost)) {
            data.putBoolean(TAG_BULLET_CHARGING, false);
            data.remove(TAG_BULLET_CHARGE_TICKS);
            data.putInt(TAG_POWER_SCALE, 0);
            data.putInt(TAG_PROJECTILE_ID, 0);
            data.putBoolean(TAG_PROJECTILE_ACTIVE, false);
            return;
        }

        // onHeld caps the power scale at 10 times maxScale, so the scale here is at most maxScale.
        int scale = Math.max(0, Math.min(maxScale, powerScale / 10));
        // A power scale below 10 (fewer than 20 held ticks) fizzles: state is reset and a
        // spell-cast sound plays instead of firing.
        if (scale < 1) {
            data.putBoolean(TAG_BULLET_CHARGING, false);
            data.remove(TAG_BULLET_CHARGE_TICKS);
            data.putInt(TAG_POWER_SCALE, 0);
            data.putInt(TAG_PROJECTILE_ID, 0);
            data.putBoolean(TAG_PROJECTILE_ACTIVE, false);
            livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.0f);
            return;
        }

        // The bullet count is 3 plus one per 5 levels, so level 4 gives 3, level 15 gives 6 and
        // level 25 gives 8.
        int bulletCount = this.getBulletCount(scale);
        livingEntity.swing(InteractionHand.MAIN_HAND, true);
        for (int i = 0; i < bulletCount; i++) {
            this.spawnBullet(instance, livingEntity, mode, scale, i, bulletCount);
        }

        // Only releases at level 3 or higher earn a mastery point.
        if (scale >= 3) {
            instance.addMasteryPoint(livingEntity);
        }

        // Charge state is cleared after a successful volley, so the next press starts fresh.
        data.putInt(TAG_PROJECTILE_ID, 0);
        data.putBoolean(TAG_PROJECTILE_ACTIVE, false);
        data.putInt(TAG_POWER_SCALE, 0);
        data.putBoolean(TAG_BULLET_CHARGING, false);
        data.remove(TAG_BULLET_CHARGE_TICKS);
        livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private Vec3 getBulletPosition(LivingEntity livingEntity, AuraBulletProjectile projectile) {
        // The bullet is pushed along the look direction by half the user's width plus its own
        // width, so it starts outside the user's box.
        Vec3 offset = livingEntity.getLookAngle().scale(livingEntity.getBbWidth() / 2.0f + projectile.getBbWidth());
        return livingEntity.getEyePosition().add(offset);
    }

    private int getBulletCount(int scale) {
        return 3 + scale / 5;
    }

    private void spawnBullet(ManasSkillInstance instance, LivingEntity livingEntity, int mode, float power, int index, int total) {
        AuraBulletProjectile projectile = new BouncingAuraBulletProjectile(livingEntity.level(), livingEntity);
        // Fired bullets use physics, unlike the preview.
        projectile.noPhysics = false;
        float speed = Math.min(0.4f * power, 2.0f);
        projectile.setSpeed(speed);
        float mult = 25.0f;
        // Damage is 25 per whole level, so level 10 gives 250.
        projectile.setDamage(mult * power);
        projectile.setSize(0.4f + 0.1f * power);
        projectile.setColor(this.getBulletColor(power));
        projectile.setSkill(livingEntity, instance, this, mode, power);

        Vec3 look = livingEntity.getLookAngle();
        // Crossing the look vector with up gives a horizontal sideways axis; when looking straight
        // up or down the result is near zero, so +X is used instead of normalising a zero vector.
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-8) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        // Offsets are centred on the middle bullet. With 5 bullets, index minus 2 gives side
        // offsets from -0.7 to 0.7 and yaw offsets from -0.16 to 0.16 radians.
        double sideOffset = total > 1 ? (index - (total - 1) / 2.0) * 0.35 : 0.0;
        float yawOffset = total > 1 ? (float) ((index - (total - 1) / 2.0) * 0.08) : 0.0f;
        projectile.setPos(this.getBulletPosition(livingEntity, projectile).add(right.scale(sideOffset)));
        projectile.shootFromRot(look.yRot(yawOffset));
        livingEntity.level().addFreshEntity(projectile);
    }

    private int getBulletColor(float power) {
        // The colour is blended inside four power bands (0–5, 5–10, 10–15 and 15–20); power of 20
        // or more falls into the last band.
        if (power < 5.0f) {
            return AuraBulletProjectile.getColorBySize(power, 0.0f, 5.0f, 15788046, 16766720);
        }
        if (power < 10.0f) {
            return AuraBulletProjectile.getColorBySize(power, 5.0f, 10.0f, 16766720, 5636095);
        }
        if (power < 15.0f) {
            return AuraBulletProjectile.getColorBySize(power, 10.0f, 15.0f, 5636095, 5416173);
        }
        return AuraBulletProjectile.getColorBySize(power, 15.0f, 20.0f, 5416173, 7747016);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        if (livingEntity.level().isClientSide()) {
            return;
        }
        CompoundTag data = instance.getOrCreateTag();
        // The Limit Breaker flag is rewritten and marked dirty only when slotting changes.
        boolean limitBreakerEquipped = AbaddonHelper.isLimitBreakerInSlot(livingEntity, instance);
        if (data.getBoolean(TAG_POWER_BREAK) != limitBreakerEquipped) {
            data.putBoolean(TAG_POWER_BREAK, limitBreakerEquipped);
            instance.markDirty();
        }
        // The helpers run every server tick in this fixed order; the inner world is ticked only
        // while its flag is set.
        AbaddonHelper.syncLimitBreaker(instance, livingEntity);
        AbaddonHelper.syncDimensionalRupture(instance, livingEntity);
        AbaddonHelper.tickDimensionalRuptureSeverance(livingEntity, instance);
        AbaddonHelper.tickNihilitySupply(instance, livingEntity);
        AbaddonHelper.tickRapture(instance, livingEntity);
        AbaddonHelper.tickRaptureDebuffWindow(instance, livingEntity);
        if (isLimitlessWorldActive(instance)) {
            tickLimitlessWorld(instance, livingEntity, data);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity self) {
        if (self.level().isClientSide()) {
            return;
        }
        // This toggle flag is the one read by the damage hooks for the attack bonus and the
        // spatial reduction.
        skillInstance.getOrCreateTag().putBoolean(TAG_REALITY_BREAKER, true);
        skillInstance.markDirty();
    }

    @Override
    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity self) {
        if (self.level().isClientSide()) {
            return;
        }
        skillInstance.getOrCreateTag().putBoolean(TAG_REALITY_BREAKER, false);
        skillInstance.markDirty();
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity self, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // The spatial-rupture bypass is applied to every outgoing hit before any bonus.
        BreakerHelper.applySpatialRuptureOffenseBypass(self, AbaddonHelper.isDimensionalRuptureInSlot(self, instance), source);
        // For a direct physical hit, without Mystic Aura active, 75% of the attack damage
        // attribute is added; an attack of 20 adds 15.
        if (isRealityBreakerActive(instance)
                && isPhysicalAttack(source, self)
                && !self.hasEffect(NightmareMobEffects.MYSTIC_AURA)) {
            float bonus = (float) (self.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.75);
            amount.set(amount.get() + bonus);
        }
        // This runs after the toggle bonus, so the inner-world boost scales from the already
        // raised amount.
        if (isLimitlessWorldActive(instance) && isPhysicalAttack(source, self)) {
            handleLimitlessWorldHit(instance, self, target, amount);
        }
        // The helper receives the final amount after both bonuses. The method returns true in
        // every case.
        AbaddonHelper.onSpatialDamageDealt(instance, self, source, amount.get());
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity self, DamageSource source, Changeable<Float> amount) {
        // If the helper returns false, the method returns at once and the spatial reduction is
        // skipped.
        if (!AbaddonHelper.onTakenDamage(instance, self, source, amount)) {
            return false;
        }
        if (isRealityBreakerActive(instance) && TensuraDamageHelper.isSpatialDamage(source)) {
            // Spatial damage is cut to 70%, or 50% when mastered, so a hit of 100 becomes 70 or
            // 50.
            float reduction = instance.isMastered(self) ? 0.5f : 0.7f;
            amount.set(amount.get() * reduction);
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity self,
            @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Returns false, which blocks the effect, when the helper reports magicule poison as
        // blocked.
        return !AbaddonHelper.blocksMagiculePoison(self, instance, effect.get());
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public int getAcquirementMastery(LivingEntity livingEntity) {
        return 0;
    }

    private static boolean isSandalphonMode(int mode) {
        return mode >= 0 && mode <= 4;
    }

    private static boolean isSandalphonAbsorbed(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SANDALPHON_ABSORBED);
    }

    private boolean isModeInSlot(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return isInSlot(entity, instance, mode);
    }

    private static boolean isRealityBreakerActive(ManasSkillInstance instance) {
        // A null instance counts as inactive.
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_REALITY_BREAKER);
    }

    private static boolean isLimitlessWorldActive(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_LIMITLESS_WORLD);
    }

    private static boolean isPhysicalAttack(DamageSource source, LivingEntity self) {
        // The direct entity must be the user, so projectiles the user fires do not count.
        return TensuraDamageHelper.isPhysicalAttack(source) && source.getDirectEntity() == self;
    }

    private int powerBreakExtraLevels(ManasSkillInstance instance, LivingEntity entity) {
        // Returns 0 without Limit Breaker slotted, 5 with it, and 10 with it when mastered.
        return instance != null && AbaddonHelper.isLimitBreakerInSlot(entity, instance)
                ? (instance.isMastered(entity) ? POWER_BREAK_EXTRA_LEVELS_MASTERED : POWER_BREAK_EXTRA_LEVELS)
                : 0;
    }

    private static void toggleLimitlessWorld(ManasSkillInstance instance, LivingEntity self, CompoundTag data) {
        // A press while the inner world is active ends it instead of restarting it.
        if (isLimitlessWorldActive(instance)) {
            deactivateLimitlessWorld(instance, self, data);
            return;
        }
        int duration = instance.isMastered(self) ? LIMITLESS_WORLD_DURATION_TICKS_MASTERED : LIMITLESS_WORLD_DURATION_TICKS;
        // Only a server player whose session begins successfully activates it; in every other case
        // the flags are cleared and nothing starts.
        if (self instanceof ServerPlayer player && AbaddonInnerWorldSessionHelper.begin(player, duration)) {
            data.putBoolean(TAG_LIMITLESS_WORLD, true);
            // The expiry is stored as absolute game time; at time 1000 and base duration, it
            // expires at 4600.
            data.putLong(TAG_LIMITLESS_WORLD_EXPIRES, self.level().getGameTime() + duration);
            data.putInt(TAG_LIMITLESS_WORLD_BOOST, 0);
            // The user is blockaded for the full duration, with a non-ambient effect whose
            // particles and icon are hidden.
            self.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), duration, 0, false, false, false));
            return;
        }
        data.putBoolean(TAG_LIMITLESS_WORLD, false);
        data.remove(TAG_LIMITLESS_WORLD_EXPIRES);
        data.remove(TAG_LIMITLESS_WORLD_BOOST);
    }

    private static void deactivateLimitlessWorld(ManasSkillInstance instance, LivingEntity self, CompoundTag data) {
        // Clears the inner-world tags and the user's blockade, and closes a player's session; the
        // toggle and the tick checks both use it.
        data.putBoolean(TAG_LIMITLESS_WORLD, false);
        data.remove(TAG_LIMITLESS_WORLD_EXPIRES);
        data.remove(TAG_LIMITLESS_WORLD_BOOST);
        self.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        if (self instanceof ServerPlayer player) {
            AbaddonInnerWorldSessionHelper.endSession(player);
        }
    }

    private static void tickLimitlessWorld(ManasSkillInstance instance, LivingEntity self, CompoundTag data) {
        // If the session has already ended, the skill state is closed to match.
        if (self instanceof ServerPlayer player && !AbaddonInnerWorldSessionHelper.isActive(player.getUUID())) {
            deactivateLimitlessWorld(instance, self, data);
            return;
        }
        long expires = data.getLong(TAG_LIMITLESS_WORLD_EXPIRES);
        // The expiry is checked every tick; a missing key reads as 0, which ends the world
        // immediately.
        if (expires <= self.level().getGameTime()) {
            deactivateLimitlessWorld(instance, self, data);
            return;
        }
        AABB aabb = new AABB(
                self.getX() - LIMITLESS_WORLD_RADIUS, self.getY() - LIMITLESS_WORLD_RADIUS, self.getZ() - LIMITLESS_WORLD_RADIUS,
                self.getX() + LIMITLESS_WORLD_RADIUS, self.getY() + LIMITLESS_WORLD_RADIUS, self.getZ() + LIMITLESS_WORLD_RADIUS);
        // Each tick, every living, non-allied player in the cube gets a 40-tick blockade
        // refreshed; other mobs are skipped.
        for (LivingEntity target : self.level().getEntitiesOfClass(LivingEntity.class, aabb)) {
            if (target == self || !target.isAlive() || target.isAlliedTo(self)) {
                continue;
            }
            if (target instanceof Player) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 40, 0, false, false, false));
            }
        }
    }

    private static void handleLimitlessWorldHit(ManasSkillInstance instance, LivingEntity self, LivingEntity target, Changeable<Float> amount) {
        CompoundTag data = instance.getOrCreateTag();
        // The boost rises by one per direct physical hit and is cleared only when the world ends.
        // Bonus equals base times boost times 0.075, so the third hit on a base of 100 adds 22.5.
        int boost = data.getInt(TAG_LIMITLESS_WORLD_BOOST) + 1;
        data.putInt(TAG_LIMITLESS_WORLD_BOOST, boost);
        float base = amount.get();
        float bonus = base * (boost * 0.075f);

        // With any nihility, the bonus is dealt as separate void damage costing half of it in
        // nihility, and the hit keeps its base amount; if that nihility cost cannot be paid, no
        // bonus is given.
        if (NihilityHelper.get(self) > 0) {
            float voidAmount = bonus;
            if (NihilityHelper.tryConsume(self, voidAmount / 2.0)) {
                VoidDamageHelper.hurtWithVoid(target, self, voidAmount);
            }
            amount.set(base);
            return;
        }
        // Without nihility, the bonus is added directly, and from the fourth hit each hit also
        // charges 500 times the boost in magicules (2000 on the fourth); the bonus applies
        // whatever that charge returns.
        amount.set(base + bonus);
        if (boost >= 4) {
            double cost = 500.0 * boost;
            EnergyHelper.isOutOfMagiculeConsuming(self, cost);
        }
    }

    // Configuration
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns this skill's section of the shared Nightmare ultimate skill config.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Abaddon;
    }
}
