package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.OddLagunaSelfMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestSkillProductionPacket;
import com.github.manasmods.manascore.api.client.gui.FontRenderHelper;
import com.github.manasmods.manascore.api.client.gui.widget.ImagePredicateButton;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.TensuraGUIHelper;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.Memoires.trmysticism.util.Cached;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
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
 * Screen listing the menu's skills in a searchable seven-row list, with a detail pane for the
 * chosen skill and a button that sends its id in RequestSkillProductionPacket.
 */
public class OddLagunaSelfScreen extends AbstractContainerScreen<OddLagunaSelfMenu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation(
            "trnightmare",
            "textures/gui/laguna/odd_creation.png"
    );

    private static final ResourceLocation SKILL_BAR = new ResourceLocation(
            "trnightmare",
            "textures/gui/laguna/odd_buttons.png"
    );
    private static final ResourceLocation SCROLL_BAR = new ResourceLocation(
            "trnightmare",
            "textures/gui/laguna/odd_scroll.png"
    );

    private static final ResourceLocation GAIN_BUTTON = new ResourceLocation(
            "trnightmare",
            "textures/gui/laguna/odd_gain.png"
    );

    public OddLagunaSelfMenu containerId;
    private Cached<List<ManasSkill>, String> filteredSkills;
    private ManasSkill selectedSkill = null;
    private boolean scrolling;
    private float scrollOffs;
    private int startIndex;
    private EditBox searchField;
    private final List<ManasSkill> skills;
    private final Player player;
    private final UUID targetUUID;

    public OddLagunaSelfScreen(OddLagunaSelfMenu pMenu, Inventory pPlayerInventory, Component pTitle) {
        super(pMenu, pPlayerInventory, pTitle.m_6881_().m_130940_(ChatFormatting.WHITE));
        // These two values are also the width and height used when the background texture is
        // drawn.
        this.f_97726_ = 233;
        this.f_97727_ = 140;
        this.player = pPlayerInventory.f_35978_;
        // toList() yields an unmodifiable list, so the filter below works on an ArrayList copy
        // before calling removeIf.
        this.skills = pMenu.getSkills().stream().map(skill -> SkillAPI.getSkillRegistry().getValue(skill)).toList();
        this.targetUUID = pMenu.getTargetUUID();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Each time this runs, the list restarts at its first row.
        this.scrollOffs = 0.0F;
        this.startIndex = 0;

        this.searchField = new EditBox(this.f_96547_, this.getGuiLeft() + 19, this.getGuiTop() + 27, 79, 9, Component.m_237119_());
        this.searchField.m_94182_(false);
        this.searchField.m_94151_(text -> {
            // Non-empty text may shrink the list, so the view resets to the top. An empty box only
            // widens it, so the position is left alone.
            if (!text.isEmpty()) {
                this.scrollOffs = 0.0F;
                this.startIndex = 0;
            }
        });
        this.m_142416_(this.searchField);

        // Case-insensitive substring match on the shown name. An empty box keeps every skill, and
        // null-named skills are always removed.
        this.filteredSkills = new Cached<>(() -> {
            final List<ManasSkill> filtered = new ArrayList<>(this.skills);
            final var filter = this.searchField.m_94155_().toLowerCase();
            filtered.removeIf(skill -> skill.getName() == null || !skill.getName().getString().toLowerCase().contains(filter));
            return filtered;
        }, info -> {
            final String value = this.searchField.m_94155_();
            if (!value.equals(info.lastCallbackReference)) {
                info.lastCallbackReference = value;
                info.needsUpdate = true;
            }
            return info;
        });

        this.m_142416_(new ImagePredicateButton( this.getGuiLeft() + 162, this.getGuiTop() + 116, 20, 20, GAIN_BUTTON,(button) -> {
            NightmareNetwork.sendToServer(new RequestSkillProductionPacket(SkillUtils.getSkillId(selectedSkill)));
        },(button, poseStack, mouseX, mouseY) -> {
            this.m_96602_(poseStack, Component.m_237113_("Grant"), mouseX, mouseY);
        } ,()->true));

    }

    protected void m_7286_(final PoseStack poseStack, final float partialTick, final int mouseX, final int mouseY) {
        this.m_7333_(poseStack);

        RenderSystem.m_157456_(0, OddLagunaSelfScreen.BACKGROUND);
        this.m_93228_(poseStack, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        TensuraGUIHelper.renderScaledCenteredXText(this.f_96547_, poseStack, Component.m_237115_("trnightmare.skill.odd_laguna"), this.f_97735_+3, this.f_97736_+7, 112, 11, Color.LIGHT_GRAY, false);

        // 7 rows of 13 px give a 91-px track. Minus the 13-px thumb, that leaves 78 px of travel,
        // so scrollOffs 0.5 places it 39 px down.
        final int scrollY = (int) (78.0F * this.scrollOffs);
        RenderSystem.m_157456_(0, OddLagunaSelfScreen.SCROLL_BAR);
        // Two 13-px frames in a 10x26 sheet: V 13 when the list overflows, V 0 when everything
        // fits.
        this.m_93133_(poseStack, this.f_97735_ + 98, this.f_97736_ + 43 + scrollY, 0.0F, this.isScrollBarActive() ? 13.0F : 0.0F, 10, 13, 10, 26);

        final List<ManasSkill> filteredSkills = this.filteredSkills.getValue();
        // The cap at size means a startIndex beyond the list simply draws nothing.
        final int lastVisible = Math.min(this.startIndex + 7, filteredSkills.size());
        this.renderButtons(poseStack, mouseX, mouseY, lastVisible, filteredSkills);

        if (this.selectedSkill != null) {
            ResourceLocation icon = this.selectedSkill.getSkillIcon();
            if (icon != null) {
                RenderSystem.m_157456_(0, icon);
                this.m_93133_(poseStack, this.getGuiLeft() + 162, this.getGuiTop() + 9, 0.0F, 0.0F, 20, 20, 20, 20);
            }

            FontRenderHelper.renderScaledTextInArea(poseStack, this.f_96547_, this.selectedSkill.getSkillDescription(), this.getGuiLeft() + 125, this.getGuiTop() + 46, 94.0F, 66.0F, Color.LIGHT_GRAY);

            // Exclusive bounds surrounding the 20x20 icon drawn at (162, 9), with a few pixels to
            // spare.
            final boolean hovering = mouseX > getGuiLeft() + 158 && mouseX < getGuiLeft() + 185 && mouseY > getGuiTop() + 5 && mouseY < getGuiTop() + 32;
            if (hovering) {
                m_96602_(poseStack, this.selectedSkill.getName(), mouseX, mouseY);
            }
        }

    }

    private void renderButtons(final PoseStack poseStack, final int mouseX, final int mouseY, final int lastIndex,
                               final List<ManasSkill> list) {
        for (int i = this.startIndex; i < lastIndex; ++i) {
            final int x = this.getGuiLeft() + 6;
            final int y = this.getGuiTop() + 43 + (i - this.startIndex) * 13;
            final boolean hovering = mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13;

            final int offset = hovering ? 13 : 0;
            RenderSystem.m_157456_(0, OddLagunaSelfScreen.SKILL_BAR);
            // An 89x26 sheet holding two 13-px frames: V 0 normal, V 13 hovered.
            this.m_93133_(poseStack, x, y, 0.0F, (float)offset, 89, 13, 89, 26);

            final ManasSkill skill = list.get(i);
            // Skills that are not a Skill are coloured as EXTRA.
            Skill.SkillType type = skill instanceof Skill tensuraSkill ? tensuraSkill.getType() : Skill.SkillType.EXTRA;
            MutableComponent name = this.skillName(skill).m_130940_(type.getChatFormatting());
            // The label is inset 5 px right and 3 px down from the row's corner.
            TensuraGUIHelper.renderScaledShadowText(poseStack, this.f_96547_, TensuraGUIHelper.shortenTextComponent(name, 14), this.getGuiLeft() + 11, this.getGuiTop() + 46 + (i - this.startIndex) * 13, 85.0F, 13.0F, Color.WHITE.getRGB(), 2.0F, 0.01F);
            if (hovering) {
                this.m_96602_(poseStack, name, mouseX, mouseY);
            }
        }
    }

    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Reset on each press, so dragging only follows a press that began on the track.
        this.scrolling = false;
        final List<ManasSkill> skills = this.filteredSkills.getValue();
        final int lastDisplayedIndex = Math.min(this.startIndex + 7, skills.size());

        for(int i = this.startIndex; i < lastDisplayedIndex; ++i) {
            final int x = this.getGuiLeft() + 6;
            final int y = this.getGuiTop() + 43 + (i - this.startIndex) * 13;
            if (mouseX >= (double)x && mouseY >= (double)y && mouseX < (double)(x + 89) && mouseY < (double)(y + 13)) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                this.selectedSkill = skills.get(i);
                // Returning here keeps a row click from also starting a scroll.
                return true;
            }
        }

        // The hit area is 11 px wide, one wider than the drawn thumb, spanning the full track
        // height.
        if (mouseX >= (double)(this.getGuiLeft() + 98) && mouseX < (double)(this.getGuiLeft() + 98 + 11) && mouseY >= (double)(this.getGuiTop() + 43) && mouseY < (double)(this.getGuiTop() + 43 + 92)) {
            this.scrolling = true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        // Only active with more than 7 entries, so offscreenRows is at least 1 and the division
        // cannot divide by zero.
        if (this.isScrollBarActive()) {
            final int offscreenRows = this.getOffscreenRows();
            // With 12 skills (5 offscreen), one notch shifts the thumb by 0.2.
            final float scrollDelta = (float)delta / (float)offscreenRows;
            this.scrollOffs = Mth.m_14036_(this.scrollOffs - scrollDelta, 0.0F, 1.0F);
            // Held within [0, size - 7] so the final page is always full.
            this.startIndex = Math.max(0, Math.min(this.startIndex - (int)delta, ((List)this.filteredSkills.getValue()).size() - 7));
        }

        // Consumed whether or not the list could scroll.
        return true;
    }

    public boolean m_7979_(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {
        if (this.scrolling && this.isScrollBarActive()) {
            final int top = this.getGuiTop() + 43;
            final int bottom = top + 91;
            // Subtracting 6.5, half the thumb height, centres it under the cursor. mouseY = top +
            // 45.5 gives 39 / 78 = 0.5.
            this.scrollOffs = (float)((mouseY - (double)top - (double)6.5F) / (double)((float)(bottom - top) - 13.0F));
            this.scrollOffs = Mth.m_14036_(this.scrollOffs, 0.0F, 1.0F);
            // Rounded to the nearest row. At 0.5 with 5 offscreen rows, startIndex becomes 3.
            this.startIndex = (int)(this.scrollOffs * this.getOffscreenRows() + 0.5);
            return true;
        } else {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
    }

    private MutableComponent skillName(final ManasSkill skill) {
        return skill != null && skill.getName() != null ? skill.getName() : Component.m_237115_("tensura.race.selection.skills.empty");
    }

    private boolean isScrollBarActive() {
        return (this.filteredSkills.getValue()).size() > 7;
    }

    private int getOffscreenRows() {
        return ((List)this.filteredSkills.getValue()).size() - 7;
    }

    /**
     * Empty on purpose so the superclass version is not run.
     */
    protected void m_7027_(final PoseStack pPoseStack, final int pMouseX, final int pMouseY) {
    }

    public void m_6305_(final PoseStack poseStack, final int mouseX, final int mouseY, final float partialTick) {
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        this.m_7025_(poseStack, mouseX, mouseY);
    }

    protected void m_7025_(final PoseStack poseStack, final int mouseX, final int mouseY) {
        super.m_7025_(poseStack, mouseX, mouseY);
    }

    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // Keys go to the search field before anything else.
        if (this.searchField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // With the field focused, all keys but 256 (GLFW Escape) are eaten, so typed letters
        // cannot fire other bindings.
        if (this.searchField.m_93696_() && this.searchField.m_94213_() && keyCode != 256) {
            return true;
        }
        return this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode)) || super.m_7933_(keyCode, scanCode, modifiers);
    }
}
