// Stand-in for Minecraft's Attribute: a named value kind with a default and a sentiment.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.ChatFormatting;

public class Attribute {
    private final double defaultValue;
    private boolean syncable;
    private final String descriptionId;
    private Sentiment sentiment = Sentiment.POSITIVE;

    protected Attribute(String descriptionId, double defaultValue) { this.defaultValue = defaultValue; this.descriptionId = descriptionId; }
    public double getDefaultValue() { return defaultValue; }
    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean b) { syncable = b; return this; }
    public Attribute setSentiment(Sentiment s) { sentiment = s; return this; }
    public double sanitizeValue(double v) { return v; }
    public String getDescriptionId() { return descriptionId; }
    public ChatFormatting getStyle(boolean positive) { return sentiment.getStyle(positive); }

    public enum Sentiment {
        POSITIVE, NEUTRAL, NEGATIVE;
        public ChatFormatting getStyle(boolean positive) {
            return switch (this) { case POSITIVE -> positive ? ChatFormatting.BLUE : ChatFormatting.RED; case NEUTRAL -> ChatFormatting.GRAY; case NEGATIVE -> positive ? ChatFormatting.RED : ChatFormatting.BLUE; };
        }
    }
}
