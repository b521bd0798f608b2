// Stand-in for Tensura's RequestAbilityModeChangePacket: the client asks to change an ability slot, mode or preset.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.jetbrains.annotations.Nullable;

/**
 * The codec writes action, slot, preset and reverse, then a presence flag ahead of the optional
 * skill id, then sub-skill and mode, and reads them back in that same order. The factories fill
 * fields an action ignores with 0, false, null or an empty string. For presets, reverse carries
 * the relative flag, so the active preset is added before floorMod wraps the sum into
 * 0..PRESETS-1; a relative step of -1 from preset 0 gives -1, which wraps to the last preset. Only
 * an action that does not return early reaches markDirty.
 */
public record RequestAbilityModeChangePacket(Action action, int slot, int preset, boolean reverse, @Nullable ResourceLocation skill, String subSkill, int mode) implements CustomPacketPayload {
    public enum Action { CHANGE_MODE, CHANGE_ABILITY, CHANGE_PRESET, REMOVE_SUB_ABILITY }
    public static final Type<RequestAbilityModeChangePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_ability_mode_change"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAbilityModeChangePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeEnum(p.action).writeVarInt(p.slot).writeVarInt(p.preset).writeBoolean(p.reverse).writeBoolean(p.skill != null);
        if (p.skill != null) buf.writeResourceLocation(p.skill);
        buf.writeUtf(p.subSkill).writeVarInt(p.mode);
    }, buf -> new RequestAbilityModeChangePacket(buf.readEnum(Action.class), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
            buf.readBoolean() ? buf.readResourceLocation() : null, buf.readUtf(), buf.readVarInt()));

    public static RequestAbilityModeChangePacket changeModePacket(int slot, boolean reverse) { return new RequestAbilityModeChangePacket(Action.CHANGE_MODE, slot, 0, reverse, null, "", 0); }
    public static RequestAbilityModeChangePacket changeAbilityPacket(int slot, int preset, @Nullable ResourceLocation skill) { return new RequestAbilityModeChangePacket(Action.CHANGE_ABILITY, slot, preset, false, skill, "", 0); }
    public static RequestAbilityModeChangePacket changeAbilityPacket(int slot, int preset, @Nullable ResourceLocation skill, int mode) { return new RequestAbilityModeChangePacket(Action.CHANGE_ABILITY, slot, preset, false, skill, "", mode); }
    public static RequestAbilityModeChangePacket changePresetPacket(int delta, boolean relative) { return new RequestAbilityModeChangePacket(Action.CHANGE_PRESET, 0, delta, relative, null, "", 0); }
    public static RequestAbilityModeChangePacket removeSubAbilityMode(ResourceLocation parent, String subSkill, int mode) { return new RequestAbilityModeChangePacket(Action.REMOVE_SUB_ABILITY, 0, 0, false, parent, subSkill, mode); }

    @Override public Type<RequestAbilityModeChangePacket> type() { return TYPE; }

    /** On the server: a learned skill (or none) into a slot of a preset (a Tensura skill's canBeSlotted and onAbilityEquipped may refuse it), another active preset (a step when relative), the next mode of an
     *  active slot's skill, or a sub-ability removed from its holder; then synced. */
    public static void handle(RequestAbilityModeChangePacket packet, IPayloadContext context) {
        Player player = context.player();
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        switch (packet.action) {
            case CHANGE_ABILITY -> {
                ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(packet.skill).orElse(null);
                if (packet.skill != null && instance == null) return;
                // A skill asks whether it may sit in the slot, then is told it is put there; either may refuse, the hook may change what goes in.
                Changeable<ManasSkillInstance> equipped = Changeable.of(instance);
                Changeable<Integer> mode = Changeable.of(packet.mode), slot = Changeable.of(packet.slot), preset = Changeable.of(packet.preset);
                if (instance != null && instance.getSkill() instanceof TensuraSkill skill && (!skill.canBeSlotted(instance, player, packet.mode)
                        || !skill.onAbilityEquipped(player, equipped, mode, slot, preset))) return;
                ability.setAbilitySlot(preset.get(), slot.get(), equipped.isEmpty() ? null : equipped.get().getSkill(), mode.get());
            }
            case CHANGE_PRESET -> ability.setActivePreset(Math.floorMod(packet.preset + (packet.reverse ? ability.getActivePreset() : 0), AbilityStorage.PRESETS));
            case CHANGE_MODE -> {
                AbilitySlot slot = ability.getAbilitySlot(packet.slot);
                if (!(slot.getSkill() instanceof TensuraSkill skill)) return;
                ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
                if (instance == null) return;
                int next = skill.nextMode(player, instance, slot.getMode(), packet.reverse);
                if (next == -1) return;
                slot.setMode(next);
            }
            case REMOVE_SUB_ABILITY -> {
                ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(packet.skill).orElse(null);
                if (instance == null || !(instance.getSkill() instanceof ISubAbilityModeHolder holder)) return;
                holder.removeSubSkill(instance, player, SkillAPI.getSkillRegistry().get(ResourceLocation.parse(packet.subSkill)), packet.mode);
            }
        }
        ability.markDirty();
    }
}
