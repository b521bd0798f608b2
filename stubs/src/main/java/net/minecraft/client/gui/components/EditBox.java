// Stand-in for Minecraft's EditBox: a real text field (value, cursor, max length, responder, filter); drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor;
    private boolean bordered = true, editable = true, textShadow = true;
    private int textColor = 0xE0E0E0, textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }
    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }
    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) setValue(previous.getValue());
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }
    public String getValue() { return value; }
    /**
     * Text that would push the value past the max length is dropped whole here, while Minecraft
     * cuts it to the room left; there is no selection to replace either.
     */
    public void insertText(String text) {
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor += text.length();
        if (responder != null) responder.accept(value);
    }
    public void deleteChars(int n) {
        int from = Math.max(0, Math.min(cursor, cursor + n)), to = Math.min(value.length(), Math.max(cursor, cursor + n));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        if (responder != null) responder.accept(value);
    }
    public boolean charTyped(char c, int mods) {
        if (!canConsumeInput() || c < 32 || c == 127) return false;
        if (editable) insertText(Character.toString(c));
        return true;
    }
    /**
     * Only these cursor and delete keys are handled, unlike Minecraft, which also does selection,
     * word jumps and copy, cut and paste shortcuts.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        if (!canConsumeInput()) return false;
        switch (key) {
            case 259 -> { if (editable) deleteChars(-1); }
            case 261 -> { if (editable) deleteChars(1); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }
    /**
     * Only focuses the box, while Minecraft also puts the cursor at the clicked character.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        boolean over = visible && mx >= getX() && my >= getY() && mx < getX() + width && my < getY() + height;
        if (over) setFocused(true);
        return over;
    }
    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }
    public void setResponder(Consumer<String> r) { responder = r; }
    public void setFilter(Predicate<String> f) { filter = f; }
    public void setMaxLength(int n) { maxLength = n; if (value.length() > n) value = value.substring(0, n); }
    public void setBordered(boolean b) { bordered = b; }
    public void setEditable(boolean e) { editable = e; }
    public void setTextColor(int c) { textColor = c; }
    public void setTextColorUneditable(int c) { textColorUneditable = c; }
    public void setTextShadow(boolean s) { textShadow = s; }
    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }
    public void setHint(Component h) { hint = h; }
    public void moveCursorToStart(boolean select) { cursor = 0; }
    public Font getFont() { return font; }
}
