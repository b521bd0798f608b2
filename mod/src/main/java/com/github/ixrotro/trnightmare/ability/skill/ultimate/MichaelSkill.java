/*
 * Implements the Michael ultimate skill. Each behaviour is chosen by mode index: a key press runs
 * Castle Guard, Regalia, Ultimate Dominion, Alternative and Ultimate Enchantment, while holding
 * the key runs the Armageddon angel-knight summon and the charged form of Regalia. Tuning values
 * come from cfg(), which returns a default config section when the registry has none. onTick keeps
 * a boolean in the skill instance's tag in step with the player's Michael ego stage, and getModes
 * reads that boolean to offer six modes instead of four. The held channels keep their progress
 * under two tag keys, which onHeld clears when a hold completes and onRelease always clears. The
 * grant and dominion modes finish by opening a server-side menu whose extra buffer carries the
 * target UUID, the mode and the candidate skill ids.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DominatorHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.feature.ego.personalities.MichaelEgo;
import com.github.ixrotro.trnightmare.menu.AlternativeGrantMenu;
import com.github.ixrotro.trnightmare.menu.FoodChainMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.AngelSummonChannelHelper;
import com.github.ixrotro.trnightmare.util.AngelSummonHelper;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;
import com.github.ixrotro.trnightmare.util.KingsAuthorityHelper;
import com.github.ixrotro.trnightmare.util.SkillHeldChannelHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Michael ultimate skill. Modes: Castle Guard, Armageddon (held angel knight summon),
 * Regalia (dominance of a non-sinful target), Ultimate Dominion (skill grant to a
 * subordinate after an EP check), and, once the Michael ego is far enough evolved,
 * Alternative and Ultimate Enchantment.
 */
public class MichaelSkill extends UltimateSkill {

    /**
     * Fixed id of this skill under the trnightmare namespace. resolveSkillId does not read it and
     * instead takes the id from the instance at hand.
     */
    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "michael");

    /**
     * Mode indices in the order nextMode steps through them. getModes exposes only 0 to 3 until
     * the ego-modes flag is set, so the two ego-gated modes have to stay at 4 and 5.
     */
    public static final int MODE_CASTLE_GUARD      = 0;
    public static final int MODE_ARMAGEDDON       = 1;
    public static final int MODE_REGALIA    = 2;
    public static final int MODE_ULTIMATE_DOMINION  = 3;
    public static final int MODE_ALTERNATIVE = 4;
    public static final int MODE_ULTIMATE_ENCHANTMENT = 5;

    /**
     * Default-constructed section that cfg() returns when the config registry gives null or has no
     * Michael entry. Callers therefore never handle a null config.
     */
    private static final NightmareUltSkillConfig.Michael FALLBACK = new NightmareUltSkillConfig.Michael();

    /**
     * Keys inside the skill instance tag. The first two hold progress for the Armageddon and
     * Regalia hold channels, and the third caches whether the two ego modes are unlocked.
     */
    private static final String TAG_ARMA_HELD   = "michaelArmaHeld";
    private static final String TAG_REGALIA_HELD = "michaelRegaliaHeld";
    private static final String TAG_MichaelEgoModes = "michael_ego_modes";
    /**
     * Confirmed Michael ego stages that gate features. Stage 3 unlocks the extra modes, stage 4
     * allows Regalia on key press, and stage 5 allows it only together with admiration of at least
     * 250.
     */
    private static final int ALTERNATIVE_MODE_UNLOCK_STAGE = 3;
    private static final int REGALIA_STAGE_THRESHOLD = 4;
    private static final int MANAS_STAGE_THRESHOLD = 5;
    private static final int REGALIA_MANAS_ADMIRATION_THRESHOLD = 250;

    /**
     * Tensura sin skill ids. A target holding any one of them cannot be dominated through Regalia,
     * whether Regalia is pressed or held.
     */
    private static final Set<ResourceLocation> SIN_SKILL_IDS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "pride"),
            ResourceLocation.fromNamespaceAndPath("tensura", "wrath"),
            ResourceLocation.fromNamespaceAndPath("tensura", "gluttony"),
            ResourceLocation.fromNamespaceAndPath("tensura", "sloth"),
            ResourceLocation.fromNamespaceAndPath("tensura", "lust"),
            ResourceLocation.fromNamespaceAndPath("tensura", "greed"),
            ResourceLocation.fromNamespaceAndPath("tensura", "envy")
    );

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/michael.png");

    public MichaelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Reads the config from the registry on every call instead of caching it. A missing root or a
     * missing Michael section both fall back to FALLBACK.
     */
    private static NightmareUltSkillConfig.Michael cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root == null || root.Michael == null) ? FALLBACK : root.Michael;
    }

    /**
     * True when the player's Michael ego has a confirmed stage of 3 or higher. A non-player, or a
     * player without that ego, produces an empty Optional and so returns false.
     */
    private static boolean hasMichaelEgoUnlock(LivingEntity entity, ManasSkillInstance instance) {
        return getMichaelEgoInstance(entity, instance)
                .map(ego -> EgoEvolutionHelper.getConfirmedStage(ego) >= ALTERNATIVE_MODE_UNLOCK_STAGE)
                .orElse(false);
    }

    /**
     * Returns the first ego whose personality is MichaelEgo among the player's egos. Non-player
     * entities always get an empty Optional, so every stage check built on this returns false for
     * them.
     */
    private static Optional<EgoInstance> getMichaelEgoInstance(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            return EgoAPI.getFrom(player).getEgos().stream()
                    .filter(egoInstance -> egoInstance.getEgo() instanceof MichaelEgo)
                    .findFirst();
        }
        return Optional.empty();
    }

    /**
     * Stage 4 or higher on the confirmed ego stage. This is one of the two routes into Regalia by
     * key press.
     */
    private static boolean hasStageFourOrHigherMichaelEgo(LivingEntity entity, ManasSkillInstance instance) {
        return getMichaelEgoInstance(entity, instance)
                .map(ego -> EgoEvolutionHelper.getConfirmedStage(ego) >= REGALIA_STAGE_THRESHOLD)
                .orElse(false);
    }

    /**
     * Both conditions must hold on the same ego. For example, stage 5 with admiration 249 fails,
     * and stage 5 with admiration 250 passes.
     */
    private static boolean hasQualifiedMichaelManas(LivingEntity entity, ManasSkillInstance instance) {
        return getMichaelEgoInstance(entity, instance)
                .map(ego -> EgoEvolutionHelper.getConfirmedStage(ego) >= MANAS_STAGE_THRESHOLD
                        && ego.getAdmiration() >= REGALIA_MANAS_ADMIRATION_THRESHOLD)
                .orElse(false);
    }

    /**
     * Gate for the key-press form of Regalia. When it fails, onPressed returns without any
     * message. The held form in onHeld does not call this gate.
     */
    private static boolean hasRegaliaInstantAuthority(LivingEntity entity, ManasSkillInstance instance) {
        return hasStageFourOrHigherMichaelEgo(entity, instance)
                || hasQualifiedMichaelManas(entity, instance);
    }

    /** True when the target holds any of the seven sin skills. */
    private static boolean targetHasSinSkill(LivingEntity target) {
        // Looks up each sin id in the skill registry on every call. An id the registry does not
        // know is skipped rather than counted as held.
        for (ResourceLocation sinId : SIN_SKILL_IDS) {
            ManasSkill sinSkill = SkillAPI.getSkillRegistry().get(sinId);
            if (sinSkill != null && SkillUtils.hasSkill(target, sinSkill)) return true;
        }
        return false;
    }

    /**
     * Produces the skill id written first into the menu buffer. It tries the instance's own id,
     * then the registry's id for its skill, then the skill's registry name. It returns null when
     * the instance is null or none of these exist, and both menu-opening modes abort on null.
     */
    private static ResourceLocation resolveSkillId(ManasSkillInstance instance) {
        if (instance == null) return null;
        ResourceLocation id = instance.getSkillId();
        if (id != null) return id;
        if (instance.getSkill() != null) {
            ResourceLocation registryId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
            if (registryId != null) return registryId;
            return instance.getSkill().getRegistryName();
        }
        return null;
    }

    /** Reads Michael Ego confirmed stage and toggles the ego-modes flag. */
    public static void syncMichaelEgoModes(ManasSkillInstance instance, LivingEntity entity) {
        // The tag is written and the instance marked dirty only when the flag actually changes.
        // Because this runs every tick, the instance is not dirtied every tick.
        boolean unlocked = hasMichaelEgoUnlock(entity, instance);
        if (instance.getOrCreateTag().getBoolean(TAG_MichaelEgoModes) != unlocked) {
            instance.getOrCreateTag().putBoolean(TAG_MichaelEgoModes, unlocked);
            instance.markDirty();
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The magicule cost of acquiring Michael comes straight from the config, with the fallback
        // applied.
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity)) return false;
        // On top of the parent's checks, learning is refused while the NIGHTMARE_ULTS gamerule is
        // off.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (instance.getMastery() < 0) return true;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Evolution into Michael checks these in order: AUTOMATIC_EVOLUTION is on, the skill is
        // not yet learned, NIGHTMARE_ULTS is on, ultimate evolution is enabled in the config, and
        // Dominator is mastered. Any failure returns false before the evolution helper is reached.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Already learned? Bail.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // Gate from dominator.
        if (SkillUtils.isSkillMastered(entity, UniqueSkills.DOMINATOR.get())) {
            // The helper receives the Michael registry entry, the Dominator-to-Michael condition
            // set, the evolution message and a predecessor condition built from Michael's id. Its
            // boolean result becomes this method's result unchanged.
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.MICHAEL.get(), EvolutionConditions.DOMINATOR_TO_MICHAEL,
                    Component.translatable("trnightmare.evolution.michael"),
                    EvolutionConditions.ultimatePredecessor(UltimateSkills.MICHAEL.getId()));
        }
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking runs for any non-negative mastery, so Castle Guard upkeep and the ego-mode sync
        // both depend on this.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Castle Guard upkeep is handed the Castle Guard mode index. The sync that follows is the
        // only place in this class that sets the flag getModes reads.
        CastleGuardHelper.tickInSlot(instance, entity, MODE_CASTLE_GUARD);
        syncMichaelEgoModes(instance, entity);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource damageSource, float amount) {
        // Returns false only when the Castle Guard helper reports the hit as cancelled god-mode
        // damage. Every other hit returns true.
        if (CastleGuardHelper.cancelGodModeDamage(entity, damageSource)) return false;
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Every mode acts only on the server, and a client-side press returns at once.
        if (entity.level().isClientSide()) return;

        // Emotional Animosity burnout check, done before any side effects.
        if (EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return;

        // Castle Guard requires the skill to sit in the Castle Guard slot. It also requires a
        // minimum subordinate count taken from the instance. With too few subordinates the
        // required number is sent back in a red message and nothing is activated.
        if (mode == MODE_CASTLE_GUARD) {
            if (!isInSlot(entity, instance, MODE_CASTLE_GUARD)) return;
            int requiredSubs = CastleGuardHelper.requiredSubordinates(instance);
            if (!DominatorHelper.hasMinimumSubordinates(entity, requiredSubs)) {
                entity.sendSystemMessage(Component.translatable(
                                "trnightmare.skill.dominator.castle_guard.need_subs",
                                requiredSubs)
                        .withStyle(ChatFormatting.RED));
                return;
            }
            CastleGuardHelper.activate(entity, instance, MODE_CASTLE_GUARD);
            return;
        }

        // Alternative uses the Ultimate Dominion range to pick a target. Sneaking revokes a
        // granted variant from the target instead of opening the grant menu, and both outcomes of
        // that revoke end the press.
        if (mode == MODE_ALTERNATIVE) {
            if (!(entity instanceof ServerPlayer player)) return;
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                    entity, cfg().ultimateDominionTargetRange, false);
            if (target == null) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_target")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (player.isShiftKeyDown()) {
                if (!MichaelGrantHelper.revokeAlternativeVariant(player, target, instance)) return;
                return;
            }

            // An empty list means the target has nothing left to be granted, which is reported as
            // exhausted rather than as a missing target.
            java.util.List<ResourceLocation> ids = MichaelGrantHelper.listGrantableSkills(player, target, mode);
            if (ids.isEmpty()) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.alternative_exhausted")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // The server-side menu receives the ids directly. The buffer repeats target UUID, mode
            // and ids in that order so the client can build the same menu, and its write order
            // must match the order in which the client reads it.
            MenuRegistry.openExtendedMenu(player,
                    new net.minecraft.world.SimpleMenuProvider(
                            (wid, inv, p) -> new AlternativeGrantMenu(wid, target.getUUID(), mode, ids),
                            Component.translatable("trnightmare.skill.michael.alternative_menu")),
                    buf -> {
                        buf.writeUUID(target.getUUID());
                        buf.writeInt(mode);
                        buf.writeCollection(ids, (b, id) -> b.writeResourceLocation(id));
                    });
            return;
        }

        // Ultimate Enchantment accepts only a target that is already a subordinate. Unlike
        // Ultimate Dominion, it never tries to dominate the target first.
        if (mode == MODE_ULTIMATE_ENCHANTMENT) {
            if (!(entity instanceof ServerPlayer player)) return;
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                    entity, cfg().ultimateDominionTargetRange, false);
            if (target == null) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_target")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (!OwnershipCompatHelper.isSubordinate(entity, target)) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.not_subordinate")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            java.util.List<ResourceLocation> ids = MichaelGrantHelper.listUltimateEnchantmentSkills(player, target);
            if (ids.isEmpty()) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_skill_available")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // The skill id goes first in the buffer, followed by mode, a false flag, target UUID
            // and ids. These are the values also passed to the FoodChainMenu constructor. A null
            // id ends the press without any message.
            ResourceLocation skillId = resolveSkillId(instance);
            if (skillId == null) return;
            MenuRegistry.openExtendedMenu(player,
                    new net.minecraft.world.SimpleMenuProvider(
                            (wid, inv, p) -> new FoodChainMenu(wid, this, mode, false, target.getUUID(), ids),
                            Component.translatable("trnightmare.skill.michael.temp_ult_menu")),
                    buf -> {
                        buf.writeResourceLocation(skillId);
                        buf.writeInt(mode);
                        buf.writeBoolean(false);
                        buf.writeUUID(target.getUUID());
                        buf.writeCollection(ids, (b, id) -> b.writeResourceLocation(id));
                    });
            return;
        }

        // Pressed Regalia needs a Player and the ego authority. The sin check runs before any
        // domination attempt. If tryDominate fails, nothing is spent and no message is sent.
        if (mode == MODE_REGALIA) {
            if (!(entity instanceof Player player)) return;
            if (!hasRegaliaInstantAuthority(entity, instance)) return;
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                    entity, cfg().regaliaTargetRange, false);
            if (target == null) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_target")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (targetHasSinSkill(target)) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.regalia.sin_blocked")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (KingsAuthorityHelper.tryDominate(
                    player, target, cfg().regaliaDominanceStrength, cfg().regaliaDominationTicks, true)) {
                // Only a successful domination awards mastery and sets the Regalia cooldown. The
                // held-channel progress is cleared so that a later hold starts from zero.
                instance.addMasteryPoint(entity);
                instance.setCoolDown(cfg().regaliaCooldownSeconds, MODE_REGALIA);
                SkillHeldChannelHelper.reset(instance, TAG_REGALIA_HELD);
                instance.markDirty();
                entity.level().playSound(null, entity.blockPosition(),
                        SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return;
        }

        // Ultimate Dominion requires the user's EP to reach the target's EP times the multiplier.
        // For example, a target with 10000 EP and a multiplier of 1.5 needs at least 15000 EP. The
        // multiplier is included in the failure message.
        if (mode == MODE_ULTIMATE_DOMINION) {
            if (!(entity instanceof ServerPlayer player)) return;
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                    entity, cfg().ultimateDominionTargetRange, false);
            if (target == null) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_target")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            double mult = MichaelDominionHelper.requiredEpMultiplier(entity, target);
            double userEp = TensuraEPCapability.getEP(entity);
            double targetEp = TensuraEPCapability.getEP(target);
            if (userEp < targetEp * mult) {
                entity.sendSystemMessage(Component.translatable(
                                "trnightmare.skill.michael.dominion.low_ep", mult)
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // A target that is not yet a subordinate must pass the virtue check and then be
            // dominated at strength 1.0 for the Regalia duration. Subordination is checked again
            // afterwards, so a successful dominate call alone does not let the grant go ahead.
            if (!OwnershipCompatHelper.isSubordinate(player, target)) {
                if (!MichaelDominionHelper.canUseOnTarget(entity, target)) {
                    entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_virtue")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                if (!KingsAuthorityHelper.tryDominate(
                        player, target, 1.0, cfg().regaliaDominationTicks, false)) {
                    entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.not_subordinate")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                if (!OwnershipCompatHelper.isSubordinate(player, target)) {
                    entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.not_subordinate")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
            }
            // This point is reached only with a target that is a subordinate. An empty candidate
            // list ends the press with a message instead of opening an empty menu.
            java.util.List<ResourceLocation> ids = MichaelGrantHelper.listUltimateDominionSkills(player, target);
            if (ids.isEmpty()) {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_skill_available")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            ResourceLocation skillId = resolveSkillId(instance);
            if (skillId == null) return;
            MenuRegistry.openExtendedMenu(player,
                    new net.minecraft.world.SimpleMenuProvider(
                            (wid, inv, p) -> new FoodChainMenu(wid, this, mode, false, target.getUUID(), ids),
                            Component.translatable("trnightmare.skill.michael.dominion.title")),
                    buf -> {
                        buf.writeResourceLocation(skillId);
                        buf.writeInt(mode);
                        buf.writeBoolean(false);
                        buf.writeUUID(target.getUUID());
                        buf.writeCollection(ids, (b, id) -> b.writeResourceLocation(id));
                    });
            return;
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client returns true and does nothing else. All channel work happens on the server.
        if (entity.level().isClientSide()) return true;
        // When the skill is not in a slot, the server returns false before reading the active
        // mode.
        if (!isInSlot(entity, instance)) return false;

        // The branch is chosen by the mode the compat helper reports as active. The mode argument
        // is only passed on to the summon circle.
        int active = SkillInstanceCompat.getActiveMode(entity, instance);

        if (active == MODE_ARMAGEDDON) {
            // The angel channel begins only on the first held tick. After that it is ticked, and
            // the summon circle is cast, on every tick including the first.
            if (heldTicks == 0) {
                AngelSummonChannelHelper.begin(entity);
            }
            AngelSummonChannelHelper.tick(entity);
            AngelSummonHelper.castSummonCircle(instance, entity, heldTicks, mode);

            // Hold length, summon count and summon HP each switch to their mastered config values
            // once the instance is mastered.
            int required = instance.isMastered(entity)
                    ? cfg().armageddonHoldTicksMastered
                    : cfg().armageddonHoldTicks;

            if (entity instanceof Player player) {
                SkillHeldChannelHelper.tickChannel(player, instance, heldTicks, required, TAG_ARMA_HELD);
            }

            // Once the hold reaches the required length, knights are summoned, the cooldown is set
            // and progress is cleared. The method then returns false, whereas every earlier tick
            // of the charge returns true.
            if (heldTicks >= required) {
                int count = instance.isMastered(entity)
                        ? cfg().armageddonSummonCountMastered
                        : cfg().armageddonSummonCount;
                float hp = instance.isMastered(entity)
                        ? (float) cfg().armageddonSummonHpMastered
                        : (float) cfg().armageddonSummonHp;
                AngelSummonHelper.summonAngelKnights(entity, instance, count, hp, true);
                instance.setCoolDown(cfg().armageddonCooldownSeconds, MODE_ARMAGEDDON);
                SkillHeldChannelHelper.reset(instance, TAG_ARMA_HELD);
                instance.markDirty();
                return false;
            }
            return true;
        }

        // Held Regalia, unlike the pressed form, does not check ego authority. The sin check runs
        // only when the hold completes.
        if (active == MODE_REGALIA) {
            int required = instance.isMastered(entity)
                    ? cfg().regaliaHoldTicksMastered
                    : cfg().regaliaHoldTicks;

            // Re-acquire target each tick so the timer only advances while aiming at someone.
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                    entity, cfg().regaliaTargetRange, false);
            // With no target in range, the method returns true before the channel is ticked or
            // completion is checked.
            if (target == null) return true;

            if (entity instanceof Player player) {
                SkillHeldChannelHelper.tickChannel(player, instance, heldTicks, required, TAG_REGALIA_HELD);
            }

            // Completion requires a Player. A sin holder ends the hold with a message. A failed
            // domination also returns false, but without mastery, cooldown or a progress reset.
            if (heldTicks >= required && entity instanceof Player player) {
                if (targetHasSinSkill(target)) {
                    entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.regalia.sin_blocked")
                            .withStyle(ChatFormatting.RED));
                    return false;
                }
                if (KingsAuthorityHelper.tryDominate(
                        player, target, cfg().regaliaDominanceStrength, cfg().regaliaDominationTicks, true)) {
                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(cfg().regaliaCooldownSeconds, MODE_REGALIA);
                    SkillHeldChannelHelper.reset(instance, TAG_REGALIA_HELD);
                    instance.markDirty();
                    entity.level().playSound(null, entity.blockPosition(),
                            SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                return false;
            }
        }
        // Any other active mode, including Castle Guard and the press-only modes, returns true
        // here.
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing always ends the angel channel and clears both progress tags, whichever mode
        // was held, so an interrupted hold leaves no stored progress.
        AngelSummonChannelHelper.end(entity);
        SkillHeldChannelHelper.reset(instance, TAG_ARMA_HELD);
        SkillHeldChannelHelper.reset(instance, TAG_REGALIA_HELD);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Six modes when the cached ego flag is set, otherwise four. With four, Alternative and
        // Ultimate Enchantment cannot be reached by cycling.
        return instance.getOrCreateTag().getBoolean(TAG_MichaelEgoModes) ? 6 : 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Indices outside 0 to 5 fall through to the parent's mode id.
        return switch (mode) {
            case MODE_CASTLE_GUARD     -> "michael.castle_guard";
            case MODE_ARMAGEDDON       -> "michael.armageddon";
            case MODE_REGALIA   -> "michael.regalia";
            case MODE_ULTIMATE_DOMINION -> "michael.ultimate_dominion";
            case MODE_ALTERNATIVE -> "michael.alternative";
            case MODE_ULTIMATE_ENCHANTMENT -> "michael.ultimate_enchantment";
            default                    -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends of the current mode count. For example, with four modes, forward from
        // 3 gives 0 and reverse from 0 gives 3. With six modes, forward from 5 gives 0.
        int max = getModes(instance) - 1;
        if (reverse) return mode == 0 ? max : mode - 1;
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CASTLE_GUARD -> Component.translatable("trnightmare.skill.mode.michael.castle_guard");
            case MODE_ARMAGEDDON -> Component.translatable("trnightmare.skill.mode.michael.armageddon");
            case MODE_REGALIA -> Component.translatable("trnightmare.skill.mode.michael.regalia");
            case MODE_ULTIMATE_DOMINION -> Component.translatable("trnightmare.skill.mode.michael.ultimate_dominion");
            case MODE_ALTERNATIVE -> Component.translatable("trnightmare.skill.mode.michael.alternative");
            case MODE_ULTIMATE_ENCHANTMENT -> Component.translatable("trnightmare.skill.mode.michael.ultimate_enchantment");
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the Michael config section as this skill's default config, using the same
        // fallback as cfg().
        return cfg();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Takes the parent's magicule cost for the mode and passes it through the ego cost helper,
        // whose result is the cost returned.
        return EgoSkillCostHelper.applyEgoUltimateCost(
                entity, this, super.getMagiculeCost(entity, instance, mode));
    }
}
