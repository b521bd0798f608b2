/*
 * A stationary column that first binds and then disintegrates whatever stands in it. Each server
 * tick plays a crackle, and from age 250 also an explosion sound. Every twentieth tick hitTarget
 * scans the bounding box, whose height grows with setBarrierColumnHeight, passes each eligible
 * living entity to applyEffect, and hits dropped items. Living targets are pulled to the column
 * and held until the bind time from astraBindTick ends, then only slowed; from age 250 each hit
 * deals damage equal to their max health. The column is removed once its owner can't be resolved,
 * and it ignores damage, water and lava.
 */
package com.github.ixrotro.trnightmare.entity.barrier;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FissionBreakEntity extends TensuraProjectile {

    /**
     * Guards the opening effects so they run on this instance's first server tick only.
     */
    private boolean spawnFxDone;
    private float columnHeight;
    /**
     * Interval in ticks between area hits; zero turns hits off.
     */
    private int tickEachHit = 20;

    public FissionBreakEntity(Level level, LivingEntity owner) {
        this(NightmareEntityTypes.FISSION_BREAK.get(), level);
        this.setOwner(owner);
        this.setNoGravity(true);
        this.tickEachHit = 20;
        this.columnHeight = 0f;
    }

    public FissionBreakEntity(EntityType<? extends FissionBreakEntity> entityType, Level level) {
        super((EntityType<? extends TensuraProjectile>) entityType, level);
        this.setNoGravity(true);
        this.tickEachHit = 20;
    }

    public void setBarrierColumnHeight(float height) {
        this.columnHeight = height;
        // Needed so the bounding box, and with it the hit area, picks up the new height.
        this.refreshDimensions();
    }

    public void setHeight(float height) {
        setBarrierColumnHeight(height);
    }

    @Override
    public boolean shouldDiscardInWater() {
        return false;
    }

    @Override
    public boolean shouldDiscardInLava() {
        return false;
    }

    @Override
    @NotNull
    public EntityDimensions getDimensions(Pose pose) {
        // Width is twice the projectile size, and the height adds the column on top: size 1.5 and
        // column 10 give 3 wide by 13 tall.
        float w = this.getSize() * 2f;
        return EntityDimensions.scalable(w, w + this.columnHeight);
    }

    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        return false;
    }

    // Visual effects are currently not emitted.
    private void playFX(String fxName, float ox, float oy, float oz) {
    }


    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide()) {
            return;
        }

        if (!this.spawnFxDone) {
            this.spawnFxDone = true;

            playFX("trnightmare:explosionmagiccirclefinal", 0f, 0.5f, 0f);
            playFX("trnightmare:explosionmagiccirclefinal", 0f, 1.0f, 0f);
            playFX("trnightmare:nightexplosionbeam", 0f, 1.2f, 0f);
            playFX("trnightmare:magiccircleexplosion", 0f, 1.5f, 0f);
        }


        // Checked every tick, so the column goes away as soon as the owner is gone.
        if (this.getOwner() == null) {
            this.discard();
            return;
        }

        int age = this.getAge();
        this.playSound(SoundEvents.CAMPFIRE_CRACKLE, 5.0F, 0.95F + this.random.nextFloat() * 0.1F);

        // Marks the disintegration stage, the same age at which applyEffect starts dealing lethal
        // damage.
        if(age >= 250){
            this.playSound(SoundEvents.DRAGON_FIREBALL_EXPLODE, 5.0F, 0.95F + this.random.nextFloat() * 0.1F);
        }

        // The zero check avoids a modulo by zero; with the default 20, hits land at ages that are
        // multiples of 20.
        if (tickEachHit != 0 && age % tickEachHit == 0) {
            this.hitTarget();
        }
    }

    protected void hitTarget() {
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox())) {
            if (!this.canHitLiving(target)) {
                continue;
            }
            this.applyEffect(target);
        }
        for (ItemEntity target : this.level().getEntitiesOfClass(ItemEntity.class, this.getBoundingBox())) {
            // Dropped items in the box take 1000 nuclear damage, whoever owns them.
            target.hurt(NightmareDamageSources.nuclearDamage(this), 1000f);
        }
    }

    private boolean canHitLiving(LivingEntity target) {
        // Skips dead, non-pickable, spectator and creative targets; applyEffect then also skips
        // the owner and invulnerable players.
        if (!target.isAlive() || !target.isPickable() || target.isSpectator()) {
            return false;
        }
        if (target instanceof Player player && player.isCreative()) {
            return false;
        }
        return true;
    }


    public void applyEffect(LivingEntity entity) {
        if (entity == this.getOwner()) {
            return;
        }

        if (entity instanceof Player player && (player.isCreative() || player.isInvulnerable())) {
            return;
        }

        int age = this.getAge();
        int bindTicks = astraBindTick(entity);

        // While bound, amplifier 9 interference is refreshed for 20 ticks and the target is
        // snapped to the column's position with its motion zeroed; hurtMarked sends the new motion
        // to the client.
        if (age < bindTicks) {
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    20, 9, false, false, false));
            entity.moveTo(this.position());
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        } else {
            // After the bind ends, the target stays slowed at amplifier 4, refreshed on each hit.
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    20, 4, false, false, false));
        }

        // Fire is set only when the hurt call reports that the damage was applied.
        if (age >= 250 && entity.hurt(getDisintegrationDamage(this.getOwner(), entity), entity.getMaxHealth())) {
            entity.setRemainingFireTicks(100);
        }
    }

    private int astraBindTick(LivingEntity entity) {
        // Starts at 300 ticks; a spiritual race cuts a quarter, then nullification halves or
        // resistance cuts another quarter: spiritual with nullification goes 300 to 225 to 112.5,
        // rounded up to 113.
        double tick = 300d;
        if (RaceUtils.isSpiritual(entity)) {
            tick -= tick * 0.25d;
        }
        if (SkillUtils.isSkillToggled(entity, (ManasSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            tick -= tick * 0.5d;
        } else if (SkillUtils.isSkillToggled(entity, (ManasSkill) ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            tick -= tick * 0.25d;
        }
        return Mth.ceil(tick);
    }

    public static DamageSource getDisintegrationDamage(@Nullable Entity attacker, LivingEntity victim) {
        // Uses the attacker's level when there is one, so a null attacker still yields a source;
        // the barrier bypass level is then raised to 3.
        Level level = attacker != null ? attacker.level() : victim.level();
        DamageSource base = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DISINTEGRATION, attacker);
        return ((TensuraDamageSource) base).tensura$setBarrierBypassLevel(3f);
    }
}
