/*
 * Draws the Killing Arts variant of the mode-holding skill screen. It reuses the base screen and
 * overrides its hooks to supply a fixed palette, turn off the copied-mode toggle and deletion, and
 * give translated headings. On each side-panel render it rebuilds the list of locked arts from the
 * parent ability instance. It then stacks one card per locked art until the panel runs out of
 * room, and always finishes with a footer.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.KillingArts;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Killing Arts screen. It uses its own {@link LuciferScreenArroganz.Palette}, disables the
 * copied-mode toggle and deletion, and lists the arts that are still locked, each with its unlock
 * requirement, in the side panel.
 *
 * @param <S> the mode-holding parent skill
 */
public class KillingArtsScreen<S extends ManasSkill & ISubAbilityModeHolder> extends LuciferScreenArroganz<S> {

    /** The Killing Arts palette; slot order is fixed by {@link LuciferScreenArroganz.Palette}. */
    public static final LuciferScreenArroganz.Palette KILLING_ARTS = new LuciferScreenArroganz.Palette(
            -267910398, -921827836, -770570235, -687209213, -30166, 1722828314, -3616, -19366, -5207440,
            -1038479864, -519437053, -1273360888, -768862708, -632677366, -770438650, -633004020, -11654,
            -42438, 413151244, 343550480, 448809490, 1728018986, 1442828426, 2013239866, 1157589530,
            -15070714, -301464830, -19366, -2076646, -6496);

    /**
     * The palette passed here is the only thing separating this screen's look from other users of
     * the base screen, and every instance shares the same static palette.
     */
    public KillingArtsScreen(ManasSkill parentAbility) {
        super(parentAbility, KILLING_ARTS);
    }

    @Override
    protected boolean supportsCopiedToggle() {
        return false;
    }

    @Override
    protected boolean supportsDeletion() {
        return false;
    }

    /**
     * Each text hook returns a translation key under the same killing_arts prefix, so renaming a
     * key means updating the language files too.
     */
    @Override
    protected Component storedHeading() {
        return Component.translatable("trnightmare.screen.killing_arts.stored");
    }

    @Override
    protected Component storedSubheading() {
        return Component.translatable("trnightmare.screen.killing_arts.stored_hint");
    }

    @Override
    protected Component storedFooter() {
        return Component.translatable("trnightmare.screen.killing_arts.stored_footer");
    }

    @Override
    protected Component storedSearchHint() {
        return Component.translatable("trnightmare.screen.killing_arts.search");
    }

    @Override
    protected Component detailHeading() {
        return Component.translatable("trnightmare.screen.killing_arts.detail");
    }

    @Override
    protected Component detailEmpty() {
        return Component.translatable("trnightmare.screen.killing_arts.detail_empty");
    }

    /** The arts not yet unlocked; all of them when the parent ability is absent. */
    private List<KillingArts.Art> lockedArts() {
        ManasSkillInstance style = getParentAbility();
        List<KillingArts.Art> locked = new ArrayList<>();
        for (KillingArts.Art art : KillingArts.ARTS) {
            // The null check runs before isUnlocked, so a missing instance is never passed to it.
            // Locked arts keep the order they have in KillingArts.ARTS.
            if (style != null && KillingArts.isUnlocked(style, art)) continue;
            locked.add(art);
        }
        return locked;
    }

    @Override
    protected void renderSidePanel(final GuiGraphics graphics, final int panelX, final int panelY,
                                   final int panelWidth, final int panelHeight,
                                   final int mouseX, final int mouseY) {
        graphics.drawString(this.font, Component.translatable("trnightmare.screen.killing_arts.locked"),
                panelX + 12, panelY + 8, this.palette.titleColor(), false);
        graphics.drawString(this.font, Component.translatable("trnightmare.screen.killing_arts.locked_hint"),
                panelX + 12, panelY + 20, this.palette.subtitleColor(), false);

        // The list is inset 10 px on each side and starts at 36 px, below the title and hint lines
        // drawn at 8 and 20. The last 30 px are kept free for the footer at height minus 22.
        final int listX = panelX + 10;
        final int listWidth = panelWidth - 20;
        int rowY = panelY + 36;
        final int bottom = panelY + panelHeight - 30;

        final List<KillingArts.Art> locked = lockedArts();
        if (locked.isEmpty()) {
            // Nothing left to unlock: one line, then the footer.
            graphics.drawString(this.font, Component.translatable("trnightmare.screen.killing_arts.locked_none"),
                    panelX + 12, rowY + 4, this.palette.successColor(), false);
        }

        for (final KillingArts.Art art : locked) {
            final ManasSkill skill = art.skill().get();
            // Wrapping width leaves 6 px of padding on each side of the text, which starts at
            // listX + 6.
            final List<FormattedCharSequence> lines =
                    this.font.split(art.requirement(), listWidth - 12);
            // The 20 px header covers the icon, name and LOCK label, plus 10 px per requirement
            // line. For example, two lines give 40 px, with text at rowY + 18 and rowY + 28.
            final int cardHeight = 20 + lines.size() * 10;
            // With panelY 0 and height 200, bottom is 170. Forty-pixel cards land at 36, 80 and
            // 124, since 124 + 40 = 164 fits. The next card would start at 168 and end at 208, so
            // the loop stops there.
            if (rowY + cardHeight > bottom) break; // the remaining cards no longer fit the panel

            // Half-open bounds mean a pointer on the shared edge of two cards highlights only one
            // of them.
            final boolean hovered = mouseX >= listX && mouseX < listX + listWidth
                    && mouseY >= rowY && mouseY < rowY + cardHeight;
            UIBuilder.card(graphics, listX, rowY, listWidth, cardHeight,
                    hovered ? this.palette.rowHover() : this.palette.rowFill(), this.palette.panelEdgeSoft());
            drawSkillIcon(graphics, skill, listX + 3, rowY + 3, 12);
            graphics.drawString(this.font, skill.getName(), listX + 18, rowY + 5, this.palette.titleColor(), false);
            UIBuilder.rightLabel(graphics, this.font, "LOCK", listX + listWidth - 4, rowY + 5, this.palette.warningColor());
            for (int i = 0; i < lines.size(); i++) {
                graphics.drawString(this.font, lines.get(i), listX + 6, rowY + 18 + i * 10, this.palette.mutedColor(), false);
            }
            // A 4 px gap separates consecutive cards.
            rowY += cardHeight + 4;
        }

        // The footer is drawn whether the list was empty, complete or cut short.
        drawPanelFooter(graphics, panelX + 12, panelY + panelHeight - 22, panelWidth - 20,
                Component.translatable("trnightmare.screen.killing_arts.locked_footer"));
    }
}
