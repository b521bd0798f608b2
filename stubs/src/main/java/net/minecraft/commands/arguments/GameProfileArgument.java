// Stand-in for Minecraft's GameProfileArgument: players named or selected, as profiles.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));
    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }
    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }
    @Override public Result parse(StringReader r) throws CommandSyntaxException {
        if (r.canRead() && r.peek() == '@') {
            var sel = EntityArgument.players().parse(r);
            return s -> { List<GameProfile> l = new ArrayList<>(); for (ServerPlayer p : sel.findPlayers(s)) l.add(p.getGameProfile()); if (l.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create(); return l; };
        }
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        String n = r.getString().substring(start, r.getCursor());
        return s -> {
            // Online players are matched first, ignoring case, before the profile cache is
            // consulted; for a plain name the game's argument asks only the profile cache.
            if (s.getServer() != null) for (ServerPlayer p : s.getServer().getPlayerList().getPlayers()) if (p.getGameProfile().getName().equalsIgnoreCase(n)) return List.of(p.getGameProfile());
            return List.of(s.getServer() == null ? null : s.getServer().getProfileCache().get(n).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }
    @FunctionalInterface
    public interface Result { Collection<GameProfile> getNames(CommandSourceStack s) throws CommandSyntaxException; }
}
