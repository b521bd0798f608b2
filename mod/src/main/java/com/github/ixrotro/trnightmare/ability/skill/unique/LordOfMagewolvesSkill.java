/*
 * Runs a four-mode unique skill in which the active mode sends pressed, held, released and
 * scrolled key events into summoning, healing, absorbing or commanding a pack of Direwolves owned
 * by the player. Pack membership, the pack leader, pack EP, the selected will command and any
 * absorbed creature all live in the skill instance's NBT tag, which LordOfMagewolvesHelper reads
 * and writes. Because of this, each action resolves the wolves from stored UUIDs rather than
 * keeping entity references. Assimilation stores the absorbed entity's saved data and type in that
 * tag, and pressing again, forgetting the skill or dying each call releaseAssimilation to undo the
 * bonuses, forget copied skills and respawn the creature. Toggling adds or removes the dodge
 * modifiers separately from the modes.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Lord of Magewolves unique skill — pack commander.
 *
 * Modes:
 *   0 – Tribe Summon: summons 1-3 Direwolves (3-6 at mastery), up to 12 in the pack.
 *   1 – Regeneration: while held, applies Instant Regeneration every second to the owner and pack wolves that need healing.
 *   2 – Assimilation: absorbs a subordinate or pack wolf, taking its stats and skills until released.
 *   3 – Will Command: issues the command selected by scrolling to the pack.
 *
 * While toggled on, grants the Ultra Instinct dodge bonuses.
 */
public class LordOfMagewolvesSkill extends Skill {
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/lord_of_magewolves.png");

    /**
     * One modifier id is shared by both dodge attributes, so addOrReplacePermanentModifier
     * overwrites rather than stacks, and removeModifier can take the bonus off by id alone.
     */
    private static final ResourceLocation ULTRA_INSTINCT_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lord_of_magewolves_ultra_instinct");

    /**
     * One id is used for all four stat bonuses copied during assimilation, and releaseAssimilation
     * strips each of them by this id.
     */
    private static final ResourceLocation ASSIMILATE_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lord_of_magewolves_assimilate");

    /**
     * The Ultra Instinct section object is fetched once when the class loads; its meleeDodge and
     * projectileDodge fields are read each time applyUltraInstinct turns the bonus on.
     */
    private static final ExtraSkillConfig.UltraInstinct ULTRA_CONFIG =
            ConfigRegistry.getConfig(ExtraSkillConfig.class).UltraInstinct;

    /**
     * Mode indices as returned by SkillInstanceCompat.getActiveMode; getModes, nextMode,
     * getModeName and the switch in onPressed all assume exactly these four values.
     */
    private static final int MODE_SUMMON = 0;
    private static final int MODE_REGEN = 1;
    private static final int MODE_ASSIMILATE = 2;
    private static final int MODE_WILL = 3;

    public LordOfMagewolvesSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).lordOfMagewolves.mpAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any instance with non-negative mastery can be toggled; a negative mastery keeps the
        // dodge bonus out of reach.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the bonus off on learning clears any modifier already under the same id, so
        // learning grants no dodge by itself and only onToggleOn adds it.
        applyUltraInstinct(entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both lasting effects are undone before delegating, so forgetting leaves no dodge
        // modifier, stat bonus or copied skill behind and returns any absorbed creature to the
        // world.
        applyUltraInstinct(entity, false);
        releaseAssimilation(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Same cleanup as forgetting: on death the absorbed creature is put back at the player's
        // position and the bonuses are dropped, then the superclass decides the return value.
        applyUltraInstinct(entity, false);
        releaseAssimilation(instance, entity);
        return super.onDeath(instance, entity, source);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The bonus is added only when the instance reports itself toggled, so a call that arrives
        // while the flag is still off adds nothing.
        if (instance.isToggled()) {
            applyUltraInstinct(entity, true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyUltraInstinct(entity, false);
    }

    /**
     * ADD_VALUE adds the config amounts to the base chance, and an attribute the entity lacks is
     * skipped instead of failing. Calling with on=true twice leaves one modifier, and on=false
     * does nothing when none is present.
     */
    private static void applyUltraInstinct(LivingEntity entity, boolean on) {
        AttributeInstance meleeDodge = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        AttributeInstance projectileDodge = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (on) {
            if (meleeDodge != null) {
                meleeDodge.addOrReplacePermanentModifier(new AttributeModifier(ULTRA_INSTINCT_MOD, ULTRA_CONFIG.meleeDodge, AttributeModifier.Operation.ADD_VALUE));
            }
            if (projectileDodge != null) {
                projectileDodge.addOrReplacePermanentModifier(new AttributeModifier(ULTRA_INSTINCT_MOD, ULTRA_CONFIG.projectileDodge, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            if (meleeDodge != null) {
                meleeDodge.removeModifier(ULTRA_INSTINCT_MOD);
            }
            if (projectileDodge != null) {
                projectileDodge.removeModifier(ULTRA_INSTINCT_MOD);
            }
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Cycles through the four modes with wraparound: forward from 3 goes to 0, reverse from 0
        // goes to 3, and reverse from 2 gives 1.
        if (reverse) {
            return currentMode == 0 ? 3 : currentMode - 1;
        }
        return currentMode == 3 ? 0 : currentMode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent base = switch (mode) {
            case MODE_SUMMON -> Component.translatable("trnightmare.skill.mode.lord_of_magewolves.summon");
            case MODE_REGEN -> Component.translatable("trnightmare.skill.mode.lord_of_magewolves.regen");
            case MODE_ASSIMILATE -> Component.translatable("trnightmare.skill.mode.lord_of_magewolves.assimilate");
            case MODE_WILL -> {
                // Mode 3's label includes the selected command, read from the WillCommand tag
                // entry (0 when absent) and turned into a translation key suffix by commandName.
                int cmd = instance.getOrCreateTag().getInt("WillCommand");
                yield Component.translatable("trnightmare.skill.mode.lord_of_magewolves.will")
                        .append(Component.literal(" ("))
                        .append(Component.translatable("trnightmare.skill.lord_of_magewolves.will." + LordOfMagewolvesHelper.commandName(cmd)))
                        .append(Component.literal(")"));
            }
            // Any index outside 0 to 3 shows as an empty label.
            default -> Component.empty();
        };
        return base;
    }


    /** Scroll on a slot while in Will Command mode to cycle the command. Does not change mode. */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only mode 3 accepts scrolling; modes 0 to 2 return false.
        return mode == MODE_WILL;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scrollDelta, int mode) {
        // Acts only on the server and only in mode 3, so the stored command changes once per
        // scroll and the instance is then marked dirty.
        if (mode != MODE_WILL || entity.level().isClientSide()) return;
        var tag = instance.getOrCreateTag();
        int cmd = tag.getInt("WillCommand");
        // A positive delta steps forward and anything else steps back. Adding 3 modulo 4 is a
        // backward step that stays non-negative, so 0 becomes 3, and 3 scrolled forward becomes 0.
        if (scrollDelta > 0) {
            cmd = (cmd + 1) % 4;
        } else {
            cmd = (cmd + 3) % 4;
        }
        tag.putInt("WillCommand", cmd);
        instance.markDirty();
        // The confirmation goes to the action bar (overlay true) with the new command's translated
        // name.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.lord_of_magewolves.will.select",
                    Component.translatable("trnightmare.skill.lord_of_magewolves.will." + LordOfMagewolvesHelper.commandName(cmd))), true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Acts only on the server and only when the skill sits in one of the entity's slots; the
        // mode is read again through SkillInstanceCompat instead of using the mode argument.
        if (entity.level().isClientSide()) return;
        if (!isInSlot(entity, instance)) return;

        int activeMode = SkillInstanceCompat.getActiveMode(entity, instance);
        switch (activeMode) {
            // Mode 1 is absent because onHeld drives regeneration. Will Command acts only for a
            // ServerPlayer, which applyWillCommand takes.
            case MODE_SUMMON -> tribeSummon(instance, entity);
            case MODE_ASSIMILATE -> assimilation(instance, entity);
            case MODE_WILL -> {
                if (entity instanceof ServerPlayer sp) {
                    int cmd = instance.getOrCreateTag().getInt("WillCommand");
                    LordOfMagewolvesHelper.applyWillCommand(sp, instance, cmd);
                }
            }
            default -> {}
        }
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // An interrupted hold in regeneration mode gets the same short release cooldown as a
        // normal release.
        if (SkillInstanceCompat.getActiveMode(entity, instance) == MODE_REGEN) {
            applyRegenReleaseCooldown(instance);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // A normal release applies the same cooldown as an interrupted hold, so both ways of
        // letting go are treated alike.
        if (SkillInstanceCompat.getActiveMode(entity, instance) == MODE_REGEN) {
            applyRegenReleaseCooldown(instance);
        }
    }

    /**
     * Puts the regeneration mode on a cooldown of 5 after the key is released.
     */
    private static void applyRegenReleaseCooldown(ManasSkillInstance instance) {
        // Cooldown of 5 on mode 1 only, which onHeld checks with onCoolDown(MODE_REGEN); other
        // modes keep their own cooldowns.
        instance.setCoolDown(5, MODE_REGEN);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Each of these guards returns false before anything is charged: client side, wrong active
        // mode, skill not in a slot, or regeneration still cooling down after the last release.
        if (entity.level().isClientSide()) return false;
        if (SkillInstanceCompat.getActiveMode(entity, instance) != MODE_REGEN) return false;
        if (!isInSlot(entity, instance)) return false;
        if (instance.onCoolDown(MODE_REGEN)) return false;
        // Held ticks that are not multiples of 20 only wait; with 20 ticks per second, healing
        // happens on held ticks such as 20 and 40.
        if (heldTicks % 20 != 0) return true; // apply only once per second

        // Confirm there are entities that actually need healing before charging any MP
        if (!hasRegenTargets(entity, instance)) return true;

        // Drain magicule and aura per application, not per held tick
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_REGEN)) {
            // When the energy check fails, nothing is drained and false is returned. On success,
            // players pay a flat 5000 through the compat drain, and non-player owners go on
            // without this drain.
            return false;
        }
        if (entity instanceof Player player) {
            TensuraExistenceCompat.drainPlayerMagiculeAndAura(player, 5000.0D);
        }

        // One effect instance is built per application and passed to the owner and each wolf: 240
        // ticks (12 seconds at 20 ticks per second), amplifier 0, not ambient, with particles and
        // icon hidden.
        MobEffectInstance regenEffect = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                240, 0, false, false, false
        );
        // The owner is healed only when needsHealing says so, even if hasRegenTargets passed
        // because of a wolf.
        if (LordOfMagewolvesHelper.needsHealing(entity)) {
            TensuraMobEffect.addEffect(entity, regenEffect, entity, this);
        }
        if (entity instanceof ServerPlayer sp) {
            // Only a ServerPlayer owner heals the pack, since the wolves are resolved from stored
            // UUIDs in its server level; the owner is passed as the effect's source.
            for (DirewolfEntity wolf : LordOfMagewolvesHelper.resolvePackWolves(sp.serverLevel(), instance.getOrCreateTag(), sp.getUUID())) {
                if (LordOfMagewolvesHelper.needsHealing(wolf)) {
                    TensuraMobEffect.addEffect(wolf, regenEffect, entity, this);
                }
            }
        }
        // Mastery grows once per actual application, not once per held tick.
        instance.addMasteryPoint(entity);
        return true;
    }

    private static boolean hasRegenTargets(LivingEntity entity, ManasSkillInstance instance) {
        // This runs before the energy check so that nothing is charged unless someone will be
        // healed. It tests the owner first, then the pack wolves, and stops at the first that
        // needs healing.
        if (LordOfMagewolvesHelper.needsHealing(entity)) return true;
        if (entity instanceof ServerPlayer sp) {
            for (DirewolfEntity wolf : LordOfMagewolvesHelper.resolvePackWolves(sp.serverLevel(), instance.getOrCreateTag(), sp.getUUID())) {
                if (LordOfMagewolvesHelper.needsHealing(wolf)) return true;
            }
        }
        return false;
    }

    // ─── Mode 0: Tribe Summon ────────────────────────────────────────────────

    private void tribeSummon(ManasSkillInstance instance, LivingEntity entity) {
        // Summoning needs a ServerPlayer; other owners do nothing.
        if (!(entity instanceof ServerPlayer serverPlayer)) return;

        int activeMode = SkillInstanceCompat.getActiveMode(entity, instance);
        // The cooldown is checked on the active mode as read here.
        if (instance.onCoolDown(activeMode)) return;

        // Remove dead wolves
        LordOfMagewolvesHelper.pruneDeadWolves(serverPlayer, instance);

        boolean mastered = instance.isMastered(serverPlayer);
        // Pack EP stored in the tag decides evolution: at 100000 or more the pack may gain a
        // leader. Mastery raises the roll range from 1–3 to 3–6 wolves.
        double packEp = LordOfMagewolvesHelper.getPackEp(instance.getOrCreateTag());
        boolean evolved = packEp >= 100000.0;
        int maxSummon = mastered ? 6 : 3;
        int minSummon = mastered ? 3 : 1;

        // Twelve is the total pack cap, leader included, and the count is taken after dead wolves
        // are pruned.
        int currentPack = LordOfMagewolvesHelper.countPackWolves(serverPlayer, instance);
        int availableSlots = 12 - currentPack;

        if (availableSlots <= 0) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.lord_of_magewolves.pack_full").withStyle(ChatFormatting.RED), true);
            return;
        }

        // A leader is owed only when the pack is evolved and no leader resolves from the stored
        // id; one free slot is then held back for it.
        boolean leaderPending = evolved && LordOfMagewolvesHelper.resolvePackLeader(
                serverPlayer.serverLevel(), instance.getOrCreateTag(), serverPlayer.getUUID()) == null;
        int reservedForLeader = leaderPending ? 1 : 0;
        int spawnSlots = Math.max(0, availableSlots - reservedForLeader);

        // With a leader owed and no room for regulars, the call still goes on and spawns only the
        // leader. For example, 11 wolves with a leader owed give 1 free slot, 0 spawn slots, no
        // regulars, and the leader as the twelfth.
        if (spawnSlots <= 0 && !leaderPending) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.lord_of_magewolves.pack_full").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The roll is minSummon plus nextInt(max - min + 1), clipped to the spawn slots. For
        // example, 8 wolves, evolved, mastered and no leader give 4 free slots and 3 spawn slots;
        // a roll of 5 becomes 3, and the leader fills the twelfth slot.
        int howMany = spawnSlots <= 0 ? 0
                : Math.min(spawnSlots, minSummon + entity.getRandom().nextInt(maxSummon - minSummon + 1));

        var tag = instance.getOrCreateTag();
        // A mutable copy of the tracked ids, so new wolves are appended and the whole list is
        // written back once through setTrackedWolfIds.
        List<UUID> packIds = new ArrayList<>(LordOfMagewolvesHelper.getTrackedWolfIds(tag));

        for (int i = 0; i < howMany; i++) {
            // The loop index is passed to spawnPackWolf, and the leader gets the next index after
            // the regulars.
            DirewolfEntity wolf = LordOfMagewolvesHelper.spawnPackWolf(serverPlayer, instance,
                    LordOfMagewolvesHelper.WolfSpawnRole.REGULAR, i);
            packIds.add(wolf.getUUID());
        }

        if (leaderPending) {
            DirewolfEntity leader = LordOfMagewolvesHelper.spawnPackWolf(serverPlayer, instance,
                    LordOfMagewolvesHelper.WolfSpawnRole.LEADER, howMany);
            // The leader id is stored as soon as the leader spawns, before the list is written
            // back and EP is spread.
            LordOfMagewolvesHelper.setPackLeaderId(instance, leader.getUUID());
            packIds.add(leader.getUUID());
        }

        LordOfMagewolvesHelper.setTrackedWolfIds(instance, packIds);
        // EP is spread after the id list is written back, since distributePackEp works from the
        // instance.
        LordOfMagewolvesHelper.distributePackEp(serverPlayer, instance);

        // The cooldown of 30 and the mastery point are given only when a summon actually happens;
        // the early returns above cost nothing.
        SkillInstanceCompat.setCooldownForInstance(instance, 30);
        instance.addMasteryPoint(entity);

        // The count shown is the number of regular wolves rolled, without the leader.
        serverPlayer.displayClientMessage(
                Component.translatable("trnightmare.skill.lord_of_magewolves.summoned", howMany)
                        .withStyle(ChatFormatting.GOLD), true);
    }

    // ─── Mode 2: Assimilation ─────────────────────────────────────────────────

    private void assimilation(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer serverPlayer)) return;

        var tag = instance.getOrCreateTag();

        // Release the currently held assimilation if any
        if (tag.contains("AssimilatedEntityData")) {
            // Pressing in this mode while a creature is held only releases it; a new target is
            // picked on the next press.
            releaseAssimilation(instance, entity);
            return;
        }

        // Look for a target: the entity looked at, otherwise a visible pack wolf
        LivingEntity target = LegacySkillHelper.getTargetingEntity(serverPlayer, 6.0, false);
        // A dead or missing looked-at entity falls back to findPackMember.
        if (target == null || !target.isAlive()) {
            target = findPackMember(serverPlayer, instance);
        }
        if (target == null) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.lord_of_magewolves.no_assim_target").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Clones and players are refused with the same message as a missing target.
        if (target instanceof CloneEntity) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.lord_of_magewolves.no_assim_target").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (target instanceof Player) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.skill.lord_of_magewolves.no_assim_target").withStyle(ChatFormatting.RED), true);
            return;
        }

        // A target qualifies only if it is a subordinate of the player or one of the player's pack
        // Direwolves.
        boolean isSub = SubordinateHelper.isSubordinate(serverPlayer, target);
        boolean isPackWolf = isPackMember(serverPlayer, instance, target);

        if (!isSub && !isPackWolf) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.lord_of_magewolves.no_assim_target").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The star-wolf flag is set only for a pack wolf whose UUID matches the stored star id.
        boolean wasPack = target instanceof DirewolfEntity wolf && LordOfMagewolvesHelper.isPackWolf(wolf, serverPlayer.getUUID());
        boolean wasStarWolf = wasPack && target.getUUID().equals(LordOfMagewolvesHelper.getStarWolfId(tag));

        if (wasPack) {
            // The wolf leaves the tracked pack before it is saved and discarded; on release,
            // restoreWolfToTracking reverses this using the same star flag.
            LordOfMagewolvesHelper.removeWolfFromTracking(instance, target.getUUID(), wasStarWolf);
        }

        // Serialize the target
        CompoundTag entityData = new CompoundTag();
        // saveWithoutId leaves out the type id, so the type's registry key is stored beside the
        // data to recreate the entity later; the two flags let release restore pack and star
        // status.
        target.saveWithoutId(entityData);
        tag.put("AssimilatedEntityData", entityData);
        tag.putString("AssimilatedEntityType", BuiltInRegistries.ENTITY_TYPE
                .getKey(target.getType()).toString());
        tag.putBoolean("AssimilatedWasPack", wasPack);
        tag.putBoolean("AssimilatedWasStar", wasStarWolf);
        instance.markDirty();

        // Apply stats
        LordOfMagewolvesHelper.copyAttributeBonus(target, entity, Attributes.MAX_HEALTH, ASSIMILATE_MOD);
        LordOfMagewolvesHelper.copyAttributeBonus(target, entity, Attributes.ATTACK_DAMAGE, ASSIMILATE_MOD);
        LordOfMagewolvesHelper.copyAttributeBonus(target, entity, TensuraAttributes.MAX_MAGICULE, ASSIMILATE_MOD);
        LordOfMagewolvesHelper.copyAttributeBonus(target, entity, TensuraAttributes.MAX_AURA, ASSIMILATE_MOD);

        // Transfer target's skills to player temporarily
        Component targetName = target.getName();
        var sourceSkills = SkillAPI.getSkillsFrom(target);
        // Iterates a snapshot of the target's learned skills and skips temporary skills and those
        // with negative mastery. Each other skill is copied through an NBT round trip, given
        // remove time -2 and tagged MagewolfAssimilated, the marker that release uses to find and
        // forget it.
        for (ManasSkillInstance skillInstance : List.copyOf(sourceSkills.getLearnedSkills())) {
            if (skillInstance.isTemporarySkill() || skillInstance.getMastery() < 0.0) {
                continue;
            }
            ManasSkillInstance copy = TensuraSkillInstance.fromNBT(skillInstance.toNBT());
            if (!copy.isTemporarySkill()) {
                copy.setRemoveTime(-2);
            }
            copy.getOrCreateTag().putBoolean("MagewolfAssimilated", true);
            SkillHelper.learnSkill(serverPlayer, copy,
                    copy.isTemporarySkill() ? copy.getRemoveTime() : -2);
        }

        // Remove the source from the world
        target.discard();

        serverPlayer.displayClientMessage(
                Component.translatable("trnightmare.skill.lord_of_magewolves.assimilated", targetName)
                        .withStyle(ChatFormatting.DARK_AQUA), false);

        // A mastery point is given only after a successful assimilation.
        instance.addMasteryPoint(entity);
    }

    private void releaseAssimilation(ManasSkillInstance instance, LivingEntity entity) {
        // Returns at once for non-players or when nothing is held, so the calls from onForgetSkill
        // and onDeath do nothing without an assimilation.
        if (!(entity instanceof ServerPlayer serverPlayer)) return;

        var tag = instance.getOrCreateTag();
        if (!tag.contains("AssimilatedEntityData")) return;

        // Remove stat bonuses
        entity.getAttribute(Attributes.MAX_HEALTH).removeModifier(ASSIMILATE_MOD);
        entity.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(ASSIMILATE_MOD);
        // The Tensura magicule and aura attributes are checked for null before removal.
        AttributeInstance maxMp = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance maxAp = entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (maxMp != null) maxMp.removeModifier(ASSIMILATE_MOD);
        if (maxAp != null) maxAp.removeModifier(ASSIMILATE_MOD);

        // Remove temporarily learned skills
        SkillStorage playerSkills = SkillAPI.getSkillsFrom(serverPlayer);
        // A snapshot is iterated because forgetSkill changes the learned collection; each skill
        // carrying the marker is forgotten by its skill.
        for (ManasSkillInstance learned : List.copyOf(playerSkills.getLearnedSkills())) {
            if (learned.getOrCreateTag().getBoolean("MagewolfAssimilated")) {
                playerSkills.forgetSkill(learned.getSkill());
            }
        }
        playerSkills.markDirty();

        // Respawn the entity
        if (entity.level() instanceof ServerLevel serverLevel) {
            // Recreates the stored type at the player's block position. load then replaces its
            // fields with the saved data, including its UUID, and moveTo puts it at the player's
            // exact position and yaw while keeping its own pitch.
            CompoundTag entityData = tag.getCompound("AssimilatedEntityData");
            ResourceLocation typeId = ResourceLocation.tryParse(tag.getString("AssimilatedEntityType"));
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(typeId);
            Entity respawned = type.create(serverLevel, null, serverPlayer.blockPosition(),
                    MobSpawnType.MOB_SUMMONED, true, false);
            if (respawned != null) {
                respawned.load(entityData);
                respawned.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                        serverPlayer.getYRot(), respawned.getXRot());
                serverLevel.addFreshEntityWithPassengers(respawned);

                // Only a former pack Direwolf rejoins, and it rejoins as leader if its restored
                // UUID equals the stored leader id or it was the star wolf. It is then marked, put
                // back in tracking with its star flag, and pack EP is spread again.
                if (tag.getBoolean("AssimilatedWasPack") && respawned instanceof DirewolfEntity wolf) {
                    boolean rejoinLeader = wolf.getUUID().equals(LordOfMagewolvesHelper.getPackLeaderId(tag))
                            || tag.getBoolean("AssimilatedWasStar");
                    LordOfMagewolvesHelper.markPackWolf(wolf, serverPlayer.getUUID(), rejoinLeader);
                    if (rejoinLeader) {
                        LordOfMagewolvesHelper.setPackLeaderId(instance, wolf.getUUID());
                    }
                    LordOfMagewolvesHelper.restoreWolfToTracking(instance, wolf.getUUID(), tag.getBoolean("AssimilatedWasStar"));
                    LordOfMagewolvesHelper.distributePackEp(serverPlayer, instance);
                }

                serverPlayer.displayClientMessage(
                        Component.translatable("trnightmare.skill.lord_of_magewolves.assim_released", respawned.getName())
                                .withStyle(ChatFormatting.GRAY), false);
            }
        }

        // The tag entries are cleared even when the type could not be created, so the next press
        // in mode 2 starts a new assimilation either way.
        tag.remove("AssimilatedEntityData");
        tag.remove("AssimilatedEntityType");
        tag.remove("AssimilatedWasPack");
        tag.remove("AssimilatedWasStar");
        instance.markDirty();
    }

    /**
     * Prefers a looked-at pack wolf, then the first resolved pack wolf in line of sight; returns
     * null if there is none.
     */
    private static LivingEntity findPackMember(ServerPlayer player, ManasSkillInstance instance) {
        LivingEntity lookingAt = LegacySkillHelper.getTargetingEntity(player, 8.0, false);
        if (lookingAt instanceof DirewolfEntity wolf && LordOfMagewolvesHelper.isPackWolf(wolf, player.getUUID())) {
            return wolf;
        }
        for (DirewolfEntity wolf : LordOfMagewolvesHelper.resolvePackWolves(player.serverLevel(),
                instance.getOrCreateTag(), player.getUUID())) {
            if (player.hasLineOfSight(wolf)) return wolf;
        }
        return null;
    }

    private static boolean isPackMember(ServerPlayer player, ManasSkillInstance instance, LivingEntity entity) {
        // Membership is decided by isPackWolf on the Direwolf with the player's UUID.
        return entity instanceof DirewolfEntity wolf
                && LordOfMagewolvesHelper.isPackWolf(wolf, player.getUUID());
    }

    // ─── Pack naming ─────────────────────────────────────────────────────────

    public static boolean setPackNameCommand(ServerPlayer player, String packName) {
        // Naming needs the skill learned and mastered; otherwise the player is told and false is
        // returned.
        ManasSkillInstance instance = LordOfMagewolvesHelper.getInstance(player);
        if (instance == null || !instance.isMastered(player)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.lord_of_magewolves.name_requires_master")
                            .withStyle(ChatFormatting.RED), false);
            return false;
        }
        // Names longer than 24 characters are cut to their first 24, so a 30-character name keeps
        // 24.
        if (packName.length() > 24) {
            packName = packName.substring(0, 24);
        }
        LordOfMagewolvesHelper.setPackName(instance, packName);
        // Each resolved wolf gets the visible name plus " Direwolf" and has its pack tier
        // reapplied from the stored EP, with the leader flag taken from the wolf itself.
        for (DirewolfEntity wolf : LordOfMagewolvesHelper.resolvePackWolves(player.serverLevel(), instance.getOrCreateTag(), player.getUUID())) {
            wolf.setCustomName(Component.literal(packName + " Direwolf"));
            wolf.setCustomNameVisible(true);
            double ep = LordOfMagewolvesHelper.getPackEp(instance.getOrCreateTag());
            LordOfMagewolvesHelper.applyPackTierToWolf(wolf, player, ep, true, LordOfMagewolvesHelper.isPackLeader(wolf));
        }
        player.displayClientMessage(
                Component.translatable("trnightmare.skill.lord_of_magewolves.named", packName)
                        .withStyle(ChatFormatting.GOLD), false);
        return true;
    }

}
