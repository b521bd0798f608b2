/*
 * Builds the client screen for a LagunaGiveMenu. The menu's skill ids are looked up in the skill
 * registry once, at construction. A search box then filters them through a Cached list that is
 * rebuilt only when the search text changes. Drawing, click hit-testing, wheel scrolling and
 * scroll-bar dragging all share startIndex and scrollOffs, and they use the same layout of seven
 * 13-pixel rows starting 43 pixels below the panel top. Clicking a row sets selectedSkill, which
 * fills the detail pane and is what the grant button sends to the server with the menu's target
 * UUID.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.util.Cached;
import com.github.ixrotro.trnightmare.menu.LagunaGiveMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestLagunaGrantPacket;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.ixrotro.legacytensura.client.TensuraGUIHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * Screen listing the menu's skills in a searchable seven-row list, showing the picked skill's icon
 * and description, with a button that sends its id for the menu's target in RequestLagunaGrantPacket.
 */
public class OddLagunaGiveScreen extends AbstractContainerScreen<LagunaGiveMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "textures/gui/laguna/odd_creation.png"
    );

    /**
     * The row texture is 89 by 26: its top 13-pixel half is the normal row and its lower half the
     * hovered row.
     */
    private static final ResourceLocation SKILL_BAR = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "textures/gui/laguna/odd_buttons.png"
    );
    /**
     * The thumb texture is 10 by 26 and holds two 13-pixel frames: v 0 when the list fits, and v
     * 13 when the bar is active.
     */
    private static final ResourceLocation SCROLL_BAR = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "textures/gui/laguna/odd_scroll.png"
    );

    private static final ResourceLocation GAIN_BUTTON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "textures/gui/laguna/odd_gain.png"
    );

    public LagunaGiveMenu containerId;
    /**
     * Search-filtered view of skills; drawing, clicks and scroll bounds all read it through
     * getValue, so they see the same filtered order.
     */
    private Cached<List<ManasSkill>, String> filteredSkills;
    /**
     * Last clicked row, or null before the first click; while null, the detail pane is hidden and
     * the grant button sends nothing.
     */
    private ManasSkill selectedSkill = null;
    /**
     * Set only by a press inside the scroll-bar strip and cleared by the next click; mouseDragged
     * moves the list only while it is true.
     */
    private boolean scrolling;
    /**
     * Thumb position as a fraction, from 0 at the top to 1 at the bottom of its 78-pixel travel.
     */
    private float scrollOffs;
    /**
     * Index into the filtered list of the first drawn row; scrolling keeps it between 0 and size
     * minus 7.
     */
    private int startIndex;
    private EditBox searchField;
    private final List<ManasSkill> skills;
    private final Player player;
    private final UUID targetUUID;

    public OddLagunaGiveScreen(LagunaGiveMenu pMenu, Inventory pPlayerInventory, Component pTitle) {
        // The title is copied before being styled white, so the component that was passed in keeps
        // its own style.
        super(pMenu, pPlayerInventory, pTitle.copy().withStyle(ChatFormatting.WHITE));
        // AbstractContainerScreen centres the panel from these sizes into leftPos and topPos, and
        // every pixel offset below is relative to that 233 by 140 panel.
        this.imageWidth = 233;
        this.imageHeight = 140;
        this.player = pPlayerInventory.player;
        // Ids are resolved once here, and every filter pass starts from this list, so rows keep
        // the menu's order.
        this.skills = pMenu.getSkills().stream().map(skill -> SkillAPI.getSkillRegistry().get(skill)).toList();
        this.targetUUID = pMenu.getTargetUUID();
    }

    @Override
    protected void init() {
        super.init();

        // init runs again when the window is resized, so scroll state is reset along with the
        // rebuilt widgets.
        this.scrollOffs = 0.0F;
        this.startIndex = 0;

        this.searchField = new EditBox(this.font, this.getGuiLeft() + 19, this.getGuiTop() + 27, 79, 9, Component.empty());
        this.searchField.setBordered(false);
        // Only a non-empty search jumps back to the top; clearing the box keeps the current
        // position, which stays in range because the full list is at least as long as any filtered
        // one.
        this.searchField.setResponder(text -> {
            if (!text.isEmpty()) {
                this.scrollOffs = 0.0F;
                this.startIndex = 0;
            }
        });
        this.addRenderableWidget(this.searchField);

        // The supplier builds a fresh copy filtered by a case-insensitive substring match on the
        // display name; nameless skills are dropped, and an empty search keeps every named skill.
        this.filteredSkills = new Cached<>(() -> {
            final List<ManasSkill> filtered = new ArrayList<>(this.skills);
            final var filter = this.searchField.getValue().toLowerCase();
            filtered.removeIf(skill -> skill.getName() == null || !skill.getName().getString().toLowerCase().contains(filter));
            return filtered;
        }, info -> {
            final String value = this.searchField.getValue();
            if (!value.equals(info.lastCallbackReference)) {
                info.lastCallbackReference = value;
                info.needsUpdate = true;
            }
            return info;
        });

        // With nothing selected, a click does nothing; otherwise it sends a one-element id list
        // paired with targetUUID.
        Button gain = new Button(this.getGuiLeft() + 162, this.getGuiTop() + 116, 20, 20, Component.empty(), (button) -> {
            if (selectedSkill != null) NightmareNetwork.sendToServer(new RequestLagunaGrantPacket(this.targetUUID, List.of(selectedSkill.getRegistryName())));
        }, Supplier::get) {
            // Draws the full 20 by 20 texture in place of the standard button background, with no
            // separate hover frame.
            @Override
            protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                graphics.blit(GAIN_BUTTON, this.getX(), this.getY(), 0.0F, 0.0F, 20, 20, 20, 20);
            }
        };
        gain.setTooltip(Tooltip.create(Component.literal("Grant")));
        this.addRenderableWidget(gain);

    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);

        TensuraGUIHelper.renderScaledCenteredXText(this.font, graphics.pose(), Component.translatable("trnightmare.skill.odd_laguna"), this.leftPos+3, this.topPos+7, 112, 11, Color.LIGHT_GRAY, false);

        // The thumb offset uses 78, which is the 91-pixel track minus the 13-pixel thumb, so a
        // scrollOffs of 0.5 puts the thumb 39 pixels down.
        final int scrollY = (int) (78.0F * this.scrollOffs);
        graphics.blit(SCROLL_BAR, this.leftPos + 98, this.topPos + 43 + scrollY, 0.0F, this.isScrollBarActive() ? 13.0F : 0.0F, 10, 13, 10, 26);

        final List<ManasSkill> filteredSkills = this.filteredSkills.getValue();
        // At most seven rows are drawn: with 10 filtered skills and startIndex 3, this draws
        // indices 3 to 9.
        final int lastVisible = Math.min(this.startIndex + 7, filteredSkills.size());
        this.renderButtons(graphics, mouseX, mouseY, lastVisible, filteredSkills);

        if (this.selectedSkill != null) {
            ResourceLocation icon = this.selectedSkill.getSkillIcon();
            if (icon != null) {
                graphics.blit(icon, this.getGuiLeft() + 162, this.getGuiTop() + 9, 0.0F, 0.0F, 20, 20, 20, 20);
            }

            TensuraGUIHelper.renderScaledShadowText(graphics.pose(), this.font, this.selectedSkill.getSkillDescription(), this.getGuiLeft() + 125, this.getGuiTop() + 46, 94.0F, 66.0F, Color.LIGHT_GRAY.getRGB(), 0.0F, 1.0F);

            // The hover box is a little larger than the 20-pixel icon drawn at offset 162, 9, and
            // it uses strict comparisons on every edge.
            final boolean hovering = mouseX > getGuiLeft() + 158 && mouseX < getGuiLeft() + 185 && mouseY > getGuiTop() + 5 && mouseY < getGuiTop() + 32;
            if (hovering) {
                graphics.renderTooltip(this.font, this.selectedSkill.getName(), mouseX, mouseY);
            }
        }

    }

    private void renderButtons(final GuiGraphics graphics, final int mouseX, final int mouseY, final int lastIndex,
                               final List<ManasSkill> list) {
        // Row i sits (i - startIndex) * 13 pixels below offset 43; mouseClicked repeats this
        // geometry, so the two must change together.
        for (int i = this.startIndex; i < lastIndex; ++i) {
            final int x = this.getGuiLeft() + 6;
            final int y = this.getGuiTop() + 43 + (i - this.startIndex) * 13;
            final boolean hovering = mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13;

            // A hovered row samples the lower half of the 26-pixel-tall row texture.
            final int offset = hovering ? 13 : 0;
            graphics.blit(SKILL_BAR, x, y, 0.0F, (float)offset, 89, 13, 89, 26);

            final ManasSkill skill = list.get(i);
            // Skills that are not Tensura Skill instances have no type, so they are coloured as
            // COMMON.
            Skill.SkillType type = skill instanceof Skill tensuraSkill ? tensuraSkill.getType() : Skill.SkillType.COMMON;
            MutableComponent name = this.skillName(skill).withStyle(type.getColor());
            // The row shows a shortened name, with a limit of 14, while the hover tooltip below
            // uses the full coloured name.
            TensuraGUIHelper.renderScaledShadowText(graphics.pose(), this.font, TensuraGUIHelper.shortenTextComponent(name, 14), this.getGuiLeft() + 11, this.getGuiTop() + 46 + (i - this.startIndex) * 13, 85.0F, 13.0F, Color.WHITE.getRGB(), 2.0F, 0.01F);
            if (hovering) {
                graphics.renderTooltip(this.font, name, mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Every click ends any earlier drag before checking whether a new drag starts.
        this.scrolling = false;
        final List<ManasSkill> skills = this.filteredSkills.getValue();
        final int lastDisplayedIndex = Math.min(this.startIndex + 7, skills.size());

        for(int i = this.startIndex; i < lastDisplayedIndex; ++i) {
            final int x = this.getGuiLeft() + 6;
            final int y = this.getGuiTop() + 43 + (i - this.startIndex) * 13;
            // Uses the same hit box as the drawn row; a hit plays the UI click, selects the skill
            // and returns true, so super and the widgets never see this click.
            if (mouseX >= (double)x && mouseY >= (double)y && mouseX < (double)(x + 89) && mouseY < (double)(y + 13)) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                this.selectedSkill = skills.get(i);
                return true;
            }
        }

        // An 11-wide, 92-tall strip beside the list starts a drag, and the click still falls
        // through to super so the widgets receive it as well.
        if (mouseX >= (double)(this.getGuiLeft() + 98) && mouseX < (double)(this.getGuiLeft() + 98 + 11) && mouseY >= (double)(this.getGuiTop() + 43) && mouseY < (double)(this.getGuiTop() + 43 + 92)) {
            this.scrolling = true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double delta) {
        // With seven or fewer entries the wheel does nothing, which also keeps offscreenRows
        // positive for the division below.
        if (this.isScrollBarActive()) {
            final int offscreenRows = this.getOffscreenRows();
            // One wheel notch moves the thumb by one row's share: with 10 entries, 3 rows are
            // offscreen, so a delta of 1 lowers scrollOffs by 1/3 and startIndex by 1.
            final float scrollDelta = (float)delta / (float)offscreenRows;
            this.scrollOffs = Mth.clamp(this.scrollOffs - scrollDelta, 0.0F, 1.0F);
            // startIndex is clamped on its own to the range 0 through size minus 7, in parallel
            // with the thumb fraction.
            this.startIndex = Math.max(0, Math.min(this.startIndex - (int)delta, ((List)this.filteredSkills.getValue()).size() - 7));
        }

        // The wheel is always reported as handled, even when the list fits.
        return true;
    }

    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {
        if (this.scrolling && this.isScrollBarActive()) {
            final int top = this.getGuiTop() + 43;
            final int bottom = top + 91;
            // Maps the cursor to the thumb centre: subtracting 6.5, half the thumb, and dividing
            // by 78 gives 0 at the top and 1 at the bottom, matching the travel used in renderBg.
            this.scrollOffs = (float)((mouseY - (double)top - (double)6.5F) / (double)((float)(bottom - top) - 13.0F));
            this.scrollOffs = Mth.clamp(this.scrollOffs, 0.0F, 1.0F);
            // Rounds to the nearest row: scrollOffs 0.5 with 3 offscreen rows gives (int)(1.5 +
            // 0.5) = 2.
            this.startIndex = (int)(this.scrollOffs * this.getOffscreenRows() + 0.5);
            return true;
        } else {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    private MutableComponent skillName(final ManasSkill skill) {
        // Falls back to a translated placeholder for a null skill or a skill with no name.
        return skill != null && skill.getName() != null ? skill.getName() : Component.translatable("tensura.race.selection.skills.empty");
    }

    private boolean isScrollBarActive() {
        // More than seven filtered entries means some rows are hidden.
        return (this.filteredSkills.getValue()).size() > 7;
    }

    private int getOffscreenRows() {
        // Negative when seven or fewer entries remain, so it is read only after isScrollBarActive
        // has passed.
        return ((List)this.filteredSkills.getValue()).size() - 7;
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int pMouseX, final int pMouseY) {
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the full render, so they appear above the panel and widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the search box has focus, every key except 256, the GLFW escape code, is swallowed
        // here, so typing cannot trigger screen hotkeys; escape still reaches super.
        if (this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256) {
            return true;
        }
        // A matching inventory key returns true before super runs, so that key does not close this
        // screen.
        return this.minecraft != null && this.minecraft.options.keyInventory.isActiveAndMatches(InputConstants.getKey(keyCode, scanCode)) || super.keyPressed(keyCode, scanCode, modifiers);
    }
}
