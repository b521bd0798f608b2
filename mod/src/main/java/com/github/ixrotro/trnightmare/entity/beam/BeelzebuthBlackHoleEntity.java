/*
 * Runs a black hole that is bound to a living owner: it discards itself once the owner is gone or
 * dead. On the server it pulls nearby living entities toward itself, drains their energy, and
 * strikes any that come within its size. It can also clear nearby blocks and fluids when that is
 * enabled. Each tick, on both sides, it also discards foreign projectiles around the owner. A
 * struck target whose max EP is below 5% of the owner's is killed outright and fully plundered.
 * Any other target takes physical and spiritual damage and is then devoured, with skill theft
 * rate-limited per target UUID. configureSize ties the visual size to the pull range.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.GravityHandler;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BeelzebuthBlackHoleEntity extends PredatorMistProjectile {
    /**
     * Read once when the class loads and shared by every instance; it supplies the drain, steal,
     * skill-chance and corrosion values.
     */
    public static final NightmareUltSkillConfig.Beelzebuth CONFIG =
            ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Beelzebuth;
    /**
     * Multiplied by 0.2 and the influence to get the velocity added each tick, so the default 1.5
     * adds at most 0.3 per tick.
     */
    private float pullStrength = 1.5f;
    /**
     * Kept unclamped as given; getPullRange clamps it when computing reach.
     */
    private float sizeMultiplier = 1.0f;
    private float basePhysicalDamage = 50.0f;
    private float baseSpiritualDamage = 50.0f;
    private float maxSoulDamage = 200.0f;
    /**
     * Off by default, so consumeBlocks runs only after setBlockConsumptionEnabled(true).
     */
    private boolean blockConsumptionEnabled = false;

    // Rate-limit skill plunder: at most one plunder attempt per target per 40 ticks so
    // continuously-in-range entities don't get their entire skill list stripped instantly.
    private final Map<UUID, Integer> lastSkillStealTick = new HashMap<>();
    /**
     * At 20 ticks per second this is two seconds between plunder attempts on the same target.
     */
    private static final int SKILL_STEAL_INTERVAL_TICKS = 40;

    public BeelzebuthBlackHoleEntity(EntityType<? extends BeelzebuthBlackHoleEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setFollowingOwner(false);
    }

    /**
     * Spawning constructor: the owner is set before configureSize so the size and range are fixed
     * before the first tick reads them.
     */
    public BeelzebuthBlackHoleEntity(Level level, LivingEntity owner, float sizeMultiplier) {
        this(NightmareEntityTypes.BEELZEBUTH_BLACK_HOLE.get(), level);
        this.setOwner(owner);
        this.configureSize(sizeMultiplier);
        this.setLife(60);
    }

    @Override
    public void tick() {
        // Capture the black-hole's own range/size before super.tick() rescales them,
        // then restore them afterwards.
        float lockedRange = this.getRange();
        float lockedSize = this.getSize();

        super.tick();

        this.setRange(lockedRange);
        this.setSize(lockedSize);

        // Drains and hits credit the owner, so without a living owner the hole removes itself
        // before doing any of that work.
        LivingEntity owner = (LivingEntity) this.getOwner();
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        // Pulling, drains, hits and block changes happen only on the server; the client just runs
        // the parent tick.
        if (!this.level().isClientSide) {
            this.runBlackHoleServerTick(owner);
        }

        // Runs on both sides, after the server work, and is centred on the owner rather than on
        // the hole.
        applyProjectileImmunity(owner);
    }

    // Client lens hooks: the look of the lens drawn over this hole; subclasses lock their own.
    public float getEffectSize() { return this.getSize(); }
    /**
     * Grows with size: size 3 gives 2.6 and size 8 gives 3.6.
     */
    public float getEffectExponent() { return 2.0F + this.getSize() * 0.2F; }
    public org.joml.Vector3f getStretchDir() { return new org.joml.Vector3f(1.0F, 0.0F, 0.0F); }
    public float getStretchStrength() { return 0.0F; }
    public boolean shouldBeRainbow() { return false; }
    /** No lens instance on the plain hole. */
    public com.github.ixrotro.trnightmare.client.blackhole.shaders.PostEffectRegistry.HoleEffectInstance getEffectInstance() { return null; }

    /** Override to replace pull/consumption/plunder with a custom effect. Called after super.tick() scaling reset. */
    protected void runBlackHoleServerTick(LivingEntity owner) {
        pullEntities(owner);
        if (this.blockConsumptionEnabled) {
            consumeBlocks(owner);
        }
    }

    @Override
    public void remove(Entity.RemovalReason removalReason) {
        super.remove(removalReason);
    }

    /**
     * For example, configureSize(5) sets size 5 and range 24 + 2 × 2.4 = 28.8 for both range and
     * attacking range. configureSize(10) sets size 10, but the range is clamped as if the size
     * were 8, giving 36.
     */
    public void configureSize(float sizeMultiplier) {
        this.sizeMultiplier = sizeMultiplier;
        this.setSize(sizeMultiplier);
        float pullRange = getPullRange();
        this.setRange(pullRange);
        this.setAttackingRange(pullRange);
    }

    // Size is clamped to 3..8; size 3 pulls from 24 blocks, each size step above adds 2.4 blocks
    private float getPullRange() {
        float size = Math.max(3.0f, Math.min(8.0f, this.sizeMultiplier));
        return 24.0f + ((size - 3.0f) * 2.4f);
    }

    private void pullEntities(LivingEntity owner) {
        double pullRange = getPullRange();
        // The box is a cube, so its corners reach past pullRange; getInfluence gives zero there
        // and those entities are skipped.
        AABB box = this.getBoundingBox().inflate(pullRange);
        List<Entity> entities = this.level().getEntities(this,
                box,
                entity -> entity instanceof LivingEntity && entity != owner);
        for (Entity entity : entities) {
            LivingEntity target = (LivingEntity) entity;
            double dist = target.distanceTo(this);
            double influence = getInfluence(dist, pullRange);
            if (influence <= 0.0) continue;
            // Points from the target to the hole. With strength 1.5 and influence 0.5 the added
            // velocity is 0.15.
            Vec3 pull = this.position().subtract(target.position()).normalize().scale(this.pullStrength * 0.2 * influence);
            target.setDeltaMovement(target.getDeltaMovement().add(pull));
            GravityHandler.setPersonalGravity(target, pull.scale(0.35), 1.0 + influence, 0.94, 4, true);

            // Once every 20 ticks, scaled by influence. With predationEPDrain 100 and influence
            // 0.5, 50 is drained from magicules and 50 from aura.
            if (this.tickCount % 20 == 0) {
                double drain = CONFIG.predationEPDrain * influence;
                EnergyHelper.drainEnergy(target, owner, drain, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
                EnergyHelper.drainEnergy(target, owner, drain, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
            }

            // The distance is measured again after the pull; while a target stays closer than the
            // size, hitEntity runs on it every tick.
            if (target.distanceTo(this) < this.getSize())
                this.hitEntity(target, EntityEvents.ProjectileHitResult.DEFAULT);
        }
    }

    /**
     * Linear falloff: full within 3 blocks and zero at pullRange. With range 24 and distance 13.5,
     * (24 - 13.5) / 21 = 0.5. The 0.001 floor guards the division when the range is near 3.
     */
    private double getInfluence(double distance, double pullRange) {
        if (distance <= 3.0) return 1.0;
        if (distance >= pullRange) return 0.0;
        return Math.max(0.0, Math.min(1.0, (pullRange - distance) / Math.max(0.001, pullRange - 3.0)));
    }

    private void applyProjectileImmunity(LivingEntity owner) {
        // Discard all projectiles within 6-block radius not owned by the BH caster
        AABB box = owner.getBoundingBox().inflate(6.0);
        for (Entity e : this.level().getEntities(owner, box,
                ent -> ent instanceof Projectile proj
                        && proj != this && proj.getOwner() != owner)) {
            e.discard();
        }
    }

    private void consumeBlocks(LivingEntity owner) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        // When the skill-grief game rule is off, no block or fluid is touched.
        if (!TensuraGameRules.canSkillGrief(sl)) return;

        double pullRange = getPullRange();
        // Within this radius any block below the resistance cap is removed; for size 5 that is 8
        // blocks.
        double instantRange = this.getSize() + 3.0;
        BlockPos center = BlockPos.containing(this.position());
        // At range 28.8, r is 29, so each tick scans a 59-wide cube and skips positions outside
        // the sphere.
        int r = (int) Math.ceil(pullRange);

        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            double dist = Vec3.atCenterOf(pos).distanceTo(this.position());
            if (dist > pullRange) continue;
            // Fluid sources (water, lava) within range are consumed and destroyed.
            if (consumeFluidAt(pos, owner, sl)) {
                continue;
            }
            BlockState state = sl.getBlockState(pos);
            if (state.isAir()) continue;

            float blast = state.getBlock().getExplosionResistance();
            // Blocks with resistance 1200 or more, such as vanilla obsidian, are kept.
            if (blast >= 1200.0f) continue;

            BlockEntity be = sl.getBlockEntity(pos);
            // Beyond instantRange only blocks that hold a block entity are removed.
            boolean canRemove = dist <= instantRange || be != null;
            if (!canRemove) continue;

            // setBlock with flag 3 updates neighbours and clients, and no drops are produced.
            sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            if (be != null) {
                sl.removeBlockEntity(pos);
            }
        }
    }

    /** Consumes full fluid blocks within range and destroys them. */
    private boolean consumeFluidAt(BlockPos pos, LivingEntity owner, ServerLevel sl) {
        FluidState fluidState = sl.getFluidState(pos);
        if (fluidState.isEmpty()) {
            return false;
        }
        // Only full source blocks (or fluid with full amount) are treated as "targets"
        if (!fluidState.isSource() && fluidState.getAmount() < 8) {
            return false;
        }
        sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        return true;
    }

    public void setBlockConsumptionEnabled(boolean enabled) {
        this.blockConsumptionEnabled = enabled;
    }

    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult result) {
        if (entity instanceof LivingEntity target) {
            LivingEntity owner = (LivingEntity) this.getOwner();
            if (owner == null) return false;

            double ownerEP = EnergyHelper.getMaxEP(owner);
            double targetEP = EnergyHelper.getMaxEP(target);

            // With owner max EP 100000 the threshold is 5000, so a target with 4000 takes the kill
            // path.
            if (targetEP < ownerEP * 0.05) {
                // Weak target — instant kill + devour all skills + steal EP
                DamageSource source = this.getDamageSource();
                // The damage dealt is ten times the target's max health.
                target.hurt(source, target.getMaxHealth() * 10.0f);
                NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance(), plunderBypassesAntiSkill());
                devourEP(target, owner, CONFIG.predationEPSteal);
                return true;
            } else {
                // Strong target — configured physical damage, then spiritual plus soul-scaled
                // damage, then devour
                float soulDamage = getSoulDamage(owner);
                dealDamage(target, this.basePhysicalDamage, 1.0f);
                dealDamage(target, this.baseSpiritualDamage + soulDamage, 1.0f);
                // Runs after both hits, so devourTarget's isAlive check sees whether the damage
                // killed the target.
                devourTarget(target, owner);
                return true;
            }
        }
        return false;
    }

    private float getSoulDamage(LivingEntity owner) {
        ManasSkillInstance inst = this.getSkillInstance(owner);
        if (inst == null) return 0.0f;
        // An absent "souls" tag reads as 0. For example, 300 souls give 150 damage, and 600 souls
        // give 300, capped at the default 200.
        double souls = inst.getOrCreateTag().getDouble("souls");
        return (float) Math.min(this.maxSoulDamage, souls * 0.5);
    }

    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        // Entity types tagged NO_ENERGY_DRAIN keep their magicules but can still lose skills and
        // gain corrosion.
        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            EnergyHelper.drainEnergy(target, owner, CONFIG.predationEPDrain, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }
        if (target.isAlive()) {
            // canStealSkillsNow runs first and records the tick, so even a failed chance roll
            // starts the 40-tick wait.
            if (canStealSkillsNow(target) && target.getRandom().nextFloat() < CONFIG.predationSkillChance / 100.0F) {
                NightmarePredationHelper.devourRandomSkills(this, target, owner, CONFIG.predationSkillNumber, 0.0f, plunderBypassesAntiSkill());
            }
            MobEffectInstance corrosion = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION),
                    CONFIG.predationCorrosionDuration, CONFIG.predationCorrosionLevel - 1, true, false, true);
            TensuraMobEffect.addEffect(target, corrosion, owner, this.getSkill() != null ? this.getSkill().getSkill() : null, this.getMode());
        } else {
            // A target the hits killed is fully plundered, skills and EP, like a weak target.
            NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance(), plunderBypassesAntiSkill());
            devourEP(target, owner, CONFIG.predationEPSteal);
            if (owner instanceof Player player) {
                // Only items within a 2-block box centred on the dead target are collected.
                List<ItemEntity> items = owner.level().getEntitiesOfClass(ItemEntity.class, AABB.ofSize(target.position(), 2.0, 2.0, 2.0));
                for (ItemEntity itemEntity : items) {
                    // Items go to spatial storage first, then the player's inventory; any that fit
                    // in neither are teleported to the player.
                    if (addItemToSpatialStorage(player, itemEntity.getItem())) {
                        itemEntity.discard();
                    } else if (player.addItem(itemEntity.getItem())) {
                        itemEntity.discard();
                    } else {
                        itemEntity.teleportTo(player.position().x(), player.position().y(), player.position().z());
                    }
                }
            }
        }
    }

    public void setPullStrength(float strength) {
        this.pullStrength = strength;
    }

    public void setSoulScaling(float maxSoulDamage) {
        this.maxSoulDamage = maxSoulDamage;
    }

    public void setDamage(float physical, float spiritual) {
        this.basePhysicalDamage = physical;
        this.baseSpiritualDamage = spiritual;
    }

    protected boolean canDevour(ManasSkillInstance instance, float magicChance) {
        ManasSkill predatorSkill = this.getSkill() != null ? this.getSkill().getSkill() : null;
        // The RIMURU_MODE game rule is read at call time and passed through to the shared
        // predation check.
        return NightmarePredationHelper.canDevour(instance, predatorSkill, magicChance, this.getRandom(),
                this.level().getGameRules().getBoolean(TensuraGameRules.RIMURU_MODE));
    }

    @Override
    protected void devourRandomSkill(LivingEntity target, LivingEntity owner, int time) {
        // The time argument is used as the skill count, with a magic-copy chance of 0.
        NightmarePredationHelper.devourRandomSkills(this, target, owner, time, 0.0f, plunderBypassesAntiSkill());
    }

    @Override
    protected void devourAllSkills(LivingEntity target, LivingEntity owner) {
        NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance(), plunderBypassesAntiSkill());
    }

    /** Override to make plunder ignore the target's Anti-Skill. */
    protected boolean plunderBypassesAntiSkill() {
        return false;
    }

    /**
     * Returns true and records the tick if this target has not had a skill stolen recently.
     * Prevents a hostile in continuous contact from having its entire skill list extracted instantly.
     */
    private boolean canStealSkillsNow(LivingEntity target) {
        // Uses this hole's own tickCount, so each new hole starts with an empty history; entries
        // stay for the hole's lifetime.
        int now = this.tickCount;
        Integer last = lastSkillStealTick.get(target.getUUID());
        if (last != null && now - last < SKILL_STEAL_INTERVAL_TICKS) {
            return false;
        }
        lastSkillStealTick.put(target.getUUID(), now);
        return true;
    }
}
