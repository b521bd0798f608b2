// Stand-in for Minecraft's BuiltInRegistries: the game's registries as real maps, plus any registry asked for by key.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();
    public static final DefaultedRegistry<net.minecraft.world.item.Item> ITEM = add(new DefaultedRegistry.Mapped<>("air", Registries.ITEM));
    public static final DefaultedRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry.Mapped<>("pig", Registries.ENTITY_TYPE));
    public static final DefaultedRegistry<net.minecraft.world.level.block.Block> BLOCK = add(new DefaultedRegistry.Mapped<>("air", Registries.BLOCK));
    public static final DefaultedRegistry<net.minecraft.world.level.material.Fluid> FLUID = add(new DefaultedRegistry.Mapped<>("empty", Registries.FLUID));
    public static final Registry<net.minecraft.world.item.ArmorMaterial> ARMOR_MATERIAL = add(new MappedRegistry<>(Registries.ARMOR_MATERIAL));
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    public static final Registry<net.minecraft.world.entity.npc.VillagerType> VILLAGER_TYPE = add(new MappedRegistry<>(Registries.VILLAGER_TYPE));
    public static final Registry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = add(new MappedRegistry<>(Registries.VILLAGER_PROFESSION));
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = add(new MappedRegistry<>(Registries.STAT_TYPE));
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = add(new MappedRegistry<>(Registries.RECIPE_SERIALIZER));
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPE = add(new MappedRegistry<>(Registries.RECIPE_TYPE));
    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = add(new MappedRegistry<>(Registries.STRUCTURE_TYPE));
    public static final Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> STRUCTURE_PIECE = add(new MappedRegistry<>(Registries.STRUCTURE_PIECE));
    public static final Registry<net.minecraft.resources.ResourceLocation> CUSTOM_STAT = add(new MappedRegistry<>(Registries.CUSTOM_STAT));
    /** Every registry made so far (for the host, which fires one registration event per registry). */
    public static synchronized java.util.List<Registry<?>> all() { return java.util.List.copyOf(ALL.values()); }
    private static <R extends Registry<?>> R add(R r) { ALL.put(r.key().location(), r); return r; }
    /** The registry for a key; registries the game fills from data (dimensions, damage types, ...) are made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <E> Optional<Registry<E>> find(ResourceKey<? extends Registry<? extends E>> key) {
        // Any key not yet held gets a new empty registry that is stored and returned on later
        // calls, so the Optional is never empty. The game's BuiltInRegistries has no such lookup,
        // and its data-driven registries are filled from data packs, not made empty on demand.
        return Optional.of((Registry<E>) ALL.computeIfAbsent(key.location(), k -> new MappedRegistry<>((ResourceKey) key)));
    }
}
