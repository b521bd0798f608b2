// Stand-in for Vampirism's SelectActionRadialScreen: the faction action wheel, opened by show(); drawing does nothing.
package de.teamlapen.vampirism.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectActionRadialScreen extends Screen {
    public SelectActionRadialScreen() { super(Component.translatable("gui.vampirism.select_action")); }

    public static void show() { Minecraft.getInstance().setScreen(new SelectActionRadialScreen()); }
}
