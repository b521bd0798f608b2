// Stand-in for Minecraft's ServerStatsCounter: a server player's statistic values.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
