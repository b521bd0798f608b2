/*
 * Menu for one player's transmutation session: it wraps a TransmutationInventory built from the
 * opening player and carries an integer soft magicule threshold. The server writes that integer
 * with writeOpenBuffer, and the client-side constructor reads it back as the first var-int, so the
 * two must stay in step. Shift-clicking moves nothing, and the menu stays valid only while the
 * player is alive.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.container;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.container.inventory.TransmutationInventory;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Material Creation's transmutation menu; the soft magicule threshold travels to the client in the open buffer. */
public class TransmutationContainer extends AbstractContainerMenu {
    public final TransmutationInventory transmutationInventory;
    public final int softMagiculeThreshold;

    public TransmutationContainer(int windowId, Inventory playerInv, int softMagiculeThreshold) {
        super(NightmareMenuTypes.TRANSMUTATION.get(), windowId);
        this.transmutationInventory = new TransmutationInventory(playerInv.player);
        this.softMagiculeThreshold = softMagiculeThreshold;
    }

    /** Client side: reads what writeOpenBuffer wrote. */
    public TransmutationContainer(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(windowId, playerInv, buf.readVarInt());
    }

    public static void writeOpenBuffer(RegistryFriendlyByteBuf buf, int softMagiculeThreshold) {
        buf.writeVarInt(softMagiculeThreshold);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY tells the caller nothing moved, so shift-click never transfers a stack.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }
}
