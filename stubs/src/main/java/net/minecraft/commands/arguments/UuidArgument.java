// Stand-in for Minecraft's UuidArgument: a UUID argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(Component.translatable("argument.uuid.invalid"));
    public static UuidArgument uuid() { return new UuidArgument(); }
    public static UUID getUuid(CommandContext<CommandSourceStack> ctx, String name) { return ctx.getArgument(name, UUID.class); }
    @Override public UUID parse(StringReader r) throws CommandSyntaxException {
        // Reads up to the next space; the game's argument takes only the leading run of hex digits
        // and dashes.
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        try { return UUID.fromString(r.getString().substring(start, r.getCursor())); }
        catch (IllegalArgumentException e) { r.setCursor(start); throw ERROR_INVALID_UUID.createWithContext(r); }
    }
}
