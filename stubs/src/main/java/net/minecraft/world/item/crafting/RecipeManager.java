// Stand-in for Minecraft's RecipeManager: the data packs' recipes (read from their JSON by type), looked up by type and input; plain state, no game engine.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /** Takes the data packs' recipes (data/<ns>/recipe/<path>.json is ns:path), each read by its type; a file of an
     *  unknown type or a broken one is left out with a log line, as the game does. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                recipes.add(new RecipeHolder<>(id, fromJson(json.getAsJsonObject())));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, e.getMessage());
            }
        });
        replaceRecipes(recipes);
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    /** The game's crafting and cooking recipes and Tensura's refining, in their JSON forms. */
    private static Recipe<?> fromJson(JsonObject json) {
        String type = ResourceLocation.parse(GsonHelper.getAsString(json, "type")).toString(), group = GsonHelper.getAsString(json, "group", "");
        // Only these types are read; blasting, stonecutting and smithing files fall to the default
        // branch and are dropped with a log line, though the game loads them.
        return switch (type) {
            case "minecraft:crafting_shaped" -> shaped(json, group);
            case "minecraft:crafting_shapeless" -> {
                NonNullList<Ingredient> ingredients = NonNullList.create();
                for (JsonElement e : GsonHelper.getAsJsonArray(json, "ingredients")) ingredients.add(ingredient(e));
                // No count check here: the game rejects a shapeless recipe with no ingredients or
                // more than nine.
                yield new ShapelessRecipe(group, crafting(json), result(json), ingredients);
            }
            case "minecraft:smelting" -> new SmeltingRecipe(group, cooking(json), ingredient(json.get("ingredient")), result(json),
                    GsonHelper.getAsFloat(json, "experience", 0), GsonHelper.getAsInt(json, "cookingtime", 200));
            case "minecraft:smoking" -> new SmokingRecipe(group, cooking(json), ingredient(json.get("ingredient")), result(json),
                    GsonHelper.getAsFloat(json, "experience", 0), GsonHelper.getAsInt(json, "cookingtime", 100));
            case "minecraft:campfire_cooking" -> new CampfireCookingRecipe(group, cooking(json), ingredient(json.get("ingredient")), result(json),
                    GsonHelper.getAsFloat(json, "experience", 0), GsonHelper.getAsInt(json, "cookingtime", 100));
            case "tensura:refining" -> new RefiningRecipe(ingredient(json.get("ingredient")), result(json));
            default -> throw new JsonSyntaxException("Unknown recipe type " + type);
        };
    }

    /** A pattern of rows, each character a key's ingredient and a space an empty slot. */
    private static ShapedRecipe shaped(JsonObject json, String group) {
        // A key entry for a space replaces the empty slot here, and unused keys pass; the game
        // rejects both.
        Map<String, Ingredient> key = new HashMap<>(Map.of(" ", Ingredient.EMPTY));
        GsonHelper.getAsJsonObject(json, "key").entrySet().forEach(e -> key.put(e.getKey(), ingredient(e.getValue())));
        List<String> rows = GsonHelper.getAsJsonArray(json, "pattern").asList().stream().map(JsonElement::getAsString).toList();
        NonNullList<Ingredient> cells = NonNullList.create();
        for (String row : rows) {
            if (row.length() != rows.get(0).length()) throw new JsonSyntaxException("Pattern's rows differ in width");
            for (String c : row.split("")) cells.add(Optional.ofNullable(key.get(c)).orElseThrow(() -> new JsonSyntaxException("Pattern names '" + c + "', not in the key")));
        }
        // The pattern keeps its written size; the game caps it at three by three and trims empty
        // outer rows and columns.
        return new ShapedRecipe(group, crafting(json), new ShapedRecipePattern(rows.get(0).length(), rows.size(), cells), result(json),
                GsonHelper.getAsBoolean(json, "show_notification", true));
    }

    private static CraftingBookCategory crafting(JsonObject json) {
        return CraftingBookCategory.valueOf(GsonHelper.getAsString(json, "category", "misc").toUpperCase(Locale.ROOT));
    }

    private static CookingBookCategory cooking(JsonObject json) {
        return CookingBookCategory.valueOf(GsonHelper.getAsString(json, "category", "misc").toUpperCase(Locale.ROOT));
    }

    /** {"item": id}, {"tag": id}, or a list of those (a tag in a list stands for its items). */
    private static Ingredient ingredient(JsonElement json) {
        if (json == null) throw new JsonSyntaxException("Missing ingredient");
        if (json.isJsonArray()) {
            List<ItemStack> items = new ArrayList<>();
            // A tag in a list becomes its items at load, so later tag changes go unseen; the game
            // keeps the tag.
            for (JsonElement e : json.getAsJsonArray()) items.addAll(List.of(ingredient(e).getItems()));
            return Ingredient.of(items.toArray(ItemStack[]::new));
        }
        JsonObject o = json.getAsJsonObject();
        return o.has("tag") ? Ingredient.of(TagKey.create(Registries.ITEM, ResourceLocation.parse(GsonHelper.getAsString(o, "tag"))))
                : Ingredient.of(item(GsonHelper.getAsString(o, "item")));
    }

    /** {"id": item, "count": n}. */
    private static ItemStack result(JsonObject json) {
        JsonObject result = GsonHelper.getAsJsonObject(json, "result");
        return new ItemStack(item(GsonHelper.getAsString(result, "id")), GsonHelper.getAsInt(result, "count", 1));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElseThrow(() -> new JsonSyntaxException("Unknown item '" + id + "'"));
    }
    public void replaceRecipes(List<RecipeHolder<?>> recipes) { byName.clear(); for (RecipeHolder<?> h : recipes) byName.put(h.id(), h); }
    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> l = new ArrayList<>(); for (RecipeHolder<?> h : byName.values()) if (h.value().getType() == type) l.add((RecipeHolder<T>) h); return l;
    }
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        // Matches keep load order; the game sorts them by the result's description id.
        return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).toList();
    }
}
