package com.github.ixrotro.trnightmare.emc.pe;

import com.github.ixrotro.trnightmare.emc.pe.api.ItemInfo;
import com.github.ixrotro.trnightmare.emc.pe.api.ProjectEAPI;

import net.minecraft.resources.ResourceLocation;

/** References to a handful of ProjectE items we care about, looked up by resource location. */
public final class PeContentRefs {

    public static final ResourceLocation TOME_OF_KNOWLEDGE = ResourceLocation
            .fromNamespaceAndPath(ProjectEAPI.PROJECTE_MODID, "tome_of_knowledge");

    private PeContentRefs() {
    }

    /**
     * Empty stacks never match, and any stack gives false while the tome is not registered.
     */
    public static boolean isTomeOfKnowledge(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty())
            return false;
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getHolder(TOME_OF_KNOWLEDGE).filter(stack::is)
                .isPresent();
    }

    /** {@code true} only after the tome item exists (registered). */
    public static boolean isTome(ItemInfo info) {
        // Yields false, rather than failing, when the tome holder is absent.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getHolder(TOME_OF_KNOWLEDGE)
                .map(info.getItem()::is).orElse(false);
    }
}
