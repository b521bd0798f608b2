/*
 * Implements an ultimate skill with nine modes, whose press, hold, release and on-hit handlers
 * each branch on the current mode, and whose balancing numbers all come from the Astaroth config
 * section. The instance's NBT tag is the shared state: it holds the sub-mode choices for Fallen
 * Edge, Fallen Slumber and Fallen World, the Fallen One active flag with its tick and minute
 * counters, and a banked "tempMP" pool that Fallen Sleep fills and Fallen One spends. Ticking
 * continues while the skill is toggled, while Fallen One is active, or while a Fallen World
 * session is running, so those three effects persist independently. Permanent attribute modifiers
 * keyed by fixed ids carry the duality and Fallen One bonuses, and are added or removed from the
 * tick path.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelphegorHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.astaroth.FallenWorldSessionHelper;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.ModeSwapFeedbackHelper;
import com.github.ixrotro.trnightmare.util.SlothDrowsinessHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Learned through evolution from the Astarte and Belphegor ultimates, and granting the Hand of
 * Creation and Hand of Destruction extra skills when learned.
 */
public class AstarothSkill extends UltimateSkill {

    /**
     * Reports zero mastery on acquirement.
     */
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    /**
     * Returns the same Astaroth config object that cfg() returns, viewed through its Default type.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astaroth;
    }

    /**
     * Number of Fallen One tiers that fallenOneTier scans, passed as the index into the config's
     * per-tier threshold, attack and armor lookups.
     */
    public static final int FALLEN_ONE_TIER_COUNT = 6;
    /**
     * Mode indices run 0..8, matching getModes() returning 9; MODE_PHANTASMAL has no press action
     * and is skipped by nextMode, its effect coming from onDamageEntity instead.
     */
    public static final int MODE_FALLEN_EDGE = 0;
    public static final int MODE_PHANTASMAL = 1;
    public static final int MODE_FALLEN_SLUMBER = 2;
    public static final int MODE_SKILL_DOMINATION = 3;
    public static final int MODE_SACRILEGIOUS = 4;
    public static final int MODE_DESTRUCTION = 5;
    public static final int MODE_FALLEN_ONE = 6;
    public static final int MODE_FALLEN_WORLD = 7;
    public static final int MODE_SKILL_EVOLUTION = 8;

    /**
     * NBT keys within the instance tag; the three *_SUB keys hold the active sub-mode of their
     * parent mode and read as 0 until first set.
     */
    private static final String TAG_EDGE_SUB = "fallen_edge_sub";
    private static final String TAG_SLUMBER_SUB = "fallen_slumber_sub";
    private static final String TAG_WORLD_SUB = "fallen_world_sub";
    /**
     * Public so other code can check whether Fallen One is active on an instance.
     */
    public static final String TAG_FALLEN_ONE = "fallen_one_active";
    private static final String TAG_FALLEN_ONE_MINUTE = "fallen_one_minute";
    private static final String TAG_FALLEN_ONE_TICKS = "fallen_one_ticks";
    /**
     * Fallen World sub-mode values, cycled in this order by shift-pressing in MODE_FALLEN_WORLD
     * and passed through to FallenWorldSessionHelper.
     */
    public static final int WORLD_NIGHTMARES = 0;
    public static final int WORLD_RUINATION = 1;
    public static final int WORLD_CREATION = 2;
    /**
     * Passed to SlothDrowsinessHelper.applyDeepHypnoDrowsiness as its increase interval while
     * Fallen Thanatos is held.
     */
    private static final int THANATOS_INCREASE_TICK = 140;

    /**
     * Stable modifier ids: because each id is fixed, applyModifier replaces rather than stacks the
     * bonus when it is reapplied every tick.
     */
    private static final ResourceLocation DUALITY_LEARNING =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_duality_learning");
    private static final ResourceLocation DUALITY_MASTERY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_duality_mastery");
    private static final ResourceLocation FALLEN_ONE_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_fallen_one_attack");
    private static final ResourceLocation FALLEN_ONE_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_fallen_one_armor");
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate/astaroth.png");

    /**
     * Looked up on every call instead of cached, so a reloaded config takes effect on the next
     * use.
     */
    private static NightmareUltSkillConfig.Astaroth cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astaroth;
    }

    public AstarothSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * The gamerule is the only gate; once nightmare ultimates are enabled, this returns true
     * whatever the mastery.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        return instance.getMastery() < 0 || true;
    }

    /**
     * Grants each hand skill only when no learned instance of it exists, and shows its message
     * only if learnSkill reports success.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            SkillMenuHelper.syncRecycledLists(player, instance);

            // Grant Hand of Creation and Hand of Destruction
            SkillStorage skillStorage = SkillAPI.getSkillsFrom(player);
            boolean hasCreation = skillStorage.getLearnedSkills().stream()
                    .anyMatch(i -> i.getSkill() == ExtraSkills.HAND_OF_CREATION.get());
            if (!hasCreation) {
                TensuraSkillInstance hoc = new TensuraSkillInstance(ExtraSkills.HAND_OF_CREATION.get());
                if (skillStorage.learnSkill(hoc)) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.skill.hand_of_creation.granted")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            }

            boolean hasDestruction = skillStorage.getLearnedSkills().stream()
                    .anyMatch(i -> i.getSkill() == ExtraSkills.HAND_OF_DESTRUCTION.get());
            if (!hasDestruction) {
                TensuraSkillInstance hod = new TensuraSkillInstance(ExtraSkills.HAND_OF_DESTRUCTION.get());
                if (skillStorage.learnSkill(hod)) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.skill.hand_of_destruction.granted")
                                    .withStyle(ChatFormatting.DARK_RED), false);
                }
            }
        }

        // Mastery below zero or a temporary copy leaves alignment unchanged; otherwise the owner
        // becomes MAJIN and the existence storage is marked for sync.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAlignment(Alignment.MAJIN);
            existence.markDirty();
        }
    }

    /**
     * Returns false early when automatic evolution is off, the skill is already learned, ultimate
     * evolution is disabled in config, or nightmare ults are off, and otherwise defers to the
     * shared evolution helper only when every Astarte-plus-Belphegor condition passes.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!cfg().enableUltimateEvolution || !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH)) {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ASTAROTH.get(),
                                    EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH,
                                    Component.translatable("trnightmare.evolution.astaroth")
                                            .withStyle(ChatFormatting.GOLD),
                                    UltimateSkills.ASTARTE.get(), UltimateSkills.BELPHEGOR.get());
        }
        return false;
    }

    /**
     * Overload taking a storage argument it does not read; it requires both source ultimates fully
     * learned before calling the same evolution helper, and returns its result.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP, SkillStorage storage) {
        if (!SkillUtils.hasSkillFully(entity, UltimateSkills.ASTARTE.get())) return false;
        if (!SkillUtils.hasSkillFully(entity, UltimateSkills.BELPHEGOR.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ASTAROTH.get(),
                EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH,
                Component.translatable("trnightmare.evolution.astaroth"),
                UltimateSkills.BELPHEGOR.get(), UltimateSkills.ASTARTE.get());
    }

    /**
     * Only instances with non-negative mastery can be toggled; the toggle drives the duality
     * learning and mastery bonuses.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /**
     * Ticking is not tied to the toggle alone, so Fallen One upkeep and Fallen World creation
     * regen keep running after the skill is toggled off.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled()
                || instance.getOrCreateTag().getBoolean(TAG_FALLEN_ONE)
                || (entity instanceof ServerPlayer sp && FallenWorldSessionHelper.hasActiveSession(sp.getUUID()));
    }

    /**
     * Three independent tick effects in sequence: the duality modifiers follow the toggle state,
     * Fallen One upkeep runs when its flag is set, and the Creation sub-world regenerates
     * magicules.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Astaroth c = cfg();

        // The else branch strips the duality bonuses, so any tick with the skill untoggled removes
        // them.
        if (instance.isToggled()) {
            applyModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, DUALITY_LEARNING, c.dualityLearningBonus);
            applyModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, DUALITY_MASTERY, c.dualityMasteryBonus);
        } else {
            removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, DUALITY_LEARNING);
            removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, DUALITY_MASTERY);
        }

        if (instance.getOrCreateTag().getBoolean(TAG_FALLEN_ONE)) {
            tickFallenOne(instance, entity);
        }

        // Creation regen fires once every 20 game ticks; with max MP 5000 and
        // creationMpRegenPercent 0.01 that adds 50, clamped so it never exceeds the maximum.
        if (entity instanceof ServerPlayer sp
                && FallenWorldSessionHelper.hasActiveSession(sp.getUUID())
                && FallenWorldSessionHelper.getSubMode(sp.getUUID()) == WORLD_CREATION
                && entity.level().getGameTime() % 20L == 0L) {
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            double maxMP = EnergyHelper.getMaxMagicule(entity);
            ex.setMagicule(Math.min(maxMP, ex.getMagicule() + maxMP * c.creationMpRegenPercent));
            ex.markDirty();
        }
    }

    /**
     * Runs one tick pass at toggle-off so the toggle-dependent duality modifiers are reconciled
     * right away instead of waiting for the next tick.
     */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        onTick(instance, entity);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 9;
    }

    /**
     * Wraps around the range 0..max and keeps stepping while it lands on MODE_PHANTASMAL, so the
     * passive mode is never selected: forward from 0 goes 1 then 2, and reverse from 2 goes 1 then
     * 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        int next = reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
        while (next == MODE_PHANTASMAL) {
            next = reverse ? (next == 0 ? max : next - 1) : (next == max ? 0 : next + 1);
        }
        return next;
    }

    /**
     * Only mode 0 is listed for mode learning.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(0);
    }

    /**
     * Three modes show the name of their active sub-mode, read from the tag, so the displayed name
     * changes after each shift-press swap.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FALLEN_EDGE -> {
                int sub = instance.getOrCreateTag().getInt(TAG_EDGE_SUB);
                yield Component.translatable(sub == 0 ? "trnightmare.skill.mode.astaroth.fallen_catastrophe"
                        : "trnightmare.skill.mode.astaroth.fallen_strike");
            }
            case MODE_PHANTASMAL -> Component.translatable("trnightmare.skill.mode.astaroth.phantasmal_style");
            case MODE_FALLEN_SLUMBER -> {
                int sub = instance.getOrCreateTag().getInt(TAG_SLUMBER_SUB);
                yield Component.translatable(sub == 0 ? "trnightmare.skill.mode.astaroth.fallen_thanatos"
                        : "trnightmare.skill.mode.astaroth.fallen_sleep");
            }
            case MODE_SKILL_DOMINATION -> Component.translatable("trnightmare.skill.mode.astaroth.skill_domination");
            case MODE_SACRILEGIOUS -> Component.translatable("trnightmare.skill.mode.astaroth.sacrilegious_creation");
            case MODE_DESTRUCTION -> Component.translatable("trnightmare.skill.mode.astaroth.destruction");
            case MODE_FALLEN_ONE -> Component.translatable("trnightmare.skill.mode.astaroth.fallen_one");
            case MODE_FALLEN_WORLD -> {
                int sub = instance.getOrCreateTag().getInt(TAG_WORLD_SUB);
                // Any sub value other than 1 or 2 displays as the Nightmares world.
                yield Component.translatable(switch (sub) {
                    case WORLD_RUINATION -> "trnightmare.skill.mode.astaroth.fallen_world.ruination";
                    case WORLD_CREATION -> "trnightmare.skill.mode.astaroth.fallen_world.creation";
                    default -> "trnightmare.skill.mode.astaroth.fallen_world.nightmares";
                });
            }
            case MODE_SKILL_EVOLUTION -> Component.translatable("trnightmare.skill.mode.astaroth.skill_evolution");
            default -> Component.empty();
        };
    }

    /**
     * Fallen Slumber is a channelled hold; interrupting it must not fire the release path, which
     * is where the Fallen Sleep cooldown is set.
     */
    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode == MODE_FALLEN_SLUMBER) return false;
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    /**
     * 72000 ticks is one hour at 20 ticks per second, so the holds run until released or until a
     * hold handler returns false.
     */
    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 72000;
    }

    /**
     * Only Fallen Edge charges an up-front cost; the Fallen Slumber holds drain magicules
     * themselves once per second.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (mode == MODE_FALLEN_SLUMBER) return 0;
        return mode == MODE_FALLEN_EDGE ? cfg().magiculeCostFallenCatastrophe : 0;
    }

    /**
     * True only while the entity has the Shadow Step effect and the mode cannot be activated
     * within the race limit.
     */
    protected boolean isAffectedByAbility(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP))
                && !canActivateInRaceLimit(instance, mode);
    }

    /**
     * On-hit hook: Phantasmal applies whenever the skill is in a slot, and Fallen Strike
     * additionally applies when the Fallen Edge sub-mode is 1 and that mode is slotted; the
     * incoming damage amount is left unchanged.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (isInSlot(owner, instance)) {
            applyPhantasmal(instance, owner, target);
        }
        if ((instance.getOrCreateTag().getInt(TAG_EDGE_SUB) == 1) && isInSlot(owner, instance, MODE_FALLEN_EDGE)) {
            applyFallenStrike(instance, owner, target);
        }

        return true;
    }

    /**
     * Server-side player dispatcher; each mode branch returns, so at most one action runs per
     * press.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();

        if (mode == MODE_FALLEN_EDGE) {
            // Shift flips the Fallen Edge sub-mode between 0 (Catastrophe) and 1 (Strike) and
            // shows the new name instead of casting.
            if (entity.isShiftKeyDown()) {
                tag.putInt(TAG_EDGE_SUB, tag.getInt(TAG_EDGE_SUB) == 0 ? 1 : 0);
                instance.markDirty();
                ModeSwapFeedbackHelper.show(player, getModeName(instance, MODE_FALLEN_EDGE));
                return;
            }
            // Fallen Strike has no press action because it fires from onDamageEntity.
            if (tag.getInt(TAG_EDGE_SUB) == 1) return;
            castFallenCatastrophe(instance, entity);
            return;
        }

        // An unshifted press in Fallen Slumber does nothing here; its effect comes from onHeld.
        if (mode == MODE_FALLEN_SLUMBER && entity.isShiftKeyDown()) {
            tag.putInt(TAG_SLUMBER_SUB, tag.getInt(TAG_SLUMBER_SUB) == 0 ? 1 : 0);
            instance.markDirty();
            ModeSwapFeedbackHelper.show(player, getModeName(instance, MODE_FALLEN_SLUMBER));
            return;
        }

        // Copies every learned skill of the looked-at target that passes canDominationCopy into
        // the "sacrilegious_copied" store that Sacrilegious Creation later reads, advancing
        // analysis progress per skill; skills with no registry id are skipped.
        if (mode == MODE_SKILL_DOMINATION) {
            LivingEntity target = DesignerHelper.copyTarget(entity);
            if (target != null && target.isAlive()) {
                int stored = 0;
                for (ManasSkillInstance ti : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                    if (!SkillMenuHelper.canDominationCopy(ti)) continue;
                    ResourceLocation id = SkillAPI.getSkillRegistry().getId(ti.getSkill());
                    if (id == null) continue;
                    SkillMenuHelper.storeCopied(instance, "sacrilegious_copied", id);
                    SkillMenuHelper.incrementAnalysisProgress(player, id);
                    SkillMenuHelper.sendCopyProgressMessage(player, id);
                    stored++;
                }
                // Marked dirty and the cast sound played even when nothing was copied; the count
                // message appears only for at least one stored skill.
                instance.markDirty();
                if (stored > 0) {
                    player.displayClientMessage(Component.translatable(
                                    "trnightmare.skill.astaroth.domination.stored", stored)
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                }
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            } else {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // Shift requests permanent creation, which opens menu type 3 instead of 1, and the
        // filtered list depends on that flag.
        if (mode == MODE_SACRILEGIOUS) {
            boolean perm = player.isShiftKeyDown();
            List<ResourceLocation> createList = SkillMenuHelper.listStoredForCreate(
                    player, instance, "sacrilegious_copied", perm, false);
            // The error tells apart an empty copy store from a store whose entries are all
            // unavailable to create right now.
            if (createList.isEmpty()) {
                player.displayClientMessage(Component.translatable(
                        SkillMenuHelper.listStored(instance, "sacrilegious_copied").isEmpty()
                                ? "trnightmare.skill.astaroth.sacrilegious.empty"
                                : "trnightmare.skill.designer.create.unavailable")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            openSkillMenu(instance, player, perm ? 3 : 1, createList);
            return;
        }

        // Menu type 2 lists the player's own skills that may be destroyed, excluding this skill as
        // passed in.
        if (mode == MODE_DESTRUCTION) {
            List<ResourceLocation> list = SkillMenuHelper.listOwnedForDestruction(player, instance, instance.getSkill());
            if (list.isEmpty()) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.astaroth.destruction.empty")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            openSkillMenu(instance, player, 2, list);
            return;
        }

        // Press toggles Fallen One; activation resets both counters so tiers restart from minute
        // zero, and deactivation strips its attack and armor modifiers immediately instead of
        // waiting for a tick.
        if (mode == MODE_FALLEN_ONE) {
            boolean active = !tag.getBoolean(TAG_FALLEN_ONE);
            tag.putBoolean(TAG_FALLEN_ONE, active);
            if (active) {
                tag.putInt(TAG_FALLEN_ONE_MINUTE, 0);
                tag.putInt(TAG_FALLEN_ONE_TICKS, 0);
            } else {
                clearFallenOneModifiers(entity);
            }
            instance.markDirty();
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    active ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            return;
        }

        if (mode == MODE_FALLEN_WORLD) {
            // Shift cycles the world sub-mode 0, 1, 2, 0 using modulo 3.
            if (entity.isShiftKeyDown()) {
                int sub = tag.getInt(TAG_WORLD_SUB);
                tag.putInt(TAG_WORLD_SUB, (sub + 1) % 3);
                instance.markDirty();
                ModeSwapFeedbackHelper.show(player, getModeName(instance, MODE_FALLEN_WORLD));
                return;
            }
            // A press during an active session ends it instead of casting again, so the same key
            // opens and closes the world; mastery is awarded only on a cast.
            if (FallenWorldSessionHelper.endSessionIfActive(player)) return;
            int sub = tag.getInt(TAG_WORLD_SUB);
            FallenWorldSessionHelper.castFallenWorld(player, instance, cfg().fallenWorldRadius, cfg().fallenWorldDurationTicks, sub);
            instance.addMasteryPoint(entity);
            return;
        }

        // Menu type 4; the use counter is increased only when the menu actually opens.
        if (mode == MODE_SKILL_EVOLUTION) {
            List<ResourceLocation> list = SkillMenuHelper.listEvolutionMenu(player, instance);
            if (list.isEmpty()) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution.empty")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            openSkillMenu(instance, player, 4, list);
            instance.getOrCreateTag().putInt("skill_evolution_uses", instance.getOrCreateTag().getInt("skill_evolution_uses") + 1);
            instance.markDirty();
        }
    }

    private void openSkillMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> skills) {
        SkillMenuHelper.openMenu(instance, player, mode, skills);
    }

    /**
     * Only Fallen Slumber reacts to holding; sub-mode 0 runs Thanatos and 1 runs Sleep, and
     * returning false ends the hold.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_FALLEN_SLUMBER) return false;
        int sub = instance.getOrCreateTag().getInt(TAG_SLUMBER_SUB);
        if (sub == 0) {
            return holdFallenThanatos(instance, entity, heldTicks);
        }
        return holdFallenSleep(instance, entity, heldTicks);
    }

    /**
     * Only Fallen Sleep starts its cooldown, and it does so on release, so the cooldown begins
     * after the channel ends.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == MODE_FALLEN_SLUMBER && instance.getOrCreateTag().getInt(TAG_SLUMBER_SUB) == 1) {
            instance.setCoolDown(cfg().fallenSleepCooldown, mode);
        }
    }

    /**
     * One-shot verdict that counts three target traits: a toggled spiritual resistance or
     * nullification, max EP above 30% of the caster's, and holding an ultimate; meeting none or
     * one kills through maximum spiritual damage, two gives Drowsiness amplifier 4, and all three
     * give amplifier 3.
     */
    private void castFallenCatastrophe(ManasSkillInstance instance, LivingEntity entity) {
        // Passes zero as the extra cost, so this checks only the mode's configured magicule cost.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;
        NightmareUltSkillConfig.Astaroth c = cfg();

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.fallenCatastropheRange, false);
        if (target == null) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        boolean cond1 = SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                || SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        boolean cond2 = EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(entity) * 0.3;
        boolean cond3 = BelphegorHelper.targetHasUltimate(target);

        // For example, a target with Spiritual Attack Resistance toggled and more than 30% of the
        // caster's EP but no ultimate gives met = 2.
        int met = (cond1 ? 1 : 0) + (cond2 ? 1 : 0) + (cond3 ? 1 : 0);
        DamageSource ds = createSource(instance, entity, TensuraDamageTypes.DROWSY_DEATH, 2);

        if (met < 2) {
            TensuraDamageHelper.directSpiritualHurt(target, entity, ds, Float.MAX_VALUE);
        } else if (met == 2) {
            MobEffectInstance d = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.fallenCatastropheDrowsinessDuration, 4, false, false, true);
            TensuraMobEffect.addEffect(target, d, entity, this, 0);
        } else {
            MobEffectInstance d = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.fallenCatastropheDrowsinessDuration, 3, false, false, true);
            TensuraMobEffect.addEffect(target, d, entity, this, 0);
        }

        // Mastery, cooldown and effects are applied only once a target was found.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.fallenCatastropheCooldown, MODE_FALLEN_EDGE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 1);
    }

    /**
     * Phantasmal hit: deals a percentage of the target's current spiritual health, may raise
     * Drowsiness, then adds 50 spiritual damage per Drowsiness level present after that roll.
     */
    private void applyPhantasmal(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (!target.isAlive()) return;
        NightmareUltSkillConfig.Astaroth c = cfg();
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);

        double percent = instance.isMastered(owner) ? c.phantasmalPercentMastered : c.phantasmalPercent;
        DamageSource ds = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, 1);
        TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (targetEx.getSpiritualHealth() * percent));

        double chance = instance.isMastered(owner) ? c.phantasmalDrowsinessChanceMastered : c.phantasmalDrowsinessChance;
        if (owner.getRandom().nextDouble() < chance) {
            MobEffectInstance existing = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
            // Levels are amplifier + 1, so each proc raises the level by one up to level 8: an
            // existing amplifier 2 (level 3) gives newLevel min(8, 4) = 4 and is stored as
            // amplifier 3.
            int newLevel = existing == null ? 1 : Math.min(8, existing.getAmplifier() + 2);
            MobEffectInstance d = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.phantasmalDrowsinessDuration, newLevel - 1, false, false, true);
            TensuraMobEffect.addEffect(target, d, owner, this, 1);
        }

        // Read again after the roll so a freshly applied or raised Drowsiness counts; at level 4
        // the bonus hit is 200.
        MobEffectInstance drows = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        if (drows != null) {
            int level = drows.getAmplifier() + 1;
            TensuraDamageHelper.directSpiritualHurt(target, owner, ds, 50.0f * level);
        }
    }

    /**
     * Fallen Strike: deals a percentage of current spiritual health, then, for targets without an
     * ultimate, re-reads spiritual health after that hit and deals a thousand times the max when
     * it is at or below 30% of max.
     */
    private void applyFallenStrike(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (!target.isAlive()) return;
        NightmareUltSkillConfig.Astaroth c = cfg();
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);

        double percent = instance.isMastered(owner) ? c.fallenStrikePercentMastered : c.fallenStrikePercent;
        DamageSource ds = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, 4);
        TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (targetEx.getSpiritualHealth() * percent));

        double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (!BelphegorHelper.targetHasUltimate(target) && targetEx.getSpiritualHealth() <= maxSHP * 0.3) {
            TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (maxSHP * 1000));
        }
    }

    /**
     * Drains the configured cost every 20 held ticks and ends the hold when energy is lacking;
     * each tick it deepens Drowsiness on every living non-allied entity in the radius except
     * invulnerable players.
     */
    private boolean holdFallenThanatos(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double cost = cfg().magiculeCostThanatosPerTick;
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
                return false;
            }
            EnergyHelper.drainEnergy(entity, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }

        // heldTicks > 0 prevents awarding mastery on the very first tick, where 0 modulo anything
        // is 0.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }

        NightmareUltSkillConfig.Astaroth c = cfg();
        Level level = entity.level();
        int baseDuration = c.fallenThanatosDrowsinessDuration;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(c.fallenThanatosRadius), LivingEntity::isAlive)) {
            if (target == entity || target.isAlliedTo(entity)) continue;
            if (SlothDrowsinessHelper.isInvulnerablePlayer(target)) continue;
            // Unlike the cost check, this has no heldTicks > 0 guard, so particles also spawn on
            // tick 0.
            if (heldTicks % 20 == 0) {
                SlothDrowsinessHelper.tickDeepHypnoParticles(level, entity, target, heldTicks);
            }
            int amp = SlothDrowsinessHelper.applyDeepHypnoDrowsiness(
                    entity, this, MODE_FALLEN_SLUMBER, target, heldTicks, baseDuration, THANATOS_INCREASE_TICK);
            // An amplifier of 9 or more from the helper kills the target through maximum spiritual
            // damage.
            if (amp >= 9) {
                DamageSource ds = createSource(instance, entity, TensuraDamageTypes.DROWSY_DEATH, 2);
                TensuraDamageHelper.directSpiritualHurt(target, entity, ds, Float.MAX_VALUE);
            }
        }
        return true;
    }

    /**
     * Self-restoring channel: rest is applied every tick, while healing, energy regen, banking and
     * ally sharing happen once per 20 held ticks.
     */
    private boolean holdFallenSleep(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double cost = cfg().magiculeCostFallenSleepPerTick;
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
                return false;
            }
            EnergyHelper.drainEnergy(entity, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }

        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }

        SlothDrowsinessHelper.applyHeldRest(entity);

        // Everything below runs once a second, including on tick 0, which has no cost guard.
        if (heldTicks % 20 != 0) return true;

        NightmareUltSkillConfig.Astaroth c = cfg();
        double healHP = c.fallenSleepHealHP;
        double healSHP = c.fallenSleepHealSHP;
        // Mastery multiplies both heals by one plus the bonus, so a bonus of 0.5 turns a heal of
        // 10 into 15.
        if (instance.isMastered(entity)) {
            healHP *= 1.0 + c.fallenSleepHealMasteryBonus;
            healSHP *= 1.0 + c.fallenSleepHealMasteryBonus;
        }
        entity.heal((float) healHP);
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        ex.setSpiritualHealth(Math.min(ex.getSpiritualHealth() + healSHP,
                entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));

        // With max MP 10000 and a multiplier of 5 the gain is 10000 * 0.05 / 20 = 25 per second;
        // aura receives the same amount, capped at max aura.
        double maxMp = EnergyHelper.getMaxMagicule(entity);
        double mpGain = maxMp * (c.fallenSleepMpRegenMultiplier / 100.0) / 20.0;
        ex.setMagicule(Math.min(maxMp, ex.getMagicule() + mpGain));
        double maxAp = EnergyHelper.getMaxAura(entity);
        ex.setAura(Math.min(maxAp, ex.getAura() + mpGain));

        // Banking only begins once magicules are full, and the bank in "tempMP" is later spent by
        // Fallen One upkeep.
        if (ex.getMagicule() >= maxMp) {
            CompoundTag tag = instance.getOrCreateTag();
            double storedPerSecond = instance.isMastered(entity)
                    ? c.fallenSleepStoredMpPerSecondMastered : c.fallenSleepStoredMpPerSecond;
            tag.putDouble("tempMP", tag.getDouble("tempMP") + storedPerSecond);
            instance.markDirty();
        }

        ex.markDirty();

        double stored = instance.getOrCreateTag().getDouble("tempMP");
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.translatable(
                            "trnightmare.skill.astaroth.fallen_slumber.stored_magicules",
                            SkillUtils.ROUND_DOUBLE.format(stored))
                    .withStyle(ChatFormatting.GOLD), true);
        }

        // Once the bank reaches the threshold, allies in range, excluding the caster, gain
        // magicules each second without spending the bank.
        if (stored >= c.fallenSleepAllyStoredMpThreshold) {
            for (LivingEntity ally : entity.level().getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(c.fallenSleepAllyRadius),
                    l -> l.isAlliedTo(entity) && l != entity)) {
                EnergyHelper.gainMagicule(ally, c.fallenSleepAllyMpPerSecond, EnergyHelper.GainType.NORMAL);
            }
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.5f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.CAMPFIRE_COSY_SMOKE, 1);
        return true;
    }

    /**
     * Increments the tick counter every tick and refreshes the modifiers; every 1200th tick, one
     * minute at 20 ticks per second, it pays upkeep and advances the minute counter that selects
     * the tier.
     */
    private void tickFallenOne(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int ticks = tag.getInt(TAG_FALLEN_ONE_TICKS) + 1;
        tag.putInt(TAG_FALLEN_ONE_TICKS, ticks);
        if (ticks % 1200 != 0) {
            applyFallenOneModifiers(instance, entity);
            return;
        }

        NightmareUltSkillConfig.Astaroth c = cfg();
        double stored = tag.getDouble("tempMP");
        // Upkeep is paid from the banked tempMP first, then from live magicules, and if neither
        // covers it Fallen One switches off and its modifiers are removed.
        if (stored >= c.fallenOneStoredMpPerMinute) {
            tag.putDouble("tempMP", stored - c.fallenOneStoredMpPerMinute);
        } else {
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            double need = c.fallenOneMpPerMinute;
            if (ex.getMagicule() >= need) {
                ex.setMagicule(ex.getMagicule() - need);
                ex.markDirty();
            } else {
                tag.putBoolean(TAG_FALLEN_ONE, false);
                clearFallenOneModifiers(entity);
                instance.markDirty();
                return;
            }
        }

        tag.putInt(TAG_FALLEN_ONE_MINUTE, tag.getInt(TAG_FALLEN_ONE_MINUTE) + 1);
        applyFallenOneModifiers(instance, entity);
        instance.markDirty();
    }

    /**
     * Returns the highest index whose minute threshold has been reached, or -1 before the first
     * threshold; every tier is scanned, so the last passing index wins.
     */
    private int fallenOneTier(ManasSkillInstance instance) {
        int minute = instance.getOrCreateTag().getInt(TAG_FALLEN_ONE_MINUTE);
        int tier = -1;
        NightmareUltSkillConfig.Astaroth c = cfg();
        for (int i = 0; i < FALLEN_ONE_TIER_COUNT; i++) {
            if (minute >= c.fallenOneMinuteThreshold(i)) {
                tier = i;
            }
        }
        return tier;
    }

    /**
     * A tier of -1 removes both modifiers; otherwise attack and armor are set to that tier's flat
     * ADD_VALUE amounts, replacing the previous values under the same ids.
     */
    private void applyFallenOneModifiers(ManasSkillInstance instance, LivingEntity entity) {
        int tier = fallenOneTier(instance);
        if (tier < 0) {
            clearFallenOneModifiers(entity);
            return;
        }

        NightmareUltSkillConfig.Astaroth c = cfg();
        applyModifier(entity, Attributes.ATTACK_DAMAGE, FALLEN_ONE_ATTACK, c.fallenOneAttack(tier));
        applyModifier(entity, Attributes.ARMOR, FALLEN_ONE_ARMOR, c.fallenOneArmor(tier));
    }

    private static void clearFallenOneModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.ATTACK_DAMAGE, FALLEN_ONE_ATTACK);
        removeModifier(entity, Attributes.ARMOR, FALLEN_ONE_ARMOR);
    }

    /**
     * Silently does nothing if the entity lacks the attribute; the permanent modifier is replaced
     * by id, so repeated calls never stack.
     */
    private static void applyModifier(LivingEntity entity, Holder<Attribute> attr,
                                      ResourceLocation id, double amount) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) {
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Safe to call when the modifier is absent; missing attributes are skipped the same way.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }
}
