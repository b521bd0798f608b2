/*
 * Grants and keeps up a one-time flat boost to max health, max spiritual health and attack damage.
 * A player qualifies by having a soul type and meeting the awakening requirements. tryUnlock sets
 * and persists the bolstered flag in SoulData, then adds the modifiers. applyIfBolstered later
 * re-adds them based on that flag. Each bonus is a permanent ADD_VALUE modifier under a fixed id,
 * so reapplying replaces it instead of stacking. clear removes all three modifiers and lowers
 * current health to the new maximum.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni;

import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.compat.ElementalSoulCompat;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class ElementalSoulBolster {
    /**
     * add, removeModifier and clear all find this class's modifiers by these three ids. Changing
     * an id would leave modifiers that players already carry under the old id without anything to
     * remove them.
     */
    private static final ResourceLocation HP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "elemental_soul_bolster_hp");
    private static final ResourceLocation SHP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "elemental_soul_bolster_shp");
    private static final ResourceLocation ATK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "elemental_soul_bolster_atk");

    private ElementalSoulBolster() {}

    public static void tryUnlock(ServerPlayer player) {
        SoulData data = SoulCapabilityProvider.resolve(player);
        // Returning when the player is already bolstered means the unlock message is sent once. A
        // player with no soul type cannot be bolstered.
        if (data.isElementalSoulBolstered() || data.getSoulType() == null) {
            return;
        }
        if (!ElementalSoulCompat.meetsAwakeningRequirements(player)) {
            return;
        }
        // The flag is persisted before the modifiers are applied. If applyModifiers returns early
        // for a dead player, the flag still holds and applyIfBolstered adds the modifiers on a
        // later call.
        data.setElementalSoulBolstered(true);
        SoulCapabilityProvider.persist(player, data);
        applyModifiers(player);
        player.sendSystemMessage(Component.translatable("trnightmare.soul.bolster.unlocked"));
    }

    /**
     * Reapplies the bolster modifiers if the bolster flag is set and they are missing or changed.
     * Clears the bolster if the player no longer has a soul type.
     */
    public static void applyIfBolstered(Player player) {
        // Only a ServerPlayer on the logical server is handled, because
        // SoulCapabilityProvider.resolve takes a ServerPlayer.
        if (player.level().isClientSide() || !(player instanceof ServerPlayer sp)) {
            return;
        }
        if (!player.isAlive()) {
            return;
        }
        SoulData data = SoulCapabilityProvider.resolve(sp);
        if (!data.isElementalSoulBolstered()) {
            return;
        }
        // A bolstered player who has lost their soul type loses both the modifiers and the flag.
        // This lets tryUnlock grant the bolster again once a type exists.
        if (data.getSoulType() == null) {
            clear(sp);
            data.setElementalSoulBolstered(false);
            SoulCapabilityProvider.persist(sp, data);
            return;
        }
        // When the requirements are no longer met, existing modifiers are left in place, neither
        // removed nor refreshed.
        if (!ElementalSoulCompat.meetsAwakeningRequirements(sp)) {
            return;
        }
        applyModifiers(player);
    }

    public static void clear(Player player) {
        removeModifier(player, Attributes.MAX_HEALTH, HP);
        removeModifier(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SHP);
        removeModifier(player, Attributes.ATTACK_DAMAGE, ATK);
        clampHealthToMax(player);
    }

    private static void applyModifiers(Player player) {
        if (!player.isAlive()) {
            return;
        }
        // Only the max health result decides the clamp, because clampHealthToMax compares current
        // health with max health alone.
        boolean maxHealthChanged = add(player, Attributes.MAX_HEALTH, HP, ElementalSoulStats.BOLSTER_HP);
        add(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SHP, ElementalSoulStats.BOLSTER_SHP);
        add(player, Attributes.ATTACK_DAMAGE, ATK, ElementalSoulStats.BOLSTER_ATTACK);
        if (maxHealthChanged) {
            clampHealthToMax(player);
        }
    }

    private static boolean add(
            Player player,
            Holder<Attribute> attribute,
            ResourceLocation id,
            double amount
    ) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return false;
        }
        // A stored modifier with the same amount and the ADD_VALUE operation counts as unchanged,
        // so repeat calls return false and skip the clamp. For example, a stored amount of 150
        // against a BOLSTER_HP of 200 is replaced and returns true.
        AttributeModifier existing = inst.getModifier(id);
        if (existing != null
                && existing.amount() == amount
                && existing.operation() == AttributeModifier.Operation.ADD_VALUE) {
            return false;
        }
        inst.addOrReplacePermanentModifier(
                new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        return true;
    }

    private static void removeModifier(
            Player player,
            Holder<Attribute> attribute,
            ResourceLocation id
    ) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }

    /**
     * Example: removing the 150 HP modifier drops max health from 170 to 20, so a player at 170
     * health is set to 20. Health at or below the maximum is left as it is.
     */
    private static void clampHealthToMax(Player player) {
        float maxHealth = player.getMaxHealth();
        if (player.getHealth() > maxHealth) {
            player.setHealth(maxHealth);
        }
    }
}
