/*
 * Lets the player browse entity profiles from the menu, narrow them with a case-insensitive name
 * search, and inspect one at a time. Clicking a row only changes the client-side selectedProfile.
 * renderBg then draws the list, the scrollbar, a 32-pixel icon for the selection (the player's
 * face or a fixed icon) and a scrollable details panel. The details come from buildDetails, which
 * reveals more fields the higher the profile's level on a 0 to 10 scale. filtered is the list that
 * rendering, clicks and the scrollbar size all read, and updateFiltered rebuilds it and clears a
 * selection that no longer matches.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.PursuitOfTruthMenu;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public class PursuitOfTruthScreen extends AbstractContainerScreen<PursuitOfTruthMenu> implements IScrollBar {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/skill_creation/skill_creation.png");
    private static final ResourceLocation ABILITY_BAR =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");
    private static final ResourceLocation INVESTIGATOR_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/investigator.png");

    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    /**
     * The first line shown in the details panel. Scrolling can push it past the end, and
     * renderDetails pulls it back into range.
     */
    private int textStartIndex;
    private EditBox searchField;
    /**
     * Kept across init calls, so the search text and the filtering survive a resize.
     */
    private String nameFilter = "";
    /**
     * updateFiltered replaces this as a whole with an unmodifiable Stream.toList result, and it is
     * never changed in place.
     */
    private List<PursuitOfTruthMenu.EntityProfile> filtered = new ArrayList<>();
    private PursuitOfTruthMenu.EntityProfile selectedProfile = null;
    /**
     * Holds one skin lookup per player UUID for the screen's lifetime, so the skin manager is
     * asked once per player even though the face is redrawn every frame.
     */
    private final Map<UUID, CompletableFuture<PlayerSkin>> skinCache = new HashMap<>();

    public PursuitOfTruthScreen(PursuitOfTruthMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        this.scrollOffset = 0f;
        this.listStartIndex = 0;

        this.searchField = new EditBox(this.font, this.leftPos + 19, this.topPos + 27, 79, 9, Component.empty());
        this.searchField.setBordered(false);
        // Every edit restarts the list at the top before re-filtering, so listStartIndex never
        // points past a shorter result.
        this.searchField.setResponder(value -> {
            this.nameFilter = value;
            this.setScrollOffset(0f);
            this.setListStartIndex(0);
            updateFiltered();
        });
        this.addRenderableWidget(this.searchField);
        this.searchField.setValue(this.nameFilter);

        // initial population + selection
        updateFiltered();
        // An earlier selection that survived filtering is kept; otherwise the first match is
        // shown.
        if (!this.filtered.isEmpty() && this.selectedProfile == null) {
            this.selectedProfile = this.filtered.get(0);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Drawn at x 56 in panel coordinates, centred over the list column.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 56, this.titleLabelY, 0xFFFFFF, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        renderEntries(graphics, mouseX, mouseY);
        renderScrollBar(graphics, mouseX, mouseY);
        renderEntityIcon(graphics);
        renderDetails(graphics, mouseX, mouseY);
    }

    private void renderEntries(GuiGraphics graphics, int mouseX, int mouseY) {
        // With 4 matches and listStartIndex 0 this gives 4, so only four of the seven slots are
        // filled.
        int end = Math.min(this.listStartIndex + getScrollBarRenderCount(), this.filtered.size());
        for (int i = this.listStartIndex; i < end; i++) {
            int x = this.leftPos + 6;
            int y = this.topPos + 43 + (i - this.listStartIndex) * 13;
            boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13;
            // Hovered rows use the lower half of the 89 by 26 button texture.
            graphics.blit(ABILITY_BAR, x, y, 0f, hovered ? 13f : 0f, 89, 13, 89, 26);

            PursuitOfTruthMenu.EntityProfile p = this.filtered.get(i);
            int progress = p.level();
            String label = p.name() + " (" + progress + "/10)";
            // A profile at level 10 is labelled in gold, for example "Name (10/10)", while lower
            // levels stay white.
            int color = progress >= 10 ? 0xFFD700 : 0xFFFFFF;
            MutableComponent text = Component.literal(label).withColor(color);
            RenderHelper.drawShortenedTextWithTooltip(graphics, this.font, text, text, x, y, 3, 3, 88, 13, mouseX, mouseY, color, true, this);
        }
    }

    private void renderEntityIcon(GuiGraphics graphics) {
        if (this.selectedProfile == null) return;
        int iconX = this.leftPos + 156;
        int iconY = this.topPos + 6;

        if (this.selectedProfile.isPlayer()) {
            GameProfile profile = new GameProfile(this.selectedProfile.uuid(), this.selectedProfile.name());
            var connection = minecraft != null ? minecraft.getConnection() : null;
            // A player in the current connection's player list supplies its skin directly. The
            // cache is only used for players who are not listed.
            PlayerInfo playerInfo = connection != null ? connection.getPlayerInfo(this.selectedProfile.uuid()) : null;
            // getNow returns the default skin until the load finishes, so the first frames can
            // show a default face that changes once the future completes.
            PlayerSkin skin = playerInfo != null ? playerInfo.getSkin()
                    : this.skinCache.computeIfAbsent(this.selectedProfile.uuid(),
                    k -> minecraft != null ? minecraft.getSkinManager().getOrLoad(profile)
                            : CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile))
            ).getNow(DefaultPlayerSkin.get(profile));
            PlayerFaceRenderer.draw(graphics, skin, iconX, iconY, 32);
        } else {
            // All non-players share the same 32 by 32 icon.
            graphics.blit(INVESTIGATOR_ICON, iconX, iconY, 0.0F, 0.0F, 32, 32, 32, 32);
        }
    }

    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.selectedProfile == null) return;
        MutableComponent detail = buildDetails(this.selectedProfile);
        List<FormattedCharSequence> lines = this.font.split(detail, 94);
        // Clamps the index to the range 0 to lines − 7. With 20 lines and a stored index of 18,
        // start becomes 13 and end becomes 20. Writing the value back keeps further scrolling from
        // building up past the end.
        int start = (int) Math.clamp(this.textStartIndex, 0L, Math.max(0, lines.size() - 7));
        int end = Math.min(start + 7, lines.size());
        this.textStartIndex = start;

        // The same 94 by 66 rectangle as the text area, and the one mouseScrolled uses to decide
        // where the wheel goes.
        boolean hovered = RenderHelper.mouseOver(mouseX, mouseY, this.leftPos + 125, this.leftPos + 219, this.topPos + 43, this.topPos + 109);
        RenderHelper.drawScrollableTextInAreaSetHighlight(graphics, this.font, lines, this.leftPos + 125, this.topPos + 43, 94, 66, 0, start, end, hovered, 0x858585, 0x0D2B42);
    }

    private MutableComponent buildDetails(PursuitOfTruthMenu.EntityProfile p) {
        String hidden = "???";
        int lv = p.level();
        // The level itself is always printed, even while the name is still hidden.
        MutableComponent detail = Component.literal(lv >= 1 ? p.name() : hidden).withStyle(ChatFormatting.YELLOW);
        detail.append(Component.literal(" [" + lv + "/10]").withStyle(ChatFormatting.GRAY));
        detail.append("\n");

        // Each field has its own level gate: the name from 1, max MP and AP from 2, race from 3
        // and faith from 4. The skill sections follow from 5 up to battlewills at 10. An empty
        // race still shows as hidden at level 3 or above.
        detail.append(Component.translatable("trnightmare.pot.race").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(": "))
                .append(Component.literal(lv >= 3 && !p.race().isEmpty() ? p.race() : hidden))
                .append("\n");

        String faithDisplay;
        if (lv >= 4) {
            // At level 4 and above, an empty faith name reads "-"; otherwise the name is shown
            // with its role in parentheses.
            faithDisplay = p.faithName().isEmpty() ? "-" : p.faithName() + " (" + p.faithRole() + ")";
        } else {
            faithDisplay = hidden;
        }
        detail.append(Component.translatable("trnightmare.pot.faith").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(": "))
                .append(Component.literal(faithDisplay))
                .append("\n");

        detail.append(Component.translatable("trnightmare.pot.max_mp").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(": "))
                .append(Component.literal(lv >= 2 ? formatLargeNumber(p.maxMp()) : hidden))
                .append("\n");

        detail.append(Component.translatable("trnightmare.pot.max_ap").withStyle(ChatFormatting.RED))
                .append(Component.literal(": "))
                .append(Component.literal(lv >= 2 ? formatLargeNumber(p.maxAp()) : hidden))
                .append("\n");

        appendSkillSection(detail, "trnightmare.pot.ultimate_skills", p.ultimates(), lv >= 5, ChatFormatting.DARK_RED);
        appendSkillSection(detail, "trnightmare.pot.unique_skills", p.uniques(), lv >= 6, ChatFormatting.BLUE);
        appendSkillSection(detail, "trnightmare.pot.extra_skills", p.extras(), lv >= 7, ChatFormatting.GREEN);
        appendSkillSection(detail, "trnightmare.pot.intrinsic_skills", p.intrinsics(), lv >= 7, ChatFormatting.DARK_AQUA);
        appendSkillSection(detail, "trnightmare.pot.common_skills", p.commons(), lv >= 8, ChatFormatting.WHITE);
        appendSkillSection(detail, "trnightmare.pot.resistance_skills", p.resistances(), lv >= 8, ChatFormatting.GOLD);
        appendSkillSection(detail, "trnightmare.pot.magics", p.magics(), lv >= 9, ChatFormatting.LIGHT_PURPLE);
        appendSkillSection(detail, "trnightmare.pot.battlewills", p.battlewills(), lv >= 10, ChatFormatting.DARK_RED);

        return detail;
    }

    /**
     * Each section always prints its bold header. Below it comes "???" while hidden, "-" when
     * revealed but empty, or one bullet per skill in the section colour.
     */
    private void appendSkillSection(MutableComponent base, String titleKey, List<String> skills, boolean revealed, ChatFormatting color) {
        base.append(Component.translatable(titleKey).withStyle(color, ChatFormatting.BOLD)).append("\n");
        if (!revealed) {
            base.append(Component.literal("  ???\n").withStyle(ChatFormatting.DARK_GRAY));
        } else if (skills.isEmpty()) {
            base.append(Component.literal("  -\n").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            for (String name : skills) {
                base.append(Component.literal("  • " + name + "\n").withStyle(color));
            }
        }
    }

    /**
     * For example, 1_500 gives "1.5K" and 2_345_678 gives "2.35M". Anything below 1000, negatives
     * included, is printed as is.
     */
    private static String formatLargeNumber(long value) {
        if (value >= 1_000_000_000L) return String.format("%.2fB", value / 1_000_000_000.0);
        if (value >= 1_000_000L) return String.format("%.2fM", value / 1_000_000.0);
        if (value >= 1_000L) return String.format("%.1fK", value / 1_000.0);
        return String.valueOf(value);
    }

    /**
     * Does not call super, so the only tooltip this method adds is the selection's name over the
     * 32-pixel icon area, hidden below level 1.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.selectedProfile == null) return;
        if (mouseX >= this.leftPos + 156 && mouseX < this.leftPos + 188 && mouseY >= this.topPos + 6 && mouseY < this.topPos + 38) {
            int lv = this.selectedProfile.level();
            String name = lv >= 1 ? this.selectedProfile.name() : "???";
            this.setTooltipForNextRenderPass(Component.literal(name));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.clickedScrollBar(mouseX, mouseY)) return true;
        // Clicking anywhere outside the search box takes focus away from it, so keys go back to
        // the screen.
        if (!this.searchField.isHovered()) this.searchField.setFocused(false);

        int end = Math.min(this.listStartIndex + getScrollBarRenderCount(), this.filtered.size());
        for (int i = this.listStartIndex; i < end; i++) {
            int x = this.leftPos + 6;
            int y = this.topPos + 43 + (i - this.listStartIndex) * 13;
            if (mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13) {
                // The selection stays local to this screen, and nothing is sent to the menu or
                // server. Resetting textStartIndex shows the new details from their first line.
                this.selectedProfile = this.filtered.get(i);
                this.textStartIndex = 0;
                playClick();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (RenderHelper.mouseOver(mouseX, mouseY, this.leftPos + 125, this.leftPos + 219, this.topPos + 43, this.topPos + 109)) {
            // Wheel up (positive deltaY) moves the text towards its start. The lower bound is
            // enforced here and the upper one by renderDetails.
            this.textStartIndex = Math.max(this.textStartIndex + (int) -deltaY, 0);
        } else {
            this.scrolledScrollBar(deltaY);
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search box gets every key first.
        if (this.searchField.keyPressed(keyCode, scanCode, modifiers)) return true;
        // While the box has focus, every other key except Escape is swallowed, so typed letters
        // are not handled as screen shortcuts.
        if (this.searchField.isFocused() && this.searchField.isVisible() && keyCode != GLFW.GLFW_KEY_ESCAPE) return true;
        // The swap-offhand key is reported as handled without being passed to super.
        return (this.minecraft != null && this.minecraft.options.keySwapOffhand.matches(keyCode, scanCode)) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void updateFiltered() {
        // Both sides are lower-cased with Locale.ROOT, so matching ignores case and the user's
        // locale; "ab" matches "Crab". A blank filter, including one of only spaces, keeps every
        // profile.
        String filter = this.nameFilter == null ? "" : this.nameFilter.toLowerCase(Locale.ROOT);
        this.filtered = this.menu.getProfiles().stream()
                .filter(p -> filter.isBlank() || p.name().toLowerCase(Locale.ROOT).contains(filter))
                .toList();
        // Membership is checked with equals, so a profile that appears in the new list as an equal
        // value keeps the selection.
        if (this.selectedProfile != null && !this.filtered.contains(this.selectedProfile)) {
            this.selectedProfile = null;
        }
        // Runs after filtered is replaced, so the scrollbar helper sees the new size from
        // getScrollBarListSize.
        this.scrolledScrollBar(0);
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * IScrollBar accessors backed by this screen's own scroll fields.
     */
    @Override
    public float getScrollOffset() { return this.scrollOffset; }
    @Override
    public void setScrollOffset(float scrollOffset) { this.scrollOffset = scrollOffset; }
    @Override
    public boolean isScrolling() { return this.scrolling; }
    @Override
    public void setScrolling(boolean scrolling) { this.scrolling = scrolling; }
    @Override
    public int getListStartIndex() { return this.listStartIndex; }
    @Override
    public void setListStartIndex(int listStartIndex) { this.listStartIndex = listStartIndex; }
    @Override
    public int getScrollBarX() { return this.leftPos + 98; }
    @Override
    public int getScrollBarY() { return this.topPos + 43; }
    /**
     * Seven visible rows of 13 pixels each: 7 × 13 = 91.
     */
    @Override
    public int getScrollBarTotalSpace() { return 91; }
    /**
     * Counts the filtered list, not every profile in the menu.
     */
    @Override
    public int getScrollBarListSize() { return this.filtered.size(); }
    @Override
    public int getScrollBarRenderCount() { return 7; }
}
