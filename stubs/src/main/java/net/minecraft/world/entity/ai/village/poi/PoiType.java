// Stand-in for Minecraft's PoiType: a point-of-interest kind with its ticket count.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(int maxTickets, int validRange) {}
