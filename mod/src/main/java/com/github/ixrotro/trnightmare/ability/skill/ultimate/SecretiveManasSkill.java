/*
 * Runs an ultimate skill with two fixed modes, Memorial Service (0) and Name Erasure (1), followed
 * by one extra mode per copied subskill stored in the instance's sub-slots. Mode n from 2 upward
 * maps to sub-slot n - 2 through getSubSlot, and the press, held, release and scroll callbacks
 * resolve that slot's sub-instance and forward the call using the slot's own mode. The passive
 * event callbacks loop over the sub-slots and stop at the first sub-instance that returns false.
 * Learning is gated by the eligibility helper, keyed on the SECRETIVE personality and the RAZIEL
 * skill. Names erased by this entity are restored by SecretiveManasHelper on a non-temporary
 * forget and on death.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.menu.SecretiveMemorialServiceMenu;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Acts both as a normal ultimate skill and as a mode holder whose later modes run other skills'
 * instances, so every callback first checks which kind of mode it was given.
 */
public class SecretiveManasSkill extends UltimateSkill implements ISubAbilityModeHolder {

    public static final int MODE_MEMORIAL_SERVICE = 0;
    public static final int MODE_NAME_ERASURE = 1;

    /**
     * Mode indexes below this belong to the skill itself, so mode 2 is sub-slot 0 and mode 4 is
     * sub-slot 2.
     */
    private static final int SUB_MODE_OFFSET = 2;

    /**
     * Compared with the current sub-slot count both before the menu opens and again when a
     * subskill is added, so the cap holds even if the menu was already open.
     */
    private static final int MAX_MEMORIAL_SUBSKILLS = 3;
    /**
     * Used with nextDouble() as a strict upper bound, so a roll passes only when it is at most
     * 0.01, roughly one hit in a hundred.
     */
    private static final double NAME_ERASURE_CHANCE = 0.01;
    /**
     * Maximum targeting distance used when restoring a name.
     */
    private static final double NAME_ERASURE_RANGE = 64.0;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/ultimateshield.png");

    public SecretiveManasSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Shares its configuration with RazielHelper, so the acquisition cost and defaults come
        // from the same config object.
        return RazielHelper.cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return RazielHelper.cfg().mpAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // If the eligibility check returns false, super.onLearnSkill is never called and learning
        // stops here.
        if (!ManasSkillEligibilityHelper.ensureEligibility(
                instance, entity, PersonalityRegistry.SECRETIVE.getId(), UltimateSkills.RAZIEL.getId()
        )) return;
        super.onLearnSkill(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // A temporary forget leaves erased names untouched; only a real forget restores them.
        if (instance.getOrCreateTag().getBoolean("trnightmareSecretiveTemporaryForget")) {
            // The flag is removed here, so it applies to a single forget only; a later forget
            // without the flag takes the restoring path below.
            instance.getOrCreateTag().remove("trnightmareSecretiveTemporaryForget");
            super.onForgetSkill(instance, entity);
            return;
        }

        // Restoring names changes world data, so it runs on the server side only.
        if (!entity.level().isClientSide()) {
            SecretiveManasHelper.restoreAllBy(entity);
        }
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);

        // The return value is ignored; the check runs on every tick after the parent tick logic.
        ManasSkillEligibilityHelper.ensureEligibility(
                instance, entity, PersonalityRegistry.SECRETIVE.getId(), UltimateSkills.RAZIEL.getId()
        );
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligible(
                entity, PersonalityRegistry.SECRETIVE.getId(), UltimateSkills.RAZIEL.getId()
        ) && super.canLearnSkill(instance, entity);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Always false, so this skill never qualifies through the EP-based acquiring check.
        return false;
    }

    public ResourceLocation getLinkedUltimateSkillId(@Nullable ManasSkillInstance instance) {
        return UltimateSkills.RAZIEL.getId();
    }

    public static int getImprovedLearningBonus(LivingEntity entity) {
        // Gives the absorbed unique count only while the entity actually has this skill; a null
        // entity or an entity without it gets 0.
        return entity != null && !SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.SECRETIVE_MANAS.get()).isEmpty()
                ? RazielHelper.getAbsorbedUniqueCount(entity) : 0;
    }

    // section: ISubAbilityModeHolder

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        return SUB_MODE_OFFSET;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // With three copied subskills this gives 2 + 3 = 5 modes.
        return SUB_MODE_OFFSET + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Cycles through the modes with wraparound. With 5 modes max is 4, so going forward from 4
        // returns 0 and going back from 0 returns 4. If getModes returns 0, max is clamped to 0
        // and the result is always 0.
        int max = Math.max(1, instance.getModes()) - 1;
        if (reverse) {
            return currentMode == 0 ? max : currentMode - 1;
        }
        return currentMode == max ? 0 : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MEMORIAL_SERVICE -> "secretive_manas.memorial_service";
            case MODE_NAME_ERASURE -> "secretive_manas.name_erasure";
            // Every copied-subskill mode shares one id; only the display name tells them apart.
            default -> "secretive_manas.memorial";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MEMORIAL_SERVICE -> Component.translatable(
                    "trnightmare.skill.mode.secretive_manas.memorial_service");
            case MODE_NAME_ERASURE -> Component.translatable(
                    "trnightmare.skill.mode.secretive_manas.name_erasure");
            default -> copiedModeName(instance, mode);
        };
    }

    private Component copiedModeName(ManasSkillInstance instance, int mode) {
        // Gives an empty name for a mode with no slot or no skill. It uses the sub-instance's own
        // mode name when an instance exists, and falls back to the plain skill name when it does
        // not.
        AbilitySlot slot = getSubSlot(instance, mode);
        if (slot == null || slot.getSkill() == null) return Component.empty();
        ManasSkill skill = slot.getSkill();
        if (skill instanceof TensuraSkill tensuraSkill) {
            ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
            if (subInstance != null) return tensuraSkill.getModeName(subInstance, slot.getMode());
            return tensuraSkill.getName();
        }
        return skill.getName();
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The fixed modes have no sub-slot, so they can never scroll.
        AbilitySlot slot = getSubSlot(instance, mode);
        if (slot == null) return false;
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        return subInstance != null && subInstance.canScroll(entity, slot.getMode());
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The two fixed modes always ignore cooldown here. Sub-modes ask their sub-instance,
        // passing the slot's mode.
        if (mode < SUB_MODE_OFFSET) return true;
        AbilitySlot slot = getSubSlot(instance, mode);
        if (slot == null) return false;
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        return subInstance != null && subInstance.canIgnoreCoolDown(entity, slot.getMode());
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // For the fixed modes, the cooldown shown is whether this instance's own mode is on
        // cooldown.
        if (mode < SUB_MODE_OFFSET) return instance.onCoolDown(mode);
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    // section: ability callbacks

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot, int mode) {
        // Only a server player reaches a menu here. Shift opens the sub-ability selection, which
        // picks which copied subskill is slotted; a plain press opens the Memorial Service picker.
        if (mode == MODE_MEMORIAL_SERVICE) {
            if (entity instanceof ServerPlayer player) {
                if (player.isShiftKeyDown()) {
                    openSubAbilitySelectionMenu(player, this);
                } else {
                    openMemorialServiceMenu(player, instance);
                }
            }
            return;
        }

        if (mode == MODE_NAME_ERASURE) {
            if (entity instanceof ServerPlayer player) {
                restoreTargetedManas(player);
            }
            return;
        }

        // Any remaining mode forwards the press to the copied subskill's instance; an unknown slot
        // or a missing instance does nothing.
        AbilitySlot subSlot = getSubSlot(instance, mode);
        if (subSlot == null) return;
        ManasSkillInstance subInstance = instance.getSubInstances().get(subSlot.getSkill());
        if (subInstance == null) return;
        subInstance.onPressed(entity, slot, subSlot.getMode());
        subInstance.addHeldAttributeModifiers(entity, subSlot.getMode());
        // Moves the cooldown from the subskill to this mode: the parent mode takes the larger of
        // the two values, and the sub-instance is reset to 0. For example, a sub cooldown of 100
        // with a parent cooldown of 40 leaves the parent at 100 and the sub at 0.
        instance.setCoolDown(Math.max(subInstance.getCoolDown(subSlot.getMode()), instance.getCoolDown(mode)), mode);
        subInstance.setCoolDown(0, subSlot.getMode());
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        AbilitySlot subSlot = getSubSlot(instance, mode);
        // Returns false when the mode has no sub-slot, which includes both fixed modes.
        if (subSlot == null) return false;
        ManasSkillInstance subInstance = instance.getSubInstances().get(subSlot.getSkill());
        return subInstance != null && subInstance.onHeld(entity, heldTicks, subSlot.getMode());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int slot, int mode) {
        AbilitySlot subSlot = getSubSlot(instance, mode);
        if (subSlot == null) return;
        ManasSkillInstance subInstance = instance.getSubInstances().get(subSlot.getSkill());
        if (subInstance == null) return;
        subInstance.onRelease(entity, heldTicks, slot, subSlot.getMode());
        // Removes the attribute modifiers that onPressed added for the same sub-mode, then moves
        // the cooldown the same way onPressed does.
        subInstance.removeAttributeModifiers(entity, subSlot.getMode());
        instance.setCoolDown(Math.max(subInstance.getCoolDown(subSlot.getMode()), instance.getCoolDown(mode)), mode);
        subInstance.setCoolDown(0, subSlot.getMode());
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        AbilitySlot subSlot = getSubSlot(instance, mode);
        if (subSlot == null) return;
        ManasSkillInstance subInstance = instance.getSubInstances().get(subSlot.getSkill());
        if (subInstance != null) subInstance.onScroll(entity, delta, subSlot.getMode());
    }

    // section: ability callbacks delegated to every copied subskill instance

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Only sub-instances whose mode (index + 2) is currently slotted by the entity are asked.
        // The first one that returns false ends the loop, and the sub-instances after it are not
        // called.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && isInSlot(entity, instance, i + SUB_MODE_OFFSET) && !subInstance.onBeingDamaged(entity, source, amount)) return false;
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && isInSlot(entity, instance, i + SUB_MODE_OFFSET) && !subInstance.onEffectAdded(entity, source, effect)) return false;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Extra physical damage that grows with the number of erased targets.
        if (instance.isToggled() && source.getDirectEntity() == entity && amount.get() > 0.0F && TensuraDamageHelper.isPhysicalAttack(source)) {
            int erasedTargets = RazielHelper.getErasedTargetCount(entity);
            if (erasedTargets > 0) {
                amount.set((float) (amount.get() * (1.0 + erasedTargets / 100.0)));
            }
        }

        // Name Erasure: hits while this mode is selected may erase the target's Manas name.
        if (isInSlot(entity, instance, MODE_NAME_ERASURE)
                && source.getEntity() == entity
                && amount.get() > 0.0F
                && target != entity
                && !target.isAlliedTo(entity)) {
            // This check uses getEntity rather than getDirectEntity, so the hit only has to be
            // caused by this entity, not dealt directly by it.
            tryNameErasure(entity, target);
        }

        // The sub-slot loop runs after the bonus and the erasure attempt, so sub-instances see the
        // amount that was already raised.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && isInSlot(entity, instance, i + SUB_MODE_OFFSET) && !subInstance.onDamageEntity(entity, target, source, amount)) return false;
        }
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && isInSlot(entity, instance, i + SUB_MODE_OFFSET) && !subInstance.onTouchEntity(entity, target, source, amount)) return false;
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && isInSlot(entity, instance, i + SUB_MODE_OFFSET) && !subInstance.onTakenDamage(entity, source, amount)) return false;
        }
        return true;
    }

    /**
     * No result is returned here: each slotted sub-instance is called in turn and may change the
     * shared deflection and result values.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance == null || !isInSlot(entity, instance, i + SUB_MODE_OFFSET)) continue;
            subInstance.onProjectileHit(entity, hitResult, projectile, deflection, result);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Names this entity erased are restored before the subskills are told about the death.
        if (!entity.level().isClientSide()) {
            SecretiveManasHelper.restoreAllBy(entity);
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        // Unlike the damage hooks, death and respawn are forwarded to every copied sub-instance,
        // whether it is slotted or not.
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && !subInstance.onDeath(entity, source)) return false;
        }
        return true;
    }

    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean conqueredEnd) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null) subInstance.onRespawn(entity, conqueredEnd);
        }
    }

    // section: Memorial Service

    /** Adds a memorial subskill if it is one of the skills offered by the memorial menu. */
    public boolean tryAddMemorialSubSkill(ServerPlayer player, ManasSkillInstance instance, ManasSkill skill) {
        // Server-side entry point for a selection made in the memorial menu; null arguments are
        // rejected.
        if (player == null || instance == null || skill == null) return false;

        if (ISubAbilityModeHolder.getSubSlots(instance).size() >= MAX_MEMORIAL_SUBSKILLS) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.secretive_manas.memorial_service.full", MAX_MEMORIAL_SUBSKILLS)
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);
        if (skillId == null) return false;
        // Rebuilds the offered list on the server, so a skill that is already copied, missing from
        // the memorial list, or not a Tensura Skill is refused even if a client asks for it.
        List<ResourceLocation> eligibleSkillIds = buildMemorialMenuSkillIds(player, instance);
        if (!eligibleSkillIds.contains(skillId)) return false;

        boolean learned = learnSubSkill(instance, player, skill, 0, 100.0);
        // If learning fails, nothing is marked dirty or synced.
        if (!learned) return false;

        // Both the skill instance and the player's skill storage are marked dirty before syncing,
        // so the new sub-mode reaches the client.
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        TensuraSkillCompat.sync(player);
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    private void openMemorialServiceMenu(ServerPlayer player, ManasSkillInstance instance) {
        // The menu is not opened when the cap is reached or when nothing is left to offer; each
        // case gets its own red action-bar message.
        if (ISubAbilityModeHolder.getSubSlots(instance).size() >= MAX_MEMORIAL_SUBSKILLS) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.secretive_manas.memorial_service.full", MAX_MEMORIAL_SUBSKILLS)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        List<ResourceLocation> skillIds = buildMemorialMenuSkillIds(player, instance);
        if (skillIds.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.secretive_manas.memorial_service.empty").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The server menu gets the list directly. The buffer carries the skill id, the value 1 and
        // the same list, in that order.
        player.openMenu(new SimpleMenuProvider((containerId, inventory, openedPlayer) ->
                new SecretiveMemorialServiceMenu(containerId, instance.getSkill(), 1, skillIds),
                Component.empty()), buffer -> {
            buffer.writeResourceLocation(instance.getSkillId());
            buffer.writeInt(1);
            buffer.writeCollection(skillIds, FriendlyByteBuf::writeResourceLocation);
        });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    private List<ResourceLocation> buildMemorialMenuSkillIds(ServerPlayer player, ManasSkillInstance instance) {
        // Skills that are already copied are collected first, so they are left out of the offer.
        Set<ManasSkill> copied = ISubAbilityModeHolder.getSubSlots(instance).stream()
                .map(AbilitySlot::getSkill)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Turns memorial ids into registered skills, filters them, turns them back into ids, and
        // sorts by path only. Ids that do not resolve are dropped at either conversion.
        return RazielHelper.getMemorialSkillIds(player).stream()
                .map(skillId -> SkillAPI.getSkillRegistry().get(skillId))
                .filter(Objects::nonNull)
                // Only Tensura skills, never Raziel or this skill itself.
                .filter(this::isAllowedMemorialSkill)
                .filter(skill -> !copied.contains(skill))
                .map(SkillAPI.getSkillRegistry()::getId)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    private boolean isAllowedMemorialSkill(ManasSkill skill) {
        // Only instances of Skill pass this check, and Raziel and this skill are excluded by
        // identity.
        if (!(skill instanceof Skill)) return false;
        return skill != UltimateSkills.RAZIEL.get() && skill != UltimateSkills.SECRETIVE_MANAS.get();
    }

    // section: Name Erasure

    /** 1% chance on a hit to erase the target's named Manas. */
    private void tryNameErasure(LivingEntity entity, LivingEntity target) {
        // The cheap random roll happens before any lookup, so about 99% of hits return here
        // without touching the target's data.
        if (entity.getRandom().nextDouble() > NAME_ERASURE_CHANCE) return;
        Optional<EgoInstance> egoOpt = SecretiveManasHelper.findNamedManas(target);
        if (egoOpt.isEmpty()) return;

        EgoInstance ego = egoOpt.get();
        // Prefers the stored original name over the current one, so a name that was already
        // altered is still reported as the original.
        String originalName = SecretiveManasHelper.getStoredOriginalName(ego);
        if (originalName == null) originalName = ego.getName();

        // The owner gets a message only when eraseName reports success. A null or blank name is
        // shown as "???".
        if (!SecretiveManasHelper.eraseName(ego, target, entity)) return;

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.secretive_manas.name_erasure.erased", target.getDisplayName(),
                    originalName == null || originalName.isBlank() ? "???" : originalName)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * Restores the name of the targeted entity's Manas that this player erased.
     */
    private void restoreTargetedManas(ServerPlayer player) {
        // Picks the living entity this player is aiming at, within NAME_ERASURE_RANGE blocks.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, player, NAME_ERASURE_RANGE, 1.5, false, true, false);
        if (target == null) {
            player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Only a Manas erased under this player's UUID can be restored. No match and a failed
        // restore both give the same no_target message.
        Optional<EgoInstance> erased = SecretiveManasHelper.findErasedManas(target, player.getUUID());
        if (erased.isEmpty() || !SecretiveManasHelper.restoreName(erased.get(), target)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.secretive_manas.name_erasure.no_target")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.secretive_manas.name_erasure.restored", target.getDisplayName())
                .withStyle(ChatFormatting.AQUA), true);
    }

    // section: helpers

    @Nullable
    private AbilitySlot getSubSlot(ManasSkillInstance instance, int mode) {
        // Turns a mode into a sub-slot index. Mode 1 gives -1 and mode 5 with three slots gives 3;
        // both are out of range and return null, and callers treat null as "not a sub-mode".
        int index = mode - SUB_MODE_OFFSET;
        if (index < 0) return null;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (index >= slots.size()) return null;
        return slots.get(index);
    }
}
