/*
 * Runs a unique skill on the server with three modes that share one NBT tag on the skill instance.
 * Curse Crystal spends seals to make a looked-at target the owner's permanent subordinate, and
 * records a seal count and expiry for it under its UUID. Thought Guidance buffs nearby
 * subordinates, and Thought Manipulation toggles a stored command that sets their effects. Every
 * tick and before every key press, refreshControls rebuilds the controlled-target list and
 * recomputes used and available seals. syncDamagePenalty then turns the used-seal count into an
 * attack-damage modifier, which forgetting the skill or dying clears along with all controls.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A unique-type skill whose per-player state lives entirely in the instance tag, so the single
 * class instance holds no per-entity fields.
 */
public class RulerSkill extends Skill {

    /**
     * Mode indices cycled by nextMode as 0, 1, 2, then back to 0; onPressed treats any value other
     * than 0 or 1 as Thought Manipulation.
     */
    public static final int MODE_CURSE_CRYSTAL = 0;
    public static final int MODE_THOUGHT_GUIDANCE = 1;
    public static final int MODE_THOUGHT_MANIPULATION = 2;

    /**
     * Keys inside the instance tag; the controlled-targets compound maps a target UUID string to a
     * compound holding "seals" and "expires".
     */
    private static final String TAG_SEAL_CAP = "ruler_seal_cap";
    private static final String TAG_CONTROLLED_TARGETS = "ruler_controlled_targets";
    private static final String TAG_AVAILABLE_SEALS = "ruler_available_seals";
    private static final String TAG_USED_SEALS = "ruler_used_seals";
    private static final String TAG_COMMAND_MODE = "ruler_command_mode";

    /**
     * The two values toggled by handleThoughtManipulation and stored under TAG_COMMAND_MODE; an
     * absent tag reads as 0, that is meat shield.
     */
    private static final int COMMAND_MEAT_SHIELD = 0;
    private static final int COMMAND_RAMPAGE = 1;

    /**
     * At 20 ticks per second these are 12000 ticks (10 minutes), 1200 ticks (1 minute) and 400
     * ticks (20 seconds); CONTROL_RANGE is the distance passed to target selection.
     */
    private static final int CONTROL_DURATION_TICKS = 20 * 60 * 10;
    private static final int THOUGHT_GUIDANCE_DURATION_TICKS = 20 * 60;
    private static final int COMMAND_EFFECT_DURATION_TICKS = 20 * 20;
    private static final int CONTROL_RANGE = 12;

    /**
     * Seal-cost factors summed by calculateRequiredSeals, plus the attack-damage penalty of 4
     * percent per used seal.
     */
    private static final double EP_THRESHOLD = 2_000_000D;
    private static final int SPIRITUAL_NULLIFICATION_EXTRA_SEALS = 5;
    private static final int AWAKE_EXTRA_SEALS = 2;
    private static final int HIGHER_EP_EXTRA_SEALS = 4;
    private static final int SEAL_PENALTY_PERCENT = 4;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/skill/ruler.png");

    public RulerSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Falls back to a freshly built default section when the registry has no config or no Ruler
     * section, so callers never dereference null.
     */
    private static NightmareUniqueSkillConfig.Ruler cfg() {
        NightmareUniqueSkillConfig root =
                ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.Ruler != null
                ? root.Ruler
                : new NightmareUniqueSkillConfig.Ruler();
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity != null && !entity.level().isClientSide();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Refresh runs first so that the penalty is computed from the pruned, recounted used-seal
        // total.
        refreshControls(instance, entity);
        syncDamagePenalty(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cap and available seals are copied from config only here; getSealCap later reads the
        // tag, so a config change does not alter the cap of an already learned skill.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_SEAL_CAP, cfg().maxCurseSeals);
        tag.putInt(TAG_AVAILABLE_SEALS, cfg().maxCurseSeals);
        tag.putInt(TAG_USED_SEALS, 0);
        tag.putInt(TAG_COMMAND_MODE, COMMAND_MEAT_SHIELD);
        syncDamagePenalty(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Releases silently, without chat messages, before the parent class handles forgetting.
        releaseAllControls(instance, entity, false);
        removeDamageModifier(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        releaseAllControls(instance, entity, false);
        removeDamageModifier(entity);
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Reverse from 0 wraps to 2 and from 2 gives 1; forward from 2 wraps to 0.
            return mode == MODE_CURSE_CRYSTAL ? MODE_THOUGHT_MANIPULATION : mode - 1;
        }
        return mode == MODE_THOUGHT_MANIPULATION ? MODE_CURSE_CRYSTAL : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CURSE_CRYSTAL ->
                    Component.translatable("trnightmare.skill.mode.ruler.curse_crystal");
            case MODE_THOUGHT_GUIDANCE ->
                    Component.translatable("trnightmare.skill.mode.ruler.thought_guidance");
            case MODE_THOUGHT_MANIPULATION ->
                    Component.translatable("trnightmare.skill.mode.ruler.thought_manipulation");
            // Out-of-range modes get an empty name rather than an exception.
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Refreshing first makes available seals and ownership current, so expired or vanished
        // targets free their seals before this press is evaluated.
        refreshControls(instance, entity);
        if (mode == MODE_CURSE_CRYSTAL) {
            handleCurseCrystal(instance, entity);
        } else if (mode == MODE_THOUGHT_GUIDANCE) {
            handleThoughtGuidance(instance, entity);
        } else {
            handleThoughtManipulation(instance, entity);
        }
    }

    private void handleCurseCrystal(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }

        // Sneaking while pressing in this mode drops every control and reports each released
        // target.
        if (player.isShiftKeyDown()) {
            releaseAllControls(instance, entity, true);
            return;
        }

        // The owner itself is rejected, so the skill cannot spend seals on its user.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, CONTROL_RANGE, false);
        if (target == null || target == entity) {
            entity.sendSystemMessage(Component.translatable("trnightmare.skill.ruler.no_target").withStyle(ChatFormatting.RED));
            return;
        }

        // For example, a cost of 4 with 3 available seals fails with a message showing both
        // numbers and changes nothing.
        int requiredSeals = calculateRequiredSeals(entity, target);
        int availableSeals = getAvailableSeals(instance);
        if (availableSeals < requiredSeals) {
            entity.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.ruler.insufficient_seals", requiredSeals, availableSeals
            ).withStyle(ChatFormatting.RED));
            return;
        }

        applyControl(instance, entity, target, requiredSeals);
    }

    private void handleThoughtGuidance(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }

        // Gathers every subordinate within 64 blocks, whether or not it is held by a seal.
        List<LivingEntity> subordinates = collectSubordinates(player);
        if (subordinates.isEmpty()) {
            entity.sendSystemMessage(Component.translatable("trnightmare.skill.ruler.no_subordinates").withStyle(ChatFormatting.YELLOW));
            return;
        }

        for (LivingEntity subordinate : subordinates) {
            // Every effect, good or bad, is stripped before Inspiration at amplifier 1 is applied
            // for 1200 ticks, not ambient, with hidden particles and a visible icon.
            subordinate.removeAllEffects();
            subordinate.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                    THOUGHT_GUIDANCE_DURATION_TICKS,
                    1,
                    false,
                    false,
                    true
            ));
        }

        // Non-player subordinates held by the curse seal gain Sentient Being if they lack it
        for (LivingEntity subordinate : subordinates) {
            if (subordinate instanceof Player) {
                continue;
            }
            if (!isControlledBy(subordinate, player)) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(subordinate).getSkill(UniqueSkills.SENTIENT_BEING.get()).isPresent()) {
                continue;
            }

            // Only seal-controlled non-players that lack the skill get it, starting at mastery 0.
            TensuraSkillInstance sentientBeing = new TensuraSkillInstance(UniqueSkills.SENTIENT_BEING.get());
            sentientBeing.setMastery(0);
            SkillHelper.learnSkill(subordinate, sentientBeing);
        }

        entity.sendSystemMessage(Component.translatable("trnightmare.skill.ruler.guidance_cast").withStyle(ChatFormatting.GREEN));
    }

    private void handleThoughtManipulation(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }

        // Flips the stored command, so the first press on a fresh tag (0, meat shield) switches to
        // rampage.
        int nextMode = instance.getOrCreateTag().getInt(TAG_COMMAND_MODE) == COMMAND_MEAT_SHIELD
                ? COMMAND_RAMPAGE
                : COMMAND_MEAT_SHIELD;
        instance.getOrCreateTag().putInt(TAG_COMMAND_MODE, nextMode);

        // Applies to all nearby subordinates, not only seal-controlled ones; each pair of
        // amplifier-0 effects lasts 400 ticks and replaces nothing else.
        for (LivingEntity subordinate : collectSubordinates(player)) {
            if (nextMode == COMMAND_MEAT_SHIELD) {
                subordinate.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, COMMAND_EFFECT_DURATION_TICKS, 0, false, false, true
                ));
                subordinate.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, COMMAND_EFFECT_DURATION_TICKS, 0, false, false, true
                ));
            } else {
                subordinate.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_BOOST, COMMAND_EFFECT_DURATION_TICKS, 0, false, false, true
                ));
                subordinate.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SPEED, COMMAND_EFFECT_DURATION_TICKS, 0, false, false, true
                ));
            }
        }

        MutableComponent modeMessage = nextMode == COMMAND_MEAT_SHIELD
                ? Component.translatable("trnightmare.skill.ruler.command_meat_shield")
                : Component.translatable("trnightmare.skill.ruler.command_rampage");
        entity.sendSystemMessage(modeMessage.withStyle(ChatFormatting.GOLD));
    }

    private void applyControl(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, int requiredSeals) {
        CompoundTag tag = instance.getOrCreateTag();
        // getCompound hands back a detached empty compound when the key is missing, which is why
        // the result is put back into the tag below.
        CompoundTag controlled = tag.getCompound(TAG_CONTROLLED_TARGETS);
        long expiry = getControlExpiry(owner, target);

        CompoundTag entry = new CompoundTag();
        entry.putInt("seals", requiredSeals);
        entry.putLong("expires", expiry);
        // Re-controlling the same UUID overwrites its entry while used seals still grow by the new
        // cost; the next refreshControls recomputes the total from the stored entries.
        controlled.put(target.getUUID().toString(), entry);
        tag.put(TAG_CONTROLLED_TARGETS, controlled);

        int usedSeals = Math.max(0, tag.getInt(TAG_USED_SEALS) + requiredSeals);
        tag.putInt(TAG_USED_SEALS, usedSeals);
        // Available equals cap minus used, floored at 0; for example, cap 10 and used 7 leave 3.
        tag.putInt(TAG_AVAILABLE_SEALS, Math.max(0, getSealCap(instance) - usedSeals));

        // Ownership is what isControlledBy later checks, so without this the next refresh would
        // drop the entry as uncontrolled.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null) {
            existence.setPermanentOwner(owner.getUUID());
            existence.markDirty();
        }

        owner.sendSystemMessage(Component.translatable(
                "trnightmare.skill.ruler.controlled", target.getName(), requiredSeals
        ).withStyle(ChatFormatting.DARK_PURPLE));

        // Applies the new penalty immediately instead of waiting for the next tick.
        syncDamagePenalty(instance, owner);
    }

    /**
     * Rebuilds the controlled list into a new compound and recomputes used seals as the sum of the
     * entries that survive. For example, cap 10 with surviving entries of 3 and 2 seals gives used
     * 5 and available 5.
     */
    private void refreshControls(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag controlled = tag.getCompound(TAG_CONTROLLED_TARGETS);
        long now = owner.level().getGameTime();
        int usedSeals = 0;
        CompoundTag nextControlled = new CompoundTag();

        for (String key : controlled.getAllKeys()) {
            CompoundTag entry = controlled.getCompound(key);
            long expires = entry.getLong("expires");
            // An expires value of -1 never matches, so untimed controls survive until the target
            // is gone or no longer owned.
            if (expires > 0L && now >= expires) {
                UUID expiredId = parseUuid(key);
                LivingEntity expired = expiredId == null ? null : findLiving(owner, expiredId);
                IExistence existence = expired == null ? null : TensuraStorages.getExistenceFrom(expired);
                // Ownership is cleared only for a loaded target that still names this owner, and
                // the expired entry is dropped either way.
                if (existence != null && owner.getUUID().equals(existence.getPermanentOwner())) {
                    existence.setPermanentOwner(null);
                    existence.markDirty();
                }
                continue;
            }

            UUID targetId = parseUuid(key);
            if (targetId == null) {
                continue;
            }

            // Targets not found in the owner's current level, or no longer owned or subordinate,
            // are dropped without their ownership being touched, and their seals are freed.
            LivingEntity target = findLiving(owner, targetId);
            if (target == null || !isControlledBy(target, owner)) {
                continue;
            }

            usedSeals += entry.getInt("seals");
            nextControlled.put(key, entry);
        }

        tag.put(TAG_CONTROLLED_TARGETS, nextControlled);
        tag.putInt(TAG_USED_SEALS, usedSeals);
        tag.putInt(TAG_AVAILABLE_SEALS, Math.max(0, getSealCap(instance) - usedSeals));
    }

    private void releaseAllControls(ManasSkillInstance instance, LivingEntity owner, boolean notify) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag controlled = tag.getCompound(TAG_CONTROLLED_TARGETS);

        // Iterates over a copy of the key set.
        for (String key : new ArrayList<>(controlled.getAllKeys())) {
            UUID targetId = parseUuid(key);
            if (targetId == null) {
                continue;
            }

            LivingEntity target = findLiving(owner, targetId);
            if (target == null) {
                continue;
            }

            // Clears the permanent owner of each loaded target without checking who owns it;
            // unloaded targets keep their owner, although their entries are removed below.
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            if (existence != null) {
                existence.setPermanentOwner(null);
                existence.markDirty();
            }

            if (notify) {
                owner.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.ruler.released", target.getName()
                ).withStyle(ChatFormatting.BLUE));
            }
        }

        tag.remove(TAG_CONTROLLED_TARGETS);
        tag.putInt(TAG_USED_SEALS, 0);
        // With no controls left, available seals return to the full stored cap.
        tag.putInt(TAG_AVAILABLE_SEALS, getSealCap(instance));
        removeDamageModifier(owner);
    }

    /**
     * Converts used seals into a negative total multiplier. For example, 5 seals give -0.20, which
     * ADD_MULTIPLIED_TOTAL applies as a factor of 0.8 on attack damage; at 25 seals the factor
     * reaches zero.
     */
    private void syncDamagePenalty(ManasSkillInstance instance, LivingEntity entity) {
        int usedSeals = Math.max(0, instance.getOrCreateTag().getInt(TAG_USED_SEALS));
        if (usedSeals <= 0) {
            removeDamageModifier(entity);
            return;
        }

        final double multiplier = -(usedSeals * (SEAL_PENALTY_PERCENT / 100.0D));
        applyDamageModifier(entity, multiplier);
    }

    private void applyDamageModifier(LivingEntity entity, double multiplier) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute == null) {
            return;
        }
        // The old modifier is removed first because adding a modifier whose id is already present
        // fails.
        attribute.removeModifier(modifierId(entity));
        attribute.addTransientModifier(new AttributeModifier(
                modifierId(entity),
                multiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private void removeDamageModifier(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute != null) {
            attribute.removeModifier(modifierId(entity));
        }
    }

    /**
     * The id is derived from the entity's UUID, so apply and remove always target the same
     * modifier for that entity.
     */
    private ResourceLocation modifierId(LivingEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "ruler_damage_penalty_" + entity.getUUID());
    }

    /**
     * Sums costs starting at 1: EP over two million adds 1, awakened adds 2, EP above the owner's
     * adds 4, an ultimate skill adds 1 and spiritual attack nullification adds 5, for at most 14.
     * For example, an awakened 3M-EP target facing a 5M-EP owner costs 1 + 1 + 2 = 4.
     */
    private int calculateRequiredSeals(LivingEntity owner, LivingEntity target) {
        int seals = 1;

        double targetEp = EnergyHelper.getMaxEP(target);
        if (targetEp > EP_THRESHOLD) {
            seals += 1;
        }
        if (hasAwakenedFlag(target)) {
            seals += AWAKE_EXTRA_SEALS;
        }
        if (targetEp > EnergyHelper.getMaxEP(owner)) {
            seals += HIGHER_EP_EXTRA_SEALS;
        }
        if (hasUltimateSkill(target)) {
            seals += 1;
        }
        if (hasSpiritualAttackNullification(target)) {
            seals += SPIRITUAL_NULLIFICATION_EXTRA_SEALS;
        }

        return seals;
    }

    /**
     * True if any of the three persistent-data booleans is set; missing keys read as false.
     */
    private boolean hasAwakenedFlag(LivingEntity entity) {
        return entity.getPersistentData().getBoolean("awakened")
                || entity.getPersistentData().getBoolean("trnightmare_awakened")
                || entity.getPersistentData().getBoolean("tensura_awakened");
    }

    private boolean hasSpiritualAttackNullification(LivingEntity entity) {
        return entity.getPersistentData().getBoolean("spiritual_attack_nullification")
                || entity.getPersistentData().getBoolean("trnightmare_spiritual_attack_nullification")
                || entity.getPersistentData().getBoolean("tensura_spiritual_attack_nullification");
    }

    /**
     * Stops at the first learned skill of ultimate type.
     */
    private boolean hasUltimateSkill(LivingEntity entity) {
        for (ManasSkillInstance skillInstance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (skillInstance != null
                    && skillInstance.getSkill() != null
                    && skillInstance.getSkill() instanceof Skill tensuraSkill
                    && tensuraSkill.getType() == SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }

    // Control over targets with spiritual attack nullification is timed; -1 means it never expires
    private long getControlExpiry(LivingEntity owner, LivingEntity target) {
        if (hasSpiritualAttackNullification(target)) {
            return owner.level().getGameTime() + CONTROL_DURATION_TICKS;
        }
        return -1L;
    }

    /**
     * Reads 0 when onLearnSkill never initialized the tag, which leaves no seals available.
     */
    private int getSealCap(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_SEAL_CAP);
    }

    private int getAvailableSeals(ManasSkillInstance instance) {
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_AVAILABLE_SEALS));
    }

    /**
     * Requires both a matching permanent owner in the target's existence storage and the
     * compatibility helper's subordinate check; either failing means not controlled.
     */
    private boolean isControlledBy(LivingEntity target, LivingEntity owner) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) {
            return false;
        }

        UUID ownerUuid = existence.getPermanentOwner();
        return ownerUuid != null
                && ownerUuid.equals(owner.getUUID())
                && OwnershipCompatHelper.isSubordinate(owner, target);
    }

    /**
     * Scans a box grown by 64 blocks on every side of the owner's bounding box and keeps living
     * entities the compatibility helper reports as subordinates, excluding the owner.
     */
    private List<LivingEntity> collectSubordinates(Player owner) {
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity living : owner.level().getEntitiesOfClass(
                LivingEntity.class,
                owner.getBoundingBox().inflate(64.0D)
        )) {
            if (living == owner) {
                continue;
            }
            if (!OwnershipCompatHelper.isSubordinate(owner, living)) {
                continue;
            }
            found.add(living);
        }
        return found;
    }

    /**
     * Looks only in the owner's current server level, so a target in another dimension, an
     * unloaded target or any client-side call yields null.
     */
    private LivingEntity findLiving(LivingEntity owner, UUID targetId) {
        if (owner.level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(targetId);
            return entity instanceof LivingEntity living ? living : null;
        }
        return null;
    }

    /**
     * Malformed keys become null instead of throwing, and every caller skips such entries.
     */
    private UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
