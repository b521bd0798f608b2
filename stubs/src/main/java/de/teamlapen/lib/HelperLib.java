// Stand-in for Vampirism's HelperLib: entity sync to clients (one process here, so nothing to send).
package de.teamlapen.lib;

import net.minecraft.world.entity.Entity;

public final class HelperLib {
    private HelperLib() {}

    public static void sync(Entity entity) {}
}
