// Stand-in for Vampirism's MinionContainer: the menu a lord opens on a minion.
package de.teamlapen.vampirism.inventory;

import de.teamlapen.vampirism.api.entity.player.ILordPlayer;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class MinionContainer extends AbstractContainerMenu {
    private final MinionEntity<?> minion;
    private final ILordPlayer lord;

    public MinionContainer(int id, Inventory inventory, MinionEntity<?> minion, ILordPlayer lord) {
        // No menu type or slots here; Vampirism's menu has its registered type and minion
        // inventory slots.
        super(null, id);
        this.minion = minion;
        this.lord = lord;
    }

    public static MinionContainer create(int id, Inventory inventory, MinionEntity<?> minion, ILordPlayer lord) { return new MinionContainer(id, inventory, minion, lord); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return minion.isAlive(); }
}
