/*
 * Draws the Amatsumara Forge menu: three columns of selectable modules, a row of action buttons, a
 * "no modifier" row and a text panel listing the engravings already on the target item. Each frame
 * `layout` rebuilds `hits`, a list of clickable rectangles, from the module lists and the menu's
 * current selection and ownership. `render` and `mouseClicked` both read that list. Each hit
 * carries an integer id, and a click sends that id to the server through
 * `handleInventoryButtonClick`. The id encodes which column and row was chosen, or which button
 * was pressed.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.amatsumara.forge.ForgeEngravings;
import com.github.ixrotro.trnightmare.feature.amatsumara.forge.ForgeModules;
import com.github.ixrotro.trnightmare.menu.AmatsumaraForgeMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Client screen for the Amatsumara Forge. Three module columns (triggers /
 * effects / modifiers) sit beside a slot panel that lists the engravings
 * carried by the target item. Modules not yet owned show their cost in the
 * tooltip.
 */
public class AmatsumaraForgeScreen extends AbstractContainerScreen<AmatsumaraForgeMenu> {
    /**
     * ARGB colours with full alpha. OWNED and LOCKED are text colours, SLOT is the slot and
     * idle-hit background, and PICKED and HOVER fill selected and hovered hits.
     */
    private static final int BACK = 0xFF1E1812;
    private static final int PANEL = 0xFF2C241B;
    private static final int EDGE = 0xFF8A5A2B;
    private static final int SLOT = 0xFF14100B;
    private static final int OWNED = 0xFFF3E7C9;
    private static final int LOCKED = 0xFF7C6E58;
    private static final int PICKED = 0xFF8A5A2B;
    private static final int HOVER = 0xFF4A3A28;
    private static final int ENGRAVED = 0xFFD9B36A;

    /**
     * Module column geometry: each column is 54 px wide, rows start 34 px below topPos, and each
     * row is 13 px tall.
     */
    private static final int COLUMN_W = 54;
    private static final int COLUMN_Y = 34;
    private static final int ROW_H = 13;

    /**
     * Rebuilt by `layout` at the start of every `render`. It is empty until the first frame, so a
     * click before then falls through to the superclass.
     */
    private final List<Hit> hits = new ArrayList<>();

    public AmatsumaraForgeScreen(AmatsumaraForgeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 288;
        this.imageHeight = 262;
        this.inventoryLabelY = 169;
        this.inventoryLabelX = 56;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    /**
     * Columns are 58 px apart (54 wide plus a 4 px gap), so they start at 112, 170 and 228. The
     * last one ends at 282, which is the inner edge of the right panel (imageWidth - 6).
     */
    private int columnX(int index) {
        return this.leftPos + 112 + index * (COLUMN_W + 4);
    }

    private void layout() {
        // `layout` runs every frame, so without this clear the list would grow by a full set of
        // hits per frame.
        this.hits.clear();
        // Bases 100, 200 and 300 let one int identify both column and row. For example, the third
        // effect gets id 202, and the range checks in `render` and `moduleFor` decode it again.
        layoutColumn(0, ForgeModules.TRIGGERS, 100, this.menu.selectedTrigger());
        layoutColumn(1, ForgeModules.EFFECTS, 200, this.menu.selectedEffect());
        layoutColumn(2, ForgeModules.MODIFIERS, 300, this.menu.selectedModifier());

        // Action buttons sit just below the panels, which end at y 142. They are 38 px wide on a
        // 40 px stride and use ids 1 to 4.
        int buttonY = this.topPos + 146;
        int buttonX = this.leftPos + 112;
        this.hits.add(new Hit(buttonX, buttonY, 38, 14, 1, List.of(tr("tip.engrave"))));
        this.hits.add(new Hit(buttonX + 40, buttonY, 38, 14, 2, List.of(tr("tip.forge"))));
        this.hits.add(new Hit(buttonX + 80, buttonY, 38, 14, 3, List.of(tr("tip.strip_last"))));
        this.hits.add(new Hit(buttonX + 120, buttonY, 38, 14, 4,
                List.of(tr("tip.strip_all"))));
        this.hits.add(new Hit(this.leftPos + 8, this.topPos + 146, 60, 14,
                -1, List.of(tr("tip.back"))));

        // Empty-modifier option: the "no modifier" choice below the modifier column.
        int noRowY = this.topPos + COLUMN_Y + ForgeModules.MODIFIERS.size() * ROW_H;
        // This row sits directly under the last modifier row. With three modifiers it lands at
        // topPos + 34 + 39. It shares the modifier column's x and width.
        this.hits.add(new Hit(columnX(2), noRowY, COLUMN_W, ROW_H,
                399, List.of(tr("tip.no_modifier"))));
    }

    private void layoutColumn(int column, List<ForgeModules.Module> modules, int id, int selected) {
        int x = columnX(column);
        for (int i = 0; i < modules.size(); i++) {
            ForgeModules.Module module = modules.get(i);
            // The tooltip holds the name and the description. A cost line is added only while the
            // menu reports the module as not owned, and because tips are rebuilt each frame the
            // cost line disappears once the module is owned.
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable(module.nameKey()));
            tip.add(Component.translatable(module.descKey()));
            if (!this.menu.owns(module)) {
                tip.add(tr("cost", module.costCount(), module.costItem().getDescription()));
            }
            this.hits.add(new Hit(x, this.topPos + COLUMN_Y + i * ROW_H, COLUMN_W, ROW_H, id + i, tip));
        }
    }

    /**
     * Prefixes every forge key with the mod's namespace so call sites pass only the short suffix.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("trnightmare.forge." + key, args);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        // Filling the whole area with EDGE and then an inset of 1 px with BACK leaves a 1 px
        // border.
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, EDGE);
        graphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, BACK);
        // Slot panel and module-column panel.
        graphics.fill(x + 6, y + 18, x + 104, y + 142, PANEL);
        graphics.fill(x + 108, y + 18, x + this.imageWidth - 6, y + 142, PANEL);
        for (Slot slot : this.menu.slots) {
            // Each 16x16 slot gets an 18x18 dark square, one pixel larger on every side.
            graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, SLOT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // renderLabels works relative to leftPos/topPos, so x 112, 170 and 228 line up with the
        // columns from `columnX`.
        graphics.drawString(this.font, tr("column.trigger"), 112, 22, OWNED, false);
        graphics.drawString(this.font, tr("column.effect"), 112 + 58, 22, OWNED, false);
        graphics.drawString(this.font, tr("column.modifier"), 112 + 116, 22, OWNED, false);
        graphics.drawString(this.font, tr("item_slot"), 10, 22, OWNED, false);
        // Carried engravings panel.
        ItemStack target = this.menu.targetItem();
        int ty = 56;
        // With no target item, the hint is wrapped to 92 px (the panel's inner width) and drawn
        // line by line at 9 px spacing.
        if (target.isEmpty()) {
            for (FormattedCharSequence line : this.font.split(tr("empty_hint"), 92)) {
                graphics.drawString(this.font, line, 10, ty, LOCKED, false);
                ty += 9;
            }
        } else {
            List<ForgeEngravings.Engraving> engravings = ForgeEngravings.read(target);
            int cap = AmatsumaraForgeMenu.maxEngravings();
            // The header shows the count carried against the menu's cap. The list below starts 12
            // px under it.
            graphics.drawString(this.font, tr("carried", engravings.size(), cap), 10, ty, OWNED, false);
            ty += 12;
            for (ForgeEngravings.Engraving engraving : engravings) {
                // Each entry shows trigger and effect. A modifier is appended as " + name" only
                // when the engraving has one; otherwise an empty component fills that argument.
                Component line = tr("entry", name(engraving.trigger()), name(engraving.effect()),
                        engraving.hasModifier()
                                ? Component.literal(" + ").append(name(engraving.modifier()))
                                : Component.empty());
                for (FormattedCharSequence wrapped : this.font.split(line, 92)) {
                    graphics.drawString(this.font, wrapped, 10, ty, ENGRAVED, false);
                    ty += 9;
                }
                // Adds 3 px of extra space between entries on top of the 9 px per wrapped line.
                ty += 3;
            }
        }
    }

    /** A module id's display name, falling back to the raw id for an unknown module. */
    private static Component name(String moduleId) {
        ForgeModules.Module module = ForgeModules.find(moduleId);
        return module == null ? Component.literal(moduleId) : Component.translatable(module.nameKey());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout must run before drawing so hit colours, labels and tips reflect the current
        // selection and ownership. `super.render` draws background, slots and labels, and the hits
        // are then painted on top.
        layout();
        super.render(graphics, mouseX, mouseY, partialTick);
        for (Hit hit : this.hits) {
            boolean hovering = hit.inside(mouseX, mouseY);
            int id = hit.id();
            // A hit counts as selected only when its id falls in a column's range and its offset
            // equals that column's selected index. Buttons and id 399 never match.
            boolean selected = (id >= 100 && id < 100 + ForgeModules.TRIGGERS.size()
                    && id - 100 == this.menu.selectedTrigger())
                    || (id >= 200 && id < 200 + ForgeModules.EFFECTS.size()
                    && id - 200 == this.menu.selectedEffect())
                    || (id >= 300 && id < 300 + ForgeModules.MODIFIERS.size()
                    && id - 300 == this.menu.selectedModifier());
            int fill = selected ? PICKED : hovering ? HOVER : SLOT;
            // Stopping one pixel short of the hit height leaves a 1 px dark line between adjacent
            // rows.
            graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + hit.h() - 1, fill);
            Component label = labelFor(id);
            // Hits that are not modules (buttons, back, no-modifier) count as owned, so their
            // labels use the bright colour.
            boolean owned = moduleFor(id) == null || this.menu.owns(moduleFor(id));
            // The label is cut to the hit width minus 4 so it fits after the 3 px left padding.
            String text = this.font.plainSubstrByWidth(label.getString(), hit.w() - 4);
            graphics.drawString(this.font, text, hit.x() + 3, hit.y() + 2, owned ? OWNED : LOCKED, false);
            if (hovering) {
                graphics.renderComponentTooltip(this.font, hit.tip(), mouseX, mouseY);
            }
        }
        // Vanilla item tooltips for slots are drawn last, after the hit tooltips.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    private ForgeModules.Module moduleFor(int id) {
        if (id >= 100 && id < 100 + ForgeModules.TRIGGERS.size()) {
            return ForgeModules.TRIGGERS.get(id - 100);
        }
        if (id >= 200 && id < 200 + ForgeModules.EFFECTS.size()) {
            return ForgeModules.EFFECTS.get(id - 200);
        }
        if (id >= 300 && id < 300 + ForgeModules.MODIFIERS.size()) {
            return ForgeModules.MODIFIERS.get(id - 300);
        }
        return null;
    }

    private Component labelFor(int id) {
        ForgeModules.Module module = moduleFor(id);
        if (module != null) {
            return Component.translatable(module.nameKey());
        }
        return switch (id) {
            case 399 -> tr("button.no_modifier");
            case 1 -> tr("button.engrave");
            case 2 -> tr("button.forge");
            case 3 -> tr("button.strip_last");
            case 4 -> tr("button.strip_all");
            case -1 -> tr("button.back");
            default -> Component.empty();
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled. The first hit in list order under the cursor wins. The
        // click sound plays and the event is consumed even when gameMode is null and nothing is
        // sent.
        if (button == 0) {
            for (Hit hit : this.hits) {
                if (hit.inside(mouseX, mouseY)) {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, hit.id());
                    }
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * A rectangle with its button id and tooltip lines. `inside` uses half-open bounds, so a point
     * on the right or bottom edge belongs to the next row, not this one.
     */
    private record Hit(int x, int y, int w, int h, int id, List<Component> tip) {
        boolean inside(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }
}
