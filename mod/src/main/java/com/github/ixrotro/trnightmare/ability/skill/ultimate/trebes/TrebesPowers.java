/*
 * Keeps a per-skill "hoard" value in the skill instance's tag and turns it into attribute bonuses.
 * Hunts and gifts change that value: skill hunt, soul hunt and every call to gainHoard add to it,
 * and bansGift spends part of it. The value is capped at the configured maximum. Each change is
 * turned into a fraction of that maximum, and applyHoard scales three transient attack, health and
 * speed modifiers by it. The throttled tick does several jobs: it decays the hoard after a delay
 * since the last gain, heals the toggled holder once a combat lull read from persistent data has
 * passed, and expires borrowed skills. Skill Hunt records each borrowed skill in an {id, until}
 * list in the same tag, and expireStolenSkills later drops or forgets those entries. Soul Hunt
 * moves a percentage of a target's larger energy pool to the caster, and bansGift heals an ally
 * and trades part of the hoard for a timed buff on them.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.trebes;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrebesSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.HuntProfile;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.SnatchHunts;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Trebes machinery. <b>Hoard</b> grows with hunts and grants attack damage, max health and
 * movement speed. While the skill is toggled, health regenerates after a combat lull. Two Fox
 * hunts: <b>Skill Hunt</b> (borrow a skill from an enemy for a while) and <b>Soul Hunt</b> (drain
 * a % of Magicule or Aura from ONE enemy). <b>Ban's Gift Mode</b> heals an ally and shares hoard
 * with them.
 *
 * <p><b>Performance:</b> {@link #tick} runs at most once per 20 ticks per holder (elapsed time
 * catches up any skipped real ticks); unchanged attribute modifiers are never rewritten.
 */
public final class TrebesPowers {
    /**
     * Current hoard, stored as a double on the instance tag; a missing key reads as 0.
     */
    private static final String TAG_HOARD = "trebes_hoard";
    /**
     * Game time of the last hoard gain; the decay delay is measured from here, and an absent key
     * reads as tick 0.
     */
    private static final String TAG_HOARD_LAST_GAIN = "trebes_hoard_last_gain";
    /**
     * Game time of the last maintenance pass, used to throttle tick to once per 20 ticks.
     */
    private static final String TAG_LAST_TICK = "trebes_last_tick";
    /** List of stolen (borrowed) skills: {@code {id, until}} — removed when the timer passes. */
    private static final String TAG_STOLEN = "trebes_stolen_skills";
    /**
     * Keys inside each borrow entry; "until" is an absolute game time in ticks, not a duration.
     */
    private static final String TAG_STOLEN_ID = "id";
    private static final String TAG_STOLEN_UNTIL = "until";
    /** Holder-persistent last-combat tick. */
    public static final String KEY_LAST_COMBAT = "trnightmare_trebes_last_combat";

    /**
     * Fixed ids let setModifier find, compare and replace the holder's own hoard modifiers on each
     * resync.
     */
    private static final ResourceLocation HOARD_ATTACK = id("trebes_hoard_attack");
    private static final ResourceLocation HOARD_HEALTH = id("trebes_hoard_health");
    private static final ResourceLocation HOARD_SPEED = id("trebes_hoard_speed");
    /**
     * Distinct from the hoard ids, so modifiers under these ids sit alongside the hoard modifiers
     * on the same attribute instead of replacing them.
     */
    static final ResourceLocation GIFT_ATTACK = id("trebes_gift_attack");
    static final ResourceLocation GIFT_HEALTH = id("trebes_gift_health");
    static final ResourceLocation GIFT_SPEED = id("trebes_gift_speed");

    private TrebesPowers() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    // ---- hoard (scales with drains) -------------------------------------------------------------

    public static double hoard(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble(TAG_HOARD);
    }

    public static double hoardFraction(ManasSkillInstance instance) {
        double max = TrebesSkill.cfg().hoardMax;
        // Dividing by a non-positive maximum is avoided by returning 0; the clamp also caps a
        // stored hoard above a lowered maximum. Example: hoard 250, hoardMax 500 gives 0.5.
        return max <= 0.0 ? 0.0 : Mth.clamp(hoard(instance) / max, 0.0, 1.0);
    }

    /** Hunt hoard rewards — read straight from {@link TrebesSkill#cfg()}. */
    public static double gainFor(HuntProfile.Gain gain) {
        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        // The config is read on each call, so changed rewards apply to the next hunt.
        return switch (gain) {
            case DRAIN -> cfg.hoardPerDrain;
            case ORGAN -> cfg.hoardPerOrgan;
            case ITEM -> cfg.hoardPerItem;
        };
    }

    /** Grant hoard (capped at the configured maximum) and resync the hoard modifiers. */
    public static void gainHoard(ManasSkillInstance instance, LivingEntity user, double amount) {
        // Server only, and zero or negative amounts are ignored, so this method can only raise the
        // hoard.
        if (amount <= 0.0 || user.level().isClientSide()) return;
        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // A negative configured maximum is treated as 0, which pins the hoard to 0. Example: max
        // 100, hoard 95, amount 10 stores 100.
        double max = Math.max(0.0, cfg.hoardMax);
        tag.putDouble(TAG_HOARD, Math.min(max, tag.getDouble(TAG_HOARD) + amount));
        // Any gain, even one clipped at the cap, restarts the decay delay.
        tag.putLong(TAG_HOARD_LAST_GAIN, user.level().getGameTime());
        // Modifiers are refreshed immediately rather than waiting for the next throttled tick.
        applyHoard(user, hoardFraction(instance), HOARD_ATTACK, HOARD_HEALTH, HOARD_SPEED);
    }

    /**
     * Throttled maintenance (≤ once per 20 ticks per holder, with elapsed-time catch-up): resync
     * hoard modifiers, decay hoard after its delay, regenerate health while the skill is toggled
     * (after a combat lull), and expire stolen Skill-Hunt borrows.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity user) {
        if (user.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = user.level().getGameTime();
        boolean firstEver = !tag.contains(TAG_LAST_TICK);
        long last = tag.getLong(TAG_LAST_TICK);
        // Returns early while under 20 ticks have passed, unless this is the first run or the
        // clock went backwards (now < last).
        if (!firstEver && now - last < 20L && now >= last) return;
        // elapsed time is capped at 200 ticks; the first run or a clock reset counts as 20 ticks
        long elapsed = (firstEver || now < last) ? 20L : Math.min(200L, now - last);
        tag.putLong(TAG_LAST_TICK, now);
        // Example: a 500-tick gap is capped to 200, giving 10 seconds; the usual 20-tick gap gives
        // 1 second.
        double seconds = elapsed / 20.0;

        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        double hoard = tag.getDouble(TAG_HOARD);
        // Once the delay since the last gain has passed, the whole elapsed window decays, floored
        // at 0. Example: 2 per second over 10 s takes 100 hoard 80.
        if (hoard > 0.0 && now - tag.getLong(TAG_HOARD_LAST_GAIN) >= Math.max(0, cfg.hoardDecayDelaySeconds) * 20L) {
            tag.putDouble(TAG_HOARD, Math.max(0.0, hoard - Math.max(0.0, cfg.hoardDecayPerSecond) * seconds));
        }
        // Runs every pass, so decay and any config change to the caps reach the attributes.
        applyHoard(user, hoardFraction(instance), HOARD_ATTACK, HOARD_HEALTH, HOARD_SPEED);
        if (instance.isToggled() && user.isAlive() && user.getHealth() < user.getMaxHealth()) {
            long lastCombat = user.getPersistentData().getLong(KEY_LAST_COMBAT);
            // A missing combat key reads as 0, so regen starts once the delay has passed since
            // game time 0. Example: 40 max health at 2% per second for 1 s heals 0.8.
            if (now - lastCombat >= Math.max(0, cfg.castleRegenDelaySeconds) * 20L) {
                user.heal((float) (user.getMaxHealth()
                        * Math.max(0.0, cfg.castleRegenPercentPerSecond) / 100.0 * seconds));
            }
        }
        // Borrow expiry runs whether or not the skill is toggled.
        expireStolenSkills(instance, user, now);
    }

    /** Strip hoard modifiers — only touches attributes that actually carry them. */
    public static void forget(LivingEntity user) {
        // A fraction of 0 makes every amount 0, which removes the modifiers through setModifier's
        // zero branch.
        applyHoard(user, 0.0, HOARD_ATTACK, HOARD_HEALTH, HOARD_SPEED);
    }

    static void applyHoard(LivingEntity user, double fraction, ResourceLocation attackId,
                           ResourceLocation healthId, ResourceLocation speedId) {
        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        // Each cap is scaled linearly by the fraction. Example: hoardAttackCap 10 at f 0.5 adds 5
        // damage, and a speed cap of 0.2 at 0.5 adds 10% of base speed.
        double f = Mth.clamp(fraction, 0.0, 1.0);
        setModifier(user, Attributes.ATTACK_DAMAGE, attackId, cfg.hoardAttackCap * f,
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(user, Attributes.MAX_HEALTH, healthId, cfg.hoardHealthCap * f,
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(user, Attributes.MOVEMENT_SPEED, speedId, cfg.hoardSpeedCap * f,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Lowering the max-health modifier can leave current health above the new maximum, so
        // health is clamped here.
        if (user.getHealth() > user.getMaxHealth()) user.setHealth(user.getMaxHealth());
    }

    /** Only mutate the attribute when the modifier is missing or stale. */
    private static void setModifier(LivingEntity user, Holder<Attribute> attribute, ResourceLocation id, double amount,
                                    AttributeModifier.Operation operation) {
        AttributeInstance inst = user.getAttribute(attribute);
        // Entities without this attribute are skipped.
        if (inst == null) return;
        AttributeModifier existing = inst.getModifier(id);
        // Near-zero amounts count as no bonus: any existing modifier is removed and none is added.
        if (amount <= 0.0001) {
            if (existing != null) inst.removeModifier(id);
            return;
        }
        // Differences under 0.001 leave the current modifier in place, avoiding a rewrite on every
        // tick.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.001) return;
        // The old modifier is removed first so the id is free. Transient modifiers are not saved,
        // and the next tick or gain restores them.
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    // ---- skill hunt (borrow) --------------------------------------------------------------------

    public static void skillHunt(ManasSkillInstance instance, LivingEntity user, HuntProfile profile, int slot) {
        if (user.level().isClientSide()) return;
        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        // Every early rejection below applies this shorter fail cooldown; once the roll is
        // reached, the full cooldown applies.
        int failCooldown = profile.cfg().foxFailCooldown;
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, profile.foxRange(), false);
        if (!SnatchHunts.isValidEnemy(user, target)) {
            SnatchHunts.notifyNoTarget(user);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        if (target.getType().is(TensuraEntityTypeTags.NO_SKILL_PLUNDER)) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.skill_hunt_immune", ChatFormatting.RED);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        long now = user.level().getGameTime();
        // Lapsed borrows are expired before counting so that they free up slots.
        expireStolenSkills(instance, user, now);
        // NBT list type 10 is compound tags. A cap below 1 is raised to 1, so one borrow is always
        // allowed.
        if (instance.getOrCreateTag().getList(TAG_STOLEN, 10).size() >= Math.max(1, cfg.skillHuntMaxCopies)) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.skill_hunt_full", ChatFormatting.RED);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        List<ManasSkill> candidates = stealableSkills(user, target);
        if (candidates.isEmpty()) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.skill_hunt_nothing", ChatFormatting.RED);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        double ratio = SnatchHunts.epRatio(user, target, profile);
        // Chance is on a 0–100 scale. Example: base 50, ratio 2, exponent 1 gives 100, which is
        // then clamped to skillHuntChanceMax.
        double chance = Mth.clamp(cfg.skillHuntBaseChance * Math.pow(ratio, cfg.skillHuntEpExponent),
                cfg.skillHuntChanceMin, cfg.skillHuntChanceMax);
        // The full cooldown is set before the roll, so a failed roll or a failed learn still costs
        // it.
        instance.setCoolDown(cfg.skillHuntCooldown, slot);
        if (user.getRandom().nextDouble() * 100.0 >= chance) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.skill_hunt_failed", ChatFormatting.RED);
            return;
        }
        // One eligible skill is picked uniformly at random.
        ManasSkill skill = candidates.get(user.getRandom().nextInt(candidates.size()));
        int seconds = Math.max(1, cfg.skillHuntDurationSeconds);
        boolean learned = LegacySkillHelper.learnSkill(user, skill, seconds);
        if (!learned) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.skill_hunt_failed", ChatFormatting.RED);
            return;
        }
        // record the expiry so the borrowed skill is removed once its game-time deadline passes
        ResourceLocation skillId = skill.getRegistryName();
        if (skillId != null) {
            CompoundTag tag = instance.getOrCreateTag();
            ListTag list = tag.getList(TAG_STOLEN, 10);
            CompoundTag entry = new CompoundTag();
            entry.putString(TAG_STOLEN_ID, skillId.toString());
            // Example: now 1000 with a 60-second borrow stores until = 2200.
            entry.putLong(TAG_STOLEN_UNTIL, now + seconds * 20L);
            list.add(entry);
            // getList returns a fresh detached list when the key is absent, so the list is written
            // back explicitly.
            tag.put(TAG_STOLEN, list);
        }
        // Hoard and mastery are only granted after the skill was actually learned.
        gainHoard(instance, user, cfg.hoardPerSkill);
        SnatchHunts.addMastery(instance, user);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.FOX_SNIFF, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.trebes.skill_hunt_success",
                    skill.getName(), target.getDisplayName(), seconds).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Enemy skills eligible to be borrowed: not unique/ultimate, not locked, not already held. */
    private static List<ManasSkill> stealableSkills(LivingEntity user, LivingEntity target) {
        Skills holderSkills = SkillAPI.getSkillsFrom(user);
        List<ManasSkill> out = new ArrayList<>();
        for (ManasSkillInstance attribute : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ManasSkill skill = attribute.getSkill();
            // Skips null skills, temporary or timed instances (remove time not -1), sub-instances
            // and negative mastery.
            if (skill == null || attribute.isTemporarySkill() || attribute.getRemoveTime() != -1
                    || attribute.isSubInstance() || attribute.getMastery() < 0) continue;
            if (attribute.is(TensuraSkillTags.NO_PLUNDERING)
                    || attribute.is(TensuraSkillTags.TOME_COPY_EXCLUDED)
                    || attribute.is(TensuraSkillTags.UNIQUE_SKILLS)
                    || attribute.is(TensuraSkillTags.ULTIMATE_SKILLS)) continue;
            // Typed skills must be common, extra, intrinsic or resistance; untyped ones qualify
            // only when tagged as copiable magic.
            if (skill instanceof Skill typed) {
                Skill.SkillType type = typed.getType();
                if (type != Skill.SkillType.COMMON && type != Skill.SkillType.EXTRA
                        && type != Skill.SkillType.INTRINSIC && type != Skill.SkillType.RESISTANCE) continue;
            } else if (!attribute.is(TensuraSkillTags.COPIABLE_MAGIC)) {
                continue;
            }
            // Skills the caster already holds are skipped, so a borrow never overlaps an owned
            // skill.
            if (holderSkills.getSkill(skill).isPresent()) continue;
            out.add(skill);
        }
        return out;
    }

    /** Remove borrowed skills whose timers have passed (also trims orphan entries). */
    private static void expireStolenSkills(ManasSkillInstance instance, LivingEntity user, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_STOLEN)) return;
        ListTag list = tag.getList(TAG_STOLEN, 10);
        Skills skills = SkillAPI.getSkillsFrom(user);
        boolean changed = false;
        // Iterating backwards keeps the remaining indices valid as entries are removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString(TAG_STOLEN_ID));
            ManasSkillInstance held = id == null ? null : skills.getSkill(id).orElse(null);
            if (held == null || held.getRemoveTime() == -1) {
                // already removed or not temporary (defensive — never delete a real skill)
                list.remove(i);
                changed = true;
                continue;
            }
            // Expiry compares absolute game time, so time spent while this tick isn't running
            // still counts.
            if (now >= entry.getLong(TAG_STOLEN_UNTIL)) {
                // The name is read before forgetSkill, while the instance is still held.
                Component name = held.getSkill().getName();
                skills.forgetSkill(held);
                list.remove(i);
                changed = true;
                if (user instanceof Player player) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.trebes.skill_hunt_expired", name)
                            .withStyle(ChatFormatting.GRAY), false);
                }
            }
        }
        if (changed) {
            // An emptied list drops its key, so later calls return at the contains check.
            if (list.isEmpty()) tag.remove(TAG_STOLEN);
            else tag.put(TAG_STOLEN, list);
        }
    }

    // ---- soul hunt (drain a % of one target's Magicule or Aura) ---------------------------------

    public static void soulHunt(ManasSkillInstance instance, LivingEntity user, HuntProfile profile, int slot) {
        if (user.level().isClientSide()) return;
        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        int failCooldown = profile.cfg().foxFailCooldown;
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, profile.foxRange(), false);
        if (!SnatchHunts.isValidEnemy(user, target)) {
            SnatchHunts.notifyNoTarget(user);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        // Entity-type immunity and energy-drain immunity both count as a resist and use the fail
        // cooldown.
        if (target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)
                || EnergyHelper.hasEnergyDrainImmunity(target, user)) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.soul_hunt_resisted", ChatFormatting.RED);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.soul_hunt_empty", ChatFormatting.RED);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        double magicule = Math.max(0.0, existence.getMagicule());
        double aura = Math.max(0.0, existence.getAura());
        // The larger pool is drained, and ties go to magicule. Example: magicule 10000, aura 4000
        // at 5% takes 500 magicule.
        boolean takeMagicule = magicule >= aura;
        double reserve = takeMagicule ? magicule : aura;
        double amount = reserve * Mth.clamp(cfg.soulHuntPercent, 0.0, 100.0) / 100.0;
        // Drains below 1 point are refused as empty.
        if (amount < 1.0) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.soul_hunt_empty", ChatFormatting.RED);
            instance.setCoolDown(failCooldown, slot);
            return;
        }
        // subtract from the target directly, then credit the caster with a gain that may exceed
        // their maximum
        if (takeMagicule) existence.setMagicule(magicule - amount);
        else existence.setAura(aura - amount);
        // The target's storage is marked changed after the direct write.
        existence.markDirty();
        if (takeMagicule) EnergyHelper.gainMagicule(user, amount, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        else EnergyHelper.gainAura(user, amount, EnergyHelper.GainType.NORMAL_EXCEED_MAX);

        // The success cooldown is set only after the transfer has happened.
        instance.setCoolDown(cfg.soulHuntCooldown, slot);
        gainHoard(instance, user, cfg.hoardPerSoul);
        SnatchHunts.addMastery(instance, user);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    takeMagicule ? "trnightmare.skill.trebes.soul_hunt_magicule"
                            : "trnightmare.skill.trebes.soul_hunt_aura",
                    String.format(Locale.ROOT, "%,.0f", amount), target.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    // ---- ban's gift mode -------------------------------------------------------------------------

    public static void bansGift(ManasSkillInstance instance, LivingEntity user, HuntProfile profile, int slot) {
        if (user.level().isClientSide()) return;
        NightmareUltSkillConfig.Trebes cfg = TrebesSkill.cfg();
        LivingEntity ally = LegacySkillHelper.getTargetingEntity(user, profile.foxRange(), false);
        // Unlike the hunts, a missing or non-allied target sets no cooldown.
        if (ally == null || ally == user || !ally.isAlive() || !SoulAllies.isAlly(user, ally)) {
            SnatchHunts.message(user, "trnightmare.skill.trebes.gift_no_ally", ChatFormatting.RED);
            return;
        }
        // Example: flat 4 plus 10% of 40 max health heals 8.
        float heal = Math.max(0.0F, cfg.giftHealFlat)
                + (float) (ally.getMaxHealth() * Math.max(0.0, cfg.giftHealPercent) / 100.0);
        ally.heal(heal);

        // a share of the caster's CURRENT hoard becomes a timed buff on the ally, and the caster
        // loses the configured gift cost from their hoard
        double share = hoardFraction(instance) * Mth.clamp(cfg.giftShareFraction, 0.0, 1.0);
        // With no hoard the share is 0, so the ally gets no buff and the caster pays no hoard
        // cost; only the heal applies. Example: fraction 0.8 at giftShareFraction 0.5 gives a
        // share of 0.4.
        if (share > 0.0) {
            TrebesEvents.grantGift(ally, share, Math.max(1, cfg.giftDurationSeconds) * 20);
            CompoundTag tag = instance.getOrCreateTag();
            // The cost is multiplicative: with giftHoardCost 0.25, a hoard of 400 becomes 300. The
            // decay timer is not reset.
            tag.putDouble(TAG_HOARD, tag.getDouble(TAG_HOARD)
                    * (1.0 - Mth.clamp(cfg.giftHoardCost, 0.0, 1.0)));
            applyHoard(user, hoardFraction(instance), HOARD_ATTACK, HOARD_HEALTH, HOARD_SPEED);
        }

        // The cooldown and mastery apply whether or not any hoard was shared.
        instance.setCoolDown(cfg.giftCooldown, slot);
        SnatchHunts.addMastery(instance, user);
        user.level().playSound(null, ally.getX(), ally.getY(), ally.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.trebes.gift_given",
                    ally.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
        }
        // An ally who is a player gets a matching action-bar notice naming the caster.
        if (ally instanceof Player allyPlayer) {
            allyPlayer.displayClientMessage(Component.translatable("trnightmare.skill.trebes.gift_received",
                    user.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
        }
    }
}
