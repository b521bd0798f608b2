package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Laguna Child's self menu: the divine protections the holder can produce for itself. It only carries the offered skill ids and the target; the
 * screen sends the chosen skill in a RequestLagunaGrantPacket.
 */
public class LagunaSelfMenu extends AbstractContainerMenu {
    private final UUID targetUUID;
    private final List<ResourceLocation> skills;

    /** Server side: the data travels to the client in the open buffer. */
    public LagunaSelfMenu(int containerId, Inventory inventory, Player player) {
        this(containerId, player.getUUID(), List.of());
    }

    /** Client side: reads the target UUID, then the skill id list. */
    public LagunaSelfMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, buf.readUUID(), buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    private LagunaSelfMenu(int containerId, UUID targetUUID, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.LAGUNA_SELF.get(), containerId);
        this.targetUUID = targetUUID;
        this.skills = List.copyOf(skills);
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public List<ResourceLocation> getSkills() {
        return skills;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
