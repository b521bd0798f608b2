// Stand-in for Tensura's ScreenHelper: the click sound of screens (sound does nothing here).
package io.github.manasmods.tensura.util.client;

public final class ScreenHelper {
    private ScreenHelper() {}

    public static void clicked() {}
}
