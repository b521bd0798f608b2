/*
 * Keeps a per-player count of Anti-Skill creations made through a mastered Creator.
 */
package com.github.ixrotro.trnightmare.mixin;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.CreatorSkill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts Anti-Skill creations by a mastered Creator in the player's persistent data. */
@Mixin(value = CreatorSkill.class, remap = false)
public class CreatorSkillAntiCountMixin {

    /**
     * TAIL runs only after onCreateAbility finishes without throwing, so a failed creation is not
     * counted.
     */
    @Inject(
            method = "onCreateAbility",
            at = @At("TAIL")
    )
    private void trnightmare$countAntiCreates(ManasSkillInstance instance, Player player, ManasSkillInstance createdSkill, CallbackInfo ci) {
        // Creations by an unmastered Creator are ignored.
        if (!instance.isMastered(player)) return;

        // The comparison uses Tensura's own Anti-Skill registry entry, not a mod skill.
        if (!createdSkill.getSkill().equals(UniqueSkills.ANTI_SKILL.get())) return;
        CompoundTag data = player.getPersistentData();
        // getInt yields 0 for a missing key, so the first counted creation stores 1.
        data.putInt("trnightmare_anti_skill_creates", data.getInt("trnightmare_anti_skill_creates") + 1);
    }
}
