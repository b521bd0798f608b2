/*
 * Keeps a per-entity set of ego instances in a map keyed by each instance's label, registered as
 * entity storage for living entities. An ego enters through acquireEgo, which runs a chain of
 * rejection checks, picks a free label, binds the instance to this storage, grants a skill and
 * messages the owner. Removal paths all end in detach, which unbinds the instance and marks both
 * sides dirty. save and load move the map to and from an "egos" list, and load also reapplies
 * custom names to the owner's skills. Lookups find an ego by label, by skill instance or by skill.
 */
package com.github.ixrotro.trnightmare.feature.ego.api;

import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.ManasCoreSkill;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageEvents;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.manascore.storage.api.StorageKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EgoData extends Storage implements IEgos {
    private static final Logger log = LogManager.getLogger(EgoData.class);
    public static final GeneralEgoConfig.General CONFIG =
            ConfigRegistry.getConfig(GeneralEgoConfig.class).General;
    /**
     * Stays null until the registration callback set up in init has run, so getKey returns null
     * before then.
     */
    @Getter
    private static StorageKey<EgoData> key = null;
    /**
     * ConcurrentHashMap rejects null keys, so an instance must have a non-null label before it is
     * put here.
     */
    private final Map<String, EgoInstance> egoInstances = new ConcurrentHashMap();

    protected EgoData(StorageHolder holder) {
        super(holder);
    }

    /**
     * Must be called before the entity storage registration event fires, or key is never set; the
     * predicate gives one EgoData to every living entity.
     */
    public static void init() {
        StorageEvents.REGISTER_ENTITY_STORAGE.register((registry) -> {
            ResourceLocation storageId = ResourceLocation.fromNamespaceAndPath("trnightmare", "ego_storage");
            key = registry.register(storageId, EgoData.class, LivingEntity.class::isInstance, (entity) -> {
                return new EgoData(entity);
            });
        });
    }

    public boolean acquireEgo(EgoInstance instance){
        // Capacity is checked first, so a null instance at full capacity returns false instead of
        // throwing.
        if (this.getEgos().size() < CONFIG.maxEgos) {
            if (instance == null) {
                NullPointerException exception = new NullPointerException("instance is marked non-null but is null");
                throw exception;
            } else {
                // The gamerule check is skipped when there is no owner or level, so the ego is
                // then not rejected on that ground.
                if (this.getOwner() != null && this.getOwner().level() != null && !this.getOwner().level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_EGOS)) return false;
                ManasSkillInstance egoSkill = instance.getSkillInstance(getOwner());
                if (egoSkill != null && egoSkill.isTemporarySkill()) {
                    return false;
                }
                if (egoSkill != null && egoSkill.getSkill() == UltimateSkills.SYNTHETIC_MAMMON.get()) return false;
                // Rejected when the ego's default config disables personality.
                if (!instance.getEgo().DefaultConfig().enablePersonality()) return false;
                // At most one ego per personality id is held; see hasSamePersonalityType for the
                // null-id case.
                if (this.hasSamePersonalityType(instance)) return false;
                // Rejects a second ego bound to the very same skill instance, compared by
                // identity.
                if (egoSkill != null && this.getEgos().stream().anyMatch((egoInstance) -> egoInstance.getSkillInstance(getOwner()) == egoSkill)) return false;
                Changeable<MutableComponent> unlockMessage;
                // The message names the linked skill when there is one, otherwise the ego itself.
                if (instance.getSkillInstance(getOwner()) != null){
                    unlockMessage = Changeable.of(Component.translatable("trnightmare.ego.acquirement", instance.getSkillInstance(getOwner()).getDisplayName()));
                } else {
                    unlockMessage = Changeable.of(Component.translatable("trnightmare.ego.acquirement", instance.getEgo().getDisplayName()));
                }
                // The label starts as the display name. Each held label that contains it bumps a
                // counter that is appended, so a held "X" turns a new "X" into "X1". The counter
                // keeps growing while the label is still held.
                int i = 0;
                String baseLabel = instance.getDisplayName().getString();
                for(EgoInstance instance1 : this.getEgos()) {
                    // Matching is by substring, so held labels "X" and "XY" both count for a new
                    // "X": i becomes 2 and the label tried first is "X2".
                    if (instance1.getLabel().contains(baseLabel)) {
                        ++i;
                    }
                }
                String label = i != 0 ? baseLabel + i : baseLabel;
                while (this.egoInstances.containsKey(label)) {
                    label = baseLabel + (++i);
                }
                // The label must be set before the put below, since the map is keyed by it.
                instance.setLabel(label);

                instance.markDirty();
                instance.setDataHolder(this);
                this.egoInstances.put(instance.getLabel(), instance);
                // Called on every successful acquisition, not only the first.
                EgoAwakeningHelper.grantEgoApiSkill(getOwner());
                if (unlockMessage.isPresent()) {
                    this.getOwner().sendSystemMessage(unlockMessage.get());
                }

                this.markDirty();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Always returns true for a non-null instance and throws on null.
     */
    public boolean removeEgo(EgoInstance instance) {
        if (instance == null) {
            NullPointerException exception = new NullPointerException("instance is marked non-null but is null");
            throw exception;
        } else {
            ManasSkillInstance linked = instance.getSkillInstance(this.getOwner());
            // The message text is built before detach unbinds the instance.
            MutableComponent removal = Component.translatable("trnightmare.ego.removal",
                    linked != null ? linked.getDisplayName() : instance.getDisplayName());
            // Mark the linked skill as having lost its ego and strip its personality
            if (linked != null) {
                linked.getOrCreateTag().putBoolean("EgoKilled", true);
                linked.getOrCreateTag().remove("Personality");
                linked.markDirty();
            }
            this.detach(instance);
            this.getOwner().sendSystemMessage(removal);
            return true;
        }
    }

    // Int variant of removeEgo: 1 when removed, 0 otherwise
    public int removeEgoInt(EgoInstance instance) {
        // Since removeEgo returns true or throws, this yields 1 for any non-null instance.
        return this.removeEgo(instance) ? 1 : 0;
    }

    // Detaches every ego bound to the given skill, without touching the skill instance itself
    public void discardForTemporarySkill(ManasSkillInstance lost) {
        // Loops over a copy of the values so that removals made by detach do not change the
        // collection being walked.
        for(EgoInstance instance : new ArrayList<>(this.egoInstances.values())) {
            ManasSkill skill = instance.getSkill();
            // Matches by skill identity, so every ego on that skill is detached and each sends its
            // own message; egos with no skill are kept.
            if (skill == null || skill != lost.getSkill()) continue;

            MutableComponent removal = Component.translatable("trnightmare.ego.removal", lost.getDisplayName());
            this.detach(instance);
            this.getOwner().sendSystemMessage(removal);
        }
    }

    private void detach(EgoInstance instance) {
        instance.markDirty();
        instance.setDataHolder(null);
        // Removes by identity over the values, so the entry goes even if the instance's label
        // changed after it was stored.
        this.egoInstances.values().removeIf((other) -> other == instance);
        this.markDirty();
    }

    @Override
    public Collection<EgoInstance> getEgos() {
        // Returns the map's live values view, so callers see later additions and removals.
        return this.egoInstances.values();
    }

    // Detaches and drops all egos held by this storage
    public void eraseAllEgos() {
        // Returns early so an empty storage is not marked dirty.
        if (this.egoInstances.isEmpty()) return;
        this.egoInstances.values().forEach(e -> {
            e.setDataHolder(null);
            e.markDirty();
        });
        this.egoInstances.clear();
        this.markDirty();
    }

    // Erases all egos of the entity and the ego-related tags on its learned skills
    public static void eraseAllFor(LivingEntity wrapper) {
        // EgoAPI.getFrom is called without a null check on its result.
        if (wrapper == null) return;
        EgoData data = EgoAPI.getFrom(wrapper);
        data.eraseAllEgos();

        // For each skill instance erase the saved fields to reverse the side effects of the original application(s)
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(wrapper).getLearnedSkills()) {

            // Skills without a tag have nothing to erase
            if (inst.getTag() == null) continue;

            // These tags are removed from every learned skill, whether or not an ego was bound to
            // it.
            inst.getTag().remove("Personality");
            inst.getTag().remove("trnightmare_manas_skill_name");
            inst.getTag().remove("no_plundering");
            inst.markDirty();
        }
        // The whole skill storage is marked dirty as well as each edited instance.
        SkillAPI.getSkillsFrom(wrapper).markDirty();
    }

    public void save(CompoundTag data) {
        ListTag egoList = new ListTag();
        this.egoInstances.values().forEach(egoInstance -> {
            egoList.add(egoInstance.toNBT());
            // Writing an instance clears its dirty flag, so a saved instance is not flagged again
            // until it changes.
            egoInstance.resetDirty();
        });
        data.put("egos",egoList);
    }

    public void load(CompoundTag data) {
        // Without either key the existing entries stay and the loaded ones are merged into them.
        if (data.contains("egos") || data.contains("resetExistingData")) {
            this.egoInstances.clear();
        }

        // Seeded with ids still held, so after a merge an incoming ego repeating a held
        // personality is skipped; within the list the first entry with a given id wins.
        Set<ResourceLocation> loadedPersonalityTypes = new HashSet<>();
        this.getEgos().stream()
                .map(EgoInstance::getId)
                .forEach(loadedPersonalityTypes::add);

        // 10 is the NBT compound tag type, so only compound entries are read.
        ListTag egoList = data.getList("egos", 10);
        for (Tag tag : egoList) {
            try {
                CompoundTag egoTag = (CompoundTag) tag;
                EgoInstance egoInstance = EgoInstance.fromNBT( egoTag);
                ResourceLocation personalityId = egoInstance.getId();
                if (personalityId != null && !loadedPersonalityTypes.add(personalityId)) {
                    log.warn("Skipping duplicate personality '{}' while loading ego data for {}", personalityId, this.getOwner());
                    continue;
                }
                egoInstance.setDataHolder(this);
                this.egoInstances.put(egoInstance.getLabel(), egoInstance);
            } catch (Exception e) {
                ManasCoreSkill.LOG.error("Failed to load ego instance from NBT", e);
            }
        }
        // Names are applied only after all entries are loaded, and only for egos with a non-blank
        // name.
        if (this.getOwner() != null) {
            for (EgoInstance egoData : this.egoInstances.values()) {
                String customName = egoData.getName();
                if (customName == null || customName.isBlank()) continue;
                // Players without a connection yet get the name applied on the server thread later
                if (this.getOwner() instanceof ServerPlayer player && player.connection == null) {
                    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                    server.execute(() -> ManasUtils.applyNamedManasSkill(egoData, getOwner(), customName));
                } else {
                    ManasUtils.applyNamedManasSkill(egoData, getOwner(), customName);
                }
            }
        }
    }

    /**
     * A null id never counts as a match, so any number of egos without an id can be held together.
     */
    private boolean hasSamePersonalityType(EgoInstance candidate) {
        ResourceLocation candidateId = candidate.getId();
        if (candidateId == null) return false;
        return this.getEgos().stream()
                .map(EgoInstance::getId)
                .anyMatch(candidateId::equals);
    }

    /**
     * Active ticking is off for this storage: shouldActiveTick returns false and the mark and
     * clear hooks do nothing.
     */
    @Override
    public void markActiveTick() {
    }

    @Override
    public void clearActiveTick() {

    }

    @Override
    public boolean shouldActiveTick() {
        return false;
    }

    @Override
    public LivingEntity getOwner() {
        // The cast holds because registration only attaches this storage to living entities.
        return (LivingEntity) this.holder;
    }

    /**
     * Exact key lookup; an empty Optional means no ego holds that label.
     */
    public Optional<EgoInstance> getEgo(@NotNull String label){
        if (label == null) {
            throw new NullPointerException("skill in getEgo from Label is marked non-null but is null");
        }

        return Optional.ofNullable(this.egoInstances.get(label));
    }

    public Optional<EgoInstance> getEgo(@NotNull ManasSkillInstance skillInstance) {
        if (skillInstance == null) {
            throw new NullPointerException("skill in getEgo is marked non-null but is null");
        } else {
            for (EgoInstance instance : this.getEgos()) {
                // Compares by identity against the skill instance resolved for the owner; with
                // several matches the first in map iteration order is returned.
                if (instance.getSkillInstance(this.getOwner()) == skillInstance) {
                    return Optional.of(instance);
                }
            }
            return Optional.empty();
        }
    }

    public Optional<EgoInstance> getEgo(@NotNull ManasSkill skill) {
        if (skill == null) {
            throw new NullPointerException("skill in getEgo is marked non-null but is null");
        } else {
            for (EgoInstance instance : this.getEgos()) {
                // Compares the skill itself by identity, so any ego on that skill can match
                // regardless of which instance.
                if (instance.getSkill() == skill) {
                    return Optional.of(instance);
                }
            }
            return Optional.empty();
        }
    }
}
