/*
 * Runs a hovering undead caster with three timed actions: a delayed area bolt, a curse burst at
 * the target's feet, and summoned skeletons. combat keeps it circling the target and starts one
 * action by fixed priority and random rolls; perform then drives that action by its tick count t
 * and calls end at the action's length. The aim point lives in the synched mark, which combat and
 * perform write and perform and raisePoint read. Raised skeletons carry this lich's UUID in
 * persistent data, which raisedAlive uses to cap how many are alive, plus an expiry game time.
 */
package com.github.ixrotro.trnightmare.entity.necro;

import com.github.ixrotro.trnightmare.config.mob.NecroUndeadConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.NecroCosmetics;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Imitation Lich — a hovering undead caster. It circles its target at range, fires a withering
 * curse bolt, casts a curse nova at the target's feet, and raises skeletons that fight on its side
 * and expire after a while.
 */
public class ImitationLichEntity extends NecroUndeadEntity {

    /**
     * Action codes passed to begin and matched in perform; an unknown code ends the action.
     */
    public static final int BOLT = 1;        // wither bolt
    public static final int CURSE = 2;       // curse nova under the victims feet
    public static final int RAISE = 3;       // raise skeletons

    /**
     * Tick timings for perform: the bolt is released on tick 12 and lands on tick 20, the curse
     * fires on tick 18, and skeletons rise on tick 26.
     */
    public static final int BOLT_TICKS = 30;
    public static final int BOLT_FIRE = 12;
    public static final int BOLT_FLIGHT = 8;
    public static final int CURSE_TICKS = 36;
    public static final int CURSE_CAST = 18;
    public static final int RAISE_TICKS = 44;
    public static final int RAISE_RISE = 26;
    /**
     * RAISE_SPREAD is each skeleton's sideways offset from the mark; CURSE_RADIUS is how far the
     * curse burst reaches.
     */
    public static final double RAISE_SPREAD = 2.2;
    public static final double CURSE_RADIUS = 5.0;

    /**
     * The action's aim point, kept in synched entity data so server and client share it; it is
     * stored as floats, so coordinates lose precision far from the origin.
     */
    private static final EntityDataAccessor<Vector3f> MARK =
            SynchedEntityData.defineId(ImitationLichEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Starting cooldowns stagger the first casts: bolt after 20 ticks, curse after 80, raise after
     * 100.
     */
    private int boltCooldown = 20;
    private int curseCooldown = 80;
    private int raiseCooldown = 100;

    public ImitationLichEntity(EntityType<? extends ImitationLichEntity> type, Level level) {
        super(type, level);
        // drops no experience
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 420.0)
                .add(Attributes.ATTACK_DAMAGE, 55.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FLYING_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.50)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 3000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MARK, new Vector3f());
    }

    public Vec3 mark() {
        Vector3f v = entityData.get(MARK);
        return new Vec3(v.x(), v.y(), v.z());
    }

    private void setMark(Vec3 at) {
        entityData.set(MARK, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /** Rise position for skeleton {@code i}, spread sideways across the mark. */
    public Vec3 raisePoint(int i) {
        Vec3 c = mark();
        Vec3 fwd = forward();
        // side is forward turned 90 degrees in the horizontal plane, so the spread follows the
        // lich's facing when this is called.
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        // Index 0 gives (0 - 0.5) * 2 * 2.2 = -2.2 blocks to one side and index 1 gives +2.2 to
        // the other; perform only passes 0 or 1.
        return c.add(side.scale(((double) i - 0.5) * 2 * RAISE_SPREAD));
    }

    @Override protected boolean hovers() { return true; }

    @Override protected NecroCosmetics.Part[] tintParts() {
        return new NecroCosmetics.Part[]{NecroCosmetics.Part.LICH_SHROUD, NecroCosmetics.Part.LICH_SOUL};
    }

    @Override protected void configure(NecroUndeadConfig cfg) {
        // Health is floored at 1; the bolt damage setting also becomes the base attack damage.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.lichHealth));
        setBase(Attributes.ATTACK_DAMAGE, cfg.lichBoltDamage);
    }

    /** Skeletons raised by this lich that are still alive nearby, found by their summoner tag. */
    private int raisedAlive(ServerLevel level) {
        // Counts living skeletons within 48 blocks whose summoner tag equals this lich's UUID, the
        // tag raise writes; skeletons that have wandered farther are not counted.
        String me = getUUID().toString();
        return level.getEntitiesOfClass(Skeleton.class,
                getBoundingBox().inflate(48.0),
                s -> s.isAlive() && me.equals(s.getPersistentData().getString(
                        "trnightmareNecroSummoner"))).size();
    }

    @Override
    protected void customServerAiStep() {
        // All three cooldowns pause while an action runs.
        if (!acting()) {
            if (boltCooldown > 0) boltCooldown--;
            if (curseCooldown > 0) curseCooldown--;
            if (raiseCooldown > 0) raiseCooldown--;
        }
        super.customServerAiStep();
    }

    @Override
    protected void combat(ServerLevel level, LivingEntity target, double distance) {
        NecroUndeadConfig cfg = NecroUndeadConfig.get();
        face(target, 15.0f);
        // orbit at mid range on a slow drift through the air
        Vec3 off = position().subtract(target.position());
        // Each call shifts the wanted point 0.15 radians further round the target, at radius 8 and
        // 1.5 blocks up, so the lich keeps drifting in a circle.
        double a = Math.atan2(off.z, off.x) + 0.15;
        Vec3 want = target.position().add(Math.cos(a) * 8.0, 1.5, Math.sin(a) * 8.0);
        hoverToward(want, 1.4, 0.4);

        boolean sees = getSensing().hasLineOfSight(target);

        // Priority is raise, then curse, then bolt, and each returns once started. Raising needs a
        // ready cooldown, fewer living skeletons than lichRaiseMax and a 1 in 10 roll, but no line
        // of sight.
        if (raiseCooldown <= 0 && raisedAlive(level) < cfg.lichRaiseMax && getRandom().nextInt(10) == 0) {
            raiseCooldown = cfg.lichRaiseCooldown;
            Vec3 front = position().add(forward().scale(2.5));
            // snap the rise site to the ground in front of the lich
            setMark(new Vec3(front.x, floorBelow(front.x, getY() + 1, front.z), front.z));
            begin(RAISE);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                    SoundSource.HOSTILE, 1.2f, 0.7f);
            return;
        }
        // Curse needs sight, a target closer than 16 blocks and a 1 in 6 roll, and marks the
        // target's feet.
        if (sees && distance < 16.0 && curseCooldown <= 0 && getRandom().nextInt(6) == 0) {
            curseCooldown = cfg.lichCurseCooldown;
            setMark(target.position());
            begin(CURSE);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK,
                    SoundSource.HOSTILE, 1.2f, 0.7f);
            return;
        }
        if (sees && distance < 24.0 && boltCooldown <= 0) {
            // Bolt fires whenever it is ready within 24 blocks with sight; its cooldown is floored
            // at the 30-tick action length.
            boltCooldown = Math.max(BOLT_TICKS, cfg.lichBoltCooldown);
            setMark(target.getBoundingBox().getCenter());
            begin(BOLT);
        }
    }

    @Override
    protected void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        NecroUndeadConfig cfg = NecroUndeadConfig.get();
        hoverToward(null, 1.4, 0.2);
        face(target, 10.0f);
        switch (action) {
            case BOLT -> {
                if (t == BOLT_FIRE) {
                    // re-aim at the target on release; on impact it only follows the target if still near the mark
                    if (target != null && target.isAlive()) setMark(target.getBoundingBox().getCenter());
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SHOOT,
                            SoundSource.HOSTILE, 1.0f, 1.2f);
                }
                if (t == BOLT_FIRE + BOLT_FLIGHT) {
                    // On impact at tick 20 the blast centres on the target only if it is still
                    // within 4 blocks of the mark (16 squared); otherwise it lands on the mark, so
                    // moving away from the mark avoids it.
                    Vec3 at = (target != null && target.isAlive() && target.distanceToSqr(mark()) < 16.0)
                            ? target.getBoundingBox().getCenter() : mark();
                    DamageSource curse = tensura(level, TensuraDamageTypes.CURSE);
                    for (LivingEntity victim : around(at, cfg.lichBoltRadius)) {
                        strike(victim, curse, (float) cfg.lichBoltDamage);
                        victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1), this);
                    }
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_BREAK_BLOCK,
                            SoundSource.HOSTILE, 0.8f, 1.2f);
                }
                if (t >= BOLT_TICKS) end();
            }
            case CURSE -> {
                if (t == CURSE_CAST) {
                    DamageSource curse = tensura(level, TensuraDamageTypes.CURSE);
                    // The burst is centred one block above the marked feet and reaches
                    // CURSE_RADIUS 5.
                    for (LivingEntity victim : around(mark().add(0, 1, 0), CURSE_RADIUS)) {
                        strike(victim, curse, (float) cfg.lichCurseDamage);
                        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CURSE)
                                , 120, 0), this);
                        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1), this);
                    }
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_CAST_SPELL,
                            SoundSource.HOSTILE, 1.2f, 0.6f);
                }
                if (t >= CURSE_TICKS) end();
            }
            case RAISE -> {
                if (t == RAISE_RISE) {
                    // Raises the config count but no more than the room left under the cap, and at
                    // least one: count 3, cap 4 and 2 alive gives 2; with the cap already full,
                    // one still rises.
                    int count = Math.max(1, Math.min(cfg.lichRaiseCount, cfg.lichRaiseMax - raisedAlive(level)));
                    // i % 2 alternates between the two spots, so a third skeleton shares the first
                    // spot.
                    for (int i = 0; i < count; i++) raise(level, raisePoint(i % 2), cfg);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.SKELETON_AMBIENT,
                            SoundSource.HOSTILE, 1.2f, 0.6f);
                }
                if (t >= RAISE_TICKS) end();
            }
            default -> end();
        }
    }

    /** Raises one skeleton at the given spot, bound to this lich's master and set to expire after the configured life. */
    private void raise(ServerLevel level, Vec3 at, NecroUndeadConfig cfg) {
        // create can return null, and then nothing is raised.
        Skeleton skel = EntityType.SKELETON.create(level);
        LivingEntity summoner = master();
        if (skel == null) return;
        skel.moveTo(at.x, at.y, at.z, this.yBodyRot, 0);
        // The normal spawn setup runs before the helmet is set, so the chainmail helmet replaces
        // any head item that setup gave.
        EventHooks.finalizeMobSpawn(skel, level,
                level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.MOB_SUMMONED, null);
        skel.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(Items.CHAINMAIL_HELMET));
        // Zero drop chance on every slot means none of its gear drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) skel.setDropChance(slot, 0.0f);
        // With a master, the skeleton's Tensura data names the master, not the lich, as owner and
        // summoner, and skips the EP drop.
        if (summoner != null) {
            IExistence ep = TensuraStorages.getExistenceFrom(skel);
            ep.setTemporaryOwner(summoner.getUUID());
            ep.setSummoner(summoner.getUUID());
            ep.setSkippingEPDrop(true);
            ep.markDirty();
        }
        NecroUndead.enlist(skel,
                NecroUndead.command(this));
        // The summoner tag holds the lich's UUID for raisedAlive. The expiry is now plus 20 ticks
        // per unit of lichRaiseLife, floored at 20 units: a value of 30 gives 600 ticks.
        skel.getPersistentData().putString("trnightmareNecroSummoner", getUUID().toString());
        skel.getPersistentData().putLong("trnightmareNecroExpire",
                level.getGameTime() + 20L * Math.max(20, cfg.lichRaiseLife));
        // Stops natural despawning, so the skeleton stays while players are far away.
        skel.setPersistenceRequired();
        // Starts the skeleton on the lich's current target, if it has one.
        if (getTarget() != null) skel.setTarget(getTarget());
        level.addFreshEntity(skel);
    }

    /**
     * Skeleton sounds, pitched down to 0.6.
     */
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.SKELETON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.SKELETON_DEATH; }
    @Override public float getVoicePitch() { return 0.6f; }
}
