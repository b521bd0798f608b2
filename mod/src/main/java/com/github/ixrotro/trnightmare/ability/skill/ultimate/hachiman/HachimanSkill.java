/*
 * Hachiman is an Ultimate Skill that keeps a kit granted on learn and on every server tick while
 * its mastery is at least 0. The kit is the Sheathe and Aura Extra Skills plus each registered
 * Battlewill the holder lacks, all at mastery 0. The ids of the Battlewills it actually learned
 * are kept in the instance tag "HachimanGranted", and onForgetSkill reads that list to take back
 * exactly those. Mode 0 stores a banner index in the same tag. Mode 1 swears or yields a duel
 * whose state lives in HachimanCore, which onForgetSkill also clears.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.battlewill.BattlewillHelper;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Hachiman, an Ultimate Skill evolved from Martial Master.
 *
 * <p>While learned it grants the Sheathe and Aura Extra Skills and every
 * registered Battlewill at mastery 0, and remembers which Battlewills it
 * granted so they can be forgotten with it.
 *
 * <p>Two modes: cycling the eight banners and swearing or yielding a duel.
 */
public class HachimanSkill extends UltimateSkill {
    public static final int MODE_BANNERS = 0;
    public static final int MODE_DUEL = 1;
    /**
     * MODES must equal the number of mode constants, because nextMode wraps modulo it.
     */
    public static final int MODES = 2;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/hachiman.png");

    public HachimanSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * The skill and HachimanCore read one shared config section through this delegate.
     */
    public static NightmareUltSkillConfig.Hachiman cfg() {
        return HachimanCore.cfg();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery skips the other-ultimate check. At mastery 0 or above, a holder of a
        // different Ultimate cannot learn Hachiman; Hachiman's own id is excluded from that
        // search.
        return cfg().enableUltimateEvolution
                && entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && (instance.getMastery() < 0
                    || !UltimateSkillHelper.hasOtherUltimate(
                            entity, UltimateSkills.HACHIMAN.getId()));
    }

    /**
     * Automatic evolution from a fully learned Martial Master, when the game
     * rules and config allow it.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // With automatic evolution off, this path never grants Hachiman, whatever else holds.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution
                || EvolutionConditions.MARTIAL_MASTER_TO_HACHIMAN == null) {
            return false;
        }

        // Already holding Hachiman returns false, so the evolution is not retried. The && order
        // means tryEvolveFromUnique runs only after Martial Master is confirmed fully learned, and
        // it is given Martial Master as the source Unique.
        return !SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()
                && SkillUtils.hasSkillFully(entity, UniqueSkills.MARTIAL_MASTER.get())
                && UltimateEvolutionHelper.tryEvolveFromUnique(
                        entity,
                        UltimateSkills.HACHIMAN.get(),
                        EvolutionConditions.MARTIAL_MASTER_TO_HACHIMAN,
                        Component.translatable("trnightmare.evolution.hachiman")
                                .withStyle(ChatFormatting.GOLD),
                        UniqueSkills.MARTIAL_MASTER.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    /**
     * Ticking has to stay on for onTick to re-run grantKit.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    // -------- modes --------

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0..1 even when stepping back: mode 0 reversed gives -1,
        // floorMod(-1, 2) = 1; mode 1 forward gives 2, floorMod(2, 2) = 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BANNERS -> "hachiman.eight_banners";
            case MODE_DUEL -> "hachiman.duel_oath";
            // Unknown modes fall back to the superclass id, while getModeName gives an empty name
            // for them.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BANNERS -> Component.translatable("trnightmare.skill.mode.hachiman.eight_banners");
            case MODE_DUEL -> Component.translatable("trnightmare.skill.mode.hachiman.duel_oath");
            default -> Component.empty();
        };
    }

    // -------- costs --------

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The banners swap free; the duel oath does not.
        return mode == MODE_BANNERS;
    }

    /**
     * Neither mode draws magicules or aura; the duel is limited only by its cooldown.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    // -------- the grant --------

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;

        // This uses the same mastery gate as onTick, so an instance below 0 grants nothing until
        // it reaches 0.
        if (instance.getMastery() >= 0) grantKit(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;

        // Ends any duel, drops tracked state, then removes everything the skill granted.
        HachimanCore.endDuel(entity.getUUID(), "trnightmare.skill.hachiman.duel.forsworn");
        HachimanCore.forget(entity.getUUID());

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Each Extra Skill is looked up only if its registry entry is bound, since get on an
        // unbound entry has no skill to return.
        if (ExtraSkills.HACHIMAN_SHEATHE.isBound()) {
            storage.forgetSkill(ExtraSkills.HACHIMAN_SHEATHE.get());
        }
        if (ExtraSkills.HACHIMAN_AURA.isBound()) {
            storage.forgetSkill(ExtraSkills.HACHIMAN_AURA.get());
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Only recorded ids are forgotten, so a Battlewill the holder learned before Hachiman is
        // never in the list and is kept. Ids that fail to parse or are no longer registered are
        // skipped.
        for (Tag id : tag.getList("HachimanGranted", net.minecraft.nbt.Tag.TAG_STRING)) {
            ResourceLocation skillId = ResourceLocation.tryParse(id.getAsString());
            ManasSkill skill = skillId == null ? null
                    : SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) storage.forgetSkill(skill);
        }
        // Clearing the list means a later re-learn starts recording from empty.
        tag.remove("HachimanGranted");
        storage.markDirty();
    }

    /** Keeps the kit granted, picking up Battlewills the holder does not have yet. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (instance.getMastery() >= 0) grantKit(instance, entity);
    }

    /**
     * Because onTick calls this on every server tick, each call walks the whole skill registry.
     * Skills already held cost only the lookup, so repeated calls settle to no change.
     */
    public static void grantKit(ManasSkillInstance instance, LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // changed collects any successful learn, so storage is marked dirty once at the end rather
        // than per skill.
        boolean changed = false;
        changed |= grant(storage, ExtraSkills.HACHIMAN_SHEATHE.isBound()
                ? ExtraSkills.HACHIMAN_SHEATHE.get() : null);
        changed |= grant(storage, ExtraSkills.HACHIMAN_AURA.isBound()
                ? ExtraSkills.HACHIMAN_AURA.get() : null);

        // Ids of the Battlewills this skill granted, so forgetting it can take them back.
        CompoundTag tag = instance.getOrCreateTag();
        ListTag granted = tag.getList("HachimanGranted", net.minecraft.nbt.Tag.TAG_STRING);
        // The set guards against adding an id the list already holds, for example one granted,
        // lost and granted again.
        java.util.Set<String> known = new java.util.HashSet<>();
        for (net.minecraft.nbt.Tag id : granted) known.add(id.getAsString());
        boolean listChanged = false;

        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Battlewills the holder already has are left alone.
            if (!(skill instanceof Battlewill) || storage.getSkill(skill).isPresent()) continue;

            ManasSkillInstance given = skill.createDefaultInstance();
            given.setMastery(0.0D);
            // An id is recorded only after learnSkill succeeds; a refused learn records nothing
            // and is tried again on the next tick.
            if (storage.learnSkill(given)) {
                changed = true;
                if (known.add(id.toString())) {
                    granted.add(net.minecraft.nbt.StringTag.valueOf(id.toString()));
                    listChanged = true;
                }
            }
        }

        // The list is written back into the tag because getList hands out a new empty list when
        // the key is missing, so additions to it would otherwise not be stored.
        if (listChanged) {
            tag.put("HachimanGranted", granted);
            instance.markDirty();
        }
        if (changed) storage.markDirty();
    }

    /**
     * Returns true only when it learned the skill; an unbound (null) or already held skill gives
     * false and changes nothing.
     */
    private static boolean grant(Skills storage, @Nullable ManasSkill skill) {
        if (skill == null || storage.getSkill(skill).isPresent()) return false;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setMastery(0.0D);
        return storage.learnSkill(instance);
    }

    // -------- interaction --------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        // Any mode other than the two constants is ignored.
        if (mode == MODE_BANNERS) {
            cycleBanner(instance, entity);
        } else if (mode == MODE_DUEL) {
            pressDuel(instance, entity, mode);
        }
    }

    /** Raises the next banner and names it to the player. */
    private static void cycleBanner(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so the first press raises byIndex(0).next(); the ordinal is
        // stored so the next press continues from it.
        HachimanBanner next = HachimanBanner.byIndex(tag.getInt("HachimanBanner")).next();
        tag.putInt("HachimanBanner", next.ordinal());
        instance.markDirty();

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.hachiman.banner.raised",
                    Component.translatable("trnightmare.skill.hachiman.banner." + next.key()))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Yields a running duel, or swears one against the target in range. */
    private static void pressDuel(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Yielding is checked before the cooldown, so a running duel can always be ended from this
        // mode.
        if (HachimanCore.inDuel(entity.getUUID())) {
            HachimanCore.endDuel(entity.getUUID(), "trnightmare.skill.hachiman.duel.yielded");
            return;
        }
        // Only swearing a new duel waits for the cooldown, matching canIgnoreCoolDown returning
        // false for the duel mode.
        if (instance.onCoolDown(mode)) return;

        // The target is found within the configured duel range and must also pass
        // ArtSupport.validTarget before a duel is tried.
        LivingEntity target = BattlewillHelper.getTarget(entity, cfg().duelRange);
        if (target == null || !ArtSupport.validTarget(entity, target)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.hachiman.duel.no_target")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // A false result from startDuel is reported as "busy"; mastery is earned only when a duel
        // actually starts.
        if (HachimanCore.startDuel(entity, target)) {
            instance.addMasteryPoint(entity);
        } else if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.hachiman.duel.busy")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /** Resource ids of the Battlewills this instance granted. */
    public static List<ResourceLocation> grantedIds(ManasSkillInstance instance) {
        // Unparseable entries are dropped, and the returned list comes from Stream.toList, so
        // callers cannot modify it.
        return instance.getOrCreateTag().getList("HachimanGranted", net.minecraft.nbt.Tag.TAG_STRING)
                .stream()
                .map(tag -> ResourceLocation.tryParse(tag.getAsString()))
                .filter(java.util.Objects::nonNull)
                .toList();
    }
}
