package com.github.ixrotro.trnightmare.menu.slot;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraPortableKiln;
import com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.Slot;

/**
 * Output slot of the Amatsumara kiln's mixing. It only takes items out: taking the crafted
 * result spends the molten amounts of the selected recipe ({@link AmatsumaraPortableKiln#performMixing}),
 * which also refills the slot when the bars still hold enough for another craft.
 */
public class AmatsumaraMixingSlot extends Slot {
    private final AmatsumaraPortableKiln kiln;
    private final AmatsumaraKilnMenu menu;

    public AmatsumaraMixingSlot(AmatsumaraPortableKiln kiln, int index, int x, int y, AmatsumaraKilnMenu menu) {
        super(kiln, index, x, y);
        this.kiln = kiln;
        this.menu = menu;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        super.onTake(player, stack);
        if (!player.level().isClientSide()) {
            this.kiln.performMixing(player.level().registryAccess(), player.level());
            this.menu.syncAfterKilnAction();
        }
    }
}
