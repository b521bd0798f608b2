// Stand-in for Minecraft's client (Minecraft): the members this mod calls, plain state the host fills and the game's reading of the
// sneak, hotbar, attack, use, swap-hands and drop keys each tick; no engine.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.MobEffectTextureManager;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance = new Minecraft();
    public static Minecraft getInstance() { return instance; }

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public Entity cameraEntity;
    public Entity crosshairPickEntity;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public File gameDirectory = new File(".");
    public MinecraftServer singleplayerServer;
    public ClientPacketListener connection;
    public ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    public boolean paused;
    public User user;
    public ServerData currentServer;
    public volatile boolean running = true;
    private final Thread thread = Thread.currentThread();
    private final Window window = new Window();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private int rightClickDelay;

    /** The attack click: NeoForge's InteractionKeyMappingTriggered first (cancelled, no action); it hits the entity picked in
     *  the last frame, else swings at air; the hand swings as the event says. */
    private void startAttack() {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                0, options.keyAttack, net.minecraft.world.InteractionHand.MAIN_HAND));
        if (!event.isCanceled()) {
            if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) gameMode.attack(player, hit.getEntity());
            else player.resetAttackStrengthTicker();
        }
        if (event.shouldSwingHand()) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /**
     * The game's reading of the keys each client tick: sneaking goes to the server player (the game's
     * player-command packet); with no screen open, a hotbar key selects its slot, the drop key drops one item of the held stack
     * (with Ctrl, the stack), an attack click hits the entity picked in the last frame, else swings; use
     * held down uses the held item every 4 ticks while no item is in use, and letting it go releases the item in use (the
     * server player's: the use runs there).
     */
    public void handleKeybinds() {
        if (player.isShiftKeyDown() != options.keyShift.isDown()) {
            player.setShiftKeyDown(options.keyShift.isDown());
            if (net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer() instanceof net.minecraft.world.entity.player.Player p) p.setShiftKeyDown(player.isShiftKeyDown());
        }
        if (screen != null) return;
        if (rightClickDelay > 0) rightClickDelay--;
        for (int i = 0; i < 9; i++) if (options.keyHotbarSlots[i].consumeClick() && !player.isSpectator()) player.getInventory().selected = i;
        while (options.keySwapOffhand.consumeClick()) if (!player.isSpectator()) gameMode.swapHands(player);
        while (options.keyDrop.consumeClick()) if (!player.isSpectator() && player.drop(Screen.hasControlDown())) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer() instanceof net.minecraft.world.entity.player.Player p && p.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) ;
            while (options.keyUse.consumeClick()) ;
            return;
        }
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        if (options.keyUse.isDown() && rightClickDelay == 0) startUseItem();
    }
    /**
     * The game's use click, for each hand in turn: NeoForge's InteractionKeyMappingTriggered first (cancelled: no action, a swing
     * if it says so), then an interaction with the entity or block picked in the last frame, else the held item's use.
     */
    private void startUseItem() {
        rightClickDelay = 4;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered click = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (click.isCanceled()) {
                if (click.shouldSwingHand()) player.swing(hand);
                return;
            }
            net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
            net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS;
            if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) {
                result = gameMode.interactAt(player, hit.getEntity(), hit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, hit.getEntity(), hand);
            } else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
                if (result == net.minecraft.world.InteractionResult.FAIL) return;
            }
            if (!result.consumesAction() && !stack.isEmpty()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (result == net.minecraft.world.InteractionResult.SUCCESS && click.shouldSwingHand()) player.swing(hand);
                return;
            }
        }
    }
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity e) { cameraEntity = e; }
    public DeltaTracker.Timer getTimer() { return timer; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public SkinManager getSkinManager() { return skinManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public MobEffectTextureManager getMobEffectTextures() { return mobEffectTextures; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public ClientPacketListener getConnection() { return connection; }
    public boolean isPaused() { return paused; }
    public User getUser() { return user; }
    public ServerData getCurrentServer() { return currentServer; }
    /** Runs a task on the client thread: here, at once. */
    public void execute(Runnable task) { task.run(); }
    /** Closes the game: the client stops running. */
    public void stop() { running = false; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public boolean shouldEntityAppearGlowing(Entity e) { return e.isCurrentlyGlowing(); }
}
