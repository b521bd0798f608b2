// Stand-in for Minecraft's EntityArgument: an entity/player selector argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(Component.translatable("argument.entity.toomany"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    /**
     * single is stored but never read. For entity() and player(), the game's argument rejects at
     * parse time a selector that could match more than one target, and for player() and players()
     * it rejects a selector that is not limited to players.
     */
    private final boolean single, playersOnly;
    private EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }
    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }
    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { return ctx.getArgument(name, EntitySelector.class).findSingleEntity(ctx.getSource()); }
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> l = ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
        if (l.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return l;
    }
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource()); }
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> l = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (l.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return l;
    }
    @Override public EntitySelector parse(StringReader r) throws CommandSyntaxException {
        // Any selector letter and option key pass here, and no permission is checked. The game's
        // parser rejects unknown letters and options while reading and requires permission to use
        // selectors at all.
        if (r.canRead(2) && r.peek() == '@') {
            r.skip(); char kind = r.read();
            List<Map.Entry<String, String>> options = new ArrayList<>();
            if (r.canRead() && r.peek() == '[') {
                r.skip();
                while (r.canRead() && r.peek() != ']') {
                    r.skipWhitespace();
                    String key = r.readUnquotedString();
                    r.skipWhitespace();
                    r.expect('=');
                    r.skipWhitespace();
                    boolean not = r.canRead() && r.peek() == '!';
                    if (not) r.skip();
                    String value;
                    if (r.canRead() && StringReader.isQuotedStringStart(r.peek())) value = r.readQuotedString();
                    else { int start = r.getCursor(); while (r.canRead() && r.peek() != ',' && r.peek() != ']') r.skip(); value = r.getString().substring(start, r.getCursor()).trim(); }
                    options.add(Map.entry(key, not ? "!" + value : value));
                    r.skipWhitespace();
                    if (r.canRead() && r.peek() == ',') r.skip();
                }
                r.expect(']');
            }
            return new EntitySelector(kind, null, playersOnly).withOptions(options);
        }
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        return new EntitySelector('n', r.getString().substring(start, r.getCursor()), playersOnly);
    }
}
