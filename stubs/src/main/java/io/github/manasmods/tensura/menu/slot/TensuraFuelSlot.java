// Stand-in for Tensura's TensuraFuelSlot: the fuel slot of a kiln.
package io.github.manasmods.tensura.menu.slot;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

public class TensuraFuelSlot extends Slot {
    public TensuraFuelSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
}
