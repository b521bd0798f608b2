/*
 * Decides which skills count as restricted magic and which root each one needs, and removes
 * learned spells whose root is gone. Merlin magic needs Merlin, and dragon- and
 * arcane-slayer-element spells need their element's root skill. Spells under the True Dragon
 * package need a blessing, which comes from the blessings tag or, for three of them, from a
 * fallback skill. excludedFromBulkGrants marks these same families so bulk grants skip them.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.magic.merlin.AbstractMerlinMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MerlinMagicHelper;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerMagicBase;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.RuinTempestMagic;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Requirement gates for the exclusive magic schools.
 */
public final class RestrictedMagic {

    /**
     * The trailing dot keeps a sibling package with a longer name from matching.
     */
    private static final String TRUE_DRAGON_PACKAGE =
            "com.github.ixrotro.trnightmare.ability.magic.truedragon.";

    private RestrictedMagic() {}

    /** True when the skill must be excluded from bulk grants. */
    public static boolean excludedFromBulkGrants(ManasSkill skill) {
        // A null skill is always excluded.
        if (skill == null) return true;
        return skill.getClass().getName().startsWith(TRUE_DRAGON_PACKAGE)
                || skill instanceof ArcaneSlayerMagicBase
                || skill instanceof AbstractMerlinMagic
                || (SkillAPI.getSkillRegistry().getId(skill) != null
                && (DragonElement.ofSpell(SkillAPI.getSkillRegistry().getId(skill)) != null
                || ArcaneSlayerElement.ofSpell(SkillAPI.getSkillRegistry().getId(skill)) != null));
    }

    /** The required blessing tag of a restricted True Dragon spell, or null when it is not restricted. */
    @Nullable
    public static String trueDragonBlessing(ManasSkill skill) {
        // For example, a class named "truedragon.frost.SomeSpell" under the prefix gives the name
        // "frost.SomeSpell", so dot is 5 and the result is "frost_blessing", returned only if that
        // entry is in ALL. A class directly in the package has no dot and returns null.
        String chain = skill.getClass().getName();
        if (!chain.startsWith(TRUE_DRAGON_PACKAGE)) return null;
        String name = chain.substring(TRUE_DRAGON_PACKAGE.length());
        int dot = name.indexOf('.');
        if (dot <= 0) return null;
        String blessing = name.substring(0, dot) + "_blessing";
        return TrueDragonBlessingsTag.ALL.contains(blessing) ? blessing : null;
    }

    /** Whether the holder currently satisfies this spell's required root. */
    public static boolean rootHeld(LivingEntity entity, ManasSkill skill) {
        // Roots are checked in priority order: Merlin, then dragon element, then arcane element,
        // then blessing. An arcane spell's own element wins over the registry lookup.
        if (skill instanceof AbstractMerlinMagic) return MerlinMagicHelper.holdsMerlin(entity);
        var registryId = SkillAPI.getSkillRegistry().getId(skill);
        DragonElement dragon = registryId == null ? null : DragonElement.ofSpell(registryId);
        if (dragon != null) return holds(entity, dragon.rootSkill());
        ArcaneSlayerElement arcane = skill instanceof ArcaneSlayerMagicBase cast
                ? cast.element() : registryId == null ? null : ArcaneSlayerElement.ofSpell(registryId);
        if (arcane != null) return holds(entity, arcane.rootSkill());
        String blessing = trueDragonBlessing(skill);
        // A skill with no restriction always counts as held.
        return blessing == null || blessed(entity, blessing);
    }

    /** Forgets every learned skill whose required root is no longer held. */
    public static void enforceRoots(ServerPlayer player) {
        // Denied skills are collected first and forgotten afterwards, so the learned-skill
        // collection is not changed during iteration.
        List<ManasSkillInstance> denied = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ManasSkill skill = instance.getSkill();
            if (skill != null && !rootHeld(player, skill)) denied.add(instance);
        }
        for (ManasSkillInstance instance : denied) {
            ManasSkill skill = instance.getSkill();
            SkillAPI.getSkillsFrom(player).forgetSkill(skill);
            // When the skill has no display name, the raw skill id is shown instead.
            Component name = skill.getName() != null ? skill.getName()
                    : Component.literal(String.valueOf(instance.getSkillId()));
            player.sendSystemMessage(Component.translatable("trnightmare.magic.root_lost", name)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static boolean holds(LivingEntity entity, @Nullable ManasSkill root) {
        // A missing root counts as not held.
        return root != null && SkillAPI.getSkillsFrom(entity).getSkill(root).isPresent();
    }

    private static boolean blessed(LivingEntity entity, String blessing) {
        // The blessings tag is checked first. Three blessings fall back to holding the matching
        // skill, and any other blessing fails.
        if (TrueDragonBlessingsTag.has(entity, blessing)) return true;
        return switch (blessing) {
            case "frost_blessing" -> holds(entity, UltimateSkills.VELZARD_LORD_OF_FROST.get());
            case "storm_blessing" -> RuinTempestMagic.hasVeldora(entity);
            case "scorch_blessing" -> holds(entity, UltimateSkills.VELGRYND_LORD_OF_SCORCH.get());
            default -> false;
        };
    }
}
