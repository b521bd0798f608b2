// Stand-in for Minecraft's ClientLevel: the client's level, its players and sky effects.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();

    public List<AbstractClientPlayer> players() { return players; }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public DimensionSpecialEffects effects() { return effects; }
    public void setEffects(DimensionSpecialEffects e) { effects = e; }
    public float getSkyDarken(float partialTick) { return 1f; }
}
