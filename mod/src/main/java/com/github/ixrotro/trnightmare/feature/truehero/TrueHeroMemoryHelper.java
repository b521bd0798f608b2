/*
 * Snapshots a living entity into a heroic memory item (saved entity data, energy, stat values and
 * its inheritable skills) and can later spawn that entity again under its owner's control.
 * Memories live in the True Hero skill's spatial storage, and the first nine slots count as
 * active. syncActiveMemoryBonuses totals those slots into player attribute modifiers and grants
 * their skills as tagged assimilated skills, pruning any that no active memory still backs. A
 * string of the active slots' memory ids is kept on the skill instance so slot changes can be
 * detected. Spawned entities carry a countdown in persistent data that keeps reapplying their
 * energy, and sentient ones are marked so they return to the banner as a memory.
 */
package com.github.ixrotro.trnightmare.feature.truehero;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueHeroSkill;
import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSnapshotHelper;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.template.TensuraMountEntity;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class TrueHeroMemoryHelper {
    /**
     * Key for a memory's identity, written both into item custom data and into a spawned sentient
     * entity's persistent data, so that a spawned and returned entity keeps the same id.
     */
    public static final String TAG_MEMORY_ID = "MemoryId";
    /** Marks skill instances granted through memory assimilation. */
    public static final String TAG_ASSIMILATED = "TrueHeroMemoryAssimilated";
    /**
     * Written on assimilated skill instances. It holds the id of the memory that most recently
     * granted the skill and is rewritten on every sync.
     */
    public static final String TAG_ASSIMILATED_FROM = "TrueHeroMemoryId";
    /**
     * Key on the True Hero instance tag holding the slot signature built by buildActiveSignature.
     */
    public static final String INSTANCE_ACTIVE_SIGNATURE = "ActiveMemorySignature";
    /** Set on sentient entities spawned from a memory. */
    public static final String PD_EINHERJAR = "TrueHeroEinherjar";
    /**
     * Owner UUID stored on a sentient spawn. tryReturnEinherjarToBanner reads it to find the
     * player whose banner the entity returns to.
     */
    public static final String PD_EINHERJAR_OWNER = "TrueHeroEinherjarOwner";

    /**
     * Fixed modifier ids: applyMemoryAttributeBonus removes by id before adding, so each attribute
     * carries at most one memory modifier and repeated syncs replace rather than stack it.
     */
    private static final ResourceLocation MEMORY_MAGICULE_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_memory_magicule");
    private static final ResourceLocation MEMORY_AURA_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_memory_aura");
    private static final ResourceLocation MEMORY_HEALTH_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_memory_health");
    private static final ResourceLocation MEMORY_ATTACK_DAMAGE_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_memory_attack_damage");
    private static final ResourceLocation MEMORY_ARMOR_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_memory_armor");

    /**
     * Static helpers only; no instances.
     */
    private TrueHeroMemoryHelper() {
    }

    /**
     * Looked up on each call, so a config change takes effect at the next sync.
     */
    private static NightmareUltSkillConfig.TrueHero cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueHero;
    }

    /**
     * One active banner slot read from a memory's tag; the health, attack damage and armor values
     * are raw stats that are scaled and capped later, not bonuses.
     */
    private record ActiveMemoryEntry(int slot, UUID memoryId, double magicule, double aura,
                                     double healthValue, double attackDamageValue, double armorValue,
                                     Set<ResourceLocation> skillIds) {
    }

    /**
     * Returns ItemStack.EMPTY for clone-learning targets and for entities TrueHeroEinherjarHelper
     * refuses to store. Otherwise it records both base and final magicule and aura values so
     * restoreAttribute can prefer the base, plus the owner whose UUID later gates spawning.
     */
    public static ItemStack createMemory(LivingEntity subordinate, Player owner) {
        if (ImitatorSnapshotHelper.isCloneLearningTarget(subordinate)) return ItemStack.EMPTY;
        if (!TrueHeroEinherjarHelper.canStorePlayerMemory(subordinate)) return ItemStack.EMPTY;

        ItemStack memory = new ItemStack(NightmareTools.HEROIC_MEMORY.get());
        memory.set(DataComponents.CUSTOM_NAME,
                Component.translatable("trnightmare.true_hero.memory_name", subordinate.getName())
                        .withStyle(ChatFormatting.GOLD));

        CompoundTag compound = ItemStackDataCompat.copyOrEmptyTag(memory);
        CompoundTag entityData = new CompoundTag();
        subordinate.saveWithoutId(entityData);
        compound.put("MemoryData", entityData);
        compound.putDouble("MemoryEP", EnergyHelper.getMaxEP(subordinate));
        var memoryExistence = TensuraStorages.getExistenceFrom(subordinate);
        compound.putDouble("MemoryRawEP", memoryExistence.getEP());
        compound.putDouble("MemoryGainedEP", memoryExistence.getGainedEP());
        compound.putDouble("MemoryMagiculeBase", readAttributeBase(subordinate, TensuraAttributes.MAX_MAGICULE));
        compound.putDouble("MemoryAuraBase", readAttributeBase(subordinate, TensuraAttributes.MAX_AURA));
        compound.putDouble("MemoryMagicule", readAttributeValue(subordinate, TensuraAttributes.MAX_MAGICULE));
        compound.putDouble("MemoryAura", readAttributeValue(subordinate, TensuraAttributes.MAX_AURA));
        compound.putDouble("MemoryMaxHealthStat", readAttributeValue(subordinate, Attributes.MAX_HEALTH));
        compound.putDouble("MemoryAttackDamage", readAttributeValue(subordinate, Attributes.ATTACK_DAMAGE));
        compound.putDouble("MemoryArmor", readAttributeValue(subordinate, Attributes.ARMOR));
        compound.putString("EntityType", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(subordinate.getType())));
        compound.putString("MemoryOwner", owner.getUUID().toString());
        // The id comes from the saved entity data's UUID when present, otherwise it is random, so
        // snapshotting the same entity twice gives the same id.
        compound.putUUID(TAG_MEMORY_ID, resolveMemoryId(entityData, null));

        ListTag skills = new ListTag();
        for (var learned : SkillAPI.getSkillsFrom(subordinate).getLearnedSkills()) {
            // Only permanent, settled skills are kept: temporary ones, negative mastery and any
            // with a remove time other than -1 are skipped, which also excludes the -2 remove time
            // given to assimilated skills.
            if (learned == null || learned.getSkill() == null || learned.isTemporarySkill()) continue;
            if (learned.getMastery() < 0) continue;
            if (learned.getRemoveTime() != -1) continue;
            // Ultimate skills are not inheritable from memories.
            if (learned.getSkill() instanceof Skill inheritable
                    && inheritable.getType() == Skill.SkillType.ULTIMATE) continue;
            skills.add(StringTag.valueOf(learned.getSkillId().toString()));
        }
        compound.put("MemorySkills", skills);

        // Heals the snapshot before it is written; passing the live entity makes max HP come from
        // getMaxHealth instead of stored keys.
        healMemoryToFull(compound, entityData, subordinate);
        ItemStackDataCompat.applyTag(memory, compound);
        return memory;
    }

    /** Restore full HP/SHP when a memory is stored in the True Hero banner. */
    public static void healMemoryToFull(ItemStack memory) {
        // Silently does nothing for stacks that are not memories or carry no custom data.
        if (!HeroicMemoryItem.isMemory(memory) || !ItemStackDataCompat.hasCustomData(memory)) return;
        var compound = ItemStackDataCompat.copyOrEmptyTag(memory);
        var entityData = compound.contains("MemoryData") ? compound.getCompound("MemoryData") : new CompoundTag();
        healMemoryToFull(compound, entityData, null);
        // Backfills a missing memory id in the same write, so a banner-stored memory always leaves
        // here with an id.
        ensureMemoryId(compound, entityData);
        // entityData is put back explicitly so that a freshly created compound, used when
        // MemoryData was absent, also ends up stored with its healed Health.
        compound.put("MemoryData", entityData);
        ItemStackDataCompat.applyTag(memory, compound);
    }

    /**
     * Max HP is chosen in order: live getMaxHealth, stored MemoryMaxHP, saved Health (at least 1)
     * when the entity data has Attributes, then MemoryHP (at least 1). Example: no source,
     * MemoryMaxHP 0, Attributes present, Health 12.5 gives 12.5 for MemoryMaxHP, MemoryHP and the
     * entity Health. Spiritual health uses the live attribute or MemoryMaxSHP, else the larger
     * stored SHP value.
     */
    private static void healMemoryToFull(CompoundTag compound, CompoundTag entityData, @Nullable LivingEntity source) {
        double maxHp = source != null ? source.getMaxHealth() : compound.getDouble("MemoryMaxHP");
        if (maxHp <= 0) {
            maxHp = entityData.contains("Attributes") ? Math.max(1, entityData.getFloat("Health")) : 0;
        }
        if (maxHp <= 0) maxHp = Math.max(compound.getDouble("MemoryHP"), 1);
        compound.putDouble("MemoryMaxHP", maxHp);
        compound.putDouble("MemoryHP", maxHp);
        entityData.putFloat("Health", (float) maxHp);

        double maxShp = source != null
                ? readAttributeValue(source, TensuraAttributes.MAX_SPIRITUAL_HEALTH)
                : compound.getDouble("MemoryMaxSHP");
        if (maxShp <= 0) maxShp = Math.max(compound.getDouble("MemorySHP"), compound.getDouble("MemoryMaxSHP"));
        compound.putDouble("MemoryMaxSHP", maxShp);
        compound.putDouble("MemorySHP", maxShp);
    }

    /**
     * Returns null for non-memories. Otherwise it returns the existing or newly assigned id and
     * rewrites the stack's data either way.
     */
    public static UUID ensureMemoryId(ItemStack memory) {
        if (!HeroicMemoryItem.isMemory(memory) || !ItemStackDataCompat.hasCustomData(memory)) return null;
        var compound = ItemStackDataCompat.copyOrEmptyTag(memory);
        var entityData = compound.contains("MemoryData") ? compound.getCompound("MemoryData") : new CompoundTag();
        UUID id = ensureMemoryId(compound, entityData);
        compound.put("MemoryData", entityData);
        ItemStackDataCompat.applyTag(memory, compound);
        return id;
    }

    private static UUID ensureMemoryId(CompoundTag compound, CompoundTag entityData) {
        // An id already on the item always wins, so re-snapshots never change it.
        if (compound.hasUUID(TAG_MEMORY_ID)) return compound.getUUID(TAG_MEMORY_ID);
        UUID id = resolveMemoryId(entityData, null);
        compound.putUUID(TAG_MEMORY_ID, id);
        return id;
    }

    /**
     * Prefers the UUID inside the saved entity data. Every caller here passes a null fallback, so
     * a missing UUID yields a fresh random one.
     */
    private static UUID resolveMemoryId(CompoundTag entityData, @Nullable UUID fallback) {
        if (entityData != null && entityData.hasUUID("UUID")) {
            return entityData.getUUID("UUID");
        }
        return fallback != null ? fallback : UUID.randomUUID();
    }

    @Nullable
    public static UUID readMemoryId(ItemStack memory) {
        if (!HeroicMemoryItem.isMemory(memory) || !ItemStackDataCompat.hasCustomData(memory)) return null;
        var compound = ItemStackDataCompat.copyOrEmptyTag(memory);
        if (compound.hasUUID(TAG_MEMORY_ID)) return compound.getUUID(TAG_MEMORY_ID);
        var entityData = compound.contains("MemoryData") ? compound.getCompound("MemoryData") : new CompoundTag();
        return resolveMemoryId(entityData, null);
    }

    /**
     * Heals and ids the memory, then puts it into the first empty slot of the whole container,
     * saves and resyncs bonuses. When every slot is full, the memory goes to the player's
     * inventory or, failing that, is dropped at the player.
     */
    public static void storeMemoryInBanner(ServerPlayer player, ManasSkillInstance instance, ItemStack memory) {
        healMemoryToFull(memory);
        ensureMemoryId(memory);
        TrueHeroSkill skill = UltimateSkills.TRUE_HERO.get();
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
     * Scans every slot, not only the nine active ones; a null id never matches.
     */
    public static boolean hasMemoryInBanner(ServerPlayer player, ManasSkillInstance instance, UUID memoryId) {
        if (memoryId == null) return false;
        TrueHeroSkill skill = UltimateSkills.TRUE_HERO.get();
        SpatialStorageContainer container = skill.getSpatialStorage(instance, player.registryAccess());
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty() || !HeroicMemoryItem.isMemory(stack)) continue;
            UUID currentId = readMemoryId(stack);
            if (memoryId.equals(currentId)) return true;
        }
        return false;
    }

    public static void reduceOwnerMaxMagicule(Player owner, LivingEntity subordinate) {
        // No-op.
    }

    @Nullable
    public static LivingEntity spawnFromMemory(ServerLevel level, Player owner, ItemStack memory, boolean sentient) {
        if (!HeroicMemoryItem.isMemory(memory) || !ItemStackDataCompat.hasCustomData(memory)) return null;
        var tag = ItemStackDataCompat.copyOrEmptyTag(memory);
        if (tag.contains("MemoryOwner") && !owner.getUUID().toString().equals(tag.getString("MemoryOwner"))) {
            return null;
        }

        ResourceLocation typeId = ResourceLocation.tryParse(tag.getString("EntityType"));
        if (typeId == null) return null;
        var type = BuiltInRegistries.ENTITY_TYPE.get(typeId);
        if (type == null) return null;
        Entity spawned = type.create(level);
        if (!(spawned instanceof LivingEntity living)) return null;

        var entityData = tag.getCompound("MemoryData");
        // Loading the snapshot first lets the following energy restore and heal override the saved
        // values.
        living.load(entityData);
        restoreMemoryEnergy(living, tag);
        // Healing comes after the energy restore so the entity starts at its post-load maximum
        // health.
        living.setHealth(living.getMaxHealth());
        living.setPos(owner.getX(), owner.getY(), owner.getZ());
        // Ownership is set before the entity joins the level, so it is added already owned and
        // without a target.
        applyEinherjarOwnership(living, owner);
        level.addFreshEntity(living);

        // Energy is applied once more after the entity is in the level, and the same values are
        // then queued for tickPendingRestore.
        restoreMemoryEnergy(living, tag);
        CompoundTag pending = new CompoundTag();
        // Only keys present on the memory are copied, so restoreMemoryEnergy makes the same
        // fallbacks as it would on the full tag.
        for (String key : RESTORE_KEYS) {
            if (tag.contains(key)) pending.putDouble(key, tag.getDouble(key));
        }
        pending.putInt("Ticks", RESTORE_TICKS);
        living.getPersistentData().put(PD_PENDING_RESTORE, pending);

        // Sentient spawns get the Einherjar marks and the memory id that
        // tryReturnEinherjarToBanner needs to rebuild the memory with the same identity.
        if (sentient) {
            AlternativeParallelHelper.grantCombatCloneSentient(living);
            living.getPersistentData().putBoolean(PD_EINHERJAR, true);
            living.getPersistentData().putUUID(PD_EINHERJAR_OWNER, owner.getUUID());
            if (tag.hasUUID(TAG_MEMORY_ID)) {
                living.getPersistentData().putUUID(TAG_MEMORY_ID, tag.getUUID(TAG_MEMORY_ID));
            }
        }
        return living;
    }

    /**
     * Persistent-data key of the queued restore compound, which holds RESTORE_KEYS values plus a
     * Ticks counter.
     */
    public static final String PD_PENDING_RESTORE = "TrueHeroPendingEnergyRestore";
    /**
     * Number of tickPendingRestore calls that reapply energy after a spawn.
     */
    private static final int RESTORE_TICKS = 20;
    /**
     * Exactly the seven keys restoreMemoryEnergy reads.
     */
    private static final String[] RESTORE_KEYS = {
            "MemoryRawEP", "MemoryGainedEP", "MemoryEP",
            "MemoryMagiculeBase", "MemoryAuraBase", "MemoryMagicule", "MemoryAura"
    };

    /**
     * Returns 0 when the entity lacks the attribute; restoreAttribute treats that as "no base
     * stored".
     */
    private static double readAttributeBase(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0 : instance.getBaseValue();
    }

    /**
     * A positive stored base is set directly. Otherwise a positive stored final value is reached
     * by shifting the base by the gap to the current value. Example: base 100, current value 150
     * from +50 in additive modifiers, wanted 200 gives base 150 and value 200. The base is clamped
     * at 0, and when neither key is positive nothing changes.
     */
    private static void restoreAttribute(LivingEntity living, Holder<Attribute> attribute, CompoundTag tag,
                                         String baseKey, String valueKey) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance == null) return;
        if (tag.contains(baseKey) && tag.getDouble(baseKey) > 0) {
            instance.setBaseValue(tag.getDouble(baseKey));
        } else if (tag.contains(valueKey) && tag.getDouble(valueKey) > 0) {
            double wanted = tag.getDouble(valueKey);
            instance.setBaseValue(Math.max(0.0, instance.getBaseValue() + (wanted - instance.getValue())));
        }
    }

    /**
     * Attributes are restored before the pools, so the magicule and aura fills below use the
     * memory's maxima.
     */
    public static void restoreMemoryEnergy(LivingEntity living, CompoundTag tag) {
        restoreAttribute(living, TensuraAttributes.MAX_MAGICULE, tag, "MemoryMagiculeBase", "MemoryMagicule");
        restoreAttribute(living, TensuraAttributes.MAX_AURA, tag, "MemoryAuraBase", "MemoryAura");

        // Overwrite raw Existence values with the memory snapshot.
        var existence = TensuraStorages.getExistenceFrom(living);
        // MemoryRawEP is preferred over MemoryEP, and EP is only overwritten when positive, while
        // gained EP is written whenever the key exists, even as 0.
        double ep = tag.contains("MemoryRawEP") ? tag.getDouble("MemoryRawEP") : tag.getDouble("MemoryEP");
        if (ep > 0) existence.setEP(ep);
        if (tag.contains("MemoryGainedEP")) existence.setGainedEP(tag.getDouble("MemoryGainedEP"));
        existence.setMagicule(EnergyHelper.getMaxMagicule(living));
        AttributeInstance maxAura = living.getAttribute(TensuraAttributes.MAX_AURA);
        if (maxAura != null) existence.setAura(maxAura.getValue());
        existence.markDirty();
    }

    /** Re-applies the stored energy restore each tick until its countdown runs out. */
    public static void tickPendingRestore(LivingEntity living) {
        CompoundTag data = living.getPersistentData();
        if (!data.contains(PD_PENDING_RESTORE)) return;
        CompoundTag pending = data.getCompound(PD_PENDING_RESTORE);
        restoreMemoryEnergy(living, pending);
        // Ticks starts at RESTORE_TICKS, so a queued restore runs 20 times. A compound without
        // Ticks reads 0 and is removed after one run.
        int left = pending.getInt("Ticks") - 1;
        if (left <= 0) {
            data.remove(PD_PENDING_RESTORE);
        } else {
            pending.putInt("Ticks", left);
            // The updated compound is stored again under the same key.
            data.put(PD_PENDING_RESTORE, pending);
        }
    }

    /**
     * Sets the permanent owner and clears any temporary owner on the entity's existence data, then
     * fires the force-tame event. It tames an ISubordinate unless the event result is false and
     * clears a Mob's target. The type chain then sets ownership for tamable animals, mounts or
     * Tensura tamables, or tames a still-untamed subordinate.
     */
    private static void applyEinherjarOwnership(LivingEntity living, Player owner) {
        UUID ownerId = owner.getUUID();
        var existence = TensuraStorages.getExistenceFrom(living);
        existence.setPermanentOwner(ownerId);
        existence.setTemporaryOwner(null);
        existence.markDirty();

        var tameResult = TensuraEntityEvents.FORCE_TAME_EVENT
                .invoker()
                .tame(living, owner, true);
        // The later ISubordinate branch checks isTame, so a subordinate tamed here is not tamed
        // twice.
        if (!tameResult.isFalse() && living instanceof ISubordinate sub) {
            sub.tame(owner);
        }
        if (living instanceof Mob mob) {
            SubordinateHelper.removeTarget(mob);
        }

        if (living instanceof TamableAnimal tamable) {
            tamable.setTame(true, true);
            tamable.setOwnerUUID(ownerId);
        } else if (living instanceof TensuraMountEntity mount) {
            mount.resetOwner(ownerId);
        } else if (living instanceof TensuraTamableEntity tensuraTamable) {
            tensuraTamable.resetOwner(ownerId);
        } else if (living instanceof ISubordinate sub && !sub.isTame()) {
            sub.tame(owner);
        }
    }

    /**
     * Returns false unless the victim carries both Einherjar marks, its owner is a ServerPlayer in
     * the victim's level, and that owner still has True Hero. Otherwise the memory is rebuilt from
     * the victim's current state and stored in the banner.
     */
    public static boolean tryReturnEinherjarToBanner(LivingEntity victim) {
        if (!victim.getPersistentData().getBoolean(PD_EINHERJAR)) return false;
        if (!victim.getPersistentData().hasUUID(PD_EINHERJAR_OWNER)) return false;

        UUID ownerId = victim.getPersistentData().getUUID(PD_EINHERJAR_OWNER);
        if (!(victim.level().getPlayerByUUID(ownerId) instanceof ServerPlayer owner)) return false;

        Optional<ManasSkillInstance> instance = trueHeroInstance(owner);
        if (instance.isEmpty()) return false;

        ItemStack memory = createMemory(victim, owner);
        // The id carried from spawning replaces the one createMemory derived, so the returned
        // memory matches the one that was spawned.
        if (victim.getPersistentData().hasUUID(TAG_MEMORY_ID)) {
            CompoundTag compound = ItemStackDataCompat.copyOrEmptyTag(memory);
            compound.putUUID(TAG_MEMORY_ID, victim.getPersistentData().getUUID(TAG_MEMORY_ID));
            ItemStackDataCompat.applyTag(memory, compound);
        }
        storeMemoryInBanner(owner, instance.get(), memory);
        owner.displayClientMessage(
                Component.translatable("trnightmare.true_hero.memory_returned", victim.getName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    /**
     * Empty when the player has not learned True Hero.
     */
    public static Optional<ManasSkillInstance> trueHeroInstance(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) UltimateSkills.TRUE_HERO.get());
    }

    /**
     * A player without the skill counts as not toggled.
     */
    public static boolean bannerToggled(Player player) {
        return trueHeroInstance(player)
                .map(ManasSkillInstance::isToggled)
                .orElse(false);
    }

    /** Applies stat bonuses and assimilated skills from the active memory slots. */
    public static void syncActiveMemoryBonuses(Player player, ManasSkillInstance instance) {
        // Only server players are processed; client-side calls return at once.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        TrueHeroSkill skill = UltimateSkills.TRUE_HERO.get();
        SpatialStorageContainer container = skill.getSpatialStorage(instance, serverPlayer.registryAccess());
        // Missing ids are persisted first, so the signature and the TAG_ASSIMILATED_FROM values
        // use ids that stay stable.
        boolean containerDirty = persistMissingMemoryIds(container);
        ActiveMemoryEntry[] slots = readActiveSlotEntries(container);
        String signature = buildActiveSignature(slots);

        Set<ResourceLocation> requiredSkills = new LinkedHashSet<>();
        double totalMagicule = 0.0;
        double totalAura = 0.0;
        double totalHealthBonusRaw = 0.0;
        double totalAttackDamageBonusRaw = 0.0;
        double totalArmorBonusRaw = 0.0;
        List<ActiveMemoryEntry> active = new ArrayList<>();

        // Empty active slots are null and skipped, so the totals cover at most nine memories.
        for (ActiveMemoryEntry entry : slots) {
            if (entry == null) continue;
            active.add(entry);
            totalMagicule += entry.magicule();
            totalAura += entry.aura();
            totalHealthBonusRaw += entry.healthValue();
            totalAttackDamageBonusRaw += entry.attackDamageValue();
            totalArmorBonusRaw += entry.armorValue();
            requiredSkills.addAll(entry.skillIds());
        }

        // Health, attack damage and armor are scaled by memoryStatBonusPercent and capped;
        // magicule and aura are added in full. Example: raw health 20 + 40 with percent 0.1 gives
        // 6, and a cap of 5 reduces it to 5.
        NightmareUltSkillConfig.TrueHero config = cfg();
        double totalHealthBonus = capMemoryBonus(totalHealthBonusRaw * config.memoryStatBonusPercent,
                config.memoryMaxHealthBonus);
        double totalAttackDamageBonus = capMemoryBonus(totalAttackDamageBonusRaw * config.memoryStatBonusPercent,
                config.memoryMaxAttackDamageBonus);
        double totalArmorBonus = capMemoryBonus(totalArmorBonusRaw * config.memoryStatBonusPercent,
                config.memoryMaxArmorBonus);

        // Pruning runs against the union of all active memories' skills, so a skill shared by two
        // memories survives while either is active.
        pruneStaleAssimilatedSkills(serverPlayer, requiredSkills);
        applyMemoryAttributeBonus(serverPlayer, TensuraAttributes.MAX_MAGICULE, MEMORY_MAGICULE_MOD, totalMagicule);
        applyMemoryAttributeBonus(serverPlayer, TensuraAttributes.MAX_AURA, MEMORY_AURA_MOD, totalAura);
        applyMemoryAttributeBonus(serverPlayer, Attributes.MAX_HEALTH, MEMORY_HEALTH_MOD, totalHealthBonus);
        applyMemoryAttributeBonus(serverPlayer, Attributes.ATTACK_DAMAGE, MEMORY_ATTACK_DAMAGE_MOD, totalAttackDamageBonus);
        applyMemoryAttributeBonus(serverPlayer, Attributes.ARMOR, MEMORY_ARMOR_MOD, totalArmorBonus);

        double newMaxMagicule = serverPlayer.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double newMaxAura = serverPlayer.getAttributeValue(TensuraAttributes.MAX_AURA);
        double newMaxHealth = serverPlayer.getAttributeValue(Attributes.MAX_HEALTH);
        // Current magicule, aura and health are lowered to the new maxima when a modifier shrank;
        // values below the maxima are left alone.
        TensuraPlayerCapability.getFrom(serverPlayer).ifPresent(cap -> {
            if (cap.getMagicule() > newMaxMagicule) {
                cap.setMagicule(newMaxMagicule);
            }
            if (cap.getAura() > newMaxAura) {
                cap.setAura(newMaxAura);
            }
            TensuraPlayerCapability.sync(serverPlayer);
        });
        if (serverPlayer.getHealth() > newMaxHealth) {
            serverPlayer.setHealth((float) newMaxHealth);
        }

        // Granting runs after pruning, so a still-required skill is neither forgotten nor learned
        // twice.
        grantMissingAssimilatedSkills(serverPlayer, active);

        instance.getOrCreateTag().putString(INSTANCE_ACTIVE_SIGNATURE, signature);
        instance.markDirty();
        // The container is saved only when ids were backfilled; the bonuses themselves never
        // change it.
        if (containerDirty) {
            skill.saveContainer(instance, serverPlayer, container);
        }
    }

    /**
     * Forgets every assimilated skill and clears all five modifiers, since a zero amount only
     * removes. Removing the signature makes activeSlotsChanged report a change on its next call,
     * because a built signature is never empty.
     */
    public static void releaseAllAssimilation(Player player, ManasSkillInstance instance) {
        pruneStaleAssimilatedSkills(player, Set.of());
        applyMemoryAttributeBonus(player, TensuraAttributes.MAX_MAGICULE, MEMORY_MAGICULE_MOD, 0.0);
        applyMemoryAttributeBonus(player, TensuraAttributes.MAX_AURA, MEMORY_AURA_MOD, 0.0);
        applyMemoryAttributeBonus(player, Attributes.MAX_HEALTH, MEMORY_HEALTH_MOD, 0.0);
        applyMemoryAttributeBonus(player, Attributes.ATTACK_DAMAGE, MEMORY_ATTACK_DAMAGE_MOD, 0.0);
        applyMemoryAttributeBonus(player, Attributes.ARMOR, MEMORY_ARMOR_MOD, 0.0);

        if (player instanceof ServerPlayer serverPlayer) {
            double newMaxMagicule = serverPlayer.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            double newMaxAura = serverPlayer.getAttributeValue(TensuraAttributes.MAX_AURA);
            double newMaxHealth = serverPlayer.getAttributeValue(Attributes.MAX_HEALTH);
            TensuraPlayerCapability.getFrom(serverPlayer).ifPresent(cap -> {
                if (cap.getMagicule() > newMaxMagicule) {
                    cap.setMagicule(newMaxMagicule);
                }
                if (cap.getAura() > newMaxAura) {
                    cap.setAura(newMaxAura);
                }
                TensuraPlayerCapability.sync(serverPlayer);
            });
            if (serverPlayer.getHealth() > newMaxHealth) {
                serverPlayer.setHealth((float) newMaxHealth);
            }
        }

        instance.getOrCreateTag().remove(INSTANCE_ACTIVE_SIGNATURE);
        instance.markDirty();
    }

    /**
     * Compares slot-by-slot memory ids only. Moving a memory between active slots counts as a
     * change, while different stats under the same id do not; a missing stored signature reads as
     * empty and so always differs.
     */
    public static boolean activeSlotsChanged(ManasSkillInstance instance, SpatialStorageContainer container) {
        ActiveMemoryEntry[] slots = readActiveSlotEntries(container);
        String signature = buildActiveSignature(slots);
        return !signature.equals(instance.getOrCreateTag().getString(INSTANCE_ACTIVE_SIGNATURE));
    }

    /** @deprecated Use {@link #syncActiveMemoryBonuses} instead. */
    @Deprecated
    public static void syncActiveMemorySkills(Player player, ManasSkillInstance instance) {
        syncActiveMemoryBonuses(player, instance);
    }

    /**
     * Covers only the nine active slots. Each memory is ided on a copy, and the slot is replaced
     * only when the stored id differs from what was read before; the result tells the caller
     * whether to save.
     */
    private static boolean persistMissingMemoryIds(SpatialStorageContainer container) {
        boolean dirty = false;
        for (int i = 0; i < Math.min(9, container.getContainerSize()); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty() || !HeroicMemoryItem.isMemory(stack)) continue;
            UUID before = readMemoryId(stack);
            ItemStack copy = stack.copy();
            ensureMemoryId(copy);
            UUID after = readMemoryId(copy);
            if (after != null && (before == null || !after.equals(before))) {
                container.setItem(i, copy);
                dirty = true;
            }
        }
        return dirty;
    }

    @Nullable
    private static ActiveMemoryEntry readActiveSlotEntry(SpatialStorageContainer container, int slot) {
        if (slot >= container.getContainerSize()) return null;
        ItemStack stack = container.getItem(slot);
        if (!HeroicMemoryItem.isMemory(stack) || !ItemStackDataCompat.hasCustomData(stack)) return null;
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        UUID memoryId = tag.hasUUID(TAG_MEMORY_ID)
                ? tag.getUUID(TAG_MEMORY_ID)
                : resolveMemoryId(tag.getCompound("MemoryData"), null);
        double healthValue = tag.contains("MemoryMaxHealthStat")
                ? tag.getDouble("MemoryMaxHealthStat")
                : (tag.contains("MemoryMaxHP") ? tag.getDouble("MemoryMaxHP") : 0.0);
        double attackDamageValue = tag.contains("MemoryAttackDamage") ? tag.getDouble("MemoryAttackDamage") : 0.0;
        double armorValue = tag.contains("MemoryArmor") ? tag.getDouble("MemoryArmor") : 0.0;
        return new ActiveMemoryEntry(
                slot,
                memoryId,
                readMagicule(stack, tag),
                readAura(stack, tag),
                healthValue,
                attackDamageValue,
                armorValue,
                readMemorySkillIds(tag));
    }

    /**
     * Always nine entries, one per active slot, with null for empty or out-of-range slots.
     */
    private static ActiveMemoryEntry[] readActiveSlotEntries(SpatialStorageContainer container) {
        ActiveMemoryEntry[] entries = new ActiveMemoryEntry[9];
        for (int i = 0; i < 9; i++) {
            entries[i] = readActiveSlotEntry(container, i);
        }
        return entries;
    }

    /**
     * Unparseable ids are dropped and duplicates collapse, while the listed order is kept.
     */
    private static Set<ResourceLocation> readMemorySkillIds(CompoundTag tag) {
        Set<ResourceLocation> skills = new LinkedHashSet<>();
        ListTag list = tag.getList("MemorySkills", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) skills.add(id);
        }
        return skills;
    }

    /**
     * Example: one memory with id A in slot 0 and the rest empty gives "A|-|-|-|-|-|-|-|-", nine
     * fields joined by eight pipes.
     */
    private static String buildActiveSignature(ActiveMemoryEntry[] slots) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (i > 0) builder.append('|');
            if (slots[i] != null) builder.append(slots[i].memoryId());
            else builder.append('-');
        }
        return builder.toString();
    }

    /**
     * Iterates over a copy because forgetSkill changes the learned set. Only instances tagged as
     * assimilated are candidates, so skills learned any other way are never removed here.
     */
    private static void pruneStaleAssimilatedSkills(Player player, Set<ResourceLocation> requiredSkills) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean changed = false;
        for (var skillInstance : List.copyOf(storage.getLearnedSkills())) {
            var tag = skillInstance.getOrCreateTag();
            if (!tag.getBoolean(TAG_ASSIMILATED)) continue;
            if (requiredSkills.contains(skillInstance.getSkillId())) continue;
            storage.forgetSkill(skillInstance.getSkill());
            changed = true;
        }
        if (changed) {
            storage.markDirty();
        }
    }

    /**
     * Unregistered ids are skipped. An already assimilated skill only has its source memory
     * rewritten, so with shared skills the last active entry wins. A skill learned by other means
     * is left untouched and untagged. New grants use a default instance with remove time -2,
     * tagged before learning.
     */
    private static void grantMissingAssimilatedSkills(Player player, List<ActiveMemoryEntry> active) {
        for (ActiveMemoryEntry entry : active) {
            for (ResourceLocation skillId : entry.skillIds()) {
                var manasSkill = SkillAPI.getSkillRegistry().get(skillId);
                if (manasSkill == null) continue;
                Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(player).getSkill(manasSkill);
                if (existing.isPresent()) {
                    ManasSkillInstance inst = existing.get();
                    if (inst.getOrCreateTag().getBoolean(TAG_ASSIMILATED)) {
                        inst.getOrCreateTag().putUUID(TAG_ASSIMILATED_FROM, entry.memoryId());
                        inst.markDirty();
                    }
                    continue;
                }
                ManasSkillInstance copy = manasSkill.createDefaultInstance();
                copy.setRemoveTime(-2);
                CompoundTag tag = copy.getOrCreateTag();
                tag.putBoolean(TAG_ASSIMILATED, true);
                tag.putUUID(TAG_ASSIMILATED_FROM, entry.memoryId());
                SkillHelper.learnSkill(player, copy, -2);
            }
        }
    }


    /**
     * Any old modifier is removed first; a zero or negative amount therefore leaves the attribute
     * without a memory modifier.
     */
    private static void applyMemoryAttributeBonus(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance attr = player.getAttribute(attribute);
        if (attr == null) return;
        attr.removeModifier(id);
        if (amount > 0) {
            attr.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * A cap of zero or less disables the bonus entirely; otherwise the raw bonus is clipped to the
     * cap.
     */
    private static double capMemoryBonus(double rawBonus, double maxBonus) {
        if (maxBonus <= 0) return 0.0;
        return Math.min(rawBonus, maxBonus);
    }


    /**
     * Final value including modifiers, or 0 when the entity lacks the attribute.
     */
    private static double readAttributeValue(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance attr = entity.getAttribute(attribute);
        return attr == null ? 0.0 : attr.getValue();
    }

    /**
     * The stored final magicule wins; memories without it fall back to the item's EP.
     */
    public static double readMagicule(ItemStack stack, CompoundTag tag) {
        if (tag.contains("MemoryMagicule")) return tag.getDouble("MemoryMagicule");
        return HeroicMemoryItem.readEp(stack);
    }

    /**
     * 0 when the memory has no stored aura.
     */
    public static double readAura(ItemStack stack, CompoundTag tag) {
        return tag.getDouble("MemoryAura");
    }

    /**
     * Slots sit 18 pixels apart from x 37; column 4 is at 37 + 72 = 109.
     */
    public static int spatialSlotX(int col) {
        return 37 + col * 18;
    }

    /**
     * Page 0 gives row 0 → 25, row 1 → 43 and row 3 → 61 + 18 = 79; other pages use 25 + row × 18.
     */
    public static int spatialSlotY(int page, int row) {
        if (page == 0) {
            return switch (row) {
                case 0 -> 25;
                case 1 -> 43;
                default -> 61 + (row - 2) * 18;
            };
        }
        return 25 + row * 18;
    }

    /**
     * Column 4 starts at 109, and adding half an 18-pixel slot gives 118.
     */
    public static int guiLabelCenterX() {
        return spatialSlotX(4) + 9;
    }

    /**
     * Uses the same 37 + 18-pixel column grid as the storage slots.
     */
    public static int playerInventoryX(int col) {
        return 37 + col * 18;
    }

    /**
     * Inventory rows start at y 102 and step by 18 (102, 120, 138), with the hotbar below at 160.
     */
    public static int playerInventoryY(int row) {
        return 102 + row * 18;
    }

    public static int playerHotbarY() {
        return 160;
    }
}
