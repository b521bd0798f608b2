/*
 * Summons owner-bound melee beasts and runs each one from summon to shatter, keeping at most one
 * live pack per owner and species in the static ACTIVE map on the server. summon clears and
 * shatters the earlier pack, spawns the species' count of beasts in a row ahead of the owner, and
 * stores the new list only after all of them are added. Each server tick discards a beast the map
 * no longer lists and shatters it once its owner is lost or its lifetime runs out. The AI step
 * runs the burrow cycle for wyrms and scorpions before the special step, and a true result skips
 * the special step. Specials are small tick-counted state machines, and every strike goes through
 * land. Synced entity data carries owner, species, strike and special stamps and the burrowed flag
 * so the client can size and animate the beast.
 */
package com.github.ixrotro.trnightmare.entity.maker;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodBinds;
import com.github.ixrotro.trnightmare.ability.magic.maker.IceMolding;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeElement;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakerMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.MakerMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.IceMoldingRegistration;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A bound elemental beast conjured by maker magic - an ape, stag, serpent,
 * scorpion, wyrm, wolf pack, iron knight, or lion. Type and size are synced to
 * the client from the species id.
 *
 * <p>Each species adds its own special on top of the melee body: stags charge
 * in a straight line, apes and lions leap and slam, serpents bind a struck
 * target, scorpions paralyze theirs, wyrms and scorpions burrow to surface
 * under their prey, and knights draw aggro off their owner. A molding answers
 * only to its owner: it fights what the owner fights, never attacks the owner
 * or another of the owner's moldings, and shatters when its owner is gone or
 * its lifetime runs out. Summoning the same beast again replaces whatever was
 * alive ({@link #ACTIVE}). Health, armor, speed, special interval and lifetime
 * are taken from the {@link NightmareMakerMagicConfig} molding row at spawn.
 */
public class MoldBeastEntity extends PathfinderMob implements OwnableEntity {

    /** Every bound thing; the ordinal is synced in entity data, so append only. */
    public enum Species {
        /**
         * Width and height are in blocks and feed getDefaultDimensions; count is how many beasts
         * one summon spawns, so only WOLF spawns three side by side.
         */
        APE("ape", MakeElement.ICE, 1.3f, 2.0f, 1),
        STAG("stag", MakeElement.WOOD, 1.0f, 2.0f, 1),
        THORN_SERPENT("thorn_serpent", MakeElement.WOOD, 0.9f, 0.8f, 1),
        SCORPION("scorpion", MakeElement.SAND, 1.4f, 0.9f, 1),
        WYRM("wyrm", MakeElement.SAND, 1.4f, 2.4f, 1),
        WOLF("wolf_pack", MakeElement.STEEL, 0.8f, 0.9f, 3),
        KNIGHT("iron_knight", MakeElement.STEEL, 0.8f, 2.3f, 1),
        LION("lion", MakeElement.GOLD, 1.2f, 1.5f, 1);

        private final String form;
        private final MakeElement element;
        private final float width;
        private final float height;
        private final int count;

        Species(String form, MakeElement element, float width, float height, int count) {
            this.form = form;
            this.element = element;
            this.width = width;
            this.height = height;
            this.count = count;
        }

        public String form() { return this.form; }
        public MakeElement element() { return this.element; }
        public int count() { return this.count; }

        /** The tunable stat row for this species in the magic config. */
        public NightmareMakerMagicConfig.Molding cfg() {
            // The config is fetched on every call, and summon reads the row once per cast, while
            // serpent binds and scorpion paralysis read it again at the moment they strike.
            NightmareMakerMagicConfig c = NightmareMakerMagicConfig.get();
            // This switch expression has no default, so adding a species will not compile until it
            // gets an arm here, in roar, and in the start test of tickSpecial.
            return switch (this) {
                case APE -> c.IceMoldingApe;
                case STAG -> c.WoodMoldingStag;
                case THORN_SERPENT -> c.WoodMoldingThornSerpent;
                case SCORPION -> c.SandMoldingScorpion;
                case WYRM -> c.SandMoldingWyrm;
                case WOLF -> c.SteelMoldingWolfPack;
                case KNIGHT -> c.SteelMoldingIronKnight;
                case LION -> c.GoldMoldingLion;
            };
        }

        public static Species byId(int id) {
            Species[] all = values();
            // floorMod wraps any int into range, so a bad synced value never throws: with eight
            // species, -1 maps to LION and 9 maps to STAG.
            return all[Math.floorMod(id, all.length)];
        }
    }

    /**
     * Owner id is synced so the client side of getOwner can resolve the owning player.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(MoldBeastEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Holds the species ordinal; onSyncedDataUpdated refreshes the bounding box whenever it
     * changes.
     */
    private static final EntityDataAccessor<Integer> SPECIES =
            SynchedEntityData.defineId(MoldBeastEntity.class, EntityDataSerializers.INT);
    /** Game tick of the last landed strike. */
    private static final EntityDataAccessor<Integer> ATTACK_AT =
            SynchedEntityData.defineId(MoldBeastEntity.class, EntityDataSerializers.INT);
    /** Game tick of the last special. */
    private static final EntityDataAccessor<Integer> SPECIAL_AT =
            SynchedEntityData.defineId(MoldBeastEntity.class, EntityDataSerializers.INT);
    /** Underground: invulnerable and not pickable until it surfaces. */
    private static final EntityDataAccessor<Boolean> BURROWED =
            SynchedEntityData.defineId(MoldBeastEntity.class, EntityDataSerializers.BOOLEAN);

    /** One live pack per (owner, species): a new summon replaces the old one. */
    private static final Map<String, List<MoldBeastEntity>> ACTIVE = new HashMap<>();

    /** How long a wyrm stays surfaced before burrowing toward its target. */
    private static final int SURFACE_TICKS = 50;
    /** How long a burrow lasts before the beast surfaces at its destination. */
    private static final int BURROW_TICKS = 14;

    /**
     * Last resolved owner; getOwner revalidates it on every call before reuse.
     */
    @Nullable private LivingEntity ownerCache;
    /**
     * Damage source given at summon; null makes source() fall back to a plain mob attack.
     */
    @Nullable private DamageSource source;
    /**
     * Damage per regular strike, replaced by summon; the field keeps the unclamped value while the
     * ATTACK_DAMAGE attribute is clamped to at least 0.5.
     */
    private float melee = 10f;
    /**
     * Base damage of specials: the lion's mid-pounce contact uses half of it and a scorpion's
     * surfacing blast uses 0.6 of it.
     */
    private float special = 30f;
    /**
     * Reset into specialCooldown when a special starts; summon clamps the config value to at least
     * 10.
     */
    private int specialInterval = 80;
    /**
     * Lifespan in ticks, clamped by summon to at least 20.
     */
    private int lifetime = 400;
    /**
     * Counts server ticks and is compared with lifetime in tick.
     */
    private int life;
    /**
     * Starts at 30, so a fresh beast waits 30 idle AI steps before its first special.
     */
    private int specialCooldown = 30;
    /** Ticks into a running special, -1 idle. */
    private int specialTicks = -1;
    /**
     * Entity ids already hit by the running special, so the stag charge, wolf leap and lion
     * contact strike each foe once; cleared when a special starts.
     */
    private final Set<Integer> specialHits = new HashSet<>();
    /**
     * Unit horizontal heading fixed when a stag charge starts and reused on every charge tick.
     */
    private Vec3 chargeDir = Vec3.ZERO;

    /**
     * -1 while above ground; counts up from 0 while underground until BURROW_TICKS.
     */
    private int burrowTicks = -1;
    /**
     * Ticks since the last surfacing (or since spawn): burrowing waits until it passes 20, and a
     * wyrm with a target resurfaces under it only after SURFACE_TICKS.
     */
    private int surfaced;
    /**
     * Destination picked by groundSpot when a burrow starts; cleared on surfacing.
     */
    @Nullable private Vec3 burrowTo;
    /**
     * Makes shatter run once, since die, tickDeath, tick and a new summon can all call it.
     */
    private boolean shattered;

    public MoldBeastEntity(EntityType<? extends MoldBeastEntity> type, Level level) {
        super(type, level);
        // Kills of a molding give no experience.
        this.xpReward = 0;
    }

    /**
     * Defaults only: summon overwrites max health, armor, speed and attack damage for each cast
     * from the config row and the given melee value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.3)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public Species species() {
        return Species.byId(this.entityData.get(SPECIES));
    }

    public MakeElement element() {
        return this.species().element();
    }

    /** The species-keyed entry in the {@link #ACTIVE} replacement registry. */
    private static String key(UUID owner, Species species) {
        // Keyed by owner UUID and enum name, for example the owner's UUID followed by "/WOLF", so
        // each species of one owner has its own pack slot.
        return owner + "/" + species.name();
    }

    /**
     * Spawn the pack: replaces the species' live one, drops
     * {@link Species#count()} beasts in a row in front of the owner, and
     * targets them all on the owner's focus.
     */
    public static boolean summon(LivingEntity owner, Species species,
                                 DamageSource source, float melee, float special) {
        // On the client nothing is spawned or registered, so ACTIVE only ever holds server-side
        // beasts.
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }
        NightmareMakerMagicConfig.Molding cfg = species.cfg();
        String key = key(owner.getUUID(), species);
        // The old list is taken out before its beasts shatter, so their shatter and removal
        // lookups find no entry; the new list is stored only after the loop, so those lookups
        // cannot strip beasts from it.
        List<MoldBeastEntity> previous = ACTIVE.remove(key);
        if (previous != null) {
            for (MoldBeastEntity old : previous) {
                old.shatter();
            }
        }
        List<MoldBeastEntity> pack = new ArrayList<>();
        Vec3 flat = MakerMagic.flatForward(owner);
        // Rotates the forward vector a quarter turn in the horizontal plane, so forward (0,0,1)
        // gives side (-1,0,0); pack members are spread along it.
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
        LivingEntity focus = null;
        for (int i = 0; i < species.count(); i++) {
            MoldBeastEntity beast = new MoldBeastEntity(IceMoldingRegistration.MOLD_BEAST.get(), level);
            beast.entityData.set(OWNER, Optional.of(owner.getUUID()));
            // Species must be set before refreshDimensions and groundSpot, because both size the
            // box from it.
            beast.entityData.set(SPECIES, species.ordinal());
            beast.refreshDimensions();
            beast.setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.maxHealth));
            beast.setBase(Attributes.ARMOR, Math.max(0.0, cfg.armor));
            beast.setBase(Attributes.MOVEMENT_SPEED, Math.max(0.0, cfg.speed));
            beast.setBase(Attributes.ATTACK_DAMAGE, Math.max(0.5, melee));
            // Needed after raising max health: a new entity starts at the default 60, so a config
            // row of 100 would otherwise leave it at 60 of 100.
            beast.setHealth(beast.getMaxHealth());
            beast.source = source;
            beast.melee = melee;
            beast.special = special;
            beast.specialInterval = Math.max(10, cfg.specialIntervalTicks);
            beast.lifetime = Math.max(20, cfg.lifetimeTicks);
            // Both stamps start 1000 ticks in the past, so sinceAttack and sinceSpecial read about
            // 1000 at spawn, as if no strike had happened.
            int now = (int) level.getGameTime();
            beast.entityData.set(ATTACK_AT, now - 1000);
            beast.entityData.set(SPECIAL_AT, now - 1000);
            // Centers the row on the owner's heading: with count 3 the offsets are -1.6, 0 and 1.6
            // blocks; with count 1 the beast stands straight ahead.
            double offset = (i - (species.count() - 1) * 0.5) * 1.6;
            // Aims 2.5 blocks in front of the owner; groundSpot falls back to the owner's own
            // position when no standable spot is found.
            Vec3 spot = beast.groundSpot(owner,
                    owner.position().add(flat.scale(2.5)).add(side.scale(offset)));
            float yaw = owner.getYRot();
            beast.moveTo(spot.x, spot.y, spot.z, yaw, 0.0f);
            beast.yHeadRot = yaw;
            beast.yBodyRot = yaw;
            // Only beasts the level accepts join the pack; the focus is looked up once, with the
            // first accepted beast, and then given to every member.
            if (level.addFreshEntity(beast)) {
                pack.add(beast);
                if (focus == null) {
                    focus = IceMolding.ownerFocus(owner, beast, 32);
                }
                if (focus != null) {
                    beast.setTarget(focus);
                }
                MakerMagic.impact(level, species.element(), spot.add(0.0, 0.6, 0.0),
                        1.6f, beast.getRandom().nextLong());
            }
        }
        // When nothing spawned, no entry is stored, and the previous pack is already gone, so the
        // cast fails with no beasts alive.
        if (pack.isEmpty()) {
            return false;
        }
        ACTIVE.put(key, pack);
        // Both summon sounds play at the first pack member's position.
        Vec3 at = pack.get(0).position();
        level.playSound(null, at.x, at.y, at.z, species.element().formSound(),
                SoundSource.PLAYERS, 1.4f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, roar(species), SoundSource.PLAYERS, 1.0f, 1.1f);
        return true;
    }

    /**
     * Species cry used at summon, at the start of every special and when a burrower erupts; the
     * netherite entry is a holder, so it is unwrapped with value().
     */
    private static SoundEvent roar(Species species) {
        return switch (species) {
            case APE -> SoundEvents.RAVAGER_ROAR;
            case STAG -> SoundEvents.GOAT_SCREAMING_LONG_JUMP;
            case THORN_SERPENT -> SoundEvents.CAT_HISS;
            case SCORPION -> SoundEvents.SPIDER_AMBIENT;
            case WYRM -> SoundEvents.RAVAGER_ROAR;
            case WOLF -> SoundEvents.WOLF_GROWL;
            case KNIGHT -> SoundEvents.ARMOR_EQUIP_NETHERITE.value();
            case LION -> SoundEvents.RAVAGER_ROAR;
        };
    }

    /**
     * A missing attribute is skipped without error.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Stamp defaults of -100000 read as far past for a beast that was never stamped; SPECIES
        // starts at 0, which is APE, until summon sets it.
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(SPECIES, 0);
        builder.define(ATTACK_AT, -100000);
        builder.define(SPECIAL_AT, -100000);
        builder.define(BURROWED, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // The client learns the species after the entity appears, so the box must be rebuilt when
        // the value arrives or it keeps the APE size.
        if (SPECIES.equals(accessor)) {
            this.refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        Species species = this.species();
        // Scalable dimensions let vanilla scaling apply on top of the species size.
        return EntityDimensions.scalable(species.width, species.height);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Speed modifier 1.3, and the true flag keeps chasing a target that has gone out of sight.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3, true));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new OwnerTargetGoal(this, true));
        this.targetSelector.addGoal(2, new OwnerTargetGoal(this, false));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        // Checks every 10 ticks on average, needs line of sight, and accepts only mobs that
        // threatensOwner approves.
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Mob.class, 10,
                true, false, this::threatensOwner));
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID id = this.getOwnerUUID();
        if (id == null) {
            return null;
        }
        // The cache is reused only while it is not removed, still has the synced UUID and is in
        // this beast's level; otherwise it is cleared and looked up again.
        if (this.ownerCache != null && !this.ownerCache.isRemoved()
                && this.ownerCache.getUUID().equals(id) && this.ownerCache.level() == this.level()) {
            return this.ownerCache;
        }
        this.ownerCache = null;
        // The server searches only this level, so an owner in another dimension resolves to null
        // and tick shatters the beast; the client can resolve only players.
        if (this.level() instanceof ServerLevel level
                && level.getEntity(id) instanceof LivingEntity living) {
            this.ownerCache = living;
        } else if (this.level().isClientSide()) {
            this.ownerCache = this.level().getPlayerByUUID(id);
        }
        return this.ownerCache;
    }

    /** Ticks since the last landed strike (or far past), partial-tick smoothed. */
    public float sinceAttack(float partial) {
        // Game time minus the synced stamp plus the partial tick: a stamp of 1000 read at game
        // time 1003 with partial 0.5 gives 3.5.
        return this.level().getGameTime() - this.entityData.get(ATTACK_AT) + partial;
    }

    /** Ticks since the last special (or far past), partial-tick smoothed. */
    public float sinceSpecial(float partial) {
        return this.level().getGameTime() - this.entityData.get(SPECIAL_AT) + partial;
    }

    public boolean burrowed() {
        return this.entityData.get(BURROWED);
    }

    /** Auto-aggro: mobs targeting the owner are the molding's to answer. */
    private boolean threatensOwner(LivingEntity target) {
        LivingEntity owner = this.getOwner();
        // Mobs that are friends, such as another of the owner's moldings, are never picked even
        // when they target the owner.
        return owner != null && target instanceof Mob mob
                && mob.getTarget() == owner && !this.friendOf(target);
    }

    /** Owner, fellow moldings, and whatever IceMolding counts as friendly: never attacked. */
    public boolean friendOf(Entity other) {
        // Two moldings with the same owner UUID are friends whatever their species.
        if (other instanceof MoldBeastEntity other2 && this.getOwnerUUID() != null
                && this.getOwnerUUID().equals(other2.getOwnerUUID())) {
            return true;
        }
        // The direct UUID check still spares the owner when getOwner returns null, for example
        // while the owner is in another level.
        return IceMolding.friend(this.getOwner(), this, other)
                || (this.getOwnerUUID() != null && other.getUUID().equals(this.getOwnerUUID()));
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Feeds vanilla checks that consult alliance, so the owner and its other moldings count as
        // allies.
        return this.friendOf(other) || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Friends fail the attack check before any vanilla rule is consulted.
        return !this.friendOf(target) && super.canAttack(target);
    }

    /** The summon's damage source, or a plain mob attack when none was given. */
    private DamageSource source() {
        return this.source != null ? this.source : this.damageSources().mobAttack(this);
    }

    /** The owner when present, else itself. */
    private LivingEntity hitter() {
        // Secondary effects, binds and paralysis are credited to the owner when one is resolved,
        // otherwise to the beast.
        LivingEntity owner = this.getOwner();
        return owner != null ? owner : this;
    }

    /**
     * One strike: the damage, the element's secondary effect, and an impact
     * effect. Every attack and special funnels through here.
     */
    private void land(ServerLevel level, LivingEntity target, float damage, float size) {
        // Every regular strike, special and eruption goes through these three calls, so changing
        // them changes how all of them hit.
        MakerMagic.hurt(target, this.source(), damage);
        MakerMagic.secondary(this.element(), this.hitter(), target);
        Vec3 at = target.getBoundingBox().getCenter();
        // The seed mixes the entity id with game time, so two beasts striking on the same tick get
        // different effects.
        MakerMagic.impact(level, this.element(), at, size, this.getId() * 41L + level.getGameTime());
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Fails for non-living or friendly targets, off the server, and while burrowed, so melee
        // cannot land from underground.
        if (!(target instanceof LivingEntity living) || !(this.level() instanceof ServerLevel level)
                || this.friendOf(target) || this.burrowed()) {
            return false;
        }
        // The synced stamp lets the client time the strike through sinceAttack.
        this.entityData.set(ATTACK_AT, (int) level.getGameTime());
        // Damage comes from the melee field, not from the ATTACK_DAMAGE attribute.
        this.land(level, living, this.melee, 0.6f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                this.element().breakSound(), SoundSource.PLAYERS, 0.9f, 0.9f);
        return true;
    }

    @Override
    public boolean isInvulnerable() {
        // Tied to the synced flag, so both sides treat a burrowed beast as invulnerable and not
        // pickable.
        return this.burrowed() || super.isInvulnerable();
    }

    @Override
    public boolean isPickable() {
        return !this.burrowed() && super.isPickable();
    }

    @Override
    public void tick() {
        // The vanilla tick runs on both sides; the ownership and lifetime checks below run only on
        // the server.
        super.tick();
        if (!(this.level() instanceof ServerLevel)) {
            return;
        }
        UUID ownerId = this.getOwnerUUID();
        // A beast that its pack list no longer holds, for example after a failed registration, is
        // discarded silently with no shatter effect.
        List<MoldBeastEntity> pack = ownerId == null ? null : ACTIVE.get(key(ownerId, this.species()));
        if (pack == null || !pack.contains(this)) {
            this.discard();
            return;
        }
        LivingEntity owner = this.getOwner();
        // Short-circuit order means life only advances on ticks where the owner is fine; with
        // lifetime 400 the beast shatters on its 400th such tick.
        if (owner == null || !owner.isAlive() || owner.level() != this.level() || ++this.life >= this.lifetime) {
            this.shatter();
            return;
        }
        LivingEntity target = this.getTarget();
        // The local target keeps its old value, so after clearing the refocus below waits for a
        // later tick.
        if (target != null && (!target.isAlive() || this.friendOf(target))) {
            this.setTarget(null);
        }
        // Falls back to the owner's focus every 10 ticks while there is no target.
        if (target == null && this.tickCount % 10 == 0) {
            LivingEntity focus = IceMolding.ownerFocus(owner, this, 32);
            if (focus != null) {
                this.setTarget(focus);
            }
        }
        // Knights pull aggro every 40 ticks.
        if (this.species() == Species.KNIGHT && this.tickCount % 40 == 0) {
            this.taunt(owner);
        }
    }

    /** Pulls mobs targeting the owner onto this beast. */
    private void taunt(LivingEntity owner) {
        // Searches 10 blocks around the owner's box, not around the knight, and skips friendly
        // mobs.
        for (Mob mob : this.level().getEntitiesOfClass(Mob.class,
                owner.getBoundingBox().inflate(10.0),
                m -> m.getTarget() == owner && !this.friendOf(m))) {
            mob.setTarget(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        // The vanilla AI step runs first; the burrow cycle then decides whether the special step
        // runs.
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Species species = this.species();
        // Only wyrms and scorpions burrow; a true result skips the special step this tick.
        if ((species == Species.WYRM || species == Species.SCORPION) && this.tickBurrow(level)) {
            return;
        }
        this.tickSpecial(level);
    }

    // ---------------------------------------------------------------------
    // Burrow cycle: wyrms and scorpions dive, travel underground, and erupt.
    // ---------------------------------------------------------------------

    /** Returns true when the special step should be skipped this tick. */
    private boolean tickBurrow(ServerLevel level) {
        Species species = this.species();
        if (this.burrowTicks >= 0) {
            // Underground; immobile and untargetable.
            this.burrowTicks++;
            this.getNavigation().stop();
            // Horizontal motion is zeroed and only downward fall is kept, so the beast can settle
            // but neither rise nor slide while buried.
            this.setDeltaMovement(0, Math.min(0, this.getDeltaMovement().y), 0);
            // Surfaces after 14 buried ticks: it teleports to the chosen spot, clears the flag,
            // stamps SPECIAL_AT for the client and resets the surface counter.
            if (this.burrowTicks >= BURROW_TICKS && this.burrowTo != null) {
                Vec3 to = this.burrowTo;
                this.teleportTo(to.x, to.y, to.z);
                this.entityData.set(BURROWED, false);
                this.entityData.set(SPECIAL_AT, (int) level.getGameTime());
                this.burrowTicks = -1;
                this.burrowTo = null;
                this.surfaced = 0;
                // Wyrms erupt in radius 3 at full special damage, scorpions in radius 1.8 at 0.6
                // of it; with special 30 a scorpion deals 18.
                this.erupt(level, species == Species.WYRM ? 3.0 : 1.8,
                        species == Species.WYRM ? this.special : this.special * 0.6f);
            }
            // True for the whole burrow, so a scorpion cannot begin a special underground.
            return true;
        }
        this.surfaced++;
        LivingEntity target = this.getTarget();
        LivingEntity owner = this.getOwner();
        Vec3 goal = null;
        if (target != null && target.isAlive()) {
            // Wyrms resurface under the target after a while; scorpions close distance.
            if (species == Species.WYRM && this.surfaced > SURFACE_TICKS
                    || species == Species.SCORPION && this.distanceTo(target) > 10.0) {
                goal = target.position();
            }
        } else if (target == null && owner != null
                && this.distanceTo(owner) > (species == Species.WYRM ? 10.0 : 16.0)) {
            // No foe to strike: catch up to the owner underground.
            goal = owner.position().add(MakerMagic.flatForward(owner).scale(-2.0));
        }
        // Any burrow needs more than 20 ticks on the surface first; until then wyrms still skip
        // the special step and scorpions may sting.
        if (goal == null || this.surfaced <= 20) {
            return species == Species.WYRM; // wyrms skip the special step
        }
        // groundSpot falls back to the owner's position, or to the beast's own when there is no
        // owner.
        this.burrowTo = this.groundSpot(owner != null ? owner : this, goal);
        this.burrowTicks = 0;
        this.entityData.set(BURROWED, true);
        MakerMagic.impact(level, this.element(), this.position().add(0, 0.3, 0), 1.4f,
                this.getId() * 13L + level.getGameTime());
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.4f, 0.6f);
        if (owner != null) {
            // The packet is built with owner.getId(), so it is sent only when an owner resolved.
            MakerMagic.fx(level, this.burrowTo, new MakerMagicFxPacket(12,
                    this.element().ordinal(), owner.getId(), -1, this.burrowTo, this.burrowTo,
                    BURROW_TICKS, species == Species.WYRM ? 3.0f : 1.8f, this.getId()));
        }
        return true;
    }

    /** Surfacing blast: damages and launches foes around the beast. */
    private void erupt(ServerLevel level, double radius, float damage) {
        LivingEntity owner = this.getOwner();
        // Searches radius blocks sideways and 2 blocks up and down, keeping only what
        // IceMolding.foe accepts.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius, 2.0, radius),
                e -> IceMolding.foe(owner, this, e))) {
            this.land(level, e, damage, 1.0f);
            if (!e.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                // The lift shrinks with knockback resistance: 0.5 resistance gives 0.35, and 1 or
                // more gives none; hurtMarked sends the new velocity to clients.
                e.push(0, 0.7 * Math.max(0.0, 1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)), 0);
                e.hurtMarked = true;
            }
        }
        MakerMagic.impact(level, this.element(), this.position().add(0, 0.5, 0), (float) radius,
                this.getId() * 17L + level.getGameTime());
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                this.element().heavySound(), SoundSource.PLAYERS, 1.8f, 0.6f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                roar(this.species()), SoundSource.PLAYERS, 1.0f, 0.9f);
    }

    // ---------------------------------------------------------------------
    // Species specials: self-contained pseudo-casts with their own cooldown.
    // ---------------------------------------------------------------------

    private void tickSpecial(ServerLevel level) {
        Species species = this.species();
        // While a special runs the cooldown does not tick down, so starts are spaced by about the
        // interval plus the special's length, for example 80 + 14 for a knight.
        if (this.specialTicks >= 0) {
            this.specialTicks++;
            this.tickActive(level, species);
            return;
        }
        if (this.specialCooldown > 0) {
            this.specialCooldown--;
            return;
        }
        LivingEntity target = this.getTarget();
        // The target is rechecked each time, so a dead, friendly or burrowed case simply waits
        // without using the cooldown.
        if (target == null || !target.isAlive() || this.friendOf(target) || this.burrowed()) {
            return;
        }
        double d = this.distanceTo(target);
        // Each species starts only inside its own range; leapers must also stand on the ground and
        // see the target, and wyrms never start since they attack by burrowing.
        boolean start = switch (species) {
            case APE -> this.onGround() && d >= 2.5 && d <= 9.0 && this.hasLineOfSight(target);
            case STAG -> this.onGround() && d >= 4.0 && d <= 14.0 && this.hasLineOfSight(target);
            case THORN_SERPENT -> d <= 5.0 && this.hasLineOfSight(target);
            case SCORPION -> d <= 3.8;
            case WYRM -> false; // burrows instead
            case WOLF -> this.onGround() && d >= 2.5 && d <= 8.0 && this.hasLineOfSight(target);
            case KNIGHT -> d <= 3.2;
            case LION -> this.onGround() && d >= 3.0 && d <= 10.0 && this.hasLineOfSight(target);
        };
        if (!start) {
            return;
        }
        // Starting resets the tick counter and hit set, restarts the cooldown and stamps
        // SPECIAL_AT for the client.
        this.specialTicks = 0;
        this.specialHits.clear();
        this.specialCooldown = this.specialInterval;
        this.entityData.set(SPECIAL_AT, (int) level.getGameTime());
        // Lock the direction the special commits to.
        Vec3 to = target.position().subtract(this.position());
        Vec3 flat = new Vec3(to.x, 0, to.z);
        double h = flat.length();
        // Falls back to the beast's own facing when the target is within 0.001 blocks
        // horizontally, avoiding a divide by near zero.
        Vec3 dir = h < 1.0E-3 ? MakerMagic.flatForward(this) : flat.scale(1.0 / h);
        // The constant is degrees per radian: heading (0,0,1) gives yaw 0 and heading (-1,0,0)
        // gives yaw 90.
        float yaw = (float) (Mth.atan2(-dir.x, dir.z) * 57.2957763671875);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        // Stopping navigation keeps pathing from overriding the launch velocity or charge heading.
        this.getNavigation().stop();
        switch (species) {
            case APE, WOLF, LION -> {
                // Leap along the heading; the impact lands when it comes back down.
                double hs = Mth.clamp(h / (species == Species.APE ? 6.0
                        : species == Species.LION ? 6.5 : 7.0), 0.45, 1.6);
                this.setDeltaMovement(dir.x * hs,
                        species == Species.APE ? 0.6 : species == Species.LION ? 0.55 : 0.42,
                        dir.z * hs);
                this.hasImpulse = true;
            }
            // The stag only stores its heading; tickActive drives the charge each tick.
            case STAG -> this.chargeDir = dir;
            default -> {
                // Other specials resolve in place.
            }
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                roar(species), SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /** Per-tick behaviour for a running special; resolves at its end. */
    private void tickActive(ServerLevel level, Species species) {
        LivingEntity owner = this.getOwner();
        LivingEntity target = this.getTarget();
        switch (species) {
            case APE -> {
                // The landing test waits past tick 4, because the beast can still be on the ground
                // just after launch; tick 30 ends a leap that never lands.
                if ((this.specialTicks > 4 && this.onGround()) || this.specialTicks > 30) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(3.0, 1.5, 3.0),
                            e -> IceMolding.foe(owner, this, e))) {
                        // The slam has no hit set, but it fires once because it ends the special.
                        this.land(level, e, this.special, 0.8f);
                    }
                    MakerMagic.impact(level, this.element(), this.position().add(0, 0.3, 0), 3.0f,
                            this.getId() * 19L + level.getGameTime());
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            this.element().heavySound(), SoundSource.PLAYERS, 1.8f, 0.6f);
                    this.specialTicks = -1;
                }
            }
            case STAG -> {
                // Sets 0.85 blocks per tick sideways and keeps vertical speed, so gravity and
                // slopes still apply.
                Vec3 v = this.chargeDir.scale(0.85);
                this.setDeltaMovement(v.x, this.getDeltaMovement().y, v.z);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(0.8), e -> IceMolding.foe(owner, this, e))) {
                    if (this.specialHits.add(e.getId())) {
                        this.land(level, e, this.special, 1.2f);
                        if (!e.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                            Vec3 push = this.chargeDir.scale(1.1);
                            e.push(push.x, 0.45, push.z);
                            e.hurtMarked = true;
                        }
                    }
                }
                // The charge stops after 16 ticks or on hitting a wall.
                if (this.specialTicks >= 16 || this.horizontalCollision) {
                    this.specialTicks = -1;
                }
            }
            case THORN_SERPENT -> {
                // Strikes on tick 6 with a reach of 5.5, a little beyond the 5.0 start range, so a
                // target that drifted slightly is still hit.
                if (this.specialTicks == 6 && target != null && target.isAlive()
                        && this.distanceTo(target) <= 5.5) {
                    this.land(level, target, this.special, 1.0f);
                    // Bind length comes from the config row, clamped to at least 10 ticks.
                    WoodBinds.bind(this.hitter(), target,
                            Math.max(10, species.cfg().specialEffectTicks), true, true);
                }
                if (this.specialTicks >= 14) {
                    this.specialTicks = -1;
                }
            }
            case SCORPION -> {
                // Stings on tick 8 with a 4.5 reach against the 3.8 start range; paralysis lasts
                // at least 1 tick at amplifier 0.
                if (this.specialTicks == 8 && target != null && target.isAlive()
                        && this.distanceTo(target) <= 4.5) {
                    this.land(level, target, this.special, 1.0f);
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                            Math.max(1, species.cfg().specialEffectTicks), 0, false, true, true), this.hitter());
                    level.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.BEE_STING, SoundSource.PLAYERS, 1.2f, 0.6f);
                }
                if (this.specialTicks >= 16) {
                    this.specialTicks = -1;
                }
            }
            case WOLF -> {
                // Hits anything within 0.6 of the box during the leap; each hit restamps ATTACK_AT
                // so the client shows a bite.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(0.6), e -> IceMolding.foe(owner, this, e))) {
                    if (this.specialHits.add(e.getId())) {
                        this.land(level, e, this.special, 1.0f);
                        this.entityData.set(ATTACK_AT, (int) level.getGameTime());
                    }
                }
                if ((this.specialTicks > 4 && this.onGround()) || this.specialTicks > 30) {
                    this.specialTicks = -1;
                }
            }
            case KNIGHT -> {
                if (this.specialTicks == 6) {
                    // The sweep uses the facing fixed at start: foes more than 3.6 blocks away
                    // horizontally, or with a dot product under 0.3 (beyond about 72 degrees off
                    // the facing), are skipped.
                    Vec3 face = MakerMagic.flatForward(this);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(3.0, 1.0, 3.0),
                            e -> IceMolding.foe(owner, this, e))) {
                        Vec3 to = e.position().subtract(this.position());
                        if (to.horizontalDistance() > 3.6
                                || to.normalize().dot(face) < 0.3) {
                            continue;
                        }
                        this.land(level, e, this.special, 1.0f);
                        if (!e.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                            e.push(face.x * 1.2, 0.35, face.z * 1.2);
                            e.hurtMarked = true;
                        }
                    }
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.4f, 0.6f);
                }
                if (this.specialTicks >= 14) {
                    this.specialTicks = -1;
                }
            }
            case LION -> {
                // Foes touched mid-pounce take half strength; the landing
                // (or 30 ticks in the air) slams everything around.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(0.5), e -> IceMolding.foe(owner, this, e))) {
                    if (this.specialHits.add(e.getId())) {
                        this.land(level, e, this.special * 0.5f, 1.0f);
                    }
                }
                if ((this.specialTicks > 4 && this.onGround()) || this.specialTicks > 30) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(2.6, 1.5, 2.6),
                            e -> IceMolding.foe(owner, this, e))) {
                        this.land(level, e, this.special, 0.8f);
                        if (!e.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                            Vec3 away = e.position().subtract(this.position());
                            Vec3 flat = new Vec3(away.x, 0, away.z);
                            // A foe standing exactly at the lion's center is not pushed sideways,
                            // which also avoids normalizing a zero vector.
                            Vec3 push = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                                    : flat.normalize().scale(0.9);
                            e.push(push.x, 0.3, push.z);
                            e.hurtMarked = true;
                        }
                    }
                    MakerMagic.impact(level, this.element(), this.position().add(0, 0.3, 0), 2.6f,
                            this.getId() * 23L + level.getGameTime());
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            this.element().heavySound(), SoundSource.PLAYERS, 1.6f, 0.7f);
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.2f, 1.2f);
                    this.specialTicks = -1;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    public void shatter() {
        // Does nothing off the server, so client copies never touch ACTIVE.
        if (this.shattered || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.shattered = true;
        UUID ownerId = this.getOwnerUUID();
        if (ownerId != null) {
            List<MoldBeastEntity> pack = ACTIVE.get(key(ownerId, this.species()));
            if (pack != null) {
                // A pack entry with no members left is removed, so a later summon or tick never
                // sees an empty list.
                pack.remove(this);
                if (pack.isEmpty()) {
                    ACTIVE.remove(key(ownerId, this.species()));
                }
            }
        }
        Vec3 at = this.position().add(0, this.getBbHeight() * 0.5, 0);
        MakerMagic.fx(level, at, new MakerMagicFxPacket(7,
                this.element().ordinal(), -1, 1, at, new Vec3(this.yBodyRot, 0, 0), 0,
                Math.max(0.8f, this.getBbHeight() * 0.6f), this.getId() * 7L + level.getGameTime()));
        level.playSound(null, at.x, at.y, at.z, this.element().breakSound(),
                SoundSource.PLAYERS, 1.2f, 0.7f);
        // Discarding also runs onRemovedFromLevel, which finds this beast already taken out of its
        // pack.
        this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Invulnerable while burrowed; friendly hits only land when they
        // bypass invulnerability.
        if (this.burrowed() || (attacker != null && this.friendOf(attacker)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))) {
            return false;
        }
        // Everything else takes the normal damage path, including hits from the beast's foes.
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // A killed beast shatters right away instead of lying as a corpse.
        this.shatter();
    }

    @Override
    protected void tickDeath() {
        // The vanilla death animation is skipped; discard is called again because shatter returns
        // early when the beast already shattered.
        if (!this.level().isClientSide() && !this.isRemoved()) {
            this.shatter();
            this.discard();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        UUID ownerId = this.getOwnerUUID();
        // Runs on every removal, including shatter's discard and unloading with the chunk or
        // level, so ACTIVE never keeps a removed beast. Only server-side instances are ever
        // registered.
        if (!this.level().isClientSide() && ownerId != null) {
            List<MoldBeastEntity> pack = ACTIVE.get(key(ownerId, this.species()));
            if (pack != null) {
                pack.remove(this);
                if (pack.isEmpty()) {
                    ACTIVE.remove(key(ownerId, this.species()));
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Small bits
    // ---------------------------------------------------------------------

    /** A spot with sturdy ground and room near the wanted one, scanning a short column. */
    private Vec3 groundSpot(LivingEntity anchor, Vec3 want) {
        // Tries the exact spot first, then nine random spots within 2 blocks on each horizontal
        // axis.
        for (int i = 0; i < 10; i++) {
            Vec3 at = i == 0 ? want : want.add((this.getRandom().nextDouble() - 0.5) * 4.0,
                    0, (this.getRandom().nextDouble() - 0.5) * 4.0);
            // Scans from 3 blocks above to 4 below the wanted height, top down, so the highest
            // spot that fits wins; wanted y 64 checks 67 down to 60.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos pos = BlockPos.containing(at.x, want.y + dy, at.z);
                BlockState below = this.level().getBlockState(pos.below());
                AABB box = this.getDefaultDimensions(Pose.STANDING)
                        .makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                // Needs a sturdy top face below and room for the standing box centered on the
                // block.
                if (below.isFaceSturdy(this.level(), pos.below(), Direction.UP)
                        && this.level().noCollision(this, box)) {
                    return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                }
            }
        }
        // With no fitting spot the anchor's position is used as is, even if the box would not fit
        // there.
        return anchor.position();
    }

    @Override
    public boolean shouldBeSaved() {
        // Beasts are never written to disk, which matches ACTIVE living only in memory.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns a molding; only lifetime, owner loss, death or replacement end
        // it.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean canFreeze() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return this.element().breakSound();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return this.element().breakSound();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(this.element().formSound(), 0.25f, 1.3f);
    }

    /** Keep close to the summoner while there is nothing to fight. */
    private static final class FollowOwnerGoal extends Goal {
        private final MoldBeastEntity beast;
        private int repath;

        FollowOwnerGoal(MoldBeastEntity beast) {
            this.beast = beast;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private double near() {
            // Knights keep closer, 2.5 blocks against 3.5 for the rest.
            return this.beast.species() == Species.KNIGHT ? 2.5 : 3.5;
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = this.beast.getOwner();
            // Starts only beyond near plus 1.5 but runs until within near, so a non-knight starts
            // past 5.0 and stops at 3.5 without jittering.
            return owner != null && !owner.isSpectator() && this.beast.getTarget() == null
                    && this.beast.distanceTo(owner) > this.near() + 1.5;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity owner = this.beast.getOwner();
            return owner != null && this.beast.getTarget() == null
                    && this.beast.distanceTo(owner) > this.near();
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            this.beast.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity owner = this.beast.getOwner();
            if (owner == null) {
                return;
            }
            this.beast.getLookControl().setLookAt(owner, 10.0f, this.beast.getMaxHeadXRot());
            // repath is 0 after start, so the first tick paths at once, then every 10 ticks at
            // speed 1.25.
            if (--this.repath <= 0) {
                this.repath = 10;
                this.beast.getNavigation().moveTo(owner, 1.25);
            }
        }
    }

    /** Strike whatever the summoner strikes or is struck by. */
    private static final class OwnerTargetGoal extends TargetGoal {
        private final MoldBeastEntity beast;
        private final boolean defend;
        @Nullable private LivingEntity pick;
        private int stamp;

        OwnerTargetGoal(MoldBeastEntity beast, boolean defend) {
            // false means the target need not be visible.
            super(beast, false);
            this.beast = beast;
            this.defend = defend;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = this.beast.getOwner();
            if (owner == null) {
                return false;
            }
            // The defending copy answers whoever last hurt the owner, the other copy whatever the
            // owner last hurt.
            this.pick = this.defend ? owner.getLastHurtByMob() : owner.getLastHurtMob();
            int at = this.defend ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            // A target is taken only when the owner's timestamp differs from the one recorded at
            // the last start, so one event triggers at most once.
            return at != this.stamp && this.pick != null && this.pick != this.beast
                    && !this.beast.friendOf(this.pick)
                    && this.canAttack(this.pick, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            // The timestamp is recorded after setting the target so the same event cannot fire
            // this goal again.
            this.mob.setTarget(this.pick);
            LivingEntity owner = this.beast.getOwner();
            if (owner != null) {
                this.stamp = this.defend ? owner.getLastHurtByMobTimestamp()
                        : owner.getLastHurtMobTimestamp();
            }
            super.start();
        }
    }
}
