/*
 * Runs a drill beam that moves a fixed step along a unit direction each server tick, either
 * carving spherical holes through blocks (when skill griefing is allowed) or stopping at the first
 * block collider. Along each step it damages living entities near the travelled segment, each at
 * most once. When it is blocked or reaches the configured range, it records the tick it stopped,
 * grinds in place for a configured number of ticks, then discards itself. Start, direction, radius
 * and grind timing live in synced entity data for clients to read. Owner, ability instance and
 * mode exist only on the server and are never saved.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareEarthMagicConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A drilling beam that travels along its direction, boring through blocks (when skill griefing
 * is allowed) and piercing living entities in its path, then grinds in place before vanishing.
 */
public class DrillBreakEntity extends Entity {

    /**
     * Launch point. It is measured against to decide when the configured range is used up.
     */
    private static final EntityDataAccessor<Vector3f> START = SynchedEntityData
            .defineId(DrillBreakEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Unit direction, normalized in fire, so the config speed is in blocks per tick.
     */
    private static final EntityDataAccessor<Vector3f> DIR = SynchedEntityData
            .defineId(DrillBreakEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData
            .defineId(DrillBreakEntity.class, EntityDataSerializers.FLOAT);
    /**
     * -1 while travelling; otherwise the tickCount at which travel stopped.
     */
    private static final EntityDataAccessor<Integer> GRIND_START = SynchedEntityData
            .defineId(DrillBreakEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GRIND_TICKS = SynchedEntityData
            .defineId(DrillBreakEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by fire. If it is still null on the server, tick discards the entity.
     */
    @Nullable
    private LivingEntity owner;
    @Nullable
    private ManasSkillInstance instance;
    private int mode;
    /**
     * UUIDs already damaged, so an entity in reach over several ticks is hit only once per beam.
     */
    private final Set<UUID> struck = new HashSet<>();

    /**
     * Movement is done entirely by setPos in tick, so physics and gravity are turned off.
     */
    public DrillBreakEntity(EntityType<? extends DrillBreakEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /**
     * Builds and configures the beam but does not add it to the level. Radius and grind ticks are
     * copied from config now, while speed, range and damage are re-read from config every time
     * they are used.
     */
    public static DrillBreakEntity fire(Level level, LivingEntity owner, ManasSkillInstance instance, int mode, Vec3 start, Vec3 dir) {
        DrillBreakEntity drill = new DrillBreakEntity(NightmareEntityTypes.DRILL_BREAK.get(), level);
        Vec3 d = dir.normalize();
        drill.owner = owner;
        drill.instance = instance;
        drill.mode = mode;
        drill.setPos(start.x, start.y, start.z);
        drill.entityData.set(START, new Vector3f((float) start.x, (float) start.y, (float) start.z));
        drill.entityData.set(DIR, new Vector3f((float) d.x, (float) d.y, (float) d.z));
        drill.entityData.set(RADIUS, cfg().radius);
        drill.entityData.set(GRIND_TICKS, cfg().grindTicks);
        return drill;
    }

    private static NightmareEarthMagicConfig.DrillBreak cfg() {
        return ConfigRegistry.getConfig(NightmareEarthMagicConfig.class).DrillBreak;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults that hold until fire overwrites them; GRIND_START of -1 means the beam starts
        // out travelling.
        builder.define(START, new Vector3f());
        builder.define(DIR, new Vector3f(0, 0, 1));
        builder.define(RADIUS, 1.0F);
        builder.define(GRIND_START, -1);
        builder.define(GRIND_TICKS, 20);
    }

    /**
     * Nothing is persisted, in line with shouldBeSaved returning false.
     */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public Vec3 getStart() {
        Vector3f v = this.entityData.get(START);
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 getDir() {
        Vector3f v = this.entityData.get(DIR);
        return new Vec3(v.x, v.y, v.z);
    }

    public float getRadius() {
        return this.entityData.get(RADIUS);
    }

    public boolean isGrinding() {
        return this.entityData.get(GRIND_START) >= 0;
    }

    public int getGrindStart() {
        return this.entityData.get(GRIND_START);
    }

    public int getGrindTicks() {
        return this.entityData.get(GRIND_TICKS);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only read the synced data; all movement and damage happen on the server.
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.owner == null || this.instance == null) { this.discard(); return; }
        NightmareEarthMagicConfig.DrillBreak c = cfg();

        if (this.isGrinding()) {
            if (this.tickCount % 4 == 0)
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1.2F, 0.6F);
            // For example, a grind start of 40 with 20 grind ticks discards the beam on tick 61.
            if (this.tickCount - this.getGrindStart() > this.getGrindTicks())
                this.discard();
            return;
        }

        Vec3 dir = this.getDir();
        Vec3 pos = this.position();
        Vec3 next = pos.add(dir.scale(c.speed));
        boolean grief = TensuraGameRules.canSkillGrief(level);
        boolean stop = false;

        if (grief) {
            // A one-slot array so both bore calls draw on the same per-tick budget of break
            // effects.
            int[] effects = {Math.max(0, c.breakEffectsPerTick)};
            // Boring the midpoint as well as the end covers the stretch between the old and new
            // positions. A blocked midpoint keeps the beam where it was, while a blocked end still
            // lets it advance before stopping.
            boolean blockedMid = this.bore(level, pos.add(next).scale(0.5), effects);
            boolean blockedEnd = this.bore(level, next, effects);
            if (blockedMid) { next = pos; stop = true; }
            else if (blockedEnd) stop = true;
        } else {
            // Without griefing, the beam ends at the exact collision point.
            BlockHitResult clip = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (clip.getType() != HitResult.Type.MISS) { next = clip.getLocation(); stop = true; }
        }

        // Runs before setPos so the segment spans from the old position to the new one.
        this.pierce(level, pos, next);
        this.setPos(next.x, next.y, next.z);

        if (this.tickCount % 3 == 0)
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.5F, 1.8F);

        // For example, with range 30 and speed 2, the 15th step reaches distance 30 and starts the
        // grind.
        if (stop || next.distanceTo(this.getStart()) >= c.range) {
            // Setting this makes isGrinding true, so later ticks take the grinding branch.
            this.entityData.set(GRIND_START, this.tickCount);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F, 1.4F);
        }
    }

    /** Pierce every living entity along the segment this tick, each at most once. */
    private void pierce(ServerLevel level, Vec3 from, Vec3 to) {
        // The box is inflated past the radius so entities whose centres lie beside the segment are
        // still collected.
        double r = this.getRadius();
        AABB box = new AABB(from, to).inflate(r + 1.0);
        Vec3 seg = to.subtract(from);
        // The floor avoids dividing by zero when the segment has no length, as when a blocked
        // midpoint keeps next equal to pos.
        double lenSq = Math.max(1.0e-6, seg.lengthSqr());
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this.owner && e.isAlive() && !e.isAlliedTo(this.owner) && !this.struck.contains(e.getUUID()));
        for (LivingEntity target : targets) {
            Vec3 center = target.getBoundingBox().getCenter();
            // t projects the target's centre onto the segment, clamped to the segment's ends.
            double t = Mth.clamp(center.subtract(from).dot(seg) / lenSq, 0.0, 1.0);
            // For example, with radius 1, a 0.6 by 1.8 entity is hit within 1 + 0.3 + 0.45 = 1.75
            // blocks of the closest point on the segment.
            if (from.add(seg.scale(t)).distanceTo(center) > r + target.getBbWidth() * 0.5 + target.getBbHeight() * 0.25) continue;
            // Recorded before hurt, so the entity is excluded later even if the damage does not
            // land.
            this.struck.add(target.getUUID());
            // Clearing the invulnerability window makes this hit count even right after other
            // damage.
            target.invulnerableTime = 0; // bypass the i-frame window
            target.hurt(this.piercingSource(level), cfg().damage);
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 1.6F);
        }
    }

    /** Spear damage source that bypasses dodging and barriers up to the configured level. */
    private DamageSource piercingSource(ServerLevel level) {
        // The extra settings apply only when the source is a TensuraDamageSource; otherwise it is
        // returned unchanged.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPEAR, this.owner);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(this.instance);
            tensura.tensura$setAbilityMode(this.mode);
            tensura.tensura$setMagicType(Magic.MagicType.MISC);
            tensura.tensura$setBarrierBypassLevel(cfg().barrierBypass);
            tensura.tensura$setDodgeBypass();
        }
        return source;
    }

    /** Bores a sphere at {@code center}; returns true if a block that can't be broken lies near its core. */
    private boolean bore(ServerLevel level, Vec3 center, int[] effects) {
        NightmareEarthMagicConfig.DrillBreak c = cfg();
        double r = this.getRadius();
        int ri = Mth.ceil(r);
        BlockPos origin = BlockPos.containing(center);
        boolean blocked = false;
        for (int dx = -ri; dx <= ri; dx++)
            for (int dy = -ri; dy <= ri; dy++)
                for (int dz = -ri; dz <= ri; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    double dist = Vec3.atCenterOf(pos).distanceTo(center);
                    if (dist > r || !level.isLoaded(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    // A negative destroy speed marks blocks that can't be mined. Blast resistance
                    // at or above the config threshold is treated the same way.
                    boolean unbreakable = state.getDestroySpeed(level, pos) < 0.0F
                            || state.getBlock().getExplosionResistance() >= c.maxBlastResistance;
                    if (unbreakable || TensuraEventCompat.isSkillGriefPreVetoed(this.instance, level, this.owner, pos)) {
                        if (dist < r * 0.6) blocked = true;
                    } else {
                        // Capped number of real block-break effects (particles/sound) per tick; the rest are removed silently.
                        if (effects[0] > 0 && state.getFluidState().isEmpty()) {
                            effects[0]--;
                            level.destroyBlock(pos, false, this.owner);
                        } else {
                            // Flag 3 updates neighbouring blocks and sends the change to clients.
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        }
                        // Fired for every removed block, whichever way it was removed.
                        TensuraEventCompat.fireSkillGriefPost(this.instance, level, this.owner, pos);
                    }
                }
        return blocked;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 65536 is 256 squared, so the beam renders out to 256 blocks.
        return distance < 65536.0;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so a reload cannot leave a beam without an owner.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }
}
