// Stand-in for Vampirism's SelectMinionTaskRadialScreen: a lord's minion task wheel, opened by show(); drawing does nothing.
package de.teamlapen.vampirism.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectMinionTaskRadialScreen extends Screen {
    public SelectMinionTaskRadialScreen() { super(Component.translatable("gui.vampirism.select_minion_task")); }

    public static void show() { Minecraft.getInstance().setScreen(new SelectMinionTaskRadialScreen()); }
}
