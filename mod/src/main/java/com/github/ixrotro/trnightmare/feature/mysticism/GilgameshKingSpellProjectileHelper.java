/*
 * Spawns one randomly chosen spell projectile from a gate point for a living owner holding a
 * spell-cast staff. fireFromGate is the only public entry point. It rejects client-side calls and
 * non-staff items, works out damage from the staff's registry path plus its EP component,
 * normalizes the direction, and dispatches on SpellType.pick to one spawn method. Each spawn
 * method builds its projectile, applies the shared setup in configureCommon, sets its own speed
 * and damage, then adds the entity to the owner's level. The result is false when the call is
 * rejected or when the level refuses the entity.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FireLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.IceLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SpaceCutProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.StoneShotProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.ThunderLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.item.weapon.spell.SimpleSpellCastItem;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GilgameshKingSpellProjectileHelper {
    private GilgameshKingSpellProjectileHelper() {
    }

    /**
     * Any subclass of SimpleSpellCastItem counts, and fireFromGate uses this test to decide which
     * items may fire.
     */
    public static boolean isStaff(ItemStack stack) {
        return stack.getItem() instanceof SimpleSpellCastItem;
    }

    public static boolean fireFromGate(LivingEntity owner, Vec3 from, Vec3 direction, ItemStack staff,
                                       ManasSkillInstance skillInstance, Skill skill, int mode) {
        // Spawning happens only on the server. A client-side call or a non-staff stack returns
        // false with nothing spawned, so callers can read false as nothing fired.
        if (owner.level().isClientSide() || !isStaff(staff)) {
            return false;
        }
        float damage = staffTierDamage(staff);
        // Normalized once here so every spawn method gets a unit vector whatever length the caller
        // passed.
        Vec3 dir = direction.normalize();
        // The switch expression must cover every SpellType constant, so adding a constant without
        // a case here fails to compile.
        return switch (SpellType.pick(owner)) {
            case DIMENSION_CUTTER -> spawnDimensionCut(owner, from, dir, skillInstance, skill, mode, damage);
            case FIRE_LANCE -> spawnFireLance(owner, from, dir, skillInstance, skill, mode, damage);
            case ICICLE_LANCE -> spawnIcicleLance(owner, from, dir, skillInstance, skill, mode, damage);
            case STONE_SHOT -> spawnStoneShot(owner, from, dir, skillInstance, skill, mode, damage);
            case THUNDER_LANCE -> spawnThunderLance(owner, from, dir, skillInstance, skill, mode, damage);
            case WATER_CUTTER -> spawnWaterBlade(owner, from, dir, skillInstance, skill, mode, damage);
            case WIND_CUTTER -> spawnWindBlade(owner, from, dir, skillInstance, skill, mode, damage);
        };
    }

    /**
     * Damage is a base chosen by the item's registry path, with the namespace ignored, plus 5 per
     * 10000 EP stored on the stack. Example: a medium_magic_staff with 20000 EP gives 175 + 20000
     * / 10000 * 5 = 185.
     */
    private static float staffTierDamage(ItemStack staff) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(staff.getItem());
        // If no key comes back, the flat 100 is returned and any EP bonus is skipped.
        if (id == null) {
            return 100.0F;
        }
        float baseDamage = switch (id.getPath()) {
            case "slime_staff" -> 400;
            case "high_magic_staff" -> 325;
            case "medium_magic_staff" -> 175;
            default -> 100;
        };
        float epBonus = 0.0f;
        // Stacks without the EP component add nothing, so an unrecognised staff with no EP deals
        // exactly 100.
        if (staff.has(TensuraDataComponents.EP.get())) {
            double staffEP = staff.get(TensuraDataComponents.EP.get());
            epBonus = (float) (staffEP / 10000.0 * 5.0);
        }
        return baseDamage + epBonus;
    }

    /**
     * The dimension cut takes the full damage as its single damage value and pierces entities,
     * unlike the types that split damage in half.
     */
    private static boolean spawnDimensionCut(LivingEntity owner, Vec3 from, Vec3 direction,
                                             ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        SpaceCutProjectile projectile = new SpaceCutProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        projectile.setSpeed(2.25F);
        projectile.setVisible(true);
        projectile.setPiercingEntity(true);
        projectile.setDamage(damage);
        return addEntity(owner.level(), projectile);
    }

    private static boolean spawnFireLance(LivingEntity owner, Vec3 from, Vec3 direction,
                                          ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        FireLanceProjectile projectile = new FireLanceProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        // Half goes to primary and half to secondary damage, so the two add up to the staff
        // damage: a slime_staff's 400 becomes 200 + 200. Stone shot, thunder lance and wind blade
        // split it the same way.
        projectile.setDamage(damage * 0.5F);
        projectile.setSecondaryDamage(damage * 0.5F);
        projectile.setSpeed(1.75F);
        projectile.setBurnTicks(100);
        projectile.setNoGravity(true);
        projectile.setLookDistance(20.0F);
        return addEntity(owner.level(), projectile);
    }

    private static boolean spawnIcicleLance(LivingEntity owner, Vec3 from, Vec3 direction,
                                            ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        IceLanceProjectile projectile = new IceLanceProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        // Only the secondary damage is set, at the full staff value; primary damage is left at
        // whatever the projectile already holds.
        projectile.setSecondaryDamage(damage);
        projectile.setSpeed(1.75F);
        projectile.setNoGravity(true);
        projectile.setLookDistance(20.0F);
        return addEntity(owner.level(), projectile);
    }

    private static boolean spawnStoneShot(LivingEntity owner, Vec3 from, Vec3 direction,
                                          ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        StoneShotProjectile projectile = new StoneShotProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        projectile.setDamage(damage * 0.5F);
        projectile.setSecondaryDamage(damage * 0.5F);
        projectile.setSpeed(1.6F);
        projectile.setLookDistance(40.0F);
        projectile.setIgnoreInvulnerabilityOnHit(true);
        return addEntity(owner.level(), projectile);
    }

    private static boolean spawnThunderLance(LivingEntity owner, Vec3 from, Vec3 direction,
                                             ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        ThunderLanceProjectile projectile = new ThunderLanceProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        projectile.setDamage(damage * 0.5F);
        projectile.setSecondaryDamage(damage * 0.5F);
        projectile.setSpeed(1.9F);
        projectile.setNoGravity(true);
        projectile.setLookDistance(20.0F);
        projectile.setBurnTicks(100);
        return addEntity(owner.level(), projectile);
    }

    private static boolean spawnWaterBlade(LivingEntity owner, Vec3 from, Vec3 direction,
                                           ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        WaterBladeProjectile projectile = new WaterBladeProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        // As with the icicle lance, the full damage goes to secondary damage alone.
        projectile.setSecondaryDamage(damage);
        projectile.setSpeed(4.0F);
        projectile.setBurnTicks(-1);
        return addEntity(owner.level(), projectile);
    }

    private static boolean spawnWindBlade(LivingEntity owner, Vec3 from, Vec3 direction,
                                          ManasSkillInstance skillInstance, Skill skill, int mode, float damage) {
        WindBladeProjectile projectile = new WindBladeProjectile(owner.level(), owner);
        configureCommon(projectile, owner, from, direction, skillInstance, skill, mode);
        projectile.setDamage(damage * 0.5F);
        projectile.setSecondaryDamage(damage * 0.5F);
        projectile.setSpeed(1.5F);
        projectile.setKnockForce(2.0F);
        return addEntity(owner.level(), projectile);
    }

    /**
     * Applies the setup every spell type shares: skill binding with the caller's mode, a zero MP
     * cost, the start position and the flight direction. Each spawn method calls it before its own
     * setters, so type-specific values are applied after the shared ones.
     */
    private static void configureCommon(TensuraFlyingProjectile projectile, LivingEntity owner, Vec3 from,
                                        Vec3 direction, ManasSkillInstance skillInstance, Skill skill, int mode) {
        projectile.setSkill(owner, skillInstance, skill, mode);
        // Gate projectiles carry no MP cost of their own.
        projectile.setMpCost(0.0);
        projectile.setPos(from);
        projectile.shootFromRot(direction);
    }

    /**
     * Returns the level's own acceptance result, which becomes fireFromGate's return value.
     */
    private static boolean addEntity(Level level, TensuraProjectile projectile) {
        return level.addFreshEntity(projectile);
    }

    private enum SpellType {
        DIMENSION_CUTTER,
        FIRE_LANCE,
        ICICLE_LANCE,
        STONE_SHOT,
        THUNDER_LANCE,
        WATER_CUTTER,
        WIND_CUTTER;

        /**
         * values() returns a new array on each call, so the constants are cached once for pick.
         */
        private static final SpellType[] VALUES = values();

        private static SpellType pick(LivingEntity owner) {
            // nextInt(7) yields 0 to 6, so each constant has an equal chance, drawn from the
            // owner's random source; the order of the constants does not change the odds.
            return VALUES[owner.getRandom().nextInt(VALUES.length)];
        }
    }
}
