// Stand-in for Minecraft's Coordinates: three numbers, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record Coordinates(boolean[] relative, double[] values) {
    public static Coordinates parse(StringReader r) throws CommandSyntaxException {
        boolean[] rel = new boolean[3]; double[] v = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) r.expect(' ');
            // Only absolute and ~ forms are read; the game also accepts ^ local coordinates, which
            // are taken relative to the source's facing.
            if (r.canRead() && r.peek() == '~') { rel[i] = true; r.skip(); v[i] = r.canRead() && r.peek() != ' ' ? r.readDouble() : 0; }
            else v[i] = r.readDouble();
        }
        return new Coordinates(rel, v);
    }
    public Vec3 getPosition(CommandSourceStack s) {
        Vec3 p = s.getPosition();
        return new Vec3(relative[0] ? p.x + values[0] : values[0], relative[1] ? p.y + values[1] : values[1], relative[2] ? p.z + values[2] : values[2]);
    }
}
