// Stand-in for Tensura's Element: the magic elements with id, colour and default damage type.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import java.util.Locale;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import org.jetbrains.annotations.Nullable;

public enum Element {
    FLAME(1, 0xFF5A1E), EARTH(2, 0x8B5A2B), DARKNESS(3, 0x3A1A5A), WATER(4, 0x2E7BFF), LIGHT(5, 0xFFF59A),
    WIND(6, 0x9AFFC8), SPACE(7, 0x7A5AFF), HOLY(8, 0xFFFFE0), UNIDENTIFIED(0, 0xAAAAAA);

    private final int id, color;

    Element(int id, int color) { this.id = id; this.color = color; }

    public int getId() { return id; }
    public int getColor() { return color; }
    public String getNamespace() { return name().toLowerCase(Locale.ROOT); }
    public String getSerializedName() { return getNamespace(); }
    /** The id of the element's manipulation skill (e.g. tensura:flame_manipulation). */
    public @Nullable ResourceLocation getManipulation() {
        return this == UNIDENTIFIED || this == HOLY ? null : ResourceLocation.fromNamespaceAndPath("tensura", getNamespace() + "_manipulation");
    }
    public @Nullable ResourceKey<DamageType> getDefaultDamage() {
        return switch (this) {
            case FLAME -> TensuraDamageTypes.FIRE_ELEMENTAL;
            case EARTH -> TensuraDamageTypes.EARTH_ELEMENTAL;
            case DARKNESS -> TensuraDamageTypes.DARKNESS_ELEMENTAL;
            case WATER -> TensuraDamageTypes.WATER_ELEMENTAL;
            case LIGHT -> TensuraDamageTypes.LIGHT_ELEMENTAL;
            case WIND -> TensuraDamageTypes.WIND_ELEMENTAL;
            case SPACE -> TensuraDamageTypes.SPACE_ELEMENTAL;
            case HOLY -> TensuraDamageTypes.HOLY_DAMAGE;
            case UNIDENTIFIED -> null;
        };
    }
    public static Element byId(int id) { for (Element e : values()) if (e.id == id) return e; return UNIDENTIFIED; }
}
