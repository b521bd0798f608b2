/*
 * Shared base for placeable siege units. It keeps synced health and last-hurt tick, the placer's
 * UUID, nation side checks, rate-limited action-bar messages, sneak-packing into an item, typed
 * damage with destruction, and client position interpolation. Each tick runs interpolation, then
 * local physics on the controlling side, then the subclass server hook. Subclasses supply max
 * health, pack item, drop rule, extra synced fields, the use action and extra save data. Health
 * holds a huge placeholder until setPlacer or loading writes the real maximum, and reads go
 * through health(), which caps it.
 */
package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationWards;

import java.util.HashMap;
import java.util.Map;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 공성 유닛의 공통 기반 — 내구도, 피격, 파괴, 아이템 회수, 설치자·편 판정, 위치 보간을 모은다.
 */
public abstract class SiegeEngineEntity extends Entity {
    /**
     * May hold more than maxHealth before setPlacer runs; readers should use health(), which caps
     * it.
     */
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.defineId(SiegeEngineEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time of the last hit. The -1000 default makes hurtAge large on a fresh entity.
     */
    private static final EntityDataAccessor<Integer> HURT_TICK =
            SynchedEntityData.defineId(SiegeEngineEntity.class, EntityDataSerializers.INT);

    /** 설치자 — 편 판정과 공격 네이션의 기준. */
    @Nullable
    protected UUID placer;
    /** 플레이어별 마지막 알림 틱 — notice 쿨다운용. */
    private final Map<UUID, Integer> noticed = new HashMap<>();

    /** 클라이언트 위치 보간 상태. */
    private int lerpSteps;
    /**
     * Server-sent target position and yaw, reached over lerpSteps ticks on the non-controlling
     * side.
     */
    private double lerpX, lerpY, lerpZ;
    private double lerpYRot;

    protected SiegeEngineEntity(EntityType<? extends SiegeEngineEntity> type, Level level) {
        super(type, level);
        // Blocks cannot be placed into the unit's bounding box.
        this.blocksBuilding = true;
    }

    static NightmareExtraSkillConfig.Nation config() {
        // Every unit reads the same nation config section through NationWards.
        return NationWards.config();
    }

    // ─── 유닛별 정체성 ──────────────────────────────────────

    public abstract float maxHealth();

    /** 회수·픽 결과로 쓰는 아이템 — 없으면 null. */
    @Nullable
    protected abstract Item packItem();

    /** 파괴 시 아이템을 떨굴지 여부. */
    protected abstract boolean dropsItem();

    /** 서브타입의 동기화 필드 정의. */
    protected void defineEngineData(SynchedEntityData.Builder builder) {
    }

    /** 공통 동기화 필드를 정의한 뒤 서브타입 필드를 붙인다. */
    @Override
    protected final void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, 1e9f); // setPlacer·로드 시 최대 체력으로 재설정
        builder.define(HURT_TICK, -1000);
        // This runs from the Entity constructor, before subclass field initialisers. Overrides of
        // defineEngineData must only define entries.
        defineEngineData(builder);
    }

    // ─── 소유 ───────────────────────────────────────────────

    public void setPlacer(@Nullable UUID uuid) {
        this.placer = uuid;
        // Each call to setPlacer refills health to the current maximum.
        this.entityData.set(HEALTH, maxHealth());
    }

    @Nullable
    public UUID placer() {
        return placer;
    }

    // ─── 체력·피격 ──────────────────────────────────────────

    public float health() {
        // Capping makes the 1e9 placeholder, or a value saved under a higher configured maximum,
        // read as full health.
        return Math.min(this.entityData.get(HEALTH), maxHealth());
    }

    public float healthFraction() {
        return Mth.clamp(health() / maxHealth(), 0.0f, 1.0f);
    }

    /** 마지막 피격 후 경과 시간(틱). */
    public float hurtAge(float partial) {
        // Same int truncation as fireAge. Partial adds the render fraction.
        return (int) this.level().getGameTime() - this.entityData.get(HURT_TICK) + partial;
    }

    // ─── 좌표계 — 바라보는 방향이 곧 전방 ──────────────────

    public Vec3 forward() {
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z. For example, yaw 90 gives (-sin 90°, 0, cos 90°) = (-1, 0, 0).
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    /** 우측 수평 벡터. */
    public Vec3 right() {
        Vec3 f = forward();
        // Turns forward by a quarter turn. For example, forward (0, 0, 1) gives right (-1, 0, 0).
        return new Vec3(-f.z, 0.0, f.x);
    }

    // ─── 틱 ─────────────────────────────────────────────────

    @Override
    public void tick() {
        // Interpolation runs first and physics second, so serverTick sees this tick's moved
        // position.
        super.tick();
        tickLerp();
        if (this.isControlledByLocalInstance()) {
            physics();
        }
        if (this.level() instanceof ServerLevel serverLevel) {
            serverTick(serverLevel);
        }
    }

    /** 로컬 제어 측의 기본 물리 — 중력, 이동, 마찰. */
    protected void physics() {
        if (!this.isNoGravity()) {
            // The base gravity has no terminal cap. Horizontal friction is 0.5 on the ground and
            // 0.95 in the air; vertical damping is 0.98.
            this.setDeltaMovement(this.getDeltaMovement().add(0.0, -0.04, 0.0));
        }
        this.move(MoverType.SELF, this.getDeltaMovement());
        double friction = this.onGround() ? 0.5 : 0.95;
        this.setDeltaMovement(this.getDeltaMovement().multiply(friction, 0.98, friction));
    }

    protected void serverTick(ServerLevel level) {
    }

    private void tickLerp() {
        // The controlling side drops any pending interpolation and resyncs the packet position
        // codec to where the unit actually is.
        if (this.isControlledByLocalInstance()) {
            this.lerpSteps = 0;
            this.syncPacketPositionCodec(this.getX(), this.getY(), this.getZ());
        }
        if (this.lerpSteps > 0) {
            // Each step covers 1/lerpSteps of the remaining gap, so the unit arrives at the target
            // after the last step.
            this.lerpPositionAndRotationStep(
                    this.lerpSteps, this.lerpX, this.lerpY, this.lerpZ, this.lerpYRot, this.getXRot());
            this.lerpSteps--;
        }
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The requested step count is replaced by a fixed 10. Pitch is not stored, so the current
        // pitch is kept.
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpSteps = 10;
    }

    // ─── 소유·동맹 판정 ─────────────────────────────────────

    /** 설치자의 네이션. */
    @Nullable
    public Nation attackerNation() {
        return this.getServer() == null || this.placer == null
                ? null : NationService.data(this.getServer()).nationOf(this.placer);
    }

    protected boolean sameSide(Player player) {
        // With no placer, the placer themself, or no server, every player counts as the same side.
        if (this.placer == null || player.getUUID().equals(this.placer) || player.getServer() == null) {
            return true; // 설치자 없음, 본인, 또는 서버 없음
        }
        Nation ours = NationService.data(player.getServer()).nationOf(player.getUUID());
        // Otherwise both must have a nation, and it must be the same instance returned by the
        // service.
        return ours != null
                && ours == NationService.data(player.getServer()).nationOf(this.placer);
    }

    /** 거절 피드백 — 같은 플레이어에게 30틱 안에 반복 표시하지 않는다. */
    protected void notice(Player player, Component message) {
        // Only server players can get action-bar messages, so client-side calls do nothing.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        Integer last = this.noticed.get(player.getUUID());
        // Shown on a first notice, after 30 or more ticks, or when tickCount is below the stored
        // tick. For example, with a last notice at 100, tick 120 is suppressed and tick 130 is
        // shown.
        if (last == null || this.tickCount - last >= 30 || this.tickCount < last) {
            this.noticed.put(player.getUUID(), this.tickCount);
            serverPlayer.displayClientMessage(message, true);
        }
    }

    /** 확정 피드백 — 항상 표시하되 쿨다운 타임스탬프를 공유해 이어지는 notice 도배는 막는다. */
    protected void say(Player player, Component message) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Stamping the time makes a notice within the next 30 ticks stay silent.
        this.noticed.put(player.getUUID(), this.tickCount);
        serverPlayer.displayClientMessage(message, true);
    }

    // ─── 상호작용 ───────────────────────────────────────────

    @Override
    public boolean canBeCollidedWith() {
        // Other entities pass through the unit, but players can still pick and target it.
        return false;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    /**
     * 웅크린 채 빈손으로 우클릭하면 최대 체력인 같은 편 유닛을 아이템으로 회수한다. 그 밖엔 use로 넘긴다.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Packing needs sneaking, an empty hand for this interaction, and a unit with a pack item.
        if (player.isSecondaryUseActive() && this.packItem() != null && player.getItemInHand(hand).isEmpty()) {
            // 최대 체력이고 같은 편이어야만 회수된다.
            if (this.health() >= this.maxHealth() * 0.999f && this.sameSide(player)) {
                if (!this.level().isClientSide()) {
                    this.ejectPassengers();
                    ItemStack item = new ItemStack(this.packItem());
                    // When the inventory is full, the item drops at the unit instead.
                    if (!player.getInventory().add(item)) {
                        this.spawnAtLocation(item);
                    }
                    this.level().playSound(null, this.blockPosition(), SoundEvents.WOOD_BREAK,
                            SoundSource.BLOCKS, 1.0f, 0.8f);
                    this.discard();
                }
                return InteractionResult.sidedSuccess(this.level().isClientSide());
            }
            // Packing is refused when the unit is damaged or belongs to another side. That message
            // uses say, so it is always shown.
            if (!this.level().isClientSide()) {
                this.say(player, Component.translatable("trnightmare.nation.msg.siege_no_pack")
                        .withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        return this.use(player, hand);
    }

    /** 유닛별 우클릭 동작 — 기본은 통과. */
    protected InteractionResult use(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ─── 피해 ───────────────────────────────────────────────

    /** 피해 종류별 배율 — 폭발 2배, 화염 1.5배. */
    protected float damageScale(DamageSource source) {
        float scale = 1.0f;
        // The multipliers stack. For example, a fiery explosion scales by 3, so 10 damage removes
        // 30.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            scale *= 2.0f;
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            scale *= 1.5f;
        }
        return scale;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.isInvulnerableTo(source) || this.isRemoved()) {
            return false;
        }
        if (this.level().isClientSide()) {
            // The client does not change health; it gets the value through synced data.
            return true;
        }
        // 크리에이티브 플레이어의 직접 타격은 즉시 제거한다.
        if (source.getEntity() instanceof Player player
                && player.getAbilities().instabuild && source.isDirect()) {
            this.discard();
            return true;
        }
        // The synced value is clamped at 0, but the unclamped result decides destruction.
        float health = this.health() - amount * this.damageScale(source);
        this.entityData.set(HEALTH, Math.max(0.0f, health));
        this.entityData.set(HURT_TICK, (int) this.level().getGameTime());
        this.markHurt();
        this.gameEvent(GameEvent.ENTITY_DAMAGE, source.getEntity());
        this.level().playSound(null, this.blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                SoundSource.NEUTRAL, 0.8f, 1.3f);
        if (health <= 0.0f) {
            this.destroyed(source);
        }
        return true;
    }

    /** 파괴 시퀀스 — 하차, 파괴음, 드롭 유닛만 아이템을 남기고 소멸. */
    protected void destroyed(DamageSource source) {
        this.ejectPassengers();
        this.level().playSound(null, this.blockPosition(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.NEUTRAL, 1.2f, 0.7f);
        // Even when dropsItem is true, a unit without a pack item leaves nothing.
        if (this.dropsItem() && this.packItem() != null) {
            this.spawnAtLocation(new ItemStack(this.packItem()));
        }
        this.discard();
    }

    // ─── 픽 결과 ────────────────────────────────────────────

    @Override
    public ItemStack getPickResult() {
        return this.packItem() == null ? ItemStack.EMPTY : new ItemStack(this.packItem());
    }

    // ─── 저장 ───────────────────────────────────────────────

    /** 서브타입 추가 저장 데이터. */
    protected void readEngine(CompoundTag tag) {
    }

    protected void saveEngine(CompoundTag tag) {
    }

    @Override
    protected final void readAdditionalSaveData(CompoundTag tag) {
        // A missing Health tag falls back to full health, which replaces the constructor
        // placeholder.
        this.entityData.set(HEALTH, tag.contains("Health") ? tag.getFloat("Health") : maxHealth());
        this.placer = tag.hasUUID("Placer") ? tag.getUUID("Placer") : null;
        this.readEngine(tag);
    }

    @Override
    protected final void addAdditionalSaveData(CompoundTag tag) {
        // Saves the capped value, so the placeholder is never written.
        tag.putFloat("Health", this.health());
        if (this.placer != null) {
            tag.putUUID("Placer", this.placer);
        }
        // Subclass data is written into the same tag, so subclasses must not reuse the Health or
        // Placer keys.
        this.saveEngine(tag);
    }
}
