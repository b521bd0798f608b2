/*
 * Maps a skill instance to the personality ego its tags select, decides whether a skill may carry
 * an ego, and reads skill metadata. The ego check in capable relies on getAssigned to find the
 * personality whose default config can disable it, then applies the shared black- and whitelist
 * from CONFIG. CONFIG is fetched once when the class is initialised and is shared by every call.
 */
package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.data.NightmareEgoTags;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class CollectionUtils {

    public static final GeneralEgoConfig.General CONFIG = ConfigRegistry.getConfig(GeneralEgoConfig.class).General;

    /**
     * Tags are tested in the order written and the first match wins, so a skill tagged both
     * SADISTIC and WRATH resolves to SADISTIC; a skill with none of these tags resolves to
     * NEUTRAL.
     */
    public static Ego getAssigned(ManasSkillInstance skill) {
        if (skill.is(NightmareEgoTags.SADISTIC)) return PersonalityRegistry.SADISTIC.get();
        if (skill.is(NightmareEgoTags.AMNESIAC)) return PersonalityRegistry.AMNESIAC.get();
        if (skill.is(NightmareEgoTags.SECRETIVE)) return PersonalityRegistry.SECRETIVE.get();
        if (skill.is(NightmareEgoTags.LUST)) return PersonalityRegistry.LUST.get();
        if (skill.is(NightmareEgoTags.ENDEARING)) return PersonalityRegistry.ENDEARING.get();
        if (skill.is(NightmareEgoTags.ENVY)) return PersonalityRegistry.ENVY.get();
        if (skill.is(NightmareEgoTags.GLUTTONY)) return PersonalityRegistry.GLUTTONY.get();
        if (skill.is(NightmareEgoTags.GREED)) return PersonalityRegistry.GREED.get();
        if (skill.is(NightmareEgoTags.PRIDE)) return PersonalityRegistry.PRIDE.get();
        if (skill.is(NightmareEgoTags.SLOTH)) return PersonalityRegistry.SLOTH.get();
        if (skill.is(NightmareEgoTags.WRATH)) return PersonalityRegistry.WRATH.get();
        if (skill.is(NightmareEgoTags.JUSTICE)) return PersonalityRegistry.JUSTICE.get();
        if (skill.is(NightmareEgoTags.WISDOM)) return PersonalityRegistry.WISDOM.get();
        if (skill.is(NightmareEgoTags.NUN)) return PersonalityRegistry.NUN.get();
        if (skill.is(NightmareEgoTags.JOYFUL)) return PersonalityRegistry.JOYFUL.get();
        if (skill.is(NightmareEgoTags.HOPEFUL)) return PersonalityRegistry.HOPEFUL.get();
        if (skill.is(NightmareEgoTags.PATIENT)) return PersonalityRegistry.PATIENT.get();
        if (skill.is(NightmareEgoTags.PALADIN)) return PersonalityRegistry.PALADIN.get();

        return PersonalityRegistry.NEUTRAL.get();
    }

    /**
     * True once the entity holds at least one ego in its EgoAPI data.
     */
    public static boolean hasEgo(LivingEntity entity) {
        return !EgoAPI.getFrom(entity).getEgos().isEmpty();
    }

    /**
     * Checks run in order, so the killed flag, a parent skill or a non-Skill type each refuse
     * before any registry id or config is consulted.
     */
    public static boolean capable(ManasSkillInstance skill) {
        if (skill.getOrCreateTag().getBoolean("EgoKilled")) return false;
        if (skill.getParentSkill() != null) return false;
        if (skill.getSkill() instanceof Skill) {
            ResourceLocation rl = skill.getSkill().getRegistryName();
            if (rl != null) {
                String sk = rl.toString();
                // These two ids are decided before the secretive, personality and list checks, so
                // cadence passes even when blacklisted or when its personality is disabled.
                if ("trnightmare:stasis".equals(sk)) return false;
                if ("trnightmare:cadence".equals(sk)) return true;
            }
            if (skill.is(NightmareEgoTags.SECRETIVE)) return false;
            // A skill with no personality tag is judged by the NEUTRAL ego's default config.
            if (!getAssigned(skill).DefaultConfig().enablePersonality()) return false;
            // With the whitelist off, a blacklisted id is refused and any other id passes on the
            // next line; with it on, the blacklist is ignored and only whitelisted ids pass.
            if (CONFIG.egoBlacklist.contains(skill.getSkill().getRegistryName().toString()) && !CONFIG.enableWhitelist) return false;
            return CONFIG.egoWhitelist.contains(skill.getSkill().getRegistryName().toString()) || !CONFIG.enableWhitelist;
        }
        return false;
    }

    public static ManasSkill getLocation(ResourceLocation location) {
        return SkillAPI.getSkillRegistry().get(location);
    }

    public static String getName(ManasSkillInstance skill) {
        CompoundTag tag = skill.getOrCreateTag();
        // Throws NullPointerException when the tag holds no "name" entry.
        return Objects.requireNonNull(tag.get("name")).getAsString();
    }
}
