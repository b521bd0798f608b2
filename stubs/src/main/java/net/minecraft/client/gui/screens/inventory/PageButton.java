// Stand-in for Minecraft's PageButton: a book page-turn button.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;

/**
 * Adds no drawing or sound of its own, and playTurnSound is only stored, whereas Minecraft's
 * PageButton draws a page arrow and plays a page-turn sound.
 */
public class PageButton extends Button {
    private final boolean isForward, playTurnSound;
    public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
        super(x, y, 23, 13, CommonComponents.EMPTY, onPress, DEFAULT_NARRATION);
        this.isForward = isForward; this.playTurnSound = playTurnSound;
    }
    public boolean isForward() { return isForward; }
}
