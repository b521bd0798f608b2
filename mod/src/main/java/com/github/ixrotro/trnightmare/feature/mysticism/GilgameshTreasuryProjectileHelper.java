/*
 * Spawns the server-side projectiles fired from treasury gates. Three public entry points (a
 * stored weapon, a default shot, and a bolt with damage from the caller) all pass into
 * spawnLightArrow. That method builds a plain LightArrowProjectile when no source stack is given
 * and a NightmareFlyingWeaponProjectile otherwise. Each projectile is set gravity-free, made
 * unpickable and dodge-bypassing, tagged with a treasury age of 0 that
 * GilgameshTreasuryProjectileHooks counts up, and launched along the normalized direction at a
 * tier-scaled speed. Weapon shots take their damage from the stack's attack-damage modifiers plus
 * a tier bonus, floored at the tier minimum.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.mysticism.NightmareFlyingWeaponProjectile;

import io.github.manasmods.manascore.config.ConfigRegistry;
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

public final class GilgameshTreasuryProjectileHelper {
    /**
     * Launch speed before the tier multiplier from gateVelocityScale; for example GOD_OF_MYTH
     * gives 2.4 × 1.25 = 3.0.
     */
    private static final float BASE_VELOCITY = 2.4f;
    /**
     * Passed to setLife; it matches MAX_LIFE_TICKS in the hooks class, which also discards
     * recognized treasury shots by their own age counter.
     */
    private static final int DESPAWN_TICKS = 200;

    private GilgameshTreasuryProjectileHelper() {}

    /**
     * Shots without a weapon take exactly the tier floor, so default gate fire always deals what
     * minimumShotDamage returns.
     */
    private static float defaultShotDamage(GilgameshTier tier, boolean bladeworksMastered) {
        return minimumShotDamage(tier, bladeworksMastered);
    }

    public static void fireFromGate(LivingEntity owner, Vec3 from, Vec3 dir,
            ItemStack weapon, ManasSkillInstance skill, Skill skillType, int mode,
            GilgameshTier tier, boolean bladeworksMastered) {
        // Spawning is server-only, and an empty weapon stack produces no shot at all rather than
        // falling back to a default bolt.
        if (owner.level().isClientSide() || weapon.isEmpty()) {
            return;
        }
        var level = owner.level();
        // A one-item copy is fired, so sanitizing and the projectile work on their own stack and
        // leave the caller's stack and count untouched.
        ItemStack shot = weapon.copyWithCount(1);
        GilgameshGenesisWeaponHelper.sanitizeTreasuryAmmo(shot, tier);
        // Damage is read from the sanitized copy, not from the original weapon.
        float damage = treasuryShotDamage(shot, tier, bladeworksMastered);
        spawnLightArrow(owner, from, dir, skill, tier, damage, shot);
    }

    public static void fireDefaultFromGate(LivingEntity owner, Vec3 from, Vec3 dir,
            ManasSkillInstance skill, Skill skillType, int mode,
            GilgameshTier tier, boolean bladeworksMastered) {
        if (owner.level().isClientSide()) {
            return;
        }
        // Passing an empty source stack selects the plain LightArrowProjectile branch in
        // spawnLightArrow.
        spawnLightArrow(owner, from, dir, skill, tier, defaultShotDamage(tier, bladeworksMastered), ItemStack.EMPTY);
    }

    public static void fireBolt(LivingEntity owner, Vec3 from, Vec3 dir,
            ManasSkillInstance skill, GilgameshTier tier, float damage) {
        if (owner.level().isClientSide()) {
            return;
        }
        // The given damage is used as is, without the tier floor that weapon and default shots
        // get.
        spawnLightArrow(owner, from, dir, skill, tier, damage, ItemStack.EMPTY);
    }

    private static void spawnLightArrow(LivingEntity owner, Vec3 from, Vec3 dir,
            ManasSkillInstance skill, GilgameshTier tier, float damage, ItemStack sourceStack) {
        Level level = owner.level();
        // The weapon projectile is built with the same damage that setDamage applies again below.
        LightArrowProjectile projectile = sourceStack.isEmpty()
                ? new LightArrowProjectile(level, owner)
                : NightmareFlyingWeaponProjectile.create(level, owner, sourceStack, damage);
        projectile.setNoGravity(true);
        forbidPickup(projectile);
        projectile.setLife(DESPAWN_TICKS);
        // Age starts at 0 here; the tick hook increments it and discards the shot at
        // MAX_LIFE_TICKS, for shots it recognizes as treasury shots.
        projectile.getPersistentData().putInt(GilgameshTreasuryProjectileHooks.TAG_TREASURY_AGE, 0);
        projectile.setDamage(damage);
        projectile.setMpCost(0.0);
        projectile.setSkill(skill);
        // Dodge bypass is set only when the damage source is a TensuraDamageSource; other sources
        // are left unchanged.
        if (projectile.getDamageSource() instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setDodgeBypass();
        }
        // Weapon projectiles get the per-tier config flag for applying weapon effects; otherwise a
        // non-empty source stack is stored on the projectile so the hooks can resolve it later.
        if (projectile instanceof NightmareFlyingWeaponProjectile weaponProjectile) {
            weaponProjectile.setWeaponEffectsOnHit(weaponEffectsOnHit(tier));
        } else if (!sourceStack.isEmpty()) {
            GilgameshGenesisWeaponHelper.storeProjectileSourceStack(projectile, sourceStack);
        }
        projectile.setPos(from.x, from.y, from.z);
        // Normalizing makes the speed independent of the length of dir, and a zero dir normalizes
        // to zero, giving no launch motion. An inaccuracy of 0 in shoot means no random spread.
        Vec3 shoot = dir.normalize();
        float velocity = BASE_VELOCITY * gateVelocityScale(tier);
        projectile.shoot(shoot.x, shoot.y, shoot.z, velocity, 0.0f);
        level.addFreshEntity(projectile);
    }

    private static float treasuryShotDamage(ItemStack weapon, GilgameshTier tier, boolean bladeworksMastered) {
        // A stack without the component uses the empty modifier list, leaving only the base of
        // 1.0.
        ItemAttributeModifiers modifiers = weapon.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        double itemDamage = 1.0D;
        // Every attack-damage modifier amount is added regardless of its operation; for example a
        // single +6 modifier gives 7.0.
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)) {
                itemDamage += entry.modifier().amount();
            }
        }
        float tierBonus = switch (tier) {
            case LORD_OF_TREASURES -> 14.0f;
            case KING_OF_URUK -> 18.0f;
            case GOD_OF_MYTH -> 24.0f;
            default -> 10.0f;
        };
        // Item damage is floored at 1 before the tier bonus: 7.0 at KING_OF_URUK gives 7 + 18 =
        // 25, then it is raised to the tier minimum if that is higher.
        float total = (float) Math.max(1.0D, itemDamage) + tierBonus;
        return Math.max(total, minimumShotDamage(tier, bladeworksMastered));
    }

    private static float minimumShotDamage(GilgameshTier tier, boolean bladeworksMastered) {
        // Mastered bladeworks chooses the tier's minGateDamageMastered field instead of
        // minGateDamage.
        return bladeworksMastered ? tier.minGateDamageMastered : tier.minGateDamage;
    }

    private static boolean weaponEffectsOnHit(GilgameshTier tier) {
        // Config is read on every call, so a changed setting applies to the next shot; with no
        // default branch, every tier needs its own case.
        return switch (tier) {
            case BABYLON -> ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).babylon.weaponEffectsOnHit;
            case LORD_OF_TREASURES -> ConfigRegistry.getConfig(NightmareUltSkillConfig.class).GilgameshLord.weaponEffectsOnHit;
            case KING_OF_URUK -> ConfigRegistry.getConfig(NightmareUltSkillConfig.class).GilgameshKing.weaponEffectsOnHit;
            case GOD_OF_MYTH -> ConfigRegistry.getConfig(NightmareUltSkillConfig.class).GilgameshGod.weaponEffectsOnHit;
        };
    }

    private static float gateVelocityScale(GilgameshTier tier) {
        // BABYLON falls to the default, so it launches at the base 2.4.
        return switch (tier) {
            case LORD_OF_TREASURES -> 1.1f;
            case KING_OF_URUK -> 1.15f;
            case GOD_OF_MYTH -> 1.25f;
            default -> 1.0f;
        };
    }

    private static void forbidPickup(Projectile projectile) {
        // Only arrows carry a pickup rule; DISALLOWED keeps the shot from being collected as an
        // item.
        if (projectile instanceof AbstractArrow arrow) {
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
    }
}
