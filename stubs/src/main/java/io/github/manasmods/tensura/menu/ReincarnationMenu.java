// Stand-in for Tensura's ReincarnationMenu: choosing a race; setRace applies one to an entity.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ReincarnationMenu extends AbstractContainerMenu {
    public ReincarnationMenu(int containerId) { super(null, containerId); }

    /** Gives the entity the race; returns whether it changed. */
    public static boolean setRace(LivingEntity entity, ManasRace race, boolean resetStats, boolean notify) {
        return RaceAPI.getRaceFrom(entity).setRace(race, notify);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
