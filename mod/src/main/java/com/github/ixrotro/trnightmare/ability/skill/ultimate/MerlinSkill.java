/*
 * Implements an ultimate ability with six key-selected modes: a spellbook that opens a menu or
 * passes key input to a chosen spell, a cleanse of effects and modifiers, copying magic from a
 * targeted projectile or barrier, a time-stop field that follows the caster, a toggle that seals a
 * cube or a beneficial effect, and a weave that fires two spells together. onPressed, onHeld and
 * onRelease dispatch by mode to private helpers, and tickEveryTick checks any active seal against
 * the world. State lives in the skill instance's CompoundTag (seal data, last boon, copy-ready
 * tick, selected spell) and in the entity's persistent data, where spellbook presses open a short
 * window that isSpellbookCostReductionContext reads. While toggled, incoming effects and damage
 * feed a magic-copy path, and while slotted the owner's own magic damage is scaled. Tuning values
 * come from cfg(), which falls back to a default object.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.magic.merlin.AbstractMerlinMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MerlinCast;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MerlinMagicHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.InfinitySkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSmithingCompat;
import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.menu.SpellBookMenu;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.magic.MerlinMagics;
import com.github.ixrotro.trnightmare.util.RestrictedMagic;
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
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierPart;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Merlin ultimate skill.
 */
public class MerlinSkill extends UltimateSkill implements EveryTickSkill{
    /**
     * Registry id used by getAldanInstance to find this skill on an entity, so the static helpers
     * work without holding a reference to the skill object.
     */
    public static final ResourceLocation MERLIN_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "merlin");
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/aldan.png");

    /**
     * Mode indices used by onPressed, onHeld, onRelease and getModeId; they must stay contiguous
     * from 0 so nextMode can cycle through them with MODE_COUNT.
     */
    private static final int MODE_SPELLBOOK = 0;
    private static final int MODE_ABSOLUTE_CANCEL = 1;
    private static final int MODE_ANALYZE = 2;
    private static final int MODE_CHRONO_COFFIN = 3;
    private static final int MODE_INFINITY_SEAL = 4;
    private static final int MODE_SPELL_WEAVE  = 5;
    /**
     * Number of modes; nextMode wraps at MODE_COUNT - 1, so it has to be raised together with any
     * new mode constant.
     */
    private static final int MODE_COUNT = 6;

    /**
     * Keys in the instance tag: the last recorded boon, the seal kind (empty string means no
     * seal), the sealed effect id and its captured duration.
     */
    private static final String TAG_LAST_BOON = "MerlinLastBoon";
    private static final String TAG_SEAL_KIND = "MerlinSealKind";
    private static final String TAG_SEAL_EFFECT = "MerlinSealEffect";
    private static final String TAG_SEAL_DURATION = "MerlinSealDuration";
    /**
     * Values stored under TAG_SEAL_KIND; sealTick and releaseSeal compare against SEAL_CUBE and
     * treat any other non-empty value as an effect seal.
     */
    private static final String SEAL_CUBE = "cube";
    private static final String SEAL_EFFECT = "effect";
    /**
     * Game-time tick before which tryCopyIncomingMagic will not copy again; an absent key reads as
     * 0, so the first copy is never blocked.
     */
    private static final String TAG_COPY_READY_TICK = "AldanCopyReadyTick";
    private static final String TAG_AMPLIFIED = "Amplified";
    /**
     * Keys in the entity's persistent data (not the skill tag) holding the tick until which a
     * spellbook cast counts for cost reduction, and the spell it applies to.
     */
    private static final String ENTITY_TAG_SPELLBOOK_UNTIL = "trnightmare_aldan_spellbook_until";
    private static final String ENTITY_TAG_SPELLBOOK_SKILL = "trnightmare_aldan_spellbook_skill";
    /**
     * Default config used whenever the registry has no NightmareUltSkillConfig or its Merlin
     * section is null, so cfg() never returns null.
     */
    private static final NightmareUltSkillConfig.Merlin FALLBACK_CONFIG =
            new NightmareUltSkillConfig.Merlin();

    /**
     * Read on every call rather than cached, so config reloads take effect immediately.
     */
    private static NightmareUltSkillConfig.Merlin cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Merlin != null ? root.Merlin : FALLBACK_CONFIG;
    }

    /**
     * Hands the base class the same Merlin config section, or its fallback, that the rest of this
     * class reads.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {return cfg();}

    public MerlinSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {return SKILL_ICON;}
    @Override
    public double getDefaultAcquiringMagiculeCost() {return  cfg().mpAcquirement;}
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {return true;}
    @Override
    public int getModes(ManasSkillInstance instance) {return MODE_COUNT;}

    /**
     * Steps forward normally and backward while sneaking, wrapping at both ends; with six modes,
     * sneaking on mode 0 gives 5 and stepping forward from 5 gives 0.
     */
    @Override
    public int nextMode(LivingEntity living, ManasSkillInstance instance, int mode, boolean sneaking) {
        int last = MODE_COUNT - 1;
        return sneaking ? (mode <= 0 ? last : mode - 1) : (mode >= last ? 0 : mode + 1);
    }

    /**
     * Translation suffixes for each mode; indices outside the six known modes fall through to the
     * base class.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SPELLBOOK -> "merlin.spellbook";
            case MODE_ABSOLUTE_CANCEL -> "merlin.cancel";
            case MODE_ANALYZE -> "merlin.analyze";
            case MODE_CHRONO_COFFIN -> "merlin.chrono";
            case MODE_INFINITY_SEAL -> "merlin.seal";
            case MODE_SPELL_WEAVE -> "merlin.weave";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Checks run in order and the first failure ends the test; a negative mastery returns true
     * right after the gamerule and config checks, skipping the skill, mastered-spell and
     * copied-spell requirements below.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        if(!super.canLearnSkill(instance, living)) {return false;}
        if(!living.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {return false;}
        if(!cfg().enableUltimateEvolution) {return false;}
        if(instance.getMastery() < 0) {return true;}
        // Infinity must be held fully, while Sage and Forbidden Knowledge only need to be present.
        if (!SkillUtils.hasSkillFully(living, UniqueSkills.INFINITY.get())) {return false;}
        if (!SkillUtils.hasSkill(living, ExtraSkills.SAGE.get())) {return false;}
        if (!SkillUtils.hasSkill(living,
                com.github.ixrotro.trnightmare.registry.ExtraSkills.FORBIDDEN_KNOWLEDGE.get())) {return false;}
        if (!hasMasteredMagicCount(living, cfg().masteredSpellsRequired)) {return false;}
        return hasInfinityCopiedSpellCount(living,cfg().infinityCopiedSpellsRequired);
    }
    /**
     * Automatic evolution path: refused when the gamerule or config disables it or the player
     * already owns this skill, otherwise the Infinity-to-Merlin condition list and the evolution
     * itself are handed to UltimateEvolutionHelper.
     */
    @Override
    public boolean checkAcquiringRequirement(Player player, double acquiredEP) {
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {return false;}
        if (!cfg().enableUltimateEvolution) {return false;}
        if (SkillAPI.getSkillsFrom(player).getSkill(this).isPresent()) {return false;}
        List<EvolutionCondition> conditions = EvolutionConditions.INFINITY_TO_MERLIN;
        if (conditions == null) {return false;}
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                player,
                UltimateSkills.MERLIN.get(),
                conditions,
                Component.translatable("trnightmare.evolution.infinity_aldan"),
                UniqueSkills.INFINITY.get());
    }

    /**
     * Rewards are granted only to server players learning the skill for real; temporary copies and
     * negative-mastery instances get just the base class handling.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onLearnSkill(instance, living);
        if (!(living instanceof ServerPlayer player)) {return;}
        if (instance.isTemporarySkill() || instance.getMastery() < 0) {return;}
        MerlinMagicHelper.grant(player);
        //grant every aspectual magic not excluded from bulk grants, free of magicule cost
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            // Each granted magic carries a NoMagiculeCost flag in its tag and takes this
            // instance's remove time, so it expires whenever Merlin does.
            if (skill instanceof AspectualMagic && !RestrictedMagic.excludedFromBulkGrants(skill)) {
                TensuraSkillInstance granted = new TensuraSkillInstance(skill);
                granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                SkillHelper.learnSkill(player, granted, instance.getRemoveTime());
            }
        }
        //unlock every recipe and every smithing schematic
        Collection<RecipeHolder<?>> recipes = player.server.getRecipeManager().getRecipes();
        player.awardRecipes(recipes);
        TensuraSmithingCompat.unlockAllSchematics(player);
        player.sendSystemMessage(Component.translatable("trnightmare.aldan.all_of_creation")
                .withStyle(ChatFormatting.AQUA));
    }

    //records the last beneficial effect gained, blocks magic-blocking effects while slotted, and
    //copies the source magic of incoming effects while toggled
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity living,
                                 Entity applier, Changeable<MobEffectInstance> effect) {
        // Called for each effect about to be applied; the boolean result decides whether the
        // effect goes through.
        MobEffectInstance candidate = effect.get();
        // Records only on the server, and only beneficial effects with a finite duration, so
        // pickBoon later has a sealable candidate; this runs before the slot and toggle checks and
        // therefore applies in every state.
        if (candidate != null && !living.level().isClientSide
                && candidate.getEffect().value().isBeneficial() && !candidate.isInfiniteDuration()) {
            candidate.getEffect().unwrapKey().ifPresent(key -> instance.getOrCreateTag()
                    .putString("MerlinLastBoon", key.location().toString()));
        }
        // The three magic-blocking effects are refused by returning false, but only while the
        // skill is slotted.
        if (candidate != null && isInSlot(living, instance)) {
            Holder<MobEffect> attempted = candidate.getEffect();
            if (attempted.is(TensuraMobEffects.MAGIC_INTERFERENCE.getId())
                    || attempted.is(TensuraMobEffects.ANTI_SKILL.getId())
                    || attempted.is(TensuraMobEffects.SPATIAL_BLOCKADE.getId())) {
                return false;
            }
        }
        // Copying requires the skill to be toggled; untoggled, the effect is accepted without
        // further work.
        if (!instance.isToggled()) {return true;}
        // Only Tensura effect instances carry a source ability; no source instance is passed on,
        // so a copy made this way is learned without a remove time.
        if (candidate instanceof TensuraMobEffectInstance tensuraEffect) {
            AbilitySlot source = tensuraEffect.tensura$getSourceAbility();
            if (source != null && source.getSkill() != null) {
                tryCopyIncomingMagic(instance, living, source.getSkill(), null);
            }
        }
        return true;
    }

    /**
     * Never cancels or changes the damage; while toggled it only tries to copy the ability behind
     * a Tensura damage source.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity living,
                                  DamageSource source, float amount) {
        if (!instance.isToggled()) {return true;}
        if (source instanceof TensuraDamageSource tensuraSource) {
            ManasSkillInstance sourceInstance = tensuraSource.tensura$getAbilityInstance();
            if (sourceInstance != null && sourceInstance.getSkill() != null) {
                tryCopyIncomingMagic(instance, living, sourceInstance.getSkill(), sourceInstance);
            }
        }
        return true;
    }

    //learns copiable incoming magic that is not known yet, limited by the copy cooldown
    private void tryCopyIncomingMagic(ManasSkillInstance aldan, LivingEntity owner,
                                      ManasSkill damageSkill, @Nullable ManasSkillInstance damageInstance) {
        // Gates run in order: the magic must be copiable, the copy cooldown must have passed, and
        // the owner must not already know it, so a rejected attempt never starts the cooldown.
        if (!InfinitySkill.isCopiableMagic(damageSkill, damageInstance)) {return;}
        long now = owner.level().getGameTime();
        CompoundTag tag = aldan.getOrCreateTag();
        if (now < tag.getLong(TAG_COPY_READY_TICK)) {return;}
        if (SkillAPI.getSkillsFrom(owner).getSkill(damageSkill).isPresent()) {return;}
        // With a source instance the copy keeps its remove time; from the effect path, where none
        // exists, it is learned plainly.
        boolean learned = damageInstance == null
                ? SkillHelper.learnSkill(owner, damageSkill)
                : SkillHelper.learnSkill(owner, damageSkill, damageInstance.getRemoveTime());
        if (!learned) {return;}
        // Cooldown is set only after a successful learn; for example, a copy at game time 1000
        // with copyCooldownTicks 200 blocks further copies until tick 1200.
        tag.putLong(TAG_COPY_READY_TICK, now + cfg().copyCooldownTicks);
        // The tag was changed in place, so the instance is marked dirty to have the new ready tick
        // saved and synced.
        aldan.markDirty();
        aldan.addMasteryPoint(owner);
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.aldan.copy.learned", damageSkill.getName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * Analyze has no press action; it works entirely through onHeld.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity living, int key, int mode) {
        switch (mode) {
            case MODE_SPELLBOOK -> spellbookPress(living, instance, mode);
            case MODE_ABSOLUTE_CANCEL -> castAbsoluteCancel(living, instance);
            case MODE_CHRONO_COFFIN -> castChronoCoffin(living, instance);
            case MODE_INFINITY_SEAL -> castInfinitySeal(living, instance);
            case MODE_SPELL_WEAVE -> castSpellWeave(living, instance);
            default -> {}
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity living, int heldTicks, int keyNumber, int mode) {
        if (mode == MODE_SPELLBOOK) {spellbookRelease(living, instance, heldTicks, keyNumber);}
    }

    /**
     * Only spellbook and analyze react to holding the key; other modes return false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        return switch (mode) {
            case MODE_SPELLBOOK -> spellbookHeld(living, instance, heldTicks);
            case MODE_ANALYZE -> analyzeHeld(living, instance, heldTicks);
            default -> false;
        };
    }

    //copies the magic of the targeted magic entity once the key has been held for the configured time
    private boolean analyzeHeld(LivingEntity caster, ManasSkillInstance instance, int heldTicks) {
        // Returns true on every tick so the hold continues; the read happens only when heldTicks
        // equals analyzeHoldTicks, so one hold gives at most one copy attempt.
        if (heldTicks < cfg().analyzeHoldTicks) {return true;}
        if (heldTicks != cfg().analyzeHoldTicks) {
            //only the exact hold tick triggers the read
            return true;
        }
        // Being on cooldown ends the attempt silently, without the failure sound.
        if (instance.onCoolDown(MODE_ANALYZE)) {return true;}
        ManasSkillInstance source = resolveAnalyzeSource(caster);
        //nothing is charged when there is nothing to copy
        boolean learned = false;
        if (source != null) {
            // Running out of magicules also returns without the failure sound, unlike a missing or
            // invalid target.
            if (cfg().analyzeMagiculeCost > 0
                    && EnergyHelper.isOutOfEnergy(caster, 0, cfg().analyzeMagiculeCost)) {return true;}
            //the copy keeps the source's remove time
            learned = SkillHelper.learnSkill(caster, source.getSkill(), source.getRemoveTime());
        }
        // A null source leaves learned false, so a missing target, an invalid one and
        // already-known magic all end in the failure sound.
        if (learned) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.aldan.analyze.learned", source.getSkill().getName())
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
            instance.addMasteryPoint(caster);
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
            // The analyze cooldown is only set after a successful copy; failures can be retried at
            // once.
            if (cfg().analyzeCooldownTicks > 0) {
                instance.setCoolDown(ticksToSeconds(cfg().analyzeCooldownTicks), MODE_ANALYZE);
            }
        } else {
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * Converts ticks to whole seconds with a one-second floor for any positive value: 0 or less
     * gives 0, 10 gives 1, 39 gives 1 and 100 gives 5.
     */
    private static int ticksToSeconds(int ticks) {
        return ticks <= 0 ? 0 : Math.max(1, ticks / 20);
    }

    /**
     * Returns the skill instance behind the targeted magic entity when it is copiable and not yet
     * known; a message is shown for no target or an invalid one, but already-known magic returns
     * null quietly.
     */
    @Nullable
    private ManasSkillInstance resolveAnalyzeSource(LivingEntity caster) {
        Entity target = LegacySkillHelper.getTargetingEntity(Entity.class, caster, cfg().analyzeRange, 0.2,
                false, false);
        if (target == null) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.aldan.analyze.no_target")
                        .withStyle(ChatFormatting.RED), true);
            }
            return null;
        }
        ManasSkillInstance source = resolveMagicEntitySkill(target);
        if (source != null && InfinitySkill.isCopiableMagic(source.getSkill(), source)) {
            //already known magic is not copied again
            if (SkillAPI.getSkillsFrom(caster).getSkill(source.getSkill()).isPresent()) {return null;}
            return source;
        }
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.aldan.analyze.invalid")
                    .withStyle(ChatFormatting.RED), true);
        }
        return null;
    }

    /**
     * A projectile yields its own skill, a barrier part resolves through its parent barrier, and a
     * barrier counts only if it is also a projectile; anything else gives null.
     */
    @Nullable
    private static ManasSkillInstance resolveMagicEntitySkill(Entity target) {
        if (target instanceof TensuraProjectile projectile) {return projectile.getSkill();}
        // The cast to Object lets the compiler accept an instanceof test against a type it would
        // otherwise reject as inconvertible with Entity.
        if ((Object) target instanceof BarrierPart part) {
            return resolveMagicEntitySkill(part.getBarrier());
        }
        if (target instanceof BarrierEntity barrier
                && barrier instanceof TensuraProjectile projectile) {
            return projectile.getSkill();
        }
        return null;
    }

    /**
     * Sneaking targets the looked-at living entity within absoluteCancelRange, otherwise the
     * caster itself; a missing target returns before any cost check, so it costs nothing.
     */
    private void castAbsoluteCancel(LivingEntity caster, ManasSkillInstance instance) {
        if (instance.onCoolDown(MODE_ABSOLUTE_CANCEL)) {return;}
        LivingEntity target;
        if (caster.isShiftKeyDown()) {
            target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster,
                    cfg().absoluteCancelRange, 0.75D, false, true, false);
            if (target == null) {
                if (caster instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                            .withStyle(ChatFormatting.RED), true);
                }
                return;
            }
        } else {
            target = caster;
        }
        if (cfg().absoluteCancelMagiculeCost > 0
                && EnergyHelper.isOutOfEnergy(caster, 0, cfg().absoluteCancelMagiculeCost)) {return;}

        //clear all effects, severance and negative attribute modifiers
        target.removeAllEffects();
        EffectStorage.clearSeverance(target);
        removeNegativeAttributeModifiers(target);
        instance.addMasteryPoint(caster);
        if (cfg().absoluteCancelCooldownTicks > 0) {
            //the configured ticks are converted to the seconds the cooldown expects
            instance.setCoolDown(ticksToSeconds(cfg().absoluteCancelCooldownTicks), MODE_ABSOLUTE_CANCEL);
        }
        // The sound plays at the target's position, which is the caster's own when not sneaking.
        caster.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    //removes negative, non-vanilla attribute modifiers that do not come from equipment;
    //the scale attribute is left untouched
    private static void removeNegativeAttributeModifiers(LivingEntity target) {
        // Scale is skipped by comparing registry ids, so size changes stay in place even when
        // negative.
        ResourceLocation scaleId = Attributes.SCALE.unwrapKey().orElseThrow().location();
        // Ids of every modifier supplied by the target's equipment across all slots are gathered
        // first, so gear penalties are never stripped.
        java.util.Set<ResourceLocation> equipmentIds = new java.util.HashSet<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            target.getItemBySlot(slot).forEachModifier(slot, (attribute, modifier) ->
                    equipmentIds.add(modifier.id()));
        }
        // Walks every registered attribute; those the target lacks return null and are skipped.
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            ResourceLocation attributeId = BuiltInRegistries.ATTRIBUTE.getKey(attribute);
            if (attributeId == null || attributeId.equals(scaleId)) {continue;}
            AttributeInstance instance = target.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (instance == null) {continue;}
            // Iterates over a copy because removeModifier changes the live collection during the
            // loop.
            for (AttributeModifier modifier : new java.util.ArrayList<>(instance.getModifiers())) {
                // A modifier is removed only when its amount is below zero, its namespace is not
                // minecraft and no equipment uses its id; a -0.2 modifier from a mod namespace on
                // no item is removed, while the same from a minecraft id stays.
                if (modifier.amount() < 0 && !"minecraft".equals(modifier.id().getNamespace())
                        && !equipmentIds.contains(modifier.id())) {
                    instance.removeModifier(modifier.id());
                }
            }
        }
    }

    //starts a time-stop field around the caster that follows them
    private void castChronoCoffin(LivingEntity caster, ManasSkillInstance instance) {
        // Server-side only, since the field needs a ServerLevel.
        if (!(caster.level() instanceof ServerLevel level)) {return;}
        if (instance.onCoolDown(MODE_CHRONO_COFFIN)) {return;}
        if (cfg().chronoMagiculeCost > 0
                && EnergyHelper.isOutOfEnergy(caster, 0, cfg().chronoMagiculeCost)) {return;}
        // Mastery picks the longer or shorter configured duration in ticks.
        int duration = instance.isMastered(caster)
                ? cfg().chronoDurationTicksMastered : cfg().chronoDurationTicks;
        // Centred on the caster's block position with chronoHalfWidth, and followCaster takes the
        // handler's own followsCaster setting.
        TimestopHandler.fieldPulse(level, caster, caster.blockPosition(),
                cfg().chronoHalfWidth, duration)
                .followCaster(TimestopHandler.followsCaster())
                .start();
        if (cfg().chronoCooldownTicks > 0) {
            instance.setCoolDown(ticksToSeconds(cfg().chronoCooldownTicks), MODE_CHRONO_COFFIN);
        }
        instance.addMasteryPoint(caster);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 0.9F, 0.8F);
    }

    //periodically re-grants the Merlin magic and keeps an active seal in check
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity living) {
        if (living.level().isClientSide) {return;}
        if (instance.getMastery() < 0) {return;}
        // Re-grants the Merlin spells once every 100 ticks of the entity's life, on ticks 37, 137,
        // 237 and so on.
        if (living.tickCount % 100 == 37) {
            MerlinMagicHelper.grant(living);
        }
        // Seal state is checked every fifth tick, and only while a seal kind is stored.
        if (living.tickCount % 5 == 0) {
            if (!instance.getOrCreateTag().getString(TAG_SEAL_KIND).isEmpty()) {sealTick(living, instance);}
        }
    }

    /**
     * The Merlin spells are not removed at once; their revocation is scheduled through the helper.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onForgetSkill(instance, living);
        MerlinMagicHelper.scheduleRevoke(living);
    }

    /**
     * Shows the message above the hotbar for players only; copy() leaves the caller's component
     * unstyled.
     */
    private static void tell(LivingEntity user, Component message, ChatFormatting format) {
        if (user instanceof Player player) {
            player.displayClientMessage(message.copy().withStyle(format), true);
        }
    }

    /**
     * Acts as a toggle: with a seal active it releases it, without one it seals the caster's cube
     * if present, otherwise a beneficial effect.
     */
    private void castInfinitySeal(LivingEntity caster, ManasSkillInstance instance) {
        if (!(caster.level() instanceof ServerLevel level)) {return;}
        MerlinMagicConfig spells = MerlinMagicConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        // Releasing is not blocked by the cooldown; the cooldown starts only once the seal is
        // released.
        if (!tag.getString(TAG_SEAL_KIND).isEmpty()) {
            releaseSeal(caster, instance);
            tell(caster, Component.translatable("trnightmare.skill.merlin.seal.released"),
                    ChatFormatting.LIGHT_PURPLE);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.3F);
            if (spells.sealCooldown > 0) {
                // sealCooldown goes to setCoolDown as it is, without the tick conversion the other
                // modes apply.
                instance.setCoolDown(spells.sealCooldown, MODE_INFINITY_SEAL);
            }
            return;
        }
        if (instance.onCoolDown(MODE_INFINITY_SEAL)) {return;}
        MerlinMagicHelper.Cube cube = MerlinMagicHelper.cubeOf(caster.getUUID());
        // A cube that is a prison is not sealed here and falls through to the effect path.
        if (cube != null && !cube.prison()) {
            if (!MerlinMagicHelper.pay(caster, null, spells.sealMagiculeCost)) {return;}
            // Seals the cube with 0 as the duration argument; releaseSeal later unseals it with
            // the configured cube duration.
            MerlinMagicHelper.setCubeSealed(caster.getUUID(), true, 0);
            tag.putString(TAG_SEAL_KIND, SEAL_CUBE);
            sealed(caster, instance,
                    MerlinMagics.PERFECT_CUBE.get().getName());
            return;
        }
        //no cube: seal a beneficial effect, preferring the last one gained, else the longest running
        MobEffectInstance boon = pickBoon(caster, tag);
        ResourceLocation boonId = boon == null ? null
                : boon.getEffect().unwrapKey().map(ResourceKey::location).orElse(null);
        // Without a beneficial effect or a registry id for it, the cast fails before payment.
        if (boon == null || boonId == null) {
            tell(caster, Component.translatable("trnightmare.skill.merlin.seal.nothing"),
                    ChatFormatting.RED);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        if (!MerlinMagicHelper.pay(caster, null, spells.sealMagiculeCost)) {return;}
        tag.putString(TAG_SEAL_KIND, SEAL_EFFECT);
        tag.putString(TAG_SEAL_EFFECT, boonId.toString());
        // The captured duration has a floor: with sealMinDurationTicks 200 and a 120-tick boon,
        // 200 is stored and sealTick then raises the effect to 200 on its next check.
        tag.putInt(TAG_SEAL_DURATION, Math.max(spells.sealMinDurationTicks, boon.getDuration()));
        sealed(caster, instance, boon.getEffect().value().getDisplayName());
    }

    /**
     * Prefers the effect recorded by onEffectAdded if it is still active, finite and beneficial;
     * otherwise picks the finite beneficial effect with the most ticks left, keeping the first
     * found on ties because the comparison is strict.
     */
    @Nullable
    private static MobEffectInstance pickBoon(LivingEntity caster, CompoundTag tag) {
        ResourceLocation lastId = ResourceLocation.tryParse(tag.getString(TAG_LAST_BOON));
        if (lastId != null) {
            MobEffectInstance recent = BuiltInRegistries.MOB_EFFECT.getHolder(lastId)
                    .map(caster::getEffect).orElse(null);
            if (recent != null && !recent.isInfiniteDuration() && recent.getEffect().value().isBeneficial()) {
                return recent;
            }
        }
        MobEffectInstance best = null;
        for (MobEffectInstance active : caster.getActiveEffects()) {
            if (active.isInfiniteDuration() || !active.getEffect().value().isBeneficial()) {continue;}
            if (best == null || active.getDuration() > best.getDuration()) {best = active;}
        }
        return best;
    }

    /**
     * Shared success steps for both seal kinds: marks the tag dirty, adds mastery, tells the
     * caster with "?" when there is no name, and plays the effect packet and sounds.
     */
    private void sealed(LivingEntity caster, ManasSkillInstance instance, @Nullable Component name) {
        // The cast is sound because both callers return early unless the level is a ServerLevel.
        ServerLevel level = (ServerLevel) caster.level();
        instance.markDirty();
        instance.addMasteryPoint(caster);
        tell(caster, Component.translatable("trnightmare.skill.merlin.seal.sealed",
                        name == null ? Component.literal("?") : name),
                ChatFormatting.LIGHT_PURPLE);
        Vec3 at = caster.position();
        MerlinMagicHelper.fx(level, at, new MerlinFxPacket(13, caster.getId(), at,
                new Vec3(caster.getBbWidth(), caster.getBbHeight(), 0), 30, 1.0F, 0,
                level.getRandom().nextLong()));
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 0.7F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    /**
     * Undoes either kind of seal; the cube is only unsealed when the stored kind is cube, and all
     * three seal keys are removed either way so TAG_SEAL_KIND reads empty again.
     */
    private static void releaseSeal(LivingEntity caster, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (SEAL_CUBE.equals(tag.getString(TAG_SEAL_KIND))) {
            MerlinMagicHelper.setCubeSealed(caster.getUUID(), false,
                    MerlinMagicConfig.get().cubeDurationTicks);
        }
        tag.remove(TAG_SEAL_KIND);
        tag.remove(TAG_SEAL_EFFECT);
        tag.remove(TAG_SEAL_DURATION);
        instance.markDirty();
    }

    //releases a broken seal and keeps a sealed effect at its captured duration
    private static void sealTick(LivingEntity caster, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (SEAL_CUBE.equals(tag.getString(TAG_SEAL_KIND))) {
            MerlinMagicHelper.Cube cube = MerlinMagicHelper.cubeOf(caster.getUUID());
            // The cube seal ends when the cube is gone or no longer sealed.
            if (cube == null || !cube.sealed()) {
                releaseSeal(caster, instance);
                tell(caster, Component.translatable("trnightmare.skill.merlin.seal.broken"),
                        ChatFormatting.GRAY);
            }
            return;
        }
        // An effect seal ends when the stored id no longer parses, is not registered, or the
        // caster no longer has the effect.
        ResourceLocation boonId = ResourceLocation.tryParse(tag.getString(TAG_SEAL_EFFECT));
        Holder<MobEffect> boon = boonId == null ? null
                : BuiltInRegistries.MOB_EFFECT.getHolder(boonId).orElse(null);
        MobEffectInstance active = boon == null ? null : caster.getEffect(boon);
        if (active == null) {
            releaseSeal(caster, instance);
            tell(caster, Component.translatable("trnightmare.skill.merlin.seal.broken"),
                    ChatFormatting.GRAY);
            return;
        }
        int frozen = tag.getInt(TAG_SEAL_DURATION);
        // Allows five ticks of drift because checks are five ticks apart; with 600 captured, a
        // duration of 595 is left alone and 590 is re-applied at 600, so the effect stays close to
        // its captured length.
        if (!active.isInfiniteDuration() && active.getDuration() < frozen - 5) {
            // The re-applied instance keeps the current amplifier and display flags and changes
            // only the duration.
            caster.addEffect(new MobEffectInstance(boon, frozen, active.getAmplifier(),
                    active.isAmbient(), active.isVisible(), active.showIcon()));
        }
    }

    //weaves the selected spellbook spell with the last cast spell; sneaking only previews the pair
    private void castSpellWeave(LivingEntity caster, ManasSkillInstance instance) {
        // The first spell is the spellbook selection and the second is the last spell the helper
        // recorded as cast.
        if (!(caster.level() instanceof ServerLevel level)) {return;}
        MerlinMagicConfig spells = MerlinMagicConfig.get();
        ManasSkillInstance first = selectedSpellbookSpell(caster, instance);
        ManasSkillInstance second = MerlinMagicHelper.lastCast(caster);
        // The sneaking preview runs before the cooldown check and costs nothing.
        if (caster.isShiftKeyDown()) {
            tell(caster, Component.translatable("trnightmare.skill.merlin.weave.preview",
                    threadName(first), threadName(second)), ChatFormatting.LIGHT_PURPLE);
            return;
        }
        if (instance.onCoolDown(MODE_SPELL_WEAVE)) {return;}
        // Needs two present and different skills; weaving a spell with itself is refused.
        if (first == null || second == null || first.getSkill() == second.getSkill()) {
            tell(caster, Component.translatable("trnightmare.skill.merlin.weave.need"), ChatFormatting.RED);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        // Both spells must pass canWeave before any payment is taken.
        if (!canWeave(caster, first) || !canWeave(caster, second)) {
            tell(caster, Component.translatable("trnightmare.skill.merlin.weave.blocked"), ChatFormatting.RED);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        if (!MerlinMagicHelper.pay(caster, null, spells.weaveMagiculeCost)) {return;}
        float power = (float) spells.weavePower;
        // One cast context with a 64-block range and the configured power is shared by both
        // spells, so they leave from the same origin along the same aim.
        MerlinCast cast = MerlinCast.of(caster, 64.0D, power, true);
        {
            Vec3 hand = cast.origin();
            MerlinMagicHelper.fx(level, hand, new MerlinFxPacket(12, caster.getId(), hand, cast.aim(), 20,
                    1.0F, 0, level.getRandom().nextLong()));
        }
        // The first spell goes before the second; the cooldown and mastery follow only after both
        // are sent.
        weaveThread(caster, first, cast, spells, power);
        weaveThread(caster, second, cast, spells, power);
        caster.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                net.minecraft.sounds.SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.2F, 0.9F);
        if (spells.weaveCooldown > 0) {instance.setCoolDown(spells.weaveCooldown, MODE_SPELL_WEAVE);}
        instance.addMasteryPoint(caster);
    }

    /**
     * Falls back to "-" so the preview can name an empty slot.
     */
    private static Component threadName(@Nullable ManasSkillInstance thread) {
        return thread != null && thread.getSkill() != null && thread.getSkill().getName() != null
                ? thread.getSkill().getName() : Component.literal("-");
    }

    /**
     * Merlin spells must be weavable and activatable, while other magic must be activatable and
     * off cooldown for mode 0; anything else cannot be woven.
     */
    private static boolean canWeave(LivingEntity caster, ManasSkillInstance thread) {
        if (thread.getSkill() instanceof AbstractMerlinMagic spell) {
            return spell.weavable() && spell.canActivateSkill(thread, caster, 0);
        }
        //other magic must be castable and off cooldown
        return thread.getSkill() instanceof Magic magic
                && magic.canActivateSkill(thread, caster, 0) && !thread.onCoolDown(0);
    }

    //Merlin spells echo directly; other magic is pressed and released inside an open weave window
    private static void weaveThread(LivingEntity caster, ManasSkillInstance thread, MerlinCast cast,
                                    MerlinMagicConfig spells, float power) {
        // Merlin spells take the shared cast through echo and need no key simulation.
        if (thread.getSkill() instanceof AbstractMerlinMagic spell) {
            spell.echo(thread, cast);
            return;
        }
        if (thread.getSkill() instanceof Magic magic && thread.getSkillId() != null) {
            // The weave window for this skill id is opened before the simulated press so it is
            // already in place while the spell fires.
            MerlinMagicHelper.openWeave(caster, thread.getSkillId(), spells.weaveWindowTicks, power);
            thread.onPressed(caster, 0, 0);
            // The release reports a held time of at least the spell's casting time, with a minimum
            // of 1, so it resolves as fully charged, and the modifiers added by the press are then
            // removed.
            thread.onRelease(caster, Math.max(1, magic.getCastingTime(thread, caster)), 0, 0);
            thread.removeAttributeModifiers(caster, 0);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity player, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // The weave factor is applied in every state, even unslotted; a factor of exactly 1.0
        // leaves the damage unchanged.
        float weave = MerlinMagicHelper.weaveScale(player, source);
        if (weave != 1.0F) {
            damage.set(damage.get() * weave);
        }
        if (!isInSlot(player, instance)) {return true;}

        /* Own Tensura magic only: scale the damage and raise the resistance and barrier bypass
         * levels to at least the configured ones. */
        if (source.getEntity() != player || !TensuraDamageHelper.isTensuraMagic(source)) {return true;}
        // With magicDamageMultiplier 1.5, a 10-point hit becomes 15 after any weave factor has
        // been applied.
        damage.set(damage.get() * (float) cfg().magicDamageMultiplier);
        if (source instanceof TensuraDamageSource tensuraSource) {
            // Bypass levels are only ever raised: with a configured 3, a source at 2 becomes 3
            // while one at 5 stays 5.
            tensuraSource.tensura$setResistanceBypassLevel(Math.max(
                    tensuraSource.tensura$getResistanceBypassLevel(),
                    cfg().magicResistanceBypassLevel));
            tensuraSource.tensura$setBarrierBypassLevel(Math.max(
                    tensuraSource.tensura$getBarrierBypassLevel(),
                    cfg().magicBarrierBypassLevel));
        }
        return true;
    }

    //while slotted: immune to Magic Interference, Anti-Skill and Spatial Blockade
    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Returns an empty list when the skill is not slotted, so the immunity follows the same
        // condition as the effect blocking in onEffectAdded.
        List<Holder<MobEffect>> list = new ArrayList<>();
        if (!isInSlot(entity, instance)) {return list;}
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        return list;
    }

    /**
     * Counts learned magic instances that are mastered; a required count of 0 or less always
     * passes.
     */
    private static boolean hasMasteredMagicCount(LivingEntity entity, int required) {
        int count = 0;
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (skill.isMastered(entity) && skill.getSkill() instanceof Magic) {count++;}
        }
        return count >= required;
    }

    /**
     * Reads the size of the CopiedSpells string list on the Infinity instance; without Infinity
     * the result is false.
     */
    private static boolean hasInfinityCopiedSpellCount(LivingEntity entity, int required) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.INFINITY.get())
                .map(skill -> skill.getOrCreateTag().getList("CopiedSpells", Tag.TAG_STRING).size() >= required)
                .orElse(false);
    }

    @Nullable
    public static ManasSkillInstance getAldanInstance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(MERLIN_ID).orElse(null);
    }

    /**
     * True whenever this skill is slotted, regardless of toggle state.
     */
    public static boolean shouldBypassCastingBlock(LivingEntity entity) {
        ManasSkillInstance aldan = getAldanInstance(entity);
        return aldan != null && aldan.getSkill() instanceof MerlinSkill merlin
                && merlin.isInSlot(entity, aldan);
    }

    /**
     * Slotted but not toggled, so toggling trades instant casting for the copy behaviour of
     * onEffectAdded and onBeingDamaged.
     */
    public static boolean shouldInstantCastMagic(LivingEntity entity) {
        ManasSkillInstance aldan = getAldanInstance(entity);
        return aldan != null && aldan.getSkill() instanceof MerlinSkill merlin
                && merlin.isInSlot(entity, aldan) && !aldan.isToggled();
    }

    /**
     * True only when this skill passes the isInSlot check with 0, the spellbook window in
     * persistent data has not expired, and the casting skill's registry name matches the stored
     * one.
     */
    public static boolean isSpellbookCostReductionContext(LivingEntity entity, @Nullable ManasSkillInstance castingSkill) {
        if (castingSkill == null || castingSkill.getSkill() == null || castingSkill.getSkill().getRegistryName() == null) {return false;}
        ManasSkillInstance aldan = getAldanInstance(entity);
        if (aldan == null || !(aldan.getSkill() instanceof MerlinSkill merlin)
                || !merlin.isInSlot(entity, aldan, 0)) {return false;}
        CompoundTag tag = entity.getPersistentData();
        // The window covers the marking tick and the next two: marked at 500, the until tick is
        // 502, so casts at 502 count and one at 503 does not.
        if (entity.level().getGameTime() > tag.getLong(ENTITY_TAG_SPELLBOOK_UNTIL)) {return false;}
        return castingSkill.getSkill().getRegistryName().toString()
                .equals(tag.getString(ENTITY_TAG_SPELLBOOK_SKILL));
    }

    public static float spellbookCostMultiplier() {
        return (float) cfg().spellbookCostMultiplier;
    }

    /**
     * Skills without a registry name are not marked, because isSpellbookCostReductionContext could
     * never match them.
     */
    private static void markSpellbookContext(LivingEntity caster, ManasSkillInstance selected) {
        if (selected.getSkill() == null || selected.getSkill().getRegistryName() == null) {return;}
        CompoundTag tag = caster.getPersistentData();
        // Rewritten on each forwarded press, hold and release, so a held spell keeps its window as
        // long as input continues.
        tag.putLong(ENTITY_TAG_SPELLBOOK_UNTIL, caster.level().getGameTime() + 2L);
        tag.putString(ENTITY_TAG_SPELLBOOK_SKILL, selected.getSkill().getRegistryName().toString());
    }

    //the spell selected in the spellbook, stored under the "Amplified" key; only learned magic counts
    @Nullable
    public static ManasSkillInstance selectedSpellbookSpell(LivingEntity caster, ManasSkillInstance aldan) {
        // The selection is a skill id string; a blank or unparsable value gives null, and an id
        // the caster has not learned or that is not Magic is filtered out.
        String selected = aldan.getOrCreateTag().getString(TAG_AMPLIFIED);
        if (selected == null || selected.isBlank()) {return null;}
        ResourceLocation id = ResourceLocation.tryParse(selected);
        if (id == null) {return null;}
        return SkillAPI.getSkillsFrom(caster).getSkill(id)
                .filter(instance -> instance.getSkill() instanceof Magic)
                .orElse(null);
    }

    /**
     * Sneaking never triggers the spell, since sneaking with the spellbook is reserved for the
     * menu; the spell must also be activatable and off cooldown for mode 0.
     */
    private static boolean canTriggerSelectedSpell(LivingEntity caster, @Nullable ManasSkillInstance selected) {
        return !caster.isShiftKeyDown() && selected != null
                && selected.getSkill() instanceof Skill skill && skill.canActivateSkill(selected, caster, 0)
                && !selected.onCoolDown(0);
    }

    //forwards the held key to the selected spell after refreshing the cost-reduction context
    private static boolean spellbookHeld(LivingEntity caster, ManasSkillInstance aldan, int heldTicks) {
        ManasSkillInstance selected = selectedSpellbookSpell(caster, aldan);
        if (canTriggerSelectedSpell(caster, selected)) {
            markSpellbookContext(caster, selected);
            // The spell's own onHeld result is returned so it decides whether holding continues.
            return selected.onHeld(caster, heldTicks, 0);
        }
        return false;
    }

    private static void spellbookRelease(LivingEntity caster, ManasSkillInstance aldan, int heldTicks, int keyNumber) {
        ManasSkillInstance selected = selectedSpellbookSpell(caster, aldan);
        if (selected == null) {return;}
        if (canTriggerSelectedSpell(caster, selected)) {
            markSpellbookContext(caster, selected);
            selected.onRelease(caster, heldTicks, keyNumber, 0);
        }
        // Held modifiers are removed even when the release was not forwarded, so modifiers added
        // at the press are cleared if the caster started sneaking or the spell became unusable
        // mid-hold.
        selected.removeAttributeModifiers(caster, 0);
    }

    private static void spellbookPress(LivingEntity caster, ManasSkillInstance aldan, int mode) {
        // Sneaking opens the spellbook menu for server players instead of casting; other casters
        // get nothing on a sneaking press.
        if (caster.isShiftKeyDown()) {
            if (caster instanceof ServerPlayer serverPlayer) {
                // The menu is given the ids of every learned Magic instance, skipping any without
                // an id.
                List<ResourceLocation> learned = SkillAPI.getSkillsFrom(caster).getLearnedSkills().stream()
                        .filter(instance -> instance.getSkill() instanceof Magic)
                        .map(ManasSkillInstance::getSkillId)
                        .filter(id -> id != null)
                        .toList();
                MenuRegistry.openExtendedMenu(serverPlayer, new SimpleMenuProvider(
                                (id, inv, sp) -> new SpellBookMenu(id, aldan.getSkill(), mode, learned),
                                aldan.getDisplayName()),
                        buffer -> writeSpellbookMenu(buffer, aldan, mode, learned));
                serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(),
                        SoundSource.PLAYERS, 0.75F, 1.0F);
            }
            return;
        }
        //forward the press to the selected spell
        ManasSkillInstance selected = selectedSpellbookSpell(caster, aldan);
        // A successful press also adds held attribute modifiers, which spellbookRelease later
        // removes.
        if (canTriggerSelectedSpell(caster, selected)) {
            markSpellbookContext(caster, selected);
            selected.onPressed(caster, 0, 0);
            selected.addHeldAttributeModifiers(caster, 0);
        }
    }

    /**
     * Extra menu data is written as skill id, mode, then the learned id list, so whatever reads
     * this buffer must consume them in that same order.
     */
    private static void writeSpellbookMenu(FriendlyByteBuf buffer, ManasSkillInstance holder,
                                           int mode, List<ResourceLocation> learned) {
        buffer.writeResourceLocation(holder.getSkillId());
        buffer.writeInt(mode);
        buffer.writeCollection(learned, FriendlyByteBuf::writeResourceLocation);
    }


}
