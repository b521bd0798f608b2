// Stand-in for Minecraft's Criterion: one condition of an advancement.
package net.minecraft.advancements;

public record Criterion<T>(T triggerInstance) {}
