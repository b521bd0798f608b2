// Stand-in for Minecraft's Ingredient: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    /**
     * These codecs go through a compound tag holding one "tag" or "item" string, not the game's
     * JSON form, and CODEC_NONEMPTY accepts empty ingredients, which the game rejects.
     */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(Ingredient::fromTag, Ingredient::toTag), CODEC_NONEMPTY = CODEC;
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
        net.minecraft.network.codec.StreamCodec.of((buf, i) -> buf.writeNbt(i.toTag()), buf -> fromTag(buf.readNbt()));
    private static Ingredient fromTag(net.minecraft.nbt.CompoundTag t) {
        if (t == null) return EMPTY;
        if (t.contains("tag")) return of(TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.ResourceLocation.parse(t.getString("tag"))));
        if (t.contains("item")) return of(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(t.getString("item"))));
        return EMPTY;
    }
    private net.minecraft.nbt.CompoundTag toTag() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        // Only the first item is written, so an ingredient with several items decodes as that one
        // item.
        if (tag != null) t.putString("tag", tag.location().toString()); else if (!items.isEmpty()) t.putString("item", String.valueOf(BuiltInRegistries.ITEM.getKey(items.get(0).getItem())));
        return t;
    }
    private final List<ItemStack> items; private final TagKey<Item> tag;
    private Ingredient(List<ItemStack> items, TagKey<Item> tag) { this.items = items; this.tag = tag; }
    public static Ingredient of() { return EMPTY; }
    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toList(), null); }
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(List.of(stacks), null); }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }
    public ItemStack[] getItems() {
        if (tag == null) return items.toArray(new ItemStack[0]);
        List<ItemStack> l = new ArrayList<>(); for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) l.add(new ItemStack(h.value())); return l.toArray(new ItemStack[0]);
    }
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (tag != null) return stack.is(tag);
        if (items.isEmpty()) return stack.isEmpty();
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
    public boolean isEmpty() { return tag == null && items.isEmpty(); }
}
