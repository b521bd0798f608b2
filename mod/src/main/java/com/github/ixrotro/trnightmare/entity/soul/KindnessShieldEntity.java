package com.github.ixrotro.trnightmare.entity.soul;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.KindnessSoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A green field around its owner that absorbs damage dealt to allies inside it at the cost of the
 * owner's magicules, pushes out non-allied entities and removes non-allied projectiles.
 */
public class KindnessShieldEntity extends Entity {
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(KindnessShieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(KindnessShieldEntity.class, EntityDataSerializers.FLOAT);

    /** Ticks the shield lingers after its last refresh. */
    private static final int KEEP_ALIVE_TICKS = 3;
    /** Horizontal speed given to intruders repelled from the shield. */
    private static final double REPEL_SPEED = 0.7D;

    private static final DustParticleOptions GREEN_DUST =
            new DustParticleOptions(new Vector3f(0.2f, 1.0f, 0.3f), 1.2f);

    /**
     * The timer counts down once per server tick, so the shield dies unless refresh() is called
     * again within KEEP_ALIVE_TICKS ticks.
     */
    private int keepAlive = KEEP_ALIVE_TICKS;

    public KindnessShieldEntity(EntityType<? extends KindnessShieldEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Spawns a new shield for {@code owner}. The caller is responsible for replacing any
     * previously existing shield (see {@link #findOwned}).
     */
    public static KindnessShieldEntity spawn(LivingEntity owner, float size) {
        KindnessShieldEntity shield = new KindnessShieldEntity(NightmareEntityTypes.KINDNESS_SHIELD.get(), owner.level());
        shield.entityData.set(OWNER_ID, owner.getId());
        shield.entityData.set(SIZE, size);
        shield.setPos(owner.position());
        owner.level().addFreshEntity(shield);
        return shield;
    }

    /** The shield currently owned by {@code owner}, or null. */
    @Nullable
    public static KindnessShieldEntity findOwned(LivingEntity owner) {
        for (KindnessShieldEntity shield : owner.level().getEntitiesOfClass(KindnessShieldEntity.class,
                owner.getBoundingBox().inflate(2.0D))) {
            if (shield.isAlive() && shield.entityData.get(OWNER_ID) == owner.getId()) {
                return shield;
            }
        }
        return null;
    }

    /** The first living shield found that protects {@code victim}, or null. */
    @Nullable
    public static KindnessShieldEntity findProtecting(LivingEntity victim) {
        // The search radius comes from the configured shield size, not from each shield's synced
        // size. If several shields match, the first one returned wins.
        double reach = KindnessSoulSkill.CONFIG.shieldSize;
        for (KindnessShieldEntity shield : victim.level().getEntitiesOfClass(KindnessShieldEntity.class,
                victim.getBoundingBox().inflate(reach))) {
            if (shield.isAlive() && shield.protects(victim)) {
                return shield;
            }
        }
        return null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // An owner id of -1 resolves to no entity, so a shield spawned without spawn() protects
        // nobody and is discarded on its first server tick.
        builder.define(OWNER_ID, -1);
        builder.define(SIZE, 3.0F);
    }

    @Nullable
    public LivingEntity getOwner() {
        // The owner is looked up by its runtime entity id. That id is synced, so this also works
        // on the client.
        return this.level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity living ? living : null;
    }

    public float getSize() {
        return this.entityData.get(SIZE);
    }

    /** The AABB the shield covers (centered horizontally on the shield, from its feet to its top). */
    public AABB getShieldBox() {
        // With size 3, the box reaches 1.5 to each side horizontally and goes 3 up from the
        // shield's feet.
        double half = this.getSize() / 2.0D;
        return new AABB(this.getX() - half, this.getY(), this.getZ() - half,
                this.getX() + half, this.getY() + this.getSize(), this.getZ() + half);
    }

    /** Resets the keep-alive timer so the shield does not expire. */
    public void refresh() {
        this.keepAlive = KEEP_ALIVE_TICKS;
    }

    /** True when {@code victim} is the owner, or is inside the shield's field and is an ally of its owner. */
    public boolean protects(LivingEntity victim) {
        LivingEntity owner = this.getOwner();
        if (owner == null) {
            return false;
        }
        if (victim == owner) {
            return true;
        }
        // Only the victim's vertical midpoint is tested, so an entity counts as inside when its
        // center is in the box, even if part of it sticks out.
        Vec3 center = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D);
        return this.getShieldBox().contains(center) && SoulAllies.isAlly(owner, victim);
    }

    /**
     * Absorbs {@code amount} damage aimed at {@code victim} by consuming the owner's magicules.
     * @return the damage absorbed by the shield.
     */
    public float absorb(LivingEntity victim, float amount, boolean spiritual) {
        LivingEntity owner = this.getOwner();
        // Zero or negative damage costs nothing and makes no particles or sound.
        if (owner == null || amount <= 0) {
            return 0.0F;
        }
        double perPoint = spiritual
                ? KindnessSoulSkill.CONFIG.mpPerSpiritualDamage
                : KindnessSoulSkill.CONFIG.mpPerDamage;
        // For example, 10 damage at 5 magicules per point costs 50. If 20 of that is lacking, the
        // shield absorbs (50 - 20) / 5 = 6 and then shatters.
        double cost = amount * perPoint;
        double lacking = EnergyHelper.isOutOfMagiculeConsuming(owner, cost);

        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(GREEN_DUST, victim.getX(), victim.getY(0.5D), victim.getZ(), 8,
                    victim.getBbWidth() * 0.5D, victim.getBbHeight() * 0.3D, victim.getBbWidth() * 0.5D, 0.0D);
        }
        this.level().playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.SHIELD_BLOCK,
                TensuraSkill.ABILITY_SOUND, 0.8F, 1.3F);

        if (lacking > 0) {
            // Magicules ran out: the shield shatters and only the paid-for part is absorbed.
            this.shatter();
            return (float) ((cost - lacking) / perPoint);
        }
        return amount;
    }

    /** Breaks the shield and tells the owner about it. */
    public void shatter() {
        // Repeated calls after the shield is gone do nothing, so the owner is notified only once.
        if (!this.isAlive()) {
            return;
        }
        LivingEntity owner = this.getOwner();
        if (owner != null) {
            // A broken shield is raised again only after its cooldown.
            SkillAPI.getSkillsFrom(owner).getSkill(IntrinsicSkills.SOUL_KINDNESS.get())
                    .ifPresent(instance -> instance.setCoolDown(KindnessSoulSkill.CONFIG.shieldBreakCooldown, 0));
        }
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.soul_kindness.shield_broken")
                    .withStyle(ChatFormatting.RED), true);
        }
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), TensuraSoundEvents.BARRIER_BREAK.get(),
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        this.discard();
    }

    /** Dismisses the shield peacefully. */
    public void dismiss() {
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F);
        this.discard();
    }

    @Override
    public void tick() {
        super.tick();
        // All expiry, following and repelling run on the server; the client copy only mirrors
        // synced state.
        if (this.level().isClientSide()) {
            return;
        }
        LivingEntity owner = this.getOwner();
        // The owner checks run first and short-circuit, so keepAlive is only decremented while the
        // owner exists and is alive. From 3, the shield is discarded on the fourth tick without a
        // refresh.
        if (owner == null || !owner.isAlive() || --this.keepAlive < 0) {
            this.discard();
            return;
        }
        // Following the owner keeps the field centered on them and keeps findOwned's small search
        // radius valid.
        this.setPos(owner.position());
        this.repelIntruders(owner);
    }

    private void repelIntruders(LivingEntity owner) {
        // Repel living non-allies inside the field.
        AABB box = this.getShieldBox();
        for (LivingEntity intruder : this.level().getEntitiesOfClass(LivingEntity.class, box,
                target -> target.isAlive() && !SoulAllies.isAlly(owner, target))) {
            Vec3 away = new Vec3(intruder.getX() - this.getX(), 0.0D, intruder.getZ() - this.getZ());
            // An intruder standing at the center has no horizontal direction, so it is pushed
            // along the owner's facing instead.
            if (away.lengthSqr() < 1.0E-4D) {
                away = Vec3.directionFromRotation(0.0F, owner.getYRot());
            }
            away = away.normalize().scale(REPEL_SPEED);
            // Upward speed is raised to at least 0.2 to lift the intruder, but a larger upward
            // speed is kept.
            intruder.setDeltaMovement(away.x, Math.max(intruder.getDeltaMovement().y, 0.2D), away.z);
            // These flags make the new velocity take effect and reach the client, which matters
            // for players.
            intruder.hurtMarked = true;
            intruder.hasImpulse = true;
        }

        // Absorb projectiles fired by non-allies (ally/own projectiles pass through).
        for (Projectile projectile : this.level().getEntitiesOfClass(Projectile.class, box)) {
            // Projectiles without a living owner are removed too.
            if (projectile.getOwner() instanceof LivingEntity shooter && SoulAllies.isAlly(owner, shooter)) {
                continue;
            }
            if (this.level() instanceof ServerLevel server) {
                server.sendParticles(GREEN_DUST, projectile.getX(), projectile.getY(), projectile.getZ(), 6,
                        0.15D, 0.15D, 0.15D, 0.0D);
            }
            projectile.discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        // The shield cannot be pushed by collisions, so its position comes only from setPos.
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }
}
