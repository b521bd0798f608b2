// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission; feedback goes to System.out.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(Vec3 position, Vec2 rotation, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(position, rotation, level, permission, textName, displayName, server, entity, false);
    }
    private CommandSourceStack(Vec3 position, Vec2 rotation, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.position = position; this.rotation = rotation; this.level = level; this.permission = permission; this.textName = textName;
        this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
    }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(p, rotation, level, permission, textName, displayName, server, entity, silent); }
    public CommandSourceStack withPermission(int p) { return new CommandSourceStack(position, rotation, level, p, textName, displayName, server, entity, silent); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(position, rotation, level, permission, textName, displayName, server, entity, true); }

    public Entity getEntity() { return entity; }
    public Entity getDirectEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw ERROR_NOT_PLAYER.create(); }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public int getPermissionLevel() { return permission; }
    public boolean hasPermission(int level) { return permission >= level; }
    public boolean isSilent() { return silent; }

    /**
     * Prints to standard output and ignores broadcastToAdmins, where Minecraft sends the message
     * to the command source and may also tell operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { if (!silent) System.out.println(message.get().getString()); }
    /**
     * getString drops the red style, so only the plain text is printed.
     */
    public void sendFailure(Component message) { if (!silent) System.out.println(Component.empty().append(message).withStyle(ChatFormatting.RED).getString()); }
    public void sendSystemMessage(Component message) { if (!silent) System.out.println(message.getString()); }
    @Override public Collection<String> getOnlinePlayerNames() { return server == null ? List.of() : List.of(server.getPlayerNames()); }
}
