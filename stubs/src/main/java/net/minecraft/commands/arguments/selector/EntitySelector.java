// Stand-in for Minecraft's EntitySelector: @s/@p/@a/@e/@r, a player name or a UUID, resolved against the source,
// with the options type, sort and limit.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class EntitySelector {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(o -> Component.translatable("argument.entity.options.unknown", o));
    public static final DynamicCommandExceptionType ERROR_INVALID_TYPE = new DynamicCommandExceptionType(o -> Component.translatable("argument.entity.options.type.invalid", o));
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(o -> Component.translatable("argument.entity.options.invalid", o));
    private final char kind;
    private final String name;
    private final boolean playersOnly;
    private Predicate<Entity> filter = e -> true;
    private String sort;
    private int limit;

    public EntitySelector(char kind, String name, boolean playersOnly) {
        this.kind = kind; this.name = name; this.playersOnly = playersOnly;
        this.sort = kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary";
        this.limit = kind == 'p' || kind == 'r' ? 1 : Integer.MAX_VALUE;
    }

    /** Applies the {@code [key=value,...]} options of a selector: type, sort and limit. */
    public EntitySelector withOptions(List<Map.Entry<String, String>> options) throws CommandSyntaxException {
        for (Map.Entry<String, String> o : options) {
            String value = o.getValue();
            switch (o.getKey()) {
                // Only type, sort and limit are known here; the game also takes options such as
                // distance, name and tag. A value with a leading ! reaches byString unchanged,
                // whereas the game reads the ! as negation.
                case "type" -> {
                    EntityType<?> type = EntityType.byString(value).orElseThrow(() -> ERROR_INVALID_TYPE.create(value));
                    Predicate<Entity> before = filter;
                    filter = e -> before.test(e) && e.getType() == type;
                }
                case "sort" -> {
                    // The game also accepts furthest and random.
                    if (!List.of("nearest", "arbitrary").contains(value)) throw ERROR_INVALID_VALUE.create(value);
                    sort = value;
                }
                case "limit" -> {
                    try { limit = Integer.parseInt(value); } catch (NumberFormatException e) { throw ERROR_INVALID_VALUE.create(value); }
                    if (limit < 1) throw ERROR_INVALID_VALUE.create(value);
                }
                default -> throw ERROR_UNKNOWN_OPTION.create(o.getKey());
            }
        }
        return this;
    }

    public List<? extends Entity> findEntities(CommandSourceStack s) {
        List<Entity> out = new ArrayList<>();
        List<ServerPlayer> players = s.getServer() == null ? List.of() : s.getServer().getPlayerList().getPlayers();
        switch (kind) {
            case 's' -> { if (s.getEntity() != null) out.add(s.getEntity()); }
            // Dead players stay in for @p and @r; the game keeps only living players for those
            // two.
            case 'a', 'p', 'r' -> out.addAll(players);
            // Only the source's level is searched; the game's @e covers every level unless a
            // position option limits it.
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
        Vec3 at = s.getPosition();
        out.removeIf(e -> !filter.test(e));
        switch (sort) {
            case "nearest" -> out.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(at)));
            case "random" -> Collections.shuffle(out);
            default -> {}
        }
        return out.size() > limit ? out.subList(0, limit) : out;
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
