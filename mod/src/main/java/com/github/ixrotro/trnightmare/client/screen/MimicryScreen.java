/*
 * Container screen for a mimicry menu, laid out as three panels: a searchable list of the menu's
 * skills, a detail panel for the selected skill with its requirement lines and a confirm button,
 * and a panel of gainable-skill lines. Typing in the search field rewrites nameFilter, which
 * re-filters the list and returns it to the top. Clicking a row selects that skill and resets both
 * text scrolls. Confirm sends the selected skill's index in the menu's full skill list, first
 * through the menu locally and then as a container button click. The list's scroll position is
 * held twice, as a first-row index and as a 0–1 fraction, and the wheel and the scrollbar drag
 * keep the two in step. Drawing, tooltips and hit tests each recompute the same pixel offsets, so
 * a geometry change has to be made in all of them.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.MimicryMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

public class MimicryScreen extends AbstractNightmareFrameScreen<MimicryMenu> {
   private static final int FRAME_WIDTH = 612;
   private static final int FRAME_HEIGHT = 320;
   private static final int PANEL_TOP = 44;
   private static final int PANEL_HEIGHT = 240;
   private static final int LIST_X = 18;
   private static final int LIST_W = 176;
   private static final int DETAIL_X = 210;
   private static final int DETAIL_W = 204;
   private static final int SKILLS_X = 430;
   private static final int SKILLS_W = 164;
   private static final int ROW_H = 20;
   private static final int ROW_GAP = 4;
   private static final int VISIBLE_ROWS = 9;
   private static final int SEARCH_W = 156;
   private static final int CONFIRM_W = 124;
   private static final int CONFIRM_H = 22;
   private final UiPalette palette = createPalette();
   /**
    * Top-left corner of the 612×320 frame, centred on screen in init; every panel position is an
    * offset from it.
    */
   private int frameX;
   private int frameY;
   /**
    * Scrollbar position as a fraction from 0 to 1, kept consistent with listStartIndex.
    */
   private float listScrollOffset;
   /**
    * Index in filtered of the first of the nine visible rows.
    */
   private int listStartIndex;
   private boolean draggingListScroll;
   /**
    * First visible wrapped line in the detail and skills panels; the mouse wheel only keeps these
    * above 0, and render clamps the upper end.
    */
   private int detailScrollIndex;
   private int skillsScrollIndex;
   /**
    * Working copy of the menu's skills that match nameFilter; the row index and the scroll values
    * refer to this list.
    */
   private List<ManasSkill> filtered = new ArrayList();
   @Nullable
   private ManasSkill selectedSkill;
   private EditBox searchField;
   /**
    * Kept outside init and passed back to createSearchField there, so the search text outlives a
    * re-init.
    */
   private String nameFilter = "";

   public MimicryScreen(MimicryMenu menu, Inventory playerInventory, Component title) {
      // The title argument is ignored; the ability's name from the menu is used instead.
      super(menu, playerInventory, menu.getAbility().getName());
   }

   protected void init() {
      super.init();
      this.frameX = (this.width - FRAME_WIDTH) / 2;
      this.frameY = (this.height - FRAME_HEIGHT) / 2;
      // Re-init puts every scroll back to the top but keeps selectedSkill and nameFilter.
      this.listScrollOffset = 0.0F;
      this.listStartIndex = 0;
      this.draggingListScroll = false;
      this.detailScrollIndex = 0;
      this.skillsScrollIndex = 0;
      // Runs on every edit: stores the text, jumps the list to the top and rebuilds filtered.
      this.searchField = createSearchField(this.frameX + LIST_X + 12, this.frameY + 24, SEARCH_W, this.nameFilter, (value) -> {
         this.nameFilter = value;
         this.listScrollOffset = 0.0F;
         this.listStartIndex = 0;
         this.updateFilteredSkills();
      }, this.palette);
      this.addRenderableWidget(this.searchField);
      this.updateFilteredSkills();
   }

   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      this.renderBackground(graphics, mouseX, mouseY, partialTick);
      super.render(graphics, mouseX, mouseY, partialTick);
      this.renderTooltip(graphics, mouseX, mouseY);
   }

   protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      // Animation time: 0 with no client, partialTick alone with no level, otherwise game time
      // plus partialTick, so the backdrop moves smoothly between ticks.
      float time = this.minecraft == null ? 0.0F : (this.minecraft.level == null ? partialTick : (float)this.minecraft.level.getGameTime() + partialTick);
      this.renderBackdrop(graphics, time, this.palette, this.frameX, this.frameY, FRAME_WIDTH, FRAME_HEIGHT);
      this.drawFrame(graphics, this.frameX, this.frameY, FRAME_WIDTH, FRAME_HEIGHT, this.palette);
      this.renderPanelHeader(graphics, this.frameX, this.frameY + 6, FRAME_WIDTH, this.title.getString(), Component.translatable("trnightmare.transformation.screen.mode.skill").getString(), this.palette);
      // Draws a frame 4 pixels left of and 3 pixels above the edit box, 166 by 18 pixels.
      this.drawSearchFieldFrame(graphics, this.searchField.getX() - 4, this.searchField.getY() - 3, 166, 18, this.palette);
      this.renderSearchFieldHint(graphics, this.searchField, Component.translatable("trnightmare.transformation.screen.search").getString(), 144, this.palette);
      int listPanelX = this.frameX + LIST_X;
      int panelY = this.frameY + PANEL_TOP;
      int detailPanelX = this.frameX + DETAIL_X;
      int skillsPanelX = this.frameX + SKILLS_X;
      this.drawPanel(graphics, listPanelX, panelY, LIST_W, PANEL_HEIGHT, this.palette);
      this.drawPanel(graphics, detailPanelX, panelY, DETAIL_W, PANEL_HEIGHT, this.palette);
      this.drawPanel(graphics, skillsPanelX, panelY, SKILLS_W, PANEL_HEIGHT, this.palette);
      this.renderListPanel(graphics, mouseX, mouseY, listPanelX, panelY);
      this.renderDetailPanel(graphics, mouseX, mouseY, detailPanelX, panelY);
      this.renderSkillsPanel(graphics, skillsPanelX, panelY);
   }

   private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY, int panelX, int panelY) {
      this.renderPanelHeader(graphics, panelX, panelY, LIST_W, Component.translatable("trnightmare.transformation.screen.archive_title").getString(), Integer.toString(this.filtered.size()), this.palette);
      int rowsX = panelX + 8;
      int rowsY = panelY + 24;
      int rowsW = 158;
      // Stops at the end of filtered, so a short list or a filtered list draws fewer than nine
      // rows.
      int visibleEnd = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filtered.size());

      for(int i = this.listStartIndex; i < visibleEnd; ++i) {
         // Row pitch is 24, that is ROW_H plus ROW_GAP; renderTooltip and mouseClicked use the
         // same pitch.
         int rowY = rowsY + (i - this.listStartIndex) * 24;
         ManasSkill skill = this.filtered.get(i);
         // Selection is matched by identity against the shared skill instances.
         boolean selected = skill == this.selectedSkill;
         boolean hovered = isMouseOverRect(mouseX, mouseY, rowsX, rowY, rowsW, ROW_H);
         this.drawRow(graphics, rowsX, rowY, rowsW, ROW_H, selected, hovered, this.palette);
         graphics.drawString(this.font, this.truncateToWidth(this.getSkillName(skill).getString(), rowsW - 12), rowsX + 6, rowY + 6, this.palette.textMain(), false);
      }

      // Track 4 pixels wide at the panel's right edge and 212 tall; mouseClicked tests the same
      // rectangle to start a drag.
      this.drawScrollBar(graphics, panelX + LIST_W - 7, rowsY, 212, this.filtered.size(), VISIBLE_ROWS, this.listStartIndex, this.palette);
   }

   private void renderDetailPanel(GuiGraphics graphics, int mouseX, int mouseY, int panelX, int panelY) {
      this.renderPanelHeader(graphics, panelX, panelY, DETAIL_W, Component.translatable("trnightmare.transformation.screen.selection_title").getString(), Integer.toString(this.filtered.size()), this.palette);
      if (this.selectedSkill == null) {
         this.drawWrappedPlainText(graphics, Component.translatable("trnightmare.transformation.screen.no_selection").getString(), panelX + 10, panelY + 32, 184, this.palette.textMuted());
      } else {
         ResourceLocation icon = SkillIconEffective.forSkill(this.selectedSkill);
         graphics.blit(icon, panelX + 10, panelY + 30, 0.0F, 0.0F, 52, 52, 52, 52);
         graphics.drawString(this.font, this.truncateToWidth(this.getSkillName(this.selectedSkill).getString(), 128), panelX + 74, panelY + 30, this.palette.textMain(), false);
         graphics.drawString(this.font, Component.translatable("trnightmare.transformation.screen.form_label"), panelX + 74, panelY + 44, this.palette.textMuted(), false);
         // Each requirement line is wrapped to 184 pixels, and the panel then scrolls through the
         // wrapped lines, not through the source lines.
         List<Component> requirementLines = this.menu.getRequirementLines(this.minecraft.player, this.selectedSkill);
         List<FormattedCharSequence> wrapped = new ArrayList();

         for(Component line : requirementLines) {
            wrapped.addAll(this.font.split(line, 184));
         }

         int visibleLines = 11;
         // Keeps the last page full: 15 wrapped lines with 11 visible give an upper limit of 4,
         // which also undoes over-scrolling from mouseScrolled.
         this.detailScrollIndex = Mth.clamp(this.detailScrollIndex, 0, Math.max(0, wrapped.size() - visibleLines));
         graphics.drawString(this.font, Component.translatable("trnightmare.transformation.screen.preview_label"), panelX + 10, panelY + 96, this.palette.textMuted(), false);
         int detailTextY = panelY + 112;

         // Lines are 11 pixels apart, starting 112 pixels below the panel top.
         for(int i = 0; i < visibleLines && this.detailScrollIndex + i < wrapped.size(); ++i) {
            graphics.drawString(this.font, wrapped.get(this.detailScrollIndex + i), panelX + 10, detailTextY + i * 11, this.palette.textDim(), false);
         }

         // Bottom-right corner of the detail panel, 10 pixels in from each edge; mouseClicked
         // recomputes this rectangle from frameX and frameY.
         int confirmX = panelX + DETAIL_W - CONFIRM_W - 10;
         int confirmY = panelY + PANEL_HEIGHT - CONFIRM_H - 10;
         boolean confirmHovered = isMouseOverRect(mouseX, mouseY, confirmX, confirmY, CONFIRM_W, CONFIRM_H);
         this.drawButton(graphics, confirmX, confirmY, CONFIRM_W, CONFIRM_H, true, confirmHovered, Component.translatable("trnightmare.transformation.screen.confirm").getString(), this.palette);
      }

   }

   private void renderSkillsPanel(GuiGraphics graphics, int panelX, int panelY) {
      this.renderPanelHeader(graphics, panelX, panelY, SKILLS_W, Component.translatable("trnightmare.transformation.screen.skills_title").getString(), Component.translatable("trnightmare.transformation.screen.skills_subtitle").getString(), this.palette);
      // Needs a selected skill and a live player, since the gainable lines are computed for that
      // player.
      if (this.selectedSkill != null && this.minecraft != null && this.minecraft.player != null) {
         List<Component> gainable = this.menu.getGainableSkillLines(this.minecraft.player, this.selectedSkill);
         List<FormattedCharSequence> wrapped = new ArrayList();

         for(Component line : gainable) {
            wrapped.addAll(this.font.split(line, 144));
         }

         int visibleLines = 16;
         // Same clamp as the detail panel, with 16 visible lines.
         this.skillsScrollIndex = Mth.clamp(this.skillsScrollIndex, 0, Math.max(0, wrapped.size() - visibleLines));
         int textY = panelY + 30;

         for(int i = 0; i < visibleLines && this.skillsScrollIndex + i < wrapped.size(); ++i) {
            graphics.drawString(this.font, wrapped.get(this.skillsScrollIndex + i), panelX + 10, textY + i * 11, this.palette.textDim(), false);
         }
      } else {
         this.drawWrappedPlainText(graphics, Component.translatable("trnightmare.transformation.screen.skills.none").getString(), panelX + 10, panelY + 32, 144, this.palette.textMuted());
      }

   }

   /**
    * Shows the full name of the hovered row, because render truncates names to the row width.
    */
   protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
      super.renderTooltip(graphics, mouseX, mouseY);
      int listPanelX = this.frameX + LIST_X;
      int rowsX = listPanelX + 8;
      int rowsY = this.frameY + PANEL_TOP + 24;
      int rowsW = 158;
      int visibleEnd = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filtered.size());

      for(int i = this.listStartIndex; i < visibleEnd; ++i) {
         int rowY = rowsY + (i - this.listStartIndex) * 24;
         if (isMouseOverRect(mouseX, mouseY, rowsX, rowY, rowsW, ROW_H)) {
            graphics.renderTooltip(this.font, this.getSkillName(this.filtered.get(i)), mouseX, mouseY);
            break;
         }
      }

   }

   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      // Any click outside the search field removes its focus before the click is handled.
      if (!this.searchField.isHovered()) {
         this.searchField.setFocused(false);
      }

      int listPanelX = this.frameX + LIST_X;
      int rowsX = listPanelX + 8;
      int rowsY = this.frameY + PANEL_TOP + 24;
      int rowsW = 158;
      int visibleEnd = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filtered.size());

      for(int i = this.listStartIndex; i < visibleEnd; ++i) {
         int rowY = rowsY + (i - this.listStartIndex) * 24;
         if (isMouseOverRect(mouseX, mouseY, rowsX, rowY, rowsW, ROW_H)) {
            this.clickSound();
            this.selectedSkill = this.filtered.get(i);
            // A new selection starts both text panels from their first line.
            this.detailScrollIndex = 0;
            this.skillsScrollIndex = 0;
            return true;
         }
      }

      // Pressing on the scrollbar only starts the drag; the position changes in mouseDragged.
      if (isMouseOverRect(mouseX, mouseY, listPanelX + LIST_W - 7, this.frameY + PANEL_TOP + 24, 4, 212)) {
         this.draggingListScroll = true;
         return true;
      } else {
         int confirmX = this.frameX + DETAIL_X + DETAIL_W - CONFIRM_W - 10;
         int confirmY = this.frameY + PANEL_TOP + PANEL_HEIGHT - CONFIRM_H - 10;
         if (this.selectedSkill != null && isMouseOverRect(mouseX, mouseY, confirmX, confirmY, CONFIRM_W, CONFIRM_H)) {
            // The id is the index in the menu's complete list, not in filtered, so the search does
            // not change which id is sent.
            int id = this.menu.getSkills().indexOf(this.selectedSkill);
            if (id >= 0 && id < this.menu.getSkills().size()) {
               // The menu handles the click locally first; the same id goes to the server only if
               // that returns true. With no game mode the method returns false after the local
               // call has already run.
               if (this.menu.clickMenuButton(this.minecraft.player, id)) {
                  if (this.minecraft.gameMode == null) {
                     return false;
                  }

                  Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                  this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
                  return true;
               }
            } else {
               // The selected skill is not in the menu's list, so nothing is sent.
               return false;
            }
         }

         // A click that reached here without being handled, including a confirm that the menu
         // rejected, falls back to the default handling.
         return super.mouseClicked(mouseX, mouseY, button);
      }
   }

   public boolean mouseReleased(double mouseX, double mouseY, int button) {
      // Any release ends a scrollbar drag, whatever the button or position.
      this.draggingListScroll = false;
      return super.mouseReleased(mouseX, mouseY, button);
   }

   public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
      if (this.draggingListScroll) {
         this.updateScrollFromMouse(mouseY);
         return true;
      } else {
         return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
      }
   }

   /**
    * Regions are tried in order: the skills text area, then the detail text area, then the whole
    * list panel. Scrolling up (positive deltaY) lowers the index by one per notch.
    */
   public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
      if (isMouseOverRect(mouseX, mouseY, this.frameX + SKILLS_X + 8, this.frameY + PANEL_TOP + 24, 148, 212)) {
         this.skillsScrollIndex = Math.max(0, this.skillsScrollIndex - (int)Math.signum(deltaY));
         return true;
      } else if (isMouseOverRect(mouseX, mouseY, this.frameX + DETAIL_X + 8, this.frameY + PANEL_TOP + 108, 188, 104)) {
         this.detailScrollIndex = Math.max(0, this.detailScrollIndex - (int)Math.signum(deltaY));
         return true;
      } else if (isMouseOverRect(mouseX, mouseY, this.frameX + LIST_X, this.frameY + PANEL_TOP, LIST_W, PANEL_HEIGHT)) {
         this.scrollListBy(deltaY);
         return true;
      } else {
         return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
      }
   }

   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      // The search field gets each key first. While it is focused and visible, every other key
      // except code 256 is consumed here, so typing reaches no other handler.
      if (this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
         return true;
      } else if (this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256) {
         return true;
      } else {
         // The offhand-swap key is consumed here instead of being passed on to the default
         // handling.
         return this.minecraft != null && this.minecraft.options.keySwapOffhand.matches(keyCode, scanCode) || super.keyPressed(keyCode, scanCode, modifiers);
      }
   }

   private void updateFilteredSkills() {
      // A blank filter shows every skill. Otherwise the match is a case-insensitive substring test
      // on the displayed name, with both sides lower-cased under Locale.ROOT.
      if (this.nameFilter != null && !this.nameFilter.isBlank()) {
         String lowered = this.nameFilter.toLowerCase(Locale.ROOT);
         this.filtered = (List)this.menu.getSkills().stream().filter((skill) -> this.getSkillName(skill).getString().toLowerCase(Locale.ROOT).contains(lowered)).collect(Collectors.toCollection(ArrayList::new));
      } else {
         this.filtered = new ArrayList(this.menu.getSkills());
      }

   }

   private void scrollListBy(double deltaY) {
      // With 20 skills, maxStart is 11; each notch moves the start by one row, and the fraction
      // becomes start / 11.
      int maxStart = Math.max(0, this.filtered.size() - VISIBLE_ROWS);
      if (maxStart <= 0) {
         this.listStartIndex = 0;
         this.listScrollOffset = 0.0F;
      } else {
         this.listStartIndex = Mth.clamp(this.listStartIndex - (int)Math.signum(deltaY), 0, maxStart);
         this.listScrollOffset = (float)this.listStartIndex / (float)maxStart;
      }
   }

   private void updateScrollFromMouse(double mouseY) {
      int top = this.frameY + PANEL_TOP + 24;
      int height = 212;
      // The thumb size is proportional to the visible share of the list, with a minimum of 18: 30
      // skills give round(9 / 30 × 212) = 64.
      int thumbHeight = Math.max(18, Math.round((float)VISIBLE_ROWS / (float)Math.max(VISIBLE_ROWS, this.filtered.size()) * (float)height));
      // Centres the thumb on the cursor and divides by the free track (212 − 64 = 148). When the
      // thumb fills the track, Math.max keeps the divisor at 1.
      float raw = (float)((mouseY - ((double)top + (double)thumbHeight / (double)2.0F)) / (double)Math.max(1, height - thumbHeight));
      this.listScrollOffset = Mth.clamp(raw, 0.0F, 1.0F);
      int maxStart = Math.max(0, this.filtered.size() - VISIBLE_ROWS);
      // Converts the fraction back to a row: with 20 skills, a fraction of 0.5 gives round(5.5) =
      // 6.
      this.listStartIndex = Math.round(this.listScrollOffset * (float)maxStart);
   }

   private MutableComponent getSkillName(@Nullable ManasSkill skill) {
      // A null skill or a skill with no name falls back to the translated empty-skill text.
      // TensuraSkill names use their coloured form.
      if (skill != null && skill.getName() != null) {
         return skill instanceof TensuraSkill tensuraSkill ? tensuraSkill.getColoredName() : skill.getName();
      } else {
         return Component.translatable("tensura.skill.empty");
      }
   }

   private void drawWrappedPlainText(GuiGraphics graphics, String text, int x, int y, int width, int color) {
      List<String> lines = this.wrapPlainText(text, width);

      for(int i = 0; i < lines.size(); ++i) {
         graphics.drawString(this.font, lines.get(i), x, y + i * 11, color, false);
      }

   }

   private static UiPalette createPalette() {
      return new UiPalette(-16316406, -6643546, -11117469, -8749178, -920588, -4801342, -7301218, -4208948, -5739926, -3091498);
   }
}
