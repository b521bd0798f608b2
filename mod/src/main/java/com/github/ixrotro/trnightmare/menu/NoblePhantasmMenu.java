/*
 * Lists a set of Noble Phantasms for a skill and, when the player clicks a selectable one, gives
 * its item pieces on the server. The client rebuilds the menu from a buffer holding a skill id, a
 * mode and pairs of type id and selectable flag. The phantasms and selectable lists stay
 * index-aligned, so one click index addresses both. The server checks, in order, the skill
 * instance, the mode cooldown, the active-selection limit, the type's enabled flag and the type's
 * own cooldown, and any failure returns false before state changes. After handing out the pieces
 * it sets both cooldowns, marks the skill data dirty, plays a sound, shows the item name and
 * closes the menu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSkillCore;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Selection menu for Gilgamesh's Noble Phantasmal.
 * Clicking a selectable Noble Phantasm places it into the player's inventory.
 */
public class NoblePhantasmMenu extends AbstractContainerMenu {

    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;

    @Getter
    private final List<NoblePhantasmType> phantasms;
    @Getter
    private final List<Boolean> selectable;

    /** Client-side constructor from buffer. */
    public NoblePhantasmMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                readPayload(buf));
    }

    /** Unpacks a decoded payload. */
    public NoblePhantasmMenu(int containerId, ManasSkill ability, int mode, Payload payload) {
        this(containerId, ability, mode, payload.phantasms(), payload.selectable());
    }

    /**
     * Both lists are stored as passed, so callers must supply them in matching order.
     */
    public NoblePhantasmMenu(int containerId, ManasSkill ability, int mode, List<NoblePhantasmType> phantasms, List<Boolean> selectable) {
        super(NightmareMenuTypes.NOBLE_PHANTASM.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        this.phantasms = phantasms;
        this.selectable = selectable;
    }

    private static Payload readPayload(FriendlyByteBuf buf) {
        // The buffer holds a count, then a type id string and a boolean for each entry. Both
        // values are read even when the id is unknown, which keeps the buffer in step.
        int size = buf.readVarInt();
        List<NoblePhantasmType> phantasms = new ArrayList<>(size);
        List<Boolean> selectable = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            NoblePhantasmType type = NoblePhantasmType.byId(buf.readUtf());
            boolean canSelect = buf.readBoolean();
            // An unknown id drops its flag too, which keeps the two lists aligned. The menu can
            // therefore hold fewer entries than the count that was sent.
            if (type != null) {
                phantasms.add(type);
                selectable.add(canSelect);
            }
        }
        return new Payload(phantasms, selectable);
    }

    private record Payload(List<NoblePhantasmType> phantasms, List<Boolean> selectable) {
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Indexes outside the phantasm list fall back to the base menu's button handling.
        if (id < 0 || id >= phantasms.size()) return super.clickMenuButton(player, id);
        // Only entries explicitly marked selectable can be summoned.
        if (id >= selectable.size() || !selectable.get(id)) return false;
        // The client accepts the click once the flag allows it, and the server runs the remaining
        // checks and may still refuse.
        if (player.level().isClientSide()) return true;

        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(ability).orElse(null);
        if (instance == null || GilgameshSkillCore.onCooldown(instance, mode)) return false;

        // A mastered skill may hold two active selections at once and any other skill one.
        // Reaching the limit shows a message and refuses the click.
        int limit = instance.isMastered(player) ? 2 : 1;
        if (NoblePhantasmHelper.activeSelectionCount(player) >= limit) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.gilgamesh.phantasmal.limit", limit), true);
            return false;
        }
        NoblePhantasmType type = phantasms.get(id);
        if (!type.enabled()) return false;
        // Game time is the clock that the per-type cooldown is checked and marked against.
        long now = player.level().getGameTime();
        if (NoblePhantasmHelper.isOnCooldown(instance, type, now)) return false;

        // Every piece of the Phantasm is handed out (an armour set has several).
        List<ItemStack> pieces = NoblePhantasmHelper.createStacks(type);
        if (pieces.isEmpty()) return false;
        // A copy of the first piece supplies the name for the summon message, and it is taken
        // before the pieces go into the inventory.
        ItemStack message = pieces.get(0).copy();
        for (ItemStack copy : pieces) {
            // Pieces that do not fit in the inventory are dropped at the player.
            if (!player.addItem(copy)) {
                player.drop(copy, false);
            }
        }
        // Both the per-type cooldown and the 20-second mode cooldown are set only after the item has
        // been handed out.
        NoblePhantasmHelper.markCooldown(instance, type, now);
        GilgameshSkillCore.setCooldown(instance, mode, 20);
        // Both the instance and the player's skill storage are marked dirty, so the new cooldowns
        // are saved and synced.
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();

        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.gilgamesh.phantasmal.summoned", message.getHoverName()), true);
        player.closeContainer();
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
