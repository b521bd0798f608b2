// Stand-in for Tensura's GearHandler: gives gear its starting EP from the gear existence data.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class GearHandler {
    private GearHandler() {}

    /** Sets EP and max EP on gear that has existence data and no EP yet. */
    public static void initiateGearExistence(@Nullable Level level, ItemStack stack) {
        if (level == null || stack.isEmpty() || stack.has(TensuraDataComponents.EP.get())) return;
        var registry = level.registryAccess().registry(TensuraCustomData.GEAR_EXISTENCE);
        if (registry.isEmpty()) return;
        GearExistenceData data = registry.get().get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (data == null) return;
        stack.set(TensuraDataComponents.EP.get(), data.minEP());
        stack.set(TensuraDataComponents.MAX_EP.get(), data.maxEP());
    }
}
