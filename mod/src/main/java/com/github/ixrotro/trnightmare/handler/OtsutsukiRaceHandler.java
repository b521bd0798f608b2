/*
 * Keeps an Otsutsuki-race player's max health, attack damage, attack speed, movement multiplier
 * and max spiritual health tied to their EP, which is first clamped to a configured range. Each
 * stat is a base value plus a fixed bonus per whole configured EP step, and where it is
 * recomputed, max spiritual health is seven times max health. The handlers recompute these stats
 * when EP changes and on respawn. They restore the zero-step values when a character or race reset
 * scroll is used, save a snapshot into the Otsutsuki stats capability on logout, and read that
 * snapshot back on login. Every handler acts only after checking that the player's race is
 * Otsutsuki.
 */
package com.github.ixrotro.trnightmare.handler;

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

public class OtsutsukiRaceHandler {
    /**
     * Fixed id of the movement-speed modifier; applyOtsutsukiSprintStyleMovement removes and
     * re-adds under this same id on every call, so each new modifier replaces the last instead of
     * stacking.
     */
    private static final ResourceLocation OTSUTSUKI_SPRINT_STYLE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "otsutsuki_sprint_style");

    /**
     * Clamps EP to the configured min/max before any step count is taken, so EP above the max
     * earns no further bonus; if the configured min exceeded the max, the min would win because
     * Math.max is applied last.
     */
    private static double clampOtsutsukiEp(double ep) {
        double maxEp = NightmareRacesConfig.INSTANCE.otsutsukiMaxEP.get();
        double minEp = NightmareRacesConfig.INSTANCE.otsutsukiMinEP.get();
        return Math.max(minEp, Math.min(ep, maxEp));
    }

    /** Base 1.5 sprint multiplier plus a flat 0.07 per configured EP step. */
    private static double sprintMultiplierForEp(double ep) {
        ep = clampOtsutsukiEp(ep);
        // The int cast truncates to whole steps: with a step of 1000 and EP 2500, 2500 / 1000 =
        // 2.5 becomes 2, giving 1.5 + 0.14 = 1.64.
        return 1.5 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiSprintSpeedIncrease.get()) * 0.07;
    }

    /**
     * A null movement-speed attribute makes this a no-op, leaving any earlier modifier in place.
     */
    private static void applyOtsutsukiSprintStyleMovement(Player player, double sprintSpeed) {
        AttributeInstance move = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (move == null) {
            return;
        }
        move.removeModifier(OTSUTSUKI_SPRINT_STYLE);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so amount = multiplier - 1
        // makes the total equal the multiplier: 1.5 gives 0.5, i.e. ×1.5. A multiplier of exactly
        // 1.0 leaves the attribute with no modifier at all.
        double additive = sprintSpeed - 1.0;
        if (additive != 0) {
            move.addPermanentModifier(new AttributeModifier(OTSUTSUKI_SPRINT_STYLE, additive, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @SubscribeEvent
    public static void onEPGain(UpdateEPEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (TensuraPlayerCapability.getRace(player) == ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) {
                // Stats come from the EP carried by the event, not from the player's stored EP.
                double ep = clampOtsutsukiEp(event.getNewEP());
                // Example with an hp step of 1000 and EP 2500: two whole steps, so hp = 30 + 12 =
                // 42 and max spiritual health below becomes 42 × 7 = 294.
                double hp = 30.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiHpIncrease.get()) * 6.0;
                double dmg = 1.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiDmgIncrease.get()) * 0.2;
                double atkSpeed = 4.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiAtkSpeedIncrease.get()) * 0.1;
                // requireNonNull turns a missing attribute into a NullPointerException instead of
                // skipping that stat.
                Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(hp);
                Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(dmg);
                Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(atkSpeed);
                applyOtsutsukiSprintStyleMovement(player, sprintMultiplierForEp(ep));
                Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(hp * 7);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) == ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) {
            double ep = clampOtsutsukiEp(TensuraPlayerCapability.getCurrentEP(player));
            double hp = 30.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiHpIncrease.get()) * 6.0;
            double dmg = 1.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiDmgIncrease.get()) * 0.2;
            double atkSpeed = 4.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiAtkSpeedIncrease.get()) * 0.1;
            Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(hp);
            Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(dmg);
            Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(atkSpeed);
            applyOtsutsukiSprintStyleMovement(player, sprintMultiplierForEp(ep));
            Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(hp * 7);
            // Runs after MAX_HEALTH is raised because setHealth clamps to the current max health;
            // the respawned player ends at full health.
            player.setHealth((float) hp);
        }
    }

    @SubscribeEvent
    public static void onRightClickReset(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) == ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) {
            ItemStack item = event.getItemStack();
            if (item.getItem() == TensuraMaterialItems.CHARACTER_RESET_SCROLL.get() ||
                    item.getItem() == TensuraMaterialItems.RACE_RESET_SCROLL.get()) {
                // These are the formula results at zero EP steps (30 hp, 1.0 damage, 4.0 attack
                // speed, ×1.5 movement, 210 = 30 × 7 spiritual health), set on the click itself
                // regardless of current EP.
                Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(30);
                Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(1.0);
                Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(4.0);
                applyOtsutsukiSprintStyleMovement(player, 1.5);
                Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(210);
                player.setHealth(30);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) == ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) {
            OtsutsukiStatsCapability.IOtsutsukiStats data = player.getCapability(OtsutsukiStatsCapability.CAPABILITY);
            // Without the capability nothing is saved for this player.
            if (data != null) {
                double ep = clampOtsutsukiEp(TensuraPlayerCapability.getCurrentEP(player));
                // Current health, not max, is saved; damage, attack speed and spiritual health are
                // base values, so modifiers from other sources are not part of the snapshot.
                data.setHealth(player.getHealth());
                data.setAttackDamage(player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
                data.setAttackSpeed(player.getAttributeBaseValue(Attributes.ATTACK_SPEED));
                // The movement multiplier lives in a modifier, not a base value, so it is
                // recomputed from EP instead of being read back.
                data.setSprintSpeed(sprintMultiplierForEp(ep));
                data.setSpiritualHealth(player.getAttributeBaseValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
                // Called after every setter so the stored snapshot holds all five values.
                data.persist();
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (TensuraPlayerCapability.getRace(player) == ManasRaceRegistryCompat.get(NightmareRaces.OTSUTSUKI)) {
            OtsutsukiStatsCapability.IOtsutsukiStats data = player.getCapability(OtsutsukiStatsCapability.CAPABILITY);
            if (data != null) {
                double ep = clampOtsutsukiEp(TensuraPlayerCapability.getCurrentEP(player));
                // Max health is recomputed from current EP, while the other stats come from what
                // onLogout stored.
                double hp = 30.0 + (int)(ep / NightmareRacesConfig.INSTANCE.otsutsukiHpIncrease.get()) * 6.0;
                Objects.requireNonNull(player.getAttribute(Attributes.MAX_HEALTH)).setBaseValue(hp);
                Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_DAMAGE)).setBaseValue(data.getAttackDamage());
                Objects.requireNonNull(player.getAttribute(Attributes.ATTACK_SPEED)).setBaseValue(data.getAttackSpeed());
                applyOtsutsukiSprintStyleMovement(player, data.getSprintSpeed());
                Objects.requireNonNull(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)).setBaseValue(data.getSpiritualHealth());
                // Runs last so the saved health is clamped against the newly set max health rather
                // than the default one.
                player.setHealth((float) data.getHealth());
            }
        }
    }
}
