/*
 * A top-tier skill that extends LuciferSkill and lays its modes out in two ranges: its own fixed
 * modes from zero up to NodensHelper.modeCount(), then one extra mode for each sub-ability slot
 * reported by ISubAbilityModeHolder. Key, hold, release, scroll and cooldown queries for sub-slot
 * modes are sent on to the copied sub-skill instance, using that slot's own mode. Automatic
 * acquisition runs through checkAcquiringRequirement, which checks game rules, ownership, the
 * Lucifer prerequisite and magicule capacity before it completes the evolution, claims ownership
 * and grants companion skills. Combat hooks adjust barrier bypass and damage, and the spatial
 * storage is built from the skill instance.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.CatastrophicEclipseHelper;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Own modes are handled here or in the Azathoth and Nodens helpers; sub-slot modes are mapped to a
 * slot with index mode minus getSubModeOffset.
 */
public class NodensSkill extends LuciferSkill implements INihilityAbility, ISpatialStorage {
    /**
     * Animation frames are built once from the "noden" prefix with 42 entries and are shared by
     * every instance of the skill.
     */
    private static final ResourceLocation[] ICON_FRAMES =
            SkillIconFrames.build("noden", 42);
    /**
     * A one-element array passed as mutable state to pickAnimated; because it is static, every
     * call that draws the icon shares the same counter.
     */
    private static final int[] ICON_TICK = {0};

    @Override
    public ResourceLocation getSkillIcon() {
        return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 16);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return NodensHelper.cfg().baseMpAcquirement;
    }

    @Override
    public double grantedMaxNihility() {
        return NodensHelper.cfg().maxNihility;
    }

    /**
     * Sub-slot modes begin right after the fixed modes, so slot 0 is mode modeCount(), whatever
     * the instance holds.
     */
    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        return NodensHelper.modeCount();
    }

    /**
     * The total changes as sub-slots are added or removed, so the range of valid modes is worked
     * out again on every call.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return NodensHelper.modeCount() + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    /**
     * Cycles with wraparound over every mode, sub-slots included: if getModes returns 6, then max
     * is 5, going forward from 5 gives 0 and going back from 0 gives 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(NodensHelper.MODE_CATASTROPHIC_ECLIPSE);
    }

    /**
     * Only the mode named by MODE_CATASTROPHIC_ECLIPSE reads its point cost from the Nodens
     * config; every other mode uses the inherited requirement.
     */
    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == NodensHelper.MODE_CATASTROPHIC_ECLIPSE)
            return NodensHelper.cfg().catastrophicEclipseLearnPoints;
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    /**
     * Mode 2 maps to catastrophic eclipse, and every mode above 2, sub-slot modes included, falls
     * to the arroganz id.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "nodens.soul_gluttony";
            case 1 -> "nodens.imaginary_space";
            case 2 -> "nodens.catastrophic_eclipse";
            default -> "nodens.ultimate_arroganz";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.nodens.soul_gluttony");
            case 1 -> Component.translatable("trnightmare.skill.mode.nodens.imaginary_space");
            case 2 -> Component.translatable("trnightmare.skill.mode.nodens.catastrophic_eclipse");
            default -> Component.translatable("trnightmare.skill.mode.nodens.ultimate_arroganz");
        };
    }

    /**
     * Gives the NBT key under which learning progress is kept for a mode; the strings match
     * getModeId, so any change here must keep the two in step.
     */
    private String getModeProgressTagId(int mode) {
        return switch (mode) {
            case 0 -> "nodens.soul_gluttony";
            case 1 -> "nodens.imaginary_space";
            case 2 -> "nodens.catastrophic_eclipse";
            default -> "nodens.ultimate_arroganz";
        };
    }

    /**
     * Needs the config switch and both the nightmare-ults and god-skills game rules. Server
     * players must also pass the ownership check for this skill's id, while other entities skip
     * it. After these gates the result is true whatever the mastery.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!NodensHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (entity instanceof ServerPlayer sp) {
            ServerLevel level = sp.serverLevel();
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(sp.getServer());
            if (!ownership.canAcquire(level, sp.getUUID(), sp.isCreative(), UltimateSkills.NODENS.getId())) return false;
        }
        if (instance.getMastery() < 0) return true;
        return true;
    }

    /**
     * Performs the evolution as a side effect and is not a pure check. Once the early gates pass
     * for a server player, it completes the evolution, claims ownership and grants companion
     * skills before returning true. Any entity that is not a ServerPlayer falls through and gets
     * false.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Leaves at once if this skill is already among the learned skills, so a player who holds
        // it never evolves again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill)
                .toList().contains(this)) return false;
        if (!NodensHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (UltimateEvolutionHelper.hasEvolved(entity, UltimateSkills.NODENS.get())) return false;

        if (entity instanceof ServerPlayer sp) {
            ServerLevel level = sp.serverLevel();
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(sp.getServer());
            if (!ownership.canAcquire(level, sp.getUUID(), sp.isCreative(), UltimateSkills.NODENS.getId())) return false;

            // Requires Lucifer
            if (!SkillUtils.hasSkill(entity, UltimateSkills.LUCIFER.get())) return false;

            // At least one of the two evolution routes must be ready; either one is enough.
            boolean alt = NodensHelper.alternateEvolutionReady(entity);
            boolean std = NodensHelper.standardEvolutionReady(entity);
            if (!alt && !std) return false;

            // The player's maximum magicules must reach the computed acquisition cost, or no
            // evolution takes place.
            if (EnergyHelper.getMaxMagicule(entity) < NodensHelper.mpAcquirementCost(entity)) return false;

            // The instance is read before and after the evolution completes, and the second read
            // falls back to this one when the lookup comes back empty.
            ManasSkillInstance inst = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get()).orElse(null);
            // If completing the evolution fails, the method leaves before ownership is claimed, so
            // a failed attempt never takes the slot.
            if (!UltimateEvolutionHelper.completeEvolution(entity, UltimateSkills.NODENS.get(),
                    Component.translatable("trnightmare.skill.nodens.evolution_success").withStyle(ChatFormatting.DARK_PURPLE)))
                return false;

            // Ownership is claimed only after a successful evolution, using the same creative flag
            // and skill id that canAcquire checked.
            ownership.claimOwner(level, sp.getUUID(), sp.isCreative(), UltimateSkills.NODENS.getId());

            inst = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get()).orElse(inst);
            if (inst != null) {
                // Learn Ultimate Arroganz
                TensuraSkillInstance arroganz = new TensuraSkillInstance(ExtraSkills.ULTIMATE_ARROGANZ.get());
                arroganz.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                arroganz.markDirty();
                // Skill Storage is granted and the preset modes are clamped only when learning
                // Ultimate Arroganz succeeds; otherwise only the spacetime grant below still runs.
                if (SkillAPI.getSkillsFrom(entity).learnSkill(arroganz)) {
                    // Learn Skill Storage
                    TensuraSkillInstance storage = new TensuraSkillInstance(ExtraSkills.SKILL_STORAGE.get());
                    storage.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                    storage.markDirty();
                    SkillAPI.getSkillsFrom(entity).learnSkill(storage);

                    // Run after the new skills are learned, presumably so that saved presets never
                    // point past the mode count.
                    NodensHelper.clampAbilityPresetModes(entity, inst);
                }
            }
            // Runs whenever the server-player path gets this far, even when the instance lookup
            // gave null.
            NodensHelper.grantSpacetimeOnLearn(entity);
            return true;
        }
        return false;
    }

    /**
     * Instances with negative mastery and temporary instances keep the inherited learn behaviour
     * but get no companion skills.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;

        TensuraSkillInstance godspeed = new TensuraSkillInstance(ExtraSkills.GODSPEED_REGENERATION.get());
        TensuraSkillInstance arroganz = new TensuraSkillInstance(ExtraSkills.ULTIMATE_ARROGANZ.get());
        TensuraSkillInstance storage  = new TensuraSkillInstance(ExtraSkills.SKILL_STORAGE.get());
        TensuraSkillInstance spacetime = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
        TensuraSkillInstance barrier = new TensuraSkillInstance(ExtraSkills.MULTIDIMENSIONAL_BARRIER.get());

        // Each of the five granted skills is tagged NoMagiculeCost before it is learned, so the
        // flag is already present when SkillHelper.learnSkill receives it.
        godspeed.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, godspeed);

        arroganz.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, arroganz);

        storage.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, storage);

        spacetime.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, spacetime);

        barrier.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, barrier);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
    }

    /**
     * Access to copied toggles is enforced only on the server, while the copied sub-skills tick on
     * both sides.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            LuciferNodensCopyHelper.enforceCopiedToggleAccess(instance, entity);
        }
        LuciferNodensCopyHelper.tickCopiedSubSkills(instance, entity);
    }

    /**
     * Any index inside the current mode range can be slotted, sub-slot modes included; negative or
     * too-large modes are refused.
     */
    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= 0 && mode < getModes(instance);
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(
                NightmareUltSkillConfig.class).ultMasteryConfig.masteryGodUlt;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return LuciferNodensCopyHelper.canCopiedSubSkillsTick(instance, entity);
    }

    /**
     * Presses are handled on the server only. Shift with mode 0 cycles the soul gluttony block
     * mode instead of pressing, mode 1 opens the imaginary space for server players, and other
     * modes do nothing here.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == 0 && entity.isShiftKeyDown() && entity instanceof Player playerGluttonyBlock) {
            AzathothHelper.cycleSoulGluttonyBlockMode(instance, playerGluttonyBlock);
            return;
        }
        if (mode == 1 && entity instanceof ServerPlayer sp) {
            AzathothHelper.handleImaginarySpacePress(sp, instance, mode);
        }
    }

    /**
     * Mode 0 always scrolls, to adjust range. Other fixed modes never do. A sub-slot mode asks the
     * copied sub-instance, using the slot's mode: with an offset of 3, mode 4 reads slot 1.
     */
    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == 0) return true;
        if (mode < getSubModeOffset(instance)) return false;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;
        // The bounds check guards against stale modes after a slot has been removed, since
        // getSubSlots may now be shorter than the mode that was stored.
        if (mode - getSubModeOffset(instance) < 0 || mode - getSubModeOffset(instance) >= slots.size()) return false;
        AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
        // A slot whose skill has no entry in the sub-instance map is treated as unable to scroll
        // rather than failing.
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) return false;
        return sub.canScroll(entity, slot.getMode());
    }

    /**
     * Fixed modes use the inherited rule, while sub-slot modes defer to the slotted sub-instance
     * in the same way as canScroll.
     */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode < getSubModeOffset(instance)) return super.canIgnoreCoolDown(instance, entity, mode);
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;
        if (mode - getSubModeOffset(instance) < 0 || mode - getSubModeOffset(instance) >= slots.size()) return false;
        AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) return false;
        return sub.canIgnoreCoolDown(entity, slot.getMode());
    }

    /**
     * Scrolling in mode 0 changes the soul gluttony range; every other mode uses the inherited
     * scroll handling.
     */
    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode == 0) {
            AzathothHelper.scrollSoulGluttonyRange(instance, entity, delta);
            return;
        }
        super.onScroll(instance, entity, delta, mode);
    }

    /**
     * Sub 3 sends a payload so the client opens its own arroganz menu. Subs 0, 1, 2 and 4 list
     * entries from the canonical copy holder and open the creation menu. Any other value yields an
     * empty list and a red message.
     */
    private void handleUltimateArroganzPress(ManasSkillInstance instance, ServerPlayer player) {
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, instance);
        // Menu contents come from the shared canonical holder when one exists, but the menu opens
        // against this instance.
        ManasSkillInstance menuHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(player).orElse(instance);
        int sub = NodensHelper.getArroganzSub(instance);
        if (sub == 3) {
            LuciferNodensCopyHelper.syncSharedCopyStomach(player, instance);
            NightmareNetwork.sendTo(new TrNightmarePayloads.OpenArroganzMenu(player.getId(),
                    getRegistryName()), player);
            return;
        }
        List<ResourceLocation> menuEntries = switch (sub) {
            case 0 -> NodensHelper.listStorageMenu(menuHolder);
            case 1 -> NodensHelper.listCreationMenu(player, menuHolder);
            case 2 -> NodensHelper.listDuplicationMenu(player, menuHolder);
            case 4 -> NodensHelper.listAlterationMenu(player, menuHolder);
            default -> List.<ResourceLocation>of();
        };
        if (menuEntries.isEmpty()) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.nodens.arroganz.empty").withStyle(ChatFormatting.RED));
            return;
        }
        openArroganzMenu(instance, player, sub, menuEntries);
    }

    /**
     * Goes straight to the alteration list and opens it as sub 4; an empty list sends the "none"
     * message instead of opening a menu.
     */
    private void handleArroganzAlterationPress(ManasSkillInstance instance, ServerPlayer player) {
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, instance);
        ManasSkillInstance menuHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(player).orElse(instance);
        List<ResourceLocation> list = NodensHelper.listAlterationMenu(player, menuHolder);
        if (list.isEmpty())
            player.sendSystemMessage(Component.translatable("trnightmare.skill.nodens.alteration.none").withStyle(ChatFormatting.RED));
        else
            openArroganzMenu(instance, player, 4, list);
    }

    /**
     * The server-side menu is built directly from the arguments, and the buffer carries the skill
     * id, then the mode as an int, then the resource list, in that order.
     */
    private void openArroganzMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> list) {
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (i, inventory, p) -> new SkillCreationMenu(i, instance.getSkill(), mode, list),
                instance.getDisplayName()), (buf) -> {
            buf.writeResourceLocation(instance.getSkillId());
            buf.writeInt(mode);
            buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
        });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    /**
     * Mode 0 holds soul gluttony, and sub-slot modes forward the hold to the sub-instance with the
     * slot's mode. Other fixed modes and invalid slots return false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == 0) {
            return AzathothHelper.tickSoulGluttony(instance, entity, heldTicks, mode);
        }
        if (mode < getSubModeOffset(instance)) return false;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return false;
        if (mode - getSubModeOffset(instance) < 0 || mode - getSubModeOffset(instance) >= slots.size()) return false;
        AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) return false;
        return sub.onHeld(entity, heldTicks, slot.getMode());
    }

    /**
     * Mode 0 resets the soul gluttony mist, and the other fixed modes do nothing on release.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == 0) {
            AzathothHelper.resetSoulGluttonyMist(instance);
            return;
        }
        if (mode < getSubModeOffset(instance)) return;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) return;
        if (mode - getSubModeOffset(instance) < 0 || mode - getSubModeOffset(instance) >= slots.size()) return;
        AbilitySlot slot = slots.get(mode - getSubModeOffset(instance));
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        if (subInstance == null) return;
        subInstance.onRelease(entity, heldTicks, keyNumber, slot.getMode());
        // Modifiers are removed with the slot's mode so that whatever the sub-skill applied while
        // held does not outlive the release.
        subInstance.removeAttributeModifiers(entity, slot.getMode());
        // The cooldown moves from the sub-skill to this skill's mode, keeping the longer one: a
        // sub cooldown of 40 against 10 sets this mode to 40, then the sub's own cooldown is
        // cleared to 0.
        instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
        subInstance.setCoolDown(0, slot.getMode());
    }

    /**
     * A mastered instance gives 100 here, and an unmastered one uses the inherited copy value.
     */
    @Override
    public double copyOnDamage(LivingEntity owner, ManasSkillInstance nodens,
                               ManasSkillInstance sourceAbility, DamageSource source) {
        if (nodens.isMastered(owner)) return 100;
        return super.copyOnDamage(owner, nodens, sourceAbility, source);
    }

    /**
     * The result is exactly what the sub-slot delegation returns.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource src, float amount) {
        if (!delegateSubslotOnBeingDamaged(instance, entity, src, amount)) return false;
        return true;
    }

    /**
     * Only sub-slots whose mapped mode is currently in an ability slot take part, and the loop
     * stops with false at the first sub-instance that returns false. With no slots it returns
     * true.
     */
    private boolean delegateSubslotOnBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                                  DamageSource src, float amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            // indexOf gives the slot's position in the list, and adding the offset turns it into
            // the mode number that isInSlot expects.
            int idx = slots.indexOf(slot) + getSubModeOffset(instance);
            if (!isInSlot(entity, instance, idx)) continue;
            ManasSkillInstance sub = subInstances.get(slot.getSkill());
            if (sub == null) continue;
            if (!sub.onBeingDamaged(entity, src, amount)) return false;
        }
        return true;
    }

    /**
     * Always allows the effect and does not consult the sub-slots.
     */
    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        return true;
    }

    /**
     * Works like the damage delegation: slotted sub-instances are asked in list order, and the
     * first refusal ends the loop with false.
     */
    private boolean delegateSubslotOnEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            int idx = slots.indexOf(slot) + getSubModeOffset(instance);
            if (!isInSlot(entity, instance, idx)) continue;
            ManasSkillInstance sub = subInstances.get(slot.getSkill());
            if (sub == null) continue;
            if (!sub.onEffectAdded(entity, source, effect)) return false;
        }
        return true;
    }

    /**
     * The augmentation helper gets the current damage value, the amount is not changed here, and
     * the hit always goes ahead.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        LuciferNodensAugmentationHelper.onDamageEntity(owner, target, source, amount.get());
        return true;
    }

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                 DamageSource source, Changeable<Float> amount) {
        // Bypass eligibility is checked against the canonical copy holder when there is one,
        // otherwise against this instance.
        ManasSkillInstance bypassHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(owner).orElse(instance);
        // For the owner's own Tensura damage with arroganz solution active and the guard bypass
        // allowed, the barrier bypass level is raised to at least 2.0. Math.max keeps a higher
        // level, so 3.0 stays 3.0 while 1.0 becomes 2.0.
        if (NodensHelper.isArroganzSolutionActive(owner, instance)
                && LuciferCountermeasureHelper.canBypassAbsoluteGuard(owner, bypassHolder)
                && source.getEntity() == owner
                && source instanceof TensuraDamageSource tensura) {
            float cur = tensura.tensura$getBarrierBypassLevel();
            tensura.tensura$setBarrierBypassLevel(Math.max(cur, 2.0F));
        }
        if (CatastrophicEclipseHelper.isInSlot(owner, instance)) {
            CatastrophicEclipseHelper.elevateBarrierBypass(source);
        }
        // The eclipse handler runs on every touch and gets the damage before the scaling below,
        // together with whether catastrophic eclipse has been learned.
        CatastrophicEclipseHelper.onTouchEntity(instance, owner, target, source, amount.get(), isModeLearned(instance, owner, NodensHelper.MODE_CATASTROPHIC_ECLIPSE));
        // When the Michael and Uriel condition holds, positive damage dealt by the owner is cut to
        // a quarter, so 80 becomes 20. This happens before the inherited handler sees the amount.
        if (LuciferCountermeasureHelper.hasMichaelAndUriel(owner, instance)
                && source.getEntity() == owner
                && amount.get() > 0.0F) {
            amount.set(amount.get() * 0.25F);
        }
        return super.onTouchEntity(instance, owner, target, source, amount);
    }

    /**
     * Compares the stored progress under the mode's tag key with its requirement. A missing key
     * reads as 0.0, so a mode with a requirement of 500 and progress 320 counts as not learned,
     * while a requirement of 0 counts as learned at once.
     */
    private boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        double req = getLearningPointRequirement(instance, entity, mode);
        return tag.getDouble(getModeProgressTagId(mode)) >= req;
    }


    /**
     * The storage container is rebuilt from the instance data on every request.
     */
    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance,
                                                              HolderLookup.Provider provider) {
        return AzathothHelper.buildStorage(instance, provider);
    }
}
