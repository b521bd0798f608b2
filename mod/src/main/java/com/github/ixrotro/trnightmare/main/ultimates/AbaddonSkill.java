/*
 * Implements an ultimate skill with two modes, a charged bullet volley (mode 0) and a timed
 * inner-world field (mode 1), plus a toggle that changes damage dealt and taken. Every piece of
 * runtime state lives in the skill instance's tag, under the keys below. That includes charge
 * scale, placeholder projectile id, the toggle flag, field expiry and hit boost. For the volley,
 * onPressed spawns a placeholder bullet, onHeld grows it while the key is held, and onRelease
 * discards it and fires the real bullets. onTick drives the field each server tick, and
 * onForgetSkill resets every key and ends any open session.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AbaddonInnerWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.entity.projectile.BouncingAuraBulletProjectile;
import com.github.ixrotro.trnightmare.main.interfaces.INihilityAbility;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.AbaddonHelper;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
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
 * Server-side handlers return early on the client, so the tag is only written on the server.
 */
public class AbaddonSkill extends UltimateSkill implements INihilityAbility {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate/abaddon.png");
    private static final String TAG_SANDALPHON_ABSORBED = "abaddon_sandalphon_absorbed";
    private static final String TAG_BULLET_CHARGING = "abaddon.bullet_charging";
    private static final String TAG_BULLET_CHARGE_TICKS = "abaddon.bullet_charge_ticks";
    private static final String TAG_POWER_SCALE = "PowerScale";
    private static final String TAG_PROJECTILE_ID = "abaddon.projectile_id";
    private static final String TAG_PROJECTILE_ACTIVE = "abaddon.projectile_active";
    private static final String TAG_REALITY_BREAKER = "abaddon.reality_breaker_active";
    private static final String TAG_LIMITLESS_WORLD = "abaddon.limitless_world_active";
    private static final String TAG_LIMITLESS_WORLD_EXPIRES = "abaddon.limitless_world_expires_at";
    private static final String TAG_LIMITLESS_WORLD_BOOST = "abaddon.limitless_world_boost";
    private static final String TAG_POWER_BREAK = "breaker.power_break_active";

    /**
     * Ticks of holding per extra scale level in the release cost: with the base of 3, holding 90
     * ticks gives 3 + 90 / 30 = 6.
     */
    private static final int BULLET_CHARGE_TICKS_PER_LEVEL = 30;
    /**
     * Base cap on bullet size; the stored power scale is kept in tenths, so its own cap is ten
     * times this plus any extra levels.
     */
    private static final int BULLET_MAX_SCALE = 15;
    private static final int POWER_BREAK_EXTRA_LEVELS = 5;
    private static final int POWER_BREAK_EXTRA_LEVELS_MASTERED = 10;
    /**
     * Field duration in ticks: 20 ticks per second times 180 seconds gives 3600, and 7200 once
     * mastered.
     */
    private static final int LIMITLESS_WORLD_DURATION_TICKS = 20 * 60 * 3;
    private static final int LIMITLESS_WORLD_DURATION_TICKS_MASTERED = 20 * 60 * 6;
    /**
     * Half the side of the cube scanned around the caster each tick, so the field reaches 24
     * blocks along each axis rather than a sphere.
     */
    private static final double LIMITLESS_WORLD_RADIUS = 25D - 1D;

    public AbaddonSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return AbaddonHelper.cfg().mpAcquirement;
    }

    @Override
    public double grantedMaxNihility() {
        // The config value can raise the granted nihility but never lower it below 25,000.
        return Math.max(AbaddonHelper.cfg().maxNihility, 25_000D);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean shiftDown) {
        // Flips between the two modes, whatever the current value or the shift key.
        return currentMode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "abaddon.bullet_break_storm";
            case 1 -> "abaddon.limitless_world";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.abaddon.bullet_break_storm");
            case 1 -> Component.translatable("trnightmare.skill.mode.abaddon.limitless_world");
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the config switch and the gamerule must be on; either one off blocks learning.
        if (!AbaddonHelper.cfg().enableUltimateEvolution) {
            return false;
        }

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double threshold) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;

        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;

        if (!AbaddonHelper.cfg().enableUltimateEvolution) {
            return false;
        }

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }

        if (UltimateEvolutionHelper.hasEvolved(entity, UltimateSkills.ABADDON.get())) {
            return false;
        }

        return EvolutionConditions.BREAKER_TO_ABADDON != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.BREAKER_TO_ABADDON)
                && EnergyHelper.getMaxMagicule(entity) >= AbaddonHelper.cfg().mpAcquirement
                && UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.ABADDON.get(),
                EvolutionConditions.BREAKER_TO_ABADDON,
                Component.translatable("trnightmare.evolution.abaddon").withStyle(ChatFormatting.DARK_RED),
                UniqueSkills.BREAKER.get(),
                UltimateSkills.SANDALPHON_JUDGMENT.get()
        );
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies skip the bonus skills, so only a lasting acquisition grants the barrier
        // and spacetime manipulation.
        if (!instance.isTemporarySkill()) {
            MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
            TensuraSkillInstance manip = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
            SkillHelper.learnSkill(entity, manip);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Every tag key the skill writes is reset so a later relearn starts with no charge, no
        // toggle and no field. The blockade effect and the inner-world session are ended too, so
        // forgetting mid-field leaves nothing behind.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_REALITY_BREAKER, false);
        tag.putBoolean(TAG_LIMITLESS_WORLD, false);
        tag.remove(TAG_LIMITLESS_WORLD_EXPIRES);
        tag.remove(TAG_LIMITLESS_WORLD_BOOST);
        tag.putBoolean(TAG_BULLET_CHARGING, false);
        tag.remove(TAG_BULLET_CHARGE_TICKS);
        tag.putInt(TAG_POWER_SCALE, 0);
        tag.putInt(TAG_PROJECTILE_ID, 0);
        tag.putBoolean(TAG_PROJECTILE_ACTIVE, false);
        tag.putBoolean(TAG_POWER_BREAK, false);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        if (entity instanceof ServerPlayer player) {
            AbaddonInnerWorldSessionHelper.endSession(player);
        }
        AbaddonHelper.clear(instance, entity);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any mastery value from 0 up allows toggling the damage-modifying flag.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        switch (mode) {
            case 0 -> {
                // Tracking is reset before the new placeholder spawns, so a leftover id or scale
                // from an earlier press is never reused.
                tag.putBoolean(TAG_BULLET_CHARGING, true);
                tag.putInt(TAG_BULLET_CHARGE_TICKS, 0);
                tag.putInt(TAG_POWER_SCALE, 0);
                tag.putInt(TAG_PROJECTILE_ID, 0);
                tag.putBoolean(TAG_PROJECTILE_ACTIVE, false);

                AuraBulletProjectile projectile = new BouncingAuraBulletProjectile(entity.level(), entity);
                // The placeholder has no physics or gravity and is moved to the caster's face by
                // onHeld every tick; it only shows the charge and is never fired itself.
                projectile.noPhysics = true;
                projectile.setSpeed(1);
                projectile.setSize(0.4F);
                projectile.setColor(getBulletColor(0));
                projectile.setSkill(entity, instance, this, mode, 0);
                projectile.setNoGravity(true);
                projectile.setPos(getBulletPosition(entity, projectile));
                entity.level().addFreshEntity(projectile);
                // The entity id is stored so onHeld and onRelease can find this placeholder again
                // through a level lookup.
                tag.putInt(TAG_PROJECTILE_ID, projectile.getId());
                tag.putBoolean(TAG_PROJECTILE_ACTIVE, true);
            }
            case 1 -> toggleLimitlessWorld(instance, entity, tag);
            default -> {}
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        if (mode != 0 || entity.level().isClientSide()) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_BULLET_CHARGE_TICKS, ticks);
        // The scale rises by one tenth every other tick, so size grows by 1.0 per second (20
        // ticks) and reaches the base cap of 150 (size 15.0) after 300 ticks, higher with Limit
        // Breaker slotted.
        if (ticks > 0 && ticks % 2 == 0) {
            int scale = tag.getInt(TAG_POWER_SCALE);
            // Example: without Limit Breaker the cap is 15 * 10 = 150; with mode 7 slotted it is
            // 200, or 250 when mastered, and scale stops rising once it reaches that.
            int next = Math.min((BULLET_MAX_SCALE + powerBreakExtraLevels(instance, entity)) * 10, scale + 1);
            if (next != scale) {
                tag.putInt(TAG_POWER_SCALE, next);
                instance.markDirty();
            }
        }
        int projectileId = tag.getInt(TAG_PROJECTILE_ID);
        Entity projectileEntity = entity.level().getEntity(projectileId);
        if (projectileEntity instanceof AuraBulletProjectile projectile) {
            // Resetting the age each held tick keeps the placeholder from aging while the key is
            // held.
            projectile.setAge(0);
            projectile.setPos(getBulletPosition(entity, projectile));
            int scale = tag.getInt(TAG_POWER_SCALE);
            float size = (float)scale / 10;
            // Stats follow only whole size steps, so the placeholder keeps its initial look until
            // scale reaches 10 (size 1.0).
            int intSize = (int) size;
            if (intSize >= 1) {
                // Speed is 0.4 per whole size and caps at 2 from size 5; damage is 25 per whole
                // size, e.g. size 4 gives speed 1.6 and damage 100.
                projectile.setSpeed(Math.min(0.4F * intSize, 2));
                projectile.setDamage(25 * intSize);
                if (intSize > 4) {
                    // From size 5 the explosion radius is at least 8: sizes 5 to 11 all give 8,
                    // size 12 gives 9.
                    projectile.setExplosionRadius(Math.max(intSize - 3, 8));
                }
                projectile.setSize(0.4F + 0.1F * size);
                projectile.setColor(getBulletColor(size));
                projectile.setSkill(entity, instance, this, mode, size);
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ELECTRIC_SPARK, 1);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.power_scale", String.format(Locale.ROOT, "%.1f", size)).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_GREEN)), true);
            }
            return true;
        }

        // The placeholder is gone (or never spawned), so tracking and scale are cleared and the
        // hold reports false.
        tag.putInt(TAG_PROJECTILE_ID, 0);
        tag.putBoolean(TAG_PROJECTILE_ACTIVE, false);
        tag.putInt(TAG_POWER_SCALE, 0);
        instance.markDirty();
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int key, int mode) {
        if (mode != 0 || entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The placeholder is discarded first, so it neither stays behind after a failed release
        // nor fires alongside the real volley. Entity ids are positive, and 0 is the cleared
        // value, so the lookup runs only while a placeholder is tracked.
        if (tag.getInt(TAG_PROJECTILE_ID) > 0) {
            Entity projectileEntity = entity.level().getEntity(tag.getInt(TAG_PROJECTILE_ID));
            if (projectileEntity instanceof AuraBulletProjectile projectile) {
                projectile.discard();
            }
        }
        int maxScale = BULLET_MAX_SCALE + powerBreakExtraLevels(instance, entity);
        // Cost scale takes the larger of the tick-based level (minimum 3) and the held size
        // (minimum 3), capped at maxScale. Example: 90 ticks gives 6, held scale 45 gives 4, so
        // cost uses 6 and needs 6 * 50 = 300.
        int chargedScale = Math.min(maxScale, Math.max(3, 3 + ticks / BULLET_CHARGE_TICKS_PER_LEVEL));
        int heldScale = tag.getInt(TAG_POWER_SCALE);
        if (heldScale > 0) {
            chargedScale = Math.max(chargedScale, Math.max(3, heldScale / 10));
        }
        double requiredMp = chargedScale * 50D;
        double requiredAura = EnergyHelper.isOutOfMagiculeConsuming(entity, requiredMp);
        // A positive result means the caster cannot pay; charge state is cleared and nothing
        // fires, with the placeholder already discarded above.
        if (requiredAura > 0) {
            tag.putBoolean(TAG_BULLET_CHARGING, false);
            tag.remove(TAG_BULLET_CHARGE_TICKS);
            tag.putInt(TAG_POWER_SCALE, 0);
            tag.putInt(TAG_PROJECTILE_ID, 0);
            tag.putBoolean(TAG_PROJECTILE_ACTIVE, false);
            return;
        }
        // The same amount is drained from aura and from magicule. This happens before the size
        // check below, so a release that fires nothing still pays for at least scale 3 (150 of
        // each).
        EnergyHelper.drainEnergy(entity, entity, requiredMp, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);
        EnergyHelper.drainEnergy(entity, entity, requiredMp, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        // The bullet size comes only from the stored scale, which onHeld caps at 10 times
        // maxScale, so a release under 20 held ticks leaves size 0 and fires nothing.
        int size = Math.max(0, Math.min(maxScale, heldScale / 10));
        if (size < 1) {
            tag.putBoolean(TAG_BULLET_CHARGING, false);
            tag.remove(TAG_BULLET_CHARGE_TICKS);
            tag.putInt(TAG_POWER_SCALE, 0);
            tag.putInt(TAG_PROJECTILE_ID, 0);
            tag.putBoolean(TAG_PROJECTILE_ACTIVE, false);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        // Bullet count grows by one per five sizes: size 4 fires 3, size 15 fires 6, size 25 fires
        // 8.
        int bulletCount = getBulletCount(size);
        entity.swing(InteractionHand.MAIN_HAND, true);
        for (int i = 0; i < bulletCount; i++) {
            spawnBullet(instance, entity, mode, size, i, bulletCount);
        }
        // Mastery is only earned by volleys of size 3 or more, i.e. a stored scale of at least 30.
        if (size >= 3) {
            instance.addMasteryPoint(entity);
        }

        // All charge keys are cleared after firing, so the next press starts from zero.
        tag.putInt(TAG_PROJECTILE_ID, 0);
        tag.putBoolean(TAG_PROJECTILE_ACTIVE, false);
        tag.putInt(TAG_POWER_SCALE, 0);
        tag.putBoolean(TAG_BULLET_CHARGING, false);
        tag.remove(TAG_BULLET_CHARGE_TICKS);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private Vec3 getBulletPosition(LivingEntity entity, AuraBulletProjectile projectile) {
        // The offset is half the caster's width plus the bullet's width, putting the bullet just
        // ahead of the eyes along the look direction, clear of the caster's own box.
        Vec3 facing = entity.getLookAngle().scale(entity.getBbWidth() / 2F + projectile.getBbWidth());
        return entity.getEyePosition().add(facing);
    }

    private int getBulletCount(int powerScale) {
        return 3 + powerScale / 5;
    }

    private void spawnBullet(ManasSkillInstance instance, LivingEntity entity, int mode, float powerScale, int index, int count) {
        AuraBulletProjectile projectile = new BouncingAuraBulletProjectile(entity.level(), entity);
        projectile.noPhysics = false;
        // Fired bullets use the same stat rules as the held placeholder: 0.4 speed per size capped
        // at 2, 25 damage per size, size 0.4 plus 0.1 per level.
        float speed = Math.min(0.4F * powerScale, 2);
        projectile.setSpeed(speed);
        projectile.setDamage(25 * powerScale);
        projectile.setSize(0.4F + 0.1F * powerScale);
        projectile.setColor(getBulletColor(powerScale));
        projectile.setSkill(entity, instance, this, mode, powerScale);
        Vec3 look = entity.getLookAngle();
        // The sideways axis is look crossed with up; looking straight up or down makes that
        // product near zero, so world X is used instead of normalizing a zero vector.
        Vec3 lateral = look.cross(new Vec3(0, 1, 0));
        if (lateral.lengthSqr() < 1.0E-8) {
            lateral = new Vec3(1, 0, 0);
        } else {
            lateral = lateral.normalize();
        }
        // Bullets are centered on the look line. With 3 bullets, indexes 0, 1, 2 give side offsets
        // -0.35, 0, 0.35 blocks and yaw offsets -0.08, 0, 0.08 radians, so the volley fans out.
        double offset = count > 1 ? (index - (count - 1) / 2D) * 0.35D : 0.0D;
        float yawOffset = count > 1 ? (float)((index - (count - 1) / 2D) * 0.08D) : 0.0F;
        projectile.setPos(getBulletPosition(entity, projectile).add(lateral.scale(offset)));
        projectile.shootFromRot(look.yRot(yawOffset));
        entity.level().addFreshEntity(projectile);
    }

    private int getBulletColor(float powerScale) {
        // Color is interpolated within one of four size bands (0–5, 5–10, 10–15, 15–20), each band
        // starting from the end color of the previous one so the shade changes without jumps.
        if (powerScale < 5.0F) {
            return AuraBulletProjectile.getColorBySize(powerScale, 0.0F, 5.0F, 15788046, 16766720);
        } else if (powerScale < 10.0F) {
            return AuraBulletProjectile.getColorBySize(powerScale, 5.0F, 10.0F, 16766720, 5636095);
        } else {
            return powerScale < 15.0F ? AuraBulletProjectile.getColorBySize(powerScale, 10.0F, 15.0F, 5636095, 5416173) : AuraBulletProjectile.getColorBySize(powerScale, 15.0F, 20.0F, 5416173, 7747016);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The slot check for mode 7 is recomputed every tick and stored, so the flag follows slot
        // changes as they happen.
        boolean powerBreakActive = isModeInSlot(instance, entity, 7);
        tag.putBoolean(TAG_POWER_BREAK, powerBreakActive);

        AbaddonHelper.syncLimitBreaker(instance, entity);
        AbaddonHelper.syncDimensionalRupture(instance, entity);
        AbaddonHelper.tickNihilitySupply(instance, entity);
        AbaddonHelper.tickRapture(instance, entity);
        AbaddonHelper.tickRaptureDebuffWindow(instance, entity);

        // The field is only ticked while its flag is set, so expiry and session checks stop once
        // it is deactivated.
        if (isLimitlessWorldActive(instance)) {
            tickLimitlessWorld(instance, entity, tag);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // The toggle only sets a tag flag; onDamageEntity and onTakenDamage read it on each
            // hit.
            skillInstance.getOrCreateTag().putBoolean(TAG_REALITY_BREAKER, true);
            skillInstance.markDirty();
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            skillInstance.getOrCreateTag().putBoolean(TAG_REALITY_BREAKER, false);
            skillInstance.markDirty();
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The bonus only applies to physical hits whose direct entity is the owner, and not while
        // the owner has the mystic aura effect. It adds 75% of attack damage, e.g. 10 attack
        // damage adds 7.5.
        if (isRealityBreakerActive(instance) && isPhysicalAttack(source, owner) && !owner.hasEffect(NightmareMobEffects.MYSTIC_AURA)) {
            float strengthBonus = (float) (owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.75D);
            amount.set(amount.get() + strengthBonus);
        }

        // This runs after the toggle bonus, so the field's per-hit bonus is a percentage of the
        // already raised amount.
        if (isLimitlessWorldActive(instance) && isPhysicalAttack(source, owner)) {
            handleLimitlessWorldHit(instance, owner, target, amount);
        }

        // The spatial-damage hook sees the amount after both bonuses, in the same order as above.
        AbaddonHelper.onSpatialDamageDealt(instance, owner, source, amount.get());

        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // If the helper rejects the damage, this returns false at once and the toggle reduction
        // below is never applied.
        if (!AbaddonHelper.onTakenDamage(instance, entity, source, amount)) {
            return false;
        }

        if (isRealityBreakerActive(instance) && TensuraDamageHelper.isSpatialDamage(source)) {
            // Spatial damage taken is cut to 70%, or 50% once mastered; 20 incoming becomes 14 or
            // 10.
            float multiplier = instance.isMastered(entity) ? 0.5F : 0.7F;
            amount.set(amount.get() * multiplier);
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity effectSource, Changeable<MobEffectInstance> effect) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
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
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_REALITY_BREAKER);
    }

    private static boolean isLimitlessWorldActive(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_LIMITLESS_WORLD);
    }

    private static boolean isPhysicalAttack(DamageSource source, LivingEntity entity) {
        return TensuraDamageHelper.isPhysicalAttack(source) && source.getDirectEntity() == entity;
    }

    private int powerBreakExtraLevels(ManasSkillInstance instance, LivingEntity entity) {
        // Extra size levels come only while mode 7 is slotted: 5 normally, 10 once mastered,
        // otherwise 0.
        return instance != null && isModeInSlot(instance, entity, 7)
                ? (instance.isMastered(entity) ? POWER_BREAK_EXTRA_LEVELS_MASTERED : POWER_BREAK_EXTRA_LEVELS)
                : 0;
    }

    private static void toggleLimitlessWorld(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        // Pressing mode 1 while the field is active turns it off, so the same key starts and stops
        // it.
        if (isLimitlessWorldActive(instance)) {
            deactivateLimitlessWorld(instance, entity, tag);
            return;
        }

        int durationTicks = instance.isMastered(entity) ? LIMITLESS_WORLD_DURATION_TICKS_MASTERED : LIMITLESS_WORLD_DURATION_TICKS;
        // Only a server player can open the inner-world session; any other entity, or a refused
        // session, leaves all field keys cleared and nothing started.
        if (!(entity instanceof ServerPlayer player) || !AbaddonInnerWorldSessionHelper.begin(player, durationTicks)) {
            tag.putBoolean(TAG_LIMITLESS_WORLD, false);
            tag.remove(TAG_LIMITLESS_WORLD_EXPIRES);
            tag.remove(TAG_LIMITLESS_WORLD_BOOST);
            return;
        }

        tag.putBoolean(TAG_LIMITLESS_WORLD, true);
        // Expiry is stored as an absolute game time, so tickLimitlessWorld only needs one
        // comparison each tick.
        tag.putLong(TAG_LIMITLESS_WORLD_EXPIRES, entity.level().getGameTime() + durationTicks);
        // The hit boost restarts at 0 for each activation and grows with every physical hit until
        // the field ends.
        tag.putInt(TAG_LIMITLESS_WORLD_BOOST, 0);
        // The caster gets a hidden blockade effect lasting exactly as long as the field;
        // deactivation removes it early.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), durationTicks, 0, false, false, false));
    }

    private static void deactivateLimitlessWorld(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        tag.putBoolean(TAG_LIMITLESS_WORLD, false);
        tag.remove(TAG_LIMITLESS_WORLD_EXPIRES);
        tag.remove(TAG_LIMITLESS_WORLD_BOOST);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        if (entity instanceof ServerPlayer player) {
            AbaddonInnerWorldSessionHelper.endSession(player);
        }
    }

    private static void tickLimitlessWorld(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        // If the session has ended elsewhere, the skill's flag and effect are brought back in line
        // with it here.
        if (entity instanceof ServerPlayer player && !AbaddonInnerWorldSessionHelper.isActive(player.getUUID())) {
            deactivateLimitlessWorld(instance, entity, tag);
            return;
        }

        long expiresAt = tag.getLong(TAG_LIMITLESS_WORLD_EXPIRES);
        // Reaching the stored game time ends the field; a missing expiry key reads as 0 and also
        // ends it on the first tick.
        if (expiresAt <= entity.level().getGameTime()) {
            deactivateLimitlessWorld(instance, entity, tag);
            return;
        }

        AABB box = new AABB(
                entity.getX() - LIMITLESS_WORLD_RADIUS,
                entity.getY() - LIMITLESS_WORLD_RADIUS,
                entity.getZ() - LIMITLESS_WORLD_RADIUS,
                entity.getX() + LIMITLESS_WORLD_RADIUS,
                entity.getY() + LIMITLESS_WORLD_RADIUS,
                entity.getZ() + LIMITLESS_WORLD_RADIUS
        );
        // The caster, dead entities and allies are skipped; of the rest, only players are
        // affected.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == entity || !target.isAlive() || target.isAlliedTo(entity)) {
                continue;
            }

            if (target instanceof Player) {
                // A 40-tick effect is reapplied every tick while the player is in range, so it
                // stays on inside the field and lapses about two seconds after they leave or the
                // field ends.
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                        40,
                        0,
                        false,
                        false,
                        false
                ));
            }
        }
    }

    private static void handleLimitlessWorldHit(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, Changeable<Float> amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Each physical hit while the field is active adds one to the stored boost before the
        // bonus is computed, so the first hit already counts as 1.
        int boost = tag.getInt(TAG_LIMITLESS_WORLD_BOOST) + 1;
        tag.putInt(TAG_LIMITLESS_WORLD_BOOST, boost);

        float baseAmount = amount.get();
        // Bonus is 7.5% of the incoming amount per boost step: at boost 4 a 20-damage hit gets 20
        // * 0.3 = 6.
        float bonusDamage = baseAmount * (boost * 0.075F);

        // With any nihility, the bonus becomes separate void damage, paid for with half its size
        // in nihility. The hit itself keeps its base amount whether or not that payment succeeds.
        if (NihilityHelper.get(owner) > 0) {
            float voidAmount = bonusDamage;
            if (NihilityHelper.tryConsume(owner, voidAmount / 2D)) {
                VoidDamageHelper.hurtWithVoid(target, owner, voidAmount);
            }
            amount.set(baseAmount);
            return;
        }

        amount.set(baseAmount + bonusDamage);

        // Without nihility the bonus is added directly. From the fourth hit on, magicule equal to
        // 500 per boost step is drained if available (2000 at boost 4). When it cannot be paid,
        // nothing is drained and the bonus still applies.
        if (boost >= 4) {
            double auraCost = 500D * boost;
            double missing = EnergyHelper.isOutOfMagiculeConsuming(owner, auraCost);
            if (missing <= 0) {
                EnergyHelper.drainEnergy(owner, owner, auraCost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
            }
        }
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // The skill's defaults come from the registered ultimate-skill config, in the entry for
        // this skill.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Abaddon;
    }
}
