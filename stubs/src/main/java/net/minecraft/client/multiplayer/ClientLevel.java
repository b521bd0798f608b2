// Stand-in for Minecraft's ClientLevel: the client's level (entities and state kept by Level), its players and sky effects.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, LevelData levelData, GameRules rules) { super(dimension, type, levelData, true, rules); }
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public DimensionSpecialEffects effects() { return effects; }
    /** Sky brightness factor, 0.2 (darkest) to 1. */
    public float getSkyDarken(float partialTick) { return 1f - getSkyDarken() / 11f * 0.8f; }
}
