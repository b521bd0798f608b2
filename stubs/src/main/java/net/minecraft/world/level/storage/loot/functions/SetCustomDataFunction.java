// Stand-in for Minecraft's SetCustomDataFunction: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

public class SetCustomDataFunction {
    public static LootItemFunction.Builder setCustomData(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        return () -> (stack, ctx) -> { CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.merge(copy)); return stack; };
    }
}
