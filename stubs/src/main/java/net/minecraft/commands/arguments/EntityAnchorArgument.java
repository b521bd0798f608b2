// Stand-in for Minecraft's EntityAnchorArgument: look at/from an entity's feet or eyes.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only the anchor enum is kept here; the game's class is also a command argument type that parses
 * feet or eyes.
 */
public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");
        private final String name;
        Anchor(String name) { this.name = name; }
        public Vec3 apply(Entity e) { return this == FEET ? e.position() : e.getEyePosition(); }
        public static Anchor getByName(String n) { for (Anchor a : values()) if (a.name.equals(n)) return a; return null; }
    }
}
