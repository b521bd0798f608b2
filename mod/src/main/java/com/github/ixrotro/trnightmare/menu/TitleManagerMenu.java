/*
 * Carries a snapshot of the viewer's titles from server to client for a title screen, and applies
 * the chosen action back on the server. The server serializes the entries with writeOpenBuffer.
 * The client's buffer constructor rebuilds them through readEntry, which must consume fields in
 * exactly the order writeEntry, writeTitle and writeBenefits produce them. Both constructors end
 * in the same name sort, so a button id picks the same entry on either side. clickMenuButton
 * treats -1 as "clear the active title" and any other id as "activate that entry". The server
 * re-checks ownership through TitleHelper, while the client only predicts from the snapshot flags.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.title.TitleBenefits;
import com.github.ixrotro.trnightmare.feature.title.TitleDefinition;
import com.github.ixrotro.trnightmare.feature.title.TitleHelper;
import com.github.ixrotro.trnightmare.feature.title.TitleRequirement;
import com.github.ixrotro.trnightmare.feature.title.TitleStatIncrease;
import com.github.ixrotro.trnightmare.feature.title.TitleStyle;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class TitleManagerMenu extends AbstractContainerMenu {
    /**
     * Negative so it can never collide with an entry index, which runs from 0 to entries.size() -
     * 1.
     */
    public static final int CLEAR_ACTIVE_BUTTON = -1;

    /**
     * Unmodifiable list, since toList returns one, kept in name order; a button id is a position
     * in this list.
     */
    private final List<Entry> entries;

    /**
     * Client-side path; the inventory argument is not used, and the buffer must hold a list
     * written by writeOpenBuffer.
     */
    public TitleManagerMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, buffer.readList(TitleManagerMenu::readEntry));
    }

    public TitleManagerMenu(int containerId, List<Entry> entries) {
        super(NightmareMenuTypes.TITLE_MANAGER.get(), containerId);
        // Sorting by title name fixes the button order: entries arriving as "Zeal", "Alpha" become
        // [Alpha, Zeal], so button 0 means Alpha. Stream sorting is stable, so titles with equal
        // names keep the order they were written in on both sides.
        this.entries = entries.stream()
                .sorted(Comparator.comparing(entry -> entry.title().name()))
                .toList();
    }

    /**
     * Server-side counterpart of the buffer constructor; the entry count is written first, then
     * each entry through writeEntry.
     */
    public static void writeOpenBuffer(FriendlyByteBuf buffer, List<Entry> entries) {
        buffer.writeCollection(entries, TitleManagerMenu::writeEntry);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open as long as the player lives; there is no block or distance check.
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (button == CLEAR_ACTIVE_BUTTON) {
            // On the server, clearing always reports success and closes the screen, whether or not
            // a title was active.
            if (player instanceof ServerPlayer serverPlayer) {
                TitleHelper.clearActive(serverPlayer);
                serverPlayer.closeContainer();
                return true;
            }

            // Client-side prediction: the click counts as accepted only if the snapshot shows some
            // title active.
            return entries.stream().anyMatch(Entry::active);
        }

        // Any other negative id or an index past the end is rejected, e.g. with 3 entries both 3
        // and -5 return false.
        if (button < 0 || button >= entries.size()) {
            return false;
        }

        Entry entry = entries.get(button);
        if (player instanceof ServerPlayer serverPlayer) {
            // Ownership is checked live rather than read from the entry's owned flag, which only
            // reflects the moment the menu opened.
            if (!TitleHelper.has(serverPlayer, entry.title().id())) {
                return false;
            }

            // A failed activation leaves the menu open and reports the click as rejected.
            if (!TitleHelper.activate(serverPlayer, entry.title().id())) {
                return false;
            }

            // Closed after activating because the entries' active flags are now outdated and the
            // menu has no way to refresh them.
            serverPlayer.closeContainer();
            return true;
        }

        // Client prediction mirrors the server checks using the snapshot: only an owned title that
        // is not already active can be chosen.
        return entry.owned() && !entry.active();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Wire order is title, owned, active, metRequirements as a VarInt, then obtainableNow;
     * readEntry reads the same sequence.
     */
    private static void writeEntry(FriendlyByteBuf buffer, Entry entry) {
        writeTitle(buffer, entry.title());
        buffer.writeBoolean(entry.owned());
        buffer.writeBoolean(entry.active());
        buffer.writeVarInt(entry.metRequirements());
        buffer.writeBoolean(entry.obtainableNow());
    }

    private static Entry readEntry(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the five reads happen in the
        // order writeEntry wrote them.
        return new Entry(
                readTitle(buffer),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readBoolean()
        );
    }

    /**
     * Each requirement is written as its type, a parameter count, then key/value pairs. For
     * example, one requirement with two parameters writes VarInt 1, the type, VarInt 2 and four
     * strings. The map's iteration order does not matter because the reader rebuilds it as a
     * HashMap.
     */
    private static void writeTitle(FriendlyByteBuf buffer, TitleDefinition title) {
        buffer.writeResourceLocation(title.id());
        buffer.writeUtf(title.name());
        buffer.writeUtf(title.description());
        buffer.writeUtf(title.acquisition());
        buffer.writeUtf(title.type());
        buffer.writeUtf(title.style().color());
        buffer.writeBoolean(title.style().bold());
        buffer.writeVarInt(title.requirements().size());
        for (TitleRequirement requirement : title.requirements()) {
            buffer.writeUtf(requirement.type());
            buffer.writeVarInt(requirement.parameters().size());
            for (Map.Entry<String, String> parameter : requirement.parameters().entrySet()) {
                buffer.writeUtf(parameter.getKey());
                buffer.writeUtf(parameter.getValue());
            }
        }
        buffer.writeVarInt(title.requiredRequirements());
        writeBenefits(buffer, title.benefits());
        buffer.writeVarInt(title.maxHolders());
    }

    private static TitleDefinition readTitle(FriendlyByteBuf buffer) {
        ResourceLocation id = buffer.readResourceLocation();
        String name = buffer.readUtf();
        String description = buffer.readUtf();
        String acquisition = buffer.readUtf();
        String type = buffer.readUtf();
        // The colour string is read before the bold flag, matching writeTitle, because arguments
        // are evaluated left to right.
        TitleStyle style = new TitleStyle(buffer.readUtf(), buffer.readBoolean());
        int requirementCount = buffer.readVarInt();
        List<TitleRequirement> requirements = new ArrayList<>(requirementCount);
        for (int i = 0; i < requirementCount; i++) {
            String requirementType = buffer.readUtf();
            int parameterCount = buffer.readVarInt();
            // If the stream repeated a key, only the last value would be kept.
            Map<String, String> parameters = new HashMap<>();
            for (int parameterIndex = 0; parameterIndex < parameterCount; parameterIndex++) {
                parameters.put(buffer.readUtf(), buffer.readUtf());
            }
            requirements.add(new TitleRequirement(requirementType, parameters));
        }
        // The required count, benefits and max holders follow the requirement list in this order;
        // any reordering here must be mirrored in writeTitle.
        int requiredRequirements = buffer.readVarInt();
        TitleBenefits benefits = readBenefits(buffer);
        int maxHolders = buffer.readVarInt();
        return new TitleDefinition(
                id,
                name,
                description,
                acquisition,
                type,
                style,
                requirements,
                requiredRequirements,
                benefits,
                maxHolders
        );
    }

    /**
     * Layout: three scalars, two string lists, a count and an (attribute, amount, operation)
     * triple per stat increase, skill rewards, three doubles, then passive effects. writeEnum
     * encodes the operation by ordinal, so both sides must use the same Operation enum.
     */
    private static void writeBenefits(FriendlyByteBuf buffer, TitleBenefits benefits) {
        buffer.writeDouble(benefits.passiveEpRatio());
        buffer.writeDouble(benefits.damageMultiplier());
        buffer.writeBoolean(benefits.doubleLoot());
        buffer.writeCollection(benefits.targetTypes(), FriendlyByteBuf::writeUtf);
        buffer.writeCollection(benefits.exclusions(), FriendlyByteBuf::writeUtf);
        buffer.writeVarInt(benefits.statIncreases().size());
        for (TitleStatIncrease statIncrease : benefits.statIncreases()) {
            buffer.writeResourceLocation(statIncrease.attribute());
            buffer.writeDouble(statIncrease.amount());
            buffer.writeEnum(statIncrease.operation());
        }
        buffer.writeCollection(benefits.skillRewards(), FriendlyByteBuf::writeResourceLocation);
        buffer.writeDouble(benefits.experienceMultiplier());
        buffer.writeDouble(benefits.damageReductionMultiplier());
        buffer.writeDouble(benefits.healthRegenPerSecond());
        buffer.writeCollection(benefits.passiveEffects(), FriendlyByteBuf::writeResourceLocation);
    }

    /**
     * Mirror of writeBenefits; every read must stay in the same position as its write or all later
     * fields shift.
     */
    private static TitleBenefits readBenefits(FriendlyByteBuf buffer) {
        double passiveEpRatio = buffer.readDouble();
        double damageMultiplier = buffer.readDouble();
        boolean doubleLoot = buffer.readBoolean();
        List<String> targetTypes = buffer.readList(FriendlyByteBuf::readUtf);
        List<String> exclusions = buffer.readList(FriendlyByteBuf::readUtf);
        int statCount = buffer.readVarInt();
        List<TitleStatIncrease> statIncreases = new ArrayList<>(statCount);
        for (int i = 0; i < statCount; i++) {
            // Attribute, amount and operation are read in argument order, matching the triple
            // written per stat increase.
            statIncreases.add(new TitleStatIncrease(
                    buffer.readResourceLocation(),
                    buffer.readDouble(),
                    buffer.readEnum(AttributeModifier.Operation.class)
            ));
        }
        List<ResourceLocation> skillRewards = buffer.readList(FriendlyByteBuf::readResourceLocation);
        double experienceMultiplier = buffer.readDouble();
        double damageReductionMultiplier = buffer.readDouble();
        double healthRegenPerSecond = buffer.readDouble();
        List<ResourceLocation> passiveEffects = buffer.readList(FriendlyByteBuf::readResourceLocation);
        return new TitleBenefits(
                passiveEpRatio,
                damageMultiplier,
                doubleLoot,
                targetTypes,
                exclusions,
                statIncreases,
                skillRewards,
                experienceMultiplier,
                damageReductionMultiplier,
                healthRegenPerSecond,
                passiveEffects
        );
    }

    /**
     * One title as seen by the viewing player: the definition plus ownership, active state, a
     * count of met requirements and whether it can be obtained now, all built on the server and
     * only displayed on the client.
     */
    public record Entry(
            TitleDefinition title,
            boolean owned,
            boolean active,
            int metRequirements,
            boolean obtainableNow
    ) {
    }
}
