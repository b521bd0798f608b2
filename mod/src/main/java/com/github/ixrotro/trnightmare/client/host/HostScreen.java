/*
 * Draws a centred panel for the currently selected linked member, built from the latest state that
 * HostClient.current() returns, and turns each button press into a HostActionPacket carrying only
 * an action id for the server to handle. The mode picks one of two button sets: development
 * (synchronize and conversion) or management (view, siphon, invigorate and symbiosis). init()
 * stores a signature of the state. tick() rebuilds the widgets when that signature changes and
 * closes the screen once there is no state or no members. render() reads the state again on every
 * frame, so live numbers update without a rebuild.
 */
package com.github.ixrotro.trnightmare.client.host;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.HostStatePacket;
import com.github.ixrotro.trnightmare.network.play2server.HostActionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class HostScreen extends Screen {
    /**
     * Only mode 1 selects the development rows; any other value gives the management rows and
     * title.
     */
    private static final int DEVELOPMENT = 1;
    private static final int WIDTH = 230, HEIGHT = 190;
    private final int mode;
    /**
     * This is the signature taken at the last init(). tick() compares it with a fresh one to
     * decide whether to rebuild.
     */
    private String signature = "";
    public HostScreen(int mode) { super(Component.translatable(mode == DEVELOPMENT ? "trnightmare.screen.host.development" : "trnightmare.screen.host.management")); this.mode = mode; }
    /**
     * floorMod wraps the selected index into range, including negative values. For example,
     * selected -1 with 3 members gives index 2. With no state or an empty list there is no member.
     */
    @Nullable private HostStatePacket.Member selected(@Nullable HostStatePacket state) { return state == null || state.members().isEmpty() ? null : state.members().get(Math.floorMod(state.selected(), state.members().size())); }
    /**
     * Only fields that change which buttons exist, their labels or whether they are active go in
     * here. Health, magicule and biomass are left out because render draws them live. The cooldown
     * counts only as above or not above zero, so a countdown does not force a rebuild on every
     * tick.
     */
    private String signature(@Nullable HostStatePacket state) { if (state == null) return "none"; HostStatePacket.Member selected = selected(state); return state.flags() + "|" + state.selected() + "|" + state.main() + "|" + state.members().size() + "|" + (selected == null ? "" : selected.online()) + "|" + (state.symbiosisCooldown() > 0); }
    /**
     * This centres the panel. For example, a 430-wide screen gives left (430 - 230) / 2 = 100.
     */
    private int left() { return (width - WIDTH) / 2; } private int top() { return (height - HEIGHT) / 2; }

    // Action ids: 0 previous, 1 next, 2 synchronize, 3 conversion, 4 view, 5 siphon, 6 invigorate, 7 symbiosis, 8 unlink
    @Override protected void init() {
        // The signature is stored before the early return, so a screen opened with no state still
        // rebuilds once a state arrives.
        HostStatePacket state = HostClient.current(); signature = signature(state); HostStatePacket.Member selected = selected(state); if (state == null || selected == null) return;
        int left = left(), top = top();
        addRenderableWidget(Button.builder(Component.literal("<"), b -> send(0)).bounds(left + 8, top + 28, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> send(1)).bounds(left + WIDTH - 28, top + 28, 20, 20).build());
        // This is true when some member is marked main (index >= 0) and it is not the selected
        // one. It blocks synchronize but not separate.
        boolean mainBlocks = state.main() >= 0 && state.main() != Math.floorMod(state.selected(), state.members().size());
        int y = top + 86;
        if (mode == DEVELOPMENT) {
            // When flag 1 is set, the button is always active so the action can be undone.
            Button sync = row(y, state.has(1) ? "separate" : "synchronize", 2); sync.active = state.has(1) || (selected.online() && !mainBlocks);
            // The label checks flag 2 first, then flag 128. The button stays inactive unless flag
            // 1 is set.
            Button convert = row(y + 24, state.has(2) ? "stop_conversion" : state.has(128) ? "conversion" : "learn_conversion", 3); convert.active = state.has(1); } else {
            Button view = row(y, state.has(4) ? "stop_view" : "view", 4); view.active = state.has(4) || selected.online();
            Button siphon = row(y + 22, state.has(8) ? "stop_siphon" : "siphon", 5); siphon.active = state.has(8) || selected.online();
            Button invigorate = row(y + 44, state.has(16) ? "stop_invigorate" : "invigorate", 6); invigorate.active = state.has(16) || selected.online();
            // To start, symbiosis needs an online member, flag 64 and no remaining cooldown.
            // Release needs none of these.
            boolean riding = state.has(32); Button symbiosis = row(y + 66, riding ? "release" : state.has(256) ? "symbiosis" : "learn_symbiosis", 7); symbiosis.active = riding || (selected.online() && state.has(64) && state.symbiosisCooldown() <= 0); }
        addRenderableWidget(Button.builder(Component.translatable("trnightmare.screen.host.unlink"), b -> send(8)).bounds(left + WIDTH / 2 - 45, top + HEIGHT - 12, 90, 20).build());
    }

    private Button row(int y, String key, int action) { return addRenderableWidget(Button.builder(Component.translatable("trnightmare.screen.host." + key), b -> send(action)).bounds(left() + 20, y, 190, 20).build()); }
    private void send(int action) { NightmareNetwork.sendToServer(new HostActionPacket(action)); }
    @Override public void tick() { HostStatePacket state = HostClient.current(); if (state == null || state.members().isEmpty()) { onClose(); return; } if (!signature(state).equals(signature)) rebuildWidgets(); }
    /**
     * The panel runs past HEIGHT to top + HEIGHT + 16 so that it encloses the unlink button, which
     * sits at top + HEIGHT - 12 and is 20 tall.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { super.renderBackground(graphics, mouseX, mouseY, partialTick); int left = left(), top = top(); UIBuilder.panel(graphics, left, top - 2, left + WIDTH, top + HEIGHT + 16, 0xFF9C4A8C, 0xE00F1524); }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The title is drawn before the null check, so it shows even while no member is available.
        super.render(graphics, mouseX, mouseY, partialTick); HostStatePacket state = HostClient.current(); HostStatePacket.Member selected = selected(state); int left = left(), top = top(); graphics.drawCenteredString(font, title, width / 2, top + 8, 0xFFE59AD2); if (state == null || selected == null) return;
        boolean main = state.main() == Math.floorMod(state.selected(), state.members().size()); Component name = main ? Component.translatable("trnightmare.screen.host.main", selected.name()) : Component.literal(selected.name()); graphics.drawCenteredString(font, name, width / 2, top + 34, selected.online() ? 0xFFFFFFFF : 0xFF808080);
        if (selected.online()) {
            graphics.drawCenteredString(font, Component.translatable("trnightmare.screen.host.health", (int) selected.health(), (int) selected.maxHealth()), width / 2, top + 52, 0xFFFF8A8A);
            // Values are cast to long before grouping, which drops the fraction. For example,
            // 12345.7 shows as "12,345".
            graphics.drawCenteredString(font, Component.translatable("trnightmare.screen.host.magicule", String.format("%,d", (long) selected.magicule()), String.format("%,d", (long) selected.maxMagicule())), width / 2, top + 63, 0xFF8AD2FF);
        } else graphics.drawCenteredString(font, Component.translatable("trnightmare.screen.host.offline"), width / 2, top + 56, 0xFF808080);
        Component status = Component.translatable("trnightmare.screen.host.biomass", String.format("%,d", (long) state.biomass()), String.format("%,d", (long) state.cap())); graphics.drawCenteredString(font, status, width / 2, top + 74, 0xFFE59AD2);
        if (mode != DEVELOPMENT && state.symbiosisCooldown() > 0) graphics.drawCenteredString(font, Component.translatable("trnightmare.screen.host.cooldown", state.symbiosisCooldown()), width / 2, top + HEIGHT - 24, 0xFFB0B0B0);
    }
    /**
     * Returning false means a single-player game keeps running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
