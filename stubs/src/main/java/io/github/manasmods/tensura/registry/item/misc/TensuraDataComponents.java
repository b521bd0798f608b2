// Stand-in for Tensura's TensuraDataComponents: the item data components, registered with the mod bus.
package io.github.manasmods.tensura.registry.item.misc;

import com.mojang.serialization.Codec;
import io.github.manasmods.tensura.data.existence.gear.UniqueGearEvolutionData;
import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraDataComponents {
    public static final DeferredRegister<DataComponentType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.DATA_COMPONENT_TYPE);

    public static final RegistrySupplier<DataComponentType<Double>> EP = register("ep", Codec.DOUBLE);
    public static final RegistrySupplier<DataComponentType<Double>> MAX_EP = register("max_ep", Codec.DOUBLE);
    public static final RegistrySupplier<DataComponentType<Double>> EP_DURABILITY = register("ep_durability", Codec.DOUBLE);
    public static final RegistrySupplier<DataComponentType<Double>> EP_GAIN = register("ep_gain", Codec.DOUBLE);
    public static final RegistrySupplier<DataComponentType<ResourceLocation>> SKILL = register("skill", ResourceLocation.CODEC);
    public static final RegistrySupplier<DataComponentType<List<ResourceLocation>>> SKILL_LIST = register("skill_list", ResourceLocation.CODEC.listOf());
    public static final RegistrySupplier<DataComponentType<Boolean>> DUMMY_ITEM = register("dummy_item", Codec.BOOL);
    public static final RegistrySupplier<DataComponentType<Boolean>> MISC_SWITCH = register("misc_switch", Codec.BOOL);
    public static final RegistrySupplier<DataComponentType<Integer>> MODE = register("mode", Codec.INT);
    public static final RegistrySupplier<DataComponentType<List<UniqueGearEvolutionData>>> UNIQUE_EVOLUTIONS = register("unique_evolutions", null);

    private static <T> RegistrySupplier<DataComponentType<T>> register(String name, Codec<T> codec) {
        return REGISTRY.register(name, () -> DataComponentType.<T>builder().persistent(codec).build());
    }

    private TensuraDataComponents() {}
}
