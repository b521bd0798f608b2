/*
 * Static helpers for skill evolution checks and grants, a spherical area query, and a damage-cap
 * listener. The evolve methods first check that the target lacks the new skill. They then learn a
 * fresh instance flagged NoMagiculeCost. Only if learning succeeds do they read the
 * LOSE_UNIQUE_ON_UPGRADE game rule to forget source skills, then send a success message to the
 * command source. ultimateEvolution and magicEvolution report whether every listed skill is
 * mastered, and evolveComplexSkill uses magicEvolution as an extra gate. The nested listener caps
 * incoming damage for entities under either mirror effect.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class NightmareHelper {
    /**
     * Returns true only when each listed skill is both learned and mastered; an unlearned skill
     * maps to false through orElse, and the loop stops at the first failure. An empty list yields
     * true.
     */
    public static boolean ultimateEvolution(LivingEntity entity, List<TensuraSkill> registeredSkills){
        SkillStorage skill = SkillAPI.getSkillsFrom(entity);
        for (TensuraSkill tensuraSkill : registeredSkills) {
            boolean hasSkill = skill.getSkill(tensuraSkill)
                    .map(instance -> instance.isMastered(entity))
                    .orElse(false);
            if (!hasSkill) return false;
        }
        return true;
    }

    /**
     * Applies the same all-mastered test across three lists in turn, casting each element to
     * ManasSkill, so an element of another type throws ClassCastException. When all three lists
     * are empty the result is true.
     */
    public static boolean magicEvolution(LivingEntity entity, List<Object> registeredSkills, List<Object> registeredSkillss, List<Object> registeredSkillsss){
        SkillStorage skill = SkillAPI.getSkillsFrom(entity);
        for (Object registeredSkill : registeredSkills) {
            boolean hasSkill = skill.getSkill((ManasSkill) registeredSkill)
                    .map(instance -> instance.isMastered(entity))
                    .orElse(false);
            if(!hasSkill) return false;
        }
        for (Object registeredSkill : registeredSkillss) {
            boolean hasSkill = skill.getSkill((ManasSkill) registeredSkill)
                    .map(instance -> instance.isMastered(entity))
                    .orElse(false);
            if(!hasSkill) return false;
        }
        for (Object registeredSkill : registeredSkillsss) {
            boolean hasSkill = skill.getSkill((ManasSkill) registeredSkill)
                    .map(instance -> instance.isMastered(entity))
                    .orElse(false);
            if(!hasSkill) return false;
        }
        return true;
    }

    /**
     * Collects living entities inside a cube of half-width radius, then keeps only those strictly
     * inside the sphere. Example with radius 3: an offset of (2,2,0) gives 9-4-4=1>0 and is kept,
     * while (3,0,0) gives 0 and is dropped, so the boundary is excluded. Radius 0 returns nothing.
     */
    public static List<Entity> DrawCircle(LivingEntity entity, int radius, boolean allie_check){
        AABB aabb = new AABB(entity.getX() - radius, entity.getY() - radius, entity.getZ() - radius, entity.getX() + radius, entity.getY() + radius, entity.getZ() + radius);
        // Passing null as the excluded entity means the caster itself appears in the results
        // unless allie_check filters it out.
        List<Entity> entities = entity.level().getEntities((Entity)null, aabb, (e) -> e.isAlive());
        List<Entity> ret = new ArrayList<>();
        Vec3 center_point = new Vec3(entity.getX(), entity.getY(), entity.getZ());
        for (Entity target : entities) {
            double x = center_point.x;
            double y = center_point.y;
            double z = center_point.z;
            double cmp = radius * radius - (target.getX() - x) * (target.getX() - x) - (target.getY() - y) * (target.getY() - y) - (target.getZ() - z) * (target.getZ() - z);
            if(cmp > 0){
                if(allie_check) {
                    // With allie_check the caster and anything allied to it are skipped; without
                    // it the caster is included, since its own offset is zero and cmp equals
                    // radius squared.
                    if(target != entity && !target.isAlliedTo(entity)) ret.add(target);
                }else{
                    ret.add(target);
                }
            }
        }
        return ret;
    }

    public static boolean meetsSkillRequirement(Player entity, List<TensuraSkill> skillList) {
        return ultimateEvolution(entity, skillList);
    }
    /**
     * Throws NullPointerException if the id does not resolve to a registered skill, rather than
     * reporting false.
     */
    public static boolean meetsMSkillRequirement(Player entity, ResourceLocation skillList) {
        return SkillUtils.isSkillMastered(entity, Objects.requireNonNull(ManasSkillRegistryCompat.get(skillList)));
    }

    /**
     * Does nothing if the target already has newSkill. If learnSkill returns false, nothing is
     * forgotten and no message is sent.
     */
    public static void evolveSkill(CommandSourceStack source, Player target, Skill primarySkill, Skill newSkill, String successMsg) {
        if(!SkillUtils.hasSkill(target, newSkill)){
            TensuraSkillInstance skill = new TensuraSkillInstance(newSkill);
            skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if(SkillAPI.getSkillsFrom(target).learnSkill(skill)){
                // The primary skill is removed only after the new one was learned, so a failed
                // learn never costs the player the old skill.
                if(target.level().getGameRules().getBoolean(TRNightmareGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(target);
                    if(storage.getSkill(primarySkill).isPresent()){
                        // Regeneration skills are kept when evolving
                        if(!(primarySkill.equals(CommonSkills.SELF_REGENERATION.get()) || primarySkill.equals(ExtraSkills.ULTRASPEED_REGENERATION.get()))) {
                            storage.forgetSkill(primarySkill);
                        }
                    }
                }
                source.sendSuccess(() -> Component.literal("§7Success! §9" + successMsg), false);
            }
        }

    }

    /**
     * Same flow as evolveSkill, but forgets both source skills and has no exception for
     * regeneration skills; each forget is guarded by its own presence check.
     */
    public static void evolveTwoSkills(CommandSourceStack source, Player target, Skill primarySkill, Skill secondarySkill, Skill newSkill, String successMsg) {
        if(!SkillUtils.hasSkill(target, newSkill)){
            TensuraSkillInstance skill = new TensuraSkillInstance(newSkill);
            skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if(SkillAPI.getSkillsFrom(target).learnSkill(skill)){
                if(target.level().getGameRules().getBoolean(TRNightmareGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(target);
                    if(storage.getSkill(primarySkill).isPresent()) {
                        storage.forgetSkill(primarySkill);
                    }
                    if(storage.getSkill(secondarySkill).isPresent()) {
                        storage.forgetSkill(secondarySkill);
                    }
                }
                source.sendSuccess(() -> Component.literal("§7Success! §9" + successMsg), false);
            }
        }

    }

    public static void evolveComplexSkill(
            CommandSourceStack source,
            Player target,
            Skill primarySkill,
            Skill newSkill,
            List<Object> MeleeArts,
            List<Object> UtilitaryArts,
            List<Object> ProjectilesArts,
            String successMsg) {

        // The cheap hasSkill test runs first, so the three art lists are only scanned when the new
        // skill is not yet known.
        if(!SkillUtils.hasSkill(target, newSkill) && magicEvolution(target, MeleeArts, UtilitaryArts, ProjectilesArts)){

            TensuraSkillInstance skill = new TensuraSkillInstance(newSkill);
            skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if(SkillAPI.getSkillsFrom(target).learnSkill(skill)){

                if(target.level().getGameRules().getBoolean(TRNightmareGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(target);

                    if(storage.getSkill(primarySkill).isPresent()) {
                        storage.forgetSkill(primarySkill);
                    }
                }

                source.sendSuccess(
                        () -> Component.literal("§7Success! §9" + successMsg),
                        false
                );
            }
        }
    }

    public static void optimizeSkill(
            CommandSourceStack source,
            Player target,
            Skill encyclopeediaSkill,
            Skill optimizedEncyclopediaSkill,
            String successMsg
    ){
    }

    /**
     * Listens at LOWEST priority so the cap applies after higher-priority damage listeners have
     * adjusted the amount.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public final class ArroganzMirrorHooks {

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onFinalDamage(LivingDamageEvent.Pre pre) {
            LivingEntity target = pre.getEntity();
            // Runs on the server side only, so damage is capped once where it is applied.
            if (target.level().isClientSide()) return;

            boolean hasArrogantz = target.hasEffect(NightmareMobEffects.ARROGANZ_MIRROR);
            boolean hasEnvious = target.hasEffect(NightmareMobEffects.ENVIOUS_MIRROR);

            if (!(hasArrogantz || hasEnvious)) return;

            float amount = pre.getNewDamage();

            // Arroganz takes precedence when both effects are active. Example: 1200 incoming
            // becomes 500 with Arroganz, 1000 with only Envious, and 300 stays 300 either way.
            if (hasArrogantz) {
                final float cap = 500f;
                if (amount > cap) pre.setNewDamage(cap);
            } else {
                final float cap = 1000f;
                if (amount > cap) pre.setNewDamage(cap);
            }
        }
    }


}
