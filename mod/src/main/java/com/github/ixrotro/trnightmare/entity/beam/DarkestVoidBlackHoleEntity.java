/*
 * A black hole that its owner holds until release. While it is held, it is discarded as soon as
 * the owner is missing or dead. Its age is reset every tick in both states, so the inherited
 * lifetime never ends it. The inherited server tick runs only while a living owner exists, and
 * range and size are restored afterwards so that tick cannot change them. A hit on a living entity
 * deals spiritual then void damage scaled by the owner's soul points, applies soul drain and
 * passes the target to predation, and a kill also triggers unique plunder and an
 * exclusive-acquisition check.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothExclusiveAcquisitionHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * {@code darkest_void} black hole: persists while held by a living owner, deals spiritual then
 * void damage, applies soul drain and devours skills from what it hits.
 */
public class DarkestVoidBlackHoleEntity extends BeelzebuthBlackHoleEntity {

    /** One hour in ticks. */
    public static final int HELD_LIFE_TICKS = 72000;

    /**
     * Starts false, so a new hole counts as held until setThrown(true); only a held hole is
     * discarded when its owner is lost.
     */
    private boolean thrown;

    public DarkestVoidBlackHoleEntity(EntityType<? extends DarkestVoidBlackHoleEntity> type, Level level) {
        super(type, level);
    }

    public DarkestVoidBlackHoleEntity(Level level, LivingEntity owner, float size) {
        super(NightmareEntityTypes.DARKEST_VOID_BLACK_HOLE.get(), level);
        this.setOwner(owner);
        this.configureSize(size);
        this.setLife(-1);
    }

    public void setThrown(boolean thrown) {
        this.thrown = thrown;
    }

    /** True once the hole has been released by its owner. */
    public boolean isThrown() {
        return thrown;
    }

    /** Visual effect size, never below 1.6. */
    public float getEffectSize() {
        // Size 0.5 gives 0.8, which is raised to 1.6; size 2 gives 3.2.
        return Math.max(1.6f, this.getSize() * 1.6f);
    }

    @Override
    public void tick() {
        // A held hole disappears with its owner; age is pinned at zero so it never expires.
        if (!thrown) {
            LivingEntity owner = (LivingEntity) this.getOwner();
            if (owner == null || !owner.isAlive()) {
                this.discard();
                return;
            }
        }
        // Runs for thrown holes as well, so age never advances in either state.
        this.setAge(0);
        runVoidBlackHoleBody();
    }

    /**
     * Runs the black hole server tick while keeping range and size unchanged.
     */
    private void runVoidBlackHoleBody() {
        // Captured before the inherited tick, so any change it makes to range or size is undone
        // below.
        float lockedRange = this.getRange();
        float lockedSize = this.getSize();

        LivingEntity owner = (LivingEntity) this.getOwner();
        if (owner == null || !owner.isAlive()) {
            // A thrown hole is kept when its owner is gone, but it does no server work until a
            // living owner exists again.
            if (!thrown) this.discard();
            return;
        }

        if (!this.level().isClientSide) {
            // The inherited server tick runs only on the server and always receives a living
            // owner.
            this.runBlackHoleServerTick(owner);
        }

        this.setRange(lockedRange);
        this.setSize(lockedSize);
    }

    @Override
    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult assumedReturn) {
        if (entity instanceof LivingEntity target) {
            LivingEntity owner = (LivingEntity) this.getOwner();
            // Without an owner, no damage is dealt and the hit reports false.
            if (owner == null) return false;
            // Soul points come from the owner's persistent data and are capped at 250; a missing
            // key reads as 0. SoulPoint 400 makes the second amount 300, and no soul points leave
            // it at 50.
            float soulBonus = Math.min(250.0f,
                    (float) owner.getPersistentData().getDouble("SoulPoint"));
            VoidDamageHelper.spiritualThenVoidBypassesAnti(target, owner, 50.0f,
                    50.0f + soulBonus);
            // Soul drain lasts 200 ticks (10 seconds) at amplifier 0. It is not ambient, shows no
            // particles and shows its icon.
            MobEffectInstance rot = new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN),
                    200, 0, false, false, true);
            TensuraMobEffect.addEffect(target, rot, owner, this.getSkill() != null ? this.getSkill().getSkill() : null);
            // Predation runs after the damage, so devourTarget can tell whether the hit killed the
            // target.
            this.devourTarget(target, owner);
            return true;
        }
        // Entities that are not living take nothing, and the hit reports false.
        return false;
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        super.devourTarget(target, owner);
        // Kill rewards are checked after the inherited predation, so a target killed by that
        // predation also counts.
        if (!target.isAlive()) {
            ManasSkillInstance predator = this.getSkill();
            if (predator != null) {
                NightmarePredationHelper.tryUniquePlunderOnKill(predator, owner, target, true);
            }
            AzathothExclusiveAcquisitionHelper.onKill(owner, target);
        }
    }

    @Override
    protected boolean plunderBypassesAntiSkill() {
        return true;
    }
}
