/*
 * Replaces the unlock check of smithing bench recipes: a HEAD injection into hasUnlocked sets the
 * result itself, so the recipe's own check never runs. The result is true when the player passes
 * the first test, holds one of the listed skills, or the smithing capability reports the recipe's
 * required schematics as held.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.capability.smithing.ISmithingCapability;
import com.github.manasmods.tensura.capability.smithing.SmithingCapability;
import com.github.manasmods.tensura.data.recipe.SmithingBenchRecipe;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 11 sets where this mixin is applied relative to other mixins on SmithingBenchRecipe,
 * which matters if another one also injects into hasUnlocked.
 */
@Mixin(value = SmithingBenchRecipe.class, priority = 11)
public class SchematicsMixin {
    /**
     * The recipe's own list of required schematic ids, read in the last check so that players
     * without the listed skills still follow the normal schematic rule.
     */
    @Shadow @Final private List<ResourceLocation> requiredSchematics;
    // Creative players and holders of any of these skills unlock the recipe without its schematics
    @Inject(method = "hasUnlocked", at = @At("HEAD"), cancellable = true, remap = false)
    private void allRecipes(Player player, CallbackInfoReturnable<Boolean> cir){
        // Setting a return value on a cancellable HEAD injection returns at once and skips the
        // original body. The || chain stops at the first true term, so a skill is looked up only
        // when every earlier check failed. Each lookup goes through requireNonNull, so an id
        // missing from the skill registry throws NullPointerException when reached instead of
        // counting as false. The last term yields false when the player has no smithing
        // capability.
        cir.setReturnValue(
                player.m_7500_()
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:vanished"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:karma"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:glitcher"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:infinity"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:lucifer"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:white_flame"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:glitcher"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:manas"))))
                        || SkillUtils.hasSkill(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare:orobas"))))
                        || SmithingCapability.getFrom(player).map((ISmithingCapability capability) -> capability.hasSchematics(this.requiredSchematics)).orElse(false)
        );
    }
}
