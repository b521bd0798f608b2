package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The four doll archetypes. Each type has a body colour, an accent colour, its own entity type,
 * a frame item and its own set of repair materials.
 */
public enum DollType {
    ARCH(0xE8DCC8, 0xD8B060),      // 232,220,200 / 216,176,96
    BATTLE(0x8E96A4, 0xC0403C),    // 142,150,164 / 192,64,60
    CASTER(0x5A66B0, 0x8FE0FF),    // 90,102,176 / 143,224,255
    SERVANT(0xC89A64, 0xF0EEE6);   // 200,154,100 / 240,238,230

    /** Low Magisteel ingot — one of Arch's repair materials. */
    private static final ResourceLocation LOW_MAGISTEEL_INGOT =
            ResourceLocation.fromNamespaceAndPath("tensura", "low_magisteel_ingot");

    private final int rgb;
    private final int accent;

    DollType(int rgb, int accent) { this.rgb = rgb; this.accent = accent; }

    /** Full 0xRRGGBB body colour. */
    public int rgb() { return rgb; }
    /** The doll's accent colour. */
    public int accent() { return accent; }

    /**
     * Locale.ROOT keeps the id the same lowercase form under any default locale, so the
     * translation key built from it stays stable.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public Component displayName() {
        return Component.translatable("trnightmare.golemancy.doll." + id());
    }

    /**
     * The switch has no default, so adding a constant fails to compile until its entity type is
     * mapped here.
     */
    public EntityType<? extends AbstractDollEntity> entityType() {
        return switch (this) {
            case ARCH -> GolemancyRegistry.ARCH_DOLL.get();
            case BATTLE -> GolemancyRegistry.BATTLE_DOLL.get();
            case CASTER -> GolemancyRegistry.CASTER_DOLL.get();
            case SERVANT -> GolemancyRegistry.SERVANT_DOLL.get();
        };
    }

    /** The frame item registered for this doll type. */
    public net.minecraft.world.item.Item frameItem() {
        // Expects DOLL_FRAMES to hold an entry for every type.
        return GolemancyRegistry.DOLL_FRAMES.get(this).get();
    }

    /**
     * How much one unit of {@code stack} restores for this doll type (config), or {@code 0} if it
     * isn't a repair material. The frame item works for every type; Battle also takes an iron
     * block; otherwise Battle = iron ingot, Arch = iron or low magisteel ingot, Caster = iron or
     * low-quality magic crystal, Servant = wool or planks.
     */
    public double repairValue(ItemStack stack) {
        // An empty stack never repairs, whatever the config says.
        if (stack.isEmpty()) return 0.0;
        GolemancyConfig cfg = GolemancyConfig.get();
        // The frame is checked before the per-type rules, so it always earns the frame value.
        // Every value is floored at 0, so this never returns a negative heal.
        if (stack.is(frameItem())) return Math.max(0, cfg.rebuildFrameHeal);
        // Only Battle accepts the iron block. Other types fall through, and none of their rules
        // match it, so they get 0.
        if (this == BATTLE && stack.is(Items.IRON_BLOCK)) return Math.max(0, cfg.rebuildBlockHeal);
        boolean ok = switch (this) {
            case BATTLE -> stack.is(Items.IRON_INGOT);
            case ARCH -> stack.is(Items.IRON_INGOT)
                    || LOW_MAGISTEEL_INGOT.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            case CASTER -> stack.is(Items.IRON_INGOT)
                    || stack.is(TensuraMobDropItems.LOW_QUALITY_MAGIC_CRYSTAL.get());
            case SERVANT -> stack.is(ItemTags.WOOL) || stack.is(ItemTags.PLANKS);
        };
        return ok ? Math.max(0, cfg.rebuildItemHeal) : 0.0;
    }

    /** The type with the given {@link #ordinal()}, or {@link #ARCH} if it is out of range. */
    public static DollType byOrdinal(int ordinal) {
        DollType[] all = values();
        // Negative or too-large values fall back to ARCH instead of throwing, for example 2 gives
        // CASTER and 7 gives ARCH.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : ARCH;
    }
}
