// Stand-in for Tensura's RequestAbilityModeChangePacket: the client asks to change an ability slot, mode or preset.
package io.github.manasmods.tensura.network.c2s;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public record RequestAbilityModeChangePacket(Action action, int slot, int preset, boolean reverse, @Nullable ResourceLocation skill, String subSkill, int mode) implements CustomPacketPayload {
    public enum Action { CHANGE_MODE, CHANGE_ABILITY, CHANGE_PRESET, REMOVE_SUB_ABILITY }
    public static final Type<RequestAbilityModeChangePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_ability_mode_change"));

    public static RequestAbilityModeChangePacket changeModePacket(int slot, boolean reverse) { return new RequestAbilityModeChangePacket(Action.CHANGE_MODE, slot, 0, reverse, null, "", 0); }
    public static RequestAbilityModeChangePacket changeAbilityPacket(int slot, int preset, @Nullable ResourceLocation skill) { return new RequestAbilityModeChangePacket(Action.CHANGE_ABILITY, slot, preset, false, skill, "", 0); }
    public static RequestAbilityModeChangePacket changeAbilityPacket(int slot, int preset, @Nullable ResourceLocation skill, int mode) { return new RequestAbilityModeChangePacket(Action.CHANGE_ABILITY, slot, preset, false, skill, "", mode); }
    public static RequestAbilityModeChangePacket changePresetPacket(int delta, boolean relative) { return new RequestAbilityModeChangePacket(Action.CHANGE_PRESET, 0, delta, relative, null, "", 0); }
    public static RequestAbilityModeChangePacket removeSubAbilityMode(ResourceLocation parent, String subSkill, int mode) { return new RequestAbilityModeChangePacket(Action.REMOVE_SUB_ABILITY, 0, 0, false, parent, subSkill, mode); }

    @Override public Type<RequestAbilityModeChangePacket> type() { return TYPE; }
}
