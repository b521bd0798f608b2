// Stand-in for Tensura's DaemonVariant: the daemon lineages.
package io.github.manasmods.tensura.entity.variant;

import net.minecraft.world.entity.Entity;

public final class DaemonVariant {
    public enum Linage {
        RED, BLUE, YELLOW, WHITE, BLACK, GREEN, PURPLE;

        public int getId() { return ordinal(); }
        public static Linage getRandom(Entity entity) { return values()[entity.getRandom().nextInt(values().length)]; }
    }

    private DaemonVariant() {}
}
