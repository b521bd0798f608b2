package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

/**
 * A blade of the Sermon of Swords, one per tool tier ({@code index} 0 = low magisteel to 5 = adamantite).
 * Summoned, not forged: unbreakable, unrepairable and kept out of containers; the Sermon menu keeps it
 * in the hotbar.
 */
public class SermonSwordItem extends SwordItem {
    private final int index;

    public SermonSwordItem(Tier tier, int index) {
        super(tier, new Item.Properties().stacksTo(1).fireResistant().attributes(createAttributes(tier, 3 + index, -2.4F)));
        this.index = index;
    }

    /** Tier position of this blade, 0 to 5. */
    public int index() {
        return index;
    }

    @Override
    public boolean isValidRepairItem(@NotNull ItemStack toRepair, @NotNull ItemStack repair) {
        return false;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    public boolean canBeDepleted() {
        return false;
    }
}
