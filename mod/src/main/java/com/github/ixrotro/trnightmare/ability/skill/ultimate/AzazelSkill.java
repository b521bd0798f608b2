/*
 * Defines the Azazel ultimate skill, which has seven fixed modes plus modes copied from other
 * skills. Toggling it adds thought-acceleration attribute modifiers, with the magic learning and
 * mastery bonus read from the Azazel config. Key presses are routed by mode index to the
 * temptation and inner-world helpers, and any index past the fixed range goes to a copied
 * sub-instance. Copied modes work only while the instance's inner-world session is active and a
 * player stands in their own inner world. Incoming ability damage can feed new copies, and each
 * server tick can grant Spacetime Domination once both required skills are mastered.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.session.TemptationHelper;
import com.github.ixrotro.trnightmare.ability.session.TemptationSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Azazel ultimate: toggling applies thought acceleration; seven fixed modes, followed by copied skill modes
 * while the owner's inner world is active.
 */
public class AzazelSkill extends UltimateSkill implements ISubAbilityModeHolder {

    /**
     * Doubles as the modifier id for the chant-speed and dodge-invulnerability bonuses and as the
     * key handed to ThoughtAccelerationSkill.onToggle, so toggling off can remove exactly the
     * modifiers that toggling on added.
     */
    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azazel");

    /** Fixed modes. Copied skills follow, starting at {@link #getSubModeOffset}. */
    public static final int MODE_CHARM_DOMINATION = 0;
    /**
     * Mode indices follow key-cycle order; getSubModeOffset returns 7, one past the last fixed
     * index, so copied modes start right after MODE_PUNITIVE_DOMINATION.
     */
    public static final int MODE_TEMPTATION_WORLD = 1;
    public static final int MODE_SOLICITATION = 2;
    public static final int MODE_SEVERED_REALM = 3;
    public static final int MODE_END_OF_WORLD = 4;
    public static final int MODE_END_OF_WORLD_REQUIEM = 5;
    public static final int MODE_PUNITIVE_DOMINATION = 6;
    /**
     * Only declares the learning key here; within this class, Requiem learning goes through
     * learnMode and getModeLearningList.
     */
    public static final String LEARN_REQUIEM = "azazel.end_of_world_requiem";
    /**
     * Per-instance counter stored in the skill tag; End of World raises it by one per successful
     * cast, and Requiem compares it against requiemUsesRequired.
     */
    public static final String TAG_EOW_USES = "azazel_end_of_world_uses";

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/skill/ultimate/azazel.png");

    /**
     * These two ids are kept separate from SKILL_ID so the learning-gain and mastery-gain
     * modifiers can be replaced or removed on their own attributes without clashing.
     */
    private static final ResourceLocation THOUGHT_MAGIC_LEARN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azazel_thought_magic_learn");
    private static final ResourceLocation THOUGHT_MAGIC_MASTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azazel_thought_magic_master");

    public AzazelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Falls back to a freshly built Azazel config section when the registry has no config or the
     * section is null, so callers of azCfg always get a non-null object with default fields.
     */
    private static NightmareUltSkillConfig.Azazel azCfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Azazel != null ? root.Azazel : new NightmareUltSkillConfig.Azazel();
    }

    /* ────────────────── Basic overrides ────────────────── */

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return azCfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Reads the mastery cap from the shared ultimate mastery section rather than the Azazel
        // section, so it has no null fallback like azCfg.
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root.ultMasteryConfig.masterySinUlt;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any instance with negative mastery cannot be toggled; getAcquirementMastery returns 0,
        // so a freshly acquired instance passes this check.
        return instance.getMastery() >= 0;
    }

    /* ────────────────── Gating & evolution ────────────────── */

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The NIGHTMARE_ULTS gamerule and the enableUltimateEvolution config flag both have to be
        // on; once they are, every remaining path returns true.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!azCfg().enableUltimateEvolution) {
            return false;
        }
        if (instance.getMastery() < 0) {
            return true;
        }
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Stops early when automatic evolution is off or the player already holds this skill, so
        // an owner never re-runs the evolution.
        if (!entity.level().getGameRules().getBoolean(
                TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(
                TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!azCfg().enableUltimateEvolution) {
            return false;
        }

        // Evolution happens only when the TEMPER_TO_AZAZEL condition set exists and every
        // condition in it passes; tryEvolveFromUnique is handed the Tempter and Seeker unique
        // skills along with the announcement text.
        if (EvolutionConditions.TEMPER_TO_AZAZEL != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.TEMPER_TO_AZAZEL)) {
            if (!UltimateEvolutionHelper.tryEvolveFromUnique(entity,
                    UltimateSkills.AZAZEL.get(),
                    EvolutionConditions.TEMPER_TO_AZAZEL,
                    Component.translatable("trnightmare.evolution.azazel").withStyle(ChatFormatting.DARK_PURPLE),
                    UniqueSkills.TEMPTER.get(),
                    io.github.manasmods.tensura.registry.skill.UniqueSkills.SEEKER.get())) {
                // A failed evolution attempt reports the requirement as unmet, and the bonus
                // grants below are skipped.
                return false;
            }

            // Evolution bonus: Spacetime Manipulation plus all creation magic.
            grantTemptControl(entity);
            grantAllCreation(entity);
            return true;
        }
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary instances get no bonus grants; permanent ones get creation magic, the barrier
        // skill and a Spacetime Manipulation instance.
        if (!instance.isTemporarySkill()) {
            grantAllCreation(entity);
            MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
            TensuraSkillInstance manipulation = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
            SkillHelper.learnSkill(entity, manipulation);
        }
    }

    /** Grant temptation-control (Spacetime Manipulation) when available (see {@link SpacetimeManipulationCompat}). */
    private static void grantTemptControl(LivingEntity entity) {
        // The registry lookup gives null when Spacetime Manipulation is not registered; the skill
        // is learned only when it exists and the entity does not hold it yet.
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (manip != null && SkillAPI.getSkillsFrom(entity).getSkill(manip).isEmpty()) {
            SkillHelper.learnSkill(entity, manip);
        }
    }

    /**
     * Learn every {@link AspectualMagic} skill (creation magic) without magicule cost and unlock every schematic
     * required by smithing bench recipes.
     */
    private static void grantAllCreation(LivingEntity entity) {
        // Only a ServerPlayer is handled, because the loop needs the server's recipe manager and
        // the player data storage.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            // Magic the player already knows is left as it is; only missing AspectualMagic skills
            // are learned, and each is tagged NoMagiculeCost.
            if (skill instanceof AspectualMagic && SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) {
                TensuraSkillInstance inst = new TensuraSkillInstance(skill);
                inst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                SkillHelper.learnSkill(player, inst);
            }
        }
        ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
        // Walks every smithing bench recipe and unlocks each schematic it requires, so a schematic
        // shared by several recipes is unlocked more than once.
        player.server.getRecipeManager()
                .getAllRecipesFor(TensuraRecipes.SMITHING_BENCH_TYPE.get())
                .forEach(holder -> holder.value().getRequiredSchematics().forEach(data::unlockSchematic));
        // Marks the player data dirty after the bulk unlock so the new schematics are saved.
        data.markDirty();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyThoughtAcceleration(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyThoughtAcceleration(instance, entity, false);
    }

    /**
     * Mirrors {@link io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill} (shared buffs from
     * {@link ThoughtAccelerationSkill#onToggle}), but reads magic multipliers from {@link NightmareUltSkillConfig.Azazel}.
     */
    private void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        // The shared thought-acceleration buffs come from ThoughtAccelerationSkill under SKILL_ID;
        // this method then layers the Azazel-specific learning and mastery bonuses on top.
        ThoughtAccelerationSkill.onToggle(instance, entity, SKILL_ID, on);
        AttributeInstance learn = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        AttributeInstance master = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        // The same config multiplier is added flat (ADD_VALUE) to both learning gain and mastery
        // gain; for example, a value of 2.0 raises each attribute by 2.0.
        double magicMult = azCfg().thoughtAccelerationMagicMultiplier;
        if (on) {
            if (learn != null) {
                // Add-or-replace with a fixed id means toggling on twice refreshes the modifier
                // instead of stacking it.
                learn.addOrReplacePermanentModifier(new AttributeModifier(
                        THOUGHT_MAGIC_LEARN, magicMult, AttributeModifier.Operation.ADD_VALUE));
            }
            if (master != null) {
                master.addOrReplacePermanentModifier(new AttributeModifier(
                        THOUGHT_MAGIC_MASTER, magicMult, AttributeModifier.Operation.ADD_VALUE));
            }
            AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
            // Chant speed is added only when no modifier under SKILL_ID is present, so a value
            // already placed under that id is left unchanged.
            if (chant != null && !chant.hasModifier(SKILL_ID)) {
                chant.addOrReplacePermanentModifier(new AttributeModifier(
                        SKILL_ID,
                        ConfigRegistry.getConfig(ExtraSkillConfig.class).ThoughtAcceleration.chantSpeed,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // Dodge invulnerability is granted only if the instance is mastered at toggle-on time;
            // reaching mastery while already toggled on adds nothing until the next toggle.
            if (instance.isMastered(entity)) {
                AttributeInstance invulnerability = entity.getAttribute(TensuraAttributes.DODGE_INVULNERABILITY);
                if (invulnerability != null) {
                    invulnerability.addOrReplacePermanentModifier(new AttributeModifier(
                            SKILL_ID,
                            ConfigRegistry.getConfig(ExtraSkillConfig.class).ThoughtAcceleration.dodgeInvulnerability,
                            AttributeModifier.Operation.ADD_VALUE));
                }
            }
        } else {
            // Toggle-off removes all four modifiers whatever was added, so the dodge modifier is
            // cleared even if it was never applied.
            if (learn != null) {
                learn.removeModifier(THOUGHT_MAGIC_LEARN);
            }
            if (master != null) {
                master.removeModifier(THOUGHT_MAGIC_MASTER);
            }
            AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
            if (chant != null) {
                chant.removeModifier(SKILL_ID);
            }
            AttributeInstance invulnerability = entity.getAttribute(TensuraAttributes.DODGE_INVULNERABILITY);
            if (invulnerability != null) {
                invulnerability.removeModifier(SKILL_ID);
            }
        }
    }

    /* ────────────────── Sub-ability mode handling ────────────────── */

    /** Open the same screen used by Arroganz. */
    @Override
    public void openSubAbilitySelectionMenu(ServerPlayer player, ManasSkill skill) {
        // Sends the client a packet that opens the Arroganz menu for this skill's registry name;
        // Solicitation calls this only from inside the owner's inner world.
        NightmareNetwork.sendTo(
                new TrNightmarePayloads.OpenArroganzMenu(player.getId(), skill.getRegistryName()),
                player);
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // Fixed at 7, matching the count of fixed mode constants, so copied slot index = mode − 7.
        return 7;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        int offset = getSubModeOffset(instance);
        // Without an active inner world, only the 7 fixed modes exist; with one and, say, 3 copied
        // slots, getModes returns 10.
        if (!TemptationSessionHelper.hasInnerWorldActive(instance)) {
            return offset;
        }
        return offset + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycling wraps at both ends: with 7 modes, max is 6, so pressing forward from 6 gives 0
        // and pressing back from 0 gives 6.
        int max = instance.getModes() - 1;
        return reverse
                ? (mode == 0 ? max : mode - 1)
                : (mode == max ? 0 : mode + 1);
    }

    public java.util.List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Requiem is the only mode that has to be learned before use; its point cost comes from
        // requiemLearnPoints.
        return java.util.List.of(MODE_END_OF_WORLD_REQUIEM);
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == MODE_END_OF_WORLD_REQUIEM) {
            return azCfg().requiemLearnPoints;
        }
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CHARM_DOMINATION ->
                    Component.translatable("trnightmare.skill.mode.azazel.charm_domination");
            case MODE_TEMPTATION_WORLD ->
                    Component.translatable("trnightmare.skill.mode.azazel.temptation_world");
            case MODE_SOLICITATION ->
                    Component.translatable("trnightmare.skill.mode.azazel.solicitation");
            case MODE_SEVERED_REALM ->
                    Component.translatable("trnightmare.skill.mode.azazel.severed_realm");
            case MODE_END_OF_WORLD ->
                    Component.translatable("trnightmare.skill.mode.azazel.end_of_world");
            case MODE_END_OF_WORLD_REQUIEM ->
                    Component.translatable("trnightmare.skill.mode.azazel.end_of_world_requiem");
            case MODE_PUNITIVE_DOMINATION ->
                    Component.translatable("trnightmare.skill.mode.azazel.punitive_domination");
            // Any index past the fixed range is named after the copied slot it maps to, or shown
            // empty when no slot matches.
            default -> copiedModeName(instance, mode);
        };
    }

    /**
     * Prefers the copied skill's own mode name read through its sub-instance, falls back to the
     * skill's name, and returns an empty component when the slot or skill is missing.
     */
    private Component copiedModeName(ManasSkillInstance instance, int mode) {
        AbilitySlot slot = getCopiedSlot(instance, mode);
        if (slot == null) {
            return Component.empty();
        }
        ManasSkill copiedSkill = slot.getSkill();
        if (copiedSkill instanceof TensuraSkill tensuraSkill) {
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            if (sub != null) {
                return tensuraSkill.getModeName(sub, slot.getMode());
            }
            return tensuraSkill.getName();
        }
        return copiedSkill != null ? copiedSkill.getName() : Component.empty();
    }

    /* ────────────────── Press routing ────────────────── */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the server acts on presses; the client side returns at once.
        if (entity.level().isClientSide()) {
            return;
        }
        if (mode == MODE_CHARM_DOMINATION) {
            // The mastered flag is passed through so charm domination can behave differently once
            // Azazel is mastered.
            TemptationHelper.charmDomination(instance, entity, instance.isMastered(entity));
            return;
        }
        if (mode == MODE_TEMPTATION_WORLD && entity instanceof ServerPlayer player) {
            // Pressing inside an inner world ends the session only for that world's owner, who
            // then gets a 1200 cooldown; anyone else pressing there gets no effect.
            if (NightmareDimensions.isInnerWorld(player.level())) {
                UUID ownerId = NightmareDimensions.ownerFromInnerWorld(player.level());
                if (ownerId != null && ownerId.equals(player.getUUID())) {
                    TemptationSessionHelper.forceEndSession(player, true);
                    instance.setCoolDown(1200, mode);
                }
                return;
            }
            // Outside an inner world the press tries to pull nearby non-allies in, and a mastery
            // point is given only when the pull succeeds.
            if (TemptationSessionHelper.pullNearbyNonAlliesIntoInnerWorld(player, true)) {
                instance.addMasteryPoint(entity);
            }
            return;
        }
        if (mode == MODE_SOLICITATION && entity instanceof ServerPlayer solicitingPlayer) {
            // Solicitation sends a red error message unless the player is in their own inner
            // world.
            if (!TemptationSessionHelper.isOwnerInnerWorld(solicitingPlayer)) {
                solicitingPlayer.sendSystemMessage(
                        Component.translatable("trnightmare.temptation.solicitation.inner_world_only")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            openSubAbilitySelectionMenu(solicitingPlayer, this);
            return;
        }
        if (mode == MODE_SEVERED_REALM && entity instanceof ServerPlayer imprisoningPlayer) {
            // Targets the entity the player is looking at within 12.0 range; a miss or a failed
            // imprisonment costs only a cooldown of 5, while a success sets 25 and gives a mastery
            // point.
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 12.0, false);
            if (target == null) {
                instance.setCoolDown(5, mode);
                return;
            }
            if (TemptationSessionHelper.imprisonTarget(imprisoningPlayer, target)) {
                instance.setCoolDown(25, mode);
                instance.addMasteryPoint(entity);
            } else {
                instance.setCoolDown(5, mode);
            }
            return;
        }
        if (mode == MODE_END_OF_WORLD && entity instanceof ServerPlayer endPlayer) {
            // End of World has no effect outside the owner's inner world, and there it neither
            // counts a use nor starts a cooldown.
            if (TemptationSessionHelper.isOwnerInnerWorld(endPlayer)) {
                TemptationSessionHelper.collapseDimensionAzazel(
                        endPlayer,
                        3000.0F,
                        1500.0F,
                        0.5F);
                // Each successful collapse raises the use counter that gates Requiem; for example,
                // with requiemUsesRequired = 3, the third End of World cast unlocks it.
                instance.getOrCreateTag().putInt(TAG_EOW_USES, instance.getOrCreateTag().getInt(TAG_EOW_USES) + 1);
                instance.setCoolDown(500, mode);
                instance.addMasteryPoint(entity);
            }
            return;
        }
        if (mode == MODE_END_OF_WORLD_REQUIEM) {
            // Act 1: learning the Requiem mode.
            if (learnMode(instance, entity, mode)) {
                // When learnMode reports that it handled the press, that press only counts towards
                // learning Requiem and nothing is cast.
                return;
            }
            // Act 2: only when mastered and after enough End of World uses (creative skips the use count).
            if (!instance.isMastered(entity)) {
                return;
            }
            // A creative player with instabuild skips the use-count gate; a survival player with 2
            // uses against a requirement of 3 returns here with no cooldown set.
            boolean creative = entity instanceof Player creativePlayer && creativePlayer.getAbilities().instabuild;
            if (!creative
                    && instance.getOrCreateTag().getInt(TAG_EOW_USES) < azCfg().requiemUsesRequired) {
                return;
            }
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 12.0, false);
            if (target == null) {
                // Missing a target still sets a 600 cooldown; a hit uses the configured
                // requiemCooldown instead.
                instance.setCoolDown(600, mode);
                return;
            }
            executeRequiem(instance, entity, target);
            instance.setCoolDown(azCfg().requiemCooldown, mode);
            return;
        }
        if (mode == MODE_PUNITIVE_DOMINATION) {
            if (entity.isShiftKeyDown()) {
                // Sneaking runs the execution and starts the configured punitive cooldown; a plain
                // press does a scan with no cooldown.
                TemptationHelper.punitiveDominationExecute(instance, entity, true);
                instance.setCoolDown(azCfg().punitiveCooldown, mode);
                return;
            }
            // The reveal flag flips after each plain press, so scans alternate between reveal true
            // and false, starting from false on a new tag.
            boolean reveal = instance.getOrCreateTag().getBoolean("punitive_reveal");
            TemptationHelper.punitiveDominationScan(entity, reveal);
            instance.getOrCreateTag().putBoolean("punitive_reveal", !reveal);
            return;
        }
        // Every mode at index 7 or above ends up here.
        useCopiedMode(instance, entity, keyNumber, mode);
    }

    /**
     * Requiem act 2: spiritual then void damage; kills mind-controlled targets and targets below half the
     * owner's max EP.
     */
    private void executeRequiem(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        // Both damage amounts are passed to spiritualThenVoid, which applies spiritual damage and
        // then void damage to the target.
        float shp = 5000.0F;
        float dark = 5000.0F;
        VoidDamageHelper.spiritualThenVoid(target, owner, shp, dark);
        double ownerEp = EnergyHelper.getMaxEP(owner);
        // After the damage, the target is killed outright if it is mind-controlled or if its max
        // EP is below half the owner's; for example, against an owner with 100000 max EP, a target
        // with 40000 dies.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))
                || EnergyHelper.getMaxEP(target) < ownerEp * 0.5) {
            target.kill();
        }
        // The explosion is credited to the owner and uses ExplosionInteraction.NONE, so it breaks
        // no blocks.
        owner.level().explode(owner, target.getX(), target.getY(), target.getZ(), 4f, Level.ExplosionInteraction.NONE);
    }

    /** Pipe a main-mode key into the copied inner {@link ManasSkillInstance}. */
    private void useCopiedMode(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Copied modes run only for a player standing in their own inner world while this
        // instance's session is active.
        if (!canUseCopiedModes(instance, entity)) {
            return;
        }
        AbilitySlot slot = getCopiedSlot(instance, mode);
        if (slot == null) {
            return;
        }
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub != null) {
            // The press is forwarded with the copied slot's own mode, and the sub-skill's held
            // attribute modifiers are added at the same moment.
            sub.onPressed(entity, keyNumber, slot.getMode());
            sub.addHeldAttributeModifiers(entity, slot.getMode());
            // The cooldown moves onto the Azazel mode: the larger of the sub's new cooldown and
            // the current mode cooldown is kept, for example sub 30 against mode 10 gives 30. The
            // sub's cooldown is then reset to 0, so only Azazel's slot holds it.
            instance.setCoolDown(
                    Math.max(sub.getCoolDown(slot.getMode()), instance.getCoolDown(mode)),
                    mode);
            sub.setCoolDown(0, slot.getMode());
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns false, ending nothing on the sub, whenever copied modes are unavailable or the
        // mode maps to no slot.
        if (!canUseCopiedModes(instance, entity)) {
            return false;
        }
        AbilitySlot slot = getCopiedSlot(instance, mode);
        if (slot == null) {
            return false;
        }
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        return sub != null && sub.onHeld(entity, heldTicks, slot.getMode());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!canUseCopiedModes(instance, entity)) {
            return;
        }
        AbilitySlot slot = getCopiedSlot(instance, mode);
        if (slot == null) {
            return;
        }
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub == null) {
            return;
        }
        // Release mirrors press: it forwards the release, removes the held modifiers added on
        // press, and moves the cooldown onto the Azazel mode the same way.
        sub.onRelease(entity, heldTicks, keyNumber, slot.getMode());
        sub.removeAttributeModifiers(entity, slot.getMode());
        instance.setCoolDown(
                Math.max(sub.getCoolDown(slot.getMode()), instance.getCoolDown(mode)),
                mode);
        sub.setCoolDown(0, slot.getMode());
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (!canUseCopiedModes(instance, entity)) {
            return;
        }
        AbilitySlot slot = getCopiedSlot(instance, mode);
        if (slot == null) {
            return;
        }
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub != null) {
            // Scroll input goes to the copied sub-instance under the slot's mode; it causes no
            // cooldown change.
            sub.onScroll(entity, delta, slot.getMode());
        }
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Unlike the other handlers, this one skips the inner-world check and decides from the
        // slot mapping alone; fixed modes and missing subs fall back to the default behaviour.
        AbilitySlot slot = getCopiedSlot(instance, mode);
        if (slot == null) {
            return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
        }
        ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
        if (sub != null && sub.getSkill() instanceof Skill copiedSkill) {
            return copiedSkill.shouldTriggerReleaseOnHeldInterrupt(sub, entity, keyNumber, slot.getMode());
        }
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    private boolean canUseCopiedModes(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // Both checks must hold: the session flag on this instance and the player being inside
            // their own inner world; non-player entities never qualify.
            return TemptationSessionHelper.hasInnerWorldActive(instance)
                    && TemptationSessionHelper.isOwnerInnerWorld(player);
        }
        return false;
    }

    private AbilitySlot getCopiedSlot(ManasSkillInstance instance, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        // Maps a mode to a slot index by subtracting the offset; for example, mode 8 gives index
        // 1. Fixed modes give negative indices and yield null, as does any index past the slot
        // list.
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            return slots.get(index);
        }
        return null;
    }

    /* ────────────────── Passive copy ────────────────── */

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Copying is attempted only while this skill has at least one of its modes in the entity's
        // active ability preset; every path returns true, so copying is only a side effect of
        // taking damage.
        if (!solicitationInSlot(entity, instance)) {
            return true;
        }
        if (source instanceof TensuraDamageSource tensuraSource) {
            ManasSkillInstance targetInstance = tensuraSource.tensura$getAbilityInstance();
            // Only damage that carries an ability instance with non-negative mastery, and that is
            // not tagged NO_PLUNDERING, can be copied.
            if (targetInstance == null || targetInstance.getMastery() < 0) {
                return true;
            }
            ManasSkill skill = targetInstance.getSkill();
            if (targetInstance.is(TensuraSkillTags.NO_PLUNDERING)) {
                return true;
            }
            // The attacker's skill, its current active mode and the configured copyChanceMastered
            // chance are passed to learnSubSkill.
            learnSubSkill(instance, entity,
                    skill,
                    SkillInstanceCompat.getActiveMode(entity, targetInstance),
                    azCfg().copyChanceMastered);
        }
        return true;
    }

    private boolean solicitationInSlot(LivingEntity entity, ManasSkillInstance instance) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // The loop runs over getModes, so when the inner world is active, copied-mode indices also
        // count as being in the preset.
        for (int m = 0; m < getModes(instance); m++) {
            if (ability.isAbilityInActivePreset(instance.getSkill(), m)) {
                return true;
            }
        }
        return false;
    }

    /* ────────────────── Tick ────────────────── */

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking follows the same non-negative-mastery rule as toggling.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Both tick actions run on the server only: the fault-field sync first, then the Spacetime
        // Domination check.
        if (!entity.level().isClientSide()) {
            CthughaHelper.syncFaultField(entity);
            tryEvolveSpacetimeDomination(instance, entity);
        }
    }

    /** Learns Spacetime Domination once both Azazel and Spacetime Manipulation are mastered. */
    private void tryEvolveSpacetimeDomination(ManasSkillInstance instance, LivingEntity entity) {
        // Runs every tick, so the unmastered case exits first as the cheap common path.
        if (!instance.isMastered(entity)) {
            return;
        }
        SkillAPI.getSkillsFrom(entity).getSkill(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID)
                .ifPresent(manip -> {
                    if (manip.isMastered(entity)) {
                        ManasSkill dom = SkillAPI.getSkillRegistry().get(
                                SpacetimeManipulationCompat.SPACETIME_DOMINATION_ID);
                        // Domination is learned only when it is registered and not yet held, so
                        // repeated ticks after a successful grant do nothing.
                        if (dom != null && SkillAPI.getSkillsFrom(entity).getSkill(dom).isEmpty()) {
                            SkillHelper.learnSkill(entity, dom);
                        }
                    }
                });
    }

    /* ────────────────── Acquirement / config ────────────────── */

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // New instances start at mastery 0, which passes the non-negative checks in canBeToggled
        // and canTick at once.
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the Azazel section straight from the registry, without the default fallback that
        // azCfg applies.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Azazel;
    }
}
