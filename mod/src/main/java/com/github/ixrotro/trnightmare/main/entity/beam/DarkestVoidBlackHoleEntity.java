/*
 * Extends the Beelzebuth black hole with fixed lens values for the client post-effect, a lifetime
 * bound to its owner, and its own hit handling. Each tick it makes sure the client lens instance
 * exists. Unless thrown, it discards itself when the owner is missing or dead. It then resets its
 * age and runs the parent server tick, restoring range and size afterwards so that tick cannot
 * change them. A hit deals two-stage damage scaled by the owner's SoulPoint value, applies Soul
 * Drain and then devours the target. A kill also tries a unique plunder and the Azathoth
 * acquisition hook.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothExclusiveAcquisitionHelper;
import com.github.ixrotro.trnightmare.client.blackhole.shaders.PostEffectRegistry;
import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Darkest Void black hole: a Beelzebuth black hole with a locked lens that applies Soul Drain
 * and spiritual-then-void damage on hit.
 */
public class DarkestVoidBlackHoleEntity extends BeelzebuthBlackHoleEntity {

    private static final float LENS_EFFECT_EXPONENT = 3.6F;
    /** Locked lens base color (0xC9A0FF). */
    private static final int LENS_COLOR = 0xC9A0FF;

    /**
     * 72,000 ticks is one hour at 20 ticks per second; the traveling projectile gives its hole
     * this life.
     */
    public static final int HELD_LIFE_TICKS = 72_000;

    /** When set, the hole is not discarded if its owner is missing or dead. */
    private boolean thrown;

    /**
     * Client-only handle for the lens post-effect; it stays null on the server.
     */
    @OnlyIn(Dist.CLIENT)
    public PostEffectRegistry.HoleEffectInstance effectInstance;

    public DarkestVoidBlackHoleEntity(EntityType<? extends DarkestVoidBlackHoleEntity> type, Level level) {
        super(type, level);
        this.clientLensInit();
    }

    public DarkestVoidBlackHoleEntity(Level level, LivingEntity owner, float radius) {
        super(NightmareEntityTypes.DARKEST_VOID_BLACK_HOLE.get(), level);
        this.setOwner(owner);
        this.configureSize(radius);
        this.setLife(-1);
        this.clientLensInit();
    }

    public void setThrown(boolean thrown) {
        this.thrown = thrown;
    }

    public boolean isThrown() {
        return this.thrown;
    }

    private void clientLensInit() {
        // The client-side check keeps the @OnlyIn(Dist.CLIENT) method and PostEffectRegistry from
        // being called on a dedicated server.
        if (level().isClientSide) {
            clientLensInitClient();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void clientLensInitClient() {
        // Created once and then reused, so calling this every tick does not allocate a new effect.
        if (this.effectInstance == null) {
            this.effectInstance = PostEffectRegistry.HoleEffectInstance.createEffectInstance();
        }
    }

    /** Ensures the client lens effect instance exists. */
    public void clientEnsureEffectInstance() {
        clientLensInit();
    }

    @Override
    public float getEffectSize() {
        // The lens is 1.6 times the hole size with a floor of 1.6; a size of 5 gives a lens of 8.
        return Math.max(1.6f, this.getSize() * 1.6f);
    }

    @Override
    public float getEffectExponent() {
        return LENS_EFFECT_EXPONENT;
    }

    @Override
    public org.joml.Vector3f getStretchDir() {
        return new org.joml.Vector3f(1.0f, 0.0f, 0.0f);
    }

    @Override
    public float getStretchStrength() {
        return 0f;
    }

    @Override
    public int getColor() {
        return LENS_COLOR;
    }

    @Override
    public boolean shouldBeRainbow() {
        return false;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public PostEffectRegistry.HoleEffectInstance getEffectInstance() {
        return this.effectInstance;
    }

    @Override
    public void tick() {
        this.clientLensInit();
        // A thrown hole skips this check and survives its owner's death, but runVoidBlackHoleBody
        // then gives it no server tick, so it stays in place inert.
        if (!this.thrown) {
            LivingEntity owner = (LivingEntity) this.getOwner();
            if (owner == null || !owner.isAlive()) {
                this.discard();
                return;
            }
        }
        // Keep the hole from aging out.
        this.setAge(0);
        this.runVoidBlackHoleBody();
    }

    private void runVoidBlackHoleBody() {
        // Range and size are captured before the parent tick and written back afterwards, so
        // configureSize and the projectile's resizing are the only changes that last.
        float lockedRange = this.getRange();
        float lockedSize = this.getSize();

        LivingEntity owner = (LivingEntity) this.getOwner();
        if (owner != null && owner.isAlive()) {
            if (!this.level().isClientSide) {
                this.runBlackHoleServerTick(owner);
            }
            this.setRange(lockedRange);
            this.setSize(lockedSize);
        } else if (!this.thrown) {
            this.discard();
        }
    }

    @Override
    protected boolean hitEntity(net.minecraft.world.entity.Entity entity, EntityEvents.ProjectileHitResult result) {
        if (!(entity instanceof LivingEntity target)) {
            return false;
        }
        LivingEntity owner = (LivingEntity) this.getOwner();
        if (owner == null) {
            return false;
        }
        // The SoulPoint value is read from the owner's persistent data and capped at 250; a
        // missing key reads as 0. For example, 400 SoulPoint gives a bonus of 250 and a second
        // amount of 300.
        float soulBonus = Math.min(250.0f, (float) owner.getPersistentData().getDouble("SoulPoint"));
        VoidDamageHelper.spiritualThenVoidBypassesAnti(target, owner, 50.0f, 50.0f + soulBonus);
        MobEffectInstance rot = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 200, 0, false, false, true);
        TensuraMobEffect.addEffect(target, rot, owner, this.getSkill() != null ? this.getSkill().getSkill() : null);
        // Devouring runs after the damage, so a target killed by it reaches the kill branch in
        // devourTarget.
        this.devourTarget(target, owner);
        return true;
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        super.devourTarget(target, owner);
        // The extra plunder and acquisition hooks run only when the parent devour leaves the
        // target dead.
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
        // Lets plunder from this hole ignore anti-skill protection in the parent's plunder logic.
        return true;
    }
}
