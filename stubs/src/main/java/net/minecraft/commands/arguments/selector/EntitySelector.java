// Stand-in for Minecraft's EntitySelector: @s/@p/@a/@e/@r, a player name or a UUID, resolved against the source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class EntitySelector {
    private final char kind;
    private final String name;
    private final boolean playersOnly;
    public EntitySelector(char kind, String name, boolean playersOnly) { this.kind = kind; this.name = name; this.playersOnly = playersOnly; }

    public List<? extends Entity> findEntities(CommandSourceStack s) {
        List<Entity> out = new ArrayList<>();
        List<ServerPlayer> players = s.getServer() == null ? List.of() : s.getServer().getPlayerList().getPlayers();
        switch (kind) {
            case 's' -> { if (s.getEntity() != null) out.add(s.getEntity()); }
            case 'a' -> out.addAll(players);
            case 'p' -> players.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(s.getPosition()))).ifPresent(out::add);
            case 'r' -> { if (!players.isEmpty()) out.add(players.get(new java.util.Random().nextInt(players.size()))); }
            case 'e' -> { if (s.getLevel() != null) for (Entity e : s.getLevel().getAllEntities()) if (e != null) out.add(e); }
            default -> {
                UUID id = null;
                try { id = UUID.fromString(name); } catch (IllegalArgumentException ignored) {}
                for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name) || p.getUUID().equals(id)) out.add(p);
                if (out.isEmpty() && id != null && s.getServer() != null)
                    for (var l : s.getServer().getAllLevels()) { Entity e = l.getEntity(id); if (e != null) { out.add(e); break; } }
            }
        }
        if (playersOnly) out.removeIf(e -> !(e instanceof ServerPlayer));
        return out;
    }
    public Entity findSingleEntity(CommandSourceStack s) throws CommandSyntaxException {
        List<? extends Entity> l = findEntities(s);
        if (l.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (l.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return l.get(0);
    }
    public List<ServerPlayer> findPlayers(CommandSourceStack s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(s)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    public ServerPlayer findSinglePlayer(CommandSourceStack s) throws CommandSyntaxException {
        List<ServerPlayer> l = findPlayers(s);
        if (l.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return l.get(0);
    }
}
