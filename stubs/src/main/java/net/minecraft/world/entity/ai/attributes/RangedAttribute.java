// Stand-in for Minecraft's RangedAttribute: an attribute whose value is clamped to a range.
package net.minecraft.world.entity.ai.attributes;

// Tensura widens the cap through its accessor (a mixin in the game), so the stand-in implements it.
public class RangedAttribute extends Attribute implements io.github.manasmods.tensura.mixin.accessor.AccessorRangedAttribute {
    private final double minValue;
    private double maxValue;
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue); this.minValue = min; this.maxValue = max;
        if (min > max || defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Bad range for " + descriptionId);
    }
    public double getMaxValue() { return maxValue; }
    @Override public void setMaxValue(double value) { maxValue = value; }
    @Override public double sanitizeValue(double v) { return Double.isNaN(v) ? minValue : Math.max(minValue, Math.min(maxValue, v)); }
}
