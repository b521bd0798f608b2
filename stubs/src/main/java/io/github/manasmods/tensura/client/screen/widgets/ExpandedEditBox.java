// Stand-in for Tensura's ExpandedEditBox: a text box.
package io.github.manasmods.tensura.client.screen.widgets;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ExpandedEditBox extends EditBox {
    public ExpandedEditBox(Font font, int x, int y, int width, int height, Component message) { super(font, x, y, width, height, message); }
}
