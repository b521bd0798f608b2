/*
 * Lets a player bind living entities with curse seals, cleanse and buff their subordinates, and
 * give those subordinates orders. All state lives in the skill instance tag: a seal cap, available
 * and used seal counts, the selected command, and a map of controlled targets keyed by UUID
 * string. Each target entry holds its seal cost and an expiry tick. Both onTick and onPressed
 * first call refreshControls, which rebuilds that map from live ownership and recounts the seals.
 * syncDamagePenalty then lowers the owner's attack damage in proportion to the seals in use.
 * Control is dropped on forget or death, and the meat shield end tick is kept in the owner's
 * persistent data so other code can read it through isMeatShieldActive.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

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
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class RulerSkill extends Skill {
    /**
     * Mode indices cycled by nextMode; onPressed treats any value other than 0 or 1 as thought
     * manipulation.
     */
    public static final int MODE_CURSE_CRYSTAL = 0;
    public static final int MODE_THOUGHT_GUIDANCE = 1;
    public static final int MODE_THOUGHT_MANIPULATION = 2;
    /**
     * Key in the owner's persistent data holding the game tick at which meat shield ends; written
     * by handleThoughtManipulation and read by isMeatShieldActive.
     */
    public static final String TAG_MEAT_SHIELD_UNTIL = "trnightmare_ruler_meat_shield_until";

    private static final String TAG_SEAL_CAP = "ruler_seal_cap";
    /**
     * Compound of per-target entries keyed by target UUID string, each with an int "seals" and a
     * long "expires".
     */
    private static final String TAG_CONTROLLED_TARGETS = "ruler_controlled_targets";
    private static final String TAG_AVAILABLE_SEALS = "ruler_available_seals";
    private static final String TAG_USED_SEALS = "ruler_used_seals";
    private static final String TAG_COMMAND = "ruler_command";

    /**
     * Indexed by the stored command value and used to build translation keys, so the order must
     * match switch cases 0 to 4 in handleThoughtManipulation and the two constants below.
     */
    private static final String[] COMMANDS = {"follow", "stay", "wander", "meat_shield", "rampage"};
    private static final int COMMAND_MEAT_SHIELD = 3;
    private static final int COMMAND_RAMPAGE = 4;

    /**
     * Tick durations at 20 ticks per second: 12,000 ticks is ten minutes of temporary control,
     * guidance lasts 60 seconds and command effects last 20 seconds.
     */
    private static final int CONTROL_DURATION_TICKS = 12_000;
    private static final int THOUGHT_GUIDANCE_DURATION_TICKS = 20 * 60;
    private static final int COMMAND_EFFECT_DURATION_TICKS = 20 * 20;
    private static final int CONTROL_RANGE = 12;
    /**
     * A target whose max EP is strictly above this costs one extra seal.
     */
    private static final double EP_THRESHOLD = 2_000_000;
    private static final int SPIRITUAL_NULLIFICATION_EXTRA_SEALS = 5;
    private static final int AWAKE_EXTRA_SEALS = 2;
    private static final int HIGHER_EP_EXTRA_SEALS = 4;
    /**
     * Each used seal removes 4% of attack damage, so 25 seals reach the full 100% that
     * syncDamagePenalty caps at.
     */
    private static final int SEAL_PENALTY_PERCENT = 4;

    /**
     * Looked up in the skill registry at call time; if nothing is registered under this id, no
     * target counts as having it.
     */
    private static final ResourceLocation SPIRITUAL_NULLIFICATION =
            ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_attack_nullification");

    public RulerSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * Falls back to a new default config when the registry has none or its Ruler section is null,
     * so callers never dereference null.
     */
    private static NightmareUniqueSkillConfig.Ruler cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root == null || root.Ruler == null ? new NightmareUniqueSkillConfig.Ruler() : root.Ruler;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The normal acquiring check never passes for this skill.
        return false;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks only on the server and only with a non-null entity.
        return entity != null && !entity.level().isClientSide();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Refresh runs before the penalty so the penalty uses the seal count rebuilt from live
        // targets rather than a stale stored value.
        refreshControls(instance, entity);
        syncDamagePenalty(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // A new learner starts with the full configured cap available and no seals used. The
        // command is stored as 0, which command() reads as "follow".
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_SEAL_CAP, cfg().maxCurseSeals);
        tag.putInt(TAG_AVAILABLE_SEALS, cfg().maxCurseSeals);
        tag.putInt(TAG_USED_SEALS, 0);
        tag.putInt(TAG_COMMAND, MODE_CURSE_CRYSTAL);
        syncDamagePenalty(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Releases silently. The modifier is removed again even though releaseAllControls already
        // does it.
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
        // Wraps in both directions: reverse from 0 gives 2, and forward from 2 gives 0.
        if (reverse) return mode == MODE_CURSE_CRYSTAL ? MODE_THOUGHT_MANIPULATION : mode - 1;
        return mode == MODE_THOUGHT_MANIPULATION ? MODE_CURSE_CRYSTAL : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CURSE_CRYSTAL -> Component.translatable("trnightmare.skill.mode.ruler.curse_crystal");
            case MODE_THOUGHT_GUIDANCE -> Component.translatable("trnightmare.skill.mode.ruler.thought_guidance");
            // The label embeds the currently selected command so the player sees it while cycling
            // modes.
            case MODE_THOUGHT_MANIPULATION -> Component.translatable("trnightmare.skill.mode.ruler.thought_manipulation",
                    Component.translatable("trnightmare.skill.ruler.command." + COMMANDS[command(instance)]));
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Refreshing first makes isCursed and the available seal count reflect expirations and
        // lost ownership before the mode acts.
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
        // Only players can curse. Sneaking releases every target instead of selecting one.
        if (!(entity instanceof Player player)) return;

        if (player.isShiftKeyDown()) {
            releaseAllControls(instance, entity, true);
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, CONTROL_RANGE, false);
        // Rejects a missing target, self, an already cursed target, or a seal cost above the
        // available seals; mastery is granted only when control is applied.
        if (target == null || target == entity) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.no_target").withStyle(ChatFormatting.RED), true);
            return;
        }
        if (isCursed(instance, target)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.already_controlled", target.getName()).withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        // Example: an awakened target with 3,000,000 max EP, more than the owner, and one ultimate
        // skill costs 1 + 1 + 2 + 4 + 1 = 9 seals.
        int requiredSeals = calculateRequiredSeals(entity, target);
        int availableSeals = getAvailableSeals(instance);
        if (availableSeals < requiredSeals) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.insufficient_seals", requiredSeals, availableSeals).withStyle(ChatFormatting.RED), true);
            return;
        }

        applyControl(instance, entity, target, requiredSeals);
        instance.addMasteryPoint(entity);
    }

    private void handleThoughtGuidance(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        List<LivingEntity> subordinates = collectSubordinates(player);
        if (subordinates.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.no_subordinates").withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        for (LivingEntity subordinate : subordinates) {
            // Iterates a copy so removing effects does not modify the collection being looped
            // over.
            for (MobEffectInstance effect : new ArrayList<>(subordinate.getActiveEffects())) {
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    subordinate.removeEffect(effect.getEffect());
                }
            }
            // Amplifier 1 gives level II inspiration for 60 seconds to every subordinate, players
            // included.
            subordinate.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), THOUGHT_GUIDANCE_DURATION_TICKS, 1, false, false, true));

            // Players get the cleanse and buff but never receive a skill.
            if (subordinate instanceof Player) continue;

            if (isCursed(instance, subordinate)) {
                // Only cursed subordinates that lack the skill get SENTIENT_BEING, learned at zero
                // mastery, so repeated casts don't grant it twice.
                if (!SkillAPI.getSkillsFrom(subordinate).getSkill(UniqueSkills.SENTIENT_BEING.get()).isPresent()) {
                    TensuraSkillInstance sentient = new TensuraSkillInstance(UniqueSkills.SENTIENT_BEING.get());
                    sentient.setMastery(0.0D);
                    SkillHelper.learnSkill(subordinate, sentient);
                }
            }
        }

        instance.addMasteryPoint(entity);
        player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.guidance_cast").withStyle(ChatFormatting.GREEN), true);
    }

    private void handleThoughtManipulation(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        if (player.isShiftKeyDown()) {
            // Sneaking only advances the selected command, wrapping from rampage back to follow;
            // nothing is issued.
            int next = (command(instance) + 1) % COMMANDS.length;
            instance.getOrCreateTag().putInt(TAG_COMMAND, next);
            instance.markDirty();
            player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.command_selected",
                    Component.translatable("trnightmare.skill.ruler.command." + COMMANDS[next])).withStyle(ChatFormatting.GOLD), true);
            return;
        }

        int command = command(instance);
        List<LivingEntity> subordinates = collectSubordinates(player);
        if (subordinates.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.no_subordinates").withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        for (LivingEntity subordinate : subordinates) {
            // Non-mob subordinates such as players are skipped. The emptiness check above still
            // counts them, so a list of only players still issues the message and grants mastery.
            if (!(subordinate instanceof Mob mob)) continue;
            switch (command) {
                case 0 -> SubordinateHelper.setFollow(mob);
                case 1 -> SubordinateHelper.setStay(mob);
                case 2 -> SubordinateHelper.setWander(mob);
                case COMMAND_MEAT_SHIELD -> {
                    SubordinateHelper.setFollow(mob);
                    SubordinateHelper.setProtect(mob);
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, COMMAND_EFFECT_DURATION_TICKS, 1, false, false, true));
                }
                case COMMAND_RAMPAGE -> {
                    SubordinateHelper.setAggressive(mob);
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, COMMAND_EFFECT_DURATION_TICKS, 1, false, false, true));
                    mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, COMMAND_EFFECT_DURATION_TICKS, 0, false, false, true));
                }
            }
        }

        // The end tick is written whenever meat shield is issued, even if no subordinate was a
        // mob.
        if (command == COMMAND_MEAT_SHIELD) {
            player.getPersistentData().putLong(TAG_MEAT_SHIELD_UNTIL, player.level().getGameTime() + COMMAND_EFFECT_DURATION_TICKS);
        }
        instance.addMasteryPoint(entity);
        player.displayClientMessage(Component.translatable("trnightmare.skill.ruler.command_issued",
                Component.translatable("trnightmare.skill.ruler.command." + COMMANDS[command])).withStyle(ChatFormatting.GOLD), true);
    }

    private static int command(ManasSkillInstance instance) {
        // floorMod keeps the index inside COMMANDS for any stored value; for example, 7 maps to 2
        // and -1 maps to 4.
        return Math.floorMod(instance.getOrCreateTag().getInt(TAG_COMMAND), COMMANDS.length);
    }

    public static boolean isMeatShieldActive(LivingEntity owner) {
        // A missing key reads as 0, so this is false once game time has advanced past zero.
        return owner.getPersistentData().getLong(TAG_MEAT_SHIELD_UNTIL) > owner.level().getGameTime();
    }

    private void applyControl(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, int requiredSeals) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag controlled = tag.getCompound(TAG_CONTROLLED_TARGETS);
        CompoundTag entry = new CompoundTag();
        entry.putInt("seals", requiredSeals);
        // Control over targets with spiritual attack nullification is temporary; -1 means permanent
        entry.putLong("expires", hasSpiritualAttackNullification(target) ? owner.level().getGameTime() + CONTROL_DURATION_TICKS : -1L);
        // Puts the entry under the target's UUID, replacing any existing one; the isCursed check
        // in handleCurseCrystal keeps a target from being charged twice.
        controlled.put(target.getUUID().toString(), entry);
        tag.put(TAG_CONTROLLED_TARGETS, controlled);

        // Used seals accumulate on the stored count, and available becomes cap minus used, floored
        // at 0.
        int usedSeals = Math.max(0, tag.getInt(TAG_USED_SEALS) + requiredSeals);
        tag.putInt(TAG_USED_SEALS, usedSeals);
        tag.putInt(TAG_AVAILABLE_SEALS, Math.max(0, getSealCap(instance) - usedSeals));

        // Control itself is the target's permanent owner; refreshControls later drops entries
        // whose target no longer names this owner.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null) {
            existence.setPermanentOwner(owner.getUUID());
            existence.markDirty();
        }
        if (target instanceof Mob mob) {
            // Clearing the attack target stops a hostile mob from continuing to fight its new
            // owner.
            mob.setTarget(null);
            SubordinateHelper.setFollow(mob);
        }

        owner.sendSystemMessage(Component.translatable("trnightmare.skill.ruler.controlled", target.getName(), requiredSeals).withStyle(ChatFormatting.DARK_PURPLE));
        syncDamagePenalty(instance, owner);
        instance.markDirty();
    }

    private void refreshControls(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // Rebuilds the map and the used count from scratch each call, so the stored counts always
        // follow the surviving entries. This method does not call markDirty.
        CompoundTag controlled = tag.getCompound(TAG_CONTROLLED_TARGETS);
        long now = owner.level().getGameTime();
        int usedSeals = 0;
        CompoundTag nextControlled = new CompoundTag();

        for (String key : controlled.getAllKeys()) {
            CompoundTag entry = controlled.getCompound(key);
            UUID targetId = parseUuid(key);
            // Entries whose key is not a valid UUID are dropped.
            if (targetId == null) continue;

            LivingEntity target = findLiving(owner, targetId);
            long expires = entry.getLong("expires");
            // Permanent entries store -1 and never expire. An expired entry is released only when
            // its target is loaded; if the target is not found, the entry and its seals are kept
            // until it is.
            if (expires > 0L && now >= expires && target != null) {
                release(owner, target, true);
                continue;
            }
            // A loaded target that is no longer owned by this owner is dropped without calling
            // release, which frees its seals.
            if (target != null && !isControlledBy(target, owner)) continue;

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
        // Iterates a copy of the keys. Targets not currently loaded are forgotten without clearing
        // their ownership.
        for (String key : new ArrayList<>(controlled.getAllKeys())) {
            UUID targetId = parseUuid(key);
            LivingEntity target = targetId == null ? null : findLiving(owner, targetId);
            if (target != null) release(owner, target, notify);
        }
        tag.remove(TAG_CONTROLLED_TARGETS);
        tag.putInt(TAG_USED_SEALS, 0);
        // With the map removed, the full cap becomes available again.
        tag.putInt(TAG_AVAILABLE_SEALS, getSealCap(instance));
        removeDamageModifier(owner);
        instance.markDirty();
    }

    private void release(LivingEntity owner, LivingEntity target, boolean notify) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Ownership is cleared only if it still names this owner, so a target since claimed by
        // someone else keeps its new owner.
        if (existence != null && owner.getUUID().equals(existence.getPermanentOwner())) {
            existence.setPermanentOwner(null);
            existence.markDirty();
        }
        if (notify) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.ruler.released", target.getName()).withStyle(ChatFormatting.BLUE));
        }
    }

    private void syncDamagePenalty(ManasSkillInstance instance, LivingEntity entity) {
        int usedSeals = Math.max(0, instance.getOrCreateTag().getInt(TAG_USED_SEALS));
        // Non-positive counts remove the modifier rather than applying a zero one.
        if (usedSeals <= 0) {
            removeDamageModifier(entity);
            return;
        }
        // Example: 5 seals give -0.20 with ADD_MULTIPLIED_TOTAL, so damage is multiplied by 0.8;
        // 30 seals clamp to -1.0, bringing damage to zero.
        applyDamageModifier(entity, -Math.min(1.0D, usedSeals * (SEAL_PENALTY_PERCENT / 100.0D)));
    }

    private void applyDamageModifier(LivingEntity entity, double multiplier) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute == null) return;
        AttributeModifier existing = attribute.getModifier(modifierId(entity));
        // Skips the remove-and-add when the amount is unchanged, so calling this every tick does
        // not churn the attribute.
        if (existing != null && existing.amount() == multiplier) return;
        attribute.removeModifier(modifierId(entity));
        // Transient modifiers are not saved with the entity; onTick and the other callers reapply
        // the modifier from the seal count.
        attribute.addTransientModifier(new AttributeModifier(modifierId(entity), multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removeDamageModifier(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute != null) attribute.removeModifier(modifierId(entity));
    }

    private ResourceLocation modifierId(LivingEntity entity) {
        // The id includes the entity's UUID, which keeps it unique to each owner.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "ruler_damage_penalty_" + entity.getUUID());
    }

    private int calculateRequiredSeals(LivingEntity owner, LivingEntity target) {
        // Base cost is 1; each extra condition adds seals, and ultimates add one apiece.
        int seals = 1;
        double targetEp = EnergyHelper.getMaxEP(target);
        if (targetEp > EP_THRESHOLD) seals++;
        if (isAwakened(target)) seals += AWAKE_EXTRA_SEALS;
        // Uses a strict comparison, so equal EP adds nothing.
        if (targetEp > EnergyHelper.getMaxEP(owner)) seals += HIGHER_EP_EXTRA_SEALS;
        seals += countUltimates(target);
        if (hasSpiritualAttackNullification(target)) seals += SPIRITUAL_NULLIFICATION_EXTRA_SEALS;
        return seals;
    }

    private boolean isAwakened(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence != null && (existence.isTrueDemonLord() || existence.isTrueHero());
    }

    private boolean hasSpiritualAttackNullification(LivingEntity entity) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(SPIRITUAL_NULLIFICATION);
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    private int countUltimates(LivingEntity entity) {
        int count = 0;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Counts only learned instances whose skill is a Skill of type ULTIMATE; null
            // instances and other skill classes are ignored.
            if (instance != null && instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
                count++;
            }
        }
        return count;
    }

    private boolean isCursed(ManasSkillInstance instance, LivingEntity target) {
        return instance.getOrCreateTag().getCompound(TAG_CONTROLLED_TARGETS).contains(target.getUUID().toString());
    }

    private int getSealCap(ManasSkillInstance instance) {
        int cap = instance.getOrCreateTag().getInt(TAG_SEAL_CAP);
        // A stored cap of zero or less, including a missing key, falls back to the configured
        // maximum.
        return cap > 0 ? cap : cfg().maxCurseSeals;
    }

    private int getAvailableSeals(ManasSkillInstance instance) {
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_AVAILABLE_SEALS));
    }

    /**
     * Requires both the stored permanent owner and the compatibility helper to agree; with no
     * existence data the target is treated as not controlled.
     */
    private boolean isControlledBy(LivingEntity target, LivingEntity owner) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) return false;
        UUID ownerUuid = existence.getPermanentOwner();
        return ownerUuid != null
                && ownerUuid.equals(owner.getUUID())
                && OwnershipCompatHelper.isSubordinate(owner, target);
    }

    public static List<LivingEntity> collectSubordinates(LivingEntity owner) {
        List<LivingEntity> found = new ArrayList<>();
        // Returns an empty list when there is no server. Otherwise it scans every entity in every
        // server level, so the cost grows with the total entity count on each press.
        if (owner.getServer() == null) return found;
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living
                        && living != owner
                        && living.isAlive()
                        && OwnershipCompatHelper.isSubordinate(owner, living)) {
                    found.add(living);
                }
            }
        }
        return found;
    }

    @Nullable
    private LivingEntity findLiving(LivingEntity owner, UUID targetId) {
        // Checks each server level in turn and returns the first living entity with the UUID; null
        // if none is found or if there is no server.
        if (owner.getServer() == null) return null;
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            Entity entity = level.getEntity(targetId);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    @Nullable
    private UUID parseUuid(String value) {
        try {
            // Malformed keys return null so callers can skip the entry instead of failing.
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
