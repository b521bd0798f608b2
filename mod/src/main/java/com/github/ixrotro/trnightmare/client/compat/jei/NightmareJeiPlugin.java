/*
 * Exposes the mod's content to JEI through the hooks JEI calls on this plugin: a crafting-category
 * extension for counted shapeless recipes, two custom categories whose recipes are built from
 * registry items and current config values, the items that open those categories, and clickable
 * kiln regions. Recipe lists are assembled each time JEI calls registerRecipes, so they reflect
 * the config as read at that moment. Once the runtime is ready, items of disabled content groups
 * are removed from the ingredient list.
 */
package com.github.ixrotro.trnightmare.client.compat.jei;

import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.client.screen.AmatsumaraKilnScreen;
import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;
import com.github.ixrotro.trnightmare.config.mob.DragoWardenConfig;
import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.github.ixrotro.trnightmare.gear.Tailoring;
import com.github.ixrotro.trnightmare.gear.recipe.CountedShapelessRecipe;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import io.github.manasmods.tensura.compat.KilnMeltingRecipeCategory;
import io.github.manasmods.tensura.compat.KilnMixingRecipeCategory;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registers the mod's JEI categories, recipes, catalysts and kiln click areas.
 */
@JeiPlugin
public final class NightmareJeiPlugin implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        // JEI tells plugins apart by this id, so it must stay unique and unchanged across
        // releases.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "jei_plugin");
    }

    @Override
    public void registerVanillaCategoryExtensions(
            mezz.jei.api.registration.IVanillaCategoryExtensionRegistration registration) {
        // Lets JEI's crafting category draw CountedShapelessRecipe instances through
        // CountedCraftingExtension.
        registration.getCraftingCategory().addExtension(
                CountedShapelessRecipe.class,
                new CountedCraftingExtension());
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Both categories must be registered here before registerRecipes adds recipes under their
        // TYPE keys.
        registration.addRecipeCategories(new TailoringCategory(gui), new RitualCategory(gui));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(TailoringCategory.TYPE, tailoringRecipes());
        registration.addRecipes(RitualCategory.TYPE, ritualRecipes());
    }

    /** Hides items whose content group is disabled from JEI's ingredient list. */
    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // One stack per disabled item, built by scanning the whole item registry.
        List<net.minecraft.world.item.ItemStack> hidden = new java.util.ArrayList<>();
        for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            if (com.github.ixrotro.trnightmare.feature.content.ContentGroups.itemDisabled(item)) {
                hidden.add(new net.minecraft.world.item.ItemStack(item));
            }
        }
        // The removal call is skipped when nothing is disabled.
        if (!hidden.isEmpty()) {
            runtime.getIngredientManager().removeIngredientsAtRuntime(
                    mezz.jei.api.constants.VanillaTypes.ITEM_STACK, hidden);
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Shears and a cauldron both open the tailoring category; the demon heart, sculk shrieker
        // and lodestone open the ritual category.
        registration.addRecipeCatalyst(new ItemStack(Items.SHEARS), TailoringCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(Items.CAULDRON), TailoringCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(DemonEntityRegistration.DEMON_HEART.get()),
                RitualCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(Items.SCULK_SHRIEKER), RitualCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(Items.LODESTONE), RitualCategory.TYPE);
    }

    /** Click areas on the kiln screen: one for melting recipes, two for mixing recipes. */
    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Arguments are x, y, width and height on the kiln screen; this one is a 13 by 13 square
        // at (204, 77).
        registration.addRecipeClickArea(AmatsumaraKilnScreen.class, 204, 77, 13, 13,
                KilnMeltingRecipeCategory.KILN_MELTING_RECIPE_TYPE);
        // The two mixing areas are identical 11 by 46 strips, one at x 54 and one at x 111, both
        // leading to the mixing recipes.
        registration.addRecipeClickArea(AmatsumaraKilnScreen.class, 54, 22, 11, 46,
                KilnMixingRecipeCategory.KILN_MIXING_RECIPE_TYPE);
        registration.addRecipeClickArea(AmatsumaraKilnScreen.class, 111, 22, 11, 46,
                KilnMixingRecipeCategory.KILN_MIXING_RECIPE_TYPE);
    }

    private static List<TailoringCategory.Recipe> tailoringRecipes() {
        List<TailoringCategory.Recipe> out = new java.util.ArrayList<>();
        for (DeferredItem<RegaliaArmorItem> holder : NightmareTools.REGALIA) {
            RegaliaArmorItem item = holder.get();
            ItemStack stack = new ItemStack(item);
            // Regalia pieces that Tailoring rejects get no entry.
            if (!Tailoring.tailorable(stack)) {
                continue;
            }
            // The cosmetic definition is looked up by the item's registry id; a null result leaves
            // no channels and so no recipe.
            CosmeticDef def = ArmorModels.get(BuiltInRegistries.ITEM.getKey(item));
            List<String> channels = new java.util.ArrayList<>();
            boolean dye = false;
            if (def != null) {
                for (CosmeticDef.OptionDef option : def.options()) {
                    // Only options carrying at least one color count as channels. For example,
                    // options "trim" with 3 colors, "dye" with 16 colors and "style" with none
                    // give two channels and dye = true.
                    if (option.colors() != null && option.colors().length > 0) {
                        channels.add(option.label());
                        dye |= "dye".equals(option.id());
                    }
                }
            }
            // Items with no colored option are dropped rather than shown with an empty channel
            // list.
            if (!channels.isEmpty()) {
                out.add(new TailoringCategory.Recipe(stack, channels, dye));
            }
        }
        return out;
    }

    private static List<RitualCategory.Recipe> ritualRecipes() {
        List<RitualCategory.Recipe> out = new java.util.ArrayList<>();

        // Hearts are clamped to at least 1, so a config value of 0 or below still shows and states
        // one heart.
        BarujaConfig baruja = BarujaConfig.get();
        out.add(new RitualCategory.Recipe(
                Component.translatable("entity.trnightmare.baruja"),
                List.of(new ItemStack(DemonEntityRegistration.DEMON_HEART.get(),
                        Math.max(1, baruja.heartsRequired))),
                List.of(),
                new ItemStack(DemonEntityRegistration.BARUJA_SPAWN_EGG.get()),
                List.of(Component.translatable("jei.trnightmare.ritual.baruja",
                        Math.max(1, baruja.heartsRequired), fmt(baruja.ritualRadius)))));

        DragoWardenConfig warden = DragoWardenConfig.get();
        List<ItemStack> wardenOfferings = new java.util.ArrayList<>();
        // Each essence is listed only when its count is positive; with both at 0 the offering list
        // is empty, yet the recipe is still added.
        if (warden.dragonEssenceRequired > 0) {
            wardenOfferings.add(new ItemStack(TensuraMobDropItems.DRAGON_ESSENCE.get(),
                    warden.dragonEssenceRequired));
        }
        if (warden.elderEssenceRequired > 0) {
            wardenOfferings.add(new ItemStack(NightmareMobDrops.ELDER_ESSENCE.get(),
                    warden.elderEssenceRequired));
        }
        // The second list holds items shown apart from the offerings; here it is a single sculk
        // shrieker.
        out.add(new RitualCategory.Recipe(
                Component.translatable("entity.trnightmare.drago_warden"),
                wardenOfferings,
                List.of(new ItemStack(Items.SCULK_SHRIEKER)),
                new ItemStack(DragoWardenRegistration.DRAGO_WARDEN_SPAWN_EGG.get()),
                List.of(Component.translatable("jei.trnightmare.ritual.drago_warden",
                        fmt(warden.ritualRadius)))));

        VoidSerpentConfig serpent = VoidSerpentConfig.get();
        // The serpent recipe appears only while its ritual is enabled, and its shard count is
        // clamped to at least 1 like the Baruja's hearts.
        if (serpent.ritualEnabled) {
            out.add(new RitualCategory.Recipe(
                    Component.translatable("entity.trnightmare.void_serpent"),
                    List.of(new ItemStack(TensuraMaterialItems.SPACE_ELEMENTAL_SHARD.get(),
                            Math.max(1, serpent.shardsRequired))),
                    List.of(new ItemStack(Items.LODESTONE), new ItemStack(Items.BEDROCK)),
                    new ItemStack(VoidSerpentRegistration.VOID_SERPENT_SPAWN_EGG.get()),
                    List.of(Component.translatable("jei.trnightmare.ritual.void_serpent"))));
        }
        return out;
    }

    private static String fmt(double value) {
        // Whole values print without a decimal part: 8.0 gives "8", while 7.5 gives "7.5".
        return value == Math.rint(value) ? Integer.toString((int) value) : Double.toString(value);
    }
}
