/*
 * Defines a unique skill that gives an entity a random extra skill it lacks. In mode 1 the skill
 * goes to the caster; in mode 2 it goes to the entity the caster looks at. Each grant has a 5%
 * chance to be permanent. Otherwise the skill's id is appended to a list in the target's
 * persistent data, along with one shared expiry time, and onTick on a holder of this skill forgets
 * every listed skill once that time passes. Learning this skill also blesses the player, raises
 * its base magicules and teaches Sage.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class LagunaSkill extends Skill {

    /**
     * 3600 ticks, which is three minutes at 20 ticks per second; divided by 20 it gives the
     * 180-second removal time used for targets that lack this skill.
     */
    private static final int BLESS_DURATION_TICKS = 20 * 60 * 3;
    /**
     * Compared against a uniform double in [0, 1), so about one grant in twenty is permanent.
     */
    private static final double PERMANENT_CHANCE = 0.05;

    public LagunaSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/laguna.png");
    }

    public double learningCost() {
        return 50 * 50;
    }

    @Override
    public double getObtainingEpCost() {
        return 500000;  }

    public int modes() {
        return 2;
    }


    /**
     * With only two modes, both directions lead to the other one: from 1 either key gives 2, and
     * from 2 either gives 1. Shift steps backwards, wrapping 1 to 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance tensuraSkillInstance, boolean isShiftKeyDown) {
        int mode = tensuraSkillInstance.getMode();
        if (isShiftKeyDown) {
            return mode == 1 ? 2 : mode - 1;
        }
        return mode == 2 ? 1 : mode + 1;
    }

    /**
     * Any mode other than 1 or 2 gets an empty component instead of a translation key.
     */
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.laguna.self");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.laguna.bless");
            default -> Component.m_237119_();
        };
    }

    /**
     * Only server players act. The looked-at entity is fetched up front but used only in mode 2,
     * and any other mode value does nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity caster) {
        if (!(caster instanceof ServerPlayer player)) return;
        LivingEntity target = TRNHelper.getLookedAtEntity(player);

        switch (instance.getMode()) {
            case 1 -> grantDivineProtection(player, player, instance);
            case 2 -> {
                // A missing target, or one failing the m_6084_ check, ends the press with a
                // message and no cooldown, because the cooldown is set only at the end of a
                // successful grant.
                if (target == null || !target.m_6084_()) {
                    player.m_213846_(Component.m_237115_("trnightmare.skill.laguna.not_found"));
                    return;
                }
                grantDivineProtection(player, target, instance);
            }
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance manasSkillInstance, LivingEntity caster, UnlockSkillEvent event) {
        if (caster instanceof Player player) {
            if (!manasSkillInstance.isTemporarySkill()) {
                Skill sage = ExtraSkills.SAGE.get();
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> ((ITensuraPlayerCapability)cap).setBlessed(true));
                TensuraPlayerCapability.sync(player);
                if (!player.m_7500_()) {
                    // Scaled by the MP_SKILL_COST game rule as a percentage: with a rule value of
                    // 50, a Sage cost of 10000 would add 5000 to base magicules.
                    double ep_taken = (sage.getObtainingEpCost()*
                            player.f_19853_.m_46469_().m_46215_(TensuraGameRules.MP_SKILL_COST)/100.0);

                    TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                        ITensuraPlayerCapability c = ((ITensuraPlayerCapability)cap);
                        c.setBaseMagicule(c.getBaseMagicule()+ep_taken, player, false);
                        TensuraPlayerCapability.sync(player);
                    });
                }
                // The acquire message is shown only when learnSkill reports success.
                if (SkillUtils.learnSkill(player, sage)) {
                    player.m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{sage.getName()}).m_130940_(ChatFormatting.GOLD), false);
                }
            }

        }
    }

    /**
     * The skill is learned first, and messages, expiry bookkeeping, cooldown and mastery follow
     * only on success. A null pick or a failed learn returns early without any cooldown.
     */
    private void grantDivineProtection(ServerPlayer caster, LivingEntity target, ManasSkillInstance instance) {
        Skill chosen = getRandomDivineProtection(target);
        if (chosen == null) {
            caster.m_213846_(Component.m_237115_("trnightmare.skill.laguna.failed_no_skill").m_130940_(ChatFormatting.GRAY));
            return;
        }

        // The permanence roll uses the target's random source, not the caster's.
        boolean permanent = target.m_217043_().m_188500_() < PERMANENT_CHANCE;
        ManasSkillInstance tempInstance = new ManasSkillInstance(chosen);
        // The flag is set on the new instance's tag before it is learned, so the granted copy
        // carries it.
        tempInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);
        // Only a holder of this skill ticks the expiry below, so another target's grant runs out on
        // its own removal timer, which counts seconds.
        if (!permanent && !SkillUtils.hasSkill(target, this)) tempInstance.setRemoveTime(BLESS_DURATION_TICKS / 20);

        boolean success = SkillUtils.learnSkill(target, tempInstance);
        if (!success) {
            caster.m_213846_(Component.m_237115_("trnightmare.skill.laguna.failed").m_130940_(ChatFormatting.DARK_RED));
            return;
        }

        if (caster == target) {
            target.m_213846_(Component.m_237110_(
                    "trnightmare.skill.laguna.granted_self",
                    chosen.getName()
            ).m_130940_(ChatFormatting.AQUA));
        } else {
            caster.m_213846_(Component.m_237110_(
                    "trnightmare.skill.laguna.granted_other",
                    target.m_7755_(),
                    chosen.getName()
            ).m_130940_(ChatFormatting.LIGHT_PURPLE));

            target.m_213846_(Component.m_237110_(
                    "trnightmare.skill.laguna.granted_self",
                    chosen.getName()
            ).m_130940_(ChatFormatting.AQUA));
        }

        if (permanent) {
            target.m_213846_(Component.m_237110_(
                            "trnightmare.skill.laguna.permanent",
                            chosen.getName()
                    )
                    .m_130940_(ChatFormatting.GOLD));
        }

        else {
            // Remember the temporary skill so it can be removed once the blessing expires
            CompoundTag tag = target.getPersistentData();
            // Existing entries are kept and the new id is appended, so repeated grants accumulate
            // until a single expiry clears them all.
            ListTag skillList = tag.m_128441_("LagunaTempSkills")
                    ? tag.m_128437_("LagunaTempSkills", Tag.TAG_STRING)
                    : new ListTag();

            skillList.add(StringTag.m_129297_(Objects.requireNonNull(chosen.getRegistryName()).toString()));
            tag.m_128365_("LagunaTempSkills", skillList);
            // One shared timestamp is overwritten on each grant. A skill granted at time 0 and
            // another granted at time 1000 both expire at 4600, which extends the first.
            tag.m_128356_("LagunaBlessExpires", target.f_19853_.m_46467_() + BLESS_DURATION_TICKS);
        }
        // The 30-tick cooldown and one mastery point are applied for both permanent and temporary
        // grants.
        instance.setCoolDown(30);
        instance.addMasteryPoint(caster);
    }

    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        long expiresAt = tag.m_128454_("LagunaBlessExpires");

        // Forget all temporarily granted skills once the blessing has expired
        if (entity.f_19853_.m_46467_() >= expiresAt && tag.m_128441_("LagunaTempSkills")) {
            ListTag skillList = tag.m_128437_("LagunaTempSkills", Tag.TAG_STRING);
            SkillStorage storage = SkillAPI.getSkillsFrom(entity);

            for (Tag t : skillList) {
                ResourceLocation id = new ResourceLocation(t.m_7916_());
                ManasSkill skill = SkillAPI.getSkillRegistry().getValue(id);
                // Ids that are no longer registered, and skills already lost some other way, are
                // skipped silently. Only players get the removal notice.
                if (skill != null && SkillUtils.hasSkill(entity, skill)) {
                    storage.forgetSkill(skill);

                    if (entity instanceof Player p) {
                        p.m_213846_(Component.m_237110_(
                                "trnightmare.skill.laguna.removed",
                                skill.getName()
                        ).m_130940_(ChatFormatting.GRAY));
                    }
                }
            }
            tag.m_128473_("LagunaBlessExpires");
            tag.m_128473_("LagunaTempSkills");
        }
    }

    /**
     * Candidates are extra-type skills that have a registry name, that the target lacks, and whose
     * id string is not in the configured ban list. One is picked uniformly, or null is returned
     * when none qualify, which grantDivineProtection reports as a failure.
     */
    private Skill getRandomDivineProtection(LivingEntity target) {

        Set<String> banned = new HashSet<>((Collection) NightmareSkillsConfig.INSTANCE.LagunaBannedConfig.get());
        List<Skill> candidates = new ArrayList<>();

        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof Skill s) {
                if (s.getType() == SkillType.EXTRA
                        && !SkillUtils.hasSkill(target, s)
                        && s.getRegistryName() != null
                        && !banned.contains(s.getRegistryName().toString())) {
                    candidates.add(s);
                }
            }
        }

        return candidates.isEmpty() ? null : candidates.get(target.m_217043_().m_188503_(candidates.size()));
    }
}
