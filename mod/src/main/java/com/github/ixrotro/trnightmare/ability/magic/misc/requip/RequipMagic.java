/*
 * Lets a server player swap between up to five stored armor loadouts, store their worn gear into
 * one by holding shift, or open an armory menu, all through one skill whose six submodes come from
 * a fixed mapping. Releasing the skill key leads to onRelease, which either opens the menu or
 * sends the loadout index to storeGear or equipLoadout. Both of those first pass the checks in
 * ready, and storeGear returns early when a store fails. Slot contents, names and unlocks live in
 * RequipStorage. Names are also copied onto the skill tag so getModeName can read them.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;
import com.github.ixrotro.trnightmare.menu.RequipArmoryMenu;
import com.github.ixrotro.trnightmare.registry.magic.RequipMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Requip (misc): swaps armor loadouts, or stores the worn gear into one while
 * shifting. Submode {@link #ARMORY} opens the armory menu; the others map to
 * the five loadout slots.
 */
public class RequipMagic extends AbstractRequipMagic {
    /**
     * The armory sits in the middle of the six modes, so modes 0-2 and 4-5 stand for loadouts 0-4.
     */
    public static final int ARMORY = 3;
    public static final int MODES = 6;

    private static int loadoutOf(int mode) {
        // Trace: mode 2 gives loadout 2, mode 3 gives -1 for the armory, and mode 5 gives loadout
        // 4.
        return mode < ARMORY ? mode : (mode == ARMORY ? -1 : mode - 1);
    }

    private static int modeOf(int loadout) {
        // Inverse of loadoutOf for loadouts 0-4: loadout 3 gives mode 4, so this never returns the
        // armory mode.
        return loadout < ARMORY ? loadout : loadout + 1;
    }

    /**
     * The loadout index is appended to this key, so loadout 2's name is stored under RequipName2.
     */
    private static final String NAME_TAG = "RequipName";

    public RequipMagic() {
        super("requip");
    }

    private static NightmareRequipMagicConfig.Requip cfg() {
        return config().Requip;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod keeps negative modes in range, so mode -1 becomes 5 and reads as
        // "requip.loadout_5".
        int m = Math.floorMod(mode, MODES);
        return m == ARMORY ? "requip.armory" : "requip.loadout_" + (loadoutOf(m) + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        int m = Math.floorMod(mode, MODES);
        // For the armory this is -1, but it goes unused there because the name stays empty.
        int loadout = loadoutOf(m);
        // Loadouts named on the armory menu show their name here; the armory
        // slot always reads the same.
        String name = m == ARMORY || instance.getTag() == null
                ? "" : instance.getTag().getString(NAME_TAG + loadout);
        return name.isEmpty()
                ? Component.translatable("trnightmare.magic.requip.mode." + m)
                : Component.translatable("trnightmare.magic.requip.mode.named",
                        loadout + 1, name);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The armory maps to -1, so it passes the check below whenever the unlocked count is zero
        // or more.
        int unlocked = RequipStorage.unlocked(entity);
        int next = Math.floorMod(mode, MODES);
        // Step over loadouts the player has not unlocked yet instead of stalling
        // on them; the armory submode is always reachable.
        for (int i = 0; i < MODES; i++) {
            // Example: with 2 unlocked, stepping forward from mode 1 reaches mode 2, which is
            // loadout 2 and not below 2, and then mode 3, the armory, which is returned.
            next = Math.floorMod(next + (reverse ? -1 : 1), MODES);
            if (loadoutOf(next) < unlocked) {
                return next;
            }
        }
        // Only reached when none of the six steps found a usable mode.
        return ARMORY;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Opening the armory menu never costs magicules.
        if (Math.floorMod(mode, MODES) == ARMORY) {
            return 0;
        }
        boolean armoryOpen = entity instanceof Player player
                && player.containerMenu instanceof com.github.ixrotro.trnightmare.menu.RequipArmoryMenu;
        // Shifting outside the armory menu means storing gear, which is free; with the armory menu
        // open, even a shifted cast is charged the configured cost.
        return entity.isShiftKeyDown() && !armoryOpen ? 0 : cfg().magiculeCost;
    }

    public static Optional<ManasSkillInstance> instanceOf(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(RequipMagics.REQUIP.get());
    }

    /**
     * Renames a loadout slot; an empty name resets it.
     */
    public static void rename(ServerPlayer player, int loadout, String raw) {
        // Accepts only the five loadout indexes 0-4.
        if (loadout < 0 || loadout >= 5) {
            return;
        }
        RequipStorage.rename(player, loadout, raw);
        // Reads the name back from storage after the rename, so the tag copy matches what storage
        // kept rather than the raw input.
        String clean = RequipStorage.name(player, loadout);
        // Mirrored onto the skill tag too, so the mode name can show it.
        instanceOf(player).ifPresent(instance -> {
            var tag = instance.getOrCreateTag();
            if (clean.isEmpty()) {
                tag.remove(NAME_TAG + loadout);
            } else {
                tag.putString(NAME_TAG + loadout, clean);
            }
            // Flags the instance as changed after the tag edit.
            instance.markDirty();
        });
    }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only server-side players can start the skill; other entities never reach onRelease's
        // gear logic.
        return entity instanceof ServerPlayer;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Stored loadouts are handed back through RequipStorage.spill before the skill is
            // removed.
            RequipStorage.spill(player);
        }
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Client-side calls and non-player entities do nothing here.
        if (!(entity.level() instanceof ServerLevel) || !(entity instanceof ServerPlayer player)) {
            return;
        }
        int m = Math.floorMod(mode, MODES);
        if (m == ARMORY) {
            if (!isCastingBlocked(instance, entity)) {
                com.github.ixrotro.trnightmare.menu.RequipArmoryMenu.open(player);
            }
            return;
        }
        int loadout = loadoutOf(m);
        // Shift chooses between storing what is worn and equipping the slot.
        if (player.isShiftKeyDown()) {
            storeGear(instance, player, loadout);
        } else {
            equipLoadout(instance, player, loadout);
        }
    }

    /**
     * Checks run in this order: a locked slot sends a message, a cooldown rejects silently, then
     * the casting block is checked. The cooldown key is the slot's own mode index, which matches
     * the keys set in equipLoadout.
     */
    private boolean ready(ManasSkillInstance instance, ServerPlayer player, int loadout) {
        if (loadout >= RequipStorage.unlocked(player)) {
            fail(player, "trnightmare.magic.requip.locked");
            return false;
        }
        int mode = modeOf(loadout);
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) {
            return false;
        }
        return !isCastingBlocked(instance, player);
    }

    /**
     * Stores the worn gear into a loadout slot.
     */
    public void storeGear(ManasSkillInstance instance, ServerPlayer player, int loadout) {
        // Out-of-range slots, non-server levels and failed readiness checks return before storage
        // is touched.
        if (loadout < 0 || loadout >= 5
                || !(player.level() instanceof ServerLevel level) || !ready(instance, player, loadout)) {
            return;
        }
        NightmareRequipMagicConfig.Requip cfg = cfg();
        RequipStorage.Result result = RequipStorage.store(player, loadout, cfg.creativeIgnoresBinding);
        if (result.outcome() != RequipStorage.Outcome.STORED) {
            // Items kept back mean the slot was full; otherwise there was nothing to store. A
            // BLOCKED outcome passes null to fail instead.
            String key = result.kept() > 0 ? "trnightmare.magic.requip.full"
                    : "trnightmare.magic.requip.nothing_to_store";
            // A blocked store shows no message here.
            fail(player, result.outcome() == RequipStorage.Outcome.BLOCKED ? null : key);
            return;
        }
        player.displayClientMessage(Component.translatable("trnightmare.magic.requip.stored",
                RequipStorage.label(player, loadout), names(result.shown()))
                .withStyle(ChatFormatting.GOLD), true);
        RequipArmory.flash(level, player);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /** Equips a loadout slot, checking cast readiness and starting the shared cooldown. */
    public void equipLoadout(ManasSkillInstance instance, ServerPlayer player, int loadout) {
        if (loadout < 0 || loadout >= 5
                || !(player.level() instanceof ServerLevel level) || !ready(instance, player, loadout)) {
            return;
        }
        NightmareRequipMagicConfig.Requip cfg = cfg();
        // An empty slot is reported before the container and energy checks run.
        if (RequipStorage.isEmpty(player, loadout)) {
            fail(player, "trnightmare.magic.requip.empty");
            return;
        }
        // Only from the player inventory or the armory menu.
        if (player.containerMenu != player.inventoryMenu
                && !(player.containerMenu instanceof com.github.ixrotro.trnightmare.menu.RequipArmoryMenu)) {
            return;
        }
        // Returns quietly when the player lacks the energy for this loadout's mode.
        if (EnergyHelper.isOutOfEnergy(player, instance, modeOf(loadout))) {
            return;
        }
        RequipStorage.Result result = RequipStorage.swap(player, loadout,
                cfg.creativeIgnoresBinding);
        // A swap that did not happen shows no message, starts no cooldown and grants no mastery.
        if (result.outcome() != RequipStorage.Outcome.SWAPPED) {
            return;
        }
        MutableComponent line = Component.translatable("trnightmare.magic.requip.equipped",
                RequipStorage.label(player, loadout), names(result.shown())).withStyle(ChatFormatting.GOLD);
        // When the result reports locked items, their count is added in dark red.
        if (result.locked() > 0) {
            line.append(Component.translatable("trnightmare.magic.requip.bound",
                    result.locked()).withStyle(ChatFormatting.DARK_RED));
        }
        player.displayClientMessage(line, true);
        RequipArmory.flash(level, player);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 1.2F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.6F);
        // Every loadout mode shares the cooldown.
        for (int i = 0; i < 5; i++) {
            // Sets the cooldown on modes 0, 1, 2, 4 and 5; the armory mode 3 is never put on
            // cooldown.
            instance.setCoolDown(cfg.cooldown, modeOf(i));
        }
        // A loadout paired with a form tries to enter it (paying its entry
        // cost); otherwise only the change is flashed.
        RequipForm paired = RequipStorage.form(player, loadout);
        // A null pairing, or a form that could not be entered, falls back to the plain change
        // flash.
        if (paired == null || !enterPaired(player, paired)) {
            RequipForms.flashChange(player);
        }
        // Mastery is granted only after a successful swap and its cooldown.
        instance.addMasteryPoint(player);
    }

    private boolean enterPaired(ServerPlayer player, RequipForm form) {
        // The form must allow entry first. Players without infinite materials then need at least
        // the form's entry cost in magicules, which is drained before entering.
        if (!RequipForms.canEnter(player, form)) {
            return false;
        }
        double cost = form.cfg().enterCost;
        if (!player.hasInfiniteMaterials()) {
            if (TensuraStorages.getExistenceFrom(player).getMagicule() < cost) {
                return false;
            }
            EnergyHelper.drainEnergy(player, null, cost, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
        return RequipForms.enter(player, form, true);
    }

    /**
     * Left empty because all effects happen in onRelease.
     */
    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
    }

    private static net.minecraft.network.chat.Component names(java.util.List<ItemStack> stacks) {
        // An empty list shows the translated "nothing" text instead of a blank.
        if (stacks.isEmpty()) {
            return net.minecraft.network.chat.Component.translatable("trnightmare.magic.requip.nothing");
        }
        var out = net.minecraft.network.chat.Component.empty();
        // Joins the item names with ", ", for example "Helmet, Boots".
        for (int i = 0; i < stacks.size(); i++) {
            if (i > 0) {
                out.append(net.minecraft.network.chat.Component.literal(", "));
            }
            out.append(stacks.get(i).getHoverName());
        }
        return out;
    }
}
