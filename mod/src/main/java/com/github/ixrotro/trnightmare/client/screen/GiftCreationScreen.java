/*
 * Shows a container screen where the player picks one skill from the menu's skill list and asks
 * the server to add it as a divine protection. Typing in the search box rebuilds `filtered`, and
 * `filtered` is what every row drawn and every row clicked indexes into. The scroll position is
 * held twice: `scrollOffset` (0 to 1, where the thumb sits) and `listStartIndex` (the first of
 * seven visible rows). The click, drag and wheel handlers each update both. Selecting a row fills
 * the right panel with the skill's icon and wrapped description. The create button then sends a
 * request packet carrying the skill's registry id.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.GiftCreationMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestGiftAddDivineProtectionPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class GiftCreationScreen extends AbstractContainerScreen<GiftCreationMenu> {
    /**
     * Besides the panel, this texture holds at v = imageHeight the 20x20 highlight drawn over the
     * create button.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/skill_creation/skill_creation.png");
    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");

    /**
     * Fraction from 0 to 1 of how far the thumb sits along the track; it only changes while more
     * than seven skills are listed.
     */
    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    /**
     * Always a fresh list built by updateFilteredSkills from the menu's skills, so it is never the
     * menu's own list.
     */
    private List<ManasSkill> filtered = new ArrayList<>();
    private ManasSkill selectedSkill;
    /**
     * Can briefly point past the last description line; renderBg clamps it back on the next frame.
     */
    private int textStartIndex;

    private EditBox searchField;
    /**
     * Kept across init calls, so re-running init restores the previous search text into the new
     * box.
     */
    private String nameFilter = "";

    public GiftCreationScreen(GiftCreationMenu menu, Inventory inventory, Component title) {
        // The title argument is ignored and a fixed translated title is used instead.
        super(menu, inventory, Component.translatable("trnightmare.skill.gift.creation_title"));
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        scrollOffset = 0;
        listStartIndex = 0;
        searchField = new EditBox(font, leftPos + 19, topPos + 27, 79, 9, Component.empty());
        searchField.setBordered(false);
        // Resetting the scroll to the top before refiltering keeps listStartIndex from pointing
        // past a list that just got shorter.
        searchField.setResponder(s -> {
            nameFilter = s;
            scrollOffset = 0;
            listStartIndex = 0;
            updateFilteredSkills();
        });
        addRenderableWidget(searchField);
        if (nameFilter == null) {
            nameFilter = "";
        } else {
            searchField.setValue(nameFilter);
        }
        updateFilteredSkills();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        super.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
        this.renderTooltip(guiGraphics, pMouseX, pMouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int pMouseX, int pMouseY) {
        // The title is centred at x 56, over the list panel on the left rather than the whole
        // image.
        RenderHelper.drawCenteredText(graphics, font, title, 56, titleLabelY, 16777215, false);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float pPartialTick, int mX, int mY) {
        guiGraphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);

        List<ManasSkill> filteredSkills = this.filtered;
        int lastVisible = Math.min(listStartIndex + 7, filteredSkills.size());

        this.renderButtons(guiGraphics, mX, mY, lastVisible, filteredSkills);
        this.renderScrollBar(guiGraphics, mX, mY);

        if (selectedSkill != null) {
            ResourceLocation location = selectedSkill.getSkillIcon();
            if (location != null) {
                guiGraphics.blit(location, leftPos + 156, topPos + 6, 0, 0, 32, 32, 32, 32);
            }

            MutableComponent desc = selectedSkill.getSkillDescription();
            List<FormattedCharSequence> sequences = font.split(desc, 94);

            // The start line is limited so a full page of seven lines stays visible. For example,
            // with 10 wrapped lines the start is clamped to 0..3 and the end is min(start + 7,
            // 10).
            int descriptionStart = Math.clamp(textStartIndex, 0, Math.max(0, sequences.size() - 7));
            int descriptionEnd = Math.min(descriptionStart + 7, sequences.size());
            // Writing the clamped value back keeps extra wheel notches from piling up past the end
            // of the text.
            textStartIndex = descriptionStart;
            boolean hoveringDescription = RenderHelper.mouseOver(mX, mY, leftPos + 125, leftPos + 219, topPos + 48, topPos + 108);

            RenderHelper.drawScrollableTextInAreaSetHighlight(guiGraphics, font, sequences, leftPos + 125, topPos + 48, 94, 60, 0, descriptionStart, descriptionEnd, hoveringDescription, 8750469, 863042);

            // The bounds are strict, so the tooltip only shows strictly inside the 32x32 icon, not
            // on its edge.
            if (mX > leftPos + 156 && mX < leftPos + 188 && mY > topPos + 6 && mY < topPos + 38) {
                MutableComponent hoverMessage = selectedSkill instanceof TensuraSkill tensuraSkill ? tensuraSkill.getColoredName() : this.selectedSkill.getChatDisplayName(false);
                this.setTooltipForNextRenderPass(hoverMessage);
            }
        }
    }

    private void renderButtons(GuiGraphics guiGraphics, int pMouseX, int pMouseY, int pLastVisible, List<ManasSkill> list) {
        for (int i = listStartIndex; i < pLastVisible && i < list.size(); i++) {
            int bx = leftPos + 6;
            int by = topPos + 43 + (i - listStartIndex) * 13;
            int offset = 0;
            boolean hovering = pMouseX >= bx && pMouseY >= by && pMouseX < bx + 89 && pMouseY < by + 13;

            if (hovering) {
                // The bar texture is 26 pixels tall, so an offset of 13 draws its lower, hovered
                // half.
                offset += 13;
            }

            guiGraphics.blit(ABILITY_BAR, bx, by, 0, offset, 89, 13, 89, 26);

            var manasSkill = list.get(i);
            var name = this.getSkillName(manasSkill);
            // Names whose style sets a colour are drawn in that colour; otherwise 16777215 is
            // used.
            RenderHelper.drawShortenedTextWithTooltip(guiGraphics, font, name, name, bx, by, 3, 3, 88, 13, pMouseX, pMouseY, name.getStyle().getColor() != null ? name.getStyle().getColor().getValue() : 16777215, true, this);
        }

        // The create button is only highlighted when a skill is selected, matching the click and
        // tooltip checks.
        if (pMouseX >= leftPos + 162 && pMouseX < leftPos + 182 && pMouseY >= topPos + 116 && pMouseY < topPos + 136 && selectedSkill != null) {
            guiGraphics.blit(BACKGROUND, leftPos + 162, topPos + 116, 0, imageHeight, 20, 20);
        }
    }

    private void renderScrollBar(GuiGraphics graphics, int mX, int mY) {
        ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/scroll_bar.png");
        int pX = leftPos + 98;
        int pY = topPos + 43;
        int width = 10;
        int height = 13;
        int textureWidth = 10;
        int textureHeight = 26;
        int totalSpace = 91;

        boolean active = filtered.size() > 7;
        // The thumb moves over 91 - 13 = 78 pixels. For example, scrollOffset 0.5 puts its top at
        // topPos + 43 + 39.
        int yOffset = (int) (pY + (totalSpace - height) * scrollOffset);
        boolean isHovered = active && RenderHelper.mouseOver(mX, mY, pX, pX + width, yOffset, yOffset + height);

        // u stays 0 either way; hovering only switches v to the lower half of the 26-pixel
        // texture.
        graphics.blit(TEXTURE, pX, yOffset, isHovered ? 0.0F : 0.0F, isHovered ? height : 0.0F, width, height, textureWidth, textureHeight);
    }

    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int x, int y) {
        // This override replaces the inherited tooltip, so the only tooltip drawn here is the
        // create-button hint.
        if (x >= leftPos + 162 && x < leftPos + 182 && y >= topPos + 116 && y < topPos + 136 && selectedSkill != null) {
            guiGraphics.renderTooltip(font, Component.translatable("trnightmare.skill.gift.create_protection"), x, y);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int pButton) {
        // The scroll bar is checked first, so a click on it can never also select a row.
        if (clickedScrollBar(x, y)) {
            return true;
        }

        // Clicking anywhere outside the search box drops its focus, which lets keyPressed stop
        // swallowing keys.
        if (!searchField.isHovered()) {
            searchField.setFocused(false);
        }

        if (x >= leftPos + 162 && x < leftPos + 182 && y >= topPos + 116 && y < topPos + 136 && selectedSkill != null) {
            ResourceLocation pick = SkillAPI.getSkillRegistry().getId(selectedSkill);
            if (pick == null) {
                return false;
            }
            // The lookup searches the menu's full list rather than `filtered`, so a selection
            // still counts after the search text hides it.
            int id = indexOfSkillInMenu(selectedSkill);
            if (id >= 0 && id < this.menu.getSkills().size()) {
                NightmareNetwork.sendToServer(new RequestGiftAddDivineProtectionPacket(pick));
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
                return true;
            } else {
                return false;
            }
        }

        List<ManasSkill> skills = this.filtered;
        int lastDisplayed = Math.min(listStartIndex + 7, skills.size());

        for (int i = listStartIndex; i < lastDisplayed; i++) {
            int pX = leftPos + 6;
            int pY = topPos + 43 + (i - listStartIndex) * 13;
            if (skills.size() <= i) {
                break;
            }

            if (x >= pX && y >= pY && x < pX + 89 && y < pY + 13) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
                selectedSkill = skills.get(i);
                textStartIndex = 0;
                return true;
            }
        }

        return super.mouseClicked(x, y, pButton);
    }

    private boolean clickedScrollBar(double mX, double mY) {
        // With seven or fewer skills there is no scroll bar, and clicks in its area fall through
        // to the other checks.
        if (this.filtered.size() <= 7)
            return false;
        int pX = leftPos + 98;
        int pY = topPos + 43;
        int width = 10;
        int height = 13;
        int totalSpace = 91;
        int yOffset = (int) (pY + (totalSpace - height) * scrollOffset);

        // Grabbing the thumb only starts a drag; mouseDragged then moves it.
        if (mX >= pX && mX < (pX + width) && mY >= yOffset && mY < (yOffset + height)) {
            this.scrolling = true;
            return true;
        }

        if (mX >= pX && mX < (pX + width) && mY >= pY && mY < (pY + totalSpace)) {
            this.scrolling = true;
            // A click on the track jumps the thumb so its centre (6.5 = half of 13) lands on the
            // cursor. For example, with 17 skills (10 off screen), a click at pY + 45.5 gives
            // (45.5 - 6.5) / 78 = 0.5, and the start index becomes (int)(5 + 0.5) = 5.
            this.scrollOffset = (float) ((mY - (double) pY - 6.5) / (totalSpace - height));
            this.scrollOffset = Mth.clamp(this.scrollOffset, 0.0F, 1.0F);
            int offscreen = this.filtered.size() - 7;
            this.listStartIndex = (int) (this.scrollOffset * (float) offscreen + 0.5F);
            return true;
        }

        return false;
    }

    protected void updateFilteredSkills() {
        // A blank filter shows every skill in the menu's order.
        if (nameFilter == null || nameFilter.isEmpty() || nameFilter.isBlank()) {
            filtered = new ArrayList<>(this.menu.getSkills());
        } else {
            this.filtered = new ArrayList<>();
            // Matching is a case-insensitive substring test on the display name's text.
            Predicate<ManasSkill> predicate = instance -> instance.getName().getString().toLowerCase().contains(nameFilter.toLowerCase());
            this.filtered.addAll(this.menu.getSkills().stream().filter(predicate).toList());
        }
        // A zero delta leaves scrollOffset unchanged but re-clamps listStartIndex to the new list
        // size.
        this.scrolledScrollBar(0D);
    }

    @Override
    public boolean mouseScrolled(double mX, double mY, double pDeltaX, double pDeltaY) {
        // The wheel scrolls the description when the cursor is over the text area, and the list
        // otherwise.
        if (RenderHelper.mouseOver(mX, mY, leftPos + 125, leftPos + 219, topPos + 43, topPos + 109)) {
            // A positive delta (wheel up) lowers the start line; only the bottom is clamped here,
            // and the top is clamped in renderBg.
            this.textStartIndex = Math.max(textStartIndex + (int) -pDeltaY, 0);
        } else {
            this.scrolledScrollBar(pDeltaY);
        }

        // The parent handler runs whatever happened above, and its result is what gets returned.
        return super.mouseScrolled(mX, mY, pDeltaX, pDeltaY);
    }

    private void scrolledScrollBar(double delta) {
        if (filtered.size() > 7) {
            int offscreen = filtered.size() - 7;
            // One notch moves the thumb by one row's share of the track. For example, with 17
            // skills, a delta of 1 lowers scrollOffset by 1/10.
            float step = (float) delta / offscreen;
            scrollOffset = Mth.clamp(scrollOffset - step, 0.0F, 1.0F);
            // The cast drops fractions, so a delta of 0.5 moves scrollOffset but leaves the start
            // row where it is.
            this.listStartIndex = Math.max(0, Math.min(this.listStartIndex - (int) delta, filtered.size() - 7));
        }
    }

    @Override
    public boolean mouseDragged(double pMouseX, double pMouseY, int pButton, double pDragX, double pDragY) {
        if (this.scrolling && filtered.size() > 7) {
            int i = topPos + 43;
            int j = i + 91;
            // Uses the same mapping as a track click: j - i - 13 is the 78-pixel travel, and 6.5
            // centres the thumb on the cursor.
            this.scrollOffset = (float) ((pMouseY - (double) i - 6.5) / (j - i - 13.0F));
            this.scrollOffset = Mth.clamp(this.scrollOffset, 0.0F, 1.0F);
            this.listStartIndex = (int) (this.scrollOffset * (float) (filtered.size() - 7) + 0.5F);
            return true;
        } else {
            return super.mouseDragged(pMouseX, pMouseY, pButton, pDragX, pDragY);
        }
    }

    @Override
    public boolean mouseReleased(double pMouseX, double pMouseY, int pButton) {
        // Releasing any mouse button ends a thumb drag.
        this.scrolling = false;
        return super.mouseReleased(pMouseX, pMouseY, pButton);
    }

    private int indexOfSkillInMenu(ManasSkill selected) {
        if (selected == null) {
            return -1;
        }

        // Skills are compared by registry id, so a different instance of the same skill still
        // matches. When there is no id, it falls back to the list's own indexOf.
        ResourceLocation want = SkillAPI.getSkillRegistry().getId(selected);
        if (want == null) {
            return this.menu.getSkills().indexOf(selected);
        }

        List<ManasSkill> full = this.menu.getSkills();
        for (int i = 0; i < full.size(); i++) {
            ManasSkill s = full.get(i);
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(s);
            if (want.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    private MutableComponent getSkillName(ManasSkill skill) {
        // A missing skill or name shows the translated empty-skill text instead of failing while
        // rendering.
        if (skill == null || skill.getName() == null) {
            return Component.translatable("tensura.skill.empty");
        } else {
            return skill instanceof TensuraSkill tensuraSkill ? tensuraSkill.getColoredName() : skill.getName();
        }
    }

    @Override
    public boolean keyPressed(int pKeyCode, int pScanCode, int pModifiers) {
        // The search box gets the key first.
        if (searchField.keyPressed(pKeyCode, pScanCode, pModifiers)) {
            return true;
        }

        // While the box has focus, every key except 256 (Escape) is swallowed, so typing letters
        // cannot trigger the screen's other key handling.
        if (searchField.isFocused() && searchField.isVisible() && pKeyCode != 256) {
            return true;
        }

        // The swap-offhand key is always swallowed on this screen.
        if (minecraft != null && minecraft.options.keySwapOffhand.matches(pKeyCode, pScanCode)) {
            return true;
        }

        return super.keyPressed(pKeyCode, pScanCode, pModifiers);
    }

}
