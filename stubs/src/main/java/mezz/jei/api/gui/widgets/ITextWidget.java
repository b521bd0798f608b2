// Stand-in for JEI's ITextWidget: a text block's colour.
package mezz.jei.api.gui.widgets;

public interface ITextWidget {
    ITextWidget setColor(int color);
}
