// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode, stats and respawn point.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import java.util.Set;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private ServerStatsCounter stats = new ServerStatsCounter();
    private PlayerAdvancements advancements = new PlayerAdvancements();
    /** 0 unless the server makes the player an operator. */
    private int permissionLevel;
    private Entity camera;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    private boolean respawnForced, disconnected, changingDimension;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /** The game's drop action: one item of the selected stack, or all of it, is tossed. */
    public boolean drop(boolean fullStack) {
        int count = fullStack ? getInventory().getSelected().getCount() : 1;
        return drop(getInventory().removeItem(getInventory().selected, count), true) != null;
    }
    @Override public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    @Override public void awardStat(Stat<?> stat, int amount) { stats.increment(this, stat, amount); }
    public void resetStat(Stat<?> stat) { stats.setValue(this, stat, 0); }

    @Override public void sendSystemMessage(Component c) { System.out.println(c.getString()); }
    public void sendSystemMessage(Component c, boolean overlay) { System.out.println(c.getString()); }
    @Override public void displayClientMessage(Component c, boolean actionBar) { System.out.println(c.getString()); }
    public void sendChatMessage(OutgoingChatMessage message, boolean filtered, ChatType.Bound bound) { System.out.println(message.content().getString()); }

    /** The abilities reach the in-process client's copy of this player, as the game's abilities packet does. */
    @Override public void onUpdateAbilities() {
        if (!net.neoforged.neoforge.network.registration.NetworkRegistry.isClientOf(this)) return;
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        getAbilities().addSaveData(t);
        net.neoforged.neoforge.network.registration.NetworkRegistry.clientPlayer.getAbilities().loadSaveData(t);
    }
    public boolean setGameMode(GameType t) { return gameMode.changeGameModeForPlayer(t); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    @Override protected int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType type) { return type.isBlockPlacingRestricted() && !mayBuild(); }
    public boolean mayInteract(Level level, BlockPos pos) { return true; }

    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity e) { camera = e == null ? this : e; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }
    public void setRespawnPosition(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean message) {
        respawnDimension = pos == null ? Level.OVERWORLD : dim; respawnPosition = pos; respawnAngle = angle; respawnForced = forced;
    }
    /** Where this player respawns: its respawn point when that level exists, else the overworld spawn. */
    public net.minecraft.world.level.portal.DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, net.minecraft.world.level.portal.DimensionTransition.PostDimensionTransition post) {
        ServerLevel l = respawnPosition == null ? null : server.getLevel(respawnDimension);
        if (l == null) { l = server.overworld(); return new net.minecraft.world.level.portal.DimensionTransition(l, net.minecraft.world.phys.Vec3.atBottomCenterOf(l.getSharedSpawnPos()), net.minecraft.world.phys.Vec3.ZERO, l.getSharedSpawnAngle(), 0f, post); }
        return new net.minecraft.world.level.portal.DimensionTransition(l, net.minecraft.world.phys.Vec3.atBottomCenterOf(respawnPosition), net.minecraft.world.phys.Vec3.ZERO, respawnAngle, 0f, post);
    }
    @Override public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return openMenu(provider, buf -> {}); }
    /** Creates the menu, makes it this player's open menu and sends its type, title and extra data to the client. */
    @Override public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extra) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        net.minecraft.network.RegistryFriendlyByteBuf data = new net.minecraft.network.RegistryFriendlyByteBuf(registryAccess());
        extra.accept(data);
        containerMenu = menu;
        net.neoforged.neoforge.network.registration.NetworkRegistry.openScreen(this, menu.getType(), containerCounter, provider.getDisplayName(), data);
        return java.util.OptionalInt.of(containerCounter);
    }
    // The game's own window id and menu set-up, which the mod also reaches by reflection.
    private void nextContainerCounter() { containerCounter = containerCounter % 100 + 1; }
    /** The menu's data slots reach the in-process client's menu of the same id: sent now and whenever they change. */
    private void initMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        menu.addSlotListener(new net.minecraft.world.inventory.ContainerListener() {
            @Override public void slotChanged(net.minecraft.world.inventory.AbstractContainerMenu m, int slot, net.minecraft.world.item.ItemStack stack) {}
            @Override public void dataChanged(net.minecraft.world.inventory.AbstractContainerMenu m, int id, int value) {
                var client = net.neoforged.neoforge.network.registration.NetworkRegistry.isClientOf(ServerPlayer.this) ? net.neoforged.neoforge.network.registration.NetworkRegistry.clientPlayer.containerMenu : null;
                if (client != null && client.containerId == m.containerId) client.setData(id, value);
            }
        });
        menu.broadcastChanges();
    }
    /** Closes the open menu here and the screen on the client. */
    @Override public void closeContainer() {
        net.neoforged.neoforge.network.registration.NetworkRegistry.closeScreen(this);
        doCloseContainer();
    }
    /** What the server does when the client closed the menu: the menu is removed and the inventory is open again. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public boolean isChangingDimension() { return changingDimension; }
    public void refreshTabListName() {}
    public void awardRecipes(java.util.Collection<?> recipes) {}

    /** Into another level: EntityTravelToDimensionEvent first (cancelled: the player stays), PlayerChangedDimensionEvent after the move. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) { travel(level, x, y, z, yRot, xRot); }
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) { return travel(level, x, y, z, yRot, xRot); }
    /** A player changes level as itself (no copy), as teleportTo does; null when the travel event was cancelled. */
    @Override public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition t) {
        if (isRemoved() || !travel(t.newLevel(), t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot())) return null;
        setDeltaMovement(t.speed());
        t.postDimensionTransition().onTransition(this);
        return this;
    }
    private boolean travel(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level == level()) { moveTo(x, y, z, yRot, xRot); return true; }
        ServerLevel from = serverLevel();
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
        changingDimension = true;
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addDuringTeleport(this);
        changingDimension = false;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        return true;
    }

    /**
     * The game's copy onto the player made at respawn: the game mode, operator level, respawn point, stats, ender chest and
     * the persisted part of the persistent data always; the inventory and experience under keepInventory.
     * NeoForge's copy-on-death attachments, ManasCore's skills, race and storages with the
     * attribute base values and permanent modifiers, and Tensura's storages follow the player as those mods copy them.
     * Health is full and no effect carries over.
     */
    public void restoreFrom(ServerPlayer that) {
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        permissionLevel = that.permissionLevel;
        setRespawnPosition(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
        stats = that.stats; advancements = that.advancements;
        for (int i = 0; i < that.getEnderChestInventory().getContainerSize(); i++) getEnderChestInventory().setItem(i, that.getEnderChestInventory().getItem(i));
        if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel; totalExperience = that.totalExperience; experienceProgress = that.experienceProgress;
        }
        if (that.getPersistentData().contains(PERSISTED_NBT_TAG)) getPersistentData().put(PERSISTED_NBT_TAG, that.getPersistentData().getCompound(PERSISTED_NBT_TAG).copy());
        net.neoforged.neoforge.attachment.IAttachmentHolder.copyOnDeath(that, this);
        net.minecraft.nbt.CompoundTag saved = that.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        getAttributes().load(saved.getList("attributes", net.minecraft.nbt.Tag.TAG_COMPOUND));
        for (var effect : that.getActiveEffects()) effect.getEffect().value().removeAttributeModifiers(getAttributes());
        io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(this).load(saved.getCompound("ManasCoreSkills"));
        io.github.manasmods.manascore.race.api.RaceAPI.getRaceFrom(this).load(saved.getCompound("ManasCoreRace"));
        for (var entry : io.github.manasmods.manascore.storage.api.StorageEvents.StorageRegistry.ENTITY.entries().values()) manasCore$getStorage(entry.key());
        manasCore$loadStorages(saved.getCompound("ManasCoreStorage"));
        io.github.manasmods.tensura.storage.TensuraStorages.copy(that, this);
        setHealth(getMaxHealth());
    }
}
