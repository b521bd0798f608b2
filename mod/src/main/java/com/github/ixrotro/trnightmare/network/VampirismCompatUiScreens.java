package com.github.ixrotro.trnightmare.network;

/**
 * IDs for {@link ClientboundVampirismCompatUiPacket} — open Nightmare-owned Vampirism-style radials on the client.
 */
public final class VampirismCompatUiScreens {
    public static final int ACTION_RADIAL = 1;
    public static final int MINION_TASK_RADIAL = 2;

    private VampirismCompatUiScreens() {}
}
