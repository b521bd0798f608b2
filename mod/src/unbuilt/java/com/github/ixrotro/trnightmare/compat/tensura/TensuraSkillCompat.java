/*
 * Adapts Tensura's ability and spirit storage to a legacy-style ability bar. getFrom always wraps
 * the entity in a new LegacyAbilityBar. The bar reads and writes ability slots in the entity's
 * ability storage and keeps analysis settings as integers in the entity's persistent data. sync
 * marks both the ability and skill storages dirty.
 */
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

public final class TensuraSkillCompat {
    private TensuraSkillCompat() {}

    public static Optional<LegacyAbilityBar> getFrom(Player player) {
        return getFrom((LivingEntity) player);
    }

    public static Optional<LegacyAbilityBar> getFrom(LivingEntity entity) {
        // The Optional is never empty, so callers' emptiness checks always pass.
        return Optional.of(new LegacyAbilityBar(entity));
    }

    public static void sync(LivingEntity entity) {
        TensuraStorages.getAbilityFrom(entity).markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    public static boolean isSkillInSlot(LivingEntity entity, ManasSkill skill) {
        return TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(skill);
    }

    public static int getSpiritLevel(Player player, Element element) {
        return TensuraStorages.getSpiritFrom(player).getSpiritLevelId(element);
    }

    public static final class LegacyAbilityBar {
        private final LivingEntity entity;
        private final IAbility ability;

        /**
         * Namespaced keys keep these values apart from other data in the entity's persistent tag,
         * and getInt gives 0 for a key that was never written.
         */
        private static final String KEY_ANALYSIS_MODE = "trnightmare:legacy_analysis_mode";
        private static final String KEY_ANALYSIS_LEVEL = "trnightmare:legacy_analysis_level";
        private static final String KEY_ANALYSIS_DIST = "trnightmare:legacy_analysis_dist";

        private LegacyAbilityBar(LivingEntity entity) {
            this.entity = entity;
            // The storage is fetched once here, so each bar works on the storage object the entity
            // had when the bar was made.
            this.ability = TensuraStorages.getAbilityFrom(entity);
        }

        @Nullable
        public ManasSkillInstance getSkillInSlot(int slot) {
            AbilitySlot s = ability.getAbilitySlot(slot);
            // An empty slot or one with no skill yields null. So does a slotted skill the entity
            // has not learned, since the lookup in its skill storage comes back empty.
            if (s.isEmpty() || s.getSkill() == null) {
                return null;
            }
            return SkillAPI.getSkillsFrom(entity).getSkill(s.getSkill()).orElse(null);
        }

        public void setInstanceInSlot(ManasSkillInstance instance, int slot) {
            AbilitySlot current = ability.getAbilitySlot(slot);
            // Placing the skill that is already in the slot keeps its current mode, and any other
            // skill starts in mode 1.
            int mode = current.getSkill() != null && current.getSkill().equals(instance.getSkill())
                    ? current.getMode()
                    : 1;
            ability.setAbilitySlot(slot, instance.getSkill(), mode);
            ability.markDirty();
        }

        public int getAnalysisMode() {
            return entity.getPersistentData().getInt(KEY_ANALYSIS_MODE);
        }

        public void setAnalysisMode(int mode) {
            entity.getPersistentData().putInt(KEY_ANALYSIS_MODE, mode);
        }

        public int getAnalysisLevel() {
            return entity.getPersistentData().getInt(KEY_ANALYSIS_LEVEL);
        }

        public void setAnalysisLevel(int level) {
            entity.getPersistentData().putInt(KEY_ANALYSIS_LEVEL, level);
        }

        public void setAnalysisDistance(int distance) {
            entity.getPersistentData().putInt(KEY_ANALYSIS_DIST, distance);
        }

        /**
         * Acts on the given player's spirit storage, not on the bar's own entity, and returns the
         * storage's answer.
         */
        public boolean setSpiritLevel(Player player, Element element, SpiritualMagic.SpiritLevel level) {
            return TensuraStorages.getSpiritFrom(player).setSpiritLevel(element, level);
        }
    }
}
