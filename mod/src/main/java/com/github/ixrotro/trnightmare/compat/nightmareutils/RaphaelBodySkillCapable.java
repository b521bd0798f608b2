/*
 * Lets a caller list, check and trigger an entity's skills through the skill API. of() is the only
 * way to get a wrapper, and it returns null for untagged or non-Mob entities. Each method fetches
 * the entity's skill storage again on every call, so the wrapper holds no skill state besides the
 * entity itself.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import dev.shadowako.nightmareutils.api.SkillCapableMob;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Nightmare Utils Module:
 * Bridge between your mob and Mana's Skill API so Autocaster can probe/trigger skills
 * without needing explicit registry entries. The mob must persist a boolean tag:
 *   mob.getPersistentData().putBoolean("ego_body", true)
 */
public final class RaphaelBodySkillCapable implements SkillCapableMob {
        private final LivingEntity self;

        private RaphaelBodySkillCapable(LivingEntity self) {
                this.self = self;
        }

        @Nullable
        public static RaphaelBodySkillCapable of(LivingEntity entity) {
                if (entity instanceof Mob mob) {
                        // getBoolean returns false when the key is missing, so a mob that was
                        // never tagged gets null instead of a wrapper.
                        if (!mob.getPersistentData().getBoolean("ego_body")) return null;
                        return new RaphaelBodySkillCapable(entity);
                }
                // Living entities that are not Mob instances, such as players, are never wrapped.
                return null;
        }

        @Override
        public LivingEntity self() {
                return self;
        }

        @Override
        public Collection<ResourceLocation> knownSkills() {
                SkillStorage storage = SkillAPI.getSkillsFrom(self);
                // An entity with no skill storage is treated as knowing no skills.
                if (storage == null) return Collections.emptyList();
                // A new list is built on each call, with one id per learned skill instance.
                List<ResourceLocation> ids = new ArrayList<>();
                for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                        ids.add(inst.getSkillId());
                }
                return ids;
        }

        @Override
        public boolean canUseSkill(ResourceLocation skillId, LivingEntity target) {
                SkillStorage storage = SkillAPI.getSkillsFrom(self);
                if (storage == null) return false;
                Optional<ManasSkillInstance> opt = storage.getSkill(skillId);
                if (opt.isEmpty()) return false;
                ManasSkillInstance inst = opt.get();
                // All three checks must pass: the instance allows this entity to interact,
                // onCoolDown(0) is false, and the skill type agrees. The target is not consulted.
                return inst.canInteractSkill(self)
                        && !inst.onCoolDown(0)
                        && inst.getSkill().canInteractSkill(inst, self);
        }

        @Override
        public void useSkill(ResourceLocation skillId, LivingEntity target) {
                // Activates the skill directly on this mob
                SkillStorage storage = SkillAPI.getSkillsFrom(self);
                if (storage == null) return;
                Optional<ManasSkillInstance> opt = storage.getSkill(skillId);
                if (opt.isEmpty()) return;
                // The target argument is never forwarded, so the skill is pressed only on this
                // mob.
                opt.get().onPressed(self, 0, 0);
                // This runs only after a press on a skill the storage actually holds. It flags the
                // storage as changed.
                storage.markDirty();
        }
}
