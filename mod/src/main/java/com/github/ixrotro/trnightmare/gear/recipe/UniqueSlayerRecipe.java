/*
 * Defines a shaped crafting recipe that carries a slayer school id alongside an ordinary shaped
 * recipe. Both codecs decode the school and a ShapedRecipe, and the constructor rebuilds the
 * shaped parts into this instance. Matching checks the grid shape first, then, on the server, asks
 * UniqueSlayers whether the school's unique slayer may be crafted.
 */
package com.github.ixrotro.trnightmare.gear.recipe;

import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.UniqueSlayers;
import com.github.ixrotro.trnightmare.registry.TrnRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * A shaped crafting recipe tied to a slayer school. Shape and matching are delegated to a
 * {@link ShapedRecipe}; {@link #matches} additionally requires, on the server, that the school's
 * unique slayer is currently craftable.
 */
public class UniqueSlayerRecipe extends ShapedRecipe {

    /**
     * The school sits beside the shaped recipe's own fields in the same object, and on encode the
     * recipe itself is handed to the shaped codec as its getter.
     */
    public static final MapCodec<UniqueSlayerRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("school").forGetter(UniqueSlayerRecipe::school),
            ShapedRecipe.Serializer.CODEC.forGetter(r -> r)
    ).apply(i, UniqueSlayerRecipe::new));

    /**
     * The network form is a UTF-8 school string followed by the shaped recipe, in the same order
     * the constructor takes them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UniqueSlayerRecipe> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, UniqueSlayerRecipe::school,
            ShapedRecipe.Serializer.STREAM_CODEC, r -> r,
            UniqueSlayerRecipe::new
    );

    /** The {@link ArcaneSlayerElement} id of this recipe's school. */
    private final String school;

    /**
     * Copies the group, category, pattern, result and notification flag out of the decoded shaped
     * recipe rather than keeping the decoded object.
     */
    public UniqueSlayerRecipe(String school, ShapedRecipe shaped) {
        super(shaped.getGroup(), shaped.category(), shaped.pattern,
                shaped.getResultItem(RegistryAccess.EMPTY), shaped.showNotification());
        this.school = school;
    }

    public String school() { return school; }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (!super.matches(input, level)) return false;
        ArcaneSlayerElement el = ArcaneSlayerElement.byId(school);
        // Unknown school ids and client-side levels both pass on shape alone; only a ServerLevel
        // with a known element consults the craftable check.
        return el == null || !(level instanceof ServerLevel sl) || UniqueSlayers.craftable(sl.getServer(), el);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return TrnRecipes.UNIQUE_SLAYER_SHAPED.get();
    }
}
