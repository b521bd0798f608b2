/*
 * Sorts items onto a ladder of material tiers, each with a chat colour, an opaque ARGB colour and
 * its own item tag. baseOf checks the forbidding conditions first, then the tier tags from highest
 * to lowest, then vanilla rarity if the config allows it. of(Item) then passes that base tier
 * through MaterialCostCalculator.raisedTier. Per-tier numbers come from the material-creation
 * config through settings(). Declaration order is the ladder that atMost compares, so reordering
 * constants changes every comparison.
 */
package com.github.ixrotro.trnightmare.feature.materialcreation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;

/** Tier of a material. The tier tag determines the tier outright; untagged items derive theirs
 *  from vanilla rarity when the config asks for it. Legendary is the highest creatable tier —
 *  admin, omega stack and creative items are always forbidden, as are items over the EP limit. */
public enum MaterialTier {
    COMMON(ChatFormatting.WHITE, 0xB8B8B8),
    REFINED(ChatFormatting.GREEN, 0x6CD66C),
    RARE(ChatFormatting.AQUA, 0x5CC8F2),
    MAGIC(ChatFormatting.LIGHT_PURPLE, 0xC77CF0),
    LEGENDARY(ChatFormatting.GOLD, 0xF2B43C),
    FORBIDDEN(ChatFormatting.DARK_RED, 0x8A1E1E);

    private final ChatFormatting color;
    private final int argb;
    private final TagKey<Item> tag;

    MaterialTier(ChatFormatting color, int rgb) {
        this.color = color;
        // Alpha is forced fully opaque, so 0x6CD66C becomes 0xFF6CD66C.
        this.argb = 0xFF000000 | rgb;
        // Every constant, FORBIDDEN included, gets trnightmare:material_tier/<lowercase name>,
        // e.g. REFINED maps to material_tier/refined.
        this.tag = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "material_tier/" + name().toLowerCase(Locale.ROOT)));
    }

    public ChatFormatting color() {
        return color;
    }

    /** The tier's colour as 0xAARRGGBB. */
    public int argb() {
        return argb;
    }

    /** Localised, color-formatted tier name. */
    public Component displayName() {
        return Component.translatable("trnightmare.material_creation.tier." + name().toLowerCase(Locale.ROOT))
                .withStyle(color);
    }

    public boolean creatable() {
        return this != FORBIDDEN;
    }

    /** This tier is at most {@code other} on the ladder. */
    public boolean atMost(MaterialTier other) {
        return ordinal() <= other.ordinal();
    }

    /** Config block for this tier; {@link #FORBIDDEN} has none and gets fixed defaults. */
    public NightmareIntrinsicSkillConfig.MaterialTierSettings settings() {
        NightmareIntrinsicSkillConfig.MaterialCreationSettings cfg = MaterialCreationHelper.settings();
        NightmareIntrinsicSkillConfig.MaterialTierSettings settings = switch (this) {
            case COMMON -> cfg.Common;
            case REFINED -> cfg.Refined;
            case RARE -> cfg.Rare;
            case MAGIC -> cfg.Magic;
            case LEGENDARY -> cfg.Legendary;
            case FORBIDDEN -> null;
        };
        // The fixed defaults cover FORBIDDEN and any creatable tier whose config block is null.
        return settings != null ? settings : NightmareIntrinsicSkillConfig.MaterialTierSettings.of(0.0D, 20, 0, false);
    }

    public static MaterialTier parse(String value, MaterialTier fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Input is trimmed and uppercased, so " rare " gives RARE, while an unknown name lands
            // in the catch and returns the fallback.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public static MaterialTier of(ItemStack stack) {
        // An empty stack is forbidden without consulting its item.
        return stack.isEmpty() ? FORBIDDEN : of(stack.getItem());
    }

    /** Effective tier: the base tier as raised by {@link MaterialCostCalculator}. */
    public static MaterialTier of(Item item) {
        return MaterialCostCalculator.raisedTier(item, baseOf(item));
    }

    public static MaterialTier baseOf(Item item) {
        if (item == Items.AIR || item instanceof SpawnEggItem) {
            return FORBIDDEN;
        }
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        // These checks come before the tier tags, so an item that is forbidden here stays
        // forbidden even if it also carries a creatable tier tag. The ADMIN pattern is searched in
        // both the registry id and the display name.
        if (item.builtInRegistryHolder().is(FORBIDDEN.tag)
                || MaterialEpLimit.exceeds(item)
                || id.contains("creative_")
                || ADMIN.matcher(id).find()
                || ADMIN.matcher(item.getDescription().getString()).find()) {
            return FORBIDDEN;
        }
        // CREATABLE runs from highest to lowest, so an item tagged both RARE and COMMON resolves
        // to RARE.
        for (MaterialTier tier : CREATABLE) {
            if (item.builtInRegistryHolder().is(tier.tag)) {
                return tier;
            }
        }
        // Only the setting RARITY, in any letter case, enables the rarity fallback; any other
        // value makes untagged items forbidden.
        if (!"RARITY".equalsIgnoreCase(MaterialCreationHelper.settings().untaggedTier)) {
            return FORBIDDEN;
        }
        // A missing rarity component counts as COMMON and ends at REFINED, so this path never
        // yields COMMON. UNCOMMON maps to RARE, RARE to MAGIC, and EPIC or any later rarity to
        // LEGENDARY.
        Rarity rarity = item.components().getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (rarity == Rarity.UNCOMMON) {
            return RARE;
        }
        if (rarity == Rarity.RARE) {
            return MAGIC;
        }
        return (rarity == Rarity.EPIC || rarity.ordinal() > Rarity.EPIC.ordinal())
                ? LEGENDARY : REFINED;
    }

    /**
     * FORBIDDEN is left out, since only creatable tags are searched here.
     */
    private static final MaterialTier[] CREATABLE = {LEGENDARY, MAGIC, RARE, REFINED, COMMON};

    /**
     * Matches anywhere in the text and ignores case, so "Omega Stack" or "superadmin_wand" both
     * match.
     */
    private static final Pattern ADMIN = Pattern.compile("admin|omega[_ ]stack",
            Pattern.CASE_INSENSITIVE);
}
