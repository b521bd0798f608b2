/*
 * Defines an ultimate skill with five cycled modes. Key presses and holds hand off to the Snatch
 * hunt helpers or to TrebesPowers, each call getting a HuntProfile built fresh from the Snatch and
 * Trebes configs. Learning and automatic evolution both require the nightmare-ults gamerule, the
 * config's evolution flag and a fully learned Snatch. Toggling only shows a castle on or off
 * message to server-side players. Per-tick upkeep goes to TrebesPowers.tick: players get it
 * through tickEveryTick, and onTick skips players. Forgetting the skill clears TrebesPowers state
 * after the superclass handling.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.trebes.TrebesPowers;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.HuntProfile;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.HuntSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.SnatchHunts;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Trebes - the Snatch ultimate: the Physical and Fox hunts, plus Skill Hunt, Soul Hunt and
 * Bans Gift modes, with a toggleable Castle. Player upkeep runs from
 * {@link #tickEveryTick(ManasSkillInstance, LivingEntity)}. Evolves from Snatch.
 */
public class TrebesSkill extends UltimateSkill implements EveryTickSkill, HuntSkill {

    /**
     * Mode numbers are also indices into MODE_KEYS, so the constants and that array must keep the
     * same order.
     */
    public static final int MODE_PHYSICAL_HUNT = 0;
    public static final int MODE_FOX_HUNT = 1;
    public static final int MODE_SKILL_HUNT = 2;
    public static final int MODE_SOUL_HUNT = 3;
    public static final int MODE_BANS_GIFT = 4;

    /**
     * nextMode wraps within 0 to MODES-1, and getModeId bounds-checks against this count.
     */
    public static final int MODES = 5;

    private static final String[] MODE_KEYS = {"physical_hunt", "fox_hunt", "skill_hunt", "soul_hunt", "bans_gift"};

    public TrebesSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Never returns null: a missing root config or a null Trebes section yields a freshly
     * constructed default Trebes config.
     */
    public static NightmareUltSkillConfig.Trebes cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Trebes != null ? root.Trebes : new NightmareUltSkillConfig.Trebes();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // The Trebes section is returned as the Default config type, so the skill's base settings
        // come from the same object cfg() reads.
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/trebes.png");
    }

    /**
     * Mastered Snatch ranges widened by rangeMultiplier, no burden; gains feed the Trebes hoard.
     */
    @Override
    public HuntProfile huntProfile(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUniqueSkillConfig.Snatch c = SnatchHunts.cfg();
        NightmareUltSkillConfig.Trebes t = cfg();
        // Clamped to at least 0.1 so a zero or negative setting cannot collapse or invert the hunt
        // ranges; rangeMultiplier 1.5 with physicalRangeMastered 4 gives a physical range of 6.
        double range = Math.max(0.1, t.rangeMultiplier);
        // Organ chance is the mastered Snatch chance times the Trebes factor, so 0.5 and 2 give
        // 1.0. Each gain the hunt reports is converted by gainFor and added to this instance's
        // hoard. The profile is rebuilt on every call, so config changes apply to the next hunt.
        return new HuntProfile(c, 0, 1,
                c.foxRangeMastered * range, c.physicalRangeMastered * range,
                t.foxCooldown, t.epAdvantage,
                c.masteredOrganChanceMultiplier * t.organChanceMultiplier,
                HuntProfile.Burden.NONE,
                gain -> TrebesPowers.gainHoard(instance, entity, TrebesPowers.gainFor(gain)));
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the gamerule and the config flag must be on before Snatch ownership is even
        // checked.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.SNATCH.get());
    }

    /**
     * Automatic evolution from a fully learned Snatch.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution has its own gamerule, separate from the one gating learning.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // An entity that already holds this skill never evolves into it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.SNATCH.get())) return false;
        // Same gates as canLearnSkill, checked only after Snatch is confirmed.
        if (entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && cfg().enableUltimateEvolution) {
            // Without a SNATCH_TO_TREBES condition no evolution attempt is made.
            if (EvolutionConditions.SNATCH_TO_TREBES == null) return false;
            // The helper's result decides acquisition; Snatch is passed as the unique skill being
            // evolved from.
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.TREBES.get(),
                    EvolutionConditions.SNATCH_TO_TREBES,
                    Component.translatable("trnightmare.evolution.trebes"),
                    UniqueSkills.SNATCH.get());
        }
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result non-negative, so stepping back from mode 0 gives -1 mod 5 = 4,
        // and stepping forward from 4 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_PHYSICAL_HUNT -> Component.translatable("trnightmare.skill.mode.snatch.physical_hunt");
            // The Fox mode name follows the fox kind stored on the instance, which scrolling
            // changes.
            case MODE_FOX_HUNT -> SnatchHunts.foxKindName(SnatchHunts.foxKind(instance));
            case MODE_SKILL_HUNT -> Component.translatable("trnightmare.skill.mode.trebes.skill_hunt");
            case MODE_SOUL_HUNT -> Component.translatable("trnightmare.skill.mode.trebes.soul_hunt");
            case MODE_BANS_GIFT -> Component.translatable("trnightmare.skill.mode.trebes.bans_gift");
            // Out-of-range modes show an empty name.
            default -> Component.empty();
        };
    }

    /**
     * Mode ids prefixed with "trebes.".
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode 2 gives "trebes.skill_hunt"; modes outside 0 to 4 fall back to the superclass id.
        return (mode >= 0 && mode < MODES) ? "trebes." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode is free of magicule cost.
        return 0.0;
    }

    /**
     * Scrollable only on the Fox mode.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_FOX_HUNT;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        // The scroll delta is passed on unchanged to pick the fox kind.
        if (mode == MODE_FOX_HUNT) SnatchHunts.scrollFoxKind(instance, entity, delta);
    }

    /**
     * Toggles the Castle on and off.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only on the server and only for players; the true flag shows the message on the action
        // bar rather than in chat.
        if (!entity.level().isClientSide() && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.trebes.castle_on")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide() && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.trebes.castle_off")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Per-tick upkeep for non-player hosts; players are ticked through tickEveryTick.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped here, so this path runs the upkeep only for non-player hosts.
        if (!(entity instanceof Player)) {
            TrebesPowers.tick(instance, entity);
        }
    }

    /**
     * Per-player tick upkeep.
     */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        TrebesPowers.tick(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Superclass handling runs before the Trebes state for this entity is cleared.
        super.onForgetSkill(instance, entity);
        TrebesPowers.forget(entity);
    }

    /**
     * Key press fires the Fox, Skill Hunt, Soul Hunt or Bans Gift action; the Physical mode does nothing here.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Hunt actions run only on the server.
        if (entity.level().isClientSide()) return;
        // One profile is built per press and shared by whichever action the mode selects.
        HuntProfile p = huntProfile(instance, entity);
        switch (mode) {
            case MODE_FOX_HUNT -> SnatchHunts.foxPressed(instance, entity, p);
            case MODE_SKILL_HUNT -> TrebesPowers.skillHunt(instance, entity, p, mode);
            case MODE_SOUL_HUNT -> TrebesPowers.soulHunt(instance, entity, p, mode);
            case MODE_BANS_GIFT -> TrebesPowers.bansGift(instance, entity, p, mode);
            // Physical hunt does nothing on press; onHeld handles it.
            default -> {
            }
        }
    }

    /**
     * Held Physical hunt; other modes do nothing.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-Physical modes report false to the hold handler; Physical receives the held tick
        // count and a fresh profile.
        if (mode != MODE_PHYSICAL_HUNT) return false;
        return SnatchHunts.physicalHeld(instance, entity, heldTicks, huntProfile(instance, entity));
    }

}
