// Stand-in for Tensura's AbilitySelectionScreen: a screen with a title (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AbilitySelectionScreen extends Screen {
    public AbilitySelectionScreen(Component title) { super(title); }
}
