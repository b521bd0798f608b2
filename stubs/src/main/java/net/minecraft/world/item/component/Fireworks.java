// Stand-in for Minecraft's Fireworks: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {}
