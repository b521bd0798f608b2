package com.github.ixrotro.trnightmare.entity.voidserpent;

import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Void Serpent's two bodies on one entity (see {@link VoidSerpentRegistration#VOID_ANCHOR}):
 * a dormant <b>offering</b> laid for the summoning ritual, and the <b>anchor</b> that belongs
 * to a serpent and can be broken. Which one it is lives in the synched {@link #mode()}.
 */
public class VoidAnchorEntity extends Entity {

    /** Dormant, walk-over, awaiting the ritual. */
    public static final int OFFERING = 0;
    /** Live anchor owned by a serpent. */
    public static final int ANCHOR = 1;

    /** Ticks the anchor takes to rise; it cannot be hurt before then. */
    public static final int RISE_TICKS = 24;
    /** Ticks of the shatter before removal. */
    public static final int BREAK_TICKS = 18;
    /** How long the offerings must stand consecrated before the serpent rises. */
    public static final int RITUAL_TICKS = 90;
    /** Radius the consecration reaches out to find sibling offerings. */
    public static final double RITUAL_RADIUS = 6.0;
    /** Radius the ritual announcement reaches. */
    private static final double ANNOUNCE_RADIUS = 160.0;

    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX_HEALTH = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.FLOAT);
    /** Id of the owning serpent, so clients can find it. */
    private static final EntityDataAccessor<Integer> SERPENT = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);
    /** Game-time tick the anchor spawned at; drives the rise. */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);
    /** Game-time tick the anchor broke at, or -1 while standing. */
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);
    /** Game-time tick the whole formation consecrated at, or -1; drives the awakening countdown. */
    private static final EntityDataAccessor<Integer> RITUAL = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);
    /** Game-time tick of the last strike taken. */
    private static final EntityDataAccessor<Integer> HIT = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);
    /** Centre of the ritual, synched to every offering. */
    private static final EntityDataAccessor<Vector3f> CENTER = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.VECTOR3);

    /**
     * Saved UUID of the owning serpent. The synched SERPENT id is derived from it each tick.
     */
    @Nullable
    private UUID serpent;
    /** Server-only ritual data: where the serpent rises, and which offering summons it. */
    private Vec3 center = Vec3.ZERO;
    /**
     * Only set on the server when consecrated.
     */
    private boolean leader;
    /** This ritual was laid at an altar: the serpent rises far higher. */
    private boolean altar;

    public VoidAnchorEntity(EntityType<? extends VoidAnchorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    //region Spawning

    /** A live anchor owned by {@code owner}, rising at {@code at}. */
    public static VoidAnchorEntity anchor(ServerLevel level, Vec3 at, VoidSerpentEntity owner) {
        VoidAnchorEntity anchor = new VoidAnchorEntity(VoidSerpentRegistration.VOID_ANCHOR.get(), level);
        anchor.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        // Health comes from config, with a floor of 1.
        float max = (float) Math.max(1.0, VoidSerpentConfig.get().anchorHealth);
        anchor.entityData.set(MODE, ANCHOR);
        anchor.entityData.set(MAX_HEALTH, max);
        anchor.entityData.set(HEALTH, max);
        anchor.entityData.set(SERPENT, owner.getId());
        anchor.entityData.set(BORN, (int) level.getGameTime());
        anchor.serpent = owner.getUUID();
        level.addFreshEntity(anchor);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.HOSTILE, 3.0F, 0.5F);
        return anchor;
    }

    /** A dormant offering at {@code at}, facing {@code yaw}. */
    public static VoidAnchorEntity offer(ServerLevel level, Vec3 at, float yaw) {
        VoidAnchorEntity offering = new VoidAnchorEntity(VoidSerpentRegistration.VOID_ANCHOR.get(), level);
        offering.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        offering.entityData.set(MODE, OFFERING);
        offering.entityData.set(BORN, (int) level.getGameTime());
        level.addFreshEntity(offering);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.HOSTILE, 1.2F, 0.7F);
        return offering;
    }

    /** Whether the dragon fight is finished and no dragon lives — the gate to summoning the serpent. */
    public static boolean fightReady(ServerLevel level) {
        EndDragonFight fight = level.getDragonFight();
        // Also false in levels with no dragon fight.
        if (fight == null || !fight.hasPreviouslyKilledDragon()) {
            return false;
        }
        for (EnderDragon dragon : level.getDragons()) {
            if (dragon.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * If a complete ritual is now laid at {@code center} and the fight is won, consecrate it:
     * {@link VoidSerpentConfig#shardsRequired} offerings nearest the centre start the countdown
     * and nearby players are told. Otherwise a player gets an explanatory nudge.
     */
    public static void tryRitual(ServerLevel level, Vec3 center, @Nullable Player player, boolean altar) {
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        int need = Math.max(1, cfg.shardsRequired);
        // Only living, unconsecrated offerings count, so stones already in a ritual cannot be
        // reused. The search box reaches 6 blocks sideways and 4 vertically.
        List<VoidAnchorEntity> laid = new ArrayList<>(level.getEntitiesOfClass(VoidAnchorEntity.class,
                new AABB(center, center).inflate(RITUAL_RADIUS, 4.0, RITUAL_RADIUS),
                a -> a.isAlive() && a.mode() == OFFERING && a.ritualAge(0.0F) < 0.0F));
        // Checks run in order: count, then dragon fight, then an existing serpent. Only the first
        // failure is reported, and only to the player, if there is one.
        if (laid.size() < need) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("trnightmare.void_serpent.offering",
                        laid.size(), need).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return;
        }
        if (!fightReady(level)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("trnightmare.void_serpent.dragon_lives")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return;
        }
        // Any living serpent within 256 blocks blocks a new ritual.
        boolean occupied = !level.getEntitiesOfClass(VoidSerpentEntity.class,
                new AABB(center, center).inflate(256.0), Entity::isAlive).isEmpty();
        if (occupied) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("trnightmare.void_serpent.occupied")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return;
        }
        // The nearest `need` stones take part; the rest stand as bystanders.
        laid.sort(Comparator.comparingDouble(a -> a.position().distanceToSqr(center)));
        // The nearest offering becomes the leader and is the only one that summons.
        List<VoidAnchorEntity> used = laid.subList(0, need);
        int now = (int) level.getGameTime();
        for (int i = 0; i < used.size(); i++) {
            VoidAnchorEntity offering = used.get(i);
            offering.entityData.set(RITUAL, now);
            offering.center = center;
            // Clients read the synched copy. The server summons from the center field.
            offering.entityData.set(CENTER, new org.joml.Vector3f((float) center.x, (float) center.y, (float) center.z));
            offering.leader = i == 0;
            offering.altar = altar;
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.0F, 0.5F);
        Component message = Component.translatable("trnightmare.void_serpent.ritual")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC);
        for (ServerPlayer p : level.players()) {
            // Compares squared distances, which reach 160 blocks.
            if (p.distanceToSqr(center) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
                p.sendSystemMessage(message);
            }
        }
    }

    //endregion
    //region Synched state

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, OFFERING);
        builder.define(HEALTH, 1.0F);
        builder.define(MAX_HEALTH, 1.0F);
        builder.define(SERPENT, -1);
        builder.define(BORN, -1);
        builder.define(BROKEN, -1);
        builder.define(RITUAL, -1);
        // HIT starts at -100 so hitAge is already large when the anchor appears.
        builder.define(HIT, -100);
        builder.define(CENTER, new org.joml.Vector3f(0.5F, 0.0F, 0.5F));
    }

    public int mode() {
        return this.entityData.get(MODE);
    }

    /** Centre of the ritual every offering channels to. */
    public Vec3 ritualCenter() {
        org.joml.Vector3f v = this.entityData.get(CENTER);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public int serpentId() {
        return this.entityData.get(SERPENT);
    }

    /** Synched remaining-health fraction, [0, 1]. */
    public float healthShare() {
        // Divides by at least 1.
        return Mth.clamp(this.entityData.get(HEALTH) / Math.max(1.0F, this.entityData.get(MAX_HEALTH)), 0.0F, 1.0F);
    }

    /** Ticks since spawn; falls back to the entity's own tick count if the spawn time is unset. */
    public float age(float partial) {
        int born = this.entityData.get(BORN);
        return born < 0 ? this.tickCount + partial : this.level().getGameTime() - born + partial;
    }

    /** Age since the anchor broke, or negative while it stands. */
    public float brokenAge(float partial) {
        int at = this.entityData.get(BROKEN);
        return at < 0 ? -1.0F : this.level().getGameTime() - at + partial;
    }

    /** Age of the consecration, or negative while the ritual has not begun. */
    public float ritualAge(float partial) {
        int at = this.entityData.get(RITUAL);
        return at < 0 ? -1.0F : this.level().getGameTime() - at + partial;
    }

    /** Ticks since the last strike taken. */
    public float hitAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(HIT) + partial;
    }

    /** Whether this anchor is an intact anchor that can still be broken. */
    public boolean standing() {
        return this.isAlive() && this.mode() == ANCHOR && this.brokenAge(0.0F) < 0.0F;
    }

    @Nullable
    private VoidSerpentEntity owner(ServerLevel level) {
        if (this.serpent == null) {
            return null;
        }
        return level.getEntity(this.serpent) instanceof VoidSerpentEntity found && found.isAlive() ? found : null;
    }

    //endregion
    //region AI

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if (this.mode() == OFFERING) {
            tickOffering(level);
            return;
        }
        // A broken anchor skips the owner checks and is removed BREAK_TICKS after breaking.
        float broken = brokenAge(0.0F);
        if (broken >= 0.0F) {
            if (broken >= BREAK_TICKS) {
                this.discard();
            }
            return;
        }
        VoidSerpentEntity owner = owner(level);
        // tickCount restarts on load, so a reloaded anchor has 60 ticks for its serpent to load
        // before it removes itself.
        if (owner == null) {
            // Orphaned by an unloaded/dead serpent: hold briefly, then vanish.
            if (this.tickCount > 60) {
                this.discard();
            }
            return;
        }
        // Runtime entity ids change across reloads, so the synched id is refreshed from the UUID
        // lookup.
        if (this.serpentId() != owner.getId()) {
            this.entityData.set(SERPENT, owner.getId());
        }
        if (this.tickCount % 40 == 0) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.HOSTILE, 1.5F, 0.5F);
        }
    }

    /**
     * A dormant offering: idle until consecrated, then it counts down and the leading offering
     * summons the serpent.
     */
    private void tickOffering(ServerLevel level) {
        float ritual = ritualAge(0.0F);
        if (ritual < 0.0F) {
            // Dormant: a slow, distant pulse.
            if (this.tickCount % 50 == 0) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.HOSTILE, 0.8F, 0.5F);
            }
            return;
        }
        // Tones at ages 0, 15 … 75, with pitch rising from 0.4 to 0.85.
        int age = (int) ritual;
        // A tone every 15 ticks, rising in pitch until the summoning.
        if (age % 15 == 0 && age < RITUAL_TICKS) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PORTAL_TRIGGER,
                    SoundSource.HOSTILE, 1.0F, 0.4F + age * 0.006F);
        }
        // Every consecrated offering removes itself at RITUAL_TICKS, but only the leader calls
        // summon. A zero center falls back to the offering's own position. An altar ritual passes
        // points 80 and 30 blocks above the center; otherwise it passes 6 above and the center
        // itself.
        if (age >= RITUAL_TICKS) {
            if (this.leader) {
                Vec3 at = this.center.lengthSqr() < 1.0E-6 ? this.position() : this.center;
                if (this.altar) {
                    VoidSerpentEntity.summon(level, at.add(0.0, 80.0, 0.0),
                            at.add(0.0, 30.0, 0.0));
                } else {
                    VoidSerpentEntity.summon(level, at.add(0.0, 6.0, 0.0), at);
                }
            }
            this.discard();
        }
    }

    /** Clickable while dormant (right-click recovers the shard) and while standing (attack it). */
    @Override
    public boolean isPickable() {
        // Consecrated offerings and broken or removed anchors cannot be targeted.
        return this.mode() == OFFERING ? this.ritualAge(0.0F) < 0.0F : this.standing();
    }

    /** Only a standing anchor takes hits; a dormant offering is acted on with right-click. */
    @Override
    public boolean isAttackable() {
        return this.mode() == ANCHOR;
    }

    /**
     * Right-clicking an unconsecrated offering recovers the Space Elemental Shard.
     * A consecrated offering is left alone — it is part of an awakening ritual.
     */
    @Override
    @NotNull
    public InteractionResult interact(@NotNull Player player, @NotNull InteractionHand hand) {
        // Same as a negative ritualAge, meaning not yet consecrated.
        if (this.mode() == OFFERING && !(this.ritualAge(0.0F) >= 0.0F)) {
            // Only the server grants the shard. Both sides report success.
            if (!this.level().isClientSide() && this.isAlive()) {
                ItemStack stack = new ItemStack(TensuraMaterialItems.SPACE_ELEMENTAL_SHARD.get());
                // With a full inventory the shard is dropped at the player instead.
                if (!player.addItem(stack)) {
                    player.drop(stack, false);
                }
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
                this.discard();
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        if (this.isInvulnerableTo(source) || this.level().isClientSide()) {
            return false;
        }
        if (this.mode() == OFFERING) {
            // A player's hit on a dormant offering recovers the shard, the same as right-clicking
            // it.
            if (this.ritualAge(0.0F) < 0.0F && source.getEntity() instanceof Player player) {
                return this.interact(player, InteractionHand.MAIN_HAND).consumesAction();
            }
            return false;
        }
        // Cannot be hurt while rising, after breaking, or when it is an offering.
        if (!this.standing() || this.age(0.0F) < RISE_TICKS) {
            return false;
        }
        Entity attacker = source.getEntity();
        // The serpent's own strikes, and those of its parts, never land.
        if (attacker instanceof VoidSerpentEntity || attacker instanceof PartEntity) {
            return false;
        }
        // Without an attacker, only damage that bypasses invulnerability or explosions count.
        if (attacker == null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            return false;
        }
        // Health stops at 0 and never goes negative.
        float left = Math.max(0.0F, this.entityData.get(HEALTH) - amount);
        this.entityData.set(HEALTH, left);
        this.entityData.set(HIT, (int) this.level().getGameTime());
        level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.HOSTILE, 2.0F, 0.6F);
        // Once broken, standing() is false and later hits return early above, so anchorBroken is
        // called at most once per anchor.
        if (left <= 0.0F && this.level() instanceof ServerLevel level) {
            this.entityData.set(BROKEN, (int) level.getGameTime());
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 3.0F, 0.6F);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.END_PORTAL_FRAME_FILL,
                    SoundSource.HOSTILE, 3.0F, 0.4F);
            VoidSerpentEntity owner = this.owner(level);
            if (owner != null) {
                owner.anchorBroken(this);
            }
        }
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // Consecrated offerings and broken anchors are not saved. A reload cancels a running
        // ritual or drops a shatter, which is why RITUAL, BROKEN, leader, altar and center are
        // never written.
        return (this.mode() == OFFERING ? this.ritualAge(0.0F) < 0.0F : this.brokenAge(0.0F) < 0.0F)
                && super.shouldBeSaved();
    }

    //endregion
    //region Save/load

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        this.entityData.set(MODE, tag.getInt("Mode"));
        // Health loads with a floor of 1, so a missing or zero value still gives a standing
        // anchor.
        this.entityData.set(MAX_HEALTH, Math.max(1.0F, tag.getFloat("MaxHealth")));
        this.entityData.set(HEALTH, Math.max(1.0F, tag.getFloat("Health")));
        // Reloaded mid-fight: skip the rise so the anchor reappears already standing.
        this.entityData.set(BORN, (int) this.level().getGameTime() - RISE_TICKS);
        this.serpent = tag.hasUUID("Serpent") ? tag.getUUID("Serpent") : null;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        tag.putInt("Mode", this.mode());
        tag.putFloat("MaxHealth", this.entityData.get(MAX_HEALTH));
        tag.putFloat("Health", this.entityData.get(HEALTH));
        if (this.serpent != null) {
            tag.putUUID("Serpent", this.serpent);
        }
    }

    //endregion
}
