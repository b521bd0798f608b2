/*
 * Maps one skill's modes onto its sub-ability slots. Mode 0 is the menu mode, and each higher mode
 * resolves through slot() and art() to a sub-instance stored on the host. Cost, name and id
 * queries and the press, hold and release callbacks are forwarded to that art's own skill, using
 * the mode saved in the slot. Arts that are KillingArt get perform calls that also receive the
 * host instance and host mode; any other art gets the plain instance callbacks. On the server,
 * KillingArts.unlockReady runs when the skill is learned, on every tick, and just before the menu
 * opens.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.KillingArt;
import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.KillingArts;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The carrier for the Killing Arts style. It owns no combat logic of its own; it is a
 * mode-based sub-ability holder: mode {@code 0} opens the art selection menu, and every other
 * mode launches the art assigned to the matching sub-slot. Ready arts are unlocked into the
 * sub-slots by {@link KillingArts}.
 */
public class KillingArtsStyleSkill extends Battlewill implements ISubAbilityModeHolder {

    /** Mode 0: opens the art selection screen. */
    public static final int MODE_ARTS = 0;

    /** Offset between the style's own modes and its sub-ability slots. */
    private static final int OFFSET = 1;

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Never acquired through the regular requirement check.
        return false;
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        return OFFSET;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Mode 0 is the menu; every art contributes one more slot.
        return OFFSET + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    /**
     * Cycles through the modes in both directions, with max taken as the last index from
     * instance.getModes(). With three modes (max 2), going forward from 2 wraps to 0 and going
     * back from 0 wraps to 2. With no arts, max is 0 and the mode stays at 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = instance.getModes() - 1;
        if (reverse) return mode <= 0 ? max : mode - 1;
        return mode >= max ? 0 : mode + 1;
    }

    /**
     * Turns a host mode into a sub-slot index by subtracting OFFSET. Mode 3 maps to index 2 and
     * exists only if there are at least three slots. Mode 0 gives a negative index, so the menu
     * mode never resolves to a slot.
     */
    @Nullable
    private static AbilitySlot slot(ManasSkillInstance instance, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - OFFSET;
        return (index < 0 || index >= slots.size()) ? null : slots.get(index);
    }

    /**
     * Looks up the sub-instance registered under the slot's skill. A null slot gives null without
     * touching the map, so callers only need one null check on the result.
     */
    @Nullable
    private static ManasSkillInstance art(ManasSkillInstance instance, @Nullable AbilitySlot slot) {
        return slot == null ? null : instance.getSubInstances().get(slot.getSkill());
    }

    /**
     * Whenever art is non-null the slot was non-null too, so slot.getMode() below cannot meet a
     * null slot.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode == MODE_ARTS) return "killing_arts_style.arts";
        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        if (art != null && art.getSkill() instanceof TensuraSkill tensuraSkill)
            return tensuraSkill.getModeId(art, slot.getMode());
        return "killing_arts_style.art";
    }

    /**
     * Falls back in three steps: the art's own mode name, then the name of the skill assigned to
     * the slot, then the superclass name.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == MODE_ARTS) return Component.translatable("trnightmare.skill.mode.killing_arts_style.arts");
        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        if (art != null && art.getSkill() instanceof TensuraSkill tensuraSkill)
            return tensuraSkill.getModeName(art, slot.getMode());
        return slot != null && slot.getSkill() != null
                ? slot.getSkill().getName()
                : super.getModeName(instance, mode);
    }

    /**
     * The menu mode and empty slots cost no magicules; an assigned art passes on the cost of its
     * own slot mode.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        if (art != null && art.getSkill() instanceof TensuraSkill tensuraSkill)
            return tensuraSkill.getMagiculeCost(entity, art, slot.getMode());
        return 0;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Art slots charge their aura cost through this host instance.
        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        if (art != null && art.getSkill() instanceof TensuraSkill tensuraSkill)
            return tensuraSkill.getAuraCost(entity, art, slot.getMode());
        return 0;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Every mode can be scrolled, the menu mode included.
        return true;
    }

    /**
     * Sends the player a payload carrying the player's entity id and the registry name of the
     * given skill, so the client can open the selection screen for that skill.
     */
    public void openSubAbilitySelectionMenu(ServerPlayer player, ManasSkill skill) {
        NightmareNetwork.sendTo(new TrNightmarePayloads.OpenArroganzMenu(player.getId(), skill.getRegistryName()), player);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The unlock runs after super.onLearnSkill and only on the server, so the slots are filled
        // as soon as the skill is learned.
        if (!entity.level().isClientSide()) KillingArts.unlockReady(instance, entity);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Repeats the server-side unlock on each tick, so arts that become ready after learning
        // are added without any button press.
        if (!entity.level().isClientSide()) KillingArts.unlockReady(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        if (mode == MODE_ARTS) {
            if (entity instanceof ServerPlayer player) {
                // Unlocking before the menu opens lets the screen list arts that became ready this
                // tick. The menu opens only for a ServerPlayer; other entities do nothing in mode
                // 0.
                KillingArts.unlockReady(instance, entity);
                openSubAbilitySelectionMenu(player, this);
            }
            return;
        }

        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        if (art == null) return;
        if (art.getSkill() instanceof KillingArt killingArt) {
            killingArt.perform(art, entity, slot.getMode(), instance, mode);
        } else {
            art.onPressed(entity, keyNumber, slot.getMode());
        }
        // Mastery goes to this host instance, not to the art, and only after an art actually ran;
        // an empty slot returns earlier and earns nothing.
        instance.addMasteryPoint(entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        // Returning false when no art is assigned ends the hold at once.
        if (art == null) return false;
        if (art.getSkill() instanceof KillingArt killingArt) {
            return killingArt.performHeld(art, entity, heldTicks, slot.getMode(), instance, mode);
        }
        return art.onHeld(entity, heldTicks, slot.getMode());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        AbilitySlot slot = slot(instance, mode);
        ManasSkillInstance art = art(instance, slot);
        // Unlike onPressed, the held and release paths have no client-side guard and forward on
        // both sides.
        if (art == null) return;
        if (art.getSkill() instanceof KillingArt killingArt) {
            killingArt.performRelease(art, entity, heldTicks, slot.getMode(), instance, mode);
        } else {
            art.onRelease(entity, heldTicks, keyNumber, slot.getMode());
        }
    }

    @Override
    public int getModeCooldown(ManasSkillInstance instance, ManasSkill skill, int mode) {
        // Each sub-ability slot uses the cooldown of its own mode.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        // Finds the first slot whose skill and mode both match and returns the host cooldown at
        // that slot's mode. For example, a match at index 1 reads the host cooldown of mode 2. If
        // an art is assigned twice, the first match wins; no match gives 0.
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).getSkill() == skill && slots.get(i).getMode() == mode)
                return instance.getCoolDown(OFFSET + i);
        }
        return 0;
    }

    @Override
    public void removeSubSkill(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode) {
        // Assigned arts are kept; there is nothing to drop here.
    }
}
