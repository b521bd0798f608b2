/*
 * Implements a unique skill with five selectable modes plus a toggled "steel" hardening, and reads
 * config values and knowledge points (Kp) through ImaginatorHelper. While toggled, onTick
 * re-applies a Kp-scaled armor modifier each tick and onTakenDamage scales down physical hits.
 * Once mastered, low health breaks the hardening: it stamps a cooldown in the instance tag, spends
 * magicule and grants a temporary regeneration skill. onPressed dispatches modes 0 to 3 (spawn
 * clones; swap with, hold or despawn clones; analyze a target; open the copy menu). Mode 4 runs
 * through onHeld, which keeps a target UUID and anchor in the instance tag until onRelease or a
 * failed check clears them.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The mode numbers 0 to 4 are shared by getModeName, getMagiculeCost, onPressed, onHeld and
 * onRelease, so changing the count or order means changing all of them together.
 */
public class ImaginatorSkill extends Skill {
    private static final ResourceLocation[] ICON_FRAMES =
            SkillIconFrames.build("imaginator", 13);
    /**
     * A one-element array is passed instead of an int, so the helper can change the value through
     * the reference even though the field is final. Because it is static, every instance of this
     * skill shares it.
     */
    private static final int[] ICON_TICK = {0};

    @Override
    public ResourceLocation getSkillIcon() {
        // Chooses the icon from the 13 frames built above, using the shared counter in ICON_TICK.
        return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 8);
    }

    /** "Steel Body" — the hardening's armor modifier. */
    private static final ResourceLocation STEEL_BODY_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "imaginator_steel_body");

    /** "Steel Break" — earliest game time at which the hardening may break again. */
    private static final String TAG_STEEL_BREAK_READY = "imaginator_steel_break_ready";

    /** "Environmental Control" — the held target and its anchor position. */
    private static final String TAG_ENV_TARGET = "imaginator_env_target";
    /**
     * Holds the target's block position as a packed long from BlockPos.asLong. holdInSpatialLock
     * gets it back through BlockPos.of.
     */
    private static final String TAG_ENV_ANCHOR = "imaginator_env_anchor";

    public ImaginatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The magicule cost of acquiring the skill comes straight from config.
        return ImaginatorHelper.cfg().mpAcquirement;
    }

    // --- Modes ------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must match the cases in getModeName and the dispatch in onPressed and onHeld.
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through modes 0 to max with wrap-around. With 5 modes, max is 4: going forward
        // from 4 gives 0, going in reverse from 0 gives 4, and going in reverse from 2 gives 1.
        int max = this.getModes(instance) - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // An out-of-range mode gets an empty name instead of throwing.
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.imaginator.clone_creation");
            case 1 -> Component.translatable("trnightmare.skill.mode.imaginator.clone_control");
            case 2 -> Component.translatable("trnightmare.skill.mode.imaginator.analyze");
            case 3 -> Component.translatable("trnightmare.skill.mode.imaginator.ability_copy");
            case 4 -> Component.translatable("trnightmare.skill.mode.imaginator.environmental_control");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Clone creation costs a fraction of the user's max magicule (for example, 1000 max times
        // a fraction of 0.1 gives 100). The other costs are flat config values. Clone control and
        // any unknown mode cost 0.
        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
        return switch (mode) {
            case 0 -> EnergyHelper.getMaxMagicule(entity) * c.cloneMpFraction;
            case 2 -> c.analyzeMpCost;
            case 3 -> c.copyMpCost;
            // Charged through the mode-4 isOutOfEnergy check, which onHeld makes once per 20 held
            // ticks.
            case 4 -> c.envMpPerSecond;
            default -> 0;
        };
    }

    // --- Toggleable: Steel Hardening --------------------------------------

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed whenever the mastery value is zero or more.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only the server changes attributes and plays the sound. The client call returns before
        // doing anything.
        if (entity.level().isClientSide()) return;
        applySteelBody(instance, entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removal does not depend on the side, and it does nothing if the modifier is absent.
        removeSteelBody(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The modifier is added as a permanent modifier, so without this step the bonus armor
        // would stay on the entity after the skill is gone.
        removeSteelBody(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is limited to the toggled state, so both the armor refresh and the break check
        // run only while hardened.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Once mastered, a hardening at low health breaks into regeneration
        if (instance.isMastered(entity) && shouldBreakHardening(instance, entity)) {
            // Returns right away so that applySteelBody does not put the armor back after the
            // break has just turned the hardening off.
            breakIntoRegeneration(instance, entity);
            return;
        }

        // Re-apply the armor modifier at the current Kp
        applySteelBody(instance, entity);
    }

    /**
     * The reduction is a percentage: Kp times steelReductionPerKp, capped at steelMaxReduction.
     * For example, 40 Kp at 0.5 per Kp gives 20, which turns a 10-damage hit into 8. The method
     * always returns true, whether or not it reduced the damage.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource source, Changeable<Float> amount) {
        // While hardened, physical attacks are reduced according to Kp
        if (instance.isToggled() && TensuraDamageHelper.isPhysicalAttack(source)) {
            NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
            double reduction = Math.min(c.steelMaxReduction,
                    ImaginatorHelper.knowledgePoints(instance) * c.steelReductionPerKp);
            amount.set((float) (amount.get() * (1 - reduction / 100.0)));
        }
        return true;
    }

    /**
     * Armor equals Kp times steelArmorPerKp, capped at steelMaxArmor. This runs every tick while
     * toggled, so the early return below avoids removing and re-adding an identical modifier each
     * tick.
     */
    private static void applySteelBody(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
        double armor = Math.min(c.steelMaxArmor,
                ImaginatorHelper.knowledgePoints(instance) * c.steelArmorPerKp);
        AttributeInstance attribute = entity.getAttribute(Attributes.ARMOR);
        if (attribute == null) return;

        AttributeModifier existing = attribute.getModifier(STEEL_BODY_ID);
        // Any change in Kp changes the amount and so falls through to the replace step.
        if (existing != null && existing.amount() == armor) return;

        // The old modifier is removed first so that, when the computed armor is zero or less, no
        // modifier is left at all.
        attribute.removeModifier(STEEL_BODY_ID);
        if (armor > 0) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(STEEL_BODY_ID, armor,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Used by toggle-off, by forgetting the skill and by the regeneration break.
     */
    private static void removeSteelBody(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ARMOR);
        if (attribute != null) {
            attribute.removeModifier(STEEL_BODY_ID);
        }
    }

    /** Breaks only with enough Kp, low health and the break cooldown elapsed. */
    private static boolean shouldBreakHardening(ManasSkillInstance instance, LivingEntity entity) {
        // An absent cooldown key reads as 0, so the first break is never blocked by cooldown.
        // Example: with a health fraction of 0.3, an entity at 5 of 20 health qualifies because 5
        // < 6.
        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
        return ImaginatorHelper.knowledgePoints(instance) >= c.steelUltraspeedKp
                && entity.getHealth() < entity.getMaxHealth() * c.steelBreakHealthFraction
                && entity.level().getGameTime()
                >= instance.getOrCreateTag().getLong(TAG_STEEL_BREAK_READY);
    }

    /**
     * The hardening is switched off and its cooldown stamped before the magicule check. If the
     * user cannot pay, the hardening still breaks and the cooldown still runs, but no
     * regeneration, particles or message follow.
     */
    private static void breakIntoRegeneration(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();

        // The hardening turns off and goes on cooldown
        instance.setToggled(false);
        removeSteelBody(entity);
        // The cooldown is config seconds converted to game ticks at 20 per second. For example, 60
        // seconds makes the break ready again 1200 ticks from now.
        instance.getOrCreateTag().putLong(TAG_STEEL_BREAK_READY,
                entity.level().getGameTime() + (long) c.steelBreakCooldown * 20L);
        // Marks the instance as changed, since the toggle state and the tag were both modified.
        instance.markDirty();

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double cost = EnergyHelper.getMaxMagicule(entity) * c.steelBreakMpFraction;
        // The cost is a fraction of max magicule and is taken from current magicule only when
        // current magicule covers it in full.
        if (existence.getMagicule() < cost) return; // not enough magicule
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();

        int kp = ImaginatorHelper.knowledgePoints(instance);
        // At steelInfiniteKp or more Kp the granted skill is Infinite Regeneration. Otherwise it
        // is Ultraspeed Regeneration.
        ManasSkill regen = kp >= c.steelInfiniteKp
                ? ExtraSkills.INFINITE_REGENERATION.get()
                : ExtraSkills.ULTRASPEED_REGENERATION.get();

        // Grant the regeneration skill temporarily if it isn't learned already
        if (SkillAPI.getSkillsFrom(entity).getSkill(regen).isEmpty()) {
            // The duration is the config seconds scaled by potency and rounded, so 10 seconds at
            // potency 1.25 gives 12.5, which rounds to 13.
            int seconds = (int) Math.round(c.steelRegenSeconds
                    * ImaginatorHelper.potency(instance));
            TensuraSkillInstance granted = new TensuraSkillInstance(regen);
            // Tags the granted instance with this skill as its creator.
            granted.getOrCreateTag().putString("Creator", "trnightmare:imaginator");
            granted.setRemoveTime(seconds);
            granted.setToggled(true);
            SkillHelper.learnSkill(entity, granted, seconds);
        }

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.HEART, 1.0, 8);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
        // Only players get the action-bar notice naming the regeneration skill.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.imaginator.steel_break", regen.getName())
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    // --- Instant modes ----------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Mode 4 falls to the default and does nothing here, because Environmental Control works
        // only through onHeld and onRelease.
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case 0 -> createClones(instance, entity, mode);
            case 1 -> controlClones(instance, entity, mode);
            case 2 -> analyze(instance, entity, mode);
            case 3 -> {
                if (entity instanceof ServerPlayer player) {
                    // Only server players can open the copy menu; other entities do nothing in
                    // mode 3.
                    ImaginatorHelper.openMenu(player, instance);
                }
            }
            default -> {}
        }
    }

    /** Max alive clones: base + Kp headroom, tighter before mastery. */
    public static int cloneLimit(ManasSkillInstance instance, LivingEntity entity) {
        // Every perKp Kp adds one clone on top of the base, up to the cap, and integer division
        // floors the result. For example, base 1 with 25 Kp at 10 Kp per extra gives 1 + 2 = 3,
        // unless the cap is lower. Math.max guards against a config value of 0 or less.
        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
        int cap = instance.isMastered(entity) ? c.cloneCapMastered : c.cloneCap;
        int perKp = Math.max(1, c.cloneKpPerExtra);
        return Math.min(cap, c.cloneBase + ImaginatorHelper.knowledgePoints(instance)
                / perKp);
    }

    private void createClones(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Summoning needs a ServerLevel, so any other level returns without any effect.
        if (!(entity.level() instanceof ServerLevel level)) return;

        int limit = cloneLimit(instance, entity);
        // Clones that already exist count toward the limit before any new ones are spawned.
        int existing = ImaginatorHelper.clonesOf(entity).size();
        if (existing >= limit) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.imaginator.clone_limit", limit)
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Sneaking fills all remaining headroom at once: a limit of 3 with 1 existing spawns 2. A
        // normal press spawns a single clone.
        int toSpawn = entity.isShiftKeyDown() ? limit - existing : 1;

        int spawned = 0;
        for (int i = 0; i < toSpawn; i++) {
            // Stop cleanly once the MP runs out mid-burst
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) break;

            // Each clone is placed at a random point on a circle of radius 1.5 blocks around the
            // user, at the user's height.
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            Vec3 pos = entity.position().add(Math.cos(angle) * 1.5, 0, Math.sin(angle) * 1.5);
            // The clone gets the user's base max magicule and current magicule, and copies all
            // skills.
            CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, level,
                    EnergyHelper.getBaseMaxMagicule(entity),
                    TensuraStorages.getExistenceFrom(entity).getMagicule(),
                    CloneEntity.CopySkill.ALL, pos);
            if (clone == null) break; // summoning failed

            // Mark the clone as this user's Imaginator clone
            clone.getPersistentData().putUUID("trnightmare_imaginator_owner",
                    entity.getUUID());
            // Every equipment slot is mirrored as a fake item. copy() gives the clone its own
            // stack instead of sharing the user's.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                clone.addFakeItem(slot, entity.getItemBySlot(slot).copy());
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.END_ROD, 1.0, 10);
            spawned++;
        }

        if (spawned == 0) return; // nothing spawned → nothing learned, no cooldown
        // Mastery and cooldown are applied once per press, no matter how many clones the burst
        // produced.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(ImaginatorHelper.cfg().cloneCooldown, mode);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (entity instanceof Player player) {
            // The message shows the new total against the limit.
            player.displayClientMessage(Component.translatable("trnightmare.skill.imaginator.clones",
                            existing + spawned, limit)
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    private void controlClones(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only the user's own Imaginator clones can be targeted
        CloneEntity target = ObjectSelectionHelper.getTargetingEntity(CloneEntity.class,
                entity, 30.0, 0.2, false);
        // A clone that is not the user's own Imaginator clone is treated as no target. With sneak
        // held, the code then takes the despawn-all branch.
        if (target != null && !ImaginatorHelper.isImaginatorClone(target, entity)) {
            target = null;
        }

        if (entity.isShiftKeyDown()) {
            // Shift + click: despawn all clones, or toggle hold/follow on the targeted one
            List<CloneEntity> clones = target != null ? List.of(target)
                    : ImaginatorHelper.clonesOf(entity);
            if (clones.isEmpty()) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.imaginator.no_clone").withStyle(ChatFormatting.RED), true);
                }
                return;
            }
            // With no targeted clone, every own clone is discarded and the control cooldown
            // starts.
            if (target == null) {
                clones.forEach(CloneEntity::discard);
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.imaginator.clone_despawn")
                            .withStyle(ChatFormatting.AQUA), true);
                }
                instance.setCoolDown(ImaginatorHelper.cfg().cloneControlCooldown, mode);
                return;
            }
            // Hold and follow flip based on the targeted clone's current static state.
            boolean hold = !clones.get(0).isStatic();
            clones.forEach(clone -> clone.setStatic(hold));
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(hold
                                ? "trnightmare.skill.imaginator.clone_hold"
                                : "trnightmare.skill.imaginator.clone_follow")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            instance.setCoolDown(ImaginatorHelper.cfg().cloneControlCooldown, mode);
            return;
        }

        // Click: swap places with the targeted own clone
        if (target == null) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.imaginator.no_clone").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // The user's position and rotation are saved before the user moves, so the clone can be
        // sent to the spot the user left.
        Vec3 selfPos = entity.position();
        float selfYaw = entity.getYRot();
        float selfPitch = entity.getXRot();
        Vec3 clonePos = target.position();
        if (entity instanceof ServerPlayer player) {
            // Players go through ServerPlayer.teleportTo with the level, which also moves the
            // player's client. Other entities just use moveTo.
            player.teleportTo(player.serverLevel(), clonePos.x, clonePos.y, clonePos.z,
                    target.getYRot(), target.getXRot());
        } else {
            entity.moveTo(clonePos.x, clonePos.y, clonePos.z, target.getYRot(), target.getXRot());
        }
        target.moveTo(selfPos.x, selfPos.y, selfPos.z, selfYaw, selfPitch);

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1.0, 16);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL, 1.0, 16);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 1.3F);
        // The cooldown starts only after a successful swap. Pressing with no target sets no
        // cooldown.
        instance.setCoolDown(ImaginatorHelper.cfg().cloneControlCooldown, mode);
    }

    /**
     * With no target the method returns before any energy or cooldown. The cooldown is set before
     * the success roll, so a failed roll still waits out the full cooldown.
     */
    private void analyze(ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.analyzeRange, false);
        if (target == null) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.imaginator.no_target").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        instance.setCoolDown(c.analyzeCooldown, mode);

        // Success chance drops against targets with more EP, down to a configured minimum
        double userEp = EnergyHelper.getMaxEP(entity);
        double targetEp = EnergyHelper.getMaxEP(target);
        // A target with no more max EP than the user, or with no EP at all, is always analyzed.
        // Otherwise the chance is the EP ratio with a configured floor, multiplied by potency.
        // Example: 500 against 2000 with a floor of 0.1 gives 0.25, and at potency 1.2 that
        // becomes 0.3. The targetEp <= 0 test also prevents division by zero.
        double chance = targetEp <= userEp || targetEp <= 0 ? 1.0
                : Math.max(c.analyzeMinChance, userEp / targetEp)
                * ImaginatorHelper.potency(instance);
        // Potency can push the chance above 1, so it is capped. A random roll at or above the
        // chance counts as a failure.
        if (entity.getRandom().nextDouble() >= Math.min(1.0, chance)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.imaginator.analyze_failed", target.getDisplayName())
                        .withStyle(ChatFormatting.RED), false);
            }
            return;
        }

        // Record the species; a new one may grant Kp
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        // Kp is granted only when config allows it, the type has a registry key and
        // recordEntityType returns a positive reward.
        if (c.analyzeGrantsKp && typeId != null) {
            int reward = ImaginatorHelper.recordEntityType(instance, typeId);
            if (reward > 0) ImaginatorHelper.addKnowledgePoints(instance, entity, reward);
        }

        // Collect the target's skills that the user's Kp can read
        int kp = ImaginatorHelper.knowledgePoints(instance);
        List<ResourceLocation> readable = new ArrayList<>();
        int locked = 0;
        // Skills with no resolvable type, or whose type has a negative requirement, are skipped
        // without being counted. Skills beyond the user's Kp count as locked. Readable skills are
        // gathered by registry id.
        for (ManasSkillInstance skillInstance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            SkillType type = ImaginatorHelper.typeOf(skillInstance.getSkill());
            if (type == null) continue;
            int required = ImaginatorHelper.kpRequirement(type);
            if (required < 0) continue; // no requirement for this type
            if (kp < required) { locked++; continue; } // not enough Kp yet
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skillInstance.getSkill());
            if (id != null) readable.add(id);
        }
        // The value returned by recordAnalyzed is shown as the "added" count in the message, next
        // to the readable and locked counts.
        int added = ImaginatorHelper.recordAnalyzed(instance, readable);
        // Mastery is gained only after a successful roll.
        instance.addMasteryPoint(entity);

        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.0, 24);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.imaginator.analyzed", target.getDisplayName(),
                            readable.size(), added, locked)
                    .withStyle(ChatFormatting.AQUA), false);
        }
    }

    // --- Toggleable-by-hold: Environmental Control ------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold just continues; all work happens on the server.
        if (entity.level().isClientSide()) return true;

        // Only active while Environmental Control is the selected mode
        if (SkillInstanceCompat.getActiveMode(entity, instance) != 4) return false;

        NightmareUniqueSkillConfig.Imaginator c = ImaginatorHelper.cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // A target stored from earlier ticks is reused. Only when there is none is a new one
        // picked, with its UUID and its current block position saved as the anchor.
        LivingEntity target = resolveEnvTarget(tag, entity);
        if (target == null) {
            target = ObjectSelectionHelper.getTargetingEntity(entity, c.envRange, false);
            if (target == null) return false;
            tag.putUUID(TAG_ENV_TARGET, target.getUUID());
            tag.putLong(TAG_ENV_ANCHOR, target.blockPosition().asLong());
        }
        // The squared distance is compared against (2 × envRange)², so the target may drift to
        // twice the pickup range. With a range of 10, the hold breaks beyond 20 blocks.
        if (!target.isAlive() || target.distanceToSqr(entity)
                > c.envRange * c.envRange * 4.0) {
            // A dead or out-of-range target ends the hold
            clearEnvTarget(tag);
            return false;
        }

        // Kp decides which of the tiers below are active. Potency scales the effect durations and
        // the suffocation damage.
        int kp = ImaginatorHelper.knowledgePoints(instance);
        double potency = ImaginatorHelper.potency(instance);

        // Spatial lock is enforced every tick, not just on the application interval
        if (kp >= c.envSpatialLockKp) {
            // Runs every held tick, before the once-per-second gate below.
            holdInSpatialLock(target, BlockPos.of(tag.getLong(TAG_ENV_ANCHOR)));
        }

        if (heldTicks % 20 != 0) return true; // apply on 1-second intervals

        // When energy runs out, the stored target is cleared and the hold ends.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 4)) {
            clearEnvTarget(tag);
            return false;
        }
        // For example, potency 1.5 gives 60 ticks. Since the effects are reapplied every 20 ticks,
        // they last for as long as the hold continues.
        int duration = (int) Math.round(40.0 * potency); // two seconds scaled by potency, refreshed each interval

        // Water is conjured in a square around the target's feet, at the same height: 3×3 at
        // radius 1, or 5×5 once the large tier is reached. The large tier also raises the Burden
        // amplifier from 0 to 2 and the Slowness amplifier from 1 to 2.
        if (kp >= c.envWaterSmallKp && entity.level() instanceof ServerLevel level) {
            boolean large = kp >= c.envWaterLargeKp;
            int radius = large ? 2 : 1;
            BlockPos feet = target.blockPosition();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    ImaginatorHelper.conjureWater(level, feet.offset(dx, 0, dz));
                }
            }
            addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.BURDEN), duration, large ? 2 : 0), entity, mode);
            addEffect(target, new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    duration, large ? 2 : 1), entity, mode);
        }

        if (kp >= c.envAirlessKp) {
            // Drain the target's air and deal suffocation damage
            target.setAirSupply(Math.max(-20, target.getAirSupply() - 60));
            // Suffocation damage equals envAirlessDamage times potency, credited to the user's
            // level damage source.
            target.hurt(LegacyTensuraDamageSources.suffocate(entity.level()),
                    (float) (c.envAirlessDamage * potency));
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.BUBBLE_POP, 1.0, 10);
        }
        // The Spatial Blockade effect shares the envSpatialLockKp threshold with the per-tick
        // position clamp above.
        if (kp >= c.envSpatialLockKp) {
            addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.SPATIAL_BLOCKADE), duration, 0), entity, mode);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.REVERSE_PORTAL, 1.0, 10);
        }

        // Mastery is gained once per interval that passes the energy check.
        instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Release only acts while mode 4 is selected. It clears the target so that the next hold
        // picks a new one.
        if (entity.level().isClientSide()) return;
        if (SkillInstanceCompat.getActiveMode(entity, instance) != 4) return;
        clearEnvTarget(instance.getOrCreateTag());
        instance.markDirty();
        // A tap shorter than 20 ticks ends without a cooldown.
        if (heldTicks >= 20) { // cooldown only after holding for at least a second
            instance.setCoolDown(ImaginatorHelper.cfg().envCooldown, 4);
        }
    }

    /**
     * Passes this skill and the mode along, so the helper can tie the effect to its source.
     */
    private void addEffect(LivingEntity target, MobEffectInstance effect, LivingEntity source, int mode) {
        TensuraMobEffect.addEffect(target, effect, source, this, mode);
    }

    /** Confines the target to a one-block radius around the anchor (XZ only). */
    private static void holdInSpatialLock(LivingEntity target, BlockPos anchor) {
        // Horizontal movement is limited to a 2-block square centred on the middle of the anchor
        // block. For example, an anchor x of 10 allows 9.5 to 11.5, so a target at 12.3 is pulled
        // back to 11.5. Height is not limited.
        double cx = anchor.getX() + 0.5;
        double cz = anchor.getZ() + 0.5;
        double clampedX = Math.max(cx - 1, Math.min(cx + 1, target.getX()));
        double clampedZ = Math.max(cz - 1, Math.min(cz + 1, target.getZ()));
        // A target already inside the square is left untouched.
        if (clampedX == target.getX() && clampedZ == target.getZ()) return;
        target.teleportTo(clampedX, target.getY(), clampedZ);
        // Horizontal velocity is zeroed and vertical velocity kept, so the target cannot keep
        // pushing outward. hurtMarked flags the velocity change so it is sent to clients.
        target.setDeltaMovement(0, target.getDeltaMovement().y, 0);
        target.hurtMarked = true;
    }

    @Nullable
    private static LivingEntity resolveEnvTarget(CompoundTag tag, LivingEntity entity) {
        // A missing UUID or a non-server level returns null, which makes onHeld pick a new target.
        if (!tag.hasUUID(TAG_ENV_TARGET) || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity found = level.getEntity(tag.getUUID(TAG_ENV_TARGET));
        // An unloaded or non-living entity also gives null. The stale UUID is then overwritten by
        // onHeld's next pick, or the hold ends if nothing is in view.
        return found instanceof LivingEntity living ? living : null;
    }

    private static void clearEnvTarget(CompoundTag tag) {
        // Both keys are always removed together, so the anchor never outlives the target it
        // belongs to.
        tag.remove(TAG_ENV_TARGET);
        tag.remove(TAG_ENV_ANCHOR);
    }
}
