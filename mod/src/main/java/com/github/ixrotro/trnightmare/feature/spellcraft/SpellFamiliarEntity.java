package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.grimoire.GrimoireSeekers;
import com.github.ixrotro.trnightmare.registry.entity.SpellFamiliarRegistration;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A summoned creature bound to the caster that fights at the caster's side.
 * It carries its own small AI: it pulls toward the threat the caster is
 * fighting and strikes once close enough.
 *
 * <p>A copy of the spell context with reduced power rides on it, so each of
 * its strikes goes through {@link SpellExecutor#affect}. The familiar is not
 * saved to the world and vanishes in a burst when the caster dies, leaves the
 * level, or its lifetime runs out.
 */
public class SpellFamiliarEntity extends PathfinderMob implements OwnableEntity {

    /**
     * Synced to clients as one tag: the design's look plus the material and size set at summon,
     * read back through look().
     */
    private static final EntityDataAccessor<CompoundTag> LOOK = SynchedEntityData.defineId(
            SpellFamiliarEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Tick the current attack beat began on (-100 = none). */
    private static final EntityDataAccessor<Integer> ATTACK_AT = SynchedEntityData.defineId(
            SpellFamiliarEntity.class, EntityDataSerializers.INT);

    /** Max health by design level 1→5 (spell potency multiplies it at summon). */
    private static final float[] HEALTH = {30f, 80f, 200f, 500f, 1200f};
    /** Fraction of the caster's power each strike carries. */
    private static final float HIT_POWER = 0.35f;
    /**
     * Ticks between strikes: 30 ticks is 1.5 s at 20 ticks per second.
     */
    private static final int ATTACK_TICKS = 30;
    /**
     * Distances in blocks, always compared squared or against distanceTo. The chase stops pushing
     * inside 0.6 × ATTACK_RANGE = 4.8 blocks. Beyond LEASH it teleports back, and targets beyond
     * LEASH are dropped.
     */
    private static final double SEEK_RANGE = 16, ATTACK_RANGE = 8, LEASH = 32, HEEL = 5;

    /**
     * Only summon sets the context. A familiar without one discards itself on its next AI step.
     */
    @Nullable
    private SpellContext ctx;
    @Nullable
    private UUID owner;
    /**
     * Both count in AI ticks: life down to removal, cooldown down to the next allowed strike.
     */
    private int life, cooldown;

    public SpellFamiliarEntity(EntityType<? extends SpellFamiliarEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                // small spellcraft creatures walk the world's steps
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    /** Summon {@code spell.count} familiars bound to the caster, then count the cast landed. */
    public static void summon(SpellContext ctx) {
        // A count of zero or less still summons one familiar.
        int n = Math.max(1, ctx.spell.count);
        Vec3 base = ctx.caster.position();
        ctx.level.playSound(null, base.x, base.y, base.z, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.2f, 1.2f);
        for (int i = 0; i < n; i++) {
            SpellFamiliarEntity e = new SpellFamiliarEntity(SpellFamiliarRegistration.FAMILIAR.get(), ctx.level);
            // Design level is clamped to 1..5 before indexing. For example, level 3 at potency 1.5
            // gives 200 × 1.5 = 300 health. The base max health must be raised before setHealth,
            // which clamps to the current maximum.
            float hp = HEALTH[Math.max(0, Math.min(HEALTH.length - 1, ctx.design.level - 1))] * ctx.spell.potency;
            AttributeInstance attr = e.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) attr.setBaseValue(hp);
            e.setHealth(hp);
            // Strikes carry 35% of the caster's power, not the full spell.
            e.ctx = ctx.withPower(HIT_POWER);
            e.owner = ctx.caster.getUUID();
            // Duration is in seconds, turned into ticks with a floor of 100 (5 s). For example,
            // 12.5 s gives 250 ticks.
            e.life = Math.max(100, Math.round(ctx.spell.duration * 20));
            CompoundTag look = ctx.design.lookTag();
            look.putString("material", SpellSlayers.material(ctx.caster, ctx.design.school, ctx.design.element));
            // Scales from 0.9 at level 1 to 1.3 at level 5.
            look.putFloat("size", 0.8f + 0.1f * ctx.design.level);
            e.entityData.set(LOOK, look);
            // Successive familiars are turned about 137° apart, plus up to one radian of random
            // jitter. They sit on a circle of radius 1.6 around the caster, 0.2 above its feet.
            double angle = i * 2.39 + ctx.level.getRandom().nextDouble();
            e.setPos(base.add(Math.cos(angle) * 1.6, 0.2, Math.sin(angle) * 1.6));
            e.setCustomName(Component.literal(ctx.design.name));
            e.setCustomNameVisible(false);
            ctx.level.addFreshEntity(e);
            // the summoning burst shows where it entered
            SpellExecutor.send(ctx, 2, e.position(), e.position(), 1.2f, 16);
        }
        // Counted once per cast, however many familiars came out.
        SpellProgression.landed(ctx);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, new CompoundTag());
        // The -100 default makes attackAge large from the first tick, so no beat is playing at
        // spawn.
        builder.define(ATTACK_AT, -100);
    }

    public CompoundTag look() {
        return entityData.get(LOOK);
    }

    /** Ticks since the current attack beat began. */
    public float attackAge(float partialTick) {
        // For example, tickCount 200, beat at 190 and partial 0.5 gives 10.5.
        return tickCount + partialTick - entityData.get(ATTACK_AT);
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        // The UUID stays set even if the context is gone; getOwner answers only from the context.
        return owner;
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        return ctx != null ? ctx.caster : null;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        LivingEntity master = getOwner();
        // Allied to the caster, to anything the caster counts as allied, and to the usual team
        // rules.
        return other == master || (master != null && master.isAlliedTo(other)) || super.isAlliedTo(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage from the caster itself is ignored, so its own spells and blows never harm the
        // familiar.
        if (source.getEntity() != null && source.getEntity() == getOwner()) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to world saves, so it does not come back after a reload or chunk unload.
        return false; // transient by nature
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Removal is left to the lifetime and the checks in customServerAiStep.
        return false; // bound to the caster, never despawning
    }

    @Override
    protected void customServerAiStep() {
        SpellContext c = ctx;
        // the caster's death, a change of level or the end of its lifetime
        // ends the form, and a burst shows where it gave way
        if (c == null || !c.caster.isAlive() || c.caster.level() != level() || --life <= 0) {
            // The burst needs a context, so a familiar that never had one goes silently.
            if (level() instanceof ServerLevel && c != null) {
                SpellExecutor.send(c, 2, position(), position(), 1.0f, 14);
            }
            discard();
            return;
        }
        LivingEntity master = c.caster;
        if (cooldown > 0) cooldown--;
        // too far from the caster: give up the chase and return to it
        if (distanceToSqr(master) > LEASH * LEASH) {
            // Navigation is stopped so the old path does not drag it straight back out.
            teleportTo(master.getX(), master.getY(), master.getZ());
            getNavigation().stop();
        }
        LivingEntity target = aim(c, master);
        if (target != null) {
            getLookControl().setLookAt(target, 30f, 30f);
            double d = distanceTo(target);
            // The path is refreshed only every 10 ticks, to avoid replanning each tick.
            if (d > ATTACK_RANGE * 0.6 && tickCount % 10 == 0) {
                getNavigation().moveTo(target, 1.2);
            }
            // Needs line of sight as well as range and a spent cooldown.
            if (d <= ATTACK_RANGE && cooldown <= 0 && hasLineOfSight(target)) {
                strike(c, target);
            }
        } else if (distanceToSqr(master) > HEEL * HEEL && tickCount % 10 == 0) {
            // With nothing to fight, it heels once more than 5 blocks from the caster.
            getNavigation().moveTo(master, 1.1);
        }
    }

    /** What the familiar fights: the caster's own trouble first, else a hostile in reach. */
    @Nullable
    private LivingEntity aim(SpellContext c, LivingEntity master) {
        // supportive and defensive forms tend to the caster while it is hurt or under attack
        if (c.design.type == SpellType.SUPPORTIVE || c.design.type == SpellType.DEFENSIVE) {
            // These types target the caster itself when it is below 80% health, e.g. under 16 of
            // 20, or has an attacker on record.
            return master.getHealth() < master.getMaxHealth() * 0.8f || master.getLastHurtByMob() != null
                    ? master : null;
        }
        // whoever struck the caster last
        LivingEntity t = master.getLastHurtByMob();
        if (usable(c, t)) return t;
        // then whatever the caster last hurt
        t = master.getLastHurtMob();
        if (usable(c, t)) return t;
        // then the nearest hostile going by the caster's own alliances
        LivingEntity best = null;
        // Starting at 16² = 256 drops the corners of the inflated box, so the search covers a true
        // 16-block radius.
        double bestD = SEEK_RANGE * SEEK_RANGE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SEEK_RANGE), e -> usable(c, e) && GrimoireSeekers.hostile(master, e))) {
            double d = e.distanceToSqr(this);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private boolean usable(SpellContext c, @Nullable LivingEntity e) {
        // Rejects self, the dead, other levels, whatever the spell cannot affect, anything past
        // the leash, and creative players.
        return e != null && e != this && e.isAlive() && e.level() == level()
                && SpellExecutor.affects(c, e) && e.distanceToSqr(this) <= LEASH * LEASH
                && (!(e instanceof Player p) || !p.isCreative());
    }

    /** One attack beat: a blow timed to the animation, a bolt for the effect layer. */
    private void strike(SpellContext c, LivingEntity target) {
        cooldown = ATTACK_TICKS;
        entityData.set(ATTACK_AT, tickCount);
        Vec3 from = getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        SpellExecutor.send(c, 1, from, to, 0.25f + 0.03f * c.design.level, 10);
        SpellExecutor.affect(c, target, 1f);
    }
}
