/*
 * Runs a single-seat siege engine that players drive or push into blocks, charging up and then
 * breaking the blocks in front of its head. On each tick, the side that controls its movement
 * applies gravity, driver input and drag. The server builds up charge while someone drives it
 * forward, or pushed it in the last ten ticks, and a solid block sits at the head. A full charge
 * calls NationSiege.siegeBreak on each target, using the nation of the driver, a recent pusher or
 * the placer. Health, charge and the last strike and hurt times are synced so clients can animate,
 * and only health and placer are saved.
 */
package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.NationWards;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 破城槌 —— 一台攻城器械,通过 {@link NationSiege#siegeBreak} 撞击方块。
 *
 * <ul>
 *   <li>头部顶住有碰撞体的方块、且有人在驱动时,它会蓄力,蓄满就砸一记;</li>
 *   <li>两种驱动方式:<b>骑着它开</b>({@link #getControllingPassenger})
 *       或<b>推着它走</b>({@link #push});</li>
 *   <li>攻方国籍依次取驾驶员、最近的推手、放置者。</li>
 * </ul>
 *
 * <p>血尽了它就散了,按配置掉落 {@link NationSiegeRegistry#BATTERING_RAM_ITEM};
 * 满血时放置者或与其同国的玩家可以空手潜行右键把它收回去。
 */
public class BatteringRamEntity extends Entity {
    /**
     * Current health, synced to clients. It starts at maxHealth(), never drops below zero when
     * stored by hurt, and is saved under "Health".
     */
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.FLOAT);
    /** 蓄力进度 0→1,满了砸一记、归零重来。 */
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.FLOAT);
    /** 上一记落下时的游戏刻(game time),供客户端做撞击动画。 */
    private static final EntityDataAccessor<Integer> HIT_TICK =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.INT);
    /** 上一次受伤的游戏刻(game time),摇晃用 —— 挨了打它会抖一下。 */
    private static final EntityDataAccessor<Integer> HURT_TICK =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.INT);

    /** 被推之后仍算作在用力的窗口 ticks。 */
    private static final int PUSH_MEMORY = 10;
    /** 提醒消息的最短发送间隔 ticks。 */
    private static final int NOTICE_TICKS = 40;
    /** 头部相对实体中心向前伸出的距离。 */
    public static final double HEAD_REACH = 1.55;

    /** 放置者:决定谁能收起它,也是攻方国籍的兜底。 */
    @Nullable private UUID placer;
    /** 上一个推它的人 —— 攻方国籍和提醒都会用到。 */
    @Nullable private UUID pusher;
    /**
     * Starts far in the past so a new ram fails the tickCount - pushedAt <= PUSH_MEMORY test and
     * is not treated as pushed.
     */
    private int pushedAt = -1000;
    /**
     * The -1000 start lets the very first notice go out at once.
     */
    private int noticedAt = -1000;

    // 客户端插值
    private int lerpSteps;
    /**
     * Target position and yaw from lerpTo, approached one step per tick while lerpSteps is above
     * zero.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;

    public BatteringRamEntity(EntityType<? extends BatteringRamEntity> type, Level level) {
        super(type, level);
        // Blocks cannot be placed into the space the ram occupies.
        this.blocksBuilding = true;
    }

    static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    public static float maxHealth() {
        // At least 1, so healthFraction never divides by zero and a new ram is never spawned dead.
        // A ramMaxHealth of 0 yields 1.
        return (float) Math.max(1, config().ramMaxHealth);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, maxHealth());
        builder.define(CHARGE, 0f);
        builder.define(HIT_TICK, -1000);
        builder.define(HURT_TICK, -1000);
    }

    public void setPlacer(@Nullable UUID placer) {
        this.placer = placer;
    }

    public float health() {
        return entityData.get(HEALTH);
    }

    public float healthFraction() {
        // Clamped because saved health can exceed a later, lower configured maximum. For example,
        // 150 stored against a maximum of 100 reports 1.0.
        return Mth.clamp(health() / maxHealth(), 0f, 1f);
    }

    public float charge() {
        return entityData.get(CHARGE);
    }

    public float hitAge(float partial) {
        // Ticks since the last strike, plus the partial tick, for animation. Game time is cut to
        // int to match the stored HIT_TICK, and the -1000 default gives a fresh ram a large age.
        return (int) level().getGameTime() - entityData.get(HIT_TICK) + partial;
    }

    public float hurtAge(float partial) {
        return (int) level().getGameTime() - entityData.get(HURT_TICK) + partial;
    }

    /** 车头朝向(水平单位向量)。 */
    public Vec3 forward() {
        float rad = getYRot() * Mth.DEG_TO_RAD;
        // Uses Minecraft yaw, where 0 faces +Z. A yaw of 90 gives roughly (-1, 0, 0).
        return new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
    }

    // ==================== 移动 ====================

    @Override
    public void tick() {
        super.tick();
        tickLerp();

        // Only the side that owns the movement simulates it. The other side follows synced
        // positions through tickLerp.
        if (isControlledByLocalInstance()) {
            // 由本端掌控时自行推进重力、驾驶与位移。
            if (!isNoGravity()) {
                // Gravity of 0.04 per tick is added before drive, which keeps the current vertical
                // speed when it replaces horizontal speed.
                setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
            }
            LivingEntity driver = getControllingPassenger();
            if (driver != null) {
                drive(driver);
            }
            move(MoverType.SELF, getDeltaMovement());
            // 阻力:着地时大得多。
            double drag = onGround() ? 0.55 : 0.95;
            // Horizontal speed of 0.2 on the ground falls to about 0.11 after one tick and below
            // 0.01 after six, so the ram halts soon after input stops. Vertical speed keeps 98%
            // either way.
            setDeltaMovement(getDeltaMovement().multiply(drag, 0.98, drag));
        }

        if (level() instanceof ServerLevel server) {
            // Runs every server tick, whether the server or a driving client moves the ram.
            serverTick(server);
        }
    }

    /** 驾驶:左右方向键转向,前后方向键给速度(后退为半速)。 */
    private void drive(LivingEntity driver) {
        NightmareExtraSkillConfig.Nation cfg = config();
        float strafe = driver.xxa;
        float forward = driver.zza;
        if (Math.abs(strafe) > 0.01f) {
            // Turns a fixed ramTurnDegrees per tick whatever the key strength. Positive strafe
            // lowers the yaw.
            setYRot(getYRot() - Math.signum(strafe) * (float) cfg.ramTurnDegrees);
        }
        Vec3 v = getDeltaMovement();
        if (Math.abs(forward) > 0.01f) {
            Vec3 dir = forward();
            // Reverse is half speed. With ramSpeed 0.2, forward sets 0.2 and backward sets -0.1
            // along the heading, and a negative ramSpeed counts as 0.
            double speed = Math.max(0, cfg.ramSpeed) * (forward > 0 ? 1.0 : -0.5);
            setDeltaMovement(dir.x * speed, v.y, dir.z * speed);
        }
    }

    /** 客户端插值:平滑地跟上同步下来的位置。 */
    private void tickLerp() {
        if (isControlledByLocalInstance()) {
            // Drops any pending interpolation and rebases the packet position codec on the real
            // position, so later position packets encode from there.
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, getXRot());
            lerpSteps--;
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        // Always interpolates over 10 ticks, whatever steps was requested. xRot is not stored
        // because the ram only yaws.
        this.lerpSteps = 10;
    }

    // ==================== 拆家(服务器):头顶住有碰撞体的方块才干活 ====================

    private void serverTick(ServerLevel level) {
        NightmareExtraSkillConfig.Nation cfg = config();
        LivingEntity driver = getControllingPassenger();
        // A push in the last PUSH_MEMORY (10) ticks still counts, so short gaps between push
        // contacts don't drain the charge.
        boolean pushing = tickCount - pushedAt <= PUSH_MEMORY; // 才放手的余劲也算在使劲
        // Only forward input above 0.1 rams. Reversing or standing still does not.
        boolean area = driver != null && driver.zza > 0.1f;
        boolean ramming = area || pushing; // 有人往前开或刚推过
        List<BlockPos> targets = targets(level); // 头部顶住的方块
        float charge = charge();

        if (ramming && !targets.isEmpty()) {
            // With ramHitIntervalTicks 20, charge rises by 0.05 per ramming tick, giving about one
            // strike per second. Values below 1 count as 1, which means a strike every tick.
            charge += 1.0f / Math.max(1, cfg.ramHitIntervalTicks);
        } else {
            // Idle decay of 0.05 per tick empties a half-full charge in 10 ticks.
            charge = Math.max(0, charge - 0.05f); // 歇了:蓄力慢慢回落
        }

        // Charge only rises when targets were found and is reset in the same tick it reaches 1, so
        // targets is normally non-empty here.
        if (charge >= 1f) {
            charge = 0f;
            strike(level, targets);
        }
        // Compared with the synced value so an unchanged charge, such as idling at 0, sends no
        // update.
        if (Math.abs(charge - charge()) > 1e-4f) {
            entityData.set(CHARGE, charge); // 有变化才同步
        }
    }

    /** 头部顶住的方块 —— 低、高两个高度各找一处。 */
    private List<BlockPos> targets(ServerLevel level) {
        // Returns at most two positions, low then high. A block hit at both heights is listed
        // once.
        List<BlockPos> out = new ArrayList<>();
        Vec3 forward = forward();
        // The mouth is HEAD_REACH (1.55) blocks ahead of the centre along the heading. Heights are
        // measured from the ram's feet.
        Vec3 mouth = position().add(forward.scale(HEAD_REACH));
        // 没有碰撞体的方块(地毯、花草)不算顶住;每个高度往前试两处,先碰到的就是这一处。
        for (double h : new double[]{0.4, 1.2}) {
            for (double reach : new double[]{0.0, 0.5}) {
                BlockPos at = BlockPos.containing(
                        mouth.x + forward.x * reach, getY() + h, mouth.z + forward.z * reach);
                BlockState state = level.getBlockState(at);
                if (state.isAir() || state.getCollisionShape(level, at).isEmpty()) continue;
                if (!out.contains(at)) out.add(at);
                break;
            }
        }
        return out;
    }

    /** 砸一记:对每个顶住的方块走 {@link NationSiege#siegeBreak}。 */
    private void strike(ServerLevel level, List<BlockPos> targets) {
        // Resolved once per strike, so every target uses the same nation, which may be null.
        Nation attacker = attackerNation();
        // A negative ramForce is treated as 0.
        float impact = (float) Math.max(0, config().ramForce);
        boolean landed = false;
        boolean dome = false;
        boolean broke = false;
        for (BlockPos at : targets) {
            NationSiege.Result result = NationSiege.siegeBreak(level, at, attacker, impact);
            // landed is set if any target reported a landed hit, and broke if any target came back
            // BROKEN.
            landed |= result.landed();
            broke |= result == NationSiege.Result.BROKEN;
            if (result == NationSiege.Result.ABSORBED) {
                dome = true;
                break; // 被吸收了,其余的不再砸
            }
        }
        entityData.set(HIT_TICK, (int) level().getGameTime());
        // The sound plays at the first target, or at the ram itself when there are none.
        BlockPos at = targets.isEmpty() ? blockPosition() : targets.get(0);
        level.playSound(null, at, broke ? SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR
                : SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.BLOCKS, 1.4f, 0.6f);
        // Notifies only when nothing landed or a dome absorbed the hit. When both apply, the dome
        // message and colour win.
        if (!landed || dome) {
            notice(Component.translatable(dome ? "trnightmare.nation.msg.ram_dome"
                    : "trnightmare.nation.msg.ram_no_effect")
                    .withStyle(dome ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        }
    }

    /** 节流发提醒 —— 驾驶员和推手各听一份。 */
    private void notice(Component message) {
        // One notice per NOTICE_TICKS (40) ticks for both recipients together. A suppressed
        // message is dropped, not queued.
        if (tickCount - noticedAt < NOTICE_TICKS) return;
        noticedAt = tickCount;
        if (getControllingPassenger() instanceof ServerPlayer driver) {
            // The true flag shows the text on the action bar instead of in chat.
            driver.displayClientMessage(message, true);
        }
        if (pusher != null && getServer() != null) {
            ServerPlayer push = getServer().getPlayerList().getPlayer(pusher);
            // Skips the pusher when they are also the driver, so no one gets the message twice.
            if (push != null && push != getControllingPassenger()) {
                push.displayClientMessage(message, true);
            }
        }
    }

    /** 攻方国籍:驾驶员优先,最近的推手次之,放置者兜底。 */
    @Nullable
    public Nation attackerNation() {
        // Returns null on the client, where getServer() is null.
        if (getServer() == null) return null;
        // A driver with no nation falls through to the pusher and then the placer instead of
        // ending the lookup.
        if (getControllingPassenger() instanceof Player driver) {
            Nation nation = NationService.data(getServer()).nationOf(driver.getUUID());
            if (nation != null) return nation;
        }
        // A pusher counts for NOTICE_TICKS (40) ticks, longer than the 10-tick PUSH_MEMORY that
        // keeps charge building.
        if (pusher != null && tickCount - pushedAt <= NOTICE_TICKS) {
            Nation nation = NationService.data(getServer()).nationOf(pusher);
            if (nation != null) return nation;
        }
        return placer == null ? null : NationService.data(getServer()).nationOf(placer);
    }

    @Override
    public void push(Entity entity) {
        // 被玩家推时记下推手(提醒与攻方国籍都要用到)。
        if (entity.isPassengerOfSameVehicle(this) || hasPassenger(entity) || entity.noPhysics) return;
        // Only players are recorded. Other entities still shove the ram below but never set its
        // nation or get notices.
        if (entity instanceof Player player) {
            pusher = player.getUUID();
            pushedAt = tickCount;
        }
        double dx = getX() - entity.getX();
        double dz = getZ() - entity.getZ();
        // The larger axis offset serves as the distance. For dx 0.3 and dz 0.1, d is 0.3 and its
        // root about 0.548. Since 1/d exceeds 1, strength is 0.05 × ramPushFactor, and x gets
        // 0.3/0.548 of that.
        double d = Mth.absMax(dx, dz);
        // Entities at almost the same spot don't push, which avoids dividing by a near-zero
        // distance.
        if (d < 0.01) return;
        d = Math.sqrt(d);
        double str = Math.min(1.0, 1.0 / d) * 0.05 * Math.max(0, config().ramPushFactor);
        push(dx / d * str, 0, dz / d * str);
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    /** 不当作碰撞体,推它是主动的。 */
    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Stays targetable for hits and interaction until it is removed.
        return !isRemoved();
    }

    // ==================== 骑乘 ====================

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Single seat: a second rider is refused.
        return getPassengers().isEmpty();
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        // Only a player in the first seat steers. Other passengers never drive or decide the
        // attacker nation.
        return getFirstPassenger() instanceof Player player ? player : null;
    }

    /**
     * The offset is rotated by the negated yaw in radians so the seat turns with the body.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // 座位在车身后部(-Z朝后),不挡头部。
        return new Vec3(0, 0.55, -1.15).yRot(-this.getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, InteractionHand hand) {
        // 潜行右键 = 收起:满血时,放置者或与其同国的玩家空手收回去。
        if (player.isSecondaryUseActive()) {
            // Needs an empty hand and pack-up permission. Otherwise sneak-use returns PASS and
            // does not mount.
            if (player.getItemInHand(hand).isEmpty() && mayPackUp(player)) {
                if (!level().isClientSide()) {
                    // Riders are ejected first so none are left on a removed entity.
                    ejectPassengers();
                    ItemStack stack = new ItemStack(NationSiegeRegistry.BATTERING_RAM_ITEM.get());
                    // If the inventory is full, the item drops at the ram instead.
                    if (!player.getInventory().add(stack)) {
                        spawnAtLocation(stack);
                    }
                    discard();
                }
                // The client reports SUCCESS and the server reports CONSUME.
                return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide());
            }
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (!level().isClientSide()) {
            // Mounting happens only on the server. The client reports SUCCESS without checking.
            return player.startRiding(this) ? net.minecraft.world.InteractionResult.CONSUME
                    : net.minecraft.world.InteractionResult.PASS;
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /**
     * 收起许可:必须满血;有放置者时,只有放置者本人或与其同国的玩家可以收起。
     */
    private boolean mayPackUp(Player player) {
        // Allows 0.1% slack for float rounding, so any real damage blocks pack-up.
        if (health() < maxHealth() * 0.999f) return false;
        // With no placer, for the placer themselves, or when no server is reachable, a full-health
        // ram may be packed up by this player.
        if (placer != null && !player.getUUID().equals(placer) && player.getServer() != null) {
            Nation own = NationService.data(player.getServer()).nationOf(player.getUUID());
            // Nations are compared by identity. A player with no nation is refused even if the
            // placer has none either.
            return own != null && own == NationService.data(player.getServer()).nationOf(placer);
        }
        return true;
    }

    // ==================== 伤害 ====================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isRemoved()) return false;
        // On the client it reports the hit but changes nothing. Health and removal happen on the
        // server only.
        if (level().isClientSide()) return true;

        // Only a direct hit from a creative player removes it at once. Indirect sources, such as
        // their projectiles, take the normal damage path.
        if (source.getEntity() instanceof Player player && player.getAbilities().instabuild
                && source.isDirect()) {
            discard(); // 创造秒拆,不掉落
            return true;
        }

        float force = amount;
        // Multipliers stack: a source tagged as both explosion and fire deals triple, so 10 damage
        // removes 30 health.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) force *= 2.0f;
        if (source.is(DamageTypeTags.IS_FIRE)) force *= 1.5f;
        float health = health() - force;
        // Stored health never goes below 0, but the unclamped value decides destruction below.
        entityData.set(HEALTH, Math.max(0f, health));
        entityData.set(HURT_TICK, (int) level().getGameTime());
        markHurt();
        gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_DAMAGE, source.getEntity());
        level().playSound(null, blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                SoundSource.NEUTRAL, 0.8f, 1.3f);

        if (health <= 0f) {
            ejectPassengers();
            level().playSound(null, blockPosition(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                    SoundSource.NEUTRAL, 1.2f, 0.7f);
            // Destruction drops the item only when ramDropsItem is set, unlike pack-up, which
            // always returns it.
            if (config().ramDropsItem) {
                spawnAtLocation(new ItemStack(NationSiegeRegistry.BATTERING_RAM_ITEM.get()));
            }
            discard();
        }
        return true;
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(NationSiegeRegistry.BATTERING_RAM_ITEM.get());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Health is restored only if it was saved. Otherwise the defined maximum stays, and
        // charge, pusher and hit times start fresh.
        if (tag.contains("Health")) entityData.set(HEALTH, tag.getFloat("Health"));
        placer = tag.hasUUID("Placer") ? tag.getUUID("Placer") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health());
        if (placer != null) tag.putUUID("Placer", placer);
    }
}
