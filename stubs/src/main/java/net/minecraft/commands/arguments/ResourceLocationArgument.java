// Stand-in for Minecraft's ResourceLocationArgument: a namespace:path argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.translatable("argument.id.invalid"));
    public static ResourceLocationArgument id() { return new ResourceLocationArgument(); }
    public static ResourceLocation getId(CommandContext<CommandSourceStack> ctx, String name) { return ctx.getArgument(name, ResourceLocation.class); }
    @Override public ResourceLocation parse(StringReader r) throws CommandSyntaxException { return read(r); }
    public static ResourceLocation read(StringReader r) throws CommandSyntaxException {
        // Reads up to the next space whatever the characters are; the game's reader stops at the
        // first character not allowed in an id, leaving, for example, a following '[' unread.
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        ResourceLocation id = ResourceLocation.tryParse(r.getString().substring(start, r.getCursor()));
        if (id == null) { r.setCursor(start); throw ERROR_INVALID.createWithContext(r); }
        return id;
    }
}
