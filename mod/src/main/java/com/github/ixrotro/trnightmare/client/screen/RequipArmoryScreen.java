package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForm;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipStorage;
import com.github.ixrotro.trnightmare.menu.RequipArmoryMenu;
import com.github.ixrotro.trnightmare.network.play2server.RequipArmoryRenamePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Re-quip Armory UI: loadout tabs with an inline rename field, a preview of the player
 * wearing the selected loadout, six loadout slots wired to the preview, and Equip / Store /
 * Form buttons that go through {@link RequipArmoryMenu#clickMenuButton}.
 *
 * <p>Visuals use an {@link AbstractNightmareFrameScreen.UiPalette} drawn via a
 * {@link NightmareFrameKit}.
 */
public class RequipArmoryScreen extends AbstractContainerScreen<RequipArmoryMenu> {
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
        0xFF161A26,
        0xFFE6C36F,
        0xFF7FA3D6,
        0xFF4D6A92,
        0xFFF4EEDF,
        0xFFCBC4B2,
        0xFF8F8A7E,
        0xFF9BE39B,
        0xFFFF8F8F,
        0xFFFFD27A
    );

    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
        EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static final int W = 232, H = 258;
    private static final int TAB_X = 10, TAB_Y = 20, TAB_W = 32, TAB_H = 15, TAB_GAP = 2;
    private static final int RENAME_X = 180, RENAME_W = 42;
    // Center doll panel flanked by six loadout slots.
    private static final int DOLL_X = 64, DOLL_Y = 44, DOLL_W = 104, DOLL_H = 96;
    private static final int MODEL_CX = DOLL_X + DOLL_W / 2; // horizontal center of the model
    private static final int MODEL_FEET = DOLL_Y + 92;        // player feet near the panel bottom
    private static final float MODEL_SCALE = 40.0F;
    private static final int BUTTON_Y = DOLL_Y + DOLL_H + 6;        // 146
    private static final int BUTTON_H = 16, BUTTON_W = 66, EQUIP_X = 10, STORE_X = 78, FORM_X = 146, FORM_W = 76;
    /** Connector knee X for the left column, just left of the doll panel. */
    private static final int LEFT_KNEE = DOLL_X - 14;

    private NightmareFrameKit kit;
    private EditBox nameBox;
    private boolean editing;
    private int editingLoadout;

    public RequipArmoryScreen(RequipArmoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
    }

    @Override
    protected void init() {
        super.init();
        this.kit = new NightmareFrameKit(this.font);

        // The field is inset 5 px and 4 px into the frame drawn while editing. The frame is
        // RENAME_X - TAB_X - 4 = 166 px wide, and the field is 156 px.
        this.nameBox = new EditBox(this.font, this.leftPos + TAB_X + 5, this.topPos + TAB_Y + 4, RENAME_X - TAB_X - 14, 9,
            Component.translatable("trnightmare.requip.armory.name_hint"));
        this.nameBox.setMaxLength(24);
        this.nameBox.setBordered(false);
        this.nameBox.setTextColor(PALETTE.textMain());
        this.nameBox.setHint(Component.translatable("trnightmare.requip.armory.name_hint"));
        // The field stays hidden until a rename starts. init also runs again on resize, which
        // cancels any rename in progress.
        this.nameBox.setVisible(false);
        this.editing = false;
        this.addRenderableWidget(this.nameBox);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        super.renderTooltip(guiGraphics, mouseX, mouseY);
        // Empty loadout slots name the equipment slot they hold.
        if (this.menu.getCarried().isEmpty() && this.hoveredSlot != null && !this.hoveredSlot.hasItem()
            && this.hoveredSlot.index < 6) {
            guiGraphics.renderTooltip(this.font, slotLabel(RequipStorage.slot(this.hoveredSlot.index)), mouseX, mouseY);
        }
        // The Form button names the paired form; always show it (Form: None when unpaired).
        if (over(mouseX, mouseY, FORM_X, BUTTON_Y, FORM_W, BUTTON_H)) {
            guiGraphics.renderTooltip(this.font, formLabel(), mouseX, mouseY);
        }
        // Locked tabs show a "not unlocked yet" hint.
        for (int i = this.menu.unlocked(); i < 5 && !this.editing; i++) {
            if (over(mouseX, mouseY, TAB_X + i * (TAB_W + TAB_GAP), TAB_Y, TAB_W, TAB_H)) {
                guiGraphics.renderTooltip(this.font, Component.translatable("trnightmare.requip.armory.tab_locked"), mouseX, mouseY);
            }
        }
    }

    /** "Form: <name>" or "Form: None" when nothing is paired. */
    private Component formLabel() {
        RequipForm form = this.menu.pairedForm();
        return Component.translatable("trnightmare.requip.armory.form",
            form != null ? form.title() : Component.translatable("trnightmare.requip.armory.form_none"));
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Animation time for the backdrop falls back to just the partial tick when there is no
        // player.
        float time = (this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount : 0) + partialTick;
        this.kit.renderBackdrop(guiGraphics, this.width, this.height, time, PALETTE,
            this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        this.kit.drawFrame(guiGraphics, x, y, W, H, PALETTE);
        guiGraphics.drawString(this.font, this.title, x + 10, y + 9, PALETTE.textMain(), false);

        // --- Loadout tabs ---
        this.renderTabs(guiGraphics, mouseX, mouseY);

        // --- Gear panel: selected loadout name and the player preview ---
        this.kit.drawPanel(guiGraphics, x + DOLL_X, y + DOLL_Y, DOLL_W, DOLL_H, PALETTE);
        guiGraphics.drawCenteredString(this.font, this.kit.truncateToWidth(
                this.tabLabel(this.menu.selected()), DOLL_W - 16),
            x + DOLL_X + DOLL_W / 2, y + DOLL_Y + 7, PALETTE.textMain());
        this.renderModel(guiGraphics);

        // --- Loadout boxes with a small label below each ---
        for (int i = 0; i < 6; i++) {
            // Menu slots 0 to 5 are the loadout slots, in RequipStorage.slot order.
            Slot slot = this.menu.slots.get(i);
            boolean hovered = this.isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
            this.loadoutBox(guiGraphics, slot, hovered);
            this.small(guiGraphics, slotLabel(RequipStorage.slot(i)).getString(),
                x + slot.x + 8, y + slot.y + 19, hovered ? PALETTE.textMain() : PALETTE.textMuted());
        }

        // --- Buttons: Equip / Store and the paired Form badge, beneath the doll ---
        boolean equip = !this.menu.loadoutEmpty();
        boolean store = this.wearingAnything();
        this.kit.drawButton(guiGraphics, x + EQUIP_X, y + BUTTON_Y, BUTTON_W, BUTTON_H, equip,
            over(mouseX, mouseY, EQUIP_X, BUTTON_Y, BUTTON_W, BUTTON_H),
            Component.translatable("trnightmare.requip.armory.equip").getString(), PALETTE);
        this.kit.drawButton(guiGraphics, x + STORE_X, y + BUTTON_Y, BUTTON_W, BUTTON_H, store,
            over(mouseX, mouseY, STORE_X, BUTTON_Y, BUTTON_W, BUTTON_H),
            Component.translatable("trnightmare.requip.armory.store").getString(), PALETTE);
        // Paired-form badge: always enabled; names the paired form, or "None" with nothing paired.
        this.kit.drawButton(guiGraphics, x + FORM_X, y + BUTTON_Y, FORM_W, BUTTON_H, true,
            over(mouseX, mouseY, FORM_X, BUTTON_Y, FORM_W, BUTTON_H),
            this.kit.truncateToWidth(this.formLabel().getString(), FORM_W - 8), PALETTE);

        // --- Player inventory: "Inventory" title and a box behind each slot ---
        guiGraphics.drawString(this.font, Component.translatable("trnightmare.requip.armory.inventory"),
            x + 36, y + 178 - 11, PALETTE.textMuted(), false);
        // Slots 6 to 41 are the 36 player inventory slots that follow the six loadout slots.
        for (int i = 6; i < 42; i++) {
            Slot slot = this.menu.slots.get(i);
            this.plainBox(guiGraphics, x + slot.x - 1, y + slot.y - 1);
        }
    }

    /** Per-box connector tracks from each loadout slot to the doll. */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // renderLabels draws relative to the panel's top-left corner, which is why slot
        // coordinates are used here without leftPos or topPos.
        for (int i = 0; i < 6; i++) {
            Slot slot = this.menu.slots.get(i);
            boolean hovered = this.isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
            int color = hovered ? PALETTE.textMain()
                : slot.hasItem() ? PALETTE.edgeColor()
                : NightmareFrameKit.withFixedAlpha(PALETTE.accentColor(), 176);
            this.connector(guiGraphics, RequipStorage.slot(i), slot, color);
        }
    }

    /** The 32x15 loadout tabs (or the rename field while editing) plus the rename/save button. */
    private void renderTabs(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int tabY = this.topPos + TAB_Y;
        if (this.editing) {
            this.kit.drawSearchFieldFrame(guiGraphics, this.leftPos + TAB_X, tabY,
                RENAME_X - TAB_X - 4, TAB_H, PALETTE);
        } else {
            for (int i = 0; i < 5; i++) {
                int tx = TAB_X + i * (TAB_W + TAB_GAP);
                boolean selected = this.menu.selected() == i;
                boolean open = i < this.menu.unlocked();
                boolean hovered = open && over(mouseX, mouseY, tx, TAB_Y, TAB_W, TAB_H);
                this.kit.drawRow(guiGraphics, this.leftPos + tx, tabY, TAB_W, TAB_H, selected, hovered, PALETTE);
                // Locked tabs show "-" instead of a name.
                String label = open ? this.kit.truncateToWidth(this.tabShort(i), TAB_W - 6) : "-";
                guiGraphics.drawCenteredString(this.font, label, this.leftPos + tx + TAB_W / 2 + 1, tabY + 4,
                    selected ? PALETTE.textMain() : open ? PALETTE.textMuted()
                        : NightmareFrameKit.withFixedAlpha(PALETTE.textMuted(), 96));
            }
        }
        String label = Component.translatable(this.editing ? "trnightmare.requip.armory.save" : "trnightmare.requip.armory.rename").getString();
        this.kit.drawButton(guiGraphics, this.leftPos + RENAME_X, tabY, RENAME_W, TAB_H, true,
            over(mouseX, mouseY, RENAME_X, TAB_Y, RENAME_W, TAB_H), label, PALETTE);
    }

    // --- Player model rendering -------------------------------------------------------------

    /**
     * Renders the player wearing the selected loadout, facing the screen. The player's real
     * equipment and rotations are swapped out for the render and restored afterwards.
     */
    private void renderModel(GuiGraphics guiGraphics) {
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (player == null) {
            return;
        }
        Inventory inv = player.getInventory();
        int held = inv.selected;
        // Only a hotbar index can be written back through inv.items. Otherwise the main hand is
        // left as it is, and oldMain is never restored.
        boolean hotbar = Inventory.isHotbarSlot(held);
        ItemStack oldMain = hotbar ? inv.items.get(held) : ItemStack.EMPTY;
        ItemStack oldOffhand = inv.offhand.get(0);
        ItemStack[] oldArmor = new ItemStack[inv.armor.size()];
        for (int i = 0; i < oldArmor.length; i++) {
            oldArmor[i] = inv.armor.get(i);
        }
        // Save every rotation channel that gets pinned for the render.
        float bodyRot = player.yBodyRot, bodyRotO = player.yBodyRotO;
        float yRot = player.getYRot(), yRotO = player.yRotO;
        float xRot = player.getXRot(), xRotO = player.xRotO;
        float headRot = player.yHeadRot, headRotO = player.yHeadRotO;
        // Upright model with a slight camera tilt.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf tilt = new Quaternionf().rotateX(0.05F);
        pose.mul(tilt);
        int pl = this.leftPos + DOLL_X, pt = this.topPos + DOLL_Y;
        guiGraphics.enableScissor(pl + 3, pt + 16, pl + DOLL_W - 3, pt + DOLL_H - 3);
        // The try/finally restores the real inventory and rotations even if the render throws, so
        // the live player is never left wearing the preview loadout. The scissor clips the model
        // to the panel interior below the loadout name drawn at the top.
        try {
            // Dress the player in the selected loadout.
            if (hotbar) {
                inv.items.set(held, this.menu.loadoutItem(EquipmentSlot.MAINHAND));
            }
            inv.offhand.set(0, this.menu.loadoutItem(EquipmentSlot.OFFHAND));
            for (EquipmentSlot slot : ARMOR) {
                // The armor index is checked against the list size, so a shorter armor list skips
                // the slot instead of throwing.
                if (slot.getIndex() < inv.armor.size()) {
                    inv.armor.set(slot.getIndex(), this.menu.loadoutItem(slot));
                }
            }
            // A yaw of 180 faces the model toward the screen. The previous-tick (O) fields are
            // pinned too, so interpolation with the partial tick does not blend toward the real
            // rotation.
            player.yBodyRot = 180.0F;
            player.yBodyRotO = 180.0F;
            player.setYRot(180.0F);
            player.yRotO = 180.0F;
            player.setXRot(0.0F);
            player.xRotO = 0.0F;
            player.yHeadRot = 180.0F;
            player.yHeadRotO = 180.0F;
            // Divide out the entity's own scale so the model always draws at the same size.
            float scale = MODEL_SCALE / Math.max(0.25F, player.getScale());
            InventoryScreen.renderEntityInInventory(
                guiGraphics, this.leftPos + MODEL_CX, this.topPos + MODEL_FEET, scale,
                new Vector3f(0.0F, 0.0F, 0.0F), pose, tilt, player
            );
        } finally {
            // The scissor is disabled first so the clip does not leak into later drawing, even on
            // failure.
            guiGraphics.disableScissor();
            // Restore the player's real equipment and rotations.
            if (hotbar) {
                inv.items.set(held, oldMain);
            }
            inv.offhand.set(0, oldOffhand);
            // Restores every armor entry by position, including any that the preview did not
            // overwrite.
            for (int i = 0; i < oldArmor.length; i++) {
                inv.armor.set(i, oldArmor[i]);
            }
            player.yBodyRot = bodyRot;
            player.yBodyRotO = bodyRotO;
            player.setYRot(yRot);
            player.yRotO = yRotO;
            player.setXRot(xRot);
            player.xRotO = xRotO;
            player.yHeadRot = headRot;
            player.yHeadRotO = headRotO;
        }
    }

    /** Draws a loadout slot box: glow, frame and dark interior; brighter while hovered. */
    private void loadoutBox(GuiGraphics guiGraphics, Slot slot, boolean hovered) {
        // The 18 px box sits 1 px outside the 16 px slot on each side. The outer fill is a 2 px
        // glow ring at alpha 80.
        int bx = this.leftPos + slot.x - 1, by = this.topPos + slot.y - 1;
        int frame = hovered ? PALETTE.textMain() : slot.hasItem() ? PALETTE.edgeColor() : PALETTE.supportColor();
        guiGraphics.fill(bx - 2, by - 2, bx + 18 + 2, by + 18 + 2, NightmareFrameKit.withFixedAlpha(frame, 80));
        guiGraphics.fill(bx - 1, by - 1, bx + 18 + 1, by + 18 + 1, frame);
        guiGraphics.fill(bx, by, bx + 18, by + 18, 0xFF0A0E16);
        guiGraphics.fill(bx + 1, by + 1, bx + 17, by + 17, 0xFF151C2A);
    }

    /** Draws an inventory slot as a dark inset box in the panel background. */
    private void plainBox(GuiGraphics guiGraphics, int bx, int by) {
        guiGraphics.fill(bx, by, bx + 18, by + 18, PALETTE.supportColor());
        guiGraphics.fill(bx + 1, by + 1, bx + 17, by + 17, 0xFF0D121C);
    }

    /**
     * One connector: a horizontal run from the box to its knee column, a vertical run, then a
     * horizontal run into the doll, with a small pad at each end.
     */
    private void connector(GuiGraphics guiGraphics, EquipmentSlot type, Slot slot, int color) {
        // The column is chosen by slot x against half the panel width, which is 116.
        boolean left = slot.x < W / 2;
        int start = left ? slot.x + 19 : slot.x - 4;
        int y = slot.y + 8;
        int[] end = this.target(type);
        // Each right-column slot gets its own knee column so the cables don't overlap.
        int knee = left ? LEFT_KNEE
            : type == EquipmentSlot.MAINHAND ? DOLL_X + DOLL_W + 16
            : type == EquipmentSlot.OFFHAND ? DOLL_X + DOLL_W + 10
            : DOLL_X + DOLL_W + 14;
        hLine(guiGraphics, start, knee, y, color);
        vLine(guiGraphics, knee, y, end[1], color);
        hLine(guiGraphics, knee, end[0], end[1], color);
        guiGraphics.fill(start - 1, y - 1, start + 1, y + 2, color);
        guiGraphics.fill(end[0] - 1, end[1] - 1, end[0] + 2, end[1] + 2, color);
    }

    /** Panel coordinates where each slot's connector lands on the preview doll. */
    private int[] target(EquipmentSlot type) {
        // With no player, the default is right-handed.
        boolean rightHanded = this.minecraft == null || this.minecraft.player == null
            || this.minecraft.player.getMainArm() == HumanoidArm.RIGHT;
        int nearHand = 130, farHand = 102;
        return switch (type) {
            case HEAD -> new int[]{106, 70};
            case CHEST -> new int[]{106, 94};
            case LEGS -> new int[]{107, 122};
            // The feet target works out to (122, 133).
            case FEET -> new int[]{135 - 13, 146 - 13};
            // The model faces the screen, so the main hand's side depends on handedness.
            case MAINHAND -> new int[]{rightHanded ? farHand : nearHand, 106};
            default -> new int[]{rightHanded ? nearHand : farHand, 102};
        };
    }

    private static void hLine(GuiGraphics g, int x1, int x2, int y, int color) {
        // The end is inclusive (+1), and the endpoints may come in either order.
        g.fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    private static void vLine(GuiGraphics g, int x, int y1, int y2, int color) {
        g.fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, color);
    }

    /** Draws a centered string at 0.75 scale. */
    private void small(GuiGraphics guiGraphics, String text, int cx, int y, int color) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(cx, y, 0.0F);
        guiGraphics.pose().scale(0.75F, 0.75F, 1.0F);
        // The text is drawn at minus half its width after the translate. Since the scale is
        // applied around the translated origin, the string stays centered on cx.
        guiGraphics.drawString(this.font, text, -this.font.width(text) / 2, 0, color, false);
        guiGraphics.pose().popPose();
    }

    /** User-facing name for an equipment slot. */
    private static Component slotLabel(EquipmentSlot type) {
        return Component.translatable("trnightmare.requip.armory.slot." + type.getName());
    }

    /** A tab's displayed name: its custom name, or the numbered default if unnamed. */
    private String tabLabel(int loadout) {
        String name = this.menu.name(loadout);
        return name.isEmpty()
            ? Component.translatable("trnightmare.requip.armory.tab", loadout + 1).getString()
            : name;
    }

    private String tabShort(int loadout) {
        String name = this.menu.name(loadout);
        return name.isEmpty() ? String.valueOf(loadout + 1) : name;
    }

    /** Whether the live player is wearing or holding anything worth storing. */
    private boolean wearingAnything() {
        if (this.minecraft == null || this.minecraft.player == null) {
            return false;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Animal armor slots are ignored when deciding whether there is anything to store.
            if (slot.getType() != EquipmentSlot.Type.ANIMAL_ARMOR
                && !this.minecraft.player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        double mx = mouseX - this.leftPos, my = mouseY - this.topPos;
        // Bounds are half-open and measured relative to the panel's top-left corner, matching the
        // layout constants.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Sends a menu button click to the server and plays the UI click. */
    private void press(int id) {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
            return;
        }
        // The menu handles the click locally first. Only if it accepts the id is the click
        // forwarded to the server. The click sound plays either way.
        if (this.menu.clickMenuButton(this.minecraft.player, id)) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
        this.click();
    }

    private void click() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    // --- Inline rename ----------------------------------------------------------------------

    private void startRename(int loadout) {
        this.editing = true;
        this.editingLoadout = loadout;
        this.nameBox.setValue(this.menu.name(loadout));
        this.nameBox.setVisible(true);
        this.setFocused(this.nameBox);
        this.nameBox.setFocused(true);
        this.click();
    }

    private void stopRename() {
        this.editing = false;
        this.nameBox.setFocused(false);
        this.nameBox.setVisible(false);
        this.setFocused(null);
    }

    private void commitRename() {
        // The cleaned name is sent to the server and also applied locally, so the tab shows the
        // new name at once without waiting for a sync.
        String clean = RequipStorage.cleanName(this.nameBox.getValue());
        PacketDistributor.sendToServer(new RequipArmoryRenamePacket(
            this.menu.containerId, this.editingLoadout, clean));
        this.menu.setLocalName(this.editingLoadout, clean);
        this.stopRename();
        this.click();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.editing) {
            // Save button or field click; anywhere else cancels.
            if (button == 0 && over(mouseX, mouseY, RENAME_X, TAB_Y, RENAME_W, TAB_H)) {
                this.commitRename();
                return true;
            }
            // Any button on the field area goes to the edit box. A click anywhere else cancels the
            // rename and then falls through, so that click still reaches its target, such as a
            // tab.
            if (over(mouseX, mouseY, TAB_X, TAB_Y, RENAME_X - TAB_X - 4, TAB_H)) {
                this.nameBox.mouseClicked(mouseX, mouseY, button);
                return true;
            }
            this.stopRename();
        }

        // Tab ids 0 to 4 are the same ids sent to the menu. Ids 10, 11 and 12 below are Equip,
        // Store and Form.
        for (int i = 0; i < 5; i++) {
            if (over(mouseX, mouseY, TAB_X + i * (TAB_W + TAB_GAP), TAB_Y, TAB_W, TAB_H)
                && (button == 0 || button == 1)) {
                // Tabs past the unlocked count do nothing.
                if (i >= this.menu.unlocked()) {
                    // A locked tab still consumes the click, so it does not fall through to slot
                    // handling.
                    return true;
                }
                // An already-selected tab sends no click, so reselecting does not produce a
                // redundant packet.
                if (this.menu.selected() != i) {
                    this.press(i);
                }
                // Right-click also opens the rename field for that loadout.
                if (button == 1) {
                    this.startRename(i);
                }
                return true;
            }
        }

        if (button == 0) {
            if (over(mouseX, mouseY, RENAME_X, TAB_Y, RENAME_W, TAB_H)) {
                this.startRename(this.menu.selected());
                return true;
            }
            if (over(mouseX, mouseY, EQUIP_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                // This guard matches the disabled state drawn for the button, so a greyed-out
                // button never sends a click.
                if (!this.menu.loadoutEmpty()) {
                    this.press(10);
                }
                return true;
            }
            if (over(mouseX, mouseY, STORE_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                if (this.wearingAnything()) {
                    this.press(11);
                }
                return true;
            }
            if (over(mouseX, mouseY, FORM_X, BUTTON_Y, FORM_W, BUTTON_H)) {
                this.press(12);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.editing) {
            // These are GLFW key codes: 257 is Enter, 335 is keypad Enter and 256 is Escape.
            if (keyCode == 257 || keyCode == 335) { // Enter
                this.commitRename();
                return true;
            }
            if (keyCode == 256) { // Escape cancels the rename, not the screen.
                this.stopRename();
                return true;
            }
            // Every other key goes to the field and is consumed, so keys such as the inventory key
            // cannot close the screen while typing.
            this.nameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.editing) {
            return this.nameBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

}
