// Stand-in for JEI's start on the client: finds the loaded mods' @JeiPlugin classes, calls their registration steps
// in JEI's order and keeps what they register (categories, crafting extensions, recipes), then
// hands them the runtime, whose ingredient list holds every registered item. It shows nothing.
package mezz.jei.library.startup;

import com.mojang.logging.LogUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;
import mezz.jei.api.recipe.category.extensions.vanilla.crafting.IExtendableCraftingRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.ItemLike;

public final class JeiStarter implements IJeiHelpers, IGuiHelper, IRecipeCategoryRegistration, IVanillaCategoryExtensionRegistration,
        IExtendableCraftingRecipeCategory, IRecipeRegistration, IRecipeCatalystRegistration, IGuiHandlerRegistration, IJeiRuntime, IIngredientManager {
    private static JeiStarter started;

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<Class<?>, ICraftingCategoryExtension<?>> craftingExtensions = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final List<ItemStack> ingredients = new ArrayList<>();

    /** The JEI that started last (null before the client loads). */
    public static JeiStarter get() { return started; }

    /** JEI's start: the plug-ins among the classes of the given mods, each step run over all of them in turn. */
    public static JeiStarter start(Class<?>... mods) {
        JeiStarter jei = new JeiStarter();
        for (Class<?> mod : mods) jei.plugins.addAll(find(mod));
        // JEI runs more steps in this sequence, such as registerIngredients and
        // registerRecipeTransferHandlers; these plug-ins are never called for them here.
        jei.each(p -> p.registerCategories(jei));
        jei.each(p -> p.registerVanillaCategoryExtensions(jei));
        jei.each(p -> p.registerRecipes(jei));
        jei.each(p -> p.registerRecipeCatalysts(jei));
        jei.each(p -> p.registerGuiHandlers(jei));
        BuiltInRegistries.ITEM.forEach(item -> { if (!new ItemStack(item).isEmpty()) jei.ingredients.add(new ItemStack(item)); });
        jei.each(p -> p.onRuntimeAvailable(jei));
        LogUtils.getLogger().info("JEI: {} plug-in(s), {} categories, {} recipes, {} ingredients", jei.plugins.size(),
                jei.categories.size(), jei.recipes.values().stream().mapToInt(List::size).sum(), jei.ingredients.size());
        return started = jei;
    }

    /** As JEI does, a plug-in that fails at a step is logged and the others go on. */
    private void each(Consumer<IModPlugin> step) {
        for (IModPlugin plugin : plugins) {
            try {
                step.accept(plugin);
            } catch (RuntimeException | LinkageError e) {
                LogUtils.getLogger().error("JEI: plug-in {} failed", plugin.getPluginUid(), e);
            }
        }
    }

    /** The classes annotated @JeiPlugin in the folder or jar the mod's class came from, made as JEI makes them. */
    private static List<IModPlugin> find(Class<?> mod) {
        List<IModPlugin> found = new ArrayList<>();
        try {
            // JEI takes @JeiPlugin classes from the mod loader's annotation scan of every mod.
            // This stub reads only the given mods' class files and keeps those whose bytes contain
            // the annotation's descriptor.
            Path root = Path.of(mod.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
                 Stream<Path> files = Files.walk(jar == null ? root : jar.getPath("/"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (!file.toString().endsWith(".class") || !new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                            .contains("Lmezz/jei/api/JeiPlugin;")) continue;
                    String name = (jar == null ? root.relativize(file) : jar.getPath("/").relativize(file)).toString();
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, mod.getClassLoader());
                    if (type.isAnnotationPresent(JeiPlugin.class)) found.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("JEI could not read the plug-ins of " + mod.getName(), e);
        }
        return found;
    }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IExtendableCraftingRecipeCategory getCraftingCategory() { return this; }
    @Override public IIngredientManager getIngredientManager() { return this; }

    @Override public IDrawable createDrawableItemLike(ItemLike item) {
        ItemStack stack = new ItemStack(item);
        return new IDrawable() {
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            @Override public void draw(GuiGraphics g, int x, int y) { g.renderItem(stack, x, y); }
        };
    }

    @Override public void addRecipeCategories(IRecipeCategory<?>... added) {
        // A second category with the same recipe type replaces the first here, where JEI rejects a
        // duplicate uid.
        for (IRecipeCategory<?> category : added) categories.put(category.getRecipeType(), category);
    }

    @Override public <R extends CraftingRecipe> void addExtension(Class<? extends R> recipeClass, ICraftingCategoryExtension<R> extension) {
        craftingExtensions.put(recipeClass, extension);
    }

    @Override public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    /** Catalysts and click areas only show in JEI's screens, which this JEI has none of. */
    @Override public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... types) {}
    @Override public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> screen, int x, int y, int w, int h, RecipeType<?>... types) {}

    @Override public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> removed) {
        // Only item stacks are removed here, while JEI's manager removes ingredients of any
        // registered type, such as fluids.
        if (type == VanillaTypes.ITEM_STACK) ingredients.removeIf(s -> removed.stream().anyMatch(r -> ItemStack.isSameItemSameComponents(s, (ItemStack) r)));
    }
}
