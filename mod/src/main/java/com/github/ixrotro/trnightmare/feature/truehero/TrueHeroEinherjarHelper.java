/*
 * Revives players from heroic memory items. The holder of a memory whose subject is an online
 * player sends a request, and the subject must accept it within a fixed window. Acceptance
 * restores the subject's health and energy from the memory, moves them to the holder and consumes
 * one memory. Requests live only in a static in-memory map keyed by the subject's UUID, so each
 * subject has at most one pending request and a newer request replaces an older one. A request
 * keeps the memory's id rather than the stack, and acceptance looks that id up again in the
 * holder's hands. Expired requests are purged by the tick method or when an acceptance attempt
 * finds them expired.
 */
package com.github.ixrotro.trnightmare.feature.truehero;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Einherjar revival: the holder of a player's heroic memory may request to revive
 * that online player, who must accept the request in time.
 */
public final class TrueHeroEinherjarHelper {
    /** Window for the target to confirm revival request. */
    public static final int ACCEPT_WINDOW_TICKS = 20 * 20;

    /**
     * Keyed by the UUID of the player who would be revived, not the owner.
     */
    private static final Map<UUID, PendingRevival> PENDING = new ConcurrentHashMap<>();

    private TrueHeroEinherjarHelper() {
    }

    /**
     * expiresAtGameTime is an absolute game-time tick; the request is still valid on that exact
     * tick and expires on the next.
     */
    public record PendingRevival(UUID ownerId, UUID memoryId, long expiresAtGameTime) {
    }

    /**
     * True only for a heroic memory with custom data whose EntityType tag parses to
     * minecraft:player; a malformed value parses to null and fails the comparison.
     */
    public static boolean isPlayerMemory(ItemStack memory) {
        if (!HeroicMemoryItem.isMemory(memory) || !ItemStackDataCompat.hasCustomData(memory)) {
            return false;
        }
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(memory);
        ResourceLocation typeId = ResourceLocation.tryParse(tag.getString("EntityType"));
        return ResourceLocation.withDefaultNamespace("player").equals(typeId);
    }

    /**
     * Prefers the UUID saved inside the MemoryData compound and falls back to
     * TrueHeroMemoryHelper.readMemoryId when that is absent. Returns null for non-memories or
     * stacks without custom data.
     */
    @Nullable
    public static UUID readMemorySubjectUuid(ItemStack memory) {
        if (!HeroicMemoryItem.isMemory(memory) || !ItemStackDataCompat.hasCustomData(memory)) {
            return null;
        }
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(memory);
        CompoundTag entityData = tag.contains("MemoryData") ? tag.getCompound("MemoryData") : new CompoundTag();
        if (entityData.hasUUID("UUID")) {
            return entityData.getUUID("UUID");
        }
        return TrueHeroMemoryHelper.readMemoryId(memory);
    }

    /**
     * Sends a revival request to the online player stored in this memory; they must accept within the window.
     */
    public static boolean requestOnlineRevival(ServerPlayer owner, ItemStack memory) {
        // The subject must be an online player other than the owner; an offline subject gets no
        // request.
        UUID subjectId = readMemorySubjectUuid(memory);
        if (subjectId == null) {
            return false;
        }
        ServerPlayer target = owner.server.getPlayerList().getPlayer(subjectId);
        if (target == null || target == owner) {
            return false;
        }

        // Acceptance later matches against this id, not the stack; a null id aborts the request
        // before anything is stored.
        UUID memoryId = TrueHeroMemoryHelper.ensureMemoryId(memory);
        if (memoryId == null) {
            return false;
        }

        // With ACCEPT_WINDOW_TICKS at 400, a request sent at game time 1,000 can be accepted up to
        // and including tick 1,400. put replaces any earlier request to the same subject.
        long expires = owner.serverLevel().getGameTime() + ACCEPT_WINDOW_TICKS;
        PENDING.put(subjectId, new PendingRevival(owner.getUUID(), memoryId, expires));

        owner.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_request_sent", target.getName()).withStyle(ChatFormatting.GOLD), false);
        target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_request_received", owner.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    public static boolean acceptRevival(ServerPlayer target) {
        // Checks run in order: a pending request exists, it has not expired, the owner is online,
        // and the memory is still in one of the owner's hands. Each failure after the first also
        // removes the request.
        PendingRevival pending = PENDING.get(target.getUUID());
        if (pending == null) {
            target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_accept_no_request").withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (target.serverLevel().getGameTime() > pending.expiresAtGameTime()) {
            PENDING.remove(target.getUUID());
            target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_request_expired").withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (!(target.server.getPlayerList().getPlayer(pending.ownerId()) instanceof ServerPlayer owner)) {
            PENDING.remove(target.getUUID());
            target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_request_expired").withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (!hasOwnerMemory(owner, pending.memoryId())) {
            PENDING.remove(target.getUUID());
            target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_accept_no_request").withStyle(ChatFormatting.RED), true);
            return false;
        }

        // The memory is copied before it is consumed, so its data can still be read after shrink
        // reduces the held stack.
        ItemStack memory = copyOwnerMemory(owner, pending.memoryId());
        revivePlayerFromMemory(target, memory, owner);

        // copyOwnerMemory and consumeOwnerMemory both check the main hand first, so the stack that
        // was copied is the one that is shrunk.
        consumeOwnerMemory(owner, pending.memoryId());

        PENDING.remove(target.getUUID());

        ManasSkill trueHero = UltimateSkills.TRUE_HERO.get();
        // The owner gains True Hero mastery only if they hold that skill; the revival itself does
        // not require it.
        SkillAPI.getSkillsFrom(owner).getSkill(trueHero).ifPresent(inst -> inst.addMasteryPoint(owner));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        owner.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_success", target.getName()).withStyle(ChatFormatting.GOLD), false);
        target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_accept_success", owner.getName()).withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    /**
     * Needs an online player only to reach the server and a current game time.
     */
    public static void tickPendingRevivals(ServerPlayer anyOnlinePlayer) {
        long now = anyOnlinePlayer.serverLevel().getGameTime();
        // Uses the same rule as acceptRevival: an entry expires once the time passes
        // expiresAtGameTime, and both sides are told if they are online before it is dropped.
        PENDING.entrySet().removeIf(entry -> {
            PendingRevival pending = entry.getValue();
            if (now <= pending.expiresAtGameTime()) {
                return false;
            }
            if (anyOnlinePlayer.server.getPlayerList().getPlayer(pending.ownerId()) instanceof ServerPlayer owner) {
                owner.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_request_expired").withStyle(ChatFormatting.RED), true);
            }
            if (anyOnlinePlayer.server.getPlayerList().getPlayer(entry.getKey()) instanceof ServerPlayer target) {
                target.displayClientMessage(Component.translatable("trnightmare.true_hero.einherjar_request_expired").withStyle(ChatFormatting.GRAY), true);
            }
            return true;
        });
    }

    /** Players may only be stored as memories in hardcore worlds. */
    public static boolean canStorePlayerMemory(LivingEntity subordinate) {
        // Non-player entities can always be stored.
        if (subordinate instanceof ServerPlayer player) {
            return player.serverLevel().getLevelData().isHardcore();
        }
        return true;
    }

    private static void revivePlayerFromMemory(ServerPlayer target, ItemStack memory, ServerPlayer caster) {
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(memory);
        // Health is at least 1 and at most the target's max health. A stored 0 or missing value
        // gives 1; a stored 50 with max 20 gives 20.
        double hp = Math.max(1.0, tag.getDouble("MemoryHP"));
        target.setHealth((float) Math.min(hp, target.getMaxHealth()));

        double memoryEp = tag.getDouble("MemoryEP");
        // A missing or zero MemoryEP leaves magicule untouched. Otherwise max magicule is set to
        // the stored value, and current magicule is only raised, never lowered.
        if (memoryEp > 0) {
            EnergyHelper.setMaxMagicule(target, memoryEp);
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            if (existence.getMagicule() < memoryEp) {
                existence.setMagicule(memoryEp);
                existence.markDirty();
            }
        }

        // Stored attributes can only raise base values, never reduce them.
        applyStoredAttribute(target, TensuraAttributes.MAX_MAGICULE, tag.getDouble("MemoryMagicule"));
        applyStoredAttribute(target, TensuraAttributes.MAX_AURA, tag.getDouble("MemoryAura"));

        // The teleport comes last and moves the target to the caster's level, position and facing.
        target.teleportTo(caster.serverLevel(), caster.getX(), caster.getY(), caster.getZ(), caster.getYRot(), caster.getXRot());
    }

    private static void applyStoredAttribute(ServerPlayer target, Holder<Attribute> attribute, double value) {
        // Missing tags read as 0, so absent values are skipped here.
        if (value <= 0) {
            return;
        }
        AttributeInstance inst = target.getAttribute(attribute);
        if (inst != null && inst.getBaseValue() < value) {
            inst.setBaseValue(value);
        }
    }

    private static boolean hasOwnerMemory(ServerPlayer owner, UUID memoryId) {
        return matchesMemoryId(owner.getMainHandItem(), memoryId) || matchesMemoryId(owner.getOffhandItem(), memoryId);
    }

    private static ItemStack copyOwnerMemory(ServerPlayer owner, UUID memoryId) {
        if (matchesMemoryId(owner.getMainHandItem(), memoryId)) {
            return owner.getMainHandItem().copy();
        }
        if (matchesMemoryId(owner.getOffhandItem(), memoryId)) {
            return owner.getOffhandItem().copy();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Shrinks by one only, so a stack of identical memories keeps the rest.
     */
    private static void consumeOwnerMemory(ServerPlayer owner, UUID memoryId) {
        if (matchesMemoryId(owner.getMainHandItem(), memoryId)) {
            owner.getMainHandItem().shrink(1);
            return;
        }
        if (matchesMemoryId(owner.getOffhandItem(), memoryId)) {
            owner.getOffhandItem().shrink(1);
        }
    }

    /**
     * A stack without a readable memory id never matches.
     */
    private static boolean matchesMemoryId(ItemStack stack, UUID memoryId) {
        UUID id = TrueHeroMemoryHelper.readMemoryId(stack);
        return id != null && id.equals(memoryId);
    }

}
