/*
 * Checks whether a living entity has mastered a set of skills, evolves a player's skill into a new
 * one, finds entities inside a sphere, and caps incoming damage for entities with two mirror
 * effects. The mastery checks feed the requirement wrappers and evolveComplexSkill. Each evolve
 * method learns the new skill first, and only after a successful learn does it forget the old
 * skill (when the LOSE_UNIQUE_ON_UPGRADE gamerule is on) and report success to the command source.
 * No state is kept between calls.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;

import io.github.Memoires.trmysticism.world.MysticismGamerules;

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
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class NightmareHelper {

    /**
     * Returns false at the first listed skill that is missing or unmastered, since a missing skill
     * maps to false. An empty list returns true.
     */
    public static boolean ultimateEvolution(LivingEntity player, List<TensuraSkill> skills) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        for (TensuraSkill skill : skills) {
            boolean isMastered = storage.getSkill((ManasSkill) skill)
                    .map(instancea -> instancea.isMastered(player))
                    .orElse(false);

            if (!isMastered) {
                return false;
            }
        }

        return true; // All skills are mastered
    }


    /**
     * Each element of all three lists must be a ManasSkill, or the cast throws ClassCastException.
     * The lists are scanned melee, then utilitary, then projectile, stopping at the first
     * unmastered entry. If all three lists are empty the result is true.
     */
    public static boolean magicEvolution (LivingEntity player, List<Object> MeleeArts, List<Object> UtilitaryArts, List<Object> ProjectileArts){
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (Object MeleeArt: MeleeArts){
            boolean isMastered = storage.getSkill((ManasSkill) MeleeArt).map(instancea -> instancea.isMastered(player)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }
        for (Object UtilitaryArt: UtilitaryArts){
            boolean isMastered = storage.getSkill((ManasSkill) UtilitaryArt).map(instancea -> instancea.isMastered(player)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }
        for (Object ProjectileArt: ProjectileArts){
            boolean isMastered = storage.getSkill((ManasSkill) ProjectileArt).map(instancea -> instancea.isMastered(player)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }
        return true;
    }

    public static List<Entity> DrawCircle(LivingEntity entity, int radius, boolean allie_check) {
        // This cube has side 2 * radius around the entity's position. The loop below trims it to a
        // sphere.
        AABB aabb = new AABB(entity.m_20185_() - (double) radius, entity.m_20186_() - (double)radius, entity.m_20189_() - (double)radius, entity.m_20185_() + (double)radius, entity.m_20186_() + (double)radius, entity.m_20189_() + (double)radius);
        List<Entity> entities = entity.f_19853_.m_6249_((Entity) null, aabb, Entity::m_6084_);
        List<Entity> ret = new ArrayList();
        Vec3 center = new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        for (Entity selected : entities) {
            double x = center.f_82479_;
            double y = center.f_82480_;
            double z = center.f_82481_;
            // cmp is radius squared minus the squared distance, so it is positive only strictly
            // inside the sphere. Example: radius 3 and an offset of (1, 2, 2) give 9 - 1 - 4 - 4 =
            // 0, which is excluded. radius * radius is int arithmetic and overflows above 46340.
            double cmp = (double) (radius * radius) - ((double) selected.m_20185_() - x) * ((double) selected.m_20185_() - x) - ((double) selected.m_20186_() - y) * ((double) selected.m_20186_() - y) - ((double) selected.m_20189_() - z) * ((double) selected.m_20189_() - z);
            if (cmp > 0) {
                // With allie_check false, every entity in range is kept, including the center
                // entity itself. With true, the center entity and any entity for which
                // m_7307_(entity) is true are dropped.
                if (!allie_check) {
                    ret.add(selected);
                } else if (selected != entity && !selected.m_7307_(entity)) ret.add(selected);

            }
        }
        return ret;
    }

    public static boolean meetsSkillRequirement(Player player, List<TensuraSkill> requiredSkills) {
       return ultimateEvolution(player, requiredSkills);
    }

    public static boolean meetsMSkillRequirement(Player player, ResourceLocation skillResource) {
        // requireNonNull throws NullPointerException when the id has no registry entry, instead of
        // returning false.
        return SkillUtils.isSkillMastered(player, Objects.requireNonNull(SkillAPI.getSkillRegistry().getValue(skillResource))  );

    }

    public static void evolveSkill(CommandSourceStack source, Player player, Skill oldSkill, Skill newSkill, String successMessage) {
        // Owning the result already makes this a no-op, so repeated calls neither relearn the
        // skill nor forget the old one.
        if (SkillUtils.hasSkill(player, newSkill)) return;

        TensuraSkillInstance newInstance = new TensuraSkillInstance(newSkill);
        // The flag is set before learnSkill so the stored instance carries it.
        newInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);

        // When learnSkill returns false, nothing is forgotten and no message is sent.
        if (SkillAPI.getSkillsFrom(player).learnSkill(newInstance)) {
            if (player.m_9236_().m_46469_().m_46207_(MysticismGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                // The old skill is kept if it is one of the two regeneration skills, even when the
                // gamerule is on.
                if (storage.getSkill(oldSkill).isPresent() && (!oldSkill.equals(CommonSkills.SELF_REGENERATION.get()) && !oldSkill.equals(ExtraSkills.ULTRASPEED_REGENERATION.get()))) {
                    storage.forgetSkill(oldSkill);
                }
            }
            // §7 and §9 are Minecraft formatting codes for gray and blue text.
            source.m_81354_(Component.m_237113_("§7Success! §9" + successMessage), false);
        }
    }

    public static void evolveTwoSkills(CommandSourceStack source, Player player, Skill oldSkill1, Skill oldSkill2, Skill newSkill, String successMessage) {
        if (SkillUtils.hasSkill(player, newSkill)) return;

        TensuraSkillInstance newInstance = new TensuraSkillInstance(newSkill);
        newInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);

        if (SkillAPI.getSkillsFrom(player).learnSkill(newInstance)) {
            // Unlike evolveSkill, both old skills are forgotten here with no regeneration
            // exemption.
            if (player.m_9236_().m_46469_().m_46207_(MysticismGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                if (storage.getSkill(oldSkill1).isPresent()) {
                    storage.forgetSkill(oldSkill1);
                }
                if (storage.getSkill(oldSkill2).isPresent()) {
                    storage.forgetSkill(oldSkill2);
                }
            }
            source.m_81354_(Component.m_237113_("§7Success! §9" + successMessage), false);
        }
    }

    public static void evolveComplexSkill(CommandSourceStack source, Player player, Skill oldSkill, Skill newSkill, List<Object> MeleeArts, List<Object> UtilitaryArts, List<Object> ProjectileArts, String successMessage) {
        if (SkillUtils.hasSkill(player, newSkill)) return;
        // Mastery of every listed art is checked before anything is learned. The arts themselves
        // are never forgotten, and only oldSkill is.
        if (!magicEvolution(player, MeleeArts, UtilitaryArts, ProjectileArts)) return;

        TensuraSkillInstance newInstance = new TensuraSkillInstance(newSkill);
        newInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);

        if (SkillAPI.getSkillsFrom(player).learnSkill(newInstance)) {
            if (player.m_9236_().m_46469_().m_46207_(MysticismGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                if (storage.getSkill(oldSkill).isPresent()) {
                    storage.forgetSkill(oldSkill);
                }
            }
            source.m_81354_(Component.m_237113_("§7Success! §9" + successMessage), false);
        }
    }

    public static void optimizeSkill(CommandSourceStack source, Player player, Skill oldSkill, Skill newSkill, String successMessage) {
    }
@SubscribeEvent
public static void onDamage(LivingDamageEvent event) {
    LivingEntity target = event.getEntity();
    float enviousCap = 1000;
    float arroganzCap = 500;
    // Both effects are read on every damage event, including for entities that are not players.
    boolean hasEnvious = target.m_21023_(NightmareMobEffects.ENVIOUS_MIRROR.get());
    boolean hasArroganz = target.m_21023_(NightmareMobEffects.ARROGANZ_MIRROR.get());

    // ARROGANZ_MIRROR is checked first, so an entity with both effects gets the lower cap of 500.
    // Example: a hit of 800 with only ENVIOUS_MIRROR stays 800, but with ARROGANZ_MIRROR it
    // becomes 500. Hits at or below the cap are left unchanged.
    if (hasArroganz &&  event.getAmount() > arroganzCap) {
        event.setAmount(arroganzCap);
    } else if (hasEnvious &&  event.getAmount() > enviousCap) {
        event.setAmount(enviousCap);
    }
}
}
