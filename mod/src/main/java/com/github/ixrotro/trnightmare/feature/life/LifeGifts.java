/*
 * Scores an item stack as a gift and maps the score to one of four reaction tiers. evaluate picks
 * one of two scorers. Beast scoring uses a short fixed table. Character scoring adds a food base,
 * a junk penalty, one adjustment per trait the character has and one personality adjustment. The
 * item-group predicates (food, junk, book, weapon, valuable) are shared by the scorers and match
 * both vanilla items and tags in the "c" namespace. id gives the registry id of a stack's item. No
 * state is kept beyond the constant tag keys.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LifeGifts {
    private LifeGifts() {
    }

    /**
     * Reactions ordered from best to worst; key() gives the lowercase constant name, e.g. LOVED
     * becomes "loved", using Locale.ROOT so the result does not depend on the default locale.
     */
    public enum Tier {
        LOVED,
        LIKED,
        NEUTRAL,
        DISLIKED;

        public String key() {
            return this.name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Each key names a tag in the "c" namespace built by common; what it matches depends entirely
     * on the tag data loaded at runtime.
     */
    private static final TagKey<Item> COOKED_MEAT = common("foods/cooked_meat");
    private static final TagKey<Item> COOKED_FISH = common("foods/cooked_fish");
    private static final TagKey<Item> RAW_MEAT = common("foods/raw_meat");
    private static final TagKey<Item> GOLDEN_FOOD = common("foods/golden");
    private static final TagKey<Item> CANDY = common("foods/candy");
    private static final TagKey<Item> COOKIES = common("foods/cookie");
    private static final TagKey<Item> PIES = common("foods/pie");
    private static final TagKey<Item> POISONING = common("foods/food_poisoning");
    private static final TagKey<Item> GOLD_INGOTS = common("ingots/gold");
    private static final TagKey<Item> GOLD_NUGGETS = common("nuggets/gold");
    private static final TagKey<Item> GOLD_BLOCKS = common("storage_blocks/gold");
    private static final TagKey<Item> IRON_INGOTS = common("ingots/iron");
    private static final TagKey<Item> INGOTS = common("ingots");
    private static final TagKey<Item> GEMS = common("gems");
    private static final TagKey<Item> MELEE = common("tools/melee_weapon");
    private static final TagKey<Item> MUSIC_DISCS = common("music_discs");
    private static final TagKey<Item> SEEDS = common("seeds");
    private static final TagKey<Item> COBBLESTONES = common("cobblestones");

    /**
     * Thresholds are at least 2 for LOVED, at least 1 for LIKED and at most -1 for DISLIKED;
     * anything strictly between -1 and 1 is NEUTRAL. repeats is subtracted only from positive
     * scores, so an already negative score is never lowered further. A positive score can still
     * cross zero: 2.5 with repeats 1 gives 1.5 (LIKED), and 0.5 with repeats 2 gives -1.5
     * (DISLIKED).
     */
    public static Tier evaluate(ItemStack stack, LifeData data, int repeats) {
        float score = data.beast() ? beastScore(stack) : score(stack, data);
        if (score > 0) score -= repeats;
        if (score >= 2) return Tier.LOVED;
        if (score >= 1) return Tier.LIKED;
        if (score <= -1) return Tier.DISLIKED;
        return Tier.NEUTRAL;
    }

    /**
     * getKey returns the registered item id, and toString formats it as namespace:path.
     */
    public static String id(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key.toString();
    }

    /**
     * Junk is tested first, so an item that is both junk and meat scores -2. Other edible items
     * score 1 (LIKED) and non-food scores 0 (NEUTRAL).
     */
    private static float beastScore(ItemStack stack) {
        if (junk(stack)) return -2;
        if (stack.is(RAW_MEAT) || stack.is(COOKED_MEAT) || stack.is(Items.BONE)) return 2;
        return food(stack) ? 1 : 0;
    }

    /**
     * Example: cooked meat for a GLUTTONOUS, GRUMPY character gives 0.5 food base + 2 from the
     * trait + 1 from the personality = 3.5, which is LOVED. Rotten flesh for a KIND character
     * without GLUTTONOUS gives 0.5 - 1 + 0.5 = 0, which is NEUTRAL. A PROUD character pays a junk
     * penalty of 2 instead of 1, and GLUTTONOUS removes that penalty entirely.
     */
    private static float score(ItemStack stack, LifeData data) {
        boolean junk = junk(stack);
        float score = food(stack) ? 0.5F : 0;
        if (junk && !data.has(LifeTrait.GLUTTONOUS)) {
            score -= data.personality() == Personality.PROUD ? 2 : 1;
        }
        for (LifeTrait trait : data.traits()) {
            score += trait(trait, stack, junk);
        }
        score += personality(data.personality(), stack);
        return score;
    }

    /**
     * Each chained ternary returns the value of its first true condition, so an item that matches
     * several branches gets only the highest one listed. The switch has no default, so a new
     * LifeTrait constant fails to compile until it gets a case here.
     */
    private static float trait(LifeTrait trait, ItemStack stack, boolean junk) {
        return switch (trait) {
            case GLUTTONOUS -> stack.is(COOKED_MEAT) || stack.is(COOKED_FISH)
                    || stack.is(GOLDEN_FOOD) || stack.is(Items.CAKE) ? 2
                    : food(stack) ? 1 : 0;
            case BOOKWORM -> book(stack) ? 2 : stack.is(Items.PAPER) ? 1 : 0;
            case BATTLE_HUNGRY -> weapon(stack) ? 2
                    : stack.is(ItemTags.ARROWS) ? 1
                    : stack.is(ItemTags.FLOWERS) ? -1 : 0;
            case NIGHT_OWL -> stack.is(Items.GLOW_BERRIES)
                    || stack.is(Items.GLOWSTONE_DUST)
                    || stack.is(Items.ENDER_PEARL)
                    || stack.is(Items.ENDER_EYE)
                    || stack.is(Items.AMETHYST_SHARD) ? 1 : 0;
            // Any non-junk item, including non-food, earns +1 for a clingy character.
            case CLINGY -> junk ? 0 : 1;
            case GREEDY -> valuable(stack) ? 2
                    : stack.is(IRON_INGOTS) ? 1
                    : junk ? -1 : 0;
            case DEVOUT -> stack.is(ItemTags.CANDLES)
                    || stack.is(Items.TOTEM_OF_UNDYING) ? 2
                    : stack.is(Items.GOLDEN_APPLE) || stack.is(Items.BELL) ? 1
                    : stack.is(Items.WITHER_SKELETON_SKULL)
                    || stack.is(Items.SKELETON_SKULL)
                    || stack.is(Items.WITHER_ROSE) ? -2 : 0;
            case HARDWORKING -> stack.is(ItemTags.PICKAXES)
                    || stack.is(ItemTags.SHOVELS)
                    || stack.is(ItemTags.HOES)
                    || stack.is(ItemTags.AXES) ? 2
                    : stack.is(IRON_INGOTS)
                    || stack.is(Items.BREAD) ? 1 : 0;
            case COWARD -> stack.is(Items.SHIELD) || stack.is(Items.TOTEM_OF_UNDYING) ? 2
                    : stack.is(Items.POTION) ? 1 : weapon(stack) ? -1 : 0;
            case BRAVE -> (weapon(stack) || stack.is(Items.SHIELD)) ? 1 : 0;
            case ROMANTIC -> stack.is(ItemTags.FLOWERS) ? 2
                    : (stack.is(Items.CAKE) || stack.is(Items.AMETHYST_SHARD)) ? 1 : 0;
            case SOCIAL -> stack.is(Items.CAKE) || stack.is(MUSIC_DISCS) ? 2
                    : (stack.is(COOKIES) || stack.is(Items.COOKIE)) ? 1 : 0;
            case CLUMSY -> stack.is(Items.COOKIE) ? 1
                    : (stack.is(Items.GLASS) || stack.is(Items.GLASS_BOTTLE)) ? -1 : 0;
            // Items for which bookSkill is non-null hit the 2 branch first, even though book()
            // would also count them at 1.
            case GENIUS -> stack.is(Items.ENCHANTED_BOOK)
                    || stack.is(Items.EXPERIENCE_BOTTLE)
                    || SubordinateLearning.bookSkill(stack) != null ? 2
                    : book(stack) || stack.is(Items.LAPIS_LAZULI)
                    || stack.is(Items.AMETHYST_SHARD)
                    || stack.is(Items.REDSTONE) ? 1 : 0;
            case SWEET_TOOTH -> stack.is(Items.CAKE)
                    || stack.is(Items.COOKIE)
                    || stack.is(Items.PUMPKIN_PIE)
                    || stack.is(Items.HONEY_BOTTLE)
                    || stack.is(CANDY)
                    || stack.is(COOKIES)
                    || stack.is(PIES) ? 2
                    : stack.is(Items.SUGAR)
                    || stack.is(Items.SWEET_BERRIES) ? 1 : 0;
            case CRAFTSMAN -> stack.is(Items.NETHERITE_INGOT)
                    || stack.is(Items.NETHERITE_SCRAP) ? 2
                    : stack.is(INGOTS)
                    || stack.is(Items.DIAMOND)
                    || stack.is(Items.AMETHYST_SHARD)
                    || stack.is(ItemTags.LOGS) ? 1 : 0;
            case NATURE_LOVER -> stack.is(ItemTags.SAPLINGS)
                    || stack.is(ItemTags.FLOWERS) ? 2
                    : stack.is(SEEDS) ? 1
                    : stack.is(ItemTags.AXES) ? -1 : 0;
            case LONER -> 0;
        };
    }

    /**
     * Returns exactly one adjustment for the character's single personality. KIND adds 0.5 to
     * every gift, so with the 0.5 food base, any non-junk food reaches LIKED unless a trait
     * subtracts.
     */
    private static float personality(Personality personality, ItemStack stack) {
        return switch (personality) {
            case PROUD -> valuable(stack) || stack.is(Items.NETHERITE_INGOT) ? 1 : 0;
            case HOT_HEADED -> weapon(stack) ? 1 : stack.is(ItemTags.FLOWERS) ? -1 : 0;
            case CHEERFUL -> stack.is(Items.CAKE) || stack.is(Items.COOKIE) ? 1 : 0;
            case GRUMPY -> stack.is(COOKED_MEAT) ? 1 : stack.is(ItemTags.FLOWERS) ? -1 : 0;
            case FLIRTATIOUS -> stack.is(ItemTags.FLOWERS)
                    || stack.is(Items.CAKE) ? 1 : 0;
            case SHY -> stack.is(ItemTags.FLOWERS) ? 1 : 0;
            case COWARDLY -> stack.is(Items.SHIELD) ? 1 : weapon(stack) ? -1 : 0;
            case STOIC -> 0;
            case LOYAL -> 0;
            case KIND -> 0.5F;
            case SCHEMING -> valuable(stack) || stack.is(Items.ENDER_PEARL) ? 1 : 0;
            case LAZY -> food(stack) ? 1
                    : stack.is(ItemTags.PICKAXES)
                    || stack.is(ItemTags.SHOVELS)
                    || stack.is(ItemTags.HOES) ? -1 : 0;
        };
    }

    /**
     * An item counts as food only if it carries the FOOD data component, regardless of its tags.
     */
    private static boolean food(ItemStack stack) {
        return stack.has(DataComponents.FOOD);
    }

    /**
     * Covers both bad food and worthless blocks such as dirt and gravel, so the junk penalty
     * applies whether or not the item is edible.
     */
    private static boolean junk(ItemStack stack) {
        return stack.is(Items.ROTTEN_FLESH) || stack.is(Items.POISONOUS_POTATO)
                || stack.is(Items.SPIDER_EYE) || stack.is(POISONING)
                || stack.is(Items.DIRT) || stack.is(Items.GRAVEL)
                || stack.is(COBBLESTONES)
                || stack.is(Items.COBBLESTONE);
    }

    /**
     * The skill-book check lets items carrying a learnable skill count as books even if they are
     * not in any book tag.
     */
    private static boolean book(ItemStack stack) {
        return stack.is(ItemTags.BOOKSHELF_BOOKS) || stack.is(Items.BOOK)
                || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK)
                || stack.is(Items.ENCHANTED_BOOK) || stack.is(Items.KNOWLEDGE_BOOK)
                || SubordinateLearning.bookSkill(stack) != null;
    }

    /**
     * Axes count as weapons here, so they also trigger the weapon penalties of COWARD and
     * COWARDLY.
     */
    private static boolean weapon(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)
                || stack.is(MELEE) || stack.is(Items.BOW)
                || stack.is(Items.CROSSBOW) || stack.is(Items.TRIDENT)
                || stack.is(Items.MACE);
    }

    /**
     * The explicit gold ingot, diamond and emerald checks match even when the "c" gold and gem
     * tags are empty.
     */
    private static boolean valuable(ItemStack stack) {
        return stack.is(GOLD_INGOTS) || stack.is(GOLD_NUGGETS)
                || stack.is(GOLD_BLOCKS) || stack.is(GEMS)
                || stack.is(Items.GOLD_INGOT) || stack.is(Items.DIAMOND)
                || stack.is(Items.EMERALD);
    }

    /**
     * Builds an item tag key c:path, e.g. "ingots/gold" becomes c:ingots/gold.
     */
    private static TagKey<Item> common(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
    }
}
