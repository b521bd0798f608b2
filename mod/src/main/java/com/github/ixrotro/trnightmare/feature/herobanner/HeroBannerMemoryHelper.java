/*
 * Manages the heroic memory items kept in the Hero Banner Blessing skill's spatial storage:
 * storing new memories, turning the first nine slots into max magicule and max aura bonuses, and
 * sacrificing the strongest memories. storeMemoryInBanner and performSacrifice both save the
 * container and then call syncActiveMemoryBonuses. That method recomputes the attribute modifiers
 * and records a signature of the active slots on the skill instance. activeSlotsChanged rebuilds
 * the same signature so a caller can tell when a resync is due, and clearActiveMemoryBonuses drops
 * the modifiers and the signature together.
 */
package com.github.ixrotro.trnightmare.feature.herobanner;

import com.github.ixrotro.trnightmare.ability.skill.laguna.HeroBannerBlessingSkill;
import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class HeroBannerMemoryHelper {

    /**
     * Key in the skill instance tag holding the signature from the last sync; activeSlotsChanged
     * compares against it.
     */
    public static final String INSTANCE_ACTIVE_SIGNATURE = "HeroBannerActiveMemorySignature";
    /**
     * Boolean flag written into the GIFT and ASTRAEA skill instance tags after a successful
     * sacrifice.
     */
    public static final String TAG_HEROIC_EGO = "HeroicEgoDeveloped";

    /**
     * Fixed modifier id; applyMemoryAttributeBonus removes any modifier with this id before adding
     * one, so repeated syncs replace the bonus instead of stacking it.
     */
    private static final ResourceLocation MEMORY_MAGICULE_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hero_banner_memory_magicule");
    private static final ResourceLocation MEMORY_AURA_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hero_banner_memory_aura");

    /**
     * Sacrifice thresholds: 18 memories, each with at least 150,000 EP, whose EP together must
     * reach 2,700,000.
     */
    public static final int REQUIRED_MEMORIES = 18;
    public static final double MIN_EP_PER_MEMORY = 150_000.0;
    public static final double REQUIRED_TOTAL_EP = 2_700_000.0;

    private HeroBannerMemoryHelper() {
    }

    public static ItemStack createMemory(LivingEntity subordinate, Player owner) {
        return TrueHeroMemoryHelper.createMemory(subordinate, owner);
    }

    /**
     * Calls healMemoryToFull and ensureMemoryId before storing; the id read back later by
     * readMemoryId feeds the active-slot signature. The memory goes into the first empty slot of
     * the whole container, which may or may not be one of the first nine. The container is then
     * saved and bonuses are resynced. If no slot is empty, the stack goes to the inventory, or is
     * dropped when the inventory refuses it, and no resync happens.
     */
    public static void storeMemoryInBanner(ServerPlayer player, ManasSkillInstance instance, ItemStack memory) {
        TrueHeroMemoryHelper.healMemoryToFull(memory);
        TrueHeroMemoryHelper.ensureMemoryId(memory);
        HeroBannerBlessingSkill skill = ExtraSkills.HERO_BANNER_BLESSING.get();
        SpatialStorageContainer container = skill.getSpatialStorage(instance, player.registryAccess());
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) {
                container.setItem(i, memory);
                skill.saveContainer(instance, player, container);
                syncActiveMemoryBonuses(player, instance);
                return;
            }
        }

        if (!player.addItem(memory)) {
            player.drop(memory, false);
        }
    }

    /**
     * Does nothing for non-server players. Sums magicule and aura over memory stacks in the first
     * nine slots and applies them as additive modifiers. It then lowers current magicule and aura
     * to the new max, which can shrink when a memory leaves an active slot. Finally it stores the
     * signature, e.g. memory A, an empty slot, memory B and six empty slots give
     * "A|-|B|-|-|-|-|-|-".
     */
    public static void syncActiveMemoryBonuses(Player player, ManasSkillInstance instance) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        HeroBannerBlessingSkill skill = ExtraSkills.HERO_BANNER_BLESSING.get();
        SpatialStorageContainer container = skill.getSpatialStorage(instance, serverPlayer.registryAccess());
        double totalMagicule = 0.0D;
        double totalAura = 0.0D;
        StringBuilder signatureBuilder = new StringBuilder();

        // Only the first nine slots count as active memories.
        int activeLimit = Math.min(9, container.getContainerSize());
        for (int i = 0; i < activeLimit; i++) {
            // Separator before every slot except the first, so each slot up to the limit yields
            // one field even when empty.
            if (i > 0) {
                signatureBuilder.append('|');
            }

            ItemStack stack = container.getItem(i);
            // Non-memory stacks and memories without custom data add no bonus and are written as
            // "-".
            if (!HeroicMemoryItem.isMemory(stack) || !ItemStackDataCompat.hasCustomData(stack)) {
                signatureBuilder.append('-');
                continue;
            }

            CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
            totalMagicule += TrueHeroMemoryHelper.readMagicule(stack, tag);
            totalAura += TrueHeroMemoryHelper.readAura(stack, tag);

            UUID memoryId = TrueHeroMemoryHelper.readMemoryId(stack);
            // A memory with no id is recorded as "-", the same as a non-memory slot.
            signatureBuilder.append(memoryId != null ? memoryId : "-");
        }

        applyMemoryAttributeBonus(serverPlayer, TensuraAttributes.MAX_MAGICULE, MEMORY_MAGICULE_MOD, totalMagicule);
        applyMemoryAttributeBonus(serverPlayer, TensuraAttributes.MAX_AURA, MEMORY_AURA_MOD, totalAura);

        // Read after the modifiers are replaced so these values include the new bonus.
        double newMaxMagicule = serverPlayer.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double newMaxAura = serverPlayer.getAttributeValue(TensuraAttributes.MAX_AURA);

        // The clamp only lowers current values, never raises them, and the client sync runs only
        // when the capability is present.
        TensuraPlayerCapability.getFrom(serverPlayer).ifPresent(cap -> {
            if (cap.getMagicule() > newMaxMagicule) {
                cap.setMagicule(newMaxMagicule);
            }
            if (cap.getAura() > newMaxAura) {
                cap.setAura(newMaxAura);
            }
            TensuraPlayerCapability.sync(serverPlayer);
        });

        instance.getOrCreateTag().putString(INSTANCE_ACTIVE_SIGNATURE, signatureBuilder.toString());
        instance.markDirty();
    }

    /**
     * Unlike the sync, this accepts any Player and leaves current magicule and aura unclamped; an
     * amount of 0 makes applyMemoryAttributeBonus only remove.
     */
    public static void clearActiveMemoryBonuses(Player player, ManasSkillInstance instance) {
        applyMemoryAttributeBonus(player, TensuraAttributes.MAX_MAGICULE, MEMORY_MAGICULE_MOD, 0.0D);
        applyMemoryAttributeBonus(player, TensuraAttributes.MAX_AURA, MEMORY_AURA_MOD, 0.0D);
        instance.getOrCreateTag().remove(INSTANCE_ACTIVE_SIGNATURE);
        instance.markDirty();
    }

    /**
     * Builds the signature in the same format as syncActiveMemoryBonuses without touching
     * attributes, and returns true when it differs from the stored one.
     */
    public static boolean activeSlotsChanged(ManasSkillInstance instance, SpatialStorageContainer container) {
        StringBuilder signatureBuilder = new StringBuilder();
        int activeLimit = Math.min(9, container.getContainerSize());
        for (int i = 0; i < activeLimit; i++) {
            if (i > 0) {
                signatureBuilder.append('|');
            }

            ItemStack stack = container.getItem(i);
            if (!HeroicMemoryItem.isMemory(stack) || !ItemStackDataCompat.hasCustomData(stack)) {
                signatureBuilder.append('-');
                continue;
            }

            UUID memoryId = TrueHeroMemoryHelper.readMemoryId(stack);
            signatureBuilder.append(memoryId != null ? memoryId : "-");
        }

        return !signatureBuilder.toString().equals(instance.getOrCreateTag().getString(INSTANCE_ACTIVE_SIGNATURE));
    }

    /**
     * Scans every slot, not only the active nine, for memories with at least MIN_EP_PER_MEMORY,
     * sorts them by EP descending and takes the top 18. It returns without changing anything if
     * fewer qualify, if their sum falls short, or if the player has neither GIFT nor ASTRAEA. For
     * example, with 20 qualifying memories the two lowest stay in storage.
     */
    public static SacrificeResult performSacrifice(ServerPlayer player, ManasSkillInstance instance) {
        HeroBannerBlessingSkill skill = ExtraSkills.HERO_BANNER_BLESSING.get();
        SpatialStorageContainer container = skill.getSpatialStorage(instance, player.registryAccess());

        List<MemoryCandidate> qualified = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!HeroicMemoryItem.isMemory(stack) || !ItemStackDataCompat.hasCustomData(stack)) {
                continue;
            }

            double ep = HeroicMemoryItem.readEp(stack);
            if (ep >= MIN_EP_PER_MEMORY) {
                qualified.add(new MemoryCandidate(i, ep));
            }
        }

        qualified.sort(Comparator.comparingDouble(MemoryCandidate::ep).reversed());
        if (qualified.size() < REQUIRED_MEMORIES) {
            // Failure results still carry the qualifying count and, once computed, the EP sum for
            // the caller to report.
            return new SacrificeResult(false, qualified.size(), 0.0D, false);
        }

        // subList is a view of the sorted list, so these are the 18 highest-EP candidates.
        List<MemoryCandidate> toSacrifice = qualified.subList(0, REQUIRED_MEMORIES);
        double totalTopEp = toSacrifice.stream().mapToDouble(MemoryCandidate::ep).sum();
        if (totalTopEp < REQUIRED_TOTAL_EP) {
            return new SacrificeResult(false, qualified.size(), totalTopEp, false);
        }

        Optional<ManasSkillInstance> giftOpt = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.GIFT.get());
        Optional<ManasSkillInstance> astraeaOpt = SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.ASTRAEA.get());
        boolean touchedCore = giftOpt.isPresent() || astraeaOpt.isPresent();

        if (!touchedCore) {
            return new SacrificeResult(false, qualified.size(), totalTopEp, false);
        }

        for (MemoryCandidate candidate : toSacrifice) {
            container.setItem(candidate.slot(), ItemStack.EMPTY);
        }
        // Saved before the resync, which fetches the storage again through getSpatialStorage.
        skill.saveContainer(instance, player, container);
        syncActiveMemoryBonuses(player, instance);

        if (giftOpt.isPresent()) {
            giftOpt.get().getOrCreateTag().putBoolean(TAG_HEROIC_EGO, true);
            giftOpt.get().markDirty();
        }
        if (astraeaOpt.isPresent()) {
            astraeaOpt.get().getOrCreateTag().putBoolean(TAG_HEROIC_EGO, true);
            astraeaOpt.get().markDirty();
        }

        // touchedCore is always true at this point.
        return new SacrificeResult(true, qualified.size(), totalTopEp, touchedCore);
    }

    @Nullable
    public static ManasSkillInstance getHeroBannerInstance(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.HERO_BANNER_BLESSING.get())
                .orElse(null);
    }

    /**
     * Removes the modifier with this id, then re-adds it only for a positive amount, so a zero or
     * negative total leaves no modifier. An entity without the attribute is skipped.
     */
    private static void applyMemoryAttributeBonus(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance attr = player.getAttribute(attribute);
        if (attr == null) {
            return;
        }

        attr.removeModifier(id);
        if (amount > 0.0D) {
            attr.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Reports success plus the figures gathered up to the check that stopped the sacrifice.
     */
    public record SacrificeResult(boolean success, int qualifiedCount, double totalTopEp, boolean touchedCoreSkill) {
    }

    private record MemoryCandidate(int slot, double ep) {
    }
}
