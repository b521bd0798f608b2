/*
 * Holds a target subordinate UUID, an integer mode and a fixed list of choice ids for a menu that
 * adds no slots of its own. The buffer constructor rebuilds it from network data and hands off to
 * the direct constructor, and the server-side check of whether it stays open is delegated to
 * MichaelGrantHelper with the stored UUID and mode.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelGrantHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Lists alternative grant choices for a target subordinate; validity is checked on the server.
 * {@link #quickMoveStack} is empty.
 */
public class AlternativeGrantMenu extends AbstractContainerMenu {

    private final UUID targetSubordinateUuid;
    private final int mode;
    private final List<ResourceLocation> choices;

    public AlternativeGrantMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        // Reads must follow the writer's order exactly (UUID, then int mode, then the list), or
        // every later field is misread.
        this(
                syncId,
                buf.readUUID(),
                buf.readInt(),
                buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public AlternativeGrantMenu(int syncId, UUID targetSubordinateUuid, int mode, List<ResourceLocation> choices) {
        super(NightmareMenuTypes.ALTERNATIVE_GRANT_MENU.get(), syncId);
        this.targetSubordinateUuid = targetSubordinateUuid;
        this.mode = mode;
        // A null list becomes empty; List.copyOf makes an unmodifiable copy and throws on null
        // elements.
        this.choices = List.copyOf(choices == null ? List.of() : choices);
    }

    @Override
    public boolean stillValid(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return MichaelGrantHelper.grantMenuStillValid(
                    serverPlayer, this.targetSubordinateUuid, this.mode);
        }
        // The client cannot run the server check, so it only requires a living player.
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public UUID getTargetSubordinateUuid() {
        return this.targetSubordinateUuid;
    }

    public int getMode() {
        return this.mode;
    }

    public List<ResourceLocation> getChoices() {
        return this.choices;
    }
}
