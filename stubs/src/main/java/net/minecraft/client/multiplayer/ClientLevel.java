// Stand-in for Minecraft's ClientLevel: the client's level (entities and state kept by Level), its players, sky effects and the
// copies of the server's entities that the game's tracking keeps here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();
    /** The copies of server entities, by their (shared) ids. */
    private final Map<Integer, Entity> tracked = new HashMap<>();
    /** The server level tracked: its blocks are those the game's chunk sync sends here. */
    private Level server;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, LevelData levelData, GameRules rules) { super(dimension, type, levelData, true, rules); }
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    /** Puts a client-side entity into this level. */
    public void addEntity(Entity e) { addFreshEntity(e); }
    /** The recipes the game sends the client at login and after a reload: the integrated server's own, once tracked. */
    @Override public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server != null ? server.getRecipeManager() : super.getRecipeManager(); }
    public DimensionSpecialEffects effects() { return effects; }
    /** Sky brightness factor, 0.2 (darkest) to 1. */
    public float getSkyDarken(float partialTick) { return 1f - getSkyDarken() / 11f * 0.8f; }

    /**
     * The game's entity tracking, once a client tick: each entity of the server's level gets a copy here (made by its type, or
     * a remote player for another player, with its id and UUID) that takes the server entity's position, rotation, motion and synced data, and goes when it goes.
     * A living copy takes its entity's synced attributes (all when first tracked, then those changed) and health, and resizes when its scale changed.
     * The client's own player (already here by its id) is moved to its server player's place and keeps its own state, but takes,
     * as the game's sync sends it, copies of its server player's changed inventory slots, its experience, its changed synced attributes and its health.
     * The clock takes the server level's game and day time, as the game's time packet sends them.
     */
    public void track(Level server) {
        this.server = server;
        levelData.setGameTime(server.getGameTime()); levelData.setDayTime(server.getDayTime());
        for (Entity e : server.getAllEntities()) {
            Entity copy = tracked.containsKey(e.getId()) ? tracked.get(e.getId()) : getEntity(e.getId());
            boolean fresh = copy == null;
            if (copy == null && (copy = e instanceof Player p ? new RemotePlayer(this, p.getGameProfile()) : e.getType().create(this)) != null) {
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                tracked.put(e.getId(), copy);
                addFreshEntity(copy);
            }
            if (copy == null) continue;
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            if (copy instanceof LocalPlayer own && e instanceof Player p) sync(own, p);
            if (copy instanceof LivingEntity living && e instanceof LivingEntity l) sync(living, l, fresh);
            if (!tracked.containsKey(e.getId())) continue;
            copy.setDeltaMovement(e.getDeltaMovement());
            copy.getEntityData().assignValues(e.getEntityData());
        }
        tracked.values().removeIf(copy -> {
            if (server.getEntity(copy.getId()) != null) return false;
            copy.discard();
            return true;
        });
    }
    @Override public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) { return server != null ? server.getBlockState(pos) : super.getBlockState(pos); }
    private static void sync(LocalPlayer own, Player p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (!ItemStack.matches(own.getInventory().getItem(i), p.getInventory().getItem(i))) own.getInventory().setItem(i, p.getInventory().getItem(i).copy());
        own.experienceLevel = p.experienceLevel; own.experienceProgress = p.experienceProgress; own.totalExperience = p.totalExperience;
    }
    private static void sync(LivingEntity copy, LivingEntity e, boolean fresh) {
        float scale = copy.getScale();
        for (AttributeInstance a : fresh ? e.getAttributes().getSyncableAttributes() : e.getAttributes().getAttributesToSync()) copy.getAttributes().getInstance(a.getAttribute()).replaceFrom(a);
        copy.setHealth(e.getHealth());
        if (copy.getScale() != scale) copy.refreshDimensions();
    }
}
