// Stand-in for Tensura's SubAbilityModeSelectionScreen: a screen with a title (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SubAbilityModeSelectionScreen extends Screen {
    public SubAbilityModeSelectionScreen(Component title) { super(title); }
}
