/*
 * Ties an Otsutsuki-race player's base attributes to EP. EP is clamped to the configured range and
 * divided by per-stat step sizes from NightmareRacesConfig, and the whole number of steps scales
 * health, attack damage, attack speed and a movement-speed modifier. EP updates and respawns
 * recompute every stat, and reset scrolls restore the zero-step values. Logout and login save and
 * reload the values through the Otsutsuki stats capability. Every listener first checks that the
 * player's race is Otsutsuki and otherwise does nothing.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.capability.OtsutsukiStatsCapability;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.ixrotro.legacytensura.event.UpdateEPEvent;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Otsutsuki race stats, scaled with EP clamped to the configured min/max.
 * - HP: 30 base + 6 per step
 * - ATK: 1 base + 0.2 per step
 * - ATK speed: 4 base + 0.1 per step
 * - Sprint multiplier: 1.5 base + 0.07 per step
 * - Spiritual Health: 7 × HP
 * Stats are saved on logout and restored on login.
 */
@EventBusSubscriber(modid = "trnightmare")
public class OtsutsukiRaceHandler {

    /**
     * Fixed id for the sprint-style movement modifier, so it can be found and removed before each
     * reapplication.
     */
    private static final ResourceLocation OTSUTSUKI_SPRINT_STYLE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "otsutsuki_sprint_style");

    /**
     * Clamps EP into the configured min and max; if min exceeds max, min wins because Math.max is
     * applied last.
     */
    private static double clampOtsutsukiEp(double ep) {
        double maxEp = NightmareRacesConfig.INSTANCE.otsutsukiMaxEP.get();
        double minEp = NightmareRacesConfig.INSTANCE.otsutsukiMinEP.get();
        return Math.max(minEp, Math.min(ep, maxEp));
    }

    private static double sprintMultiplierForEp(double ep) {
        ep = clampOtsutsukiEp(ep);
        // Steps are truncated to whole numbers: with a step of 1000 and EP 2500, (int) 2.5 = 2,
        // giving 1.5 + 0.14 = 1.64.
        return 1.5 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiSprintSpeedIncrease.get()) * 0.07;
    }

    private static void applyOtsutsukiSprintStyleMovement(Player player, double sprintMultiplier) {
        AttributeInstance move = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (move == null) return;
        // Removing the old modifier first keeps exactly one instance of it; adding a modifier
        // whose id is already present would fail.
        move.removeModifier(OTSUTSUKI_SPRINT_STYLE);

        // The multiplier is applied as a total-multiplied movement speed modifier.
        double delta = sprintMultiplier - 1.0;
        // ADD_MULTIPLIED_TOTAL multiplies the final speed by 1 + delta, so a multiplier of 1.5
        // becomes delta 0.5; a multiplier of exactly 1.0 leaves no modifier at all.
        if (delta != 0.0) {
            move.addPermanentModifier(new AttributeModifier(
                    OTSUTSUKI_SPRINT_STYLE,
                    delta,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    @SubscribeEvent
    public static void onEPGain(UpdateEPEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (TensuraPlayerCapability.getRace(player) != ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) return;

        // Evolve on actual EP update.
        double ep = clampOtsutsukiEp(event.getNewEP());
        // Example with an HP step of 500 and clamped EP 1200: (int) 2.4 = 2 steps, so max health
        // is 30 + 12 = 42, and spiritual health below becomes 7 × 42 = 294.
        double health = 30.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiHpIncrease.get()) * 6.0;
        double damage = 1.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiDmgIncrease.get()) * 0.2;
        double speed = 4.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiAtkSpeedIncrease.get()) * 0.1;

        // Objects.requireNonNull turns a missing attribute into an immediate NullPointerException
        // instead of silently skipping the stat.
        Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(health);
        Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(damage);
        Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(speed);
        // Sprint uses its own config step but the same clamped EP as the other stats.
        applyOtsutsukiSprintStyleMovement(player, sprintMultiplierForEp(ep));

        Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH))
               .setBaseValue(health * 7.0);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) != ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) return;

        // Same formulas as onEPGain, but EP is read from the player's current value because a
        // respawn carries no new EP.
        double ep = clampOtsutsukiEp(TensuraPlayerCapability.getCurrentEP(player));
        double health = 30.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiHpIncrease.get()) * 6.0;
        double damage = 1.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiDmgIncrease.get()) * 0.2;
        double speed = 4.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiAtkSpeedIncrease.get()) * 0.1;

        Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(health);
        Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(damage);
        Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(speed);
        applyOtsutsukiSprintStyleMovement(player, sprintMultiplierForEp(ep));
        Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(health * 7.0);
        // Unlike an EP update, a respawn also fills current health to the newly computed maximum.
        player.setHealth((float) health);
    }

    @SubscribeEvent
    public static void onRightClickReset(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) != ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) return;

        ItemStack stack = event.getItemStack();
        // Either reset scroll triggers the reset on the right-click itself; the event is not
        // cancelled, so the item's normal use is left to run.
        if (stack.getItem() == TensuraMaterialItems.CHARACTER_RESET_SCROLL.get() ||
            stack.getItem() == TensuraMaterialItems.RACE_RESET_SCROLL.get()) {

            // Reset to base stats.
            Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(30.0);
            // These are the zero-step values of the EP formulas, and 210 below is 7 × 30.
            Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(1.0);
            Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(4.0);
            applyOtsutsukiSprintStyleMovement(player, 1.5);
            Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(210.0);
            // Max health is set to 30 before this call, so the player ends at a full 30 health.
            player.setHealth(30.0f);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) != ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) return;

        OtsutsukiStatsCapability.IOtsutsukiStats stats = player.getCapability(OtsutsukiStatsCapability.CAPABILITY);
        // Without the capability nothing is saved here, and login likewise restores nothing.
        if (stats != null) {
            double ep = clampOtsutsukiEp(TensuraPlayerCapability.getCurrentEP(player));
            // Current health is stored; login restores it as current health.
            stats.setHealth(player.getHealth());
            stats.setAttackDamage(player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            stats.setAttackSpeed(player.getAttributeBaseValue(Attributes.ATTACK_SPEED));
            // The sprint multiplier is recomputed from EP rather than read back from the movement
            // attribute.
            stats.setSprintSpeed(sprintMultiplierForEp(ep));
            stats.setSpiritualHealth(player.getAttributeBaseValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            // persist() is called only after all five values are set.
            stats.persist();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) != ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) return;

        OtsutsukiStatsCapability.IOtsutsukiStats stats = player.getCapability(OtsutsukiStatsCapability.CAPABILITY);
        if (stats != null) {
            // Max health is recomputed from EP; the other saved values are restored directly, so
            // EP changes made while offline take effect on them only on the next EP update.
            double ep = clampOtsutsukiEp(TensuraPlayerCapability.getCurrentEP(player));
            double health = 30.0 + (int) (ep / NightmareRacesConfig.INSTANCE.otsutsukiHpIncrease.get()) * 6.0;
            Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(health);
            Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(stats.getAttackDamage());
            Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(stats.getAttackSpeed());
            applyOtsutsukiSprintStyleMovement(player, stats.getSprintSpeed());
            Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(stats.getSpiritualHealth());
            // Max health is set above before this call, so setHealth clamps the stored current
            // health against the new maximum rather than the old one.
            player.setHealth((float) stats.getHealth());
        }
    }

}
