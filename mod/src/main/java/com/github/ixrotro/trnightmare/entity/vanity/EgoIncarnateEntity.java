/*
 * Companion entity tied to one owner through bind, which tames it, copies the owner's worn gear,
 * sets its health and armor from the owner, and gives it an existence sized to the owner's max EP.
 * Each server tick it checks the owner, counts age against the lifespan, follows or teleports,
 * keeps its air full, picks a target and counts down to a LuzbelIncarnate.volley. isAlliedTo is
 * shared by target picking and by the damage filter in hurt. Every removal path runs through
 * vanish for the sound, and remove(reason) then unregisters it with LuzbelIncarnate.forget on the
 * server.
 */
package com.github.ixrotro.trnightmare.entity.vanity;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.LuzbelIncarnate;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Luzbel's Incarnate Ego: a tamed, allied companion built on CloneEntity. It
 * shadows its owner, copies the owner's gear, and periodically casts a volley
 * at whatever is threatening the owner or itself.
 */
public class EgoIncarnateEntity extends CloneEntity {
    /**
     * Follow hysteresis: pathing starts beyond 6 blocks and stops inside 3; between the two, the
     * current navigation is left alone. Distances are compared squared.
     */
    private static final double FOLLOW_START = 6.0;
    private static final double FOLLOW_STOP = 3.0;
    /**
     * Lower bound on the teleport distance; follow uses max(LEASH, range), so a range of 30
     * teleports only beyond 30 blocks.
     */
    private static final double LEASH = 20.0;
    /**
     * The mob the owner last hurt counts as a target only for this many ticks after the hit.
     */
    private static final int MEMORY_TICKS = 200;

    @Nullable private UUID ownerId;
    /**
     * A value of zero or less means no expiry; age counts the server ticks handled after the owner
     * check passes.
     */
    private int lifespan = -1;
    private int age;
    /**
     * Countdown to the next volley, decremented once per server tick.
     */
    private int nextCast = 20;

    public EgoIncarnateEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
        this.setStatic(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    /** Tames for the owner, mirrors their look, and sizes itself to them. */
    public void bind(LivingEntity owner, int lifespanTicks) {
        this.ownerId = owner.getUUID();
        this.lifespan = lifespanTicks;
        // The first volley is clamped to 1..20 ticks after binding: a config of 60 gives 20 and 0
        // gives 1. Later intervals use the full config value.
        this.nextCast = Math.min(20, Math.max(1, VanityConfig.get().luzbel.incarnateCastTicks));

        // For a player, tame records the player as owner; other owners get the tame flag and UUID
        // set directly.
        if (owner instanceof Player player) {
            this.tame(player);
        } else {
            this.setTame(true, false);
            this.setOwnerUUID(owner.getUUID());
        }
        this.setCustomName(VanityEgo.speaker(owner, null).withStyle(ChatFormatting.GOLD));
        this.setCustomNameVisible(true);

        // Each non-empty slot is copied, so the fake items never share a stack with the owner.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = owner.getItemBySlot(slot);
            if (!worn.isEmpty()) {
                this.addFakeItem(slot, worn.copy());
            }
        }
        // Match the owner's health and armor, with health floored at 20.
        this.setBase(Attributes.MAX_HEALTH, Math.max(20.0, owner.getMaxHealth()));
        // Armor is taken from the owner once, at bind time, and is not kept in sync.
        this.setBase(Attributes.ARMOR, owner.getArmorValue());
        // Runs after max health is raised so the entity starts at full health; the order matters,
        // because health is clamped to the current maximum.
        this.setHealth(this.getMaxHealth());
        SummonExistenceHelper.applySummonExistence(this, EnergyHelper.getMaxEP(owner));
        TensuraEPCapability.setSkippingEPDrop(this, true);
    }

    /**
     * Attributes the entity doesn't have are skipped without error.
     */
    private void setBase(Holder<Attribute> a, double v) {
        AttributeInstance inst = this.getAttribute(a);
        if (inst != null) inst.setBaseValue(v);
    }

    @Nullable
    public UUID ownerId() {
        // The field set by bind wins; otherwise the tamed owner UUID is used.
        return this.ownerId != null ? this.ownerId : this.getOwnerUUID();
    }

    @Nullable
    public LivingEntity owner() {
        UUID id = this.ownerId();
        if (id == null) return null;
        // The server resolves any entity by UUID, while the client can resolve only players.
        if (this.level() instanceof ServerLevel sl) {
            return sl.getEntity(id) instanceof LivingEntity le ? le : null;
        }
        return this.level().getPlayerByUUID(id);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide() || this.isRemoved()) return;
        LivingEntity owner = this.owner();
        // Vanishes as soon as the owner is missing, dead, spectating, in another level, or no
        // longer holds the skill.
        if (owner == null || !owner.isAlive() || owner.isSpectator() || owner.level() != this.level()
                || !LuzbelIncarnate.holds(owner)) {
            this.vanish();
            return;
        }

        this.age++;
        // With a lifespan of 100, age reaches 100 on the hundredth checked tick, so the farewell
        // line plays and it vanishes.
        if (this.lifespan > 0 && this.age >= this.lifespan) {
            VanityEgo.say(owner, "incarnate_end");
            this.vanish();
            return;
        }

        VanityConfig.LuzbelSettings cfg = VanityConfig.get().luzbel;
        // Range is floored at 4 blocks and is used for the leash, target validity and the mob
        // search.
        double range = Math.max(4.0, cfg.incarnateRange);
        this.follow(owner, range);
        // Never drown: pop back up only when genuinely submerged and keep the
        // air supply full every tick.
        if (this.isInWater() && this.getFluidHeight(FluidTags.WATER) > this.getFluidJumpThreshold()) {
            this.getJumpControl().jump();
        }
        this.setAirSupply(this.getMaxAirSupply());
        LivingEntity target = this.pickTarget(owner, range);
        if (target != null) {
            this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        } else if (this.getNavigation().isDone()) {
            this.getLookControl().setLookAt(owner, 30.0F, 30.0F);
        }

        // When the counter reaches 0, it resets to the configured interval even with no target, so
        // the next try waits the full interval; with an interval of 40, volleys come at most every
        // 40 ticks.
        if (--this.nextCast > 0) return;
        this.nextCast = Math.max(1, cfg.incarnateCastTicks);
        if (target != null) LuzbelIncarnate.volley(this, owner, target);
    }

    private void follow(LivingEntity owner, double range) {
        double dist = this.distanceToSqr(owner);
        double leash = Math.max(LEASH, range);
        if (dist > leash * leash) {
            this.teleportNear(owner);
            return;
        }
        if (dist > FOLLOW_START * FOLLOW_START) {
            // Repaths every 10 ticks, or whenever navigation has finished, at 1.2 times speed.
            if (this.tickCount % 10 == 0 || this.getNavigation().isDone()) {
                this.getNavigation().moveTo(owner, 1.2);
            }
        } else if (dist < FOLLOW_STOP * FOLLOW_STOP) {
            this.getNavigation().stop();
        }
    }

    private void teleportNear(LivingEntity owner) {
        // Ten random spots within 2.5 blocks of the owner on the owner's Y; each is tested by
        // moving its own bounding box there and checking for collisions.
        for (int i = 0; i < 10; i++) {
            double x = owner.getX() + (this.getRandom().nextDouble() - 0.5) * 5.0;
            double z = owner.getZ() + (this.getRandom().nextDouble() - 0.5) * 5.0;
            double y = owner.getY();
            AABB box = this.getBoundingBox().move(x - this.getX(), y - this.getY(), z - this.getZ());
            if (this.level().noCollision(this, box)) {
                this.getNavigation().stop();
                this.moveTo(x, y, z, this.getYRot(), this.getXRot());
                return;
            }
        }
        // Last resort: stand on the owner.
        this.getNavigation().stop();
        this.moveTo(owner.getX(), owner.getY(), owner.getZ(), this.getYRot(), this.getXRot());
    }

    @Nullable
    private LivingEntity pickTarget(LivingEntity owner, double range) {
        // Priority: the owner's own target if the owner is a Mob, then the mob the owner recently
        // hurt, then whoever hurt the owner, then whoever hurt this entity, then the nearest mob
        // hunting either of them.
        if (owner instanceof Mob mob && valid(mob.getTarget(), owner, range)) return mob.getTarget();
        LivingEntity hit = owner.getLastHurtMob();
        // If the owner hit a mob at its tick 1000, that mob stays eligible through owner tick
        // 1199.
        if (hit != null && owner.tickCount - owner.getLastHurtMobTimestamp() < MEMORY_TICKS
                && valid(hit, owner, range)) return hit;
        if (valid(owner.getLastHurtByMob(), owner, range)) return owner.getLastHurtByMob();
        if (valid(this.getLastHurtByMob(), owner, range)) return this.getLastHurtByMob();

        // Otherwise the nearest mob that is targeting the owner or us.
        Mob best = null;
        double bestDist = Double.MAX_VALUE;
        // The box query is coarse; valid then applies the spherical range and line of sight.
        for (Mob mob : this.level().getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(range),
                m -> (m.getTarget() == owner || m.getTarget() == this) && valid(m, owner, range))) {
            double d = mob.distanceToSqr(this);
            if (d < bestDist) {
                bestDist = d;
                best = mob;
            }
        }
        return best;
    }

    private boolean valid(@Nullable LivingEntity e, LivingEntity owner, double range) {
        // Excluding allies keeps the owner's pets and other incarnates of the same owner from ever
        // being chosen.
        return e != null && e != this && e != owner && e.isAlive() && !e.isSpectator()
                && e.level() == this.level() && !this.isAlliedTo(e)
                && this.distanceToSqr(e) <= range * range && this.hasLineOfSight(e);
    }

    /** Recall: plays the deactivate sound, then gone. No drops, no corpse. */
    public void dismiss() {
        this.vanish();
    }

    private void vanish() {
        // The guard stops a second sound when several paths, such as tick, dismiss or remove(),
        // reach here for an entity already removed.
        if (this.isRemoved()) return;
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                TensuraSoundEvents.BUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
        // discard removes with a reason, which lands in the override below and triggers forget.
        this.discard();
    }

    /** Removal without a reason goes through vanish as well. */
    @Override
    public void remove() {
        this.vanish();
    }

    /** On the server, unregisters this incarnate from LuzbelIncarnate. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Registry cleanup happens only on the server, matching where tick runs.
        if (!this.level().isClientSide()) LuzbelIncarnate.forget(this);
    }

    /** Owner, the owner's pets/allies, and other incarnates are allies -- never targets. */
    @Override
    public boolean isAlliedTo(Entity other) {
        if (other == null) return false;
        if (other == this) return true;
        LivingEntity owner = this.owner();
        // With no resolvable owner, only the inherited team rules apply.
        if (owner == null) return super.isAlliedTo(other);
        if (other == owner) return true;
        UUID oid = owner.getUUID();
        if (other instanceof EgoIncarnateEntity ally && oid.equals(ally.ownerId())) return true;
        if (other instanceof OwnableEntity pet && oid.equals(pet.getOwnerUUID())) return true;
        // Falls back to the owner's team relation, checked in both directions.
        return owner.isAlliedTo(other) || other.isAlliedTo(owner);
    }

    /** Friendly fire off: the incarnate ignores damage dealt by its own side. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Self-inflicted damage still applies, because isAlliedTo(this) is true and is excluded
        // explicitly.
        if (attacker != null && attacker != this && this.isAlliedTo(attacker)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Player clicks do nothing, so there is no sitting, trading or other interaction.
        return InteractionResult.PASS;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * No equipment drop; together with the zero drop chance and the disabled experience and loot,
     * death leaves nothing behind.
     */
    @Override
    protected void dropEquipment() {
    }

    @Override
    protected float getEquipmentDropChance(EquipmentSlot slot) {
        return 0.0F;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }
}
