/*
 * Client screen for building fusion profiles. It moves through three stages: choose or create a
 * profile, pick a spell from a paged ring, then tune damage tier, cast reduction, cooldown halving
 * and a damage addition before sending a create, update or delete packet to the server. Every
 * stage lays its clickable nodes on the same squashed ellipse through nodePoint, and the render
 * and click methods of a stage must use the same index, count and radius so that hit tests line up
 * with what is drawn. The draft lives in the screen's fields until saveDraft packs it into a
 * FusionDraft. setStage is the single place that switches stages, restarts the entry animation and
 * moves focus to or from the name field.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.ManufacturerFusionMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.ManufacturerFusionActionPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class ManufacturerFusionScreen extends AbstractContainerScreen<ManufacturerFusionMenu> {
    /**
     * Drawn radius of a node, used to push radial labels clear of the node and to place the name
     * field above the topmost tuning node.
     */
    private static final int NODE_RADIUS = 27;

    /**
     * Spells shown per page in the SPELLS stage; currentSpellPage and spellPageCount both divide
     * the snapshot's spell list by this.
     */
    private static final int MAX_SPELLS_PER_PAGE = 8;

    private static final int NAME_FIELD_WIDTH = 132;

    private static final int NAME_FIELD_HEIGHT = 14;

    private static final int NAME_FIELD_Y_OFFSET = -26;

    private static final int COLOR_BACKGROUND = -268039664;

    private static final int COLOR_GRID = 405585108;

    private static final int COLOR_PANEL = -535815901;

    private static final int COLOR_NODE = -535287240;

    private static final int COLOR_NODE_HOVER = -265662366;

    private static final int COLOR_NODE_SELECTED = -261993955;

    private static final int COLOR_EDGE = -12134419;

    private static final int COLOR_GOLD = -14249;

    private static final int COLOR_TEXT = -721921;

    private static final int COLOR_MUTED = -7231051;

    private static final int COLOR_LOCKED = -9668736;

    /**
     * Read from the menu once in the constructor; profiles, spells, additions, limit and mastery
     * are all taken from this object for as long as the screen is open.
     */
    private final ManufacturerFusionMenu.Snapshot snapshot;

    private Stage stage = Stage.PROFILES;

    private EditBox nameField;

    /**
     * Entry animation progress from 0 to 1; nodePoint scales node distance from the centre by it,
     * so resetting it to 0 makes the nodes fly out again.
     */
    private float stageAnimation;

    private int spellPage;

    /**
     * Null while drafting a new profile; otherwise the profile being edited, which makes saving
     * send an update, shows the delete button and changes where back navigation leads.
     */
    private UUID editingProfileId;

    private ManufacturerFusionHelper.SpellOption selectedSpell;

    private int damageTier;

    private int castReduction;

    private boolean halveCooldown;

    private ManufacturerFusionHelper.DamageAddition addition = ManufacturerFusionHelper.DamageAddition.NONE;

    public ManufacturerFusionScreen(ManufacturerFusionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.snapshot = menu.snapshot();
        this.imageWidth = 320;
        this.imageHeight = 230;
    }

    /**
     * Rebuilds the name field on every init (this also runs after a resize) and carries over any
     * text already typed. The vertical offset 66.96 equals the tuning radius 108 times the 0.62
     * vertical squash, so orbitTopY is the top edge of tuning node 0, which sits straight above
     * the centre. The field is placed a further field height plus 14 px above that.
     */
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int centerY = this.height / 2 + 12;
        int orbitTopY = centerY - (int) Math.round(66.96) - NODE_RADIUS;
        String previousName = (this.nameField == null) ? "" : this.nameField.getValue();
        this.nameField = new EditBox(this.font, centerX - 66, orbitTopY - NAME_FIELD_HEIGHT - 14, NAME_FIELD_WIDTH, NAME_FIELD_HEIGHT, Component.translatable("trnightmare.menu.manufacturer_fusion.name"));
        this.nameField.setMaxLength(32);
        this.nameField.setValue(previousName);
        this.nameField.setHint(Component.translatable("trnightmare.menu.manufacturer_fusion.name_hint"));
        this.nameField.setBordered(false);
        this.nameField.setTextShadow(false);
        // A fresh field must match the current stage, or a re-init during PROFILES or SPELLS would
        // show it.
        this.nameField.setVisible(this.stage == Stage.TUNING);
        addRenderableWidget(this.nameField);
    }

    public void containerTick() {
        super.containerTick();
        // Advances 0.09 per tick and clamps at 1, so the entry animation finishes on the 12th tick
        // after a reset (11 ticks reach 0.99).
        this.stageAnimation = Math.min(1.0F, this.stageAnimation + 0.09F);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tuning tooltip is layered above the nodes and widgets.
        renderHoverTooltip(graphics, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderBackdrop(graphics, partialTick);
        renderHeader(graphics);
        switch (this.stage) {
            case PROFILES -> renderProfiles(graphics, mouseX, mouseY);
            case SPELLS -> renderSpells(graphics, mouseX, mouseY);
            case TUNING -> renderTuning(graphics, mouseX, mouseY);
            default -> {}
        }
    }

    /**
     * Left empty so the base class draws no title or inventory labels over the custom layout.
     */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    private void renderBackdrop(GuiGraphics graphics, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, COLOR_BACKGROUND);
        // Game time plus partial tick gives a smooth clock for the wave and orbit; it stays at 0
        // when no level is loaded.
        float time = ((this.minecraft.level == null) ? 0.0F : this.minecraft.level.getGameTime()) + partialTick;
        for (int y = 0; y < this.height; y += 12) {
            // Each horizontal line, 12 px apart, is shifted up or down by at most 6 px along a
            // sine wave whose phase depends on both time and row, so the grid ripples.
            int offset = Math.round((float) Math.sin(time * 0.025F + y * 0.08F) * 6.0F);
            graphics.fill(0, y + offset, this.width, y + offset + 1, COLOR_GRID);
        }
        int centerX = this.width / 2;
        int centerY = this.height / 2 + 12;
        // Five rings with radii 42, 70, 98, 126 and 154, squashed vertically by drawRing like the
        // node orbit.
        for (int radius = 42; radius <= 154; radius += 28)
            drawRing(graphics, centerX, centerY, radius, COLOR_GRID);
        // Twelve dots evenly spaced on a 150 by 76 ellipse that slowly turns with time.
        for (int i = 0; i < 12; i++) {
            double angle = time * 0.006D + Math.PI * 2.0D * i / 12.0D;
            int x = centerX + (int)Math.round(Math.cos(angle) * 150.0D);
            int py = centerY + (int)Math.round(Math.sin(angle) * 76.0D);
            graphics.fill(x - 1, py - 1, x + 2, py + 2, 1883690989);
        }
    }

    private void renderHeader(GuiGraphics graphics) {
        graphics.fill(0, 0, this.width, 35, -536342246);
        graphics.fill(0, 34, this.width, 35, COLOR_EDGE);
        graphics.drawString(this.font, Component.translatable("trnightmare.menu.manufacturer_fusion"), 18, 13, COLOR_TEXT, false);
        // One tab per Stage, 52 px wide and 60 px apart, placed by ordinal. With three stages the
        // last tab ends at width - 188 + 120 + 52, that is 16 px from the right edge.
        int stepX = this.width - 188;
        for (Stage candidate : Stage.values()) {
            boolean active = (candidate == this.stage);
            int x = stepX + candidate.ordinal() * 60;
            graphics.fill(x, 8, x + 52, 27, active ? COLOR_NODE_SELECTED : COLOR_PANEL);
            graphics.fill(x, 26, x + 52, 27, active ? COLOR_GOLD : COLOR_EDGE);
            graphics.drawCenteredString(this.font, Component.translatable(candidate.translationKey), x + 26, 13, active ? COLOR_TEXT : COLOR_MUTED);
        }
    }

    private void renderProfiles(GuiGraphics graphics, int mouseX, int mouseY) {
        List<ManufacturerFusionHelper.FusionProfile> profiles = this.snapshot.profiles();
        // The extra "+" node appears only while the profile count is below the limit. nodeCount
        // can be 0 only when there are no profiles and the limit is 0 or less, which shows the
        // empty-slots message instead.
        boolean canCreate = (profiles.size() < this.snapshot.profileLimit());
        int nodeCount = profiles.size() + (canCreate ? 1 : 0);
        if (nodeCount == 0) {
            renderCenterMessage(graphics, Component.translatable("trnightmare.menu.manufacturer_fusion.no_profiles"), Component.translatable("trnightmare.menu.manufacturer_fusion.no_profile_slots"));
            return;
        }
        for (int i = 0; i < profiles.size(); i++) {
            ManufacturerFusionHelper.FusionProfile profile = profiles.get(i);
            NodePoint point = nodePoint(i, nodeCount, 98);
            boolean hovered = isOverNode(mouseX, mouseY, point);
            // The icon tint is the addition's colour, or 16777215 when there is no addition, which
            // renderNode treats as no tint.
            renderNode(graphics, point, profile.name(), profile.spellId(), hovered, false, profile.addition().uiArgb(), (profile.addition() == ManufacturerFusionHelper.DamageAddition.NONE) ? 16777215 : profile.addition().uiColor());
        }
        if (canCreate) {
            // The create node takes the last slot on the ring, matching the index that
            // clickProfile treats as "create".
            NodePoint point = nodePoint(nodeCount - 1, nodeCount, 98);
            renderNode(graphics, point, "+", null, isOverNode(mouseX, mouseY, point), false, COLOR_GOLD);
        }
        String count = profiles.size() + " / " + this.snapshot.profileLimit();
        renderCenterMessage(graphics, Component.translatable("trnightmare.menu.manufacturer_fusion.profiles"), Component.literal(count));
    }

    private void renderSpells(GuiGraphics graphics, int mouseX, int mouseY) {
        List<ManufacturerFusionHelper.SpellOption> page = currentSpellPage();
        if (page.isEmpty()) {
            renderCenterMessage(graphics, Component.translatable("trnightmare.menu.manufacturer_fusion.no_spells"), Component.empty());
        } else {
            for (int i = 0; i < page.size(); i++) {
                ManufacturerFusionHelper.SpellOption spell = page.get(i);
                NodePoint point = nodePoint(i, page.size(), 104);
                // A spell counts as selected only if both its id and its mode match, since one
                // spell id can appear once per mode.
                boolean selected = (this.selectedSpell != null && this.selectedSpell.spellId().equals(spell.spellId()) && this.selectedSpell.spellMode() == spell.spellMode());
                renderNode(graphics, point, spell.displayName(), spell.spellId(), isOverNode(mouseX, mouseY, point), selected, COLOR_EDGE);
            }
            renderCenterMessage(graphics, Component.translatable("trnightmare.menu.manufacturer_fusion.choose_spell"), Component.literal((this.spellPage + 1) + " / " + spellPageCount()));
        }
        // The back button and the page arrows use the same rectangles as the hit tests in
        // clickSpell. The arrows are drawn only when there is more than one page, and clickSpell
        // checks the same condition.
        renderSmallButton(graphics, 18, this.height - 31, 70, 18, Component.translatable("gui.back").getString(), isOver(mouseX, mouseY, 18, this.height - 31, 70, 18), true);
        if (spellPageCount() > 1) {
            renderSmallButton(graphics, this.width - 164, this.height - 31, 68, 18, "<", isOver(mouseX, mouseY, this.width - 164, this.height - 31, 68, 18), true);
            renderSmallButton(graphics, this.width - 86, this.height - 31, 68, 18, ">", isOver(mouseX, mouseY, this.width - 86, this.height - 31, 68, 18), true);
        }
    }

    private void renderTuning(GuiGraphics graphics, int mouseX, int mouseY) {
        int nameX = this.nameField.getX();
        int nameY = this.nameField.getY();
        int nameWidth = this.nameField.getWidth();
        Component nameLabel = Component.translatable("trnightmare.menu.manufacturer_fusion.name");
        // Panel behind the borderless name field, 4 px larger on every side, with one-pixel gold
        // lines on its top and bottom edges.
        graphics.fill(nameX - 4, nameY - 4, nameX + nameWidth + 4, nameY + NAME_FIELD_HEIGHT + 4, -536342246);
        graphics.fill(nameX - 4, nameY - 4, nameX + nameWidth + 4, nameY - 3, COLOR_GOLD);
        graphics.fill(nameX - 4, nameY + NAME_FIELD_HEIGHT + 3, nameX + nameWidth + 4, nameY + NAME_FIELD_HEIGHT + 4, COLOR_GOLD);
        graphics.drawCenteredString(this.font, nameLabel, nameX + nameWidth / 2, nameY - 16, COLOR_TEXT);
        // The order of these six labels is the node index that clickTuning and renderHoverTooltip
        // switch on: 0 damage, 1 cast, 2 cooldown, 3 addition, 4 change spell, 5 save. Both of
        // those methods hard-code a count of 6, so reordering or adding an entry here needs the
        // same change there. The damage label shows the tier times 10, so tier 3 reads as 30.
        String[] labels = { Component.translatable("trnightmare.menu.manufacturer_fusion.damage", this.damageTier * 10).getString(), Component.translatable("trnightmare.menu.manufacturer_fusion.cast", this.castReduction).getString(), Component.translatable(this.halveCooldown ? "trnightmare.menu.manufacturer_fusion.cooldown_on" : "trnightmare.menu.manufacturer_fusion.cooldown_off").getString(), Component.translatable("trnightmare.menu.manufacturer_fusion.addition", displayAddition(this.addition)).getString(), Component.translatable("trnightmare.menu.manufacturer_fusion.change_spell").getString(), Component.translatable((this.editingProfileId == null) ? "trnightmare.menu.manufacturer_fusion.create" : "trnightmare.menu.manufacturer_fusion.update").getString() };
        for (int i = 0; i < labels.length; i++) {
            NodePoint point = nodePoint(i, labels.length, 108);
            // The addition node is drawn as locked until the snapshot reports mastery, and
            // cycleAddition keeps the addition at NONE in that state.
            boolean locked = (i == 3 && !this.snapshot.mastered());
            int nodeColor = locked ? COLOR_LOCKED : ((i == 3) ? this.addition.uiArgb() : ((i == 5) ? COLOR_GOLD : COLOR_EDGE));
            renderNode(graphics, point, labels[i], (i == 4 && this.selectedSpell != null) ? this.selectedSpell.spellId() : null, isOverNode(mouseX, mouseY, point), false, nodeColor);
        }
        if (this.selectedSpell != null)
            graphics.drawCenteredString(this.font, fit(this.selectedSpell.displayName(), 150), this.width / 2, this.height / 2 + 12, COLOR_MUTED);
        // Cost shown is 20 per damage tier plus a flat 20 when any addition is set; for example
        // tier 3 with an addition shows 3 × 20 + 20 = 80.
        graphics.drawCenteredString(this.font, Component.translatable("trnightmare.menu.manufacturer_fusion.cost", Math.round(this.damageTier * 20.0F + ((this.addition == ManufacturerFusionHelper.DamageAddition.NONE) ? 0.0F : 20.0F))), this.width / 2, this.height / 2 + 25, COLOR_GOLD);
        renderSmallButton(graphics, 18, this.height - 31, 70, 18, Component.translatable("gui.back").getString(), isOver(mouseX, mouseY, 18, this.height - 31, 70, 18), true);
        // Deleting only makes sense for an existing profile, so the button appears only while
        // editing one; clickTuning checks the same condition.
        if (this.editingProfileId != null)
            renderSmallButton(graphics, this.width - 98, this.height - 31, 80, 18, Component.translatable("trnightmare.menu.manufacturer_fusion.delete").getString(), isOver(mouseX, mouseY, this.width - 98, this.height - 31, 80, 18), true);
    }

    private void renderNode(GuiGraphics graphics, NodePoint point, String label, ResourceLocation skillId, boolean hovered, boolean selected, int edgeColor) {
        renderNode(graphics, point, label, skillId, hovered, selected, edgeColor, 16777215);
    }

    private void renderNode(GuiGraphics graphics, NodePoint point, String label, ResourceLocation skillId, boolean hovered, boolean selected, int edgeColor, int iconTint) {
        int fill = selected ? COLOR_NODE_SELECTED : (hovered ? COLOR_NODE_HOVER : COLOR_NODE);
        // Only tinted nodes get the extra outer disc of radius 34, drawn in a colour that combines
        // the tint with a constant.
        if (iconTint != 16777215) {
            drawDisc(graphics, point.x(), point.y(), 34, 805306368 | iconTint);
        }
        // Concentric discs are drawn largest first, each covering the middle of the one before: an
        // outer rim at 30, the edge colour at 28, then the fill at 26.
        drawDisc(graphics, point.x(), point.y(), 30, -1610612736);
        drawDisc(graphics, point.x(), point.y(), 28, edgeColor);
        drawDisc(graphics, point.x(), point.y(), 26, fill);
        if (skillId != null) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            ResourceLocation icon = (skill == null) ? null : SkillIconEffective.forSkill(skill);
            if (icon != null) {
                // Splits the tint into red, green and blue fractions for the shader colour; the
                // default 16777215 gives 1.0 for each, so the icon draws unchanged.
                float r = (iconTint >> 16 & 0xFF) / 255.0F;
                float gr = (iconTint >> 8 & 0xFF) / 255.0F;
                float b = (iconTint & 0xFF) / 255.0F;
                RenderSystem.setShaderColor(r, gr, b, 1.0F);
                // Draws the whole 32 by 32 texture scaled into an 18 by 18 box set slightly above
                // the node centre.
                graphics.blit(icon, point.x() - 9, point.y() - 13, 0.0F, 0.0F, 18, 18, 32, 32);
                // The shader colour is global render state, so it is reset to white straight away;
                // otherwise later drawing would keep the tint.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        } else if ("+".equals(label)) {
            graphics.drawCenteredString(this.font, "+", point.x(), point.y() - 5, COLOR_TEXT);
        }
        // The "+" create node carries its symbol in the middle and has no radial label.
        if (!"+".equals(label))
            renderRadialLabel(graphics, point, label, hovered ? COLOR_TEXT : edgeColor);
    }

    private void renderRadialLabel(GuiGraphics graphics, NodePoint point, String label, int color) {
        // Labels are capped at 96 px with an ellipsis so they don't run far past the ring.
        String fitted = fit(label, 96);
        int textWidth = this.font.width(fitted);
        int centerX = this.width / 2;
        int centerY = this.height / 2 + 12;
        int dx = point.x() - centerX;
        int dy = point.y() - centerY;
        int textX;
        int textY;
        // Nodes further from the centre sideways than vertically put their label beside them, on
        // the outer side, 7 px past the node radius. The others centre the label above or below, 6
        // px past the radius. For example, a node at dx = -100, dy = 20 gets its label to the
        // left, ending NODE_RADIUS + 7 px left of the node centre.
        if (Math.abs(dx) > Math.abs(dy)) {
            textX = (dx > 0) ? (point.x() + NODE_RADIUS + 7) : (point.x() - NODE_RADIUS - 7 - textWidth);
            textY = point.y() - this.font.lineHeight / 2;
        } else {
            textX = point.x() - textWidth / 2;
            textY = (dy > 0) ? (point.y() + NODE_RADIUS + 6) : (point.y() - NODE_RADIUS - this.font.lineHeight - 6);
        }
        graphics.fill(textX - 3, textY - 2, textX + textWidth + 3, textY + this.font.lineHeight + 2, -1073213158);
        graphics.drawString(this.font, fitted, textX, textY, color, false);
    }

    private void renderCenterMessage(GuiGraphics graphics, Component title, Component subtitle) {
        int centerX = this.width / 2;
        int centerY = this.height / 2 + 12;
        drawDisc(graphics, centerX, centerY, 45, -804777702);
        drawRing(graphics, centerX, centerY, 45, COLOR_EDGE);
        graphics.drawCenteredString(this.font, title, centerX, centerY - 6, COLOR_TEXT);
        graphics.drawCenteredString(this.font, subtitle, centerX, centerY + 8, COLOR_MUTED);
    }

    private void renderSmallButton(GuiGraphics graphics, int x, int y, int width, int height, String label, boolean hovered, boolean enabled) {
        // The disabled branch uses its own fill and locked colours; every call in this screen
        // passes enabled as true.
        int fill = enabled ? (hovered ? COLOR_NODE_HOVER : COLOR_PANEL) : -1340860131;
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.fill(x, y, x + width, y + 1, enabled ? COLOR_EDGE : COLOR_LOCKED);
        graphics.fill(x, y + height - 1, x + width, y + height, enabled ? COLOR_EDGE : COLOR_LOCKED);
        graphics.drawCenteredString(this.font, label, x + width / 2, y + 5, enabled ? COLOR_TEXT : COLOR_LOCKED);
    }

    private void renderHoverTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.stage != Stage.TUNING)
            return;
        // Uses the same index, count and radius as renderTuning and clickTuning, so the tooltip
        // matches the node under the cursor, and only the first node hit gets one.
        for (int i = 0; i < 6; i++) {
            if (!isOverNode(mouseX, mouseY, nodePoint(i, 6, 108)))
                continue;
            Component tooltip = switch (i) {
                case 0 -> Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.damage");
                case 1 -> Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.cast");
                case 2 -> Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.cooldown");
                case 3 -> additionTooltip();
                case 4 -> Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.spell");
                default -> Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.save");
            };
            graphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
            return;
        }
    }

    /**
     * The checks run in order: no mastery, then no addition chosen, then an addition missing from
     * the snapshot, then an optional dependency that isn't loaded, and finally which kind of
     * ownership grants it.
     */
    private Component additionTooltip() {
        if (!this.snapshot.mastered())
            return Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.mastery_required");
        if (this.addition == ManufacturerFusionHelper.DamageAddition.NONE)
            return Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.addition");
        ManufacturerFusionHelper.AdditionAccess access = this.snapshot.additions().stream().filter(candidate -> (candidate.addition() == this.addition)).findFirst().orElse(null);
        if (access == null)
            return Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.addition");
        if (access.optionalDependency() && !access.optionalDependencyLoaded())
            return Component.translatable("trnightmare.menu.manufacturer_fusion.tooltip.mysticism_missing");
        return Component.translatable(access.manipulationOwned() ? "trnightmare.menu.manufacturer_fusion.tooltip.manipulation_owned" : "trnightmare.menu.manufacturer_fusion.tooltip.spell_owned");
    }

    /**
     * Only the primary button (0) is handled here; other buttons go straight to the base class.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0)
            return super.mouseClicked(mouseX, mouseY, button);
        // A click inside the name field focuses it and stops there. Any other click first clears
        // the field's focus, so typing stops once the player clicks a node.
        if (this.stage == Stage.TUNING && this.nameField.mouseClicked(mouseX, mouseY, button)) {
            setFocused(this.nameField);
            this.nameField.setFocused(true);
            return true;
        }
        if (this.nameField != null)
            this.nameField.setFocused(false);
        // Each stage's handler returns false when nothing was hit, so the click then falls through
        // to the base class.
        switch (this.stage) {
            case PROFILES -> {
                if (clickProfile(mouseX, mouseY))
                    return true;
            }
            case SPELLS -> {
                if (clickSpell(mouseX, mouseY))
                    return true;
            }
            case TUNING -> {
                if (clickTuning(mouseX, mouseY))
                    return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean clickProfile(double mouseX, double mouseY) {
        List<ManufacturerFusionHelper.FusionProfile> profiles = this.snapshot.profiles();
        boolean canCreate = (profiles.size() < this.snapshot.profileLimit());
        int total = profiles.size() + (canCreate ? 1 : 0);
        // Hit-tests the same ring as renderProfiles. An index below the profile count opens that
        // profile for editing; the one extra index is the create node, which clears the draft
        // before moving on to spell selection.
        for (int i = 0; i < total; i++) {
            if (!isOverNode(mouseX, mouseY, nodePoint(i, total, 98)))
                continue;
            if (i < profiles.size()) {
                loadProfile(profiles.get(i));
            } else {
                resetDraft();
                setStage(Stage.SPELLS);
            }
            return true;
        }
        return false;
    }

    private boolean clickSpell(double mouseX, double mouseY) {
        int buttonY = this.height - 31;
        if (isOver(mouseX, mouseY, 18, buttonY, 70, 18)) {
            // Back from spell selection returns to tuning when a profile is being edited (the
            // player came from "change spell"), and to the profile list otherwise.
            setStage((this.editingProfileId == null) ? Stage.PROFILES : Stage.TUNING);
            return true;
        }
        if (spellPageCount() > 1) {
            if (isOver(mouseX, mouseY, this.width - 164, buttonY, 68, 18)) {
                // floorMod wraps from page 0 to the last page instead of producing -1; the forward
                // arrow wraps with a plain modulo because the value stays non-negative.
                this.spellPage = Math.floorMod(this.spellPage - 1, spellPageCount());
                this.stageAnimation = 0.0F;
                return true;
            }
            if (isOver(mouseX, mouseY, this.width - 86, buttonY, 68, 18)) {
                this.spellPage = (this.spellPage + 1) % spellPageCount();
                this.stageAnimation = 0.0F;
                return true;
            }
        }
        List<ManufacturerFusionHelper.SpellOption> page = currentSpellPage();
        for (int i = 0; i < page.size(); i++) {
            if (isOverNode(mouseX, mouseY, nodePoint(i, page.size(), 104))) {
                this.selectedSpell = page.get(i);
                // Choosing a spell fills in its display name only when the name is blank, so a
                // name the player already typed is kept.
                if (this.nameField.getValue().isBlank())
                    this.nameField.setValue(this.selectedSpell.displayName());
                setStage(Stage.TUNING);
                return true;
            }
        }
        return false;
    }

    private boolean clickTuning(double mouseX, double mouseY) {
        int buttonY = this.height - 31;
        if (isOver(mouseX, mouseY, 18, buttonY, 70, 18)) {
            setStage(Stage.PROFILES);
            return true;
        }
        // Sends the delete and stays on this screen; any refresh after the server handles it is
        // not done here.
        if (this.editingProfileId != null && isOver(mouseX, mouseY, this.width - 98, buttonY, 80, 18)) {
            NightmareNetwork.sendToServer(ManufacturerFusionActionPacket.delete(this.editingProfileId));
            return true;
        }
        for (int i = 0; i < 6; i++) {
            if (!isOverNode(mouseX, mouseY, nodePoint(i, 6, 108)))
                continue;
            switch (i) {
                // The damage tier and cast reduction each cycle through 0 to 5 and then wrap to 0;
                // for example, clicking at 5 gives (5 + 1) % 6 = 0.
                case 0 -> this.damageTier = (this.damageTier + 1) % 6;
                case 1 -> this.castReduction = (this.castReduction + 1) % 6;
                case 2 -> this.halveCooldown = !this.halveCooldown;
                case 3 -> cycleAddition();
                case 4 -> setStage(Stage.SPELLS);
                case 5 -> saveDraft();
            }
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name field is focused in tuning, every key other than key code 256 stops here,
        // whether or not the field used it, so typing never reaches the base screen's key
        // handling.
        if (this.stage == Stage.TUNING && this.nameField != null && this.nameField.isFocused()) {
            if (this.nameField.keyPressed(keyCode, scanCode, modifiers))
                return true;
            if (keyCode != 256)
                return true;
        }
        // Key code 256 steps back one stage: from SPELLS to TUNING when editing a profile, and
        // otherwise to PROFILES. In PROFILES it falls through to the base class.
        if (keyCode == 256 && this.stage != Stage.PROFILES) {
            setStage((this.stage == Stage.SPELLS && this.editingProfileId != null) ? Stage.TUNING : Stage.PROFILES);
            return true;
        }
        // Key codes 257 and 335 save the draft, but only when they get this far, which means the
        // name field is not focused.
        if ((keyCode == 257 || keyCode == 335) && this.stage == Stage.TUNING) {
            saveDraft();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (this.stage == Stage.TUNING && this.nameField != null && this.nameField.isFocused() &&
                this.nameField.charTyped(codePoint, modifiers))
            return true;
        return super.charTyped(codePoint, modifiers);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.stage == Stage.SPELLS && spellPageCount() > 1 && scrollY != 0.0D) {
            // Scrolling up goes to the previous page and scrolling down to the next; floorMod
            // wraps at both ends.
            int direction = (scrollY > 0.0D) ? -1 : 1;
            this.spellPage = Math.floorMod(this.spellPage + direction, spellPageCount());
            this.stageAnimation = 0.0F;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void loadProfile(ManufacturerFusionHelper.FusionProfile profile) {
        this.editingProfileId = profile.id();
        this.selectedSpell = this.snapshot.spells().stream().filter(spell -> (spell.spellId().equals(profile.spellId()) && spell.spellMode() == profile.spellMode())).findFirst().orElse(new ManufacturerFusionHelper.SpellOption(profile.spellId(), profile.spellMode(), profile.spellId().getPath()));
        this.nameField.setValue(profile.name());
        this.damageTier = profile.damageBoostTier();
        this.castReduction = profile.castTimeReductionSeconds();
        this.halveCooldown = profile.halveCooldown();
        this.addition = profile.addition();
        // All draft fields are set before the stage changes, so the first tuning frame shows the
        // loaded values.
        setStage(Stage.TUNING);
    }

    private void resetDraft() {
        this.editingProfileId = null;
        this.selectedSpell = null;
        this.nameField.setValue("");
        this.damageTier = 0;
        this.castReduction = 0;
        this.halveCooldown = false;
        this.addition = ManufacturerFusionHelper.DamageAddition.NONE;
        // Also returns spell selection to the first page, so a new draft always starts there.
        this.spellPage = 0;
    }

    private void saveDraft() {
        // Both checks report through the player's action-bar message and send nothing. The name is
        // checked after trimming, so a name made only of spaces is rejected.
        if (this.selectedSpell == null) {
            this.minecraft.player.displayClientMessage(Component.translatable("trnightmare.menu.manufacturer_fusion.result.select_spell"), true);
            return;
        }
        if (this.nameField.getValue().trim().isEmpty()) {
            this.minecraft.player.displayClientMessage(Component.translatable("trnightmare.menu.manufacturer_fusion.result.invalid_name"), true);
            return;
        }
        // The trimmed name is what gets sent; a null editingProfileId makes this a create,
        // anything else an update of that profile.
        ManufacturerFusionHelper.FusionDraft draft = new ManufacturerFusionHelper.FusionDraft(this.nameField.getValue().trim(), this.selectedSpell.spellId(), this.selectedSpell.spellMode(), this.damageTier, this.castReduction, this.halveCooldown, this.addition);
        NightmareNetwork.sendToServer((this.editingProfileId == null) ? ManufacturerFusionActionPacket.create(draft) : ManufacturerFusionActionPacket.update(this.editingProfileId, draft));
    }

    private void cycleAddition() {
        if (!this.snapshot.mastered()) {
            this.addition = ManufacturerFusionHelper.DamageAddition.NONE;
            return;
        }
        // NONE always comes first, followed by each addition that the snapshot marks as available,
        // in snapshot order.
        List<ManufacturerFusionHelper.DamageAddition> available = new ArrayList<>();
        available.add(ManufacturerFusionHelper.DamageAddition.NONE);
        this.snapshot.additions().stream()
                .filter(ManufacturerFusionHelper.AdditionAccess::available)
                .map(ManufacturerFusionHelper.AdditionAccess::addition)
                .forEach(available::add);
        int current = available.indexOf(this.addition);
        // Moves to the next entry and wraps. If the current addition is no longer in the list,
        // indexOf gives -1 and max(0, -1) treats it as NONE, so the next pick is the first real
        // addition. Example: with [NONE, A, B] and B current, (2 + 1) % 3 = 0 picks NONE.
        this.addition = available.get((Math.max(0, current) + 1) % available.size());
    }

    private List<ManufacturerFusionHelper.SpellOption> currentSpellPage() {
        // Both bounds are capped at the list size, so a page index past the end gives an empty
        // sublist instead of an exception. With 17 spells, page 2 covers indices 16 to 17, a
        // single spell.
        int from = Math.min(this.spellPage * MAX_SPELLS_PER_PAGE, this.snapshot.spells().size());
        int to = Math.min(from + MAX_SPELLS_PER_PAGE, this.snapshot.spells().size());
        return this.snapshot.spells().subList(from, to);
    }

    private int spellPageCount() {
        // Ceiling division with a floor of 1: 17 spells give (17 + 7) / 8 = 3 pages, and an empty
        // list still counts as one page, so the modulo paging never divides by zero.
        return Math.max(1, (this.snapshot.spells().size() + MAX_SPELLS_PER_PAGE - 1) / MAX_SPELLS_PER_PAGE);
    }

    private void setStage(Stage stage) {
        this.stage = stage;
        this.stageAnimation = 0.0F;
        // Focus goes to the name field on entering TUNING and is cleared in the other stages,
        // where the field is hidden.
        this.nameField.setVisible((stage == Stage.TUNING));
        if (stage == Stage.TUNING) {
            setFocused(this.nameField);
            this.nameField.setFocused(true);
        } else {
            this.nameField.setFocused(false);
            clearFocus();
        }
    }

    private NodePoint nodePoint(int index, int count, int radius) {
        // Staggers the entry animation: node i starts after i × 0.045 of the progress and then
        // uses the rest of the range. For example, at progress 0.5, node 4 gets (0.5 − 0.18) /
        // 0.82 ≈ 0.39, and cubic ease-out turns that into 1 − 0.61³ ≈ 0.77 of its full distance.
        // The max(0.1) keeps the divisor positive once index × 0.045 reaches 0.9.
        float delayed = Mth.clamp((this.stageAnimation - index * 0.045F) / Math.max(0.1F, 1.0F - index * 0.045F), 0.0F, 1.0F);
        float eased = 1.0F - (float)Math.pow((1.0F - delayed), 3.0D);
        // Index 0 sits straight above the centre, and later indices go clockwise on screen because
        // y grows downward. max(1, count) avoids dividing by zero.
        double angle = -1.5707963267948966D + Math.PI * 2.0D * index / Math.max(1, count);
        int centerX = this.width / 2;
        int centerY = this.height / 2 + 12;
        // The vertical radius is scaled by 0.62 so that nodes lie on the same flattened ellipse as
        // the rings from drawRing.
        return new NodePoint(centerX + (int)Math.round(Math.cos(angle) * radius * eased), centerY + (int)Math.round(Math.sin(angle) * radius * 0.62D * eased));
    }

    private boolean isOverNode(double mouseX, double mouseY, NodePoint point) {
        double dx = mouseX - point.x();
        double dy = mouseY - point.y();
        // Hit area is a 32px circle, slightly larger than the drawn node.
        return (dx * dx + dy * dy <= 1024.0D);
    }

    private boolean isOver(double mouseX, double mouseY, int x, int y, int width, int height) {
        return (mouseX >= x && mouseX < (x + width) && mouseY >= y && mouseY < (y + height));
    }

    private String fit(String text, int width) {
        if (this.font.width(text) <= width)
            return text;
        String ellipsis = "...";
        // Cuts the text to fit the width minus the ellipsis width, so the result plus "..." stays
        // within the width.
        return this.font.plainSubstrByWidth(text, width - this.font.width(ellipsis)) + ellipsis;
    }

    private String displayAddition(ManufacturerFusionHelper.DamageAddition value) {
        // The key suffix comes from the enum constant's name, lowercased with Locale.ROOT so the
        // key does not change with the system locale.
        return Component.translatable("trnightmare.menu.manufacturer_fusion.addition." + value
                .name().toLowerCase(Locale.ROOT)).getString();
    }

    private void drawDisc(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        // Fills the disc one row at a time. Each row reaches floor(sqrt(r² − y²)) to each side, so
        // for r = 26 and y = 10 the row spans 24 px on each side plus the centre column, 49 px in
        // all.
        for (int y = -radius; y <= radius; y++) {
            int reach = (int)Math.sqrt((radius * radius - y * y));
            graphics.fill(centerX - reach, centerY + y, centerX + reach + 1, centerY + y + 1, color);
        }
    }

    private void drawRing(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        // Draws 96 single pixels on the ellipse rather than a continuous line, so large rings look
        // dotted.
        int segments = 96;
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2.0D * i / segments;
            int x = centerX + (int)Math.round(Math.cos(angle) * radius);
            int y = centerY + (int)Math.round(Math.sin(angle) * radius * 0.62D);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private record NodePoint(int x, int y) {}

    /**
     * Declaration order matters: renderHeader places each tab by ordinal.
     */
    private enum Stage {
        PROFILES("trnightmare.menu.manufacturer_fusion.stage.profiles"),
        SPELLS("trnightmare.menu.manufacturer_fusion.stage.spells"),
        TUNING("trnightmare.menu.manufacturer_fusion.stage.tuning");

        private final String translationKey;

        Stage(String translationKey) {
            this.translationKey = translationKey;
        }
    }
}
