/*
 * A stationary damage column tied to its owner. Each server tick runs the one-time effect block,
 * discards the column once the owner is gone and plays the looping crackle. Every tickEachHit
 * ticks it sweeps its bounding box. Living targets that pass canHitLiving go through applyEffect,
 * which holds them in place until astraBindTick and, from age 250, deals their max health as
 * disintegration damage; item entities in the box take 1000 damage. The box comes from
 * getDimensions, so a new height only counts after refreshDimensions.
 */
package com.github.ixrotro.trnightmare.main.entity.barrier;

import com.github.ixrotro.trnightmare.registry.main.NightmareEntity;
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
     * Set on the first server tick so the opening effect calls run once per instance.
     */
    private boolean spawnFxDone;
    private float columnHeight;
    /**
     * Hit interval in ticks. With 20, sweeps land on ages that are multiples of 20, matching the
     * 20-tick effects applyEffect gives, so each sweep renews them as they run out.
     */
    private int tickEachHit = 20;

    public FissionBreakEntity(Level level, LivingEntity owner) {
        this(NightmareEntity.FISSION_BREAK.get(), level);
        this.setOwner(owner);
        this.setNoGravity(true);
        this.tickEachHit = 20;
        this.columnHeight = 0.0F;
    }

    public FissionBreakEntity(EntityType<? extends FissionBreakEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
        this.tickEachHit = 20;
    }

    public void setBarrierColumnHeight(float height) {
        this.columnHeight = height;
        this.refreshDimensions();
    }

    public void setHeight(float height) {
        this.setBarrierColumnHeight(height);
    }

    public boolean shouldDiscardInWater() { return false; }
    public boolean shouldDiscardInLava() { return false; }

    @NotNull
    public EntityDimensions getDimensions(Pose pose) {
        float w = this.getSize() * 2.0F;
        return EntityDimensions.scalable(w, w + this.columnHeight);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    // 不生成粒子效果
    private void playFX(String fxName, float offsetX, float offsetY, float offsetZ) {

    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;

        if (!spawnFxDone) {
            spawnFxDone = true;
            playFX("trnightmare:explosionmagiccirclefinal", 0.0F, 0.5F, 0.0F);
            playFX("trnightmare:explosionmagiccirclefinal", 0.0F, 1.0F, 0.0F);
            playFX("trnightmare:nightexplosionbeam", 0.0F, 1.2F, 0.0F);
            playFX("trnightmare:magiccircleexplosion", 0.0F, 1.5F, 0.0F);
        }

        // owner 不存在时销毁 FissionBreak
        if (this.getOwner() == null) {
            this.discard();
            return;
        }

        // 持久音效
        int age = this.getAge();
        playSound(SoundEvents.CAMPFIRE_CRACKLE, 5.0F, 0.95F + this.random.nextFloat() * 0.1F);

        // From age 250 on, the explosion sound plays every tick alongside the crackle; the same
        // threshold starts disintegration in applyEffect.
        if (age >= 250) {
            playSound(SoundEvents.DRAGON_FIREBALL_EXPLODE, 5.0F, 0.95F + this.random.nextFloat() * 0.1F);
        }

        // tickEachHit = 0 时不产生柱体伤害
        if (tickEachHit != 0 && age % tickEachHit == 0) {
            this.hitTarget();
        }
    }

    // 对范围内的生物施加效果，并销毁物品
    protected void hitTarget() {
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox())) {
            if (!this.canHitLiving(target)) continue;
            this.applyEffect(target);
        }
        for (ItemEntity target : this.level().getEntitiesOfClass(ItemEntity.class, this.getBoundingBox())) {
            target.hurt(NightmareDamageSources.nuclearDamage(this), 1000.0F);
        }
    }

    private boolean canHitLiving(LivingEntity target) {
        if (target.isAlive() && target.isPickable() && !target.isSpectator()) {
            if (target instanceof Player player && player.isCreative()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void applyEffect(LivingEntity entity) {
        if (entity == this.getOwner()) return;
        if (entity instanceof Player player && (player.isCreative() || player.isInvulnerable())) return;

        int age = this.getAge();
        // With no modifiers the hold lasts 300 ticks, so a plain target is still held when
        // disintegration begins at age 250.
        if (age < this.astraBindTick(entity)) {
            // 时效绑定：冻结
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 20, 9, false, false, false));
            // Snaps the target to the column's position and clears its velocity; hurtMarked flags
            // the changed motion for syncing.
            entity.moveTo(this.position());
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        } else {
            // 时效绑定结束：刷新较弱的移动干扰
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 20, 4, false, false, false));
        }

        // age>=250 分解，伤害为最大生命值
        if (age >= 250 && entity.hurt(getDisintegrationDamage(this.getOwner(), entity), entity.getMaxHealth())) {
            // Fire is set only when hurt returns true, meaning the max-health hit was accepted.
            entity.setRemainingFireTicks(100);
        }
    }

    private int astraBindTick(LivingEntity entity) {
        // Each cut takes a share of the running total. A spiritual race cuts 300 to 225;
        // nullification then halves that to 112.5, and ceil gives 113, while resistance instead
        // takes a quarter, giving 169. Nullification wins when both are toggled.
        double tick = 300.0;
        if (RaceUtils.isSpiritual(entity)) tick -= tick * 0.25;
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            tick -= tick * 0.5;
        } else if (SkillUtils.isSkillToggled(entity, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            tick -= tick * 0.25;
        }
        return Mth.ceil(tick);
    }

    // 静态伤害方法
    public static DamageSource getDisintegrationDamage(@Nullable Entity attacker, LivingEntity victim) {
        // Falls back to the victim's level when there is no attacker; the possibly null attacker
        // is still passed on.
        Level level = attacker != null ? attacker.level() : victim.level();
        DamageSource base = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DISINTEGRATION, attacker);
        // The cast relies on getEntityDamageSource returning a TensuraDamageSource; the result of
        // setting bypass level 3 is returned.
        return ((TensuraDamageSource) base).tensura$setBarrierBypassLevel(3.0F);
    }
}
