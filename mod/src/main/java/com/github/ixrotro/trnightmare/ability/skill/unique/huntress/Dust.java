/*
 * Defines nine ammunition elements, each with a particle color, a damage type and a recoil factor,
 * plus the extra effect each one applies on a hit. Callers can pick an element by its position
 * with byIndex and get the element count with count. They can build a damage source credited to
 * the shooter, ask how many targets a shot pierces, and call onHit for the element's extra effect.
 * The damage value passed to onHit is used only by the LIGHTNING chain.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.huntress;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>ハントレスの9つの弾種。</b> 属性ごとに色・ダメージの種類・命中時の効果を持つ：
 *
 * <ul>
 *   <li>火：着弾対象を発火。</li>
 *   <li>氷：冷気と鈍足。</li>
 *   <li>雷：近くの敵へ最大2体まで連鎖。</li>
 *   <li>重力：上方向へ打ち上げる。</li>
 *   <li>風：視線の水平方向へ吹き飛ばす。</li>
 *   <li>地：脆弱を付与。</li>
 *   <li>水：鎮火し鈍足と弱体化。</li>
 *   <li>空間：貫通。</li>
 *   <li>聖：聖属性ダメージのみ。</li>
 * </ul>
 */
public enum Dust {
    /** 発火。 */
    FIRE(0xFF7A2A, TensuraDamageTypes.FIRE_ELEMENTAL, 1.0),
    /** 冷気＋鈍足。 */
    ICE(0x8EE6FF, TensuraDamageTypes.ICE_ELEMENTAL, 1.0),
    /** 近くの敵へ連鎖。 */
    LIGHTNING(0xFFE86A, TensuraDamageTypes.LIGHTNING_ELEMENTAL, 1.0),
    /** 打ち上げ。 */
    GRAVITY(0xB06AFF, TensuraDamageTypes.GRAVITY_ELEMENTAL, 1.6),
    /** 吹き飛ばし。 */
    WIND(0x9CFFB8, TensuraDamageTypes.WIND_ELEMENTAL, 1.0),
    /** 脆弱。 */
    EARTH(0xC89A5A, TensuraDamageTypes.EARTH_ELEMENTAL, 1.0),
    /** 鎮火＋鈍足＋弱体化。 */
    WATER(0x4A9CFF, TensuraDamageTypes.WATER_ELEMENTAL, 1.0),
    /** 貫通。 */
    SPACE(0x6A4AD8, TensuraDamageTypes.SPACE_ELEMENTAL, 1.0),
    /** 聖属性ダメージのみ。 */
    HOLY(0xFFF6C8, TensuraDamageTypes.HOLY_DAMAGE, 1.0),
    ;

    /**
     * values() returns a new array on every call, so it is cached once; its order is the
     * declaration order, so reordering the constants changes what each index in byIndex means.
     */
    private static final Dust[] VALUES = values();

    /** パーティクル色。 */
    public final int color;
    /** 与えるダメージの種類。 */
    public final ResourceKey<DamageType> damageType;
    /**
     * Per-element factor: 1.6 for GRAVITY and 1.0 for all others; nothing inside this enum reads
     * it.
     */
    public final double recoil;

    Dust(int color, ResourceKey<DamageType> damageType, double recoil) {
        this.color = color;
        this.damageType = damageType;
        this.recoil = recoil;
    }

    /** 小文字の識別子。 */
    public String id() {
        // Example: GRAVITY becomes "gravity"; Locale.ROOT keeps the lowercasing the same whatever
        // the machine's language setting.
        return name().toLowerCase(Locale.ROOT);
    }

    /** 番号から弾種を引く。範囲外はFIRE。 */
    public static Dust byIndex(int index) {
        // Example: byIndex(3) returns GRAVITY, while byIndex(9) or byIndex(-1) falls back to FIRE.
        return index >= 0 && index < VALUES.length ? VALUES[index] : FIRE;
    }

    /** 弾種の数。 */
    public static int count() {
        return VALUES.length;
    }

    /** 貫通数。空間のみ3、他は1。 */
    public int pierce() {
        // SPACE has no case of its own in onHit, so this count is what sets it apart.
        return this == SPACE ? 3 : 1;
    }

    /** 射手を加害者とするダメージ元。 */
    public DamageSource source(ServerLevel level, Player shooter) {
        // The damage is credited to the shooter as the attacker.
        return TensuraDamageTypes.getEntityDamageSource(level, damageType, shooter);
    }

    /** 命中時の追加効果。 */
    public void onHit(ServerLevel level, Player shooter, LivingEntity target, Vec3 look, float damage) {
        switch (this) {
            case FIRE -> target.igniteForSeconds(5.0f);

            case ICE -> {
                // Both effects last 80 ticks at amplifier 1 (level II), are not ambient, and show
                // particles and an icon; the shooter is recorded as their source.
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.CHILL), 80, 1, false, true, true), shooter);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1, false, true, true), shooter);
            }

            case LIGHTNING -> {
                // new AABB on a block position covers that single block, so inflating it by 4
                // searches a 9x9x9 box; the target, the shooter and the shooter's allies are
                // excluded.
                int left = 2;
                for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(target.blockPosition()).inflate(4.0),
                        e -> e.isAlive() && e != target && e != shooter && !shooter.isAlliedTo(e))) {
                    // The first two entities pass and the third ends the loop, so at most two are
                    // hit; which two depends on the order of the returned list.
                    if (left-- <= 0) {
                        break;
                    }
                    // 雷は近くの敵へ分岐する(連鎖は本体の半分のダメージ)
                    other.invulnerableTime = 0;
                    other.hurt(source(level, shooter), damage * 0.5f);
                }
            }

            case GRAVITY -> {
                // Adds 0.9 upward to the target's current motion instead of replacing it.
                target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.9, 0.0));
                // hurtMarked makes the server send the changed velocity to clients.
                target.hurtMarked = true;
            }

            case WIND -> {
                // 視線の水平方向へ吹き飛ばし、少し浮かせる
                target.setDeltaMovement(target.getDeltaMovement().add(look.x * 1.6, 0.35, look.z * 1.6));
                target.hurtMarked = true;
            }

            case EARTH -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 120, 1, false, true, true), shooter);

            case WATER -> {
                // 鎮火して鈍足と弱体化を与える
                target.clearFire();
                // Slowness lasts 60 ticks at amplifier 2 (level III); weakness lasts 60 ticks at
                // level I.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, true, true), shooter);
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true, true), shooter);
            }

            // Neither element adds an effect here; SPACE differs only through pierce().
            case SPACE, HOLY -> {
            }
        }
    }
}
