package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstraeaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ZehireteSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.BlessingLoadoutHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.Set;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Holy Magic</b> - base class of the Holy Magic spells.
 *
 * <p>Holy spells show their names in gold, have their chant shortened by Faith, and a few
 * selected spells cast instantly while a faith blessing is active.
 */
public class HolyMagic extends Magic implements ISpiritronAbility {

    /** Spells that cast instantly while a faith blessing is active. */
    private static final Set<ResourceLocation> INSTANT_CAST_SPELLS = Set.of(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_cannon"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_lightning")
    );

    /**
     * Every Holy spell is built as MagicType.MISC.
     */
    public HolyMagic() {
        super(MagicType.MISC);
    }

    /** Uses the default {@link ISpiritronAbility} Spiritron cost. */
    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return ISpiritronAbility.super.getSpiritronCost(instance, entity, mode);
    }

    /**
     * Instant for the instant-cast spells while a faith blessing is active. Otherwise Faith may
     * shorten the chant, but never below one tick.
     */
    @Override
    public int getCastingTime(ManasSkillInstance castingSkill, LivingEntity entity) {
        int fullTime = super.getCastingTime(castingSkill, entity);
        // Checked before the fullTime test, so listed spells drop to 0 whatever their base time
        // is.
        if (isFaithBlessingInstantCast(castingSkill, entity)) {
            return 0;
        }
        // Zero or negative base times pass through unchanged, so Faith never turns an instant
        // spell into a one-tick cast.
        if (fullTime <= 0) {
            return fullTime;
        }
        double chantDuration = FaithHelper.holyChantDurationMultiplier(entity);
        // For example, fullTime 40 with multiplier 0.25 gives 10, and with 0.01 it gives ceil(0.4)
        // = 1. Multipliers of 1 or more keep the full time and never lengthen it.
        return chantDuration >= 1.0 ? fullTime : Math.max(1, (int) Math.ceil(fullTime * chantDuration));
    }

    /** Holy Magic names are shown in gold. */
    @Nullable @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        // All Holy names take this one colour. A null name stays null.
        return name == null ? null : name.withColor(0xFFE14D);
    }

    /**
     * True iff the cast Holy spell is one of the instant-cast spells AND the owner is currently
     * holding an active faith blessing.
     */
    private static boolean isFaithBlessingInstantCast(ManasSkillInstance castingSkill,
                                                      LivingEntity entity) {
        ResourceLocation castingId = castingSkill.getSkillId();
        // A null id, or any spell outside the set, is never instant-cast, whatever blessings are
        // active.
        if (castingId == null || !INSTANT_CAST_SPELLS.contains(castingId)) return false;
        return isFaithBlessingActive(entity);
    }

    /**
     * True iff {@code entity} has {@link ExtraSkills#FAITH_BLESSING} toggled on, or has it equipped
     * as a sub-instance of an active Gift, Astraea or Zehirete holder.
     */
    private static boolean isFaithBlessingActive(LivingEntity entity) {
        ManasSkill faith = ExtraSkills.FAITH_BLESSING.get();
        // The blessing counts only when it is both learned and toggled on.
        if (SkillUtils.hasSkill(entity, faith) && SkillUtils.isSkillToggled(entity, faith)) {
            return true;
        }

        for (ManasSkillInstance holder : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ManasSkill holderSkill = holder.getSkill();
            if (!(holderSkill instanceof GiftSkill) && !(holderSkill instanceof AstraeaSkill)
                    && !(holderSkill instanceof ZehireteSkill)) continue;
            // The faith blessing is looked up among the holder's sub-instances by its skill key.
            ManasSkillInstance sub = holder.getSubInstances().get(faith);
            if (sub != null && BlessingLoadoutHelper.isBlessingEquippedAndHolderActive(entity, sub)) return true;
        }
        return false;
    }
}
