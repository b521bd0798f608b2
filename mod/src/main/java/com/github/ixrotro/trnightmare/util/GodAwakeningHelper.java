/*
 * Drives two god awakenings for server players, keeping every flag and countdown in the player's
 * persistent NBT so progress survives relogs. tick is meant to run each server tick: it strips
 * awakening states that clash with the soul trait, counts down the Evil God sleep, counts down or
 * starts the Saint Parade, and periodically evolves resistances for awakened gods. The evil path
 * collects a share of killed entities' EP in onKill until a cap starts a forced sleep that ends in
 * awakenEvilGod. The holy path starts a long parade once requirements are met, and it only counts
 * down while strong subordinates stay close, ending in awakenHolyGod. progress and forceAwaken
 * take a free-form type name and share normalizeType.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.network.play2client.GodAwakeningFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class GodAwakeningHelper {
    public static final String EVIL_GOD_TAG = "trnightmareEvilGod";
    public static final String HOLY_GOD_TAG = "trnightmareHolyGod";
    /**
     * DigitalNatureHelper reads this flag, and it is the only thing its time-stop check accepts.
     */
    public static final String DIGITAL_NATURE_TAG = "trnightmareDigitalNature";
    /**
     * Running total of EP gathered from kills, stored as a double and capped at
     * HALLOWEEN_CARNIVAL_EP.
     */
    private static final String HALLOWEEN_EP_TAG = "trnightmareHalloweenCarnivalEP";
    private static final String HALLOWEEN_SLEEP_TAG = "trnightmareHalloweenCarnivalSleepTicks";
    private static final String SAINT_PARADE_TAG = "trnightmareSaintParadeTicks";
    private static final String SAINT_PARADE_WARNING_TAG = "trnightmareSaintParadeWarningTicks";

    private static final double MIN_AWAKENING_EP = 25_000_000.0;
    private static final double HALLOWEEN_CARNIVAL_EP = 500_000_000.0;
    /**
     * 1200 ticks, shown by formatTicks as 1m 0s.
     */
    private static final int HALLOWEEN_SLEEP_TICKS = 1200;
    /**
     * Counted parade ticks, not wall time: 36000 ticks display as 30m 0s, and paused ticks do not
     * count.
     */
    private static final int SAINT_PARADE_TICKS = 36_000;
    private static final int SAINT_PARADE_NEARBY_SUBORDINATES = 7;
    private static final double SAINT_PARADE_SUBORDINATE_EP = 300_000.0;
    private static final double SAINT_PARADE_RADIUS = 32.0;
    private static final int RESISTANCE_EVOLUTION_INTERVAL = 100;

    private GodAwakeningHelper() {
    }

    public static boolean isEvilGod(ServerPlayer player) {
        return player.getPersistentData().getBoolean(EVIL_GOD_TAG);
    }

    public static boolean isHolyGod(ServerPlayer player) {
        return player.getPersistentData().getBoolean(HOLY_GOD_TAG);
    }

    /**
     * Runs every tick, so it only syncs and messages when something was actually cleared;
     * evil-trait gods lose true demon lord status and holy-trait gods lose the hero egg, and both
     * lose true hero state.
     */
    public static void enforceAwakeningLocks(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean changed = false;
        if (isEvilTraitGod(player)) {
            if (existence.isTrueDemonLord()) {
                existence.setTrueDemonLord(false);
                changed = true;
            }
            // The |= keeps an earlier true even when clearHeroState finds nothing to remove.
            changed |= clearHeroState(player, existence);
        }
        if (isHolyTraitGod(player)) {
            if (existence.isHeroEgg()) {
                existence.setHeroEgg(false);
                changed = true;
            }
            changed |= clearHeroState(player, existence);
        }
        if (changed) {
            existence.markDirty();
            TensuraPlayerCapability.sync(player);
            player.displayClientMessage(Component.literal("Your Godly soul rejects that awakening path.").withStyle(ChatFormatting.RED), false);
        }
    }

    /**
     * Kills are ignored once awakened, during the sleep, or below 25,000,000 EP; because the sleep
     * guard blocks further kills, the total cannot grow after the cap is reached.
     */
    public static void onKill(ServerPlayer player, LivingEntity killed) {
        if (!isEvilTraitGod(player) || isEvilGod(player) || isHalloweenSleeping(player) || getEp(player) < MIN_AWAKENING_EP) return;
        // The player gains 10% of the victim's EP, clamped at zero: a 3,000,000 EP victim adds
        // 300,000.
        double gained = Math.max(0.0, TensuraStorages.getExistenceFrom(killed).getEP() * 0.1);
        if (gained <= 0.0) return;
        CompoundTag data = player.getPersistentData();
        // Example: 499,900,000 stored plus 300,000 gained clamps to 500,000,000, which meets the
        // cap and starts the sleep below.
        double total = Math.min(HALLOWEEN_CARNIVAL_EP, data.getDouble(HALLOWEEN_EP_TAG) + gained);
        data.putDouble(HALLOWEEN_EP_TAG, total);
        if (total >= HALLOWEEN_CARNIVAL_EP) {
            data.putInt(HALLOWEEN_SLEEP_TAG, HALLOWEEN_SLEEP_TICKS);
            player.displayClientMessage(Component.literal("The Halloween Carnival begins.").withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /**
     * tickSaintParade runs before tryStartSaintParade, so a parade started this tick first counts
     * down on the next one, and one that finishes here has already set the holy flag that stops it
     * restarting.
     */
    public static void tick(ServerPlayer player) {
        enforceAwakeningLocks(player);
        tickHalloweenCarnival(player);
        tickSaintParade(player);
        tryStartSaintParade(player);
        // Every 100th tick of the player's tick count, only for players who have finished an
        // awakening.
        if (player.tickCount % RESISTANCE_EVOLUTION_INTERVAL == 0 && (isHolyGod(player) || isEvilGod(player))) {
            evolveResistances(player);
        }
    }

    public static void evolveResistances(ServerPlayer player) {
        // Loops over a snapshot of the learned skills so changes evolveToNullification makes to
        // the storage cannot disturb the iteration.
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if ((Object) instance.getSkill() instanceof ResistSkill resist) {
                resist.evolveToNullification(instance, player);
            }
        }
    }

    public static boolean hasDigitalNatureTag(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(DIGITAL_NATURE_TAG);
    }

    /**
     * Case, underscores and hyphens are ignored, so "Evil_God", "evil-god" and "EVILGOD" all
     * match.
     */
    public static boolean isAwakeningType(String type) {
        String normalized = normalizeType(type);
        return "evilgod".equals(normalized) || "holygod".equals(normalized);
    }

    /**
     * Builds chat lines for one awakening type; the holy checklist shows the same conditions
     * meetsSaintParadeRequirements uses, and an unrecognised type returns a single red hint line.
     */
    public static List<Component> progress(ServerPlayer player, String type) {
        String normalized = normalizeType(type);
        ArrayList<Component> lines = new ArrayList<>();
        if ("evilgod".equals(normalized)) {
            lines.add(Component.literal("Evil God Awakening").withStyle(ChatFormatting.DARK_PURPLE));
            lines.add(checkLine("Awakened", isEvilGod(player)));
            lines.add(checkLine("Evil Soul Trait", SoulCapabilityProvider.get(player).getSoulTrait() == SoulTrait.EVIL));
            lines.add(checkLine("God", FaithHelper.isGod(player)));
            lines.add(progressLine("EP", getEp(player), MIN_AWAKENING_EP));
            lines.add(progressLine("Halloween Carnival", player.getPersistentData().getDouble(HALLOWEEN_EP_TAG), HALLOWEEN_CARNIVAL_EP));
            int sleepTicks = player.getPersistentData().getInt(HALLOWEEN_SLEEP_TAG);
            // The sleep countdown line appears only while the sleep is running.
            if (sleepTicks > 0) lines.add(Component.literal("Carnival sleep: " + formatTicks(sleepTicks) + " remaining").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if ("holygod".equals(normalized)) {
            int lightLevel = TensuraSkillCompat.getSpiritLevel(player, Element.LIGHT);
            int darknessLevel = TensuraSkillCompat.getSpiritLevel(player, Element.DARKNESS);
            int spiritLords = spiritLordCount(player);
            int paradeTicks = player.getPersistentData().getInt(SAINT_PARADE_TAG);
            lines.add(Component.literal("Holy God Awakening").withStyle(ChatFormatting.GOLD));
            lines.add(checkLine("Awakened", isHolyGod(player)));
            lines.add(checkLine("Holy Soul Trait", SoulCapabilityProvider.get(player).getSoulTrait() == SoulTrait.HOLY));
            lines.add(checkLine("God", FaithHelper.isGod(player)));
            lines.add(progressLine("EP", getEp(player), MIN_AWAKENING_EP));
            lines.add(progressLine("Subordinates", FaithHelper.subordinateCount(player), 100.0));
            lines.add(progressLine("Spirit Lords excluding Darkness", spiritLords, 4));
            lines.add(checkLine("Light Spirit Lord", lightLevel >= 4));
            lines.add(checkLine("No Darkness Spirit Lord", darknessLevel < 4));
            lines.add(progressLine("Nearby strong subordinates", nearbyStrongSubordinates(player), SAINT_PARADE_NEARBY_SUBORDINATES));
            if (paradeTicks > 0) lines.add(Component.literal("Saint Parade: " + formatTicks(paradeTicks) + " remaining").withStyle(ChatFormatting.YELLOW));
        } else {
            lines.add(Component.literal("Unknown awakening type. Use EvilGod or HolyGod.").withStyle(ChatFormatting.RED));
        }
        return lines;
    }

    /**
     * Returns true for either recognised type even when nothing had to change, and false only for
     * an unrecognised name.
     */
    public static boolean forceAwaken(ServerPlayer player, String type) {
        String normalized = normalizeType(type);
        if ("evilgod".equals(normalized)) {
            if (!isEvilGod(player)) {
                // Clearing the sleep counter stops tickHalloweenCarnival from awakening the player
                // a second time and multiplying their EP again.
                player.getPersistentData().remove(HALLOWEEN_SLEEP_TAG);
                awakenEvilGod(player);
            }
            return true;
        }
        if ("holygod".equals(normalized)) {
            // There is no already-awakened guard on this path, so repeating it reruns
            // awakenHolyGod; clearing the warning counter makes a later pause warn at once.
            player.getPersistentData().remove(SAINT_PARADE_WARNING_TAG);
            awakenHolyGod(player);
            return true;
        }
        return false;
    }

    /**
     * Clears both the true hero flag and the TRUE_HERO ultimate skill, reporting whether either
     * was present.
     */
    private static boolean clearHeroState(ServerPlayer player, IExistence existence) {
        boolean changed = false;
        if (existence.isTrueHero()) {
            existence.setTrueHero(false);
            changed = true;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill((ManasSkill) UltimateSkills.TRUE_HERO.get()).isPresent()) {
            storage.forgetSkill((ManasSkill) UltimateSkills.TRUE_HERO.get());
            changed = true;
        }
        return changed;
    }

    /**
     * While the counter is positive the effects are reapplied each tick; a stored 1 becomes 0, the
     * counter is removed and the awakening fires, so the sleep lasts exactly 1200 ticks.
     */
    private static void tickHalloweenCarnival(ServerPlayer player) {
        if (!isHalloweenSleeping(player)) return;
        forceAwakeningSleep(player);
        CompoundTag data = player.getPersistentData();
        int ticks = data.getInt(HALLOWEEN_SLEEP_TAG) - 1;
        if (ticks > 0) {
            data.putInt(HALLOWEEN_SLEEP_TAG, ticks);
        } else {
            data.remove(HALLOWEEN_SLEEP_TAG);
            awakenEvilGod(player);
        }
    }

    /**
     * Starts only when the player is not yet a Holy God and no parade is running; once started,
     * the requirements are not checked again and only the nearby-subordinate count gates progress.
     */
    private static void tryStartSaintParade(ServerPlayer player) {
        if (!isHolyGod(player) && !isSaintParadeActive(player) && meetsSaintParadeRequirements(player)) {
            player.getPersistentData().putInt(SAINT_PARADE_TAG, SAINT_PARADE_TICKS);
            player.displayClientMessage(Component.literal("The Saint Parade begins. Remain near your strongest subordinates.").withStyle(ChatFormatting.GOLD), false);
        }
    }

    private static void tickSaintParade(ServerPlayer player) {
        if (!isSaintParadeActive(player)) return;
        CompoundTag data = player.getPersistentData();
        // The parade only counts down while enough strong subordinates are nearby
        if (nearbyStrongSubordinates(player) < SAINT_PARADE_NEARBY_SUBORDINATES) {
            // Counts paused ticks so the warning shows on counts 1, 201, 401 and so on:
            // immediately, then every 200 ticks.
            int warning = data.getInt(SAINT_PARADE_WARNING_TAG) + 1;
            data.putInt(SAINT_PARADE_WARNING_TAG, warning);
            if (warning % 200 == 1) {
                player.displayClientMessage(Component.literal("Saint Parade paused: gather at least 7 subordinates above 300,000 EP nearby.").withStyle(ChatFormatting.YELLOW), false);
            }
            return;
        }
        // Resetting the warning counter makes the next pause warn immediately.
        data.remove(SAINT_PARADE_WARNING_TAG);
        // A stored 1 becomes 0 here and awakenHolyGod removes the parade counter, ending the
        // parade.
        int ticks = data.getInt(SAINT_PARADE_TAG) - 1;
        if (ticks > 0) {
            data.putInt(SAINT_PARADE_TAG, ticks);
        } else {
            awakenHolyGod(player);
        }
    }

    /**
     * Removing the parade counter first makes isSaintParadeActive false; the effect packet gets 0
     * here where the evil path sends 1.
     */
    private static void awakenHolyGod(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(SAINT_PARADE_TAG);
        data.putBoolean(HOLY_GOD_TAG, true);
        evolveResistances(player);
        GodAwakeningFxPacket.send(player, 0);
        player.displayClientMessage(Component.literal("You have awakened as a Holy God.").withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Sets the flag before anything else and drops the spent EP total; the resistance evolution
     * here happens immediately rather than waiting for the 100-tick interval.
     */
    private static void awakenEvilGod(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putBoolean(EVIL_GOD_TAG, true);
        data.remove(HALLOWEEN_EP_TAG);
        grantTenTimesEp(player);
        makeDigitalNature(player);
        evolveResistances(player);
        GodAwakeningFxPacket.send(player, 1);
        player.displayClientMessage(Component.literal("You have awakened as an Evil God.").withStyle(ChatFormatting.DARK_PURPLE), false);
    }

    /**
     * Multiplies base magicule and aura by ten and refills the current values to the new base, so
     * 2,000,000 base magicule becomes 20,000,000 with a full pool; EP is then recomputed and
     * synced even when the capability is absent.
     */
    private static void grantTenTimesEp(ServerPlayer player) {
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            cap.setBaseMagicule(cap.getBaseMagicule() * 10.0, player);
            cap.setBaseAura(cap.getBaseAura() * 10.0, player);
            cap.setMagicule(cap.getBaseMagicule());
            cap.setAura(cap.getBaseAura());
            cap.markDirty();
        });
        TensuraEPCapability.updateEP(player);
        TensuraPlayerCapability.sync(player);
    }

    private static void makeDigitalNature(ServerPlayer player) {
        player.getPersistentData().putBoolean(DIGITAL_NATURE_TAG, true);
        if (DigitalNatureHelper.isDigitallyNatured(player)) return;
        ManasRace manas = ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
        if (manas != null) {
            RaceAPI.getRaceFrom(player).setRace(manas, false);
        }
    }

    /**
     * Each effect lasts 40 ticks but is reapplied every sleeping tick; the amplifiers are set to
     * 255, the effects are hidden, and horizontal speed is zeroed while vertical speed is kept so
     * falling continues.
     */
    private static void forceAwakeningSleep(ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 255, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 255, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 255, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false));
        player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
    }

    /**
     * A missing tag reads as 0, so players who never started the carnival are not sleeping.
     */
    private static boolean isHalloweenSleeping(ServerPlayer player) {
        return player.getPersistentData().getInt(HALLOWEEN_SLEEP_TAG) > 0;
    }

    private static boolean isSaintParadeActive(ServerPlayer player) {
        return player.getPersistentData().getInt(SAINT_PARADE_TAG) > 0;
    }

    private static boolean meetsSaintParadeRequirements(ServerPlayer player) {
        return isHolyTraitGod(player)
                && getEp(player) >= MIN_AWAKENING_EP
                && FaithHelper.subordinateCount(player) >= 100
                && hasSaintParadeSpiritLords(player);
    }

    /**
     * Light must reach level 4, Darkness must stay below 4, and at least four non-Darkness
     * elements including Light must reach 4.
     */
    private static boolean hasSaintParadeSpiritLords(ServerPlayer player) {
        if (TensuraSkillCompat.getSpiritLevel(player, Element.LIGHT) < 4) return false;
        if (TensuraSkillCompat.getSpiritLevel(player, Element.DARKNESS) >= 4) return false;
        return spiritLordCount(player) >= 4;
    }

    private static int spiritLordCount(ServerPlayer player) {
        int spiritLords = 0;
        for (Element element : Element.values()) {
            if (element != Element.DARKNESS && TensuraSkillCompat.getSpiritLevel(player, element) >= 4) {
                spiritLords++;
            }
        }
        return spiritLords;
    }

    /**
     * Searches a box grown by 32 blocks on every side rather than a sphere, counting living
     * subordinates other than the player with at least 300,000 EP.
     */
    private static int nearbyStrongSubordinates(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(SAINT_PARADE_RADIUS),
                entity -> entity != player
                        && entity.isAlive()
                        && SubordinateHelper.isSubordinate(player, entity)
                        && TensuraStorages.getExistenceFrom(entity).getEP() >= SAINT_PARADE_SUBORDINATE_EP
        ).size();
    }

    private static boolean isEvilTraitGod(ServerPlayer player) {
        return SoulCapabilityProvider.get(player).getSoulTrait() == SoulTrait.EVIL && FaithHelper.isGod(player);
    }

    private static boolean isHolyTraitGod(ServerPlayer player) {
        return SoulCapabilityProvider.get(player).getSoulTrait() == SoulTrait.HOLY && FaithHelper.isGod(player);
    }

    private static double getEp(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getEP();
    }

    /**
     * Null becomes an empty string, which matches neither awakening type.
     */
    private static String normalizeType(String type) {
        return type == null ? "" : type.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }

    private static Component checkLine(String label, boolean passed) {
        return Component.literal((passed ? "[OK] " : "[NO] ") + label).withStyle(passed ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Values are truncated to whole numbers for display: 12,345,678.9 of 25,000,000 shows as "EP:
     * 12345678 / 25000000" in red.
     */
    private static Component progressLine(String label, double current, double required) {
        boolean passed = current >= required;
        return Component.literal((passed ? "[OK] " : "[NO] ") + label + ": " + (long) current + " / " + (long) required)
                .withStyle(passed ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Assumes 20 ticks per second: 36000 ticks gives "30m 0s" and 1199 ticks gives "0m 59s".
     */
    private static String formatTicks(int ticks) {
        int seconds = Math.max(0, ticks / 20);
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }
}
