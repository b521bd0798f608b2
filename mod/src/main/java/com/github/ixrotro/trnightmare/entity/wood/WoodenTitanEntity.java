package com.github.ixrotro.trnightmare.entity.wood;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.RootLanceMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.WoodMagicRegistration;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Wooden Titan — a huge rideable wooden colossus ridden by its owner.
 *
 * While piloted: WASD guides it (turning at a capped rate), jump STOMPS — the body slams down on landing,
 * hitting everything in a ring around it — the barrage fires fanned root lances, and the punch drives a
 * burst + knockback in front of it. Punch/stomp/barrage have separate cooldowns. It crumbles if the owner
 * dies or dismounts, its lifetime runs out, or the magicule upkeep starves it. */
public class WoodenTitanEntity extends PathfinderMob implements OwnableEntity, PlayerRideableJumping {

    /** Height at which a passenger sits. */
    public static final float SEAT_HEIGHT = 4.25F;
    /** Ticks from the swing's start to the tick the fist connects. */
    private static final int PUNCH_IMPACT = 6;

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(WoodenTitanEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> PUNCH_AT =
            SynchedEntityData.defineId(WoodenTitanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STOMP_AT =
            SynchedEntityData.defineId(WoodenTitanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BARRAGE_AT =
            SynchedEntityData.defineId(WoodenTitanEntity.class, EntityDataSerializers.INT);

    //Combat/upkeep values come from the config; the body stats are seeded from it at summon.
    private static NightmareWoodMagicConfig.WoodenTitan cfg() { return NightmareWoodMagicConfig.get().WoodenTitan; }

    @Nullable private LivingEntity ownerCache;
    private int lifetime = 1200, life;
    /** Ticks until the fist lands after a swing starts (-1 = not swinging). */
    private int punchPending = -1;
    /** True from the moment a jump is requested until the body impacts the ground (then it stomps). */
    private boolean airborne;
    /** Whether the body has confirmed it left the ground this jump — the stomp only fires on a real landing. */
    private boolean leftGround;
    /** Ticks airborne this jump (guards against a jump that never leaves the ground). */
    private int airTicks;
    private boolean crumbled;

    public WoodenTitanEntity(EntityType<? extends WoodenTitanEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 600)
                .add(Attributes.ARMOR, 12)
                .add(Attributes.MOVEMENT_SPEED, 0.10)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                //so it walks over a 1.5-block ledge instead of wedging against it.
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.FOLLOW_RANGE, 16)
                .add(Attributes.ATTACK_DAMAGE, 1);
    }

    //== Creation =====================================================================================

    /** Spawns the titan mounted by its owner with the owner's yaw. null if not on the server or the spawn fails. */
    @Nullable
    public static WoodenTitanEntity summon(LivingEntity owner, NightmareWoodMagicConfig.WoodenTitan cfg) {
        if (!(owner.level() instanceof ServerLevel level)) return null;
        WoodenTitanEntity titan = new WoodenTitanEntity(WoodMagicRegistration.WOODEN_TITAN.get(), level);
        titan.entityData.set(OWNER, Optional.of(owner.getUUID()));
        // Config values are clamped: health at least 1, armour at least 0, speed at least 0.01,
        // lifetime at least 20 ticks.
        titan.setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.maxHealth));
        titan.setBase(Attributes.ARMOR, Math.max(0, cfg.armor));
        titan.setBase(Attributes.MOVEMENT_SPEED, Math.max(0.01, cfg.speed));
        // Runs after max health is raised. Otherwise health would stay at the 600 it started with,
        // e.g. a config value of 1000 would spawn it at 600/1000.
        titan.setHealth(titan.getMaxHealth());
        titan.lifetime = Math.max(20, cfg.lifetimeTicks);
        titan.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
        titan.yHeadRot = owner.getYRot();
        titan.yBodyRot = owner.getYRot();
        int now = (int) level.getGameTime();
        // Every attack stamp is put 1000 ticks in the past, so punch, stomp and barrage are ready
        // on the first tick if their cooldowns are under 1000 ticks. Game time is cast to int to
        // fit the synced INT fields.
        titan.entityData.set(PUNCH_AT, now - 1000);
        titan.entityData.set(STOMP_AT, now - 1000);
        titan.entityData.set(BARRAGE_AT, now - 1000);
        // The owner mounts only after the entity is actually in the world. On failure, null is
        // returned and nobody rides.
        if (!level.addFreshEntity(titan)) return null;
        owner.startRiding(titan, true);
        //a groaning summoning sound as the colossus erupts
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 2.5F, 0.4F);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.WOOD_PLACE, SoundSource.PLAYERS, 2.0F, 0.3F);
        return titan;
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    //== Synced state & ownership ======================================================================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        // Defaults lie far in the past, so the since* timers read large and no swing animation
        // shows before summon stamps them.
        builder.define(PUNCH_AT, -100000);
        builder.define(STOMP_AT, -100000);
        builder.define(BARRAGE_AT, -100000);
    }

    @Override
    protected void registerGoals() {
        //no AI goals — the owner commands it directly
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        // The cached owner is reused only while it is not removed, still has the owner UUID and is
        // in this same level. Otherwise it is looked up again.
        if (this.ownerCache != null && !this.ownerCache.isRemoved() && this.ownerCache.getUUID().equals(id)
                && this.ownerCache.level() == this.level()) return this.ownerCache;
        this.ownerCache = null;
        // The server looks up the UUID in this level only. An owner in another dimension resolves
        // to null, which makes tick() crumble the titan.
        if (this.level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity living) {
            this.ownerCache = living;
        } else if (this.level().isClientSide()) {
            // On the client only players can be resolved.
            this.ownerCache = this.level().getPlayerByUUID(id);
        }
        return this.ownerCache;
    }

    public boolean isOwnedBy(Entity entity) {
        UUID id = getOwnerUUID();
        return id != null && id.equals(entity.getUUID());
    }

    /** Game-time since the last fist-swing started. */
    public float sincePunch(float partial) { return this.level().getGameTime() - this.entityData.get(PUNCH_AT) + partial; }
    /** Game-time since the last stomp. */
    public float sinceStomp(float partial) { return this.level().getGameTime() - this.entityData.get(STOMP_AT) + partial; }
    /** Game-time since the last root barrage. */
    public float sinceBarrage(float partial) { return this.level().getGameTime() - this.entityData.get(BARRAGE_AT) + partial; }

    /** Horizontal facing unit vector from the body's yaw (0° = +Z), used by the punch. */
    public Vec3 forward() {
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    //== Riding ===========================================================================================

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // Only a Player who is both the first passenger and the owner steers. Anyone else yields
        // no controller.
        return this.getFirstPassenger() instanceof Player player && this.isOwnedBy(player) ? player : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Single seat, and only the owner may take it.
        return this.getPassengers().isEmpty() && this.isOwnedBy(passenger);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
        //seat sits slightly behind the body's centre
        return new Vec3(0.0, SEAT_HEIGHT, -0.4).yRot(-this.getYRot() * Mth.DEG_TO_RAD);
    }

    /** Pilot input: strafing at half strength, walking backwards slower than forwards. */
    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        float forward = player.zza;
        if (forward < 0.0F) {
            // Full backwards input (zza -1) becomes -0.4.
            forward *= 0.4F;
        }
        return new Vec3(player.xxa * 0.5F, 0.0, forward);
    }

    /** A big creature: cap how fast the body can swing to follow the rider's look, so it reads as turning. */
    @Override
    protected void tickRidden(Player player, Vec3 travelVector) {
        super.tickRidden(player, travelVector);
        // At least 0.5° per tick, so a zero or negative config value cannot freeze turning.
        float turn = Math.max(0.5F, cfg().turnDegrees);
        // Wrapping takes the short way round. Body at 10° and rider at 350° gives -20°, not 340°,
        // before the clamp.
        float delta = Mth.wrapDegrees(player.getYRot() - this.getYRot());
        float yaw = this.getYRot() + Mth.clamp(delta, -turn, turn);
        this.setYRot(yaw);
        // Pitch is pinned to 0 so the body never tilts with the rider's look.
        this.setXRot(0.0F);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    //== Jump = stomp ==================================================================================

    @Override
    public void onPlayerJump(int strength) {
        //The stomp fires on the landing tick (tick() catches the impact); here we only launch the body.
        if (getJumpCooldown() > 0 || !onGround()) return;
        // Charge 0..100 maps to 0.6..1.0 of jumpStrength, e.g. 50 gives 0.8. Values outside the
        // range are clamped.
        float s = 0.6F + 0.4F * Mth.clamp(strength / 100.0F, 0.0F, 1.0F);
        Vec3 v = this.getDeltaMovement();
        setDeltaMovement(v.x, cfg().jumpStrength * s, v.z);
        this.hasImpulse = true;
    }

    @Override
    public boolean canJump() {
        return !crumbled;
    }

    @Override
    public void handleStartJump(int strength) {
        // A second press while still airborne is ignored, so one jump yields at most one stomp.
        if (crumbled || getJumpCooldown() > 0 || airborne) return;
        //The damaging stomp fires only when the body lands (see tick), not on the press.
        //The jump cooldown and startup thump start now so the press is felt immediately.
        this.entityData.set(STOMP_AT, (int) this.level().getGameTime());
        this.airborne = true;
        this.leftGround = false;
        this.airTicks = 0;
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.4F, 0.4F);
    }

    @Override public void handleStopJump() {}

    @Override
    public int getJumpCooldown() {
        // With STOMP_AT 1000, a cooldown of 60 and a game time of 1030, this returns 30. It never
        // goes below 0.
        int ready = this.entityData.get(STOMP_AT) + Math.max(0, cfg().stompCooldownTicks);
        return (int) Math.max(0, ready - this.level().getGameTime());
    }

    /** Body is on the ground if it reports so or there is collision just below the hull. */
    private boolean grounded() {
        // Probes 0.2 below the hull, so a landing counts even when onGround() is not yet set.
        return onGround() || !this.level().noCollision(this, this.getBoundingBox().move(0.0, -0.2, 0.0));
    }

    //== Tick: punch impact, stomp, upkeep =============================================================

    @Override
    public void tick() {
        super.tick();
        // All logic below is server-only, and nothing runs after crumble().
        if (!(this.level() instanceof ServerLevel level) || crumbled) return;
        LivingEntity owner = getOwner();
        life++;
        //ends when the owner is gone or dead, has dismounted (after a short grace), or the lifetime is up
        if (owner == null || !owner.isAlive() || (life > 5 && !hasPassenger(owner)) || life >= lifetime) {
            crumble();
            return;
        }

        //upkeep: drains the owner's magicule once per second
        if (this.life % 20 == 0 && !payUpkeep(owner, cfg().magiculeDrainPerSecond)) {
            if (owner instanceof Player p) p.displayClientMessage(
                    Component.translatable("trnightmare.magic.wooden_titan.starved")
                            .withStyle(ChatFormatting.RED), true);
            crumble();
            return;
        }

        //punch impact frame
        if (this.punchPending > 0 && --this.punchPending == 0) {
            this.punchPending = -1;
            punchImpact(level, owner);
        }

        //stomp-on-landing: once airborne, confirm it actually leaves the ground, then detonate on the first solid
        //tick back. A jump that never lands times out harmlessly.
        if (this.airborne) {
            this.airTicks++;
            boolean ground = grounded();
            if (!ground) {
                this.leftGround = true;
            }
            // More than 3 ticks are required so the takeoff tick does not count as a landing. If
            // leaving the ground was never seen, a grounded body still stomps after 12 ticks.
            if (ground && this.airTicks > 3 && (this.leftGround || this.airTicks > 12)) {
                this.airborne = false;
                slam(level, owner);
            } else if (this.airTicks > 100) {
                this.airborne = false;          //never landed — abandon the stomp
            }
        }
    }

    /** Pays the upkeep from the owner's Existence; creative is free, no Existence pays nothing. */
    private static boolean payUpkeep(LivingEntity owner, double cost) {
        // Zero or negative cost, creative mode and a missing Existence all pass free. Too little
        // magicule fails without draining anything.
        if (cost <= 0 || (owner instanceof Player p && p.getAbilities().instabuild)) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        if (existence == null) return true;
        if (existence.getMagicule() < cost) return false;
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return true;
    }

    //== Attacks (commanded by the owner) ===============================================================

    /** Starts a fist-swing if off cooldown; the fist lands PUNCH_IMPACT ticks later. */
    public void requestPunch(Player player) {
        // Blocked while a swing is still counting down, so swings cannot overlap.
        if (crumbled || !isOwnedBy(player) || punchPending > 0) return;
        long now = this.level().getGameTime();
        // The cooldown is at least 1 tick, so at most one swing per tick.
        if (now < this.entityData.get(PUNCH_AT) + Math.max(1, cfg().punchCooldownTicks)) return;
        this.entityData.set(PUNCH_AT, (int) now);
        punchPending = PUNCH_IMPACT;
        this.level().playSound(null, getX(), getY() + 3.0, getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4F, 0.4F);
    }

    /** The fist lands a few ticks after the swing starts: a broad burst and knockback on whoever is struck. */
    private void punchImpact(ServerLevel level, LivingEntity owner) {
        NightmareWoodMagicConfig.WoodenTitan cfg = cfg();
        // The strike point is punchReach ahead of the body and 1.2 up.
        Vec3 at = this.position().add(forward().scale(cfg.punchReach)).add(0.0, 1.2, 0.0);
        double r = cfg.punchRadius;
        DamageSource source = WoodMagic.earthSource(level, this, owner);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                e -> e != this && WoodMagic.enemy(owner, e) && e.getBoundingBox().getCenter().distanceTo(at) <= r + e.getBbWidth() * 0.5)) {
            ExplosionBlasts.hurt(target, source, cfg.punchDamage);
            WoodMagic.push(target, this.position(), cfg.punchKnockback);
        }
        // Ground height below the fist is searched for the effect's ground anchor.
        Vec3 ground = new Vec3(at.x, WoodMagic.groundY(level, at.x, this.getY() + 0.5, at.z, 6), at.z);
        WoodMagic.fx(level, at, new WoodMagicFxPacket(12, getId(), -1,
                at, ground, 0, (float) r, getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 1.8F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /** The shockwave of a landed stomp: damage, push and up-launch for every enemy within the ring. */
    private void slam(ServerLevel level, LivingEntity owner) {
        NightmareWoodMagicConfig.WoodenTitan cfg = cfg();
        Vec3 at = this.position();
        double r = cfg.stompRadius;
        DamageSource source = WoodMagic.earthSource(level, this, owner);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at.x - r, at.y - 1.5, at.z - r, at.x + r, at.y + 3.0, at.z + r),
                e -> e != this && e != owner && WoodMagic.enemy(owner, e))) {
            double dx = target.getX() - at.x, dz = target.getZ() - at.z;
            // The box is square, so this trims it to a horizontal circle. Height only has to fall
            // between 1.5 below and 3 above the body.
            if (dx * dx + dz * dz > r * r) continue;
            ExplosionBlasts.hurt(target, source, cfg.stompDamage);
            WoodMagic.push(target, at, cfg.stompKnockback);
            WoodMagic.knockUp(target, 0.5);
        }
        WoodMagic.fx(level, at, new WoodMagicFxPacket(11, getId(), -1,
                at, at, 0, (float) r, getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 2.0F, 0.4F);
    }

    /** Root barrage: lances shoot out fanned across the front. Own cooldown + magicule cost. */
    public void barrage(DamageSource source) {
        if (!(this.level() instanceof ServerLevel level) || crumbled) return;
        LivingEntity owner = getOwner();
        if (owner == null) return;
        NightmareWoodMagicConfig.WoodenTitan cfg = cfg();
        long now = level.getGameTime();
        // The cooldown is checked before paying, so a press during cooldown costs no magicule.
        // Either failure plays only a dull thud.
        if (now < this.entityData.get(BARRAGE_AT) + Math.max(1, cfg.barrageCooldownTicks)
                || !payUpkeep(owner, cfg.barrageMagiculeCost)) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 1.0F, 0.5F);
            return;
        }
        // The cooldown starts only once the cost has been paid.
        this.entityData.set(BARRAGE_AT, (int) now);
        int lines = Math.max(1, cfg.barrageLines);
        for (int i = 0; i < lines; i++) {
            // Lances are spread evenly over ±35°. 5 lines give -35, -17.5, 0, 17.5 and 35, while 1
            // line fires straight ahead.
            float spread = lines == 1 ? 0.0F : (-35.0F + 70.0F * i / (lines - 1));
            float yaw = (this.getYRot() + spread) * Mth.DEG_TO_RAD;
            Vec3 dir = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
            //start in front of the body so no lance clips it
            Vec3 start = this.position().add(dir.scale(2.2));
            RootLanceMagic.launch(level, owner, source, start, dir, cfg.barrageLength, 1, cfg.barrageDamage, 1.1, 0.45, 2);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    //== Crumble / death / protections =================================================================

    /** Falls apart: ejects the rider, bursts into wood and leaves. */
    public void crumble() {
        // The guard makes repeat calls harmless. die() and tickDeath() both reach here.
        if (crumbled || !(this.level() instanceof ServerLevel level)) return;
        crumbled = true;
        // The rider is ejected before the entity is discarded.
        this.ejectPassengers();
        Vec3 at = this.position();
        WoodMagic.fx(level, at, new WoodMagicFxPacket(13,
                getId(), -1, at, at, 0, this.getYRot(), getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 2.5F, 0.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);
        this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        //the owner and its riders cannot hurt the titan…
        Entity attacker = source.getEntity();
        // Damage types tagged to bypass invulnerability still reach the titan even from the owner
        // or rider.
        if (attacker != null && (isOwnedBy(attacker) || hasPassenger(attacker))
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        //…but anything else can damage it normally.
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // No fall damage, so landing a stomp never hurts the titan.
        return false;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        crumble();
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla delayed death with an immediate crumble on the server.
        if (!this.level().isClientSide() && !this.isRemoved()) {
            crumble();
            this.discard();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so it does not return after an unload.
        return false;                 //a conjured construct does not survive a chunk save
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOOD_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WOOD_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.WOOD_STEP, 1.4F, 0.4F);
    }
}
