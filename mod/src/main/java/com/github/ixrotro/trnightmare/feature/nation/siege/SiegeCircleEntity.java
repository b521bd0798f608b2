/*
 * A stationary siege circle that friendly players charge by repeatedly using it. Each use stamps a
 * per-player tick in the channel map. The server tick drops casters who stop using it, die or walk
 * out of range, and drains energy from the rest into a stored pool. When the pool reaches the
 * configured amount, fire resets the charge, starts a cooldown, and strikes either the nearest
 * warring ward dome within reach or an impact point ray-cast ahead. Charge, caster count, fire and
 * ready ticks, the impact point and the dome flag go into synced data for the client renderer;
 * only the pool is saved.
 */
package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlock;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlocks;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 공성 원형진 — 시전자들이 우클릭을 유지하며 마소를 채우고, 다 차면 발사한다. 사거리 안(+돔 반경)에
 * 교전 중인 적 수호 돔이 있으면 빔이 돔 표면을 때려 내구도를 깎고, 없으면 전방 탄착점에 충격파를
 * 일으킨다.
 */
public class SiegeCircleEntity extends SiegeEngineEntity {
    /**
     * Fill fraction shown to clients. The server rewrites it only when it moves by more than
     * 0.002.
     */
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.defineId(SiegeCircleEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Casters that passed validation on the last server tick.
     */
    private static final EntityDataAccessor<Integer> CASTERS =
            SynchedEntityData.defineId(SiegeCircleEntity.class, EntityDataSerializers.INT);
    /**
     * Game time of the last shot. The -1000 default makes the fire age large on a fresh entity.
     */
    private static final EntityDataAccessor<Integer> FIRE_TICK =
            SynchedEntityData.defineId(SiegeCircleEntity.class, EntityDataSerializers.INT);
    /**
     * Game time from which a new channel may start. Its -1000 default means the circle starts
     * ready.
     */
    private static final EntityDataAccessor<Integer> READY_TICK =
            SynchedEntityData.defineId(SiegeCircleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> TARGET =
            SynchedEntityData.defineId(SiegeCircleEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * True after a shot on a targeted pylon, or after a ground blast whose outcome was ABSORBED.
     */
    private static final EntityDataAccessor<Boolean> AT_DOME =
            SynchedEntityData.defineId(SiegeCircleEntity.class, EntityDataSerializers.BOOLEAN);

    /** 발사 연출 지속 시간(틱). */
    public static final int BEAM_LIFE = 28;
    /** 빔 원점의 높이 — 엔티티 발끝 기준. */
    public static final double BEAM_HEIGHT = 1.4;

    /** 이 시간(틱) 안에 use를 되풀이했어야 채널이 유지된다 — 떼면 이탈. */
    private static final int HOLD_GRACE = 6;
    /** 채널 중 마소 소모 주기(틱). */
    private static final int DRAIN_TICKS = 5;

    /** 시전자별 마지막 use 틱. */
    private final Map<UUID, Integer> channel = new HashMap<>();
    /** 채널이 모은 마소량(서버 권위). */
    private double stored;

    public SiegeCircleEntity(EntityType<? extends SiegeCircleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public float maxHealth() {
        // Clamped to at least 1 so health fractions never divide by zero or by a negative value.
        return (float) Math.max(1.0, config().siegeCircleMaxHealth);
    }

    @Override
    protected Item packItem() {
        return NationSiegeRegistry.SIEGE_CIRCLE_ITEM.get();
    }

    @Override
    protected boolean dropsItem() {
        // A destroyed circle leaves nothing, but interact can still pack it at full health because
        // packItem returns an item.
        return false;
    }

    @Override
    protected void defineEngineData(SynchedEntityData.Builder builder) {
        builder.define(CHARGE, 0.0f);
        builder.define(CASTERS, 0);
        builder.define(FIRE_TICK, -1000);
        builder.define(READY_TICK, -1000);
        builder.define(TARGET, new Vector3f());
        builder.define(AT_DOME, false);
    }

    // ─── 동기화 값 조회 ─────────────────────────────────────

    /** 채움 비율[0,1] — 보유 마소 / 필요 마소. */
    public float charge() {
        return entityData.get(CHARGE);
    }

    public int casters() {
        return entityData.get(CASTERS);
    }

    /** 마지막 발사 후 경과 시간(틱). */
    public float fireAge(float partial) {
        // Game time is truncated to int to match the stored tick, and partial adds the render
        // fraction. For example, now 1010, fire 1000 and partial 0.5 give 10.5.
        return (int) level().getGameTime() - entityData.get(FIRE_TICK) + partial;
    }

    public boolean atDome() {
        return entityData.get(AT_DOME);
    }

    /** 빔이 박힌 공간 좌표. */
    public Vec3 target() {
        Vector3f t = entityData.get(TARGET);
        return new Vec3(t.x(), t.y(), t.z());
    }

    /** 재장전 회복도[0,1]. */
    public float cooldownFraction() {
        int ready = entityData.get(READY_TICK);
        int fire = entityData.get(FIRE_TICK);
        int now = (int) level().getGameTime();
        // Reports fully reloaded when no cooldown is pending. Ready not after fire covers the two
        // -1000 defaults, and now at or past ready means the reload is over.
        if (ready <= fire || now >= ready) {
            return 1.0f;
        }
        // Linear progress across the reload window. For example, fire 1000, ready 1200 and now
        // 1050 give 50 / 200 = 0.25.
        return Mth.clamp((float) (now - fire) / Math.max(1, ready - fire), 0.0f, 1.0f);
    }

    /** 빔이 솟는 원점 좌표. */
    public Vec3 origin() {
        return position().add(0, BEAM_HEIGHT, 0);
    }

    // ─── 이동: 제자리 거치 — 수평 정지, 수직만 중력·착지 ────

    @Override
    protected void physics() {
        if (!isNoGravity()) {
            // Horizontal velocity is zeroed every tick. Gravity adds 0.04 downward, capped at 0.5
            // per tick.
            setDeltaMovement(0, Math.max(-0.5, getDeltaMovement().y - 0.04), 0);
        }
        move(MoverType.SELF, getDeltaMovement());
        // Landing clears vertical speed; in the air it is damped by 0.98.
        setDeltaMovement(0, onGround() ? 0 : getDeltaMovement().y * 0.98, 0);
    }

    // ─── 채널링 ─────────────────────────────────────────────

    @Override
    protected InteractionResult use(Player player, InteractionHand hand) {
        // Off-hand interactions pass, so a use is counted only through the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            // The client only reports success; channel state exists only on the server.
            return InteractionResult.SUCCESS;
        }
        // The refusal goes through notice, which shows it to a player at most once per 30 ticks.
        if (!attackerSide(player)) {
            notice(player, Component.translatable("trnightmare.nation.msg.circle_not_yours")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // 재장전 중엔 채널 시작 자체를 막는다.
        int ready = entityData.get(READY_TICK);
        int now = (int) level().getGameTime();
        if (now < ready) {
            notice(player, Component.translatable("trnightmare.nation.msg.circle_cooling",
                    Mth.ceil((ready - now) / 20.0f)).withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // Stamps this use. Re-putting an existing UUID only refreshes the tick, so each player
        // counts once. serverTick keeps the caster only while these stamps keep arriving.
        channel.put(player.getUUID(), tickCount);
        return InteractionResult.CONSUME;
    }

    /** 설치자 편, 그 동맹, 권한 있는 크리에이티브 플레이어만 조작한다. */
    private boolean attackerSide(Player player) {
        // Without a server there is no nation data to check, so the player is refused.
        if (player.getServer() == null) {
            return false;
        }
        // The placer's own side passes first, as does a creative player with permission level 2.
        // Otherwise a player is accepted only if their nation is allied with the placer's nation.
        if (sameSide(player) || player.isCreative() && player.hasPermissions(2)) {
            return true;
        }
        Nation ours = NationService.data(player.getServer()).nationOf(player.getUUID());
        Nation theirs = attackerNation();
        return ours != null && theirs != null && NationDiplomacy.allied(ours, theirs);
    }

    // ─── 서버 틱: 채널 검증·마소 소모·발사 트리거 ───────────

    @Override
    protected void serverTick(ServerLevel level) {
        NightmareExtraSkillConfig.Nation cfg = config();
        // Range is at least one block and is compared squared against the squared distance.
        double range = Math.max(1.0, cfg.siegeCircleCasterRange);

        var it = channel.entrySet().iterator();
        int active = 0;
        while (it.hasNext()) {
            var entry = it.next();
            Player player = SiegeImpact.player(level, entry.getKey());
            // A caster is dropped when offline or dead, when farther than range, or after more
            // than HOLD_GRACE ticks without a use. For example, a last use at tick 100 is dropped
            // at tick 107.
            if (player == null || !player.isAlive()
                    || tickCount - entry.getValue() > HOLD_GRACE
                    || player.distanceToSqr(this) > range * range) {
                it.remove();
                continue;
            }
            active++;
            // Every valid caster counts as active each tick, but energy is taken only on ticks
            // divisible by DRAIN_TICKS.
            if (tickCount % DRAIN_TICKS != 0) {
                continue;
            }
            // Converts the per-second drain to one drain period. For example, 40 per second × 5 /
            // 20 gives 10 per drain.
            double amount = Math.max(0.0, cfg.siegeCircleDrainPerSecond) * DRAIN_TICKS / 20.0;
            // Survival casters without enough energy are told and removed. Creative casters add to
            // the pool without this check.
            if (!player.isCreative() && EnergyHelper.isOutOfEnergy(player, 0.0, amount)) {
                say(player, Component.translatable("trnightmare.nation.msg.circle_no_magicules")
                        .withStyle(ChatFormatting.RED));
                it.remove();
                // Undoes the count added above, so CASTERS only includes casters that stayed.
                active--;
                continue;
            }
            stored += amount;
            // This branch already needs tickCount divisible by 5, so progress messages go out on
            // multiples of 10. The count shown is the map's current size.
            if (tickCount % 10 == 0) {
                say(player, Component.translatable("trnightmare.nation.msg.circle_channel",
                        Math.round(progress() * 100), channel.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // Written only on change so the synced field is not marked dirty every tick.
        if (active != casters()) {
            entityData.set(CASTERS, active);
        }
        // 채널 중 1초마다 충전도에 따라 음높이가 오르는 소리.
        if (active > 0 && tickCount % 20 == 0) {
            // Pitch rises from 0.6 when empty to 1.4 when full.
            level.playSound(null, blockPosition(), SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.0f,
                    0.6f + (float) progress() * 0.8f);
        }
        float shown = (float) progress();
        if (Math.abs(shown - charge()) > 0.002f) {
            entityData.set(CHARGE, shown);
        }

        // The threshold is clamped to at least 1, so a zero or negative setting cannot fire with
        // nothing stored.
        if (stored >= Math.max(1.0, cfg.siegeCircleMagicules)) {
            fire(level);
        }
    }

    /**
     * 마소 유출 — 채널로 모은 마소를 깎아 내고, 실제로 줄어든 양을 돌려준다.
     */
    public double disrupt(double magicules) {
        // Negative requests remove nothing, and the pool never drops below zero. For example,
        // stored 30 and disrupt(50) leave 0 and return 30.
        double before = stored;
        stored = Math.max(0.0, stored - Math.max(0.0, magicules));
        return before - stored;
    }

    private double progress() {
        // Uses the same clamped denominator as the firing threshold, so progress reaches 1 exactly
        // when fire triggers.
        return Mth.clamp(stored / Math.max(1.0, config().siegeCircleMagicules), 0.0, 1.0);
    }

    private void fire(ServerLevel level) {
        NightmareExtraSkillConfig.Nation cfg = config();
        // 발사 — 충전과 채널을 초기화하고 재장전을 건다.
        stored = 0;
        channel.clear();
        entityData.set(CHARGE, 0.0f);
        entityData.set(CASTERS, 0);
        int now = (int) level().getGameTime();
        entityData.set(FIRE_TICK, now);
        // Cooldown seconds are at least 1 and convert at 20 ticks per second. For example, 30
        // seconds from tick 1000 gives ready at 1600.
        entityData.set(READY_TICK, now + Math.max(1, cfg.siegeCircleCooldownSeconds) * 20);

        Nation attacker = attackerNation();
        Vec3 origin = origin();
        // A dome target takes precedence. The ground shot runs only when no warring pylon is
        // within reach.
        WardPylonBlockEntity pylon = targetPylon(level, attacker);
        Player owner = SiegeImpact.player(level, placer);
        final Vec3 end;
        if (pylon != null) {
            // 돔 표면에 탄착 — 원점이 돔 안이면 중심에.
            Vec3 center = pylon.center();
            Vec3 toward = origin.subtract(center);
            double r = pylon.domeRadius();
            // From outside the dome, the impact lands on the sphere along the line to the origin.
            // For example, an origin 20 blocks from the centre with radius 8 lands 8 blocks from
            // the centre toward the circle.
            end = toward.lengthSqr() > r * r ? center.add(toward.normalize().scale(r)) : center;
            pylon.strike((float) Math.max(0.0, cfg.siegeCircleDomeDamage));
            entityData.set(AT_DOME, true);
        } else {
            double reach = Math.max(4.0, cfg.siegeCircleRange);
            // The aim point is at full reach ahead and one block lower, so the beam slopes
            // slightly downward.
            Vec3 far = origin.add(forward().scale(reach)).add(0, -1.0, 0);
            // The ray starts 1.6 blocks ahead of the origin and stops at the first colliding
            // block, ignoring fluids. A miss uses the far point as the impact.
            BlockHitResult hit = level.clip(new ClipContext(origin.add(forward().scale(1.6)), far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
            // 탄착점 충격파.
            SiegeImpact.Outcome outcome = SiegeImpact.blast(level, end,
                    Math.max(0.5, cfg.siegeCircleRadius), (float) Math.max(0.0, cfg.siegeCircleForce), attacker);
            // Entities are hurt when the blast is not ABSORBED, which includes the NONE outcome.
            if (outcome != SiegeImpact.Outcome.ABSORBED) {
                // 흡수되지 않았을 때만 주변 엔티티에 피해를 준다.
                SiegeImpact.hurtAround(level, end, Math.max(0.5, cfg.siegeCircleRadius) + 0.5,
                        (float) Math.max(0.0, cfg.siegeCircleEntityDamage),
                        level.damageSources().indirectMagic(this, owner), attacker, this, 0, 0.6);
            }
            entityData.set(AT_DOME, outcome == SiegeImpact.Outcome.ABSORBED);
            if (owner != null && outcome == SiegeImpact.Outcome.NONE) {
                // 발사는 됐지만 아무 효과가 없었다고 설치자에게 알린다.
                owner.displayClientMessage(Component.translatable("trnightmare.nation.msg.siege_no_effect")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
        // Both branches meet here with the impact point set for the renderer. Sounds play at the
        // circle and at the impact.
        entityData.set(TARGET, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        // 발사음과 탄착음.
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3.0f, 0.5f);
        level.playSound(null, end.x, end.y, end.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2.5f, 0.6f);
    }

    /** 사거리 안(돔 반경만큼 여유)에서 교전 중인 적의 활성 수호 돔 중 가장 가까운 것. */
    @Nullable
    private WardPylonBlockEntity targetPylon(ServerLevel level, @Nullable Nation attacker) {
        // Without an attacking nation there is no war to check, so no dome is targeted.
        if (attacker == null) {
            return null;
        }
        double range = Math.max(4.0, config().siegeCircleRange);
        WardPylonBlockEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : NationConditionBlocks.near(
                level, blockPosition(), NationConditionBlock.Kind.WARD_PYLON, range + WardPylonBlockEntity.radius(), null)) {
            // Skips unloaded positions, non-pylon block entities, inactive pylons and unowned
            // pylons.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof WardPylonBlockEntity pylon)
                    || !pylon.active() || pylon.ownerId() == null) {
                continue;
            }
            Nation owner = NationService.data(level.getServer()).byId(pylon.ownerId());
            // Only pylons whose owning nation is at war with the placer's nation are targets.
            if (owner == null || !NationDiplomacy.atWar(owner, attacker)) {
                continue;
            }
            // Distance to the dome surface, or zero when the origin is inside the dome. For
            // example, a centre 30 away with radius 10 gives 20. Strict less-than keeps the first
            // of equal candidates.
            double distance = Math.max(0.0, pylon.center().distanceTo(origin()) - pylon.domeRadius());
            if (distance <= range && distance < bestDistance) {
                bestDistance = distance;
                best = pylon;
            }
        }
        return best;
    }

    /** 장거리 빔이라 렌더 거리가 길다. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 192 blocks, compared in squared form.
        return distance < 192.0 * 192.0;
    }

    @Override
    protected void readEngine(CompoundTag tag) {
        // A missing key reads as 0, so the pool starts empty. The channel map is not saved, so
        // casters must use the circle again after a reload.
        stored = tag.getDouble("Stored");
    }

    @Override
    protected void saveEngine(CompoundTag tag) {
        tag.putDouble("Stored", stored);
    }
}
