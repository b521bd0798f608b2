/*
 * Connects eight requirement type keys to boolean checks that read player state from other
 * features: race, skills, dragon-slayer origin, nation and maker-magic forms. register() must run
 * before TitleAPI evaluates any of these types. Each handler reads its parameter by name from the
 * requirement and returns false for text it cannot parse, whether the text is blank, unknown or
 * malformed; it never throws. bestMakeForms is public so other code can show the same count that
 * the make_forms check compares.
 */
package com.github.ixrotro.trnightmare.feature.title;

import com.github.ixrotro.trnightmare.ability.magic.maker.MakeElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerCategory;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationTier;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.magic.MakerMagics;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Registers the built-in requirement handlers. Each handler is a plain boolean
 * check over data owned by its feature.
 */
public final class TitleRequirementHooks {
    /**
     * Bare paths. They are turned into full skill ids through TitleAPI.id when checked.
     */
    private static final List<String> COMMANDMENTS = List.of("truth", "pacifism", "patience", "piety", "faith",
            "reticence", "love", "purity", "selflessness", "repose");

    private TitleRequirementHooks() {
    }

    /**
     * Each parameter name read here matches a key declared in TitleRequirementSpecs for the same
     * type.
     */
    static void register() {
        TitleAPI.registerRequirement("race_clan", (player, requirement) ->
                raceClan(player, requirement.parameter("clan")));
        TitleAPI.registerRequirement("mastered_skill", (player, requirement) ->
                masteredSkill(player, requirement.parameter("skill")));
        TitleAPI.registerRequirement("dragon_slayer_generation", (player, requirement) ->
                generation(player, requirement.parameter("generation")));
        TitleAPI.registerRequirement("slayer_category", (player, requirement) ->
                slayerCategory(player, requirement.parameter("category")));
        // This requirement needs no parameters. Holding any one of the listed skills is enough,
        // and it does not have to be mastered.
        TitleAPI.registerRequirement("holds_commandment", (player, requirement) ->
                holdsAny(player, commandments()));
        TitleAPI.registerRequirement("holds_grace", (player, requirement) ->
                holdsAny(player, List.of(UltimateSkills.GRACE_SUNSHINE.getId(), UltimateSkills.GRACE_TORNADO.getId(),
                        UltimateSkills.GRACE_OCEAN.getId(), UltimateSkills.GRACE_FLASH.getId())));
        TitleAPI.registerRequirement("nation_ruler", (player, requirement) ->
                nationRuler(player, requirement.parameter("tier")));
        // Without a "count" parameter the player must know every form of some single element. See
        // formsPerElement.
        TitleAPI.registerRequirement("make_forms", (player, requirement) ->
                bestMakeForms(player) >= requirement.intParameter("count", formsPerElement()));
    }

    private static boolean raceClan(ServerPlayer player, String clan) {
        // A blank clan would produce a needle matching any ".nanatsuraces." class name ending in
        // "clan.", so it is rejected first.
        if (clan.isBlank()) return false;
        // Descriptor match: race classes live at .nanatsuraces.<clan>clan.*
        String needle = ".nanatsuraces." + clan.toLowerCase(Locale.ROOT) + "clan.";
        return RaceAPI.getRaceFrom(player).getRace()
                .map(race -> race.getRace().getClass().getName().contains(needle)).orElse(false);
    }

    private static boolean masteredSkill(ServerPlayer player, String id) {
        // A malformed id gives null and an unregistered id gives no skill. Both cases, like a
        // skill the player does not hold, return false.
        ResourceLocation skillId = ResourceLocation.tryParse(id);
        ManasSkill skill = skillId == null ? null : SkillAPI.getSkillRegistry().get(skillId);
        return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill)
                .map(instance -> instance.isMastered(player)).orElse(false);
    }

    private static boolean generation(ServerPlayer player, String name) {
        DragonSlayerOrigin.Generation wanted;
        try {
            // The generation name is trimmed and uppercased before lookup, so " third " and
            // "THIRD" resolve alike. Unknown names return false.
            wanted = DragonSlayerOrigin.Generation.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // NONE can never satisfy the requirement, even for a player with no origin.
        if (wanted == DragonSlayerOrigin.Generation.NONE) {
            return false;
        }
        // Both the primary and secondary elements are checked, and unset (null) ones are skipped.
        // A match on either element is enough.
        for (DragonElement element : new DragonElement[]{
                DragonSlayerOrigin.primary(player), DragonSlayerOrigin.secondary(player)}) {
            if (element != null && DragonSlayerOrigin.generation(player, element) == wanted) {
                return true;
            }
        }
        return false;
    }

    private static boolean slayerCategory(ServerPlayer player, String name) {
        SlayerCategory category;
        try {
            category = SlayerCategory.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // DRAGON is checked through the dragon-slayer origin. Every other category goes to the
        // arcane-slayer origin.
        return category == SlayerCategory.DRAGON
                ? DragonSlayerOrigin.hasOrigin(player)
                : ArcaneSlayerOrigin.hasCategory(player, category);
    }

    /**
     * Builds a new list on each call rather than caching it.
     */
    private static List<ResourceLocation> commandments() {
        List<ResourceLocation> ids = new ArrayList<>();
        for (String path : COMMANDMENTS) {
            ids.add(TitleAPI.id(path));
        }
        return ids;
    }

    private static boolean holdsAny(ServerPlayer player, List<ResourceLocation> ids) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ResourceLocation id : ids) {
            // Ids with no registered skill are skipped instead of failing the check.
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && storage.getSkill(skill).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static boolean nationRuler(ServerPlayer player, String tierName) {
        Nation nation = NationService.nationOf(player);
        // Belonging to a nation is not enough: the player's UUID must equal the nation's ruler.
        if (nation == null || !player.getUUID().equals(nation.ruler())) {
            return false;
        }
        // A blank tier means any tier passes for a ruler.
        if (tierName.isBlank()) {
            return true;
        }
        try {
            // Compares by declaration order, so a nation passes any requested tier declared at or
            // before its own. Unknown tier names return false.
            return nation.tier().ordinal() >= NationTier.valueOf(tierName.trim().toUpperCase(Locale.ROOT)).ordinal();
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** Forms per element: lance/shield/hammer/floor/cannon plus the techniques. */
    private static int formsPerElement() {
        // For example, with 3 technique kinds the default count is 5 + 3 = 8.
        return 5 + MakerMagics.TECHNIQUES.size();
    }

    /** The largest number of maker forms the player knows in any single element. */
    public static int bestMakeForms(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        int best = 0;
        // Builds each element's form list from the five basic forms plus one entry per technique
        // kind, then counts how many of those the player holds.
        for (MakeElement element : MakeElement.values()) {
            List<DeferredHolder<ManasSkill, ? extends ManasSkill>> forms = new ArrayList<>(List.of(
                    MakerMagics.LANCE.get(element),
                    MakerMagics.SHIELD.get(element),
                    MakerMagics.HAMMER.get(element),
                    MakerMagics.FLOOR.get(element),
                    MakerMagics.CANNON.get(element)));
            for (Map<?, ? extends DeferredHolder<ManasSkill, ? extends ManasSkill>> kind
                    : MakerMagics.TECHNIQUES.values()) {
                forms.add(kind.get(element));
            }
            int known = 0;
            for (DeferredHolder<ManasSkill, ? extends ManasSkill> form : forms) {
                if (storage.getSkill(form.get()).isPresent()) known++;
            }
            // Counts do not combine across elements. Four fire forms and four ice forms give 4,
            // not 8.
            best = Math.max(best, known);
        }
        return best;
    }
}
