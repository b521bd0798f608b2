// Stand-in for Tensura's SimpleFoodItem: a food item listed in a creative tab.
package io.github.manasmods.tensura.item.consumable;

import java.util.function.Supplier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public class SimpleFoodItem extends Item {
    private final Supplier<? extends CreativeModeTab> tab;

    public SimpleFoodItem(Supplier<? extends CreativeModeTab> tab, FoodProperties food) {
        super(new Item.Properties().food(food));
        this.tab = tab;
    }

    public Supplier<? extends CreativeModeTab> getTab() { return tab; }
}
