package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Compatibility layer that exposes the old skill-slot style calls on top of Tensura's ability
 * storage, skill storage and spirit storage.
 *
 * <p>Analysis mode, level and distance are kept in {@code entity.getPersistentData()}.</p>
 */
public final class TensuraSkillCompat {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TensuraSkillCompat() {}

    /** The ability bar of a player. */
    public static Optional<LegacyAbilityBar> getFrom(Player player) {
        return getFrom((LivingEntity) player);
    }

    /** The ability bar of any living entity. */
    public static Optional<LegacyAbilityBar> getFrom(LivingEntity living) {
        // Never empty. Each call builds a new bar that looks up the ability storage once, when it
        // is constructed.
        return Optional.of(new LegacyAbilityBar(living));
    }

    /** Marks the ability and skill storages dirty so they re-sync. */
    public static void sync(LivingEntity living) {
        TensuraStorages.getAbilityFrom(living).markDirty();
        SkillAPI.getSkillsFrom(living).markDirty();
    }

    /**
     * Whether a skill is usable by {@code entity}: either in the active ability preset or held in
     * the skill storage with the ego-directive flag set on its tag.
     */
    public static boolean isSkillInSlot(LivingEntity entity, ManasSkill skill) {
        if (TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(skill)) {
            return true;
        }
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        if (instance.isEmpty()) {
            return false;
        }
        // The skill is held but not slotted, so the tag flag decides. A missing key reads as
        // false. getOrCreateTag can add an empty tag to the instance.
        return instance.get().getOrCreateTag().getBoolean("trnightmare_directive_ego");
    }

    /** The player's spirit level id for an {@link Element}, read from Tensura's spirit storage. */
    public static int getSpiritLevel(Player player, Element element) {
        return TensuraStorages.getSpiritFrom(player).getSpiritLevelId(element);
    }

    /**
     * Facade over the ability bar plus the persistent-data analysis values and the spirit storage.
     */
    public static final class LegacyAbilityBar {
        private final LivingEntity living;
        /** The entity's ability storage. */
        private final IAbility abilityBar;

        private LegacyAbilityBar(LivingEntity living) {
            this.living = living;
            this.abilityBar = TensuraStorages.getAbilityFrom(living);
        }

        @Nullable
        public ManasSkillInstance getSkillInSlot(int slot) {
            AbilitySlot slotData = abilityBar.getAbilitySlot(slot);
            // Returns null in three cases: the slot is empty, the slot has no skill, or the entity
            // no longer holds the slotted skill.
            if (slotData.isEmpty() || slotData.getSkill() == null) {
                return null;
            }
            // Resolve the slotted skill to the entity's skill instance.
            return SkillAPI.getSkillsFrom(living).getSkill(slotData.getSkill()).orElse(null);
        }

        public void setInstanceInSlot(ManasSkillInstance instance, int slot) {
            // Keep the slot's mode when the same skill is slotted again; otherwise use mode 1.
            AbilitySlot cur = abilityBar.getAbilitySlot(slot);
            int mode = 1;
            // Skills are compared with equals. Any other skill, including one placed into an empty
            // slot, starts at mode 1.
            if (cur.getSkill() != null && cur.getSkill().equals(instance.getSkill())) {
                mode = cur.getMode();
            }
            abilityBar.setAbilitySlot(slot, instance.getSkill(), mode);
            // Marks the storage dirty so the new slot contents get synced.
            abilityBar.markDirty();
        }

        public int getAnalysisMode() {
            // Reads 0 until a mode has been stored.
            return living.getPersistentData().getInt(KEY_ANALYSIS_MODE);
        }

        public void setAnalysisMode(int mode) {
            living.getPersistentData().putInt(KEY_ANALYSIS_MODE, mode);
        }

        public int getAnalysisLevel() {
            return living.getPersistentData().getInt(KEY_ANALYSIS_LEVEL);
        }

        public void setAnalysisLevel(int level) {
            living.getPersistentData().putInt(KEY_ANALYSIS_LEVEL, level);
        }

        /**
         * Write-only here; this class never reads the distance back.
         */
        public void setAnalysisDistance(int dist) {
            living.getPersistentData().putInt(KEY_ANALYSIS_DIST, dist);
        }

        /** Writes a spirit level onto the Tensura spirit storage; returns the storage's result. */
        public boolean setSpiritLevel(Player target, Element element, SpiritualMagic.SpiritLevel level) {
            // Writes to the target's storage, not to the entity this bar was built for.
            return TensuraStorages.getSpiritFrom(target).setSpiritLevel(element, level);
        }

        /**
         * These keys live in the entity's persistent NBT. Renaming one orphans the values already
         * saved under the old name.
         */
        private static final String KEY_ANALYSIS_MODE = "trnightmare:legacy_analysis_mode";
        private static final String KEY_ANALYSIS_LEVEL = "trnightmare:legacy_analysis_level";
        private static final String KEY_ANALYSIS_DIST = "trnightmare:legacy_analysis_dist";
    }
}
