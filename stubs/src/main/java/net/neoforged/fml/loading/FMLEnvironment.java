// Stand-in for FML's FMLEnvironment: the side the host started on.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;
    private FMLEnvironment() {}
}
