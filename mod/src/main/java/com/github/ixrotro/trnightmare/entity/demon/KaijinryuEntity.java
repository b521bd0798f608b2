/*
 * Runs a summoned fire-dragon head through three phases, all timed by the synced game-time stamps
 * BORN and BLAST. summon places it at a perch over its owner, and each server tick tickServer
 * first glides it toward that perch while it roars, then dives along its heading. During the dive
 * it bends toward the hint target, speeds up and burns anything on its path. On contact, a wall
 * hit or an over-long dive, blast fixes it at the impact point, hurts nearby hostiles and may
 * break terrain. It then lingers as a client-visible effect until the server discards it.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArts;
import com.github.ixrotro.trnightmare.config.ability.magic.HellfireArtsConfig;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * カイジンリューを一体の頭竜として表現する投射体。
 *
 * <p><b>登場:</b> 呼び出すとまず術者の頭上・前方の追従地点へ飛来し、{@link #RISE_TICKS} の間そこで咆哮する。
 *
 * <p><b>突進:</b> その後、ヒント対象(あれば)へ向きを少しずつ寄せながら徐々に加速して直進し、経路上の敵へ
 * 定期的に範囲ダメージと着火を与える。
 *
 * <p><b>着弾:</b> 対象への接触・壁への衝突・最大突進 tick 超過のいずれかで爆発し、
 * {@link HellfireArtsConfig#kaijinryuRadius} 内の敵へ距離減衰ダメージ・ノックバック・着火を与える。
 * {@link HellfireArtsConfig#kaijinryuBlast} が正でスキル grief が許可されていれば地形も破壊する。
 */
public class KaijinryuEntity extends Projectile {

    /** 登場(接近+咆哮)の tick 数 ≈ 2.2s。 */
    public static final int RISE_TICKS = 44;
    /** 爆発後の残留 tick。 */
    public static final int BLAST_TICKS = 70;

    /**
     * Cap on the dive counter; once dive passes it, the head detonates wherever it is.
     */
    private static final int MAX_DIVE = 160;

    /**
     * Game time at summon, synced so clients can compute age for rendering.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(KaijinryuEntity.class, EntityDataSerializers.INT);
    /**
     * Game time of the blast; the default of -100000 acts as a "not landed" marker that landed()
     * compares against.
     */
    private static final EntityDataAccessor<Integer> BLAST =
            SynchedEntityData.defineId(KaijinryuEntity.class, EntityDataSerializers.INT);
    /** ヒント対象のエンティティ ID(なければ -1)。毎 tick 再解決して追尾する。 */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(KaijinryuEntity.class, EntityDataSerializers.INT);
    /** 威力係数(0..1)。 */
    private static final EntityDataAccessor<Float> POWER =
            SynchedEntityData.defineId(KaijinryuEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Only decides whether blast may break terrain and feeds skillBlast and the grief event; when
     * null the terrain explosion never happens.
     */
    @Nullable
    private ManasSkillInstance skill;
    /**
     * Peak blast damage, set by summon on the server only; it is neither synced nor saved.
     */
    private float damage;
    /**
     * Server-side count of dive ticks, driving acceleration, the path-damage interval and the
     * MAX_DIVE limit.
     */
    private int dive;

    /**
     * Gravity and physics are off because tick moves the entity itself with setPos, and walls are
     * found by the ray clip in tickServer.
     */
    public KaijinryuEntity(EntityType<? extends KaijinryuEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    /**
     * カイジンリューを術者の追従地点に召喚する。以降の登場・突進は龍自身の tick に任せる。
     *
     * @param form   召喚者(術者)。
     * @param target 突進時に向きを寄せる対象(ヒント)。null なら術者の視線方向へ飛ぶ。
     * @param damage 着弾時の最大ダメージ。
     * @param power  威力係数(0..1 に丸められる)。
     * @param skill  術者のスキル(爆発の grief 権限を {@link com.github.ixrotro.trnightmare.ability.magic.demon.DemonArts#skillBlast} が継承)。
     */
    public static void summon(LivingEntity form, @Nullable LivingEntity target, float damage, float power, @Nullable ManasSkillInstance skill) {
        KaijinryuEntity dragon = new KaijinryuEntity(DemonEntityRegistration.KAIJINRYU.get(), form.level());
        dragon.setOwner(form);
        dragon.skill = skill;
        dragon.damage = damage;
        dragon.entityData.set(BORN, (int) form.level().getGameTime());
        dragon.entityData.set(TARGET, target != null ? target.getId() : -1);
        dragon.entityData.set(POWER, Mth.clamp(power, 0f, 1f));
        Vec3 perch = dragon.perch(form);
        // setPos takes the feet position while perch returns a center point, so half the box
        // height is subtracted.
        dragon.setPos(perch.x, perch.y - dragon.getBbHeight() * 0.5, perch.z);
        // Facing is set before spawning so the first rendered frame already points along the aim.
        dragon.snap(dragon.aim(form, target));
        form.level().addFreshEntity(dragon);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        builder.define(BLAST, -100000);
        builder.define(TARGET, -1);
        builder.define(POWER, 0f);
    }

    /**
     * Example: born at 1000, current game time 1010, partial 0.5 gives 10.5.
     */
    public float age(float partial) { return level().getGameTime() - entityData.get(BORN) + partial; }

    public boolean landed() { return entityData.get(BLAST) > -100000; }

    /**
     * Before landing, BLAST is still -100000, so this returns a very large value; tick only calls
     * it after landed() is true.
     */
    public float sinceBlast(float partial) { return level().getGameTime() - entityData.get(BLAST) + partial; }

    public float power() { return entityData.get(POWER); }

    /** 頭サイズの代理(={@link HellfireArtsConfig#kaijinryuSize})。 */
    public double size() { return HellfireArtsConfig.get().kaijinryuSize; }

    /** 進行方向の単位ベクトル。 */
    public Vec3 heading() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    /** 体積中心(BB の半分の高さ)。方向算出・当たり判定の基準。 */
    public Vec3 center() { return position().add(0, getBbHeight() * 0.5, 0); }

    /** 術者の頭上・前方へずらした定位場所(追従地点)。{@link #center} 基準。 */
    private Vec3 perch(LivingEntity form) {
        Vec3 f = form.getLookAngle();
        Vec3 flat = new Vec3(f.x, 0, f.z);
        // Looking straight up or down leaves an almost-zero flat vector, so +Z is used instead of
        // normalizing it.
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // Example: with size 4 the perch is 7.4 above the eyes and 0.8 ahead horizontally.
        return form.getEyePosition().add(0, size() * 1.1 + 3.0, 0).add(flat.scale(size() * 0.2));
    }

    /**
     * 飛行方向: 対象(ヒント)があれば頭から対象中心へ、無ければ術者視線(下向き成分を最低 -0.25 に抑える)。
     */
    private Vec3 aim(LivingEntity form, @Nullable LivingEntity target) {
        if (target != null) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(center());
            // A target sitting on the head's center gives no usable direction, so the owner's look
            // is used instead.
            if (to.lengthSqr() > 1e-4) return to.normalize();
        }
        Vec3 f = form.getLookAngle();
        // Math.min keeps the y part at -0.25 or lower; looking upward with y = 0.5 still yields a
        // downward dive.
        return new Vec3(f.x, Math.min(f.y, -0.25), f.z).normalize();
    }

    /** 即座に上記方向へ向ける(接近前のスナップ)。 */
    private void snap(Vec3 dir) {
        if (dir.lengthSqr() < 1e-6) return;
        Vec3 d = dir.normalize();
        // Minecraft yaw 0 faces +Z and pitch is positive downward, hence the negations; (0,0,1)
        // gives yaw 0 and (-1,0,0) gives yaw 90. heading() turns these angles back into a vector.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
        setYRot(yaw);
        setXRot(pitch);
        // Matching the previous rotation to the new one stops clients from interpolating a sweep
        // from the old facing.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** 上記方向へ現在向きから滑らかに(最大 12°/tick)回頭する(追尾の角度上限)。 */
    private void face(Vec3 dir) {
        if (dir.lengthSqr() < 1e-6) return;
        Vec3 d = dir.normalize();
        float targetYaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float targetPitch = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
        // Previous angles are stored before turning so renderers can interpolate this tick's turn.
        yRotO = getYRot();
        xRotO = getXRot();
        // Yaw uses approachDegrees so it turns the short way across ±180; pitch stays within ±90,
        // so a plain approach is enough.
        setYRot(Mth.approachDegrees(getYRot(), targetYaw, 12f));
        setXRot(Mth.approach(getXRot(), targetPitch, 12f));
    }

    @Nullable
    private LivingEntity target(ServerLevel level) {
        // The id is resolved again each tick, so a target that has died, unloaded or was never
        // given (-1) yields null and the dive goes straight.
        Entity e = entityData.get(TARGET) >= 0 ? level.getEntity(entityData.get(TARGET)) : null;
        return e instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        // After landing the entity stays still for BLAST_TICKS so clients can draw the blast; only
        // the server discards it.
        if (landed()) {
            setDeltaMovement(Vec3.ZERO);
            if (!level().isClientSide && sinceBlast(0) > BLAST_TICKS) discard();
            return;
        }
        // Clients skip the server logic and only apply the movement they already hold.
        if (level() instanceof ServerLevel level) tickServer(level);
        // Checked again because tickServer may have just called blast, which already placed the
        // entity at the impact point.
        if (!landed()) {
            Vec3 v = getDeltaMovement();
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        }
    }

    private void tickServer(ServerLevel level) {
        HellfireArtsConfig cfg = HellfireArtsConfig.get();
        LivingEntity form = getOwner() instanceof LivingEntity l ? l : null;
        LivingEntity target = target(level);
        // Truncated to whole ticks so the exact comparisons with RISE_TICKS and RISE_TICKS / 2 can
        // match.
        int age = (int) age(0);

        if (age < RISE_TICKS) {
            // 追従地点(術者頭上・前方)へ向かって飛来し、その場で咆哮。術者が居なければ消える。
            if (form == null || !form.isAlive()) {
                discard();
                return;
            }
            Vec3 spot = perch(form);
            Vec3 cur = center();
            // Each tick covers a quarter of the remaining gap, so it eases in: 8 blocks away moves
            // 2, then 1.5, and so on, and it keeps tracking a moving owner.
            Vec3 step = spot.subtract(cur).scale(0.25);
            setDeltaMovement(step);
            face(aim(form, target));
            if (age == 1) level.playSound(null, cur.x, cur.y, cur.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 3.0f, 0.35f);
            if (age == RISE_TICKS / 2) level.playSound(null, cur.x, cur.y, cur.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 4.0f, 0.6f);
            return;
        }
        if (age == RISE_TICKS) {
            // 発射。突進開始の咆哮。
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 4.0f, 0.5f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 4.0f, 0.45f);
        }

        // ヒント対象へ毎 tick 向きを少しずつ寄せながら直進する。
        Vec3 dir = heading();
        if (target != null) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(center());
            // Blends 18% toward the target each tick; face then caps the visible turn at 12° per
            // tick, and the next heading starts from that capped facing.
            if (to.lengthSqr() > 1e-4) dir = dir.lerp(to.normalize(), 0.18).normalize();
        }
        // Example: dive 0 gives 0.35 blocks per tick and dive 10 gives 0.95, never more than
        // kaijinryuSpeed.
        double speed = Math.min(cfg.kaijinryuSpeed, 0.35 + dive * 0.06); // 発射後に徐々に加速
        Vec3 v = dir.scale(speed);
        setDeltaMovement(v);
        face(v);

        Vec3 from = center();
        Vec3 to = from.add(v);
        double reach = size() * 0.35; // 頭スケールの当たり判定半径
        // Contact means the head's center lies inside the target's box grown by reach.
        if (target != null && target.getBoundingBox().inflate(reach).contains(from)) {
            blast(level, target.getBoundingBox().getCenter());
            return;
        }
        // The ray runs half a reach past this tick's step so the head detonates before it sinks
        // into a block; fluids are ignored.
        BlockHitResult wall = level.clip(new ClipContext(from, to.add(v.normalize().scale(reach * 0.5)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (wall.getType() == HitResult.Type.BLOCK) {
            blast(level, wall.getLocation());
            return;
        }
        // 路上の範囲ダメージ(10 tick ごと)。
        if (dive % 10 == 0) {
            // dive is 0 on the first dive tick, so the first burn happens at once and then every
            // 10 ticks, each for half of kaijinryuPathDamage.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, from).inflate(reach),
                    e2 -> DemonArts.hostile(form, e2))) {
                // Clearing hurt immunity lets the hit land even if the entity was just damaged by
                // something else.
                e.invulnerableTime = 0;
                e.hurt(fire(level), (float) (cfg.kaijinryuPathDamage * 0.5));
                e.igniteForSeconds(8f);
            }
        }
        // Pre-increment: the check fails through dive 160 and detonates on the tick dive becomes
        // 161.
        if (++dive > MAX_DIVE) blast(level, from); // 最大突進 tick を超えたら現在地で起爆
    }

    /**
     * With an owner, the indirect source credits the owner, with this entity as the direct cause.
     */
    private net.minecraft.world.damagesource.DamageSource fire(ServerLevel level) {
        net.minecraft.world.entity.Entity owner = getOwner();
        return owner != null
                ? io.github.manasmods.tensura.damage.TensuraDamageTypes.getIndirectEntityDamageSource(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.FIRE_ELEMENTAL, this, owner)
                : io.github.manasmods.tensura.damage.TensuraDamageTypes.getDamageSource(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.FIRE_ELEMENTAL);
    }

    /**
     * 着弾: 着弾地点の半径内の敵へ距離減衰(中心で最大、縁で 4 割)のダメージ・ノックバック・着火を与え、
     * 条件を満たせば地形を破壊する爆発を起こす。
     */
    private void blast(ServerLevel level, Vec3 at) {
        HellfireArtsConfig cfg = HellfireArtsConfig.get();
        LivingEntity form = getOwner() instanceof LivingEntity l ? l : null;
        // Setting BLAST first makes landed() true, so the rest of tick skips moving the entity.
        entityData.set(BLAST, (int) level.getGameTime());
        setDeltaMovement(Vec3.ZERO);
        setPos(at.x, at.y - getBbHeight() * 0.5, at.z);
        // The radius is never below 2, so a zero or negative config value still hurts adjacent
        // foes.
        double radius = Math.max(2.0, cfg.kaijinryuRadius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                e2 -> DemonArts.hostile(form, e2))) {
            double dist = e.getBoundingBox().getCenter().distanceTo(at);
            // The query box is a cube; this trims its corners to a sphere widened by half the
            // entity's width.
            if (dist > radius + e.getBbWidth() * 0.5) continue;
            e.invulnerableTime = 0;
            // Damage falls linearly to 40% at the rim; with radius 6 and distance 3 it is 1 - 0.6
            // × 0.5 = 0.7 of damage, and beyond the radius it stays at 0.4.
            if (e.hurt(fire(level), (float) (damage * (1.0 - 0.6 * Math.min(1.0, dist / radius))))) {
                Vec3 away = e.position().subtract(at);
                // An entity standing exactly at the impact point is pushed straight up instead of
                // along a zero vector.
                away = away.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : away.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(away.scale(1.8)).add(0, 0.8, 0));
                // Marks the changed velocity so it is sent to the client.
                e.hurtMarked = true;
            }
            // Burning is applied whether or not the hurt call succeeded.
            e.igniteForSeconds(15f);
        }
        // 地形破壊を伴う爆発。術者のスキルの grief 設定を継承する。
        if (cfg.kaijinryuBlast > 0 && skill != null && io.github.manasmods.tensura.world.TensuraGameRules.canSkillGrief(level)) {
            level.explode(this, null, DemonArts.skillBlast(skill, form, false), at.x, at.y, at.z,
                    (float) cfg.kaijinryuBlast, true, Level.ExplosionInteraction.TNT);
            // grief 後処理イベントを通知する。
            com.github.ixrotro.trnightmare.event.TensuraEventCompat.fireSkillGriefPost(skill, level, form, net.minecraft.core.BlockPos.containing(at));
        } else {
            // 爆発を起こさない場合でも爆発音だけは鳴らす。
            level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 6.0f, 0.4f);
        }
        // 着弾時の咆哮。
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 5.0f, 0.4f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 4.0f, 0.3f);
    }

    /**
     * Rendered out to 256 blocks, compared as a squared distance.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 256.0 * 256.0; }

    /**
     * Turning off the base projectile's entity hits means every hit comes from tickServer and
     * blast.
     */
    @Override
    protected boolean canHitEntity(@NotNull Entity target) { return false; }

    /**
     * skill, damage and dive are not saved, so a reloaded head would be incomplete and is removed
     * instead.
     */
    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) { discard(); }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) { /* エフェメラル */ }
}
