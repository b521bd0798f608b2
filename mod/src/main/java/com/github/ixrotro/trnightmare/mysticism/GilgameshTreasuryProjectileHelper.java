/*
 * Spawns gate projectiles on the server side only. fireFromGate copies one item from the given
 * stack and passes it to sanitizeTreasuryAmmo. It then takes its damage from the item's attack
 * modifiers plus a tier bonus, but no lower than the tier floor. fireDefaultFromGate fires a plain
 * light arrow at the floor damage. Both go through spawnLightArrow, which sets up the projectile
 * with no gravity, no pickup, a 200-tick life, zero MP cost, dodge bypass where the damage source
 * supports it, and speed 2.4 times a tier scale.
 */
package com.github.ixrotro.trnightmare.mysticism;

import com.github.ixrotro.trnightmare.main.entity.mysticism.NightmareFlyingWeaponProjectile;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.LightArrowProjectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Gate shots: a plain light arrow, or a flying weapon projectile when a weapon stack is fired. */
public final class GilgameshTreasuryProjectileHelper {
    private static final float BASE_VELOCITY = 2.4f;
    private static final int DESPAWN_TICKS = 200;

    private GilgameshTreasuryProjectileHelper() {
    }

    private static float defaultShotDamage(GilgameshTier tier, boolean mastered) {
        return minimumShotDamage(tier, mastered);
    }

    public static void fireFromGate(LivingEntity owner, Vec3 from, Vec3 direction, ItemStack weapon,
                                    ManasSkillInstance skillInstance, Skill skill, int mode,
                                    GilgameshTier tier, boolean mastered) {
        if (owner.level().isClientSide() || weapon.isEmpty()) {
            return;
        }
        Level level = owner.level();
        // A copy of one item, so the sanitizing and the projectile never change the caller's
        // stack.
        ItemStack stack = weapon.copyWithCount(1);
        // Maps between the two GilgameshTier enums by constant name; valueOf throws if the other
        // enum has no constant with the same name.
        GilgameshGenesisWeaponHelper.sanitizeTreasuryAmmo(stack, com.github.ixrotro.trnightmare.feature.mysticism.GilgameshTier.valueOf(tier.name()));
        float damage = treasuryShotDamage(stack, tier, mastered);
        spawnLightArrow(owner, from, direction, skillInstance, tier, damage, stack);
    }

    public static void fireDefaultFromGate(LivingEntity owner, Vec3 from, Vec3 direction,
                                           ManasSkillInstance skillInstance, Skill skill, int mode,
                                           GilgameshTier tier, boolean mastered) {
        if (owner.level().isClientSide()) {
            return;
        }
        spawnLightArrow(owner, from, direction, skillInstance, tier, defaultShotDamage(tier, mastered), ItemStack.EMPTY);
    }

    private static void spawnLightArrow(LivingEntity owner, Vec3 from, Vec3 direction,
                                        ManasSkillInstance skillInstance, GilgameshTier tier,
                                        float damage, ItemStack sourceStack) {
        Level level = owner.level();
        // With a source stack, a flying weapon projectile is built with the computed damage;
        // otherwise a plain light arrow is used.
        LightArrowProjectile arrow = sourceStack.isEmpty()
                ? new LightArrowProjectile(level, owner)
                : NightmareFlyingWeaponProjectile.create(level, owner, sourceStack, damage);
        arrow.setNoGravity(true);
        forbidPickup(arrow);
        arrow.setLife(DESPAWN_TICKS);
        // Starts a per-projectile age counter at 0 in persistent data.
        arrow.getPersistentData().putInt("trnightmare_treasury_age", 0);
        // Damage is set here for both branches, so the plain arrow gets it too.
        arrow.setDamage(damage);
        arrow.setMpCost(0);
        arrow.setSkill(skillInstance);
        if (arrow.getDamageSource() instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
        }
        // The source stack is stored separately only for projectiles that are not
        // NightmareFlyingWeaponProjectile, which are given the stack when they are created.
        if (!sourceStack.isEmpty() && !(arrow instanceof NightmareFlyingWeaponProjectile)) {
            GilgameshGenesisWeaponHelper.storeProjectileSourceStack(arrow, sourceStack);
        }
        arrow.setPos(from.x, from.y, from.z);
        // Normalizing makes speed alone decide the velocity, and the inaccuracy of 0 gives a
        // straight shot.
        Vec3 dir = direction.normalize();
        // For example, GOD_OF_MYTH fires at 2.4 × 1.25 = 3.0.
        float speed = BASE_VELOCITY * gateVelocityScale(tier);
        arrow.shoot(dir.x, dir.y, dir.z, speed, 0f);
        level.addFreshEntity(arrow);
    }

    private static float treasuryShotDamage(ItemStack stack, GilgameshTier tier, boolean mastered) {
        // Starts at 1.0 and adds the amount of every ATTACK_DAMAGE modifier, whatever its
        // operation or slot.
        double damage = 1.0;
        ItemAttributeModifiers mods = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        for (ItemAttributeModifiers.Entry entry : mods.modifiers()) {
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)) {
                damage += entry.modifier().amount();
            }
        }
        float tierBonus = switch (tier) {
            case BABYLON -> 10f;
            case LORD_OF_TREASURES -> 14f;
            case KING_OF_URUK -> 18f;
            case GOD_OF_MYTH -> 24f;
        };
        // For example, a sword with +6 at LORD_OF_TREASURES gives 1 + 6 + 14 = 21, which the
        // unmastered floor raises to 100.
        float total = (float) Math.max(1.0, damage) + tierBonus;
        return Math.max(total, minimumShotDamage(tier, mastered));
    }

    private static float minimumShotDamage(GilgameshTier tier, boolean mastered) {
        return mastered ? tier.minGateDamageMastered : tier.minGateDamage;
    }

    private static float gateVelocityScale(GilgameshTier tier) {
        return switch (tier) {
            case BABYLON -> 1.0f;
            case LORD_OF_TREASURES -> 1.1f;
            case KING_OF_URUK -> 1.15f;
            case GOD_OF_MYTH -> 1.25f;
        };
    }

    /**
     * Projectiles that are not AbstractArrow are left as they are.
     */
    private static void forbidPickup(Projectile projectile) {
        if (projectile instanceof AbstractArrow arrow) {
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
    }
}
