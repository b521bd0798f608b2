package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArts;
import com.github.ixrotro.trnightmare.config.mob.GreyDemonConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.BitSet;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A Grey Demon's darkness spell. Two kinds {@link Kind}:
 *
 * <ul>
 *   <li><b>Snow</b>—a cloud of flakes gathers over the spot and drifts down; a body that a flake
 *       touches is blinded, held in darkness and struck. A flake inside a full block is spent.
 *   <li><b>Nebula</b>—a sphere of darkness bursts outward, striking, paralysing and flinging
 *       anything it sweeps over, and optionally carving out the blocks it reaches.
 * </ul>
 *
 * <p>A spell loaded from a save is discarded on its next tick.
 */
public class GreyDemonSpellEntity extends Entity {

    public enum Kind {SNOW, NEBULA}
    private static final Kind[] KINDS = Kind.values();

    /** Nebula timing (server ticks). The expansion is the visible "violent burst" up front. */
    public static final int NEBULA_EXPAND = 18;
    public static final int NEBULA_LIFE = 40;
    /** Dark snow gathers into a visible cloud before it starts raining on victims. */
    public static final int SNOW_BURST = 12;
    /** The downpour keeps falling a little past the nominal lifetime, so it fades out gradually. */
    public static final int SNOW_FADE = 20;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(GreyDemonSpellEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(GreyDemonSpellEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(GreyDemonSpellEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COUNT =
            SynchedEntityData.defineId(GreyDemonSpellEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(GreyDemonSpellEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GreyDemonSpellEntity.class, EntityDataSerializers.FLOAT);

    @Nullable
    private LivingEntity owner;
    /**
     * Set only by loading from a save.
     */
    private boolean orphaned;
    /** Snow flecks already consumed (server). */
    private final BitSet spent = new BitSet();
    /** Nebula victims already struck this burst (server). */
    private final Set<UUID> struck = new HashSet<>();
    /** Nebula blocks carved so far, as the outward expansion radius already honoured (server). */
    private double carved;
    /** The casting skill instance, or {@code null} for a cast without one. */
    @Nullable
    private ManasSkillInstance skill;

    public GreyDemonSpellEntity(EntityType<? extends GreyDemonSpellEntity> type, Level level) {
        super(type, level);
        // The spell does no block collision and does not fall; it stays where it was cast.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Conjures a patch of dark snow at {@code center}; flakes that touch a victim engulf it.
     */
    public static void snow(LivingEntity owner, Vec3 center) {
        snow(owner, center, null);
    }

    /**
     * As {@link #snow(LivingEntity, Vec3)} but tied to a {@link ManasSkillInstance}.
     *
     * @param skill the cast instance, or {@code null} for a cast without a skill.
     */
    public static void snow(LivingEntity owner, Vec3 center, @Nullable ManasSkillInstance skill) {
        // A spawned patch is a fixed vista: set its radius once from config now.
        GreyDemonConfig cfg = GreyDemonConfig.get();
        GreyDemonSpellEntity spell = create(owner, center, Kind.SNOW, (float) cfg.darkSnowRadius);
        spell.skill = skill;
        // Snow lasts at least 20 ticks. The flake count is held to 1..600, which bounds the
        // per-tick loop and the spent set.
        spell.entityData.set(LIFE, Math.max(20, cfg.darkSnowDuration));
        spell.entityData.set(COUNT, Mth.clamp(cfg.darkSnowFlakes, 1, 600));
        owner.level().addFreshEntity(spell);
    }

    public static void nebula(LivingEntity owner, Vec3 center) {
        nebula(owner, center, null);
    }

    public static void nebula(LivingEntity owner, Vec3 center, @Nullable ManasSkillInstance skill) {
        GreyDemonSpellEntity spell = create(owner, center, Kind.NEBULA, (float) GreyDemonConfig.get().darkNebulaRadius);
        spell.skill = skill;
        spell.entityData.set(LIFE, NEBULA_LIFE);
        owner.level().addFreshEntity(spell);
    }

    private static GreyDemonSpellEntity create(LivingEntity owner, Vec3 center, Kind kind, float radius) {
        GreyDemonSpellEntity spell =
                new GreyDemonSpellEntity(DemonEntityRegistration.GREY_DEMON_SPELL.get(), owner.level());
        spell.owner = owner;
        spell.entityData.set(KIND, kind.ordinal());
        spell.entityData.set(BORN, (int) owner.level().getGameTime());
        // The seed is synced data, so the client draws the same flakes the server tests.
        spell.entityData.set(SEED, owner.getRandom().nextInt());
        // The radius is never below 1, whatever the config says.
        spell.entityData.set(RADIUS, Math.max(1.0F, radius));
        spell.setPos(center.x, center.y, center.z);
        return spell;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(BORN, 0);
        // Unset spells default to the nebula lifetime.
        builder.define(LIFE, NEBULA_LIFE);
        builder.define(COUNT, 0);
        builder.define(SEED, 0);
        builder.define(RADIUS, 1.0F);
    }

    public Kind kind() {
        int k = this.entityData.get(KIND);
        // An out-of-range synced value falls back to SNOW.
        return k >= 0 && k < KINDS.length ? KINDS[k] : Kind.SNOW;
    }

    /** Ticks since this spell was created, plus the partial tick. */
    public float age(float time) {
        // Age comes from world game time, so client and server agree. The partial tick smooths
        // rendering between ticks.
        return this.level().getGameTime() - this.entityData.get(BORN) + time;
    }

    public int life() {
        return this.entityData.get(LIFE);
    }

    public int count() {
        return this.entityData.get(COUNT);
    }

    /** Snow: the shrouded horizontal radius; nebula: the full burst reach. Both read from config. */
    public float radius() {
        return this.entityData.get(RADIUS);
    }

    public long seed() {
        return this.entityData.get(SEED);
    }

    /** The nebula's current radius: an accelerating-then-settling burst ending at {@link #radius()}. */
    public float nebulaRadius(float age) {
        // Cubic ease-out: at age 9, t is 0.5 and eased is 0.875, so a radius of 8 gives 7.
        float t = Mth.clamp(age / NEBULA_EXPAND, 0.0F, 1.0F);
        float eased = 1 - (1 - t) * (1 - t) * (1 - t);
        return radius() * eased;
    }

    /**
     * One stateless drifting fleck — rebuilt identically on server and client from the seed and
     * index, so rendering and impact detection agree. Pure: no world access.
     *
     * @return the fleck's offset from the patch centre at {@code age}, or {@code null} once it
     *         has fallen too far, outlived the spell, or not yet formed.
     */
    @Nullable
    public Vec3 flake(int index, float age) {
        // The seed depends only on the synced seed and the flake index, so client and server
        // rebuild the same flake.
        RandomSource random = RandomSource.create(seed() * 7919L + index * 104729L);
        double angle = random.nextDouble() * (float) (Math.PI * 2);
        // The square root spreads flakes evenly over the disc instead of crowding them toward the
        // centre.
        double dist = Math.sqrt(random.nextDouble()) * radius();
        double startY = 1.0 + random.nextDouble() * radius() * 0.4;
        // Birth is staggered over the first 35% of the life. Late flakes therefore land in the
        // SNOW_FADE window that tick() allows past life().
        double delay = random.nextDouble() * life() * 0.35; // staggered birth across the downpour
        double fall = 0.045 + random.nextDouble() * 0.040;
        double wobblePhase = random.nextDouble() * (float) (Math.PI * 2);
        double wobbleAmp = 0.30 + random.nextDouble() * 0.50;
        double t = age - delay;
        if (t < 0 || t > life()) return null;
        double birth = Math.min(1.0, t / SNOW_BURST);
        // Snow first gathers into a compact cloud before it starts to fall.
        double spread = 1.0 - (1 - birth) * (1 - birth) * (1 - birth);
        // Flakes only start falling after the SNOW_BURST gathering phase.
        double y = startY * spread - fall * Math.max(0.0, t - SNOW_BURST);
        if (y < -radius()) return null;
        double sway = Math.sin(t * 0.05 + wobblePhase) * wobbleAmp;
        double swayZ = Math.cos(t * 0.045 + wobblePhase) * wobbleAmp;
        return new Vec3(Math.cos(angle) * dist * spread + sway, y, Math.sin(angle) * dist * spread + swayZ);
    }

    public boolean flakeSpent(int index) {
        return spent.get(index);
    }

    @Override
    public void tick() {
        super.tick();
        // Hits and carving happen only on the server. The client only renders from the synced
        // data.
        if (!(this.level() instanceof ServerLevel server)) return;
        // Owner and skill are not saved, so a reloaded spell cannot act as its caster and is
        // removed instead.
        if (orphaned) {  // loaded from a save (see readAdditionalSaveData)
            discard();
            return;
        }
        float age = age(0.0F);
        if (kind() == Kind.SNOW) {
            // The rain keeps falling into the allotted fade window before the spell itself ends.
            if (age > life() + SNOW_FADE) {
                discard();
                return;
            }
            tickSnow(server, age);
        } else {
            if (age > life()) {
                discard();
                return;
            }
            tickNebula(server, age);
        }
    }

    private boolean victim(LivingEntity e) {
        // Other grey demons, the owner, spectators and creative players are never hit.
        if (!e.isAlive() || e.isSpectator() || e instanceof GreyDemonEntity || e == owner) return false;
        return !(e instanceof Player p && p.getAbilities().instabuild);
    }

    /**
     * Darkness-elemental damage, attributed to the owner with this spell as the direct source, or
     * without an attacker when there is no owner.
     */
    private DamageSource darkness(ServerLevel server) {
        return owner != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(server, TensuraDamageTypes.DARKNESS_ELEMENTAL, owner, this)
                : TensuraDamageTypes.getDamageSource(server, TensuraDamageTypes.DARKNESS_ELEMENTAL);
    }

    private void tickSnow(ServerLevel server, float age) {
        double radius = radius();
        // The box reaches higher and lower than it is wide because flakes start up to 1 + 0.4r
        // above the centre and fall to r below it.
        AABB area = getBoundingBox().inflate(radius + 2, radius + 4, radius + 2);
        List<LivingEntity> victims = server.getEntitiesOfClass(LivingEntity.class, area, this::victim);
        int count = count();
        flakes:
        for (int i = 0; i < count; i++) {
            if (spent.get(i)) continue;
            Vec3 offset = flake(i, age);
            if (offset == null) continue;
            Vec3 point = position().add(offset);
            BlockPos block = BlockPos.containing(point);
            if (server.getBlockState(block).isCollisionShapeFullBlock(server, block)) {
                spent.set(i); // swallowed by a solid block
                continue;
            }
            for (LivingEntity victim : victims) {
                // The 0.3 margin lets a flake that grazes a body count as a hit.
                if (victim.isAlive() && victim.getBoundingBox().inflate(0.3).contains(point)) {
                    spent.set(i);
                    engulf(server, victim);
                    // A flake is spent on its first victim. One victim can still take several
                    // flakes in the same tick.
                    continue flakes;
                }
            }
        }
    }

    private void engulf(ServerLevel server, LivingEntity victim) {
        GreyDemonConfig cfg = GreyDemonConfig.get();
        victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, true, true));
        victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
        // The hurt cooldown is cleared so each flake or burst hit lands even right after an
        // earlier one.
        victim.invulnerableTime = 0;
        // Lethal mode deals at least 10000, or 50 times health plus absorption, whichever is
        // larger.
        float amount = cfg.darkSnowLethal
                ? Math.max(10000.0F, (victim.getMaxHealth() + victim.getAbsorptionAmount()) * 50.0F)
                : (float) cfg.darkSnowDamage;
        victim.hurt(darkness(server), amount);
        server.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.8F, 0.4F);
    }

    private void tickNebula(ServerLevel server, float age) {
        GreyDemonConfig cfg = GreyDemonConfig.get();
        double reach = nebulaRadius(age);
        // The violent burst: dark matter *expands* over its first moments, striking whatever does
        // not flee, and later just withers in place without hurting passers-by.
        if (age <= NEBULA_EXPAND + 1) {
            AABB area = getBoundingBox().inflate(reach + 2);
            for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, area, this::victim)) {
                // Each body is struck at most once per burst, however many ticks the wave overlaps
                // it.
                if (struck.contains(victim.getUUID())) continue;
                Vec3 centerOffset = victim.getBoundingBox().getCenter().subtract(position());
                // Half the body width is subtracted so the wave hits once it reaches the body's
                // edge rather than its centre.
                if (centerOffset.length() - victim.getBbWidth() * 0.5 > reach) continue; // wave not there yet
                struck.add(victim.getUUID());
                victim.invulnerableTime = 0;
                victim.hurt(darkness(server), (float) cfg.darkNebulaDamage);
                int paralysis = Math.max(0, cfg.darkNebulaParalysisSeconds) * 20;
                if (paralysis > 0) {
                    victim.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), paralysis, 0, false, true, true));
                    victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, paralysis, 0, false, true, true));
                }
                // A body exactly at the centre has no direction away, so it is thrown straight up.
                Vec3 away = centerOffset.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : centerOffset.normalize();
                victim.setDeltaMovement(victim.getDeltaMovement()
                        .add(away.x * 1.6, 0.45 + Math.max(0.0, away.y), away.z * 1.6));
                // Marks the changed velocity so it is sent to the client.
                victim.hurtMarked = true;
            }
            // A skill cast follows the skill-grief game rule. A cast without a skill follows
            // mobGriefing.
            if (cfg.darkNebulaBreaksBlocks && (skill != null
                    ? TensuraGameRules.canSkillGrief(server)
                    : server.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))) carve(server, reach);
        }
    }

    /** Clears the blocks in the shell between the radius carved so far and the current reach. */
    private void carve(ServerLevel server, double reach) {
        // The inner bound must be squared from the old value before carved is overwritten two
        // lines below. On the first call carved is 0, so the whole ball is cleared. Later calls
        // clear only the new shell: carved 2.0 and reach 3.0 clear cells with squared distance
        // from 4 to 9.
        double innerSquared = carved * carved;
        // Once the burst reaches its full radius the reach stops growing, so later ticks carve
        // nothing.
        if (reach <= carved) return;
        carved = reach;
        int ceil = Mth.ceil(reach);
        BlockPos centre = BlockPos.containing(position());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        double outer = reach * reach;
        for (int dx = -ceil; dx <= ceil; dx++) {
            for (int dy = -ceil; dy <= ceil; dy++) {
                for (int dz = -ceil; dz <= ceil; dz++) {
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d > outer || (d < innerSquared && carved > 0.0)) continue;
                    cursor.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    BlockState state = server.getBlockState(cursor);
                    // Air and any block holding fluid are left alone.
                    if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                    float hardness = state.getDestroySpeed(server, cursor);
                    // Unbreakable blocks (negative hardness) and very hard ones are left in place.
                    if (hardness < 0 || hardness >= 50) continue;
                    // A skill cast asks whether griefing is allowed at this position.
                    if (skill != null && !DemonArts.mayGrief(server, skill, owner, cursor)) continue;
                    // Flag 3 updates neighbours and sends the change to clients.
                    server.setBlock(cursor, Blocks.AIR.defaultBlockState(), 3);
                    // Report the removed block for a skill cast, since a direct setBlock fires no break event.
                    if (skill != null) TensuraEventCompat.fireSkillGriefPost(skill, server, owner, cursor.immutable());
                }
            }
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // Drawn within 128 blocks.
        double range = 128.0;
        return distanceSq < range * range;
    }

    /** A loaded spell is marked orphaned and discarded on its next tick. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Nothing is read back; the flag alone makes tick() discard the spell.
        this.orphaned = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean skipAttackInteraction(Entity entity) {
        // Attacks on the spell are ignored.
        return true;
    }
}
