/*
 * Registers four creative-mode tabs in the "trnightmare" namespace through one deferred register,
 * and fills each tab with the mod's items. Each tab is built lazily from a supplier, and its icon
 * is also a supplier, so item holders are read only after registration has run. The tabs form a
 * chain through withTabsBefore: weapons, then progression, then tomes, then armors. Each tab's
 * contents come from a display callback that pushes entries in the order the tab shows them. None
 * of this takes effect until register(…) attaches the deferred register to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.StandardBlueprints;
import com.github.ixrotro.trnightmare.item.BlueprintScrollItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public final class NightmareTabs {
    private NightmareTabs() {}

    /**
     * The holders below are only bound once this register is attached to the bus in register(…);
     * calling get() on them earlier fails.
     */
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "trnightmare");

    /**
     * Head of the chain: it sets no withTabsBefore, and each later tab names its predecessor by
     * id.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> NIGHTMARE_WEAPONS_TAB = TABS.register("nightmare_weapons_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.nightmare_weapons"))
            .icon(() -> new ItemStack(NightmareTools.NODENS_SCYTHE.get()))
            .displayItems(NightmareTabs::weapons)
            .build());

    /**
     * The id built by tab() has to match the path given to TABS.register for the weapons tab, or
     * the ordering points at a tab that does not exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> NIGHTMARE_PROGRESSION_TAB = TABS.register("nightmare_progression_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.nightmare_progression"))
            .icon(() -> new ItemStack(NightmareMobDrops.HOLY_ESSENCE.get()))
            .withTabsBefore(tab("nightmare_weapons_tab"))
            .displayItems(NightmareTabs::progression)
            .build());

    /**
     * Placed after the progression tab; the icon supplier defers the grimoire lookup until the
     * icon is drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> NIGHTMARE_TOMES_TAB = TABS.register("nightmare_tomes_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.nightmare_tomes"))
            .icon(() -> new ItemStack(TRNightmareItems.ANCIENT_GRIMOIRE.get()))
            .withTabsBefore(tab("nightmare_progression_tab"))
            .displayItems(NightmareTabs::tomes)
            .build());

    /**
     * Last in the chain, placed after the tomes tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> NIGHTMARE_ARMORS_TAB = TABS.register("nightmare_armors_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.nightmare_armors"))
            .icon(() -> new ItemStack(NeoNightmareArmor.CRIMSON_CHESTPLATE.get()))
            .withTabsBefore(tab("nightmare_tomes_tab"))
            .displayItems(NightmareTabs::armors)
            .build());

    /**
     * Uses the same namespace literal as TABS, so both need to change together for the
     * withTabsBefore ids to keep resolving.
     */
    private static ResourceLocation tab(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    /**
     * Display callback: the order of accept calls is the order of slots in the tab. params is
     * unused, so the contents do not depend on feature flags or permissions.
     */
    private static void weapons(CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output out) {
        out.accept(NightmareTools.GALAND_HALBERD.get());
        out.accept(NightmareTools.ZELDRIS_SWORD.get());
        out.accept(NightmareTools.DEMON_KING_SWORD.get());
        out.accept(NightmareTools.THE_WORLD_SWORD.get());
        out.accept(NightmareTools.THE_ASURA_SWORD.get());
        out.accept(NightmareTools.EXCALIBURN_SWORD.get());
        out.accept(NightmareTools.CALIBURN_SWORD.get());
        out.accept(NightmareTools.NODENS_SCYTHE.get());
        out.accept(NightmareTools.NODENS_WORLD.get());
        out.accept(NightmareTools.ARK.get());
        out.accept(NightmareTools.MEMORY.get());
        out.accept(NightmareTools.DHARMA.get());
        out.accept(NightmareTools.ARTHA_CANE.get());
        out.accept(NightmareTools.ARTHA_SWORD.get());
        out.accept(NightmareTools.DEVA.get());
        out.accept(NightmareTools.KAMA.get());
        // Walks every enum constant in declaration order and skips any type whose enabled() is
        // false, so a disabled type adds no entries. Each enabled type's pieces are inserted here,
        // between the fixed weapons above and the Reinhardt swords below.
        for (NoblePhantasmType type : NoblePhantasmType.values()) {
            if (type.enabled()) NoblePhantasmItems.pieces(type).forEach(out::accept);
        }
        out.accept(NightmareTools.REINHARDT_SWORD_LOCKED.get());
        out.accept(NightmareTools.REINHARDT_SWORD_UNLOCKED.get());
        out.accept(NightmareTools.TERRABLADE.get());
        out.accept(NightmareTools.EVIL_ATTRIBUTE_STICK.get());
        out.accept(NightmareTools.ENDING_SEALED.get());
        out.accept(NightmareTools.ENDING_UNSEALED.get());
        out.accept(NightmareTools.KANSHOU.get());
        out.accept(NightmareTools.BAKUYA.get());
        out.accept(NightmareTools.CRESCENT_ROSE.get());
        // LEGENDS and ARMORY hold deferred holders, so each one is resolved with get() at display
        // time and appended in iteration order.
        NightmareTools.LEGENDS.forEach(item -> out.accept(item.get()));
        NightmareTools.ARMORY.forEach(item -> out.accept(item.get()));
    }

    /**
     * Mob-drop essences and bloods come first, then grouped collections, dragon items, nation
     * items and entries from the other registries.
     */
    private static void progression(CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output out) {
        out.accept(NightmareMobDrops.HOLY_ESSENCE.get());
        out.accept(NightmareMobDrops.LIFE_ESSENCE.get());
        out.accept(NightmareMobDrops.SOUL_ESSENCE.get());
        out.accept(NightmareMobDrops.ELDER_ESSENCE.get());
        out.accept(NightmareMobDrops.REBIRTH_ESSENCE.get());
        out.accept(NightmareMobDrops.ENDER_ESSENCE.get());
        out.accept(NightmareMobDrops.RED_DEMON_BLOOD.get());
        out.accept(NightmareMobDrops.GREY_DEMON_BLOOD.get());
        TRNightmareItems.COREFLAMES.forEach(item -> out.accept(item.get()));
        TRNightmareItems.DEVIL_FRUITS.forEach(item -> out.accept(item.get()));
        out.accept(NightmareTools.DRAGON_SEAL.get());
        out.accept(NightmareTools.STORM_DRAGON_CORE.get());
        out.accept(NightmareTools.ICE_DRAGON_CORE.get());
        out.accept(NightmareTools.SCORCH_DRAGON_CORE.get());
        out.accept(NightmareTools.VOID_DRAGON_CORE.get());
        out.accept(NightmareTools.STORM_NUCLEATION_CORE.get());
        out.accept(NightmareTools.SCORCH_NUCLEATION_CORE.get());
        out.accept(NightmareTools.FROST_NUCLEATION_CORE.get());
        out.accept(NightmareTools.EARTH_NUCLEATION_CORE.get());
        out.accept(NightmareTools.STORM_DRAGON_SEED.get());
        out.accept(NightmareTools.ICE_DRAGON_SEED.get());
        out.accept(NightmareTools.SCORCH_DRAGON_SEED.get());
        out.accept(TRNightmareItems.LABYRINTH_SIGIL.get());
        out.accept(TRNightmareItems.ENGAGEMENT_RING.get());
        NightmareTools.GEAR_SCHEMATICS.forEach(item -> out.accept(item.get()));
        out.accept(TRNightmareItems.NATION_BOOK.get());
        // Each key in StandardBlueprints.LOCKED adds its own entry of the single blueprint scroll
        // item, built by BlueprintScrollItem.of with that key. For example, three locked keys give
        // three scroll entries that differ only by key.
        for (String key : StandardBlueprints.LOCKED) {
            out.accept(BlueprintScrollItem.of(TRNightmareItems.BLUEPRINT_SCROLL.get(), key));
        }
        // These registries expose items() themselves, so anything they add appears here without
        // changes to this class.
        NationBlocks.items().forEach(out::accept);
        NationSiegeRegistry.items().forEach(out::accept);
        GolemancyRegistry.items().forEach(out::accept);
    }

    /**
     * Fixed books come first, then whatever the dragon-slayer and arcane-slayer registries return.
     */
    private static void tomes(CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output out) {
        out.accept(TRNightmareItems.ANCIENT_GRIMOIRE.get());
        out.accept(TRNightmareItems.BETWEEN_TIME_GRIMOIRE.get());
        out.accept(TRNightmareItems.RUINED_HISTORY_BOOK.get());
        out.accept(TRNightmareItems.ANCIENT_HISTORY_BOOK.get());
        out.accept(TRNightmareItems.LOST_PAGE.get());
        DragonSlayerRegistry.items().forEach(out::accept);
        ArcaneSlayerRegistry.items().forEach(out::accept);
    }

    /**
     * Three fixed sets, each in helm, chestplate, leggings, boots order, followed by the
     * ARMORY_ARMOR and REGALIA collections.
     */
    private static void armors(CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output out) {
        out.accept(NeoNightmareArmor.BEATER_HELM.get());
        out.accept(NeoNightmareArmor.BEATER_CHESTPLATE.get());
        out.accept(NeoNightmareArmor.BEATER_LEGGINGS.get());
        out.accept(NeoNightmareArmor.BEATER_BOOTS.get());
        out.accept(NeoNightmareArmor.CLICHE_HELM.get());
        out.accept(NeoNightmareArmor.CLICHE_CHESTPLATE.get());
        out.accept(NeoNightmareArmor.CLICHE_LEGGINGS.get());
        out.accept(NeoNightmareArmor.CLICHE_BOOTS.get());
        out.accept(NeoNightmareArmor.CRIMSON_HELM.get());
        out.accept(NeoNightmareArmor.CRIMSON_CHESTPLATE.get());
        out.accept(NeoNightmareArmor.CRIMSON_LEGGINGS.get());
        out.accept(NeoNightmareArmor.CRIMSON_BOOTS.get());
        NightmareTools.ARMORY_ARMOR.forEach(item -> out.accept(item.get()));
        NightmareTools.REGALIA.forEach(item -> out.accept(item.get()));
    }

    /**
     * Has to be called with the mod event bus before registry events fire; otherwise no tab is
     * registered and every holder above stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
