// Stand-in for JEI's IRecipeExtrasBuilder: adds arrows and text to a recipe view.
package mezz.jei.api.gui.widgets;

import java.util.List;
import net.minecraft.network.chat.FormattedText;

public interface IRecipeExtrasBuilder {
    void addRecipeArrow(int x, int y);
    ITextWidget addText(List<? extends FormattedText> lines, int x, int y, int width, int height);
    ITextWidget addText(FormattedText line, int x, int y, int width, int height);
}
