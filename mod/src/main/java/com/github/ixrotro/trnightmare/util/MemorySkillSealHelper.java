package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.effect.NecroticEffect;
import com.github.ixrotro.trnightmare.gear.MemorySwordItem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Memory weapon effects: Necrosis and temporary skill sealing.
 *
 * <ol>
 *   <li><b>Necrosis</b>: applied to a target via {@link #applyNecrosis}, which also strips
 *       Regeneration.</li>
 *   <li><b>Random skill seal</b>: on a hit outside the item cooldown, the attacker seals up to
 *       {@value #SKILLS_PER_HIT} weighted-random skills of the target. Sealed skills are stored in
 *       the entity's persistent data and restored when the seal duration expires, or when the
 *       sealer or victim dies.</li>
 *   <li><b>Spatial storage closing</b>: if the skill being sealed is an {@link ISpatialStorage}
 *       and the target is a player, the open container is closed and the instance's
 *       spatial-storage tag is cleared before sealing.</li>
 * </ol>
 *
 * <p>Sealed skills are stored as NBT entries under the key {@value #FORGOTTEN_SKILLS_TAG} in the
 * target entity's {@code getPersistentData()}.</p>
 */
public final class MemorySkillSealHelper {
    /** NBT key in the entity's persistent data that holds all sealed-skill entries. */
    public static final String FORGOTTEN_SKILLS_TAG = "trnightmare:forgotten_skills";

    // ── NBT entry field names (each list element is a CompoundTag with these keys) ──
    private static final String ENTRY_SEALER = "SealerUUID";
    private static final String ENTRY_EXPIRE = "ExpireGameTime";
    private static final String ENTRY_SKILL  = "SkillInstance";

    /** Duration of the seal per skill, in server ticks (5 minutes = 6000 ticks). */
    private static final long SEAL_DURATION_TICKS = 6000L;

    /** Ticks of melee attack cooldown on the Memory item per swing that seals skills. */
    public static final int ATTACK_COOLDOWN_TICKS = 20;

    /** Number of random skills sealed per qualifying hit. */
    public static final int SKILLS_PER_HIT = 2;

    /**
     * Duration of the Necrosis debuff, in ticks (200 = 10 seconds).
     */
    public static final int NECROSIS_DURATION_TICKS = 200;

    /**
     * Pick weights relative to 1.0 for every other skill. With one ordinary skill and one unique
     * skill, the unique one is drawn first with chance 0.125 / 1.125, about 11%.
     */
    private static final double WEIGHT_UNIQUE   = 0.125;

    /**
     * An ultimate skill is a quarter as likely as a unique one and 1/32 as likely as an ordinary
     * one.
     */
    private static final double WEIGHT_ULTIMATE = 0.03125;

    /**
     * True on this thread only while sealSkillInternal calls forgetSkill; cleared in a finally
     * block, so an exception cannot leave it set.
     */
    private static final ThreadLocal<Boolean> SEALING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * True on this thread only while restoreEntry calls updateSkill; cleared in a finally block.
     */
    private static final ThreadLocal<Boolean> RESTORING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private MemorySkillSealHelper() {}

    /**
     * Lets code that reacts to a skill being forgotten, on the same thread, tell a seal apart from
     * a normal forget.
     */
    public static boolean isSealingSkill() {
        return Boolean.TRUE.equals(SEALING.get());
    }

    public static boolean isRestoringSkill() {
        return Boolean.TRUE.equals(RESTORING.get());
    }

    /**
     * Returns {@code true} if the given skill is currently sealed on this entity
     * (i.e. it was recorded by {@link #sealSkill} and has not yet been restored).
     */
    public static boolean isSkillSealed(LivingEntity entity, @Nullable ResourceLocation skillId) {
        // A null id never matches. An entry whose snapshot cannot be parsed yields a null id and
        // is skipped.
        if (skillId == null) return false;
        CompoundTag root = entity.getPersistentData();
        if (!root.contains(FORGOTTEN_SKILLS_TAG, Tag.TAG_LIST)) return false;
        ListTag list = root.getList(FORGOTTEN_SKILLS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.contains(ENTRY_SKILL, Tag.TAG_COMPOUND)) continue;
            ResourceLocation sealedId = extractSkillId(entry.getCompound(ENTRY_SKILL));
            if (skillId.equals(sealedId)) return true;
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════
    // ── Item detection ────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════

    /**
     * Returns {@code true} if holding a Memory item in either hand.
     */
    public static boolean isHoldingMemory(LivingEntity entity) {
        return isMemoryStack(entity.getMainHandItem()) || isMemoryStack(entity.getOffhandItem());
    }

    /**
     * Returns {@code true} if the given stack is a {@link MemorySwordItem}.
     */
    public static boolean isMemoryStack(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof MemorySwordItem;
    }

    // ══════════════════════════════════════════════════════════════
    // ── Necrosis ──────────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════

    /**
     * Applies the {@link NecroticEffect} (Necrosis) to the given target for
     * {@link #NECROSIS_DURATION_TICKS} ticks, amplifier 0, with hidden particles and a visible icon.
     *
     * <p>Also calls {@link NecroticEffect#stripRegeneration} immediately.</p>
     */
    public static void applyNecrosis(LivingEntity target) {
        // If the Necrosis effect is not in the registry, no effect is added, but Regeneration is
        // still stripped.
        target.level().registryAccess()
            .registryOrThrow(Registries.MOB_EFFECT)
            .getHolder(NecroticEffect.ID)
            .ifPresent(holder -> target.addEffect(
                new MobEffectInstance(holder, NECROSIS_DURATION_TICKS, 0,
                    /* ambient= */ false,
                    /* visible= */ false,
                    /* showIcon= */ true)));

        NecroticEffect.stripRegeneration(target);
    }

    // ══════════════════════════════════════════════════════════════
    // ── Sealing ───────────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════

    /**
     * Selects up to {@value #SKILLS_PER_HIT} weighted-random sealable skills from the target and
     * seals them for {@value #SEAL_DURATION_TICKS} ticks under the attacker's UUID.
     *
     * @param attacker the player wielding the Memory weapon
     * @param victim   the entity being hit
     */
    public static void onMemoryHit(ServerPlayer attacker, LivingEntity victim) {
        // Checked before the cooldown, so hitting a dead target does not use up the cooldown.
        if (!victim.isAlive()) return;

        ItemStack memoryStack = MemoryDamageHelper.resolveMemoryStack(attacker);
        if (memoryStack == null || memoryStack.isEmpty()) return;

        // The item cooldown gates the skill-seal effect.
        if (attacker.getCooldowns().isOnCooldown(memoryStack.getItem())) return;
        // The cooldown is set before candidates are chosen, so a hit on a target with nothing
        // sealable still uses it up.
        attacker.getCooldowns().addCooldown(memoryStack.getItem(), ATTACK_COOLDOWN_TICKS);

        // Gives fewer than SKILLS_PER_HIT skills when the target has fewer eligible ones, and none
        // for an empty pool.
        List<ManasSkillInstance> candidates = pickSealCandidates(victim, SKILLS_PER_HIT);
        for (ManasSkillInstance instance : candidates) {
            sealSkill(victim, attacker, instance);
        }
    }

    /**
     * Alias for {@link #onMemoryHit}.
     */
    public static void trySealOnHit(ServerPlayer attacker, LivingEntity victim) {
        onMemoryHit(attacker, victim);
    }

    /**
     * Seals a specific skill (by ID) from {@code target}, crediting {@code sealer}.
     *
     * @return {@code true} if the skill was found, sealable, and successfully sealed
     */
    public static boolean sealSkillById(ServerPlayer target, ServerPlayer sealer,
                                         ResourceLocation skillId) {
        // An unregistered id, or a skill the target has not learned or that fails canSealInstance,
        // returns false. Otherwise sealing always reports true.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;

        return SkillAPI.getSkillsFrom(target)
                .getSkill(skill)
                .filter(MemorySkillSealHelper::canSealInstance)
                .map(inst -> sealSkill(target, sealer, inst))
                .orElse(false);
    }

    /**
     * Seals a specific skill (by ID) from {@code target} with a caller-chosen duration, crediting
     * {@code sealer}. Counterpart of {@link #sealSkillById(ServerPlayer, ServerPlayer, ResourceLocation)}
     * for non-player targets and custom durations.
     *
     * @return {@code true} if the skill was found, sealable, and successfully sealed
     */
    public static boolean sealSkillById(LivingEntity target, ServerPlayer sealer,
                                         ResourceLocation skillId, long durationTicks) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;

        return SkillAPI.getSkillsFrom(target)
                .getSkill(skill)
                .filter(MemorySkillSealHelper::canSealInstance)
                .map(inst -> sealSkill(target, sealer, inst, durationTicks))
                .orElse(false);
    }

    /** Picks up to {@code count} weighted-random eligible skill instances from the entity's container. */
    private static List<ManasSkillInstance> pickSealCandidates(LivingEntity target, int count) {
        List<ManasSkillInstance> pool = SkillAPI.getSkillsFrom(target)
                .getLearnedSkills().stream()
                .filter(MemorySkillSealHelper::canSealInstance)
                .toList();

        if (pool.isEmpty()) return List.of();

        // Build an explicit weighted pool directly from learned instances so every eligible
        // skill can be selected.
        List<WeightedSkill> weighted = new ArrayList<>();
        for (ManasSkillInstance instance : pool) {
            weighted.add(new WeightedSkill(instance, sealPickWeight(instance)));
        }

        List<ManasSkillInstance> picked = new ArrayList<>();
        // Seeded from the entity's own random source, so each call draws one long from it.
        Random rand = new Random(target.getRandom().nextLong());

        // Picks without replacement: each chosen entry is removed and the total is summed again.
        // With weights [1.0, 0.125, 0.03125] the total is 1.15625, and a roll of 1.05 lands in the
        // second band (1.0 to 1.125).
        for (int i = 0; i < count && !weighted.isEmpty(); i++) {
            double total = 0.0;
            for (WeightedSkill w : weighted) total += w.weight;
            // Only reached if every weight is zero or less; the shown weights are all positive.
            if (total <= 0.0) break;

            double roll = rand.nextDouble() * total;
            double acc = 0.0;
            for (int j = 0; j < weighted.size(); j++) {
                acc += weighted.get(j).weight;
                // acc is summed in the same order as total and roll stays below total, so one
                // entry always matches.
                if (roll <= acc) {
                    picked.add(weighted.remove(j).instance);
                    break;
                }
            }
        }

        return picked;
    }

    private static double sealPickWeight(ManasSkillInstance instance) {
        // A skill that is not a Tensura Skill gets the ordinary weight of 1.0.
        if (instance.getSkill() instanceof Skill t) {
            return switch (t.getType()) {
                case UNIQUE -> WEIGHT_UNIQUE;
                case ULTIMATE -> WEIGHT_ULTIMATE;
                default -> 1.0;
            };
        }
        return 1.0;
    }

    /**
     * Any instance with a skill and non-negative mastery can be sealed.
     */
    private static boolean canSealInstance(ManasSkillInstance instance) {
        return instance.getSkill() != null && instance.getMastery() >= 0.0;
    }

    /** Caller-specified duration variant. */
    public static boolean sealSkill(LivingEntity target, ServerPlayer sealer,
                                    ManasSkillInstance instance, long durationTicks) {
        return sealSkillInternal(target, sealer, instance, durationTicks);
    }

    /** Default duration ({@link #SEAL_DURATION_TICKS}) used by Memory-weapon random sealing. */
    private static boolean sealSkill(LivingEntity target, ServerPlayer sealer,
                                     ManasSkillInstance instance) {
        return sealSkillInternal(target, sealer, instance, SEAL_DURATION_TICKS);
    }

    private static boolean sealSkillInternal(LivingEntity target, ServerPlayer sealer,
                                             ManasSkillInstance instance, long durationTicks) {
        // Close the open container and clear the stored spatial-storage data before sealing.
        if (target instanceof ServerPlayer player && instance.getSkill() instanceof ISpatialStorage) {
            player.closeContainer();
            clearSpatialStorageTag(instance);
        }

        // Serialize the instance before touching the container
        CompoundTag snapshot = instance.toNBT();

        // Remove from the target's skills container so the skill is fully non-functional
        SEALING.set(Boolean.TRUE);
        try {
            // Order matters: the snapshot must already exist because the instance is gone from the
            // container after this call.
            SkillAPI.getSkillsFrom(target).forgetSkill(instance.getSkill());
        } finally {
            SEALING.remove();
        }

        // Expire after the given number of game ticks
        long expire = (target.level() instanceof ServerLevel sl)
                ? sl.getGameTime() + Math.max(0L, durationTicks)
                : 0L;

        // Example: game time 12000 plus the 6000-tick default expires at 18000. Negative durations
        // are treated as 0. Outside a ServerLevel the expiry is 0, so the next expiry check
        // restores the skill.
        addForgottenEntry(target, sealer.getUUID(), expire, snapshot);
        SkillAPI.getSkillsFrom(target).markDirty();
        // Always true once reached.
        return true;
    }

    /**
     * Appends a sealed-skill entry to {@link #FORGOTTEN_SKILLS_TAG} in the entity's persistent data.
     *
     * <p>The seal target is not stored in an entry field; it is the entity that owns the
     * persistent tag.</p>
     */
    private static void addForgottenEntry(LivingEntity target, UUID sealerId,
                                           long expireTick, CompoundTag skillNbt) {
        CompoundTag root = target.getPersistentData();
        // getList gives a new empty list when the key is absent, so the list must be put back into
        // root afterwards.
        ListTag list = root.getList(FORGOTTEN_SKILLS_TAG, Tag.TAG_COMPOUND);

        CompoundTag entry = new CompoundTag();
        entry.putUUID(ENTRY_SEALER, sealerId);
        entry.putLong(ENTRY_EXPIRE, expireTick);
        // Copied so later changes to the caller's tag do not alter the stored entry.
        entry.put(ENTRY_SKILL, skillNbt.copy());
        list.add(entry);
        root.put(FORGOTTEN_SKILLS_TAG, list);
    }

    // ══════════════════════════════════════════════════════════════
    // ── Restoration ───────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════

    /**
     * Restores skills on this player whose seal duration has expired.
     */
    public static void tickForgottenSkills(ServerPlayer player) {
        // Does nothing outside a server level.
        if (!(player.level() instanceof ServerLevel sl)) return;
        restoreExpired(player, sl.getGameTime());
    }

    /**
     * Restores all skills sealed <em>on</em> this player, and all skills this player sealed on
     * other online players.
     */
    public static void onPlayerDeath(ServerPlayer dead) {
        restoreAllEntries(dead);

        // Also restore skills sealed by this dead player ON others (server-side scan)
        if (!(dead.level() instanceof ServerLevel sl)) return;
        UUID deadId = dead.getUUID();
        // Only online players are scanned. Seals this player put on offline players or non-player
        // entities remain until they expire or the victim dies.
        for (ServerPlayer online : sl.getServer().getPlayerList().getPlayers()) {
            if (online.getUUID().equals(deadId)) continue;
            restoreEntriesSealedBy(online, deadId);
        }
    }

    /**
     * Restores all skills sealed on a LivingEntity when it dies.
     */
    public static void onEntityDeath(LivingEntity dead) {
        restoreAllEntries(dead);
    }

    // ── Internal NBT restoration helpers ──────────────────────────────────────

    private static void restoreAllEntries(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        if (!root.contains(FORGOTTEN_SKILLS_TAG, Tag.TAG_LIST)) return;
        ListTag list = root.getList(FORGOTTEN_SKILLS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            restoreEntry(entity, list.getCompound(i));
        }
        // Every entry is dropped, including any whose restore failed and was ignored.
        root.remove(FORGOTTEN_SKILLS_TAG);
    }

    private static void restoreEntriesSealedBy(ServerPlayer victim, UUID sealerId) {
        CompoundTag root = victim.getPersistentData();
        if (!root.contains(FORGOTTEN_SKILLS_TAG, Tag.TAG_LIST)) return;
        ListTag list = root.getList(FORGOTTEN_SKILLS_TAG, Tag.TAG_COMPOUND);
        ListTag remaining = new ListTag();

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries with no sealer UUID are kept.
            if (entry.hasUUID(ENTRY_SEALER) && entry.getUUID(ENTRY_SEALER).equals(sealerId)) {
                restoreEntry(victim, entry);
            } else {
                remaining.add(entry);
            }
        }

        if (remaining.isEmpty()) {
            root.remove(FORGOTTEN_SKILLS_TAG);
        } else {
            root.put(FORGOTTEN_SKILLS_TAG, remaining);
        }
    }

    private static void restoreExpired(LivingEntity entity, long now) {
        CompoundTag root = entity.getPersistentData();
        if (!root.contains(FORGOTTEN_SKILLS_TAG, Tag.TAG_LIST)) return;
        ListTag list = root.getList(FORGOTTEN_SKILLS_TAG, Tag.TAG_COMPOUND);
        ListTag remaining = new ListTag();

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // An entry with no expiry field never expires by time; it is only restored through a
            // death. An expiry of 0 is restored on the first check.
            if (entry.contains(ENTRY_EXPIRE) && now >= entry.getLong(ENTRY_EXPIRE)) {
                restoreEntry(entity, entry);
            } else {
                remaining.add(entry);
            }
        }

        if (remaining.isEmpty()) {
            root.remove(FORGOTTEN_SKILLS_TAG);
        } else {
            root.put(FORGOTTEN_SKILLS_TAG, remaining);
        }
    }

    /**
     * A malformed entry, or one without a skill snapshot, restores nothing. The caller still
     * removes it from the list.
     */
    private static void restoreEntry(LivingEntity entity, CompoundTag entry) {
        if (!entry.contains(ENTRY_SKILL, Tag.TAG_COMPOUND)) return;
        try {
            ManasSkillInstance sealed = ManasSkillInstance.fromNBT(entry.getCompound(ENTRY_SKILL));

            // Keep any skill state gained while sealed, overlaid with the sealed snapshot.
            ManasSkillInstance restored = SkillAPI.getSkillsFrom(entity)
                .getSkill(sealed.getSkill())
                .map(existing -> {
                    // The sealed snapshot's keys overwrite the current instance's. Keys present
                    // only on the current instance, for example a skill learned again while
                    // sealed, are kept.
                    CompoundTag merged = existing.toNBT();
                    merged.merge(sealed.toNBT());
                    return ManasSkillInstance.fromNBT(merged);
                })
                .orElse(sealed);

            // Lets code reacting to the update on this thread see that it comes from a restore.
            RESTORING.set(Boolean.TRUE);
            try {
                SkillAPI.getSkillsFrom(entity)
                    .updateSkill(restored, true);
                SkillAPI.getSkillsFrom(entity).markDirty();
            } finally {
                RESTORING.remove();
            }
        } catch (Exception ignored) {
            // Silently ignore malformed or incompatible snapshots
        }
    }

    @Nullable
    private static ResourceLocation extractSkillId(CompoundTag skillTag) {
        // Returns null when the snapshot cannot be parsed.
        try {
            return ManasSkillInstance.fromNBT(skillTag).getSkillId();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void clearSpatialStorageTag(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        if (tag != null) {
            // A null tag means there is no stored spatial-storage data to clear.
            tag.remove("SpatialStorage");
        }
    }

    // ── Suggestion helpers for the command ────────────────────────────────────

    /**
     * Returns a sorted, distinct list of the target's currently learned skill IDs for tab-completion.
     */
    public static List<ResourceLocation> suggestSkillIds(ServerPlayer target) {
        // Sorted by string form, so suggestions come in a stable order. Duplicate ids are
        // collapsed.
        return SkillAPI.getSkillsFrom(target)
                .getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkillId)
                .distinct()
                .sorted((a, b) -> a.toString().compareTo(b.toString()))
                .toList();
    }

    private record WeightedSkill(ManasSkillInstance instance, double weight) {}
}
