/*
 * Implements an ultimate skill with four modes, but only three can be selected, because nextMode
 * skips the passive mode, which instead fires on every hit while the skill sits in a slot. Key
 * presses, holds and releases branch by mode and then by sub-mode values kept in the instance's
 * NBT tag. Shift on a press changes the sub-mode instead of casting. Timed effects store absolute
 * game-time deadlines in that same tag. canTick enables onTick only while such a deadline, the
 * toggled state or old attribute modifiers exist, and onTick then expires the deadlines and strips
 * the leftovers. Learning the skill grants two companion extra skills to server players and, for a
 * non-temporary instance with non-negative mastery, sets the owner's alignment to MAJIN.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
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
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class AstarothSkill extends UltimateSkill {

    /**
     * Mode indices used by nextMode, getModeName and the input handlers; mode 1 is never returned
     * by nextMode.
     */
    public static final int MODE_FALLEN_EDGE = 0;
    public static final int MODE_PHANTASMAL = 1;
    public static final int MODE_FALLEN_SLUMBER = 2;
    public static final int MODE_FALLEN_WORLD = 3;

    /**
     * Keys in the instance tag. The three *_SUB keys hold sub-mode choices, and the two *_UNTIL
     * keys hold absolute game-time deadlines. The legacy key is only ever read so that onTick can
     * remove it.
     */
    private static final String TAG_EDGE_SUB = "fallen_edge_sub";
    private static final String TAG_SLUMBER_SUB = "fallen_slumber_sub";
    private static final String TAG_WORLD_SUB = "fallen_world_sub";
    private static final String TAG_SLEEP_UNTIL = "fallen_sleep_until";
    private static final String TAG_CREATION_UNTIL = "fallen_creation_until";
    private static final String TAG_LEGACY_FALLEN_ONE = "fallen_one_active";

    /**
     * Values stored under TAG_WORLD_SUB; a Shift-press cycles them 0, 1, 2 and back to 0, and
     * getModeName treats any unknown value like 0.
     */
    public static final int WORLD_NIGHTMARES = 0;
    public static final int WORLD_RUINATION = 1;
    public static final int WORLD_CREATION = 2;

    /**
     * Passed unchanged to SlothDrowsinessHelper.applyDeepHypnoDrowsiness on every Fallen Thanatos
     * hold tick.
     */
    private static final int THANATOS_INCREASE_TICK = 140;

    // ────────────────────────── Attribute modifier ids (legacy + sleep) ──────────────────────────
    private static final ResourceLocation SLEEP_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_fallen_sleep_magicule_regen");
    /**
     * Works together with the magicule id above: applyMultiplier adds both while Fallen Sleep is
     * held, and endSleep removes both by these same ids.
     */
    private static final ResourceLocation SLEEP_AURA_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_fallen_sleep_aura_regen");
    /**
     * This class never adds these ids. hasLegacyModifiers looks for them, and onTick removes each
     * one from learning gain, mastery gain, attack damage and armor.
     */
    private static final java.util.List<ResourceLocation> LEGACY_MODIFIERS = List.of(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_duality_learning"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_duality_mastery"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_fallen_one_attack"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth_fallen_one_armor")
    );

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/astaroth.png");

    /**
     * Looked up anew on each call rather than stored in a field, so every method reads the
     * currently registered config object.
     */
    private static NightmareUltSkillConfig.Astaroth cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astaroth;
    }

    public AstarothSkill() { super(Skill.SkillType.ULTIMATE); }

    @Override
    public @Nullable ResourceLocation getSkillIcon() { return ICON; }

    /**
     * Zero acquirement mastery; the cost of acquiring comes from the config's mpAcquirement
     * instead.
     */
    @Override public int getAcquirementMastery(LivingEntity entity) { return 0; }
    @Override public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    // ────────────────────────── Acquisition ──────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learnable only while the NIGHTMARE_ULTS game rule is on in the entity's own level.
        return entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players receive the companion skills; any other entity goes straight to the
        // alignment step below.
        if (entity instanceof ServerPlayer sp) {
            SkillMenuHelper.syncRecycledLists(sp, instance);
            var storage = SkillAPI.getSkillsFrom(sp);
            // Scans the learned skills first so that relearning does not grant Hand of Creation
            // twice; the chat message appears only when learnSkill reports success.
            boolean hasCreation = storage.getLearnedSkills().stream()
                    .anyMatch(i -> i.getSkill() == ExtraSkills.HAND_OF_CREATION.get());
            if (!hasCreation) {
                var doc = new io.github.manasmods.tensura.ability.TensuraSkillInstance(ExtraSkills.HAND_OF_CREATION.get());
                if (storage.learnSkill(doc)) {
                    sp.displayClientMessage(Component.translatable("trnightmare.skill.hand_of_creation.granted")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            }
            // Same check-then-grant for Hand of Destruction, with its own message and colour, run
            // independently of the Creation result.
            boolean hasDestruction = storage.getLearnedSkills().stream()
                    .anyMatch(i -> i.getSkill() == ExtraSkills.HAND_OF_DESTRUCTION.get());
            if (!hasDestruction) {
                var dod = new io.github.manasmods.tensura.ability.TensuraSkillInstance(ExtraSkills.HAND_OF_DESTRUCTION.get());
                if (storage.learnSkill(dod)) {
                    sp.displayClientMessage(Component.translatable("trnightmare.skill.hand_of_destruction.granted")
                            .withStyle(ChatFormatting.DARK_RED), false);
                }
            }
        }
        // The alignment changes only when mastery is at least zero and the instance is not
        // temporary; markDirty flags the existence storage as changed.
        if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
            var existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAlignment(Alignment.MAJIN);
            existence.markDirty();
        }
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Rejects in order: automatic evolution is off, the skill is already learned, evolution is
        // disabled by config or game rule, or the condition set is null. The null check must come
        // before checkAll, which receives that set.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        var learned = SkillAPI.getSkillsFrom(entity).getLearnedSkills();
        if (learned.stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!cfg().enableUltimateEvolution
                || !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH == null) return false;
        if (!EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH)) return false;
        // The final decision is handed to tryEvolveFromUnique, with Astarte and Belphegor passed
        // as the two source ultimates and a gold-styled title.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ASTAROTH.get(),
                EvolutionConditions.ASTARTE_BELPHEGOR_TO_ASTAROTH,
                Component.translatable("trnightmare.evolution.astaroth").withStyle(ChatFormatting.GOLD),
                UltimateSkills.ASTARTE.get(), UltimateSkills.BELPHEGOR.get());
    }

    /**
     * Overload taking a storage that it never reads. Instead of the automatic-evolution rule and
     * checkAll, it requires both source ultimates to be fully held, then calls the same helper
     * with the sources in Belphegor, Astarte order and an unstyled title.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP,
                                                  SkillStorage storage) {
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
     * Never toggleable; if an instance is somehow toggled, onTick switches it back off.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    // ────────────────────────── Tick ──────────────────────────

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returns true only when there is something for onTick to expire or clean up, so a plain
        // learned instance is not ticked.
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(TAG_SLEEP_UNTIL) || tag.contains(TAG_CREATION_UNTIL)
                || tag.contains(TAG_LEGACY_FALLEN_ONE) || instance.isToggled()
                || hasLegacyModifiers(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // Cleanup branch: resets any toggled state, drops the legacy flag, and removes every
        // legacy id from all four attributes. removeModifier skips attributes the entity lacks.
        if (instance.isToggled() || tag.contains(TAG_LEGACY_FALLEN_ONE) || hasLegacyModifiers(entity)) {
            instance.setToggled(false);
            tag.remove(TAG_LEGACY_FALLEN_ONE);
            for (ResourceLocation id : LEGACY_MODIFIERS) {
                removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, id);
                removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, id);
                removeModifier(entity, Attributes.ATTACK_DAMAGE, id);
                removeModifier(entity, Attributes.ARMOR, id);
            }
            instance.markDirty();
        }
        // The comparison is strictly greater-than, so the tick equal to the deadline still counts
        // as asleep. holdFallenSleep pushes the deadline to now + 10 on every held tick, so sleep
        // ends about ten ticks after holding stops, even with no release.
        if (tag.contains(TAG_SLEEP_UNTIL) && now > tag.getLong(TAG_SLEEP_UNTIL)) {
            endSleep(instance, entity);
        }
        if (tag.contains(TAG_CREATION_UNTIL)) {
            // Creation has expired: the key is removed so canTick can go false, and players get an
            // action-bar notice.
            if (now > tag.getLong(TAG_CREATION_UNTIL)) {
                tag.remove(TAG_CREATION_UNTIL);
                instance.markDirty();
                if (entity instanceof Player p) {
                    p.displayClientMessage(Component.translatable("trnightmare.skill.astaroth.fallen_world.creation_end")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            } else {
                // While Creation runs, each tick restores maxMP * creationMpRegenPercent * 5,
                // capped at max. For example, a max of 10000 and a percent of 0.01 add 500 per
                // tick.
                IExistence ex = TensuraStorages.getExistenceFrom(entity);
                double maxMP = EnergyHelper.getMaxMagicule(entity);
                ex.setMagicule(Math.min(maxMP, ex.getMagicule() + maxMP * cfg().creationMpRegenPercent * 5.0));
                ex.markDirty();
            }
        }
    }

    /**
     * Returns on the first legacy id found on any of the four attributes; both canTick and onTick
     * use it to decide on cleanup.
     */
    private static boolean hasLegacyModifiers(LivingEntity entity) {
        for (ResourceLocation id : LEGACY_MODIFIERS) {
            if (hasModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, id)
                    || hasModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, id)
                    || hasModifier(entity, Attributes.ATTACK_DAMAGE, id)
                    || hasModifier(entity, Attributes.ARMOR, id)) {
                return true;
            }
        }
        return false;
    }

    // ────────────────────────── Modes ──────────────────────────

    @Override public int getModes(ManasSkillInstance instance) { return 4; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Steps one mode with wraparound, then keeps stepping in the same direction while the
        // result is the passive mode. Traces: 0 forward gives 1, skipped to 2; 2 backward gives 1,
        // skipped to 0; 3 forward wraps to 0; 0 backward wraps to 3.
        int count = getModes(instance);
        int next = reverse
                ? (mode == 0 ? count - 1 : mode - 1)
                : (mode == count - 1 ? 0 : mode + 1);
        // Phantasmal Style is passive and cannot be selected
        while (next == MODE_PHANTASMAL) {
            next = reverse
                    ? (next == 0 ? count - 1 : next - 1)
                    : (next == count - 1 ? 0 : next + 1);
        }
        return next;
    }

    /**
     * Only Fallen Edge is reported as a mode to learn.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_FALLEN_EDGE);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FALLEN_EDGE -> {
                // A missing key reads as 0, which names Fallen Catastrophe; any other value names
                // Fallen Strike, matching the 0/1 toggle in onPressed.
                int sub = instance.getOrCreateTag().getInt(TAG_EDGE_SUB);
                yield Component.translatable(sub == 0
                        ? "trnightmare.skill.mode.astaroth.fallen_catastrophe"
                        : "trnightmare.skill.mode.astaroth.fallen_strike");
            }
            case MODE_PHANTASMAL -> Component.translatable("trnightmare.skill.mode.astaroth.phantasmal_style");
            case MODE_FALLEN_SLUMBER -> {
                // Sub 0 (also the default) is Fallen Thanatos and any other value is Fallen Sleep;
                // onHeld branches on the same test.
                int sub = instance.getOrCreateTag().getInt(TAG_SLUMBER_SUB);
                yield Component.translatable(sub == 0
                        ? "trnightmare.skill.mode.astaroth.fallen_thanatos"
                        : "trnightmare.skill.mode.astaroth.fallen_sleep");
            }
            case MODE_FALLEN_WORLD -> {
                int sub = instance.getOrCreateTag().getInt(TAG_WORLD_SUB);
                // Ruination and Creation are matched explicitly; 0 and any unexpected value both
                // fall back to Nightmares.
                String s = switch (sub) {
                    case WORLD_RUINATION -> "trnightmare.skill.mode.astaroth.fallen_world.ruination";
                    case WORLD_CREATION -> "trnightmare.skill.mode.astaroth.fallen_world.creation";
                    default -> "trnightmare.skill.mode.astaroth.fallen_world.nightmares";
                };
                yield Component.translatable(s);
            }
            // Indices outside 0 to 3 get an empty name rather than an exception.
            default -> Component.empty();
        };
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Fallen Slumber opts out of release-on-interrupt; every other mode keeps the parent's
        // answer.
        if (mode == MODE_FALLEN_SLUMBER) return false;
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only Fallen Edge has a per-cast magicule cost. The Slumber sub-modes charge their own
        // per-second costs inside the hold handlers, and Fallen World charges nothing here.
        return mode == MODE_FALLEN_EDGE ? cfg().magiculeCostFallenCatastrophe : 0.0;
    }

    protected boolean isAffectedByAbility(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // True only when the entity has Shadow Step and the mode cannot activate within the race
        // limit.
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP))
                && !canActivateInRaceLimit(instance, mode);
    }

    // ────────────────────────── Damage ──────────────────────────

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Phantasmal runs on every hit while the skill is in any slot, whatever mode is selected.
        // Fallen Strike also runs only when the Edge sub-mode is 1 and the skill is slotted on
        // Fallen Edge. The damage value itself is never changed here.
        if (isInSlot(owner, instance)) {
            applyPhantasmal(instance, owner, target);
        }
        if (instance.getOrCreateTag().getInt(TAG_EDGE_SUB) == 1 && isInSlot(owner, instance, MODE_FALLEN_EDGE)) {
            applyFallenStrike(instance, owner, target);
        }
        return true;
    }

    // ────────────────────────── Input ──────────────────────────

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses from non-server-player entities are ignored entirely.
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == MODE_FALLEN_EDGE) {
            // Shift flips the Edge sub-mode between 0 and 1 and shows the new name instead of
            // casting.
            if (entity.isShiftKeyDown()) {
                tag.putInt(TAG_EDGE_SUB, tag.getInt(TAG_EDGE_SUB) == 0 ? 1 : 0);
                instance.markDirty();
                ModeSwapFeedbackHelper.show(player, getModeName(instance, MODE_FALLEN_EDGE));
                return;
            }
            // Fallen Strike works only on hit, so a plain press in sub 1 does nothing.
            if (tag.getInt(TAG_EDGE_SUB) == 1) return;
            castFallenCatastrophe(instance, entity);
        } else if (mode == MODE_FALLEN_SLUMBER && entity.isShiftKeyDown()) {
            tag.putInt(TAG_SLUMBER_SUB, tag.getInt(TAG_SLUMBER_SUB) == 0 ? 1 : 0);
            instance.markDirty();
            ModeSwapFeedbackHelper.show(player, getModeName(instance, MODE_FALLEN_SLUMBER));
        } else if (mode == MODE_FALLEN_WORLD) {
            if (entity.isShiftKeyDown()) {
                int sub = tag.getInt(TAG_WORLD_SUB);
                // (sub + 1) % 3 cycles Nightmares to Ruination to Creation and back; for example,
                // sub 2 becomes 0.
                tag.putInt(TAG_WORLD_SUB, (sub + 1) % 3);
                instance.markDirty();
                ModeSwapFeedbackHelper.show(player, getModeName(instance, MODE_FALLEN_WORLD));
                return;
            }
            // When the helper reports that it ended a running session, the press stops there and
            // nothing new is cast.
            if (FallenWorldSessionHelper.endSessionIfActive(player)) return;
            int sub = tag.getInt(TAG_WORLD_SUB);
            // Creation opens no session; it only writes a deadline that onTick uses for
            // regeneration and expiry. Pressing again before expiry overwrites the deadline,
            // extending it from the current time.
            if (sub == WORLD_CREATION) {
                tag.putLong(TAG_CREATION_UNTIL, entity.level().getGameTime() + cfg().fallenWorldDurationTicks);
                instance.markDirty();
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0f, 0.7f);
                player.displayClientMessage(Component.translatable("trnightmare.skill.astaroth.fallen_world.creation_start")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
                instance.addMasteryPoint(entity);
            } else {
                // Nightmares and Ruination go to the session helper with the configured radius,
                // duration and the sub index.
                FallenWorldSessionHelper.castFallenWorld(player, instance, cfg().fallenWorldRadius,
                        cfg().fallenWorldDurationTicks, sub);
                instance.addMasteryPoint(entity);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Fallen Slumber has hold behaviour; the return value is whatever the chosen
        // sub-handler returns.
        if (mode != MODE_FALLEN_SLUMBER) return false;
        int sub = instance.getOrCreateTag().getInt(TAG_SLUMBER_SUB);
        if (sub == 0) return holdFallenThanatos(instance, entity, heldTicks);
        return holdFallenSleep(instance, entity, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing in Fallen Sleep ends the sleep modifiers and starts the sleep cooldown;
        // releasing in Thanatos sets no cooldown here.
        if (mode == MODE_FALLEN_SLUMBER && instance.getOrCreateTag().getInt(TAG_SLUMBER_SUB) == 1) {
            endSleep(instance, entity);
            instance.setCoolDown(cfg().fallenSleepCooldown, mode);
        }
    }

    // ────────────────────────── Mode implementations ──────────────────────────

    private void castFallenCatastrophe(ManasSkillInstance instance, LivingEntity entity) {
        // Stops when the helper reports too little energy for this mode, before any target lookup,
        // mastery or cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_FALLEN_EDGE)) return;
        NightmareUltSkillConfig.Astaroth c = cfg();
        // Picks the entity under the crosshair within range; with no target, players see a red
        // notice and nothing else happens.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.fallenCatastropheRange, false);
        if (target == null) {
            if (entity instanceof Player p)
                p.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                        .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Counts three defences: a toggled spiritual resistance or nullification, max EP above 30%
        // of the caster's, and holding an ultimate.
        boolean spiritualGuard = SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                || SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        // Example: if the caster has 100000 max EP, a target with more than 30000 counts as
        // higher.
        boolean higherEP = EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(entity) * 0.3;
        boolean hasUltimate = BelphegorHelper.targetHasUltimate(target);
        int met = (spiritualGuard ? 1 : 0) + (higherEP ? 1 : 0) + (hasUltimate ? 1 : 0);

        DamageSource ds = createSource(instance, entity, TensuraDamageTypes.DROWSY_DEATH, MODE_FALLEN_SLUMBER);
        // With fewer than two defences the target takes a Float.MAX_VALUE spiritual hit. With
        // exactly two it gets Drowsiness amplifier 4; with all three, amplifier 3, so the most
        // defended target gets the weaker effect.
        if (met < 2) {
            TensuraDamageHelper.directSpiritualHurt(target, entity, ds, Float.MAX_VALUE);
        } else {
            MobEffectInstance drowsiness = new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.fallenCatastropheDrowsinessDuration, met == 2 ? 4 : 3, false, false, true);
            TensuraMobEffect.addEffect(target, drowsiness, entity, this, MODE_FALLEN_EDGE);
        }

        // Mastery, cooldown, sound and smoke happen whichever outcome was chosen.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.fallenCatastropheCooldown, MODE_FALLEN_EDGE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 1.0);
    }

    private void applyPhantasmal(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        // Skips dead targets, so a killing blow triggers no further Phantasmal effects.
        if (!target.isAlive()) return;
        NightmareUltSkillConfig.Astaroth c = cfg();
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        // Damage is a share of the target's current spiritual health, not its max; for example,
        // 200 SHP at 0.1 deals 20.
        double percent = instance.isMastered(owner) ? c.phantasmalPercentMastered : c.phantasmalPercent;
        DamageSource ds = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, MODE_PHANTASMAL);
        TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (targetEx.getSpiritualHealth() * percent));

        double chance = instance.isMastered(owner) ? c.phantasmalDrowsinessChanceMastered : c.phantasmalDrowsinessChance;
        // One roll per hit. A new Drowsiness starts at level 1 (amplifier 0). An existing one goes
        // up one level, capped at level 8: amplifier 2 (level 3) gives newLevel 4, so amplifier 3,
        // and amplifier 7 stays at 7.
        if (owner.getRandom().nextDouble() < chance) {
            MobEffectInstance existing = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
            int newLevel = existing == null ? 1 : Math.min(8, existing.getAmplifier() + 2);
            MobEffectInstance drowsiness = new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.phantasmalDrowsinessDuration, newLevel - 1, false, false, true);
            TensuraMobEffect.addEffect(target, drowsiness, owner, this, MODE_PHANTASMAL);
        }

        // Reads Drowsiness again after the roll, so an effect that just landed counts, and adds 50
        // damage per level; for example, level 4 adds 200.
        MobEffectInstance drows = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        if (drows != null) {
            int level = drows.getAmplifier() + 1;
            TensuraDamageHelper.directSpiritualHurt(target, owner, ds, 50.0f * level);
        }
    }

    private void applyFallenStrike(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (!target.isAlive()) return;
        NightmareUltSkillConfig.Astaroth c = cfg();
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        // First hit takes a share of current spiritual health, as Phantasmal does, but with the
        // Fallen Strike percentages.
        double percent = instance.isMastered(owner) ? c.fallenStrikePercentMastered : c.fallenStrikePercent;
        DamageSource ds = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, 4);
        TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (targetEx.getSpiritualHealth() * percent));

        // Execute check after the first hit: a target without an ultimate at or below 30% of max
        // SHP takes 1000 times its max. For example, with a max of 500, current SHP of 150 or less
        // triggers a 500000 hit.
        double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (!BelphegorHelper.targetHasUltimate(target)
                && targetEx.getSpiritualHealth() <= maxSHP * 0.3) {
            TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (maxSHP * 1000.0));
        }
    }

    private boolean holdFallenThanatos(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Charges the Thanatos cost once per 20 ticks; running out returns false before any target
        // is touched.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double cost = cfg().magiculeCostThanatosPerTick;
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) return false;
        }
        // Awards a mastery point every masteryHoldTick held ticks from the base config.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        NightmareUltSkillConfig.Astaroth c = cfg();
        Level level = entity.level();
        int baseDuration = c.fallenThanatosDrowsinessDuration;
        // Scans living entities in the caster's bounding box grown by the radius, and skips the
        // caster, allies and players the helper reports as invulnerable.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(c.fallenThanatosRadius),
                LivingEntity::isAlive)) {
            if (target == entity || target.isAlliedTo(entity)) continue;
            if (SlothDrowsinessHelper.isInvulnerablePlayer(target)) continue;
            // Particles once per second, including tick 0.
            if (heldTicks % 20 == 0) SlothDrowsinessHelper.tickDeepHypnoParticles(level, entity, target, heldTicks);
            int amp = SlothDrowsinessHelper.applyDeepHypnoDrowsiness(entity, this, MODE_FALLEN_SLUMBER, target, heldTicks, baseDuration, THANATOS_INCREASE_TICK);
            // When the helper returns an amplifier of 9 or more, that target takes a
            // Float.MAX_VALUE spiritual hit.
            if (amp >= 9) {
                DamageSource ds = createSource(instance, entity, TensuraDamageTypes.DROWSY_DEATH, MODE_FALLEN_SLUMBER);
                TensuraDamageHelper.directSpiritualHurt(target, entity, ds, Float.MAX_VALUE);
            }
        }
        return true;
    }

    private boolean holdFallenSleep(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Once per second charges the sleep cost; running out ends the sleep modifiers at once and
        // returns false.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double cost = cfg().magiculeCostFallenSleepPerTick;
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
                endSleep(instance, entity);
                return false;
            }
        }
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        NightmareUltSkillConfig.Astaroth c = cfg();
        SlothDrowsinessHelper.applyHeldRest(entity);

        // The configured multiplier is clamped to at least 1, then reduced by 1 for
        // ADD_MULTIPLIED_TOTAL. A setting of 3.0 becomes +2.0, which triples regeneration; any
        // setting at or below 1 gives +0.
        double multiplier = Math.max(1.0, c.fallenSleepRegenMultiplier) - 1.0;
        // applyMultiplier returns early when the id is already present, so every held tick keeps
        // exactly one modifier per attribute.
        applyMultiplier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, SLEEP_MAGICULE_REGEN, multiplier);
        applyMultiplier(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, SLEEP_AURA_REGEN, multiplier);

        CompoundTag tag = instance.getOrCreateTag();
        // Rolling deadline 10 ticks ahead; if holding stops without onRelease, onTick ends the
        // sleep once it passes.
        tag.putLong(TAG_SLEEP_UNTIL, entity.level().getGameTime() + 10L);

        // Healing, storage, ally sharing and effects run only on whole seconds; the lines above
        // run every tick.
        if (heldTicks % 20 != 0) return true;
        double healHP = c.fallenSleepHealHP;
        double healSHP = c.fallenSleepHealSHP;
        if (instance.isMastered(entity)) {
            // The mastery bonus scales both heals; for example, 4 HP with a bonus of 0.5 becomes
            // 6.
            healHP *= 1.0 + c.fallenSleepHealMasteryBonus;
            healSHP *= 1.0 + c.fallenSleepHealMasteryBonus;
        }
        entity.heal((float) healHP);
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        // Spiritual health is capped at the MAX_SPIRITUAL_HEALTH attribute value.
        ex.setSpiritualHealth(Math.min(ex.getSpiritualHealth() + healSHP,
                entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));

        // The per-second stored amount is added to tempMP only while the owner's magicules are
        // already full.
        if (ex.getMagicule() >= EnergyHelper.getMaxMagicule(entity)) {
            double storedPerSecond = instance.isMastered(entity)
                    ? c.fallenSleepStoredMpPerSecondMastered
                    : c.fallenSleepStoredMpPerSecond;
            tag.putDouble("tempMP", tag.getDouble("tempMP") + storedPerSecond);
        }
        instance.markDirty();
        ex.markDirty();
        double stored = tag.getDouble("tempMP");
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.translatable(
                    "trnightmare.skill.astaroth.fallen_slumber.stored_magicules",
                    SkillUtils.ROUND_DOUBLE.format(stored)).withStyle(ChatFormatting.GOLD), true);
        }
        // Once the stored total reaches the threshold, every ally in the radius except the caster
        // gains a fixed amount each second; the stored total is not reduced by this.
        if (stored >= c.fallenSleepAllyStoredMpThreshold) {
            for (LivingEntity ally : entity.level().getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(c.fallenSleepAllyRadius),
                    l -> l.isAlliedTo(entity) && l != entity)) {
                EnergyHelper.gainMagicule(ally, c.fallenSleepAllyMpPerSecond, EnergyHelper.GainType.NORMAL);
            }
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.5f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.CAMPFIRE_COSY_SMOKE, 1.0);
        return true;
    }

    /**
     * Static so onTick can call it too. It removes both regeneration modifiers every time, but
     * marks the instance dirty only when a deadline was actually removed.
     */
    private static void endSleep(ManasSkillInstance instance, LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, SLEEP_MAGICULE_REGEN);
        removeModifier(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, SLEEP_AURA_REGEN);
        if (instance.getOrCreateTag().contains(TAG_SLEEP_UNTIL)) {
            instance.getOrCreateTag().remove(TAG_SLEEP_UNTIL);
            instance.markDirty();
        }
    }

    // ────────────────────────── Helpers ──────────────────────────

    private static void applyMultiplier(LivingEntity entity,
                                        net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                        ResourceLocation id, double amount) {
        // Adds a transient modifier, which is not saved with the entity, only when the entity has
        // the attribute and no modifier with this id exists.
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null || inst.getModifier(id) != null) return;
        inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                id, amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static boolean hasModifier(LivingEntity entity,
                                       net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                       ResourceLocation id) {
        // False when the entity lacks the attribute, so callers need not check for null.
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = entity.getAttribute(attr);
        return inst != null && inst.getModifier(id) != null;
    }

    private static void removeModifier(LivingEntity entity,
                                       net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                       ResourceLocation id) {
        // Entities without the attribute are skipped; otherwise the modifier is removed by id.
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }
}
