/*
 * Turns a Gilgamesh skill instance into a tier, and each tier into an ordered array of global mode
 * ids that forms its right-click menu. Every entry point takes a 0-based UI index, resolves it
 * through that array to a global mode, and dispatches press, hold, release, scroll and the passive
 * tick to the feature helpers. Per-mode cooldowns are kept per menu slot, so the array order fixes
 * both what the UI shows and which cooldown slot a mode uses. Saving a storehouse first hands
 * invalid stacks back to the entity, then saves the container and marks the instance and the
 * entity's skills as changed.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MythGodGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TreasureGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UrukKingGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BabylonSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Shared logic for the tiered Gilgamesh skills. */
public final class GilgameshSkillCore {
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private GilgameshSkillCore() {
    }

    // ===== Global mode ids =====
    public static final int MODE_ENKIDU = 0;
    /**
     * Global ids are fixed and do not depend on menu position. For example, MODE_GATE (2) sits at
     * UI index 2 for BABYLON but at index 3 for KING_OF_URUK.
     */
    public static final int MODE_STOREHOUSE = 1;
    public static final int MODE_GATE = 2;
    public static final int MODE_EA = 3;
    public static final int MODE_GOLDEN_ARMOR = 4;
    public static final int MODE_ENUMA_ELISH = 5;
    public static final int MODE_MARDUK_AXE = 6;
    public static final int MODE_SUPREME_PRESENCE = 7;
    public static final int MODE_OMNISCIENT_SCAN = 8;
    public static final int MODE_TERRITORY = 9;
    public static final int MODE_MELAMMU_DINGIR = 10;
    public static final int MODE_ENKIDU_MANAS = 11;
    public static final int MODE_MYSTIC_CODE = 12;
    public static final int MODE_GODS_RESOLUTION = 13;
    public static final int MODE_PHANTASMAL = 14;
    public static final int MODE_SPELL_CODEX = 15;
    public static final int MODE_SEVERING_WINDS = 16;

    /** Tier of the given skill instance, or {@code null} if it isn't a Gilgamesh skill. */
    @Nullable
    public static GilgameshTier tierOf(ManasSkillInstance instance) {
        // Each known skill class is checked in turn. Any other skill yields null, which slotOf
        // turns into -1 and which makes the cooldown helpers do nothing.
        ManasSkill skill = instance.getSkill();
        if (skill instanceof BabylonSkill) return GilgameshTier.BABYLON;
        if (skill instanceof TreasureGilgameshSkill) return GilgameshTier.LORD_OF_TREASURES;
        if (skill instanceof UrukKingGilgameshSkill) return GilgameshTier.KING_OF_URUK;
        if (skill instanceof MythGodGilgameshSkill) return GilgameshTier.GOD_OF_MYTH;
        return null;
    }

    /** Slot index of a GLOBAL mode within the right-click menu ({@code -1} if that tier lacks it). */
    public static int slotOf(ManasSkillInstance instance, int mode) {
        // The slot is found by a linear search for the first matching entry. For example,
        // GOD_OF_MYTH with MODE_PHANTASMAL returns 7, and BABYLON with MODE_EA returns -1.
        GilgameshTier tier = tierOf(instance);
        if (tier == null) return -1;
        int[] modes = modesFor(tier);
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == mode) {
                return i;
            }
        }
        return -1;
    }

    /** Sets the cooldown of a mode at its menu slot. No-op if the mode isn't in this tier's menu. */
    public static void setCooldown(ManasSkillInstance instance, int mode, int seconds) {
        int slot = slotOf(instance, mode);
        if (slot >= 0) {
            // Cooldowns are keyed by slot rather than by mode id. Storehouse therefore uses slot 1
            // at BABYLON but slot 2 at KING_OF_URUK.
            instance.setCoolDown(seconds, slot);
        }
    }

    /** {@code true} while the mode's per-slot cooldown is running ({@code false} when the mode isn't in this tier). */
    public static boolean onCooldown(ManasSkillInstance instance, int mode) {
        int slot = slotOf(instance, mode);
        // Short-circuiting means onCoolDown is never asked about slot -1.
        return slot >= 0 && instance.onCoolDown(slot);
    }

    /** Menu modes exposed at each tier, in menu order. */
    public static int[] modesFor(GilgameshTier tier) {
        // A fresh array is built on every call, so a caller that changes the returned array cannot
        // affect other callers. Reordering an entry shifts its UI index and its cooldown slot
        // together.
        return switch (tier) {
            case BABYLON -> new int[]{MODE_ENKIDU, MODE_STOREHOUSE, MODE_GATE};
            case LORD_OF_TREASURES -> new int[]{MODE_ENKIDU, MODE_STOREHOUSE, MODE_GATE, MODE_EA, MODE_GOLDEN_ARMOR, MODE_ENUMA_ELISH};
            case KING_OF_URUK -> new int[]{MODE_MARDUK_AXE, MODE_MYSTIC_CODE, MODE_STOREHOUSE, MODE_GATE, MODE_OMNISCIENT_SCAN, MODE_TERRITORY, MODE_MELAMMU_DINGIR, MODE_SPELL_CODEX};
            case GOD_OF_MYTH -> new int[]{MODE_ENKIDU_MANAS, MODE_STOREHOUSE, MODE_GATE, MODE_OMNISCIENT_SCAN, MODE_TERRITORY, MODE_MELAMMU_DINGIR, MODE_SEVERING_WINDS, MODE_PHANTASMAL, MODE_SPELL_CODEX};
        };
    }

    /** Global mode for a 0-based UI index; out-of-range indices fall back to the tier's first mode. */
    public static int resolveMode(GilgameshTier tier, int uiMode) {
        int[] modes = modesFor(tier);
        // Both negative and too-large indices map to the first entry. For example, BABYLON with
        // uiMode 5 or -1 gives MODE_ENKIDU.
        return uiMode >= 0 && uiMode < modes.length ? modes[uiMode] : modes[0];
    }

    /** Number of wheel segments to render at this tier. */
    public static int modeCount(GilgameshTier tier) {
        return modesFor(tier).length;
    }

    public static Component modeName(GilgameshTier tier, int uiMode) {
        // The tier-specific names are checked before the generic switch, because the switch would
        // otherwise return the plain name. Omniscient Scan is renamed at every tier, and Mystic
        // Code only at KING_OF_URUK.
        int mode = resolveMode(tier, uiMode);
        // Tier-specific display names.
        if (mode == MODE_SUPREME_PRESENCE && tier == GilgameshTier.KING_OF_URUK) {
            return Component.translatable("trnightmare.skill.mode.gilgamesh.shah_naqba_imuru");
        }
        if (mode == MODE_OMNISCIENT_SCAN) {
            return Component.translatable("trnightmare.skill.mode.gilgamesh.omniscient_star");
        }
        if (mode == MODE_MYSTIC_CODE && tier == GilgameshTier.KING_OF_URUK) {
            return Component.translatable("trnightmare.skill.mode.gilgamesh.mystic_codex");
        }
        return switch (mode) {
            case MODE_ENKIDU -> Component.translatable("trnightmare.skill.mode.gilgamesh.enkidu");
            case MODE_STOREHOUSE -> storehouseTitle(tier);
            case MODE_GATE -> Component.translatable("trnightmare.skill.mode.gilgamesh.gate");
            case MODE_EA -> Component.translatable("trnightmare.skill.mode.gilgamesh.ea");
            case MODE_GOLDEN_ARMOR -> Component.translatable("trnightmare.skill.mode.gilgamesh.golden_armor");
            case MODE_ENUMA_ELISH -> Component.translatable("trnightmare.skill.mode.gilgamesh.enuma_elish");
            case MODE_MARDUK_AXE -> Component.translatable("trnightmare.skill.mode.gilgamesh.marduk_axe");
            case MODE_SUPREME_PRESENCE -> Component.translatable("trnightmare.skill.mode.gilgamesh.supreme_presence");
            case MODE_OMNISCIENT_SCAN -> Component.translatable("trnightmare.skill.mode.gilgamesh.omniscient_scan");
            case MODE_TERRITORY -> Component.translatable("trnightmare.skill.mode.gilgamesh.territory");
            case MODE_MELAMMU_DINGIR -> Component.translatable("trnightmare.skill.mode.gilgamesh.melammu_dingir");
            case MODE_ENKIDU_MANAS -> Component.translatable("trnightmare.skill.mode.gilgamesh.enkidu_manas");
            case MODE_MYSTIC_CODE -> Component.translatable("trnightmare.skill.mode.gilgamesh.mystic_code");
            case MODE_GODS_RESOLUTION -> Component.translatable("trnightmare.skill.mode.gilgamesh.gods_resolution");
            case MODE_PHANTASMAL -> Component.translatable("trnightmare.skill.mode.gilgamesh.phantasmal");
            case MODE_SPELL_CODEX -> Component.translatable("trnightmare.skill.mode.gilgamesh.spell_codex");
            case MODE_SEVERING_WINDS -> Component.translatable("trnightmare.skill.mode.gilgamesh.severing_winds");
            default -> Component.empty();
        };
    }

    /** Storehouse wheel segment title; God of Myth has its own name. */
    public static Component storehouseTitle(GilgameshTier tier) {
        // GOD_OF_MYTH gets its own key, and every other tier falls to the default key.
        MutableComponent component = switch (tier) {
            case GOD_OF_MYTH -> Component.translatable("trnightmare.skill.mode.gilgamesh.storehouse_myth");
            default -> Component.translatable("trnightmare.skill.mode.gilgamesh.storehouse");
        };
        return component;
    }

    /** Passive tick. */
    public static void onTickInSlot(ManasSkillInstance instance, LivingEntity entity, GilgameshTier tier, Skill skill) {
        // Golden Rule and Parallel Being only apply while the skill is slotted.
        if (SkillSlotHelper.isInSlot(entity, instance, skill)) {
            // Only these two calls depend on the slot check. The steps after this block run
            // whether or not the skill is slotted.
            GilgameshMechanics.maintainGoldenRule(entity, tier);
            GilgameshMechanics.ensureParallelBeing(entity, tier);
        }
        // God of Myth: Supreme Presence follows the toggle state.
        if (tier == GilgameshTier.GOD_OF_MYTH) {
            // Disable is called on every tick the toggle is off, not only when it changes, so
            // turning the toggle off takes effect on the next passive tick.
            if (instance.isToggled()) {
                GilgameshSupremePresence.refresh(entity);
            } else {
                GilgameshSupremePresence.disable(entity);
            }
        }
        // King+: Melammu storage drain.
        if (tier.ordinal() >= GilgameshTier.KING_OF_URUK.ordinal() && entity instanceof ServerPlayer sp) {
            GilgameshKingHelper.tickMelammuStorageDrain(instance, sp);
            // tickEveryTick is only reached from here, for King-or-higher server players, although
            // it also checks for ServerPlayer itself.
            tickEveryTick(instance, entity, tier);
        }
        if (entity instanceof ServerPlayer player) {
            // For server players at every tier, the mastery flag is refreshed and the gate channel
            // is ticked against the tier's weapon store on each passive tick.
            GilgameshStorehouseHelper.refreshMasteryFlag(instance, player);
            SpatialStorageContainer weapons = GilgameshStorehouseHelper.weaponStore(instance, player.registryAccess(), tier);
            GilgameshMechanics.tickGateChannel(instance, entity, skill, tier, weapons);
        }
    }

    public static void tickEveryTick(ManasSkillInstance instance, LivingEntity entity, GilgameshTier tier) {
        if (entity instanceof ServerPlayer sp) {
            GilgameshKingHelper.tickMelammu(instance, sp, tier);
        }
    }

    /** Dispatch a manual press by UI index into the tiered menu. */
    public static void onPressed(ManasSkillInstance instance, LivingEntity entity, int uiMode, GilgameshTier tier, Skill skill) {
        // Clients and non-player entities get no effect from a press, because every action below
        // needs a ServerPlayer.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        int mode = resolveMode(tier, uiMode);

        // Shift + Gate cycles the gate sub-mode.
        if (player.isShiftKeyDown() && mode == MODE_GATE) {
            GilgameshMechanics.cycleGateSubMode(instance, tier, player);
            return;
        }

        // Shift + Storehouse cycles the storage kind and opens it, when the tier has more than one kind.
        if (player.isShiftKeyDown() && mode == MODE_STOREHOUSE && GilgameshStorehouseHelper.kindsFor(tier).length > 1) {
            GilgameshStorehouseHelper.Kind kind = GilgameshStorehouseHelper.cycleKind(instance, tier);
            // The translation key is built from the kind's enum name, lowercased with Locale.ROOT
            // so the key does not change with the server's default locale. The message is shown on
            // the action bar because of the true argument.
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.storehouse." + kind.name().toLowerCase(Locale.ROOT))
                    .withStyle(ChatFormatting.GOLD), true);
            // Melammu's open state is cleared before the storage opens, in both storehouse paths.
            GilgameshKingHelper.clearMelammuOpen(instance);
            // When the skill does not implement ISpatialStorage, the kind is still cycled and
            // announced but nothing opens.
            if (skill instanceof ISpatialStorage storage) {
                storage.openSpatialStorage(entity, instance);
            }
            return;
        }

        switch (mode) {
            case MODE_ENKIDU -> GilgameshMechanics.castEnkidu(instance, entity, skill, tier, mode);
            case MODE_STOREHOUSE -> {
                // An unshifted press refreshes the mastery flag before opening, so the storage
                // opens with the current mastery state.
                GilgameshStorehouseHelper.refreshMasteryFlag(instance, entity);
                GilgameshKingHelper.clearMelammuOpen(instance);
                if (skill instanceof ISpatialStorage storage) storage.openSpatialStorage(entity, instance);
            }
            case MODE_GATE -> GilgameshMechanics.beginGateChannel(instance, entity, tier);
            case MODE_EA -> GilgameshArtifactsHelper.summonEa(instance, entity, mode);
            case MODE_GOLDEN_ARMOR -> GilgameshArtifactsHelper.summonGoldenArmor(instance, entity, mode);
            case MODE_ENUMA_ELISH -> GilgameshArtifactsHelper.beginEnumaElish(instance, entity, tier);
            case MODE_MARDUK_AXE -> GilgameshArtifactsHelper.summonMardukAxe(instance, entity, mode);
            case MODE_OMNISCIENT_SCAN -> GilgameshKingHelper.omniscientScan(player, instance, mode, tier);
            case MODE_TERRITORY -> GilgameshKingHelper.claimTerritory(player, instance, mode, tier);
            // The shift state is passed on, and the storage argument is null when the skill lacks
            // ISpatialStorage.
            case MODE_MELAMMU_DINGIR -> GilgameshKingHelper.melammuDingir(player, instance, mode, player.isShiftKeyDown(),
                    skill instanceof ISpatialStorage storage ? storage : null, tier);
            // The entity's mastery of this instance is read at press time and passed to the
            // toggle.
            case MODE_ENKIDU_MANAS -> GilgameshEnkiduManas.toggle(instance, entity, instance.isMastered(entity));
            case MODE_MYSTIC_CODE -> GilgameshArtifactsHelper.summonMysticCodex(instance, entity, mode);
            case MODE_PHANTASMAL -> {
                if (player instanceof ServerPlayer sp) NoblePhantasmHelper.openMenu(sp, instance, mode, skill);
            }
            case MODE_SPELL_CODEX -> SpellCodexHelper.openMenu(player, instance, mode);
            case MODE_SEVERING_WINDS -> GilgameshArtifactsHelper.castSeveringWinds(instance, player);
            default -> {
            }
        }
    }

    /** Hold tick for Enuma Elish and the Gate channel. */
    public static boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int uiMode, GilgameshTier tier, Skill skill) {
        // The result is whatever tickEnumaElish or tickGateChannel returns. Every other mode
        // returns false, and a non-server entity in Gate mode returns true without ticking.
        int mode = resolveMode(tier, uiMode);
        if (mode == MODE_ENUMA_ELISH) {
            return GilgameshArtifactsHelper.tickEnumaElish(instance, entity, tier, heldTicks);
        }
        if (mode != MODE_GATE) {
            return false;
        }
        // Start the channel if it isn't running yet.
        if (!instance.getOrCreateTag().getBoolean(GilgameshNbt.GATE_HELD_ACTIVE)) {
            GilgameshMechanics.beginGateChannel(instance, entity, tier);
        }
        if (entity instanceof ServerPlayer player) {
            // The weapon store is looked up again on every held tick rather than cached.
            SpatialStorageContainer weapons = GilgameshStorehouseHelper.weaponStore(instance, player.registryAccess(), tier);
            return GilgameshMechanics.tickGateChannel(instance, entity, skill, tier, weapons);
        }
        return true;
    }

    public static void onRelease(ManasSkillInstance instance, LivingEntity entity, int uiMode, GilgameshTier tier) {
        // Release only ends Gate or Enuma Elish. For any other mode it does nothing.
        int mode = resolveMode(tier, uiMode);
        if (mode == MODE_GATE) {
            GilgameshMechanics.endGateChannel(instance, entity);
        }
        if (mode == MODE_ENUMA_ELISH) {
            GilgameshArtifactsHelper.endEnumaElish(instance);
        }
    }

    /** Scrolling only applies to Gate mode. */
    public static boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int uiMode, GilgameshTier tier) {
        // The scroll permission depends only on the resolved mode, so only Gate mode accepts
        // scrolling at any tier.
        return resolveMode(tier, uiMode) == MODE_GATE;
    }

    public static void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, GilgameshTier tier) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // The count is adjusted first and then read back, so the message shows the value after
        // this scroll next to the tier's scroll cap.
        SpatialStorageContainer weapons = GilgameshStorehouseHelper.weaponStore(instance, player.registryAccess(), tier);
        GilgameshMechanics.adjustGateCount(instance, tier, delta, weapons, player.registryAccess());
        if (entity instanceof Player user) {
            user.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.gate.count",
                    GilgameshMechanics.gateCount(instance, tier, weapons, player.registryAccess()),
                    GilgameshMechanics.gateScrollCap(tier)), true);
        }
    }

    public static int nextMode(ManasSkillInstance instance, int uiMode, boolean reverse, GilgameshTier tier) {
        // The index wraps at both ends. For BABYLON the max is 2, so forward from 2 gives 0 and
        // reverse from 0 gives 2. Any index at or above max moves forward to 0, and any index at
        // or below 0 moves back to max.
        int max = modeCount(tier) - 1;
        return reverse ? (uiMode <= 0 ? max : uiMode - 1) : (uiMode >= max ? 0 : uiMode + 1);
    }

    /** Mode id for the given UI index. */
    public static String getModeId(GilgameshTier tier, int uiMode) {
        // The same override order as modeName is used, so the ids and the display names stay in
        // step for each tier.
        int mode = resolveMode(tier, uiMode);
        if (mode == MODE_SUPREME_PRESENCE && tier == GilgameshTier.KING_OF_URUK) return "gilgamesh.shah_naqba_imuru";
        if (mode == MODE_OMNISCIENT_SCAN) return "gilgamesh.omniscient_star";
        if (mode == MODE_MYSTIC_CODE && tier == GilgameshTier.KING_OF_URUK) return "gilgamesh.mystic_codex";
        return switch (mode) {
            case MODE_ENKIDU -> "gilgamesh.enkidu";
            case MODE_STOREHOUSE -> "gilgamesh.storehouse";
            case MODE_GATE -> "gilgamesh.gate";
            case MODE_EA -> "gilgamesh.ea";
            case MODE_GOLDEN_ARMOR -> "gilgamesh.golden_armor";
            case MODE_ENUMA_ELISH -> "gilgamesh.enuma_elish";
            case MODE_MARDUK_AXE -> "gilgamesh.marduk_axe";
            case MODE_SUPREME_PRESENCE -> "gilgamesh.supreme_presence";
            case MODE_OMNISCIENT_SCAN -> "gilgamesh.omniscient_scan";
            case MODE_TERRITORY -> "gilgamesh.territory";
            case MODE_MELAMMU_DINGIR -> "gilgamesh.melammu_dingir";
            case MODE_ENKIDU_MANAS -> "gilgamesh.enkidu_manas";
            case MODE_MYSTIC_CODE -> "gilgamesh.mystic_code";
            case MODE_GODS_RESOLUTION -> "gilgamesh.gods_resolution";
            case MODE_PHANTASMAL -> "gilgamesh.phantasmal";
            case MODE_SPELL_CODEX -> "gilgamesh.spell_codex";
            case MODE_SEVERING_WINDS -> "gilgamesh.severing_winds";
            // Unknown ids map to the literal "default" rather than to an empty string.
            default -> "default";
        };
    }

    /** Save a storage container to the active kind's storage. */
    public static void saveStorehouse(ManasSkillInstance instance, LivingEntity entity,
                                      SpatialStorageContainer container, GilgameshTier tier) {
        // This overload uses the currently active kind and delegates to the explicit-kind
        // overload.
        saveStorehouse(instance, entity, container, tier, GilgameshStorehouseHelper.activeKind(instance, tier));
    }

    /** Save a storage container to a SPECIFIC kind's storage. */
    public static void saveStorehouse(ManasSkillInstance instance, LivingEntity entity,
                                      SpatialStorageContainer container, GilgameshTier tier,
                                      GilgameshStorehouseHelper.Kind kind) {
        // Eject items that don't belong in this kind before saving.
        for (ItemStack invalid
                : GilgameshStorehouseHelper.sanitizeAndExtractInvalid(container, tier, kind)) {
            if (entity instanceof Player player) {
                // When addItem cannot fully insert the stack it returns false, and whatever is
                // left in the stack is dropped instead.
                if (!player.addItem(invalid)) player.drop(invalid, false);
            } else {
                entity.spawnAtLocation(invalid);
            }
        }
        GilgameshStorehouseHelper.save(instance, container, entity.registryAccess(), tier, kind);
        // After saving, both the skill instance and the entity's whole skill storage are marked
        // dirty, so the saved contents are treated as changed.
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
    }
}
