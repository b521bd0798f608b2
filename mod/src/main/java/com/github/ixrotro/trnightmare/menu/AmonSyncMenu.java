/*
 * Holds an owner UUID, a list of skill ids and an optional target UUID for a menu with no item
 * slots. It is built either directly from values or from an open packet. Both constructors pass
 * the static TYPE to the superclass, so TYPE has to be assigned before any instance is made.
 */
package com.github.ixrotro.trnightmare.menu;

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

import org.jetbrains.annotations.Nullable;

public class AmonSyncMenu extends AbstractContainerMenu {

    public static MenuType<com.github.ixrotro.trnightmare.menu.AmonSyncMenu> TYPE = null;

    private final UUID ownerUuid;

    @Nullable
    private final UUID targetUuid;

    private final List<ResourceLocation> skills;

    public AmonSyncMenu(final int containerId, final Inventory inventory, final UUID uuid, final List<ResourceLocation> skills, @Nullable UUID targetUuid) {
        super(TYPE, containerId);
        this.ownerUuid = uuid;
        // Copying the list keeps later edits to the caller's list from reaching this menu.
        this.skills = new ArrayList<>(skills);
        this.targetUuid = targetUuid;
    }

    public AmonSyncMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf buf) {
        super(TYPE, containerId);
        this.ownerUuid = buf.readUUID();
        this.skills = buf.readList(fpb -> fpb.readResourceLocation());
        // The packet layout is owner UUID, skill list, a presence flag, and then the target UUID
        // only when the flag is true. A false flag leaves the target null.
        final boolean hasTarget = buf.readBoolean();
        this.targetUuid = hasTarget ? buf.readUUID() : null;
    }

    @Nullable
    @Override
    public ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return null;
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        return true;
    }

    public UUID getOwnerUuid() {
        return this.ownerUuid;
    }

    @Nullable
    public UUID getTargetUuid() {
        return this.targetUuid;
    }

    public List<ResourceLocation> getSkills() {
        return this.skills;
    }
    
}
