// Stand-in for JEI's IDrawable: something JEI draws at a size.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    int getWidth();
    int getHeight();
    void draw(GuiGraphics g, int x, int y);
}
