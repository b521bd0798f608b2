/*
 * Runs a companion skill whose single Observation mode works only while its key is held. On the
 * client, holding and releasing call PrideManasAssessClient. On the server, a boolean in the skill
 * instance's tag is set during the hold and cleared on release, and other code reads it through
 * isObservationActive, getHeldObservationInstance and shouldObserveSkill. Every 20 held ticks the
 * server looks for the living entity the player is aiming at within 64 blocks. It maps that
 * entity's type to a fixed list of skills and asks LuciferNodensCopyHelper to copy their missing
 * modes into the player's copy holder, reporting each result on the action bar.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.extra.UltimateArroganzSkill;
import com.github.ixrotro.trnightmare.client.event.PrideManasAssessClient;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class PrideManasSkill extends ManasCompanionSkill {
    /** Companion mode id for held Observation. */
    public static final int MODE_OBSERVATION = 0;
    /**
     * Tag key for the server-side held flag; a missing key reads as false, so a fresh instance
     * counts as not observing.
     */
    private static final String TAG_OBSERVATION_ACTIVE = "trnightmare_pride_observation_active";
    /**
     * Copy attempts fire when heldTicks is a positive multiple of this, so a 65-tick hold tries at
     * ticks 20, 40 and 60.
     */
    private static final int OBSERVATION_LOOK_COPY_INTERVAL_TICKS = 20;
    /**
     * Distance passed to the aim lookup; entities farther away are never copied from.
     */
    private static final double OBSERVATION_LOOK_COPY_RANGE = 64.0D;

    @Override
    protected ResourceLocation egoId() {
        return PersonalityRegistry.PRIDE.getId();
    }

    /** Base skills: Lucifer + Nodens. */
    @Override
    protected ResourceLocation[] baseSkillIds() {
        // Lucifer and Nodens are the base skills this companion is tied to; their instances are
        // also excluded in shouldObserveSkill.
        return new ResourceLocation[]{UltimateSkills.LUCIFER.getId(), UltimateSkills.NODENS.getId()};
    }

    /** Pride has its own companion kit, not the shared base kit. */
    @Override
    protected boolean hasOwnKit() {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // With one mode, cycling has nowhere to go, which is why nextMode returns Observation
        // whatever it is given.
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return MODE_OBSERVATION;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode numbers other than Observation fall back to the parent's ids and names here and in
        // getModeName.
        return mode == MODE_OBSERVATION ? "pride.observation" : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == MODE_OBSERVATION) return Component.translatable("skill.pride.observation");
        return super.getModeName(instance, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Observation is a hold-to-view mode; there is no press-to-toggle action.
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Any other mode does nothing and reports false.
        if (mode != MODE_OBSERVATION) return false;
        if (entity.level().isClientSide()) {
            // The dist check keeps the client-only class from being referenced unless this is the
            // physical client; the client branch never touches the tag.
            if (FMLEnvironment.dist == Dist.CLIENT) PrideManasAssessClient.markHeld();
            return true;
        }
        // Runs on every held server tick, but setObservationActive writes only when the value
        // changes.
        setObservationActive(instance, true);
        // heldTicks > 0 skips the first tick, so a tap shorter than 20 ticks sets the flag but
        // copies nothing.
        if (entity instanceof ServerPlayer player
                && heldTicks > 0
                && heldTicks % OBSERVATION_LOOK_COPY_INTERVAL_TICKS == 0) {
            tryObservationTargetCopy(player);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != MODE_OBSERVATION) return;
        if (entity.level().isClientSide()) {
            if (FMLEnvironment.dist == Dist.CLIENT) PrideManasAssessClient.release();
            return;
        }
        // Clearing the flag here makes getHeldObservationInstance stop returning this instance.
        setObservationActive(instance, false);
    }

    public static boolean isObservationActive(@Nullable ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_OBSERVATION_ACTIVE);
    }

    private static void setObservationActive(ManasSkillInstance instance, boolean active) {
        // Skipping unchanged writes keeps a long hold from marking the instance dirty on every
        // tick.
        if (instance.getOrCreateTag().getBoolean(TAG_OBSERVATION_ACTIVE) == active) return;
        instance.getOrCreateTag().putBoolean(TAG_OBSERVATION_ACTIVE, active);
        instance.markDirty();
    }

    public static @Nullable ManasSkillInstance getHeldObservationInstance(LivingEntity entity) {
        // Returns the first learned Pride instance whose flag is set, or null when none is holding
        // Observation.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (instance.getSkill() instanceof PrideManasSkill && isObservationActive(instance)) {
                return instance;
            }
        }
        return null;
    }

    public static boolean shouldObserveSkill(@Nullable ResourceLocation activatedId, @Nullable Object activatedSkill) {
        // Ego Management and Auto Battle Mode are filtered by id before the type checks. A null id
        // skips that filter, and a null skill passes every instanceof test, so (null, null) yields
        // true.
        if (activatedId != null && (activatedId.equals(ExtraSkills.EGO_MANAGEMENT.getId())
                || activatedId.equals(ExtraSkills.AUTO_BATTLE_MODE.getId()))) {
            return false;
        }
        return !(activatedSkill instanceof PrideManasSkill)
                && !(activatedSkill instanceof LuciferSkill)
                && !(activatedSkill instanceof UltimateArroganzSkill)
                && !(activatedSkill instanceof NodensSkill);
    }

    private static void tryObservationTargetCopy(ServerPlayer player) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, OBSERVATION_LOOK_COPY_RANGE, false, false);
        // Without a live target other than the player, the attempt ends silently.
        if (target == null || target == player || !target.isAlive()) return;
        List<ManasSkill> mappedSkills = getObservationTargetSkills(target);
        // Entity types missing from the table end here without any message.
        if (mappedSkills.isEmpty()) return;

        // When no copy holder is found, a red no_holder message is sent for each mapped skill and
        // nothing is copied.
        ManasSkillInstance copyHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(player).orElse(null);
        if (copyHolder == null) {
            for (ManasSkill skill : mappedSkills) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.pride.observation.copy.no_holder",
                        observationSkillName(skill)
                ).withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        for (ManasSkill skill : mappedSkills) {
            // If the target does not store the skill, a default instance stands in, so the mapped
            // bosses and characters still give modes to compare.
            ManasSkillInstance targetInstance = SkillAPI.getSkillsFrom(target)
                    .getSkill(skill)
                    .orElseGet(skill::createDefaultInstance);
            List<Integer> missingModes = LuciferNodensCopyHelper.collectMissingCopyModes(copyHolder, target, targetInstance);
            // A skill with nothing left to copy is skipped without a message.
            if (missingModes.isEmpty()) continue;
            // copied is the count the helper reports: above zero it is shown in the success text,
            // and zero gives the darker failed message.
            int copied = LuciferNodensCopyHelper.applyMissingCopyModes(player, copyHolder, skill, missingModes, 100.0D);
            if (copied > 0) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.pride.observation.copy.success",
                        observationSkillName(skill),
                        copied,
                        observationHolderName(copyHolder)
                ).withStyle(ChatFormatting.RED), true);
            } else {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.pride.observation.copy.failed",
                        observationSkillName(skill),
                        observationHolderName(copyHolder)
                ).withStyle(ChatFormatting.DARK_RED), true);
            }
        }
    }

    private static List<ManasSkill> getObservationTargetSkills(LivingEntity target) {
        // The entity type's registry key is the lookup key; a null key gives an empty list.
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (entityId == null) return List.of();
        // Multi-skill entries are tried in list order, so hinata_sakaguchi tries Mathematician
        // first, then Usurper.
        return switch (entityId.toString()) {
            case "tensura:folgen" -> List.of(UniqueSkills.SPEARHEAD.get());
            case "tensura:hinata_sakaguchi" -> List.of(UniqueSkills.MATHEMATICIAN.get(), UniqueSkills.USURPER.get());
            case "tensura:kirara_mizutani" -> List.of(UniqueSkills.BEWILDER.get());
            case "tensura:kyoya_tachibana" -> List.of(UniqueSkills.SEVERER.get());
            case "tensura:mai_furuki" -> List.of(UniqueSkills.TRAVELER.get());
            case "tensura:mark_lauren" -> List.of(UniqueSkills.THROWER.get());
            case "tensura:shin_ryusei" -> List.of(UniqueSkills.OBSERVER.get());
            case "tensura:shinji_tanimura" -> List.of(UniqueSkills.HEALER.get());
            case "tensura:shizu" -> List.of(UniqueSkills.DEGENERATE.get());
            case "tensura:shogo_taguchi" -> List.of(UniqueSkills.BERSERKER.get(), UniqueSkills.SURVIVOR.get());
            case "trnightmare:sentient_boss_milim_wrath" -> List.of(UniqueSkills.WRATH.get());
            case "trnightmare:sentient_boss_velgrynd" -> List.of(UltimateSkills.RAGUEL.get());
            case "trnightmare:sentient_boss_velzard" -> List.of(UltimateSkills.GABRIEL.get());
            default -> List.of();
        };
    }

    private static Component observationSkillName(ManasSkill skill) {
        // Tensura skills use their chat display name; other skills fall back to the registry path,
        // or "unknown skill" when there is no id.
        if (skill instanceof Skill tensuraSkill) return tensuraSkill.getChatDisplayName(false);
        ResourceLocation skillId = skill.getRegistryName();
        return Component.literal(skillId != null ? skillId.getPath() : "unknown skill");
    }

    private static Component observationHolderName(ManasSkillInstance holder) {
        // Same fallback for the holder, but it uses the instance's skill id and "unknown holder".
        if (holder.getSkill() instanceof Skill tensuraSkill) return tensuraSkill.getChatDisplayName(false);
        ResourceLocation skillId = holder.getSkillId();
        return Component.literal(skillId != null ? skillId.getPath() : "unknown holder");
    }

}
