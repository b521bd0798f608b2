/*
 * Carries a target player's UUID and a list of skill ids to the client for a menu that adds no
 * item slots. The buffer constructor first runs the player constructor, which defaults the target
 * to the opening player and the skill list to empty. It then overwrites both with values read from
 * the packet, so the sender has to write the UUID before the list.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class AmonDupMenu extends AbstractContainerMenu {

    private List<ResourceLocation> skills;

    private UUID targetUUID;

    public AmonDupMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf buf) {
        this(containerId, inventory, inventory.player);
        // Reads must follow the writer's order: the UUID first, then the list of resource
        // locations.
        this.targetUUID = buf.readUUID();
        this.skills = buf.readList(fpb -> fpb.readResourceLocation());
    }

    public AmonDupMenu(final int containerId, final Inventory inventory, final Player player) {
        super((MenuType<?>) NightmareMenuTypes.AMON_DUP_MENU.get(), containerId);
        this.skills = new ArrayList<>();
        this.targetUUID = player.getUUID();
    }


    @Override
    public boolean stillValid(Player serverPlayer) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    public boolean check(){
        return true;
    }

    public List<ResourceLocation> getSkills() {
        return this.skills;
    }

    public UUID getTargetUUID() {
        return this.targetUUID;
    }

}
