// Stand-in for Minecraft's Vec3Argument: a position argument (x y z, ~ for relative).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Coordinates> {
    public static Vec3Argument vec3() { return new Vec3Argument(); }
    /**
     * Whole absolute x and z stay as typed; the game's vec3() adds 0.5 to them so the point sits
     * at the block's center.
     */
    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) { return ctx.getArgument(name, Coordinates.class).getPosition(ctx.getSource()); }
    @Override public Coordinates parse(StringReader r) throws CommandSyntaxException { return Coordinates.parse(r); }
}
