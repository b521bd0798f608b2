/*
 * Shows a searchable, scrollable list of skills whose ids come from the container menu, plus a
 * detail pane for whichever skill the player clicks. The constructor resolves the ids into skill
 * objects once. m_7856_ then builds the search box and a cached filtered view that is keyed on the
 * box text. Drawing, click, wheel, drag and key handlers all read that same filtered list and
 * share startIndex (the top visible row) and scrollOffs (the thumb position, 0 to 1). A click
 * stores a row in selectedSkill, which drives the icon, the description and the name tooltip on
 * the right.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.manasmods.manascore.api.client.gui.FontRenderHelper;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.TensuraGUIHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.Memoires.trmysticism.util.Cached;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LuciferMenu1 extends AbstractContainerScreen<com.github.ixrotro.trnightmare.menu.LuciferMenu1> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("tensura", "textures/gui/skill_creator/skill_creator.png");
    private static final ResourceLocation SKILL_BAR = new ResourceLocation("tensura", "textures/gui/skill_button.png");
    private static final ResourceLocation SCROLL_BAR = new ResourceLocation("tensura", "textures/gui/scroll_bar.png");

    private final Player player;
    private final List<ManasSkill> skills;
    private final UUID targetUUID;
    private ManasSkill selectedSkill = null;
    /**
     * Built in m_7856_, so it is null before that runs; every render and input handler reads it
     * and needs it set.
     */
    private Cached<List<ManasSkill>, String> filteredSkills;
    private EditBox searchField;

    private float scrollOffs = 0.0f;
    /**
     * Index into the filtered list of the top visible row; rows startIndex through startIndex+6
     * are drawn and clickable.
     */
    private int startIndex = 0;
    /**
     * Set only when a press lands on the scroll track, and read by the drag handler to decide
     * whether dragging moves the list.
     */
    private boolean scrolling = false;

    public LuciferMenu1(com.github.ixrotro.trnightmare.menu.LuciferMenu1 menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title.m_6881_().m_130940_(ChatFormatting.WHITE));
        this.f_97726_ = 233;
        this.f_97727_ = 140;
        this.player = playerInventory.f_35978_;
        // Each id is looked up in the registry, and the result is kept as is; the search filter
        // and getSkillName both handle null entries.
        this.skills = menu.getSkills().stream()
                .map(skillId -> SkillAPI.getSkillRegistry().getValue(skillId))
                .toList();
        this.targetUUID = menu.getTargetUUID();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Scroll state restarts at the top each time this runs, because an old startIndex could
        // point past a list that has since changed.
        this.scrollOffs = 0.0f;
        this.startIndex = 0;

        searchField = new EditBox(this.f_96547_, this.f_97735_ + 19, this.f_97736_ + 27, 79, 9, Component.m_237119_());
        searchField.m_94182_(false);
        // Any non-empty edit jumps back to the top, because a narrower list could leave startIndex
        // beyond its end; clearing the box only lengthens the list, so the position is kept.
        searchField.m_94151_(text -> {
            if (!text.isEmpty()) {
                scrollOffs = 0.0f;
                startIndex = 0;
            }
        });
        this.m_142416_(searchField);

        // Filters a copy so the full skills list stays intact. The match is a case-insensitive
        // substring: "fire" keeps "Fire Breath". Null skills or names are dropped only while the
        // filter is not blank.
        filteredSkills = new Cached<>(() -> {
            List<ManasSkill> filtered = new ArrayList<>(skills);
            String filter = searchField.m_94155_().toLowerCase();
            if (!filter.isBlank()) {
                filtered.removeIf(skill -> {
                    Component name = skill == null ? null : skill.getName();
                    return name == null || !name.getString().toLowerCase().contains(filter);
                });
            }
            return filtered;
        }, (info) -> {
            String currentText = this.searchField.m_94155_();
            if (!Objects.equals(info.lastCallbackReference, currentText)) {
                info.lastCallbackReference = currentText;
                info.needsUpdate = true;
            }
            return info;
        });
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        // The background is drawn before super and tooltips after it, so tooltips end up on top of
        // the slots and labels.
        this.m_7333_(poseStack);
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        this.m_7025_(poseStack, mouseX, mouseY);
    }

    protected void m_7286_(PoseStack poseStack, float partialTicks, int mouseX, int mouseY) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, BACKGROUND);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);

        // Centres the 233x140 panel in the window; the later elements position themselves from
        // f_97735_ and f_97736_ instead.
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        // Render background
        m_93228_(poseStack, x, y, 0, 0, this.f_97726_, this.f_97727_);

        // Title
        Component title = Component.m_237115_("tensura.skill.menu.title");
        TensuraGUIHelper.renderScaledCenteredXText(
                this.f_96547_, poseStack, title,
                this.f_97735_ + 3, this.f_97736_ + 7,
                112, 11, Color.LIGHT_GRAY, false);

        // Scroll bar
        RenderSystem.m_157456_(0, SCROLL_BAR);
        // The thumb can travel 78 px, the 91 px track minus the 13 px thumb; scrollOffs 0.5 puts
        // it 39 px down.
        int scrollY = (int) (78.0f * this.scrollOffs);
        // The 10x26 texture holds two 13 px thumb states; v=13 selects the active one, used when
        // more than seven entries exist.
        m_93133_(poseStack, this.f_97735_ + 98, this.f_97736_ + 43 + scrollY,
                0.0f, this.isScrollBarActive() ? 13.0f : 0.0f,
                10, 13, 10, 26);

        // Render skill buttons using filtered list
        List<ManasSkill> skillList = this.filteredSkills.getValue();
        // At most seven rows are shown: with 10 skills and startIndex 3, endIndex is 10 and rows 3
        // to 9 are drawn.
        int endIndex = Math.min(this.startIndex + 7, skillList.size());
        renderSkillButtons(poseStack, mouseX, mouseY, endIndex, skillList);

        // Skill details and icon
        if (this.selectedSkill != null) {
            ResourceLocation icon = this.selectedSkill.getSkillIcon();
            if (icon != null) {
                RenderSystem.m_157456_(0, icon);
                m_93133_(poseStack, this.f_97735_ + 162, this.f_97736_ + 9,
                        0.0f, 0.0f, 20, 20, 20, 20);
            }
            FontRenderHelper.renderScaledTextInArea(poseStack, this.f_96547_,
                    this.selectedSkill.getSkillDescription(),
                    this.f_97735_ + 125, this.f_97736_ + 46,
                    94.0f, 66.0f, Color.LIGHT_GRAY);
            // A 27x27 hover box around the icon shows the selected skill's name as a tooltip.
            if (mouseX >= this.f_97735_ + 158 && mouseX <= this.f_97735_ + 185 &&
                    mouseY >= this.f_97736_ + 5 && mouseY <= this.f_97736_ + 32) {
                this.m_96602_(poseStack, this.selectedSkill.getName(), mouseX, mouseY);
            }
        }
    }

    /**
     * Each row is 13 px tall, starting 43 px below the panel top. Hovering swaps to the lower half
     * of the 89x26 button texture and shows the full name as a tooltip. The row label is cut to 14
     * characters.
     */
    private void renderSkillButtons(PoseStack poseStack, int mouseX, int mouseY, int endIndex, List<ManasSkill> skills) {
        for (int i = this.startIndex; i < endIndex; i++) {
            int x = this.f_97735_ + 6;
            int y = this.f_97736_ + 43 + (i - this.startIndex) * 13;
            boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13;

            RenderSystem.m_157456_(0, SKILL_BAR);
            m_93133_(poseStack, x, y, 0.0f, hovered ? 13.0f : 0.0f, 89, 13, 89, 26);

            ManasSkill skill = skills.get(i);
            // Non-Tensura skills fall back to COMMON for their name colour.
            Skill.SkillType type = skill instanceof Skill tensuraSkill ? tensuraSkill.getType() : Skill.SkillType.COMMON;
            MutableComponent name = this.getSkillName(skill).m_130940_(type.getChatFormatting());

            TensuraGUIHelper.renderScaledShadowText(poseStack, this.f_96547_,
                    TensuraGUIHelper.shortenTextComponent(name, 14),
                    this.f_97735_ + 11, this.f_97736_ + 46 + (i - this.startIndex) * 13,
                    85.0f, 13.0f, Color.WHITE.getRGB(), 2.0f, 0.01f);

            if (hovered) {
                this.m_96602_(poseStack, name, mouseX, mouseY);
            }
        }
    }

    /**
     * Null skills and skills without a name both show the translated empty-skill text.
     */
    private MutableComponent getSkillName(@Nullable ManasSkill skill) {
        return skill != null && skill.getName() != null ? skill.getName() :
                Component.m_237115_("tensura.race.selection.skills.empty");
    }

    private boolean isScrollBarActive() {
        return this.filteredSkills.getValue().size() > 7;
    }

    /**
     * Zero or negative when everything fits, so callers check isScrollBarActive before using it as
     * a divisor or range.
     */
    private int getOffscreenRows() {
        return this.filteredSkills.getValue().size() - 7;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Scroll dragging is cleared on every press and turned back on only when this press hits
        // the track.
        this.scrolling = false;
        List<ManasSkill> skills = this.filteredSkills.getValue();
        int end = Math.min(this.startIndex + 7, skills.size());

        // Hit-tests the same row geometry as renderSkillButtons, so the two must change together.
        // A hit plays a click, selects the skill and returns true so super does not also handle
        // it.
        for (int i = this.startIndex; i < end; i++) {
            int x = this.f_97735_ + 6;
            int y = this.f_97736_ + 43 + (i - this.startIndex) * 13;
            if (mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                this.selectedSkill = skills.get(i);
                return true;
            }
        }

        // The track is 11x92 px, at x+98 and y+43.
        if (mouseX >= this.f_97735_ + 98 && mouseX < this.f_97735_ + 98 + 11 &&
                mouseY >= this.f_97736_ + 43 && mouseY < this.f_97736_ + 43 + 92) {
            this.scrolling = true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.isScrollBarActive()) {
            int rows = this.getOffscreenRows();
            // Wheel scrolling moves scrollOffs by delta divided by the hidden rows, and startIndex
            // by whole rows clamped to 0 through size-7. With 12 skills there are 5 hidden rows;
            // one notch down (delta -1) adds 0.2 to scrollOffs and 1 to startIndex.
            float offset = (float) delta / (float) rows;
            this.scrollOffs = Mth.m_14036_(this.scrollOffs - offset, 0.0F, 1.0F);
            this.startIndex = Math.max(0, Math.min(this.startIndex - (int) delta, this.filteredSkills.getValue().size() - 7));
        }
        // Returns true even when nothing scrolls, so the wheel event always stops here.
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.scrolling && this.isScrollBarActive()) {
            int minY = this.f_97736_ + 43;
            int maxY = minY + 91;
            // Keeps the thumb centred on the cursor by subtracting half its 13 px height, then
            // dividing by the 78 px travel. Example: mouseY at minY+45.5 gives 39/78 = 0.5; with 5
            // hidden rows, startIndex = (int)(2.5+0.5) = 3.
            this.scrollOffs = (float) ((mouseY - (double) minY - 6.5) / ((float) (maxY - minY) - 13.0f));
            this.scrollOffs = Mth.m_14036_(this.scrollOffs, 0.0f, 1.0f);
            this.startIndex = (int) (scrollOffs * this.getOffscreenRows() + 0.5f);
            return true;
        } else {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The search box gets keys first. While it has focus, every key except code 256 is
        // swallowed, so typing cannot trigger the screen's own key handling; code 256 still
        // reaches super.
        if (this.searchField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        } else if (this.searchField.m_93696_() && keyCode != 256) {
            return true;
        } else {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
    }
}
