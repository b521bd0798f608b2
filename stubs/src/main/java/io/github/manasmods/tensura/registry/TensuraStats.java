// Stand-in for Tensura's TensuraStats: custom statistic ids, registered as custom stats with the mod bus.
package io.github.manasmods.tensura.registry;

import dev.architectury.registry.registries.DeferredRegister;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class TensuraStats {
    public static final DeferredRegister<ResourceLocation> REGISTRY = DeferredRegister.create("tensura", Registries.CUSTOM_STAT);

    public static final ResourceLocation ENTITY_NAMED = register("entity_named");
    public static final ResourceLocation MAGIC_MASTERED = register("magic_mastered");

    private static ResourceLocation register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        REGISTRY.register(name, () -> id);
        return id;
    }

    private TensuraStats() {}
}
