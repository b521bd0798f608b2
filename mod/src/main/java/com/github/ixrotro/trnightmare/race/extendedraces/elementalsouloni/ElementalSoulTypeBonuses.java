/*
 * Applies attribute bonuses that depend on the soul type. Battle souls get flat bonuses to ability
 * learning and mastery gain, and Fantasy souls get multiplied spiritual health regeneration.
 * applyForSoulType always removes all three of its modifiers first, so after a type change, or a
 * call with null, only the current type's bonus remains. As an event bus subscriber, it also runs
 * ElementalSoulGuard.enforce on the new player of a clone event, which rebuilds soul state and
 * bonuses on the new player instance.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni;

import com.github.ixrotro.trnightmare.capability.SoulType;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent attribute bonuses tied to {@link SoulType} for Elemental Soul players.
 *
 * <p>Bolster flat bonuses are granted by {@link ElementalSoulBolster}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ElementalSoulTypeBonuses {
    private static final ResourceLocation BATTLE_LEARNING =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_battle_learning");
    private static final ResourceLocation BATTLE_MASTERY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_battle_mastery");
    private static final ResourceLocation FANTASY_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_fantasy_shp_regen");

    private ElementalSoulTypeBonuses() {}

    public static void applyForSoulType(Player player, @Nullable SoulType type) {
        // Clearing first makes repeat calls harmless and handles type changes. For example, going
        // from Battle to Fantasy removes both gain modifiers before the regeneration modifier is
        // added.
        clear(player);
        if (type == null) {
            return;
        }
        if (type == SoulType.BATTLE) {
            add(player, TensuraAttributes.ABILITY_LEARNING_GAIN, BATTLE_LEARNING,
                    ElementalSoulStats.BATTLE_LEARNING_BONUS);
            add(player, TensuraAttributes.ABILITY_MASTERY_GAIN, BATTLE_MASTERY,
                    ElementalSoulStats.BATTLE_MASTERY_BONUS);
        } else if (type == SoulType.FANTASY) {
            multiplyRegen(player, ElementalSoulStats.FANTASY_SHP_REGEN_MULTIPLIER);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // For a clone event, getEntity is the new player instance, so enforce reapplies the soul
        // effects to the player who will continue playing.
        if (event.getEntity() instanceof ServerPlayer sp) {
            ElementalSoulGuard.enforce(sp);
        }
    }

    private static void clear(Player player) {
        remove(player, TensuraAttributes.ABILITY_LEARNING_GAIN, BATTLE_LEARNING);
        remove(player, TensuraAttributes.ABILITY_MASTERY_GAIN, BATTLE_MASTERY);
        remove(player, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, FANTASY_REGEN);
    }

    /**
     * The id is removed before the permanent modifier is added, so calling this again with a new
     * amount leaves one modifier under the id.
     */
    private static void add(
            Player player,
            Holder<Attribute> attribute,
            ResourceLocation id,
            double amount
    ) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst != null) {
            inst.removeModifier(id);
            inst.addPermanentModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * ADD_MULTIPLIED_TOTAL scales the value by one plus the amount, so the multiplier 3.0 is
     * stored as 2.0. For example, 0.5 regeneration becomes 0.5 × (1 + 2.0) = 1.5.
     */
    private static void multiplyRegen(Player player, double multiplier) {
        AttributeInstance inst = player.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION);
        if (inst != null) {
            inst.removeModifier(FANTASY_REGEN);
            // Total becomes base regen × multiplier (e.g. 3×).
            inst.addPermanentModifier(
                    new AttributeModifier(
                            FANTASY_REGEN,
                            multiplier - 1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void remove(
            Player player,
            Holder<Attribute> attribute,
            ResourceLocation id
    ) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }
}
