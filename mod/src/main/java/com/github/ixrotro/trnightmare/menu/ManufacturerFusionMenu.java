/*
 * A menu with no slots that carries a read-only snapshot of a Manufacturer skill's fusion state to
 * the client. open builds the Snapshot once on the server, uses it for the server-side menu and
 * writes the same object into the extended-menu buffer. The client constructor rebuilds it with
 * Snapshot.read, so write and read must stay field for field in the same order. stillValid keeps
 * the menu only while the player still has the skill whose id the snapshot holds.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ManufacturerFusionMenu extends AbstractContainerMenu {
    /**
     * This is set at construction and never replaced; callers read it through snapshot().
     */
    private final Snapshot snapshot;

    public ManufacturerFusionMenu(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        this(windowId, Snapshot.read(buffer));
    }

    /**
     * The constructor is private, so a menu is only built from a snapshot already in hand, either
     * through open or from the buffer.
     */
    private ManufacturerFusionMenu(int windowId, Snapshot snapshot) {
        super(NightmareMenuTypes.MANUFACTURER_FUSION.get(), windowId);
        this.snapshot = snapshot;
    }

    public static void open(ServerPlayer player, ManasSkillInstance manufacturer) {
        // Whatever container the player has open is closed before the new menu is opened.
        player.closeContainer();
        Snapshot snapshot = Snapshot.create(player, manufacturer);
        // The provider lambda ignores its inventory and player arguments and reuses the snapshot
        // built above, so the server menu and the bytes sent to the client come from one capture.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                        (windowId, inventory, serverPlayer) -> new ManufacturerFusionMenu(windowId, snapshot),
                        Component.translatable("trnightmare.menu.manufacturer_fusion")),
                snapshot::write);
    }

    public Snapshot snapshot() { return snapshot; }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) {
        // A holder id that no longer resolves in the registry ends the menu, just as losing the
        // skill does.
        ManasSkill holder = SkillAPI.getSkillRegistry().get(snapshot.holderSkillId());
        return holder != null && SkillAPI.getSkillsFrom(player).getSkill(holder).isPresent();
    }

    /**
     * Holds the fusion profiles, the owned spell options and the addition access entries, plus the
     * profile cap and the mastered flag.
     */
    public record Snapshot(ResourceLocation holderSkillId, List<ManufacturerFusionHelper.FusionProfile> profiles,
                           List<ManufacturerFusionHelper.SpellOption> spells,
                           List<ManufacturerFusionHelper.AdditionAccess> additions, int profileLimit, boolean mastered) {
        /**
         * List.copyOf makes each list unmodifiable and detached from the caller's list, and it
         * throws on null elements, so the helper lists must not contain nulls.
         */
        public Snapshot { profiles = List.copyOf(profiles); spells = List.copyOf(spells); additions = List.copyOf(additions); }

        public static Snapshot create(ServerPlayer player, ManasSkillInstance manufacturer) {
            return new Snapshot(manufacturer.getSkillId(), ManufacturerFusionHelper.getProfiles(manufacturer),
                    ManufacturerFusionHelper.getOwnedSpellOptions(player), ManufacturerFusionHelper.getAdditionAccess(player),
                    ManufacturerFusionHelper.profileLimit(manufacturer, player), manufacturer.isMastered(player));
        }

        /**
         * The header comes first (holder id, profile limit, mastered flag), then each list as a
         * VarInt count followed by its elements. This wire order differs from the constructor's
         * parameter order, which puts the limit and the flag last.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.writeResourceLocation(holderSkillId);
            buffer.writeVarInt(profileLimit);
            buffer.writeBoolean(mastered);
            buffer.writeVarInt(profiles.size());
            for (ManufacturerFusionHelper.FusionProfile profile : profiles) {
                buffer.writeUUID(profile.id());
                // Names are capped at 32 characters here and in read; writeUtf throws on a longer
                // name.
                buffer.writeUtf(profile.name(), 32);
                buffer.writeResourceLocation(profile.spellId());
                buffer.writeVarInt(profile.spellMode());
                buffer.writeVarInt(profile.damageBoostTier());
                buffer.writeVarInt(profile.castTimeReductionSeconds());
                buffer.writeBoolean(profile.halveCooldown());
                buffer.writeEnum(profile.addition());
            }
            buffer.writeVarInt(spells.size());
            for (ManufacturerFusionHelper.SpellOption spell : spells) {
                buffer.writeResourceLocation(spell.spellId());
                buffer.writeVarInt(spell.spellMode());
                buffer.writeUtf(spell.displayName());
            }
            buffer.writeVarInt(additions.size());
            for (ManufacturerFusionHelper.AdditionAccess access : additions) {
                buffer.writeEnum(access.addition());
                buffer.writeBoolean(access.available());
                buffer.writeBoolean(access.manipulationOwned());
                buffer.writeBoolean(access.spellOwned());
                buffer.writeBoolean(access.optionalDependency());
                buffer.writeBoolean(access.optionalDependencyLoaded());
            }
        }

        /**
         * Mirrors write exactly, and a count of zero yields an empty list. Moving a field on one
         * side shifts every later read on the other side.
         */
        public static Snapshot read(FriendlyByteBuf buffer) {
            ResourceLocation holderSkillId = buffer.readResourceLocation();
            int profileLimit = buffer.readVarInt();
            boolean mastered = buffer.readBoolean();
            int profileCount = buffer.readVarInt();
            List<ManufacturerFusionHelper.FusionProfile> profiles = new ArrayList<>(profileCount);
            for (int i = 0; i < profileCount; i++) {
                // The constructor arguments are read left to right in the order write emitted
                // them: UUID, name, spell id, mode, boost tier, cast-time seconds, halve flag and
                // addition.
                profiles.add(new ManufacturerFusionHelper.FusionProfile(buffer.readUUID(), buffer.readUtf(32),
                        buffer.readResourceLocation(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readBoolean(), buffer.readEnum(ManufacturerFusionHelper.DamageAddition.class)));
            }
            int spellCount = buffer.readVarInt();
            List<ManufacturerFusionHelper.SpellOption> spells = new ArrayList<>(spellCount);
            for (int i = 0; i < spellCount; i++) {
                spells.add(new ManufacturerFusionHelper.SpellOption(buffer.readResourceLocation(),
                        buffer.readVarInt(), buffer.readUtf()));
            }
            int additionCount = buffer.readVarInt();
            List<ManufacturerFusionHelper.AdditionAccess> additions = new ArrayList<>(additionCount);
            for (int i = 0; i < additionCount; i++) {
                // The enum comes first, then five flags in write's order: available, manipulation
                // owned, spell owned, optional dependency and dependency loaded.
                additions.add(new ManufacturerFusionHelper.AdditionAccess(buffer.readEnum(ManufacturerFusionHelper.DamageAddition.class),
                        buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()));
            }
            return new Snapshot(holderSkillId, profiles, spells, additions, profileLimit, mastered);
        }
    }
}
