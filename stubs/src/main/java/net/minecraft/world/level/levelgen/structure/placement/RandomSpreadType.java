// Stand-in for Minecraft's RandomSpreadType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.placement;

public enum RandomSpreadType { LINEAR, TRIANGULAR; public int evaluate(net.minecraft.util.RandomSource r, int limit) { return this == LINEAR ? r.nextInt(limit) : (r.nextInt(limit) + r.nextInt(limit)) / 2; } }
