/*
 * Carries one boss attack effect as a short-lived entity that has no physics and is never saved.
 * It syncs its kind, start time, lifetime, extra data, target point and radius to clients for
 * rendering. On the server, tick measures the age from the stored game time and runs the damage
 * payload for that kind only while a living owner is set. It discards itself once the age reaches
 * the lifetime. Target selection asks the owner through hits. LANCE, WAVE and GATE act only for a
 * NamelessDukeEntity owner, and BROOD only for a HellMothEmpressEntity owner.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.registry.entity.HellBossRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class HellFxEntity extends Entity {
    // silk shot = lot do punktu "to" + oplot kokonem przy uderzeniu.
    public static final int SILK_SHOT = 1;
    /**
     * SILK_BURST, BREACH, TREMOR, DEVOUR, HOWL, SHELL_BREAK, NAME and SHIFT have no case in
     * payload, so on the server they only age and disappear.
     */
    public static final int DUST      = 2;
    public static final int BROOD     = 3;
    public static final int SILK_BURST = 4;
    public static final int BREACH     = 5;
    public static final int WHIRLPOOL  = 6;
    public static final int TREMOR     = 7;
    public static final int SPIKES = 8;     // kolce uderzają po SPIKE_DELAY tickach
    public static final int DEVOUR = 9;
    public static final int HOWL   = 10;
    public static final int LANCE  = 11;    // iglica, uderza po LANCE_DELAY tickach
    public static final int WAVE   = 12;    // rozchodząca się fala; każdy cel trafiony raz
    public static final int SHELL_BREAK = 13;
    public static final int GATE = 14;
    public static final int NAME   = 15;
    public static final int SHIFT = 16;

    /**
     * Payload checks this with equality, so a SPIKES fx with a life below 10 is discarded before
     * it ever strikes; with a life of exactly 10 it strikes on its last tick.
     */
    public static final int SPIKE_DELAY = 10;   // ticki do uderzenia kolców
    public static final int LANCE_DELAY = 20;   // ticki do uderzenia iglicy
    // Tick, w którym brama przywołuje.
    public static final int GATE_OPEN = 36;

    // born < 0 = wiek liczony z tickCount.
    private static final EntityDataAccessor<Integer> KIND   = SynchedEntityData.defineId(HellFxEntity.class, EntityDataSerializers.INT);
    /**
     * Spawn always stores the current game time here, so the server and the client measure age
     * from the same world clock instead of each copy's own tickCount.
     */
    private static final EntityDataAccessor<Integer> BORN   = SynchedEntityData.defineId(HellFxEntity.class, EntityDataSerializers.INT);
    /**
     * Spawn clamps this to at least 1; payload cases that fire on age == life() run on the same
     * tick that discards the fx.
     */
    private static final EntityDataAccessor<Integer> LIFE   = SynchedEntityData.defineId(HellFxEntity.class, EntityDataSerializers.INT);
    /**
     * The meaning depends on the kind: it is passed unchanged to lineageHit, gateSpawn and hatch,
     * and SPIKES reads the bits above the low eight as a burn flag.
     */
    private static final EntityDataAccessor<Integer> DATA   = SynchedEntityData.defineId(HellFxEntity.class, EntityDataSerializers.INT);
    /**
     * SILK_SHOT treats this as an absolute landing point, while GATE and BROOD scale it and add it
     * to the fx position as an offset.
     */
    private static final EntityDataAccessor<Vector3f> TO    = SynchedEntityData.defineId(HellFxEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float>  RADIUS  = SynchedEntityData.defineId(HellFxEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Owner and power are plain fields, neither synced nor saved, so on clients they stay null and
     * 0 and payload never runs there.
     */
    @Nullable
    private LivingEntity owner;
    private float power;

    /** Id celów już trafionych przez falę (WAVE) — każdy dostaje raz. */
    private final Set<Integer> struck = new HashSet<>();

    /**
     * With physics and gravity off, the fx stays exactly where spawn placed it.
     */
    public HellFxEntity(EntityType<? extends HellFxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Tworzy fx; z żywym ownerem fx sam zadaje swoje obrażenia. */
    public static HellFxEntity spawn(ServerLevel level, int kind, Vec3 at, Vec3 to, float radius,
            int life, int data, @Nullable LivingEntity owner, float power) {
        // All synced values and the owner are set before addFreshEntity, so the fx enters the
        // level fully configured; for example, a life of 0 is stored as 1.
        HellFxEntity fx = new HellFxEntity(HellBossRegistration.HELL_FX.get(), level);
        fx.moveTo(at.x, at.y, at.z, 0f, 0f);
        fx.entityData.set(KIND, kind);
        fx.entityData.set(BORN, (int) level.getGameTime());
        fx.entityData.set(LIFE, Math.max(1, life));
        fx.entityData.set(DATA, data);
        fx.entityData.set(TO, new Vector3f((float) to.x, (float) to.y, (float) to.z));
        fx.entityData.set(RADIUS, radius);
        fx.owner = owner;
        fx.power = power;
        level.addFreshEntity(fx);
        return fx;
    }

    /** Sam efekt wizualny, bez ownera i obrażeń. */
    public static HellFxEntity visual(ServerLevel level, int kind, Vec3 at, Vec3 to,
            float radius, int life, int data) {
        // A null owner makes tick skip payload entirely, so the fx only renders and then expires.
        return spawn(level, kind, at, to, radius, life, data, null, 0f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.@NotNull Builder builder) {
        // These defaults apply only to an instance not configured by spawn: BORN -1 switches age
        // to tickCount, and the default kind has no payload case.
        builder.define(KIND, SILK_BURST);
        builder.define(BORN, -1);
        builder.define(LIFE, 20);
        builder.define(DATA, 0);
        builder.define(TO, new Vector3f());
        builder.define(RADIUS, 1f);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public int data() {
        return entityData.get(DATA);
    }

    /** Wiek w tickach (partial dla renderera). */
    public float age(float partial) {
        int born = entityData.get(BORN);
        return born < 0 ? this.tickCount + partial : level().getGameTime() - born + partial;
    }

    public int life() {
        return entityData.get(LIFE);
    }

    public Vec3 to() {
        Vector3f v = entityData.get(TO);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients render from the synced data alone; damage, sounds and child effects happen only
        // on the server.
        if (!(level() instanceof ServerLevel level)) {
            return; // payload tylko na serwerze
        }
        int age = (int) age(0f);
        // If the owner dies or is removed, the fx keeps aging as a harmless visual until its life
        // runs out.
        if (owner != null && owner.isAlive()) {
            payload(level, age);
        }
        // self-limit: każdy fx gaśnie po life tickach.
        if (age >= life()) {
            discard();
        }
    }

    /** Cel jest wrogi właścicielowi (boss lub husk). */
    private boolean hits(LivingEntity victim) {
        // This is the predicate for every area query in payload; an owner of any other type
        // matches nobody, so those queries come back empty.
        if (owner instanceof HellBossEntity boss) return boss.hostileTo(victim);
        if (owner instanceof MothHuskEntity husk) return husk.hostileTo(victim);
        return false;
    }

    /**
     * Each case gates on the age, searches a box around the position and then narrows it to a
     * horizontal circle, so the radius acts as a reach on the ground.
     */
    private void payload(ServerLevel level, int age) {
        LivingEntity src = owner;
        Vec3 c = position();
        float r = radius();
        switch (kind()) {
            case SILK_SHOT -> {
                // lądowanie w punkcie "to": rozprysk, kokon albo obrażenia
                if (age == life()) {
                    Vec3 land = to();
                    visual(level, SILK_BURST, land.add(0, 0.5, 0), Vec3.ZERO, 1.2f, 16, 0);
                    level.playSound(null, BlockPos.containing(land),
                            SoundEvents.SLIME_BLOCK_BREAK, SoundSource.HOSTILE, 1.6f, 0.6f);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(land, land).inflate(1.8, 2.5, 1.8), this::hits)) {
                        if (e.position().subtract(land).horizontalDistance() > 1.8 + e.getBbWidth() * 0.5
                                || SilkCocoonEntity.trap(level, src, e)) continue;
                        e.hurt(TensuraDamageTypes.getEntityDamageSource(level,
                                TensuraDamageTypes.STEEL_THREAD, src), power * 0.4f);
                    }
                }
            }
            case DUST -> {
                // With a life of 40, pulses land at ages 5, 15 and 25; age 35 is excluded because
                // it is not below 32.
                if (age % 10 == 5 && age < life() - 8) { // co 10 ticków, poza końcówką życia
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(r, 3, r), this::hits)) {
                        if (e.position().subtract(c).horizontalDistance() <= r) {
                            // Clearing the hurt cooldown lets every pulse land even when the
                            // target was just hit by another effect.
                            e.invulnerableTime = 0;
                            if (e.hurt(TensuraDamageTypes.getEntityDamageSource(level,
                                    TensuraDamageTypes.FIRE_ELEMENTAL, src), power)) {
                                e.addEffect(new MobEffectInstance(
                                        TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 60, 0), src);
                            }
                        }
                    }
                }
            }
            case WHIRLPOOL -> {
                // The pull acts only between age 8 and life − 8, exclusive at both ends.
                if (age > 8 && age < life() - 8) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(r, 3, r), this::hits)) {
                        Vec3 d = c.subtract(e.position());
                        double dist = d.horizontalDistance();
                        if (dist > r) continue;
                        // ciąg do centrum (silniejszy bliżej środka) + zawirowanie
                        Vec3 inward = new Vec3(d.x, 0, d.z).normalize().scale(0.09 + 0.05 * (1 - dist / r));
                        Vec3 spin = new Vec3(-d.z, 0, d.x).normalize().scale(0.05);
                        // Scaling the old horizontal speed by 0.7 stops targets from outrunning
                        // the pull; hurtMarked makes the server send the changed velocity to the
                        // client.
                        e.setDeltaMovement(e.getDeltaMovement().multiply(0.7, 1, 0.7).add(inward).add(spin));
                        e.hurtMarked = true;
                        e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                                TensuraMobEffects.MOVEMENT_INTERFERENCE), 20, 3), src);
                        if (age % 10 == 0) {
                            e.invulnerableTime = 0;
                            // rdzeń = pełne obrażenia, obrzeże 0,35x
                            float f = dist < 1.8 ? 1.0f : 0.35f;
                            if (e.hurt(TensuraDamageTypes.getEntityDamageSource(level,
                                    TensuraDamageTypes.EARTH_ELEMENTAL, src), power * f) && dist < 1.8) {
                                e.addEffect(new MobEffectInstance(
                                        TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 40, 0), src);
                            }
                        }
                    }
                }
            }
            case LANCE -> {
                // The lance fires once, at age 20; lineageHit deals the damage using the shared
                // data value and power, and reaches r plus half the target's width.
                if (age == LANCE_DELAY && src instanceof NamelessDukeEntity duke) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(r, 4, r), this::hits)) {
                        if (e.position().subtract(c).horizontalDistance() <= r + e.getBbWidth() * 0.5) {
                            e.invulnerableTime = 0;
                            duke.lineageHit(e, data(), power);
                        }
                    }
                }
            }
            case WAVE -> {
                // czoło fali rośnie od środka do r
                float span = Math.max(1f, life() - 6f);
                double front = r * Math.min(1f, age / span);
                if (src instanceof NamelessDukeEntity duke) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(front + 1, 2.5, front + 1), this::hits)) {
                        double dist = e.position().subtract(c).horizontalDistance();
                        // Only targets within 1.2 blocks of the moving front and no more than 2.2
                        // blocks above the centre are hit, so anyone inside the ring or ahead of
                        // it is untouched on that tick.
                        if (Math.abs(dist - front) > 1.2 || e.getY() > c.y + 2.2) continue;
                        // add returns false for an id already stored, so each entity takes at most
                        // one hit per wave.
                        if (struck.add(e.getId())) {
                            e.invulnerableTime = 0;
                            duke.lineageHit(e, data(), power);
                        }
                    }
                }
            }
            case GATE -> {
                if (age == GATE_OPEN && src instanceof NamelessDukeEntity duke) {
                    // The summon point sits at the position plus TO scaled by 1.2, so TO works as
                    // a direction and a distance here.
                    duke.gateSpawn(c.add(to().scale(1.2)), data());
                }
            }
            case BROOD -> {
                // wylęg na końcu życia fx
                if (age == life() && src instanceof HellMothEmpressEntity empress) {
                    empress.hatch(c.add(to().scale(0.8)), data());
                }
            }
            // kolce: pierścień o promieniu r oraz środek; data >> 8 > 0 = ogień z czarnym poparzeniem
            case SPIKES -> {
                if (age == SPIKE_DELAY) {
                    // For example, data 0x100 gives 1 and burns, while 0xFF gives 0 and does not;
                    // a negative data value shifts to a negative number and never burns.
                    boolean burn = (data() >> 8) > 0;
                    level.playSound(null, BlockPos.containing(c),
                            SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.HOSTILE, 2.5f, 0.5f);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(r + 1.5, 3, r + 1.5), this::hits)) {
                        double dist = e.position().subtract(c).horizontalDistance();
                        // A target counts as hit if it is within 1.6 of the ring or within 1.6 of
                        // the centre; with r 5, that is a distance from 3.4 to 6.6, or up to 1.6.
                        if (Math.abs(dist - r) > 1.6 && dist > 1.6) continue; // poza pierścieniem i środkiem
                        e.invulnerableTime = 0;
                        DamageSource s = TensuraDamageTypes.getEntityDamageSource(level,
                                burn ? TensuraDamageTypes.FIRE_ELEMENTAL : TensuraDamageTypes.EARTH_ELEMENTAL, src);
                        if (e.hurt(s, power)) {
                            // The upward push and the black burn apply only when hurt reports that
                            // the damage landed.
                            e.setDeltaMovement(e.getDeltaMovement().add(0, 0.75, 0));
                            e.hurtMarked = true;
                            if (burn) {
                                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                                        TensuraMobEffects.BLACK_BURN), 80, 0), src);
                            }
                        }
                    }
                }
            }
            default -> { }
        }
    }

    @Override
    public boolean isPickable() {
        // Players cannot target the fx with the crosshair.
        return false;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // The fx ignores all damage, so attacks cannot cut an effect short.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        // The fx is not written with its chunk, which matches the empty save methods above.
        return false;
    }
}
