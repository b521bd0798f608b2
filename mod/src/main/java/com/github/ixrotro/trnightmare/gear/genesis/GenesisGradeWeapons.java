package com.github.ixrotro.trnightmare.gear.genesis;

import com.github.ixrotro.trnightmare.gear.GenesisSwordItem;
import com.github.ixrotro.trnightmare.gear.GilgameshArmorItem;
import com.github.ixrotro.trnightmare.gear.GilgameshGenesisAxeItem;
import com.github.ixrotro.trnightmare.gear.GilgameshGenesisWeaponItem;
import com.github.ixrotro.trnightmare.gear.TheAsuraSword;
import com.github.ixrotro.trnightmare.gear.TheWorldSword;
import com.github.ixrotro.trnightmare.util.MemoryDamageHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The World (仮想権能) and The Asura (阿修羅) — Genesis-grade melee for the Nightmare power ladder.
 *
 * <p>Identifies Genesis-grade items and decides when a wielder's pseudo-spiritual body
 * phases physical damage.
 */
public final class GenesisGradeWeapons {

    /** Base melee attack damage. */
    public static final int ATTACK_DAMAGE = 103;
    /** Base attack speed modifier. */
    public static final float ATTACK_SPEED = -2.5F;
    public static final int START_EP = 10000000;
    public static final int MAX_EP = 100000000;
    public static final double EP_GAIN = 0.04;
    /** Fraction of max MP and max AP drained per draining stack per tick. */
    public static final double INVENTORY_DRAIN_PERCENT = 0.0025;

    private GenesisGradeWeapons() {}

    /**
     * This is a type check, so subclasses match too. Armor counts as well: a held
     * GilgameshArmorItem grants the pseudo-spiritual body and is counted by the drain scanners.
     */
    public static boolean isGenesisWeapon(Item item) {
        return item instanceof GilgameshGenesisWeaponItem
                || item instanceof GilgameshGenesisAxeItem
                || item instanceof GilgameshArmorItem
                || item instanceof TheWorldSword
                || item instanceof TheAsuraSword
                || item instanceof GenesisSwordItem;
    }

    public static boolean isWieldingGenesisWeapon(LivingEntity entity) {
        // Only the two hands are checked; worn armor slots do not count.
        return isGenesisStack(entity.getMainHandItem()) || isGenesisStack(entity.getOffhandItem());
    }

    public static boolean isGenesisStack(ItemStack stack) {
        return !stack.isEmpty() && isGenesisWeapon(stack.getItem());
    }

    /**
     * True while the entity wields a Genesis-grade item in either hand.
     */
    public static boolean hasPseudoSpiritualBody(LivingEntity entity) {
        return isWieldingGenesisWeapon(entity);
    }

    /**
     * True when physical damage should be ignored (pseudo-spiritual ghost body).
     * Memory attacks, the spiritual world and inner worlds bypass this.
     */
    public static boolean shouldPhasePhysicalDamage(LivingEntity target, DamageSource source) {
        // The checks run in order. Memory attacks always land, even on a wielder. Next,
        // non-wielders are never phased, and the spiritual world and inner worlds disable phasing.
        // Only then is a physical source phased.
        if (MemoryDamageHelper.isMemoryAttack(source)) {
            return false;
        }
        if (!hasPseudoSpiritualBody(target)) {
            return false;
        }
        Level level = target.level();
        if (SkillUtils.inSpiritualWorld(level.dimension()) || NightmareDimensions.isInnerWorld(level)) {
            return false;
        }
        return TensuraDamageHelper.isPhysicalAttack(source);
    }
}
