// Stand-in for Tensura's SpellbindingScreen: a screen with a title (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SpellbindingScreen extends Screen {
    public SpellbindingScreen(Component title) { super(title); }
}
