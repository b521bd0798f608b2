/*
 * Runs the server-side combat for the Deliverer skill line: the casts (light cleave, leaping slam,
 * transformation, the form's cleave, Edict and Verdict), the per-tick upkeep, the damage and
 * effect hooks, and cleanup. Per-holder state lives in the skill instance's NBT tag under the TAG_
 * keys, plus an in-memory queue of delayed actions per entity UUID that tick drains every tick.
 * Coreflame builds from hits taken, other players' buffs and light cleaves; transform spends it to
 * open a timed form with a dome around the user, and Scourge gathered in the form is spent by
 * verdict. The form closes through finish (timer, tier 3 fuel running out, or survive), which
 * fires a final split blast, calls end with rewards and may award a Titan flame, while clear and
 * leave call end without rewards. Every external hook finds the holder's instance through
 * instanceOf, which prefers the highest skill of the line.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.deliverer;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChastiefolSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.github.ixrotro.trnightmare.item.CoreflameItem;
import com.github.ixrotro.trnightmare.network.play2client.DelivererFxPacket;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/** Server-side combat logic for the Deliverer skill line.
 *
 *  State by tag: DelivererCoreflame, DelivererOverflow, DelivererScourge, DelivererFormUntil,
 *  DelivererFormOn, DelivererDomeX/Y/Z, DelivererHealAt,
 *  DelivererSurvived, DelivererEdictUntil, DelivererEdictStacks. */
public final class DelivererCombat {

    /**
     * NBT keys in the skill instance's tag. A missing key reads as 0, false or an empty string, so
     * renaming a key resets that value for instances that still hold the old one.
     */
    private static final String TAG_CORE = "DelivererCoreflame";
    /**
     * Coreflame above coreflameNeeded, banked by transform below tier 3 and handed back by end
     * with rewards; tier 3 always sets it to 0.
     */
    private static final String TAG_OVER = "DelivererOverflow";
    /**
     * Scourge count, raised by gainScourge up to scourgeMax, spent by verdict, and zeroed by both
     * transform and end.
     */
    private static final String TAG_SCOURGE = "DelivererScourge";
    /**
     * Game time at which the form's timer runs out; end writes 0.
     */
    private static final String TAG_FORM_UNTIL = "DelivererFormUntil";
    /**
     * Set by transform and cleared only by end, so tick can tell a lapsed timer (flag still set)
     * from no form at all and call finish once.
     */
    private static final String TAG_FORM_ON = "DelivererFormOn";
    /**
     * Dome centre in world coordinates; transform sets it to the user's position and, from tier 2,
     * tickForm moves it toward the user.
     */
    private static final String TAG_X = "DelivererDomeX";
    private static final String TAG_Y = "DelivererDomeY";
    private static final String TAG_Z = "DelivererDomeZ";
    /**
     * Earliest game time healForMode may heal again; transform writes 0 so the first heal in a
     * form is available at once.
     */
    private static final String TAG_HEAL_AT = "DelivererHealAt";
    /**
     * Marks the form's rescue as spent; survive returns false while it is set, and transform
     * clears it, so there is one rescue per form (at tier 3, on the second chain).
     */
    private static final String TAG_SURVIVED = "DelivererSurvived";
    /**
     * End of the Edict window, 0 when none is open; tickForm and finish release an open window
     * through counter.
     */
    private static final String TAG_EDICT_UNTIL = "DelivererEdictUntil";
    /**
     * Counter stacks: edict starts them at 1, each hit taken inside the window adds 1 up to
     * edictMaxStacks, and counter resets them.
     */
    private static final String TAG_EDICT_STACKS = "DelivererEdictStacks";
    // Next tick at which coreflame may be gained again.
    private static final String TAG_GAIN_AT = "DelivererGainAt";
    // Bonus Scourge the next transformation inherits.
    private static final String TAG_BONUS = "DelivererBonusScourge";
    /**
     * Expiry of the ally crit bonus; tick removes the modifier once this time passes, and 0 means
     * no bonus is running.
     */
    private static final String TAG_CRIT_UNTIL = "DelivererCritUntil";
    /**
     * Titan flame id from the form's first worthy kill. Presence, not content, is what counts, so
     * an empty id from flameFor still blocks later kills from replacing it.
     */
    private static final String TAG_WORTHY = "DelivererWorthyKill";
    /**
     * Present only while finish runs its final split, so onKill can credit boss kills to that
     * blast.
     */
    private static final String TAG_FINISHING = "DelivererFinishing";
    /**
     * Tier 3: game time of the next one-coreflame burn.
     */
    private static final String TAG_BEAT_AT = "DelivererBeatAt";
    /**
     * Tier 3: how many times survive has caught a death in this form.
     */
    private static final String TAG_CHAINS = "DelivererChains";
    /**
     * Game time before which awardFlame grants no flame.
     */
    private static final String TAG_CHASE_AT = "DelivererChaseAt";

    /**
     * Racial tree that holds the Titan flames; awardFlame grants into it and chooseFlame checks
     * ownership in it.
     */
    private static final ResourceLocation TREE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deliverer");

    /**
     * Modifier ids; modifier() replaces by id, so each id carries at most one modifier per entity.
     */
    private static final ResourceLocation ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deliverer_form_attack");
    private static final ResourceLocation HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deliverer_form_health");
    private static final ResourceLocation CRIT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deliverer_ally_crit");
    private static final ResourceLocation DAWN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deliverer_dawn_maker");

    /**
     * Colours handed to the effect packets: GOLD for the base moves and awards, EMBER for the form
     * and dome.
     */
    private static final int EMBER = 0xE8862A;
    private static final int GOLD = 0xF2C25A;

    /**
     * A delayed action and the game time at which it becomes due.
     */
    private record Task(long at, Runnable action) {}
    /**
     * Delayed actions per entity UUID, kept only in memory and never written to NBT. runTasks
     * drains them, and clear, clearAll and end without rewards drop them.
     */
    private static final Map<UUID, List<Task>> TASKS = new HashMap<>();

    private DelivererCombat() {}

    // ---- small local helpers ----------------------------------------------------

    public static int tier(ManasSkillInstance instance) {
        // Any skill that is not a DelivererLine counts as tier 1.
        return instance.getSkill() instanceof DelivererLine line ? line.tier() : 1;
    }

    static DelivererConfig cfg() {
        return DelivererConfig.get();
    }

    /**
     * Every stored timestamp in the tag uses this world game time, so all comparisons share one
     * clock.
     */
    static long now(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    /**
     * The delay counts in ticks from now. The task only runs when tick calls runTasks for this
     * same entity, so it waits as long as that holder's tick is not running.
     */
    static void schedule(LivingEntity owner, int delay, Runnable action) {
        TASKS.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>())
                .add(new Task(now(owner) + delay, action));
    }

    static void play(LivingEntity user, SoundEvent sound, float volume, float pitch) {
        // A null player argument sends the sound to every nearby client, the user included.
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    static void message(LivingEntity user, String key, ChatFormatting colour) {
        if (user instanceof Player player) {
            // The true flag shows the text on the action bar, not in chat.
            player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
        }
    }

    /** Interpolates between min and max by mastery progress; a mastered skill returns max. */
    static double level(ManasSkillInstance instance, LivingEntity user, double min, double max) {
        // Outside mastery, k is mastery over max mastery clamped to 0..1 (the divisor is at least
        // 1). With min 0.2, max 0.6 and k 0.5 the result is 0.4.
        if (instance.isMastered(user)) return max;
        double k = Math.max(0.0, Math.min(1.0,
                instance.getMastery() / Math.max(1, instance.getMaxMastery())));
        return min + (max - min) * k;
    }

    static double attack(LivingEntity user) {
        return user.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /** Persistent form flag, independent of the timer. */
    public static boolean formActiveTag(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_FORM_ON);
    }

    public static boolean formActive(ManasSkillInstance instance, LivingEntity user) {
        // Both checks are needed: the flag stays set after the timer lapses until tick calls
        // finish.
        return formActiveTag(instance) && instance.getOrCreateTag().getLong(TAG_FORM_UNTIL) > now(user);
    }

    static Vec3 domeCenter(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Before any transform the keys are absent, so the centre reads as the world origin.
        return new Vec3(tag.getDouble(TAG_X), tag.getDouble(TAG_Y), tag.getDouble(TAG_Z));
    }

    static double horizontal(Vec3 a, Vec3 b) {
        final double dx = a.x - b.x;
        final double dz = a.z - b.z;
        // Distance on the X-Z plane only, so dome checks treat the dome as a vertical cylinder.
        return Math.sqrt(dx * dx + dz * dz);
    }

    static List<LivingEntity> enemiesInDome(ManasSkillInstance instance, LivingEntity user) {
        final Vec3 center = domeCenter(instance);
        final double radius = cfg().domeRadius;
        // The box is also inflated by radius on Y, so only targets within radius above or below
        // the centre are found; the horizontal check then trims the box corners. Creative players
        // are skipped.
        return user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> ElectromasterWorld.valid(user, e)
                        && !(e instanceof Player p && p.isCreative())
                        && horizontal(e.position(), center) <= radius);
    }

    /** Routes a hit through {@link ChromasCombat#hit}, scaled up at evolved tiers
     *  unless it is an execution. */
    static boolean hit(Skill skill, ManasSkillInstance instance, LivingEntity user,
                       LivingEntity target, double amount, int mode) {
        double worth = amount;
        // Amounts at or above this literal, the exact value beginning passes for an execution,
        // skip the evolved multiplier. At tier 2 a 10-damage hit with multiplier 1.5 becomes 15.
        if (amount < 9.99999995904E11 && tier(instance) >= 2)
            worth *= cfg().evolvedDamageMultiplier;
        // The user is marked in combat on every attempt, whether or not the hit lands.
        DelivererRoad.markCombat(instance, user);
        // Callers treat the returned flag as "landed", which decides mastery gains and the slam's
        // full cooldown.
        return ChromasCombat.hit(skill, instance, user, target,
                DamageTypes.MOB_ATTACK, worth, 0.0, mode);
    }

    static void modifier(LivingEntity entity, Holder<Attribute> attribute,
                         ResourceLocation id, double amount,
                         AttributeModifier.Operation operation) {
        // Entities without the attribute are skipped.
        AttributeInstance attr = entity.getAttribute(attribute);
        if (attr == null) return;
        AttributeModifier current = attr.getModifier(id);
        // Only the amount is compared, so the per-tick calls from applyForm and dawnMaker cost
        // nothing while the value is unchanged. A different operation with the same amount is not
        // reapplied.
        if (current != null && current.amount() == amount) return;
        attr.removeModifier(id);
        // Zero means remove. Transient modifiers are not saved with the entity, so after a reload
        // they return only when code calls this again.
        if (amount != 0.0) {
            attr.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    static void status(ManasSkillInstance instance, LivingEntity user) {
        // Only players see the status line.
        if (!(user instanceof Player player)) return;
        final CompoundTag tag = instance.getOrCreateTag();
        if (formActive(instance, user)) {
            // Left is in ticks. With 50 ticks left and 20-tick beats the bar shows ceil(2.5) = 3
            // beats.
            final long left = tag.getLong(TAG_FORM_UNTIL) - now(user);
            // At tier 3 the coreflame count replaces the remaining beats.
            final int beats = tier(instance) >= 3
                    ? tag.getInt(TAG_CORE)
                    : (int) Math.ceil((double) left / beatTicks());
            player.displayClientMessage(Component.translatable("trnightmare.deliverer.form_status",
                    tag.getInt(TAG_SCOURGE), beats)
                    .withStyle(ChatFormatting.GOLD), true);
        } else if (tag.getInt(TAG_CORE) > 0) {
            // Outside the form, progress toward coreflameNeeded shows only once some coreflame is
            // held.
            player.displayClientMessage(Component.translatable("trnightmare.deliverer.status",
                    tag.getInt(TAG_CORE), cfg().coreflameNeeded).withStyle(ChatFormatting.GOLD), true);
        }
    }

    static int beatTicks() {
        // A beatSeconds below 1 counts as 1, so a beat is never shorter than 20 ticks (one
        // second).
        return Math.max(1, cfg().beatSeconds) * 20;
    }

    // ---- coreflame and scourge --------------------------------------------------

    static void gainCoreflame(ManasSkillInstance instance, LivingEntity user, int amount) {
        final CompoundTag tag = instance.getOrCreateTag();
        // With coreflameNeeded 10 and coreflameOverflow 5 the count stops at 15; a negative
        // overflow adds nothing.
        final int cap = cfg().coreflameNeeded + Math.max(0, cfg().coreflameOverflow);
        tag.putInt(TAG_CORE, Math.min(cap, tag.getInt(TAG_CORE) + amount));
        instance.markDirty();
        // Each gain refreshes the action bar at once instead of waiting for the once-a-second
        // status in tick.
        status(instance, user);
    }

    static void gainScourge(ManasSkillInstance instance, int amount) {
        final CompoundTag tag = instance.getOrCreateTag();
        // A negative scourgeMax caps at 0, so Scourge can then never rise.
        tag.putInt(TAG_SCOURGE, Math.min(Math.max(0, cfg().scourgeMax), tag.getInt(TAG_SCOURGE) + amount));
        instance.markDirty();
    }

    // ---- cast gate --------------------------------------------------------------

    static boolean ready(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The mode picks the cooldown slot and energy cost: 0 for light and ferry, 1 for beginning
        // and edict, 2 for verdict.
        if (ChromasCombat.cooling(instance, user, mode)) return false;
        return !EnergyHelper.isOutOfEnergy(user, instance, mode);
    }

    // ---- T1: Cleave --------------------------------------------------------------

    /** Heals a share of max health, at most once per beat. */
    static void healForMode(ManasSkillInstance instance, LivingEntity user) {
        final CompoundTag tag = instance.getOrCreateTag();
        // At most one heal per beat, shared by ferry, edict and verdict through the one timestamp.
        if (tag.getLong(TAG_HEAL_AT) > now(user)) return;
        tag.putLong(TAG_HEAL_AT, now(user) + beatTicks());
        // With formHeal 0.1 and 40 max health this heals 4.
        user.heal((float) (user.getMaxHealth() * Math.max(0.0, cfg().formHeal)));
    }

    static List<LivingEntity> cleaveTargets(LivingEntity user, double range) {
        final Vec3 eye = user.getEyePosition();
        final Vec3 look = user.getLookAngle();
        // Candidates must lie within range of the eyes, plus half their width so large bodies
        // partly in reach count, and within a cone where the dot product with the look vector is
        // at least 0.45, about 63 degrees to either side.
        List<LivingEntity> found = new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(range),
                e -> ElectromasterWorld.valid(user, e)
                        && ChromasCombat.center(e).distanceTo(eye) <= range + e.getBbWidth() * 0.5
                        && ChromasCombat.center(e).subtract(eye).normalize().dot(look) >= 0.45));
        // Nearest first, so cleave's main hit goes to the closest enemy in the cone.
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(user)));
        return found;
    }

    static boolean cleave(Skill skill, ManasSkillInstance instance, LivingEntity user,
                          double main, double near, int mode, int color) {
        user.swing(InteractionHand.MAIN_HAND, true);
        final DelivererConfig cfg = cfg();
        final Vec3 chest = user.position().add(0.0, user.getBbHeight() * 0.55, 0.0);
        // Cleave arc effect.
        DelivererFxPacket.send(user, -1, 5, chest, user.getLookAngle(),
                (float) cfg.cleaveRange, 10, color, 0, user.getRandom().nextLong());
        play(user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.1F, 0.7F);
        final List<LivingEntity> targets = cleaveTargets(user, cfg.cleaveRange);
        // Without a target in the cone the swing, arc effect and sound still happen, but nothing
        // is hit.
        if (targets.isEmpty()) return false;
        final LivingEntity first = targets.get(0);
        final double atk = attack(user);
        // The main hit and the splash both scale with the user's current attack damage.
        hit(skill, instance, user, first, atk * main, mode);
        // Splash reaches anything valid within cleaveSplash of the main target, in the cone or
        // not, and skips only the main target. Cleave returns true whenever the cone had a target,
        // whatever the hit results.
        for (LivingEntity other : first.level().getEntitiesOfClass(LivingEntity.class,
                first.getBoundingBox().inflate(cfg.cleaveSplash),
                e -> e != first && ElectromasterWorld.valid(user, e))) {
            hit(skill, instance, user, other, atk * near, mode);
        }
        DelivererFxPacket.send(user, -1, 6, ChromasCombat.center(first), Vec3.ZERO,
                (float) cfg.cleaveSplash, 12, color, 0, user.getRandom().nextLong());
        return true;
    }

    /** Light cleave; gains coreflame whether or not it lands. */
    public static void light(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        // The cast gate comes before the cooldown, so a blocked cast costs nothing.
        if (!ready(instance, user, 0)) return;
        final DelivererConfig cfg = cfg();
        // Cooldown is set on cast, hit or miss.
        instance.setCoolDown(Math.max(0, cfg.lightCooldownSeconds), 0);
        // Any only records whether the cone had a target, and it gates the mastery point alone.
        final boolean any = cleave(skill, instance, user,
                level(instance, user, cfg.lightMainMin, cfg.lightMainMax),
                level(instance, user, cfg.lightNearMin, cfg.lightNearMax), 0, GOLD);
        // Coreflame is granted on a miss as well.
        gainCoreflame(instance, user, Math.max(0, cfg.lightCoreflame));
        if (any) skill.addMasteryPoint(instance, user);
    }

    // ---- T1: Beginning — leap + execution ------------------------------------------

    /** A leaping slam. Non-player, non-boss targets at or under the EP threshold
     *  are executed. */
    public static void beginning(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        // Energy and cooldown are checked for mode 1, the slam's slot.
        if (!ready(instance, user, 1)) return;
        final DelivererConfig cfg = cfg();
        final Vec3 look = user.getLookAngle();
        final Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // When the user looks nearly straight up or down the flat look vector is near zero, so the
        // dash falls back to +Z instead of normalizing a zero vector.
        final Vec3 dash = (flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize())
                .scale(cfg.beginningDash);
        // The vertical speed is at least 0.1 so the user lifts off. hurtMarked makes the server
        // push the new motion to the client.
        user.setDeltaMovement(dash.x, Math.max(user.getDeltaMovement().y, 0.1), dash.z);
        user.hurtMarked = true;
        user.swing(InteractionHand.MAIN_HAND, true);
        // Start is taken before the leap, for the trail drawn on landing.
        final Vec3 start = user.position().add(0.0, user.getBbHeight() * 0.5, 0.0);
        play(user, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.6F);
        // Miss cooldown now; a landed slam sets the full cooldown and the Scourge bonus.
        instance.setCoolDown(Math.max(0, cfg.beginningMissCooldownSeconds), 1);
        // Six ticks later the landing resolves around wherever the user then is. If clear runs
        // before that, the task is dropped and the slam never lands.
        schedule(user, 6, () -> {
            final Vec3 end = user.position().add(0.0, user.getBbHeight() * 0.5, 0.0);
            // Leap trail from start to landing.
            DelivererFxPacket.send(user, -1, 7, start, end, 1.0F, 12,
                    GOLD, 0, user.getRandom().nextLong());
            DelivererFxPacket.send(user, -1, 6, end, Vec3.ZERO, (float) cfg.beginningRadius,
                    16, GOLD, 0, user.getRandom().nextLong());
            boolean any = false;
            final double damage = attack(user) * cfg.beginningDamage;
            for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class,
                    user.getBoundingBox().inflate(cfg.beginningRadius),
                    e -> ElectromasterWorld.valid(user, e))) {
                // Only non-player, non-boss targets with EP at or under beginningExecuteEP get the
                // execution amount; everything else takes attack times beginningDamage.
                final boolean weak = !(target instanceof Player)
                        && !target.getType().is(Tags.EntityTypes.BOSSES)
                        && TensuraStorages.getExistenceFrom(target).getEP() <= cfg.beginningExecuteEP;
                // One landed hit is enough to count the whole slam as landed.
                any |= hit(skill, instance, user, target,
                        weak ? 9.99999995904E11 : damage, 1);
            }
            if (any) {
                // Evolved tiers use their own cooldown; the slam banks Scourge for the next form.
                instance.setCoolDown(Math.max(0,
                        tier(instance) >= 2
                                ? cfg.evolvedBeginningCooldownSeconds
                                : cfg.beginningCooldownSeconds), 1);
                final CompoundTag tag = instance.getOrCreateTag();
                // The bonus is overwritten, not added, so repeated slams bank one
                // beginningScourge, not a sum.
                tag.putInt(TAG_BONUS, Math.max(0, cfg.beginningScourge));
                instance.markDirty();
                skill.addMasteryPoint(instance, user);
            }
        });
    }

    // ---- T2: Transformation — the form --------------------------------------------

    /** Enters the form by spending coreflame. */
    public static void transform(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        final DelivererConfig cfg = cfg();
        final CompoundTag tag = instance.getOrCreateTag();
        final int core = tag.getInt(TAG_CORE);
        // There is no cooldown or energy gate: coreflame at or above coreflameNeeded is the only
        // requirement.
        if (core < cfg.coreflameNeeded) {
            message(user, "trnightmare.deliverer.not_ready", ChatFormatting.GOLD);
            ChastiefolSkill.fail(user);
            return;
        }
        // Tier 3: a long form fuelled by coreflame, with no overflow bank.
        final boolean everlasting = tier(instance) >= 3;
        // At 1200 ticks a minute, an everlastingMinutes of 10 gives 12000 ticks. Below tier 3,
        // formBeats 6 with 5-second beats gives 600.
        final int ticks = everlasting
                ? Math.max(1, cfg.everlastingMinutes) * 1200
                : Math.max(1, cfg.formBeats) * beatTicks();
        if (everlasting) {
            // The flame is the timer: no bank.
            tag.putInt(TAG_OVER, 0);
            // The first coreflame burns one beat from now, not instantly.
            tag.putLong(TAG_BEAT_AT, now(user) + beatTicks());
            // Reset the survival chains.
            tag.putInt(TAG_CHAINS, 0);
        } else {
            // Coreflame above the need is banked for after the form.
            tag.putInt(TAG_OVER, core - cfg.coreflameNeeded);
            // Below tier 3 the full count is spent; at tier 3 it stays as fuel for tickForm to
            // burn.
            tag.putInt(TAG_CORE, 0);
        }
        // Runs after the coreflame bookkeeping but before Scourge, the form flag, the timer and
        // the dome centre are written.
        DelivererAuthorities.onTransform(instance, user);
        // Scourge restarts at formScourge plus any banked slam bonus, capped by gainScourge; the
        // bonus is then consumed.
        tag.putInt(TAG_SCOURGE, 0);
        gainScourge(instance, Math.max(0, cfg.formScourge) + tag.getInt(TAG_BONUS));
        tag.putInt(TAG_BONUS, 0);
        tag.putBoolean(TAG_FORM_ON, true);
        tag.putLong(TAG_FORM_UNTIL, now(user) + ticks);
        tag.putLong(TAG_HEAL_AT, 0L);
        tag.putBoolean(TAG_SURVIVED, false);
        // The worthy kill is cleared so only kills in this form can earn a flame.
        tag.remove(TAG_WORTHY);
        // Reset any Edict window.
        tag.putLong(TAG_EDICT_UNTIL, 0L);
        tag.putInt(TAG_EDICT_STACKS, 0);
        // The dome is centred on the user.
        tag.putDouble(TAG_X, user.getX());
        // Y is stored too, because the dome checks use a box inflated on Y around this centre.
        tag.putDouble(TAG_Y, user.getY());
        tag.putDouble(TAG_Z, user.getZ());
        instance.markDirty();
        // Reset every mode's cooldown.
        for (int mode = 0; mode < 8; mode++) instance.setCoolDown(0, mode);
        // Raising max health keeps at least the same health fraction.
        final float before = user.getHealth() / Math.max(1.0F, user.getMaxHealth());
        applyForm(instance, user);
        // Before is taken prior to applyForm. At 30 of 40 health (0.75), a max raised to 60 gives
        // 45. The divisor is at least 1, so a zero max health cannot divide by zero.
        user.setHealth(Math.max(user.getHealth(), before * user.getMaxHealth()));
        final Vec3 center = domeCenter(instance);
        // The body and dome effects get the form's length in ticks and the tier, so the client
        // visuals last as long as the form.
        DelivererFxPacket.send(user, -1, 0, center, center, user.getBbHeight(),
                ticks, EMBER, tier(instance), user.getRandom().nextLong());
        DelivererFxPacket.send(user, -1, 1, center, center, (float) cfg.domeRadius,
                ticks, EMBER, tier(instance), user.getRandom().nextLong());
        // Transformation flash.
        DelivererFxPacket.send(user, -1, 6, user.position().add(0.0, 1.0, 0.0), Vec3.ZERO,
                (float) cfg.domeRadius * 0.4F, 24, EMBER, 0, user.getRandom().nextLong());
        play(user, SoundEvents.WITHER_SPAWN, 1.0F, 1.4F);
        message(user, "trnightmare.deliverer.transform", ChatFormatting.GOLD);
        // Transforming always earns a mastery point, with no hit needed.
        skill.addMasteryPoint(instance, user);
    }

    static void applyForm(ManasSkillInstance instance, LivingEntity user) {
        final DelivererConfig cfg = cfg();
        // tickForm calls this every tick, so mastery gained mid-form raises the bonus; modifier
        // skips the call while the value is unchanged.
        modifier(user, Attributes.ATTACK_DAMAGE, ATTACK_ID,
                level(instance, user, cfg.formAttackMin, cfg.formAttackMax),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(user, Attributes.MAX_HEALTH, HEALTH_ID,
                level(instance, user, cfg.formHealthMin, cfg.formHealthMax),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    static void removeForm(LivingEntity user) {
        // Passing zero removes the form's attack and health modifiers.
        modifier(user, Attributes.ATTACK_DAMAGE, ATTACK_ID, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(user, Attributes.MAX_HEALTH, HEALTH_ID, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        DelivererAuthorities.removeBuffs(user);
        // Health is lowered to the reduced max, since removing the health bonus can leave it above
        // the new maximum.
        user.setHealth(Math.min(user.getHealth(), user.getMaxHealth()));
    }

    // ---- T2: Ferry — the form's cleave ----------------------------------------------

    /** The form's cleave: gains Scourge and heals at most once per beat. */
    public static void ferry(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        // Same mode-0 slot and gate as light; within the form it takes over that button.
        if (!ready(instance, user, 0)) return;
        final DelivererConfig cfg = cfg();
        instance.setCoolDown(Math.max(0, cfg.ferryCooldownSeconds), 0);
        final boolean any = cleave(skill, instance, user,
                level(instance, user, cfg.ferryMainMin, cfg.ferryMainMax),
                level(instance, user, cfg.ferryNearMin, cfg.ferryNearMax), 0, EMBER);
        // Scourge comes even on a miss, and the heal is limited by the per-beat timestamp.
        gainScourge(instance, Math.max(0, cfg.ferryScourge));
        healForMode(instance, user);
        if (any) skill.addMasteryPoint(instance, user);
    }

    // ---- T2: Edict ----------------------------------------------------------------------

    /** Taunts every enemy in the dome and opens a window in which damage taken
     *  builds stacks for the counter. */
    public static void edict(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (!ready(instance, user, 1)) return;
        final DelivererConfig cfg = cfg();
        final CompoundTag tag = instance.getOrCreateTag();
        instance.setCoolDown(Math.max(0, cfg.edictCooldownSeconds), 1);
        // The dome is scanned once at cast; enemies that enter later are neither taunted nor
        // counted.
        final List<LivingEntity> enemies = enemiesInDome(instance, user);
        // One Scourge per enemy in the dome, capped.
        gainScourge(instance, Math.min(Math.max(0, cfg.edictMaxScourge), enemies.size()));
        for (LivingEntity enemy : enemies) {
            // Only Mob entities change target; players and other living entities are counted for
            // Scourge but not taunted.
            if (enemy instanceof Mob mob) mob.setTarget(user);
        }
        final int ticks = Math.max(1, cfg.edictSeconds) * 20;
        tag.putLong(TAG_EDICT_UNTIL, now(user) + ticks);
        // Stacks start at 1, so a counter with no hits taken still gets one stack's bonus.
        tag.putInt(TAG_EDICT_STACKS, 1);
        instance.markDirty();
        DelivererFxPacket.send(user, -1, 2, user.position(), user.position(),
                user.getBbHeight(), ticks, EMBER, 0, user.getRandom().nextLong());
        play(user, SoundEvents.WARDEN_ROAR, 0.8F, 1.3F);
        healForMode(instance, user);
        // The mastery point comes whether or not any enemy was in the dome.
        skill.addMasteryPoint(instance, user);
    }

    /** Releases the Edict: a blast plus follow-up hits, each stack adding to the power. */
    static void counter(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        final DelivererConfig cfg = cfg();
        final CompoundTag tag = instance.getOrCreateTag();
        // The window is closed before any damage, so hits the user takes during the blast or
        // follow-ups no longer add stacks.
        final int stacks = tag.getInt(TAG_EDICT_STACKS);
        tag.putLong(TAG_EDICT_UNTIL, 0L);
        tag.putInt(TAG_EDICT_STACKS, 0);
        instance.markDirty();
        // With 3 stacks and edictStackBonus 0.2 the bonus is 1.6.
        final double bonus = 1.0 + stacks * Math.max(0.0, cfg.edictStackBonus);
        final double atk = attack(user);
        final double blast = atk * level(instance, user, cfg.edictBlastMin, cfg.edictBlastMax) * bonus;
        final double each = atk * level(instance, user, cfg.edictHitMin, cfg.edictHitMax) * bonus;
        DelivererFxPacket.send(user, -1, 3, user.position(), user.position(),
                0.0F, 0, EMBER, 0, 0L);
        final Vec3 chest = user.position().add(0.0, user.getBbHeight() * 0.5, 0.0);
        DelivererFxPacket.send(user, -1, 6, chest, Vec3.ZERO,
                (float) cfg.domeRadius * 0.6F, 20, EMBER, 0, user.getRandom().nextLong());
        play(user, SoundEvents.GENERIC_EXPLODE.value(), 1.2F, 0.8F);
        // The blast hits whoever is in the dome now; each follow-up rescans, so it strikes whoever
        // is inside at that tick.
        for (LivingEntity enemy : enemiesInDome(instance, user)) {
            hit(skill, instance, user, enemy, blast, 1);
        }
        // Follow-up hits every three ticks.
        for (int i = 0; i < Math.max(0, cfg.edictHits); i++) {
            // For i = 0, 1, 2 the delays are 3, 6 and 9 ticks.
            schedule(user, 3 + i * 3, () -> {
                for (LivingEntity enemy : enemiesInDome(instance, user)) {
                    hit(skill, instance, user, enemy, each, 1);
                    DelivererFxPacket.send(user, enemy.getId(), 8,
                            ChromasCombat.center(user), ChromasCombat.center(enemy),
                            1.0F, 6, EMBER, 0, user.getRandom().nextLong());
                }
            });
        }
    }

    // ---- T2: Verdict — spends Scourge ------------------------------------------------------

    /** Spends Scourge for random lightning hits in the dome; spending the full
     *  amount also triggers a split blast. */
    public static void verdict(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        final DelivererConfig cfg = cfg();
        final CompoundTag tag = instance.getOrCreateTag();
        // Spend is the smaller of verdictMaxScourge and the Scourge held, so a partial stock is
        // spent in full.
        final int spend = Math.min(Math.max(0, cfg.verdictMaxScourge), tag.getInt(TAG_SCOURGE));
        // Scourge is checked before the cooldown and energy gate, so an empty stock fails with its
        // own message even while cooling.
        if (spend <= 0) {
            message(user, "trnightmare.deliverer.no_scourge", ChatFormatting.GOLD);
            ChastiefolSkill.fail(user);
            return;
        }
        if (!ready(instance, user, 2)) return;
        instance.setCoolDown(Math.max(0, cfg.verdictCooldownSeconds), 2);
        // The Scourge is deducted only once the gate passes.
        tag.putInt(TAG_SCOURGE, tag.getInt(TAG_SCOURGE) - spend);
        instance.markDirty();
        // Cleanse every harmful effect.
        for (MobEffectInstance effect : new ArrayList<>(user.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                user.removeEffect(effect.getEffect());
            }
        }
        healForMode(instance, user);
        play(user, SoundEvents.TRIDENT_THUNDER.value(), 1.0F, 1.2F);
        final double atk = attack(user);
        final double each = atk * level(instance, user, cfg.verdictHitMin, cfg.verdictHitMax);
        // With 4 Scourge and 2 hits per Scourge, 8 hits land at ticks 1, 3, up to 15.
        final int hits = spend * Math.max(0, cfg.verdictHitsPerScourge);
        for (int i = 0; i < hits; i++) {
            schedule(user, 1 + i * 2, () -> {
                final List<LivingEntity> enemies = enemiesInDome(instance, user);
                // A tick with an empty dome wastes that hit.
                if (enemies.isEmpty()) return;
                final LivingEntity target = enemies.get(user.getRandom().nextInt(enemies.size()));
                hit(skill, instance, user, target, each, 2);
                // Lightning from a random point above the target.
                final Vec3 strike = ChromasCombat.center(target);
                final Vec3 sky = strike.add((user.getRandom().nextDouble() - 0.5) * 9.0, 16.0,
                        (user.getRandom().nextDouble() - 0.5) * 9.0);
                DelivererFxPacket.send(user, target.getId(), 14,
                        sky, strike, 1.0F, 8, GOLD,
                        0, user.getRandom().nextLong());
            });
        }
        // The blast follows only a full spend. For 8 hits it comes at tick 18, after the last
        // strike at tick 15.
        if (spend >= cfg.verdictMaxScourge) {
            final double total = atk * level(instance, user, cfg.verdictBlastMin, cfg.verdictBlastMax);
            schedule(user, 2 + hits * 2, () -> split(skill, instance, user, total, 2, GOLD));
        }
        skill.addMasteryPoint(instance, user);
    }

    /** Divides the total damage among the enemies in the dome; a death-marked
     *  enemy takes the whole amount. */
    static void split(Skill skill, ManasSkillInstance instance, LivingEntity user,
                      double total, int mode, int color) {
        final List<LivingEntity> enemies = enemiesInDome(instance, user);
        final Vec3 center = domeCenter(instance);
        DelivererFxPacket.send(user, -1, 6, center.add(0.0, 1.0, 0.0),
                Vec3.ZERO, (float) cfg().domeRadius * 0.8F, 24, color, 0, user.getRandom().nextLong());
        play(user, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 0.6F);
        if (enemies.isEmpty()) return;
        // With a total of 90 and 3 enemies each takes 30; an enemy whose UUID string equals the
        // stored DelivererDeathMark takes the full 90.
        final double each = total / enemies.size();
        final String marked = instance.getOrCreateTag().getString("DelivererDeathMark");
        for (LivingEntity enemy : enemies) {
            hit(skill, instance, user, enemy,
                    enemy.getUUID().toString().equals(marked) ? total : each, mode);
        }
    }

    // ---- form end and kills ------------------------------------------------------------

    /** Ends the form with a final split blast that weakens per beat left; an open
     *  Edict is released first. */
    static void finish(Skill skill, ManasSkillInstance instance, LivingEntity user, int beatsLeft) {
        final DelivererConfig cfg = cfg();
        // An open Edict is released first, so its counter hits come before the final blast.
        if (instance.getOrCreateTag().getLong(TAG_EDICT_UNTIL) > 0L) {
            counter(skill, instance, user);
        }
        // Damage drops by finalPerBeatLost for each beat left.
        final double keep = Math.max(0.0, 1.0 - Math.max(0, beatsLeft) * Math.max(0.0, cfg.finalPerBeatLost));
        // With 2 beats left and finalPerBeatLost 0.25, keep is 0.5. On timer expiry beatsLeft is 0
        // and the blast is full. Keep never falls below 0.
        final double total = attack(user) * level(instance, user, cfg.finalMin, cfg.finalMax) * keep;
        // Flags kills made by the final blast.
        final CompoundTag amend = instance.getOrCreateTag();
        // The flag wraps split, so kills from those hits, if onKill runs during them, count as
        // final-blast kills.
        amend.putBoolean(TAG_FINISHING, true);
        DelivererFxPacket.send(user, -1, 15, domeCenter(instance), Vec3.ZERO,
                (float) cfg.domeRadius, 40, EMBER, 0, user.getRandom().nextLong());
        split(skill, instance, user, total, 2, EMBER);
        amend.remove(TAG_FINISHING);
        // End runs with rewards, which keeps TAG_WORTHY, so awardFlame afterwards can still read
        // it.
        end(instance, user, true);
        awardFlame(instance, user);
    }

    /** Kills in the dome during the form: boss or high-EP kills mark a worthy
     *  flame, and boss kills by the final blast count toward level-five progress. */
    public static void onKill(LivingEntity victim, DamageSource source) {
        // Only kills credited to a server player count, and a self-kill is ignored.
        if (!(source.getEntity() instanceof ServerPlayer owner)) return;
        if (owner == victim) return;
        final ManasSkillInstance instance = instanceOf(owner);
        // The flag, not the timer, is checked, so kills on the tick the timer lapses still count
        // before finish runs.
        if (instance == null || !formActiveTag(instance)) return;
        // Allies and kills outside the dome count for nothing.
        if (SoulAllies.isAlly(owner, victim)) return;
        if (horizontal(victim.position(), domeCenter(instance)) > cfg().domeRadius) return;
        final boolean major = victim.getType().is(Tags.EntityTypes.BOSSES);
        // A non-boss counts as worthy when its EP is at least flameChaseEP; any boss counts.
        final boolean lesser = !major && TensuraStorages.getExistenceFrom(victim).getEP()
                >= cfg().flameChaseEP;
        final CompoundTag tag = instance.getOrCreateTag();
        if (major && tag.getBoolean(TAG_FINISHING)) {
            // Only a boss killed while the final blast is running adds to this level-five counter.
            LevelFiveProgress.add(owner, "trnightmare_khaslana_boss_endings", 1);
        }
        // Only the first worthy kill of the form is recorded; later ones cannot change the flame.
        if ((lesser || major) && !tag.contains(TAG_WORTHY)) {
            tag.putString(TAG_WORTHY, flameFor(victim));
            instance.markDirty();
        }
    }

    /** The Titan flame matching the victim's kind, or an empty id when none fits. */
    static String flameFor(LivingEntity victim) {
        // The checks run in order and the first match wins, so an undead flyer gets THANATOS, not
        // AQUILA. The name checks look at the registry path only.
        final String path = BuiltInRegistries.ENTITY_TYPE
                .getKey(victim.getType()).getPath();
        if (victim.getType().is(EntityTypeTags.UNDEAD)) {
            return CoreflameItem.Titan.THANATOS.id;
        }
        if (victim.getType().is(EntityTypeTags.AQUATIC)) {
            return CoreflameItem.Titan.PHAGOUSA.id;
        }
        if (path.contains("dragon")) {
            return CoreflameItem.Titan.NIKADOR.id;
        }
        if (path.contains("golem")) {
            return CoreflameItem.Titan.GEORIOS.id;
        }
        if (victim instanceof FlyingAnimal
                || victim instanceof FlyingMob) {
            return CoreflameItem.Titan.AQUILA.id;
        }
        return "";
    }

    /** After the form, a worthy kill grants a missing Titan flame, at most once
     *  per chase cooldown. */
    static void awardFlame(ManasSkillInstance instance, LivingEntity user) {
        // The recorded kill is removed before the tree and cooldown checks, so a kill made while
        // the chase cooldown runs is used up without a reward.
        final CompoundTag tag = instance.getOrCreateTag();
        if (!(user instanceof ServerPlayer player)) return;
        if (!tag.contains(TAG_WORTHY)) return;
        final String preferred = tag.getString(TAG_WORTHY);
        tag.remove(TAG_WORTHY);
        instance.markDirty();
        final RacialTree tree = RacialProgressionManager.INSTANCE.get(TREE_ID);
        if (tree == null) return;
        if (tag.getLong(TAG_CHASE_AT) > now(player)) return;
        final CoreflameItem.Titan flame =
                chooseFlame(player, preferred);
        // A refused grant leaves the chase cooldown unstarted.
        if (flame == null || !RacialProgressionService.grantFree(player, tree, flame.id)) return;
        // At 1200 ticks a minute, 30 minutes is 36000 ticks.
        tag.putLong(TAG_CHASE_AT, now(player) + Math.max(0, cfg().flameChaseCooldownMinutes) * 1200L);
        instance.markDirty();
        RacialProgressionService.sync(player, false, "", false);
        player.sendSystemMessage(Component.translatable("trnightmare.deliverer.flame_won",
                TRNightmareItems.COREFLAMES
                        .get(flame.ordinal()).get().getDescription())
                .withStyle(ChatFormatting.GOLD));
        final Vec3 chest = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        DelivererFxPacket.send(player, -1, 6, chest, Vec3.ZERO, 5.0F, 24, flame.color, 0,
                player.getRandom().nextLong());
        play(player, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.9F, 1.0F);
    }

    /** The preferred flame if it is still missing, otherwise a random missing one. */
    static CoreflameItem.Titan chooseFlame(
            ServerPlayer player, String preferred) {
        // A flame counts as missing when it is neither owned in the tree nor already taken as an
        // item.
        final List<CoreflameItem.Titan> missing = new ArrayList<>();
        for (CoreflameItem.Titan t
                : CoreflameItem.Titan.values()) {
            if (!RacialProgressionService.owns(player, TREE_ID, t.id)
                    && !CoreflameItem.hasTaken(player, t)) {
                // The preferred flame is returned as soon as it is found missing, even when other
                // missing flames were already collected.
                if (t.id.equals(preferred)) return t;
                missing.add(t);
            }
        }
        // Null when every flame is already held, and awardFlame then grants nothing.
        return missing.isEmpty() ? null : missing.get(player.getRandom().nextInt(missing.size()));
    }

    /** Closes the form. With rewards, the user and allies near the dome get wind
     *  protection and the banked coreflame returns. */
    static void end(ManasSkillInstance instance, LivingEntity user, boolean rewards) {
        final DelivererConfig cfg = cfg();
        final CompoundTag tag = instance.getOrCreateTag();
        final Vec3 center = domeCenter(instance);
        if (rewards && user.level() != null) {
            // The box has no horizontal filter, so its corners (over radius + 16 horizontally) and
            // anyone within that height above or below the centre are included.
            for (LivingEntity ally : user.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(cfg.domeRadius + 16.0),
                    e -> e == user || SoulAllies.isAlly(user, e))) {
                ally.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION),
                        Math.max(0, cfg.endSpeedSeconds) * 20,
                        Math.max(0, cfg.endSpeedLevel)), user);
            }
        }
        tag.putBoolean(TAG_FORM_ON, false);
        tag.putLong(TAG_FORM_UNTIL, 0L);
        tag.putLong(TAG_EDICT_UNTIL, 0L);
        tag.putInt(TAG_EDICT_STACKS, 0);
        tag.putInt(TAG_SCOURGE, 0);
        // Tier 3 keeps leftover coreflame up to the overflow cap; lower tiers get
        // the banked overflow back.
        if (rewards) {
            // At tier 3 with 8 coreflame left and overflow 5, 5 is kept. Below tier 3 the banked
            // overflow comes back in full, replacing whatever coreflame is held.
            final int kept = tier(instance) >= 3
                    ? Math.min(Math.max(0, cfg.coreflameOverflow), tag.getInt(TAG_CORE))
                    : tag.getInt(TAG_OVER);
            tag.putInt(TAG_CORE, kept);
        }
        tag.putInt(TAG_OVER, 0);
        tag.remove("DelivererDeathMark");
        // An end without rewards forfeits the worthy kill.
        if (!rewards) tag.remove(TAG_WORTHY);
        instance.markDirty();
        removeForm(user);
        // Pending tasks are dropped only without rewards. After a rewarded end they keep running,
        // including verdict hits and the regrowth heals survive schedules after its finish.
        if (!rewards) TASKS.remove(user.getUUID());
        // Dome close effect.
        DelivererFxPacket.send(user, -1, 4, center, center, 0.0F,
                0, EMBER, 0, 0L);
    }

    // ---- the tick ----------------------------------------------------------------------

    public static void tick(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        // Delayed tasks run first, so their effects come before this tick's form checks.
        final long time = now(user);
        final CompoundTag tag = instance.getOrCreateTag();
        runTasks(user, time);
        // Ally-crit expiry.
        if (tag.getLong(TAG_CRIT_UNTIL) > 0L && tag.getLong(TAG_CRIT_UNTIL) <= time) {
            tag.putLong(TAG_CRIT_UNTIL, 0L);
            modifier(user, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, CRIT_ID, 0.0,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        // Runs every tick, form or not, so the bonus follows the held item and the coreflame
        // count.
        dawnMaker(instance, user);
        // Evolved tiers run the road and authority logic.
        if (tier(instance) >= 2) {
            DelivererRoad.tick(instance, user);
            DelivererAuthorities.tick(instance, user, time);
        }

        // The flag is still set but the timer has lapsed, so the form finishes with no beats left
        // and the final blast is not weakened.
        if (tag.getBoolean(TAG_FORM_ON)) {
            if (formActive(instance, user)) {
                tickForm(skill, instance, user, time);
            } else {
                finish(skill, instance, user, 0); // the timer ran out
            }
        }

        // Once a second, the action bar is refreshed.
        if (time % 20L == 0L) status(instance, user);
    }

    /** While Dawn Maker is held, attack scales with the stored coreflame. */
    static void dawnMaker(ManasSkillInstance instance, LivingEntity user) {
        final ItemStack held = user.getMainHandItem();
        final boolean has = held.getItem() instanceof LegendWeaponItem w
                && w.legend() == LegendWeaponItem.Legend.DAWN_MAKER;
        // With 12 coreflame and dawnMakerPerCoreflame 0.05 the attack gains 0.6 times its base
        // value. Without the weapon the amount is 0, which removes the bonus.
        final double amount = has
                ? instance.getOrCreateTag().getInt(TAG_CORE)
                        * Math.max(0.0, cfg().dawnMakerPerCoreflame)
                : 0.0;
        modifier(user, Attributes.ATTACK_DAMAGE, DAWN_ID, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    static void runTasks(LivingEntity user, long time) {
        final List<Task> tasks = TASKS.get(user.getUUID());
        if (tasks == null) return;
        // Due tasks are collected first and run after the loop, so a task that schedules more work
        // does not change the list mid-iteration. New tasks go into the same list and run on a
        // later tick.
        final List<Task> due = new ArrayList<>();
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.at <= time) {
                due.add(task);
                it.remove();
            }
        }
        for (Task task : due) task.action.run();
        // Drop an empty bucket so the map doesn't keep an entry per player.
        final List<Task> left = TASKS.get(user.getUUID());
        if (left != null && left.isEmpty()) TASKS.remove(user.getUUID());
    }

    /** Per-tick form upkeep: buffs, Edict expiry, tier 3 fuel, dome follow,
     *  fragility and the dome's border. */
    static void tickForm(Skill skill, ManasSkillInstance instance, LivingEntity user, long time) {
        final DelivererConfig cfg = cfg();
        final CompoundTag tag = instance.getOrCreateTag();
        // Refreshed every tick so mastery changes and lost modifiers are restored during the form.
        applyForm(instance, user);

        // Release an expired Edict.
        if (tag.getLong(TAG_EDICT_UNTIL) > 0L && tag.getLong(TAG_EDICT_UNTIL) <= time) {
            counter(skill, instance, user);
        }

        final int stage = tier(instance);
        // Tier 3 burns one coreflame per beat; the form ends when it runs out.
        if (stage >= 3 && tag.getLong(TAG_BEAT_AT) <= time) {
            tag.putLong(TAG_BEAT_AT, time + beatTicks());
            // The drop is checked on the unclamped value: 1 coreflame becomes 0 and finishes the
            // form.
            final int core = tag.getInt(TAG_CORE) - 1;
            tag.putInt(TAG_CORE, Math.max(0, core));
            instance.markDirty();
            if (core <= 0) {
                finish(skill, instance, user, 0);
                // Returning skips the dome upkeep below, since the form has just ended.
                return;
            }
        }

        if (stage >= 2) {
            // The dome follows the user at a capped speed.
            final Vec3 from = domeCenter(instance);
            final Vec3 gap = user.position().subtract(from);
            final double length = gap.length();
            if (length > 0.001) {
                // The centre moves by at most domeFollowSpeed per tick along the gap, Y included.
                // With a 5-block gap and speed 0.5 it moves 0.5; a gap shorter than the speed
                // closes fully.
                final Vec3 moved = from.add(gap.scale(
                        Math.min(length, Math.max(0.0, cfg.domeFollowSpeed)) / length));
                tag.putDouble(TAG_X, moved.x);
                tag.putDouble(TAG_Y, moved.y);
                tag.putDouble(TAG_Z, moved.z);
                // Dome move effect.
                if (time % 10L == 0L) {
                    DelivererFxPacket.send(user, -1, 9, moved, moved,
                            0.0F, 0, EMBER,
                            0, 0L);
                }
            }
        }
        final Vec3 center = domeCenter(instance);
        final double radius = cfg.domeRadius;

        // Fragility within the dome, refreshed.
        if (time % 40L == 0L) {
            for (LivingEntity enemy : enemiesInDome(instance, user)) {
                enemy.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 60, 0), user);
            }
        }

        // Every 5 ticks: allies are pushed out (below tier 3), mobs near the rim held inside.
        if (time % 5L != 0L) return;
        // Candidates come from a box 4 blocks wider than the dome, so mobs just outside the rim
        // can be pulled back.
        for (LivingEntity entity : user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 4.0),
                e -> e != user && e.isAlive() && !e.isSpectator())) {
            final double distance = horizontal(entity.position(), center);
            final boolean ally = SoulAllies.isAlly(user, entity);
            // Allies within radius + 1 are moved out to radius + 2 along their outward direction,
            // keeping their Y. Tier 3 lets allies stay.
            if (ally && cfg.domeEjectsAllies && stage < 3 && distance < radius + 1.0) {
                final Vec3 out = outward(entity.position(), center);
                final Vec3 at = center.add(out.scale(radius + 2.0));
                // Players use the ServerPlayer form of teleportTo; other entities use the general
                // one.
                if (entity instanceof ServerPlayer sp) {
                    sp.teleportTo(at.x, entity.getY(), at.z);
                } else {
                    entity.teleportTo(at.x, entity.getY(), at.z);
                }
            } else if (!ally && cfg.domeHoldsMobs && entity instanceof Mob
                    && distance > radius - 1.0 && distance <= radius + 3.0
                    && ElectromasterWorld.valid(user, entity)) {
                final Vec3 out = outward(entity.position(), center);
                final Vec3 at = center.add(out.scale(radius - 1.5));
                entity.teleportTo(at.x, entity.getY(), at.z);
            }
        }
    }

    static Vec3 outward(Vec3 pos, Vec3 center) {
        final Vec3 flat = new Vec3(pos.x - center.x, 0.0, pos.z - center.z);
        // An entity exactly at the centre has no direction, so +X is used.
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    /** Damage taken: marks combat, gains coreflame, and applies the Bedrock and
     *  Edict reductions during the form. */
    public static float incoming(LivingEntity victim, DamageSource source, float amount) {
        // An attacker holding an evolved line is marked as in combat too.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            // The attacker's combat mark is set before the victim checks, so it applies even when
            // the victim holds no Deliverer skill.
            final ManasSkillInstance attackerInst = instanceOf(attacker);
            if (attackerInst != null && tier(attackerInst) >= 2) {
                DelivererRoad.markCombat(attackerInst, attacker);
            }
        }
        final ManasSkillInstance instance = instanceOf(victim);
        // Negative mastery, self-inflicted damage and damage with no causing entity change nothing
        // and build no coreflame.
        if (instance == null || instance.getMastery() < 0
                || source.getEntity() == victim
                || source.getEntity() == null) return amount;
        final CompoundTag tag = instance.getOrCreateTag();

        DelivererRoad.markCombat(instance, victim);
        if (formActive(instance, victim)) {
            // Tier 3 gains coreflame from hits taken during the form.
            if (tier(instance) >= 3 && tag.getLong(TAG_GAIN_AT) <= now(victim)) {
                tag.putLong(TAG_GAIN_AT, now(victim) + Math.max(0, cfg().coreflameHitGapTicks));
                gainCoreflame(instance, victim, 1);
            }
            // Bedrock reduces damage taken.
            if (tag.getLong("DelivererBedrockUntil") > now(victim)) {
                amount *= (float) Math.max(0.0, cfg().authorityBedrockTaken);
            }
            // Edict's reduction multiplies Bedrock's: factors of 0.5 and 0.7 leave 0.35 of the
            // damage.
            if (tag.getLong(TAG_EDICT_UNTIL) > now(victim)) {
                tag.putInt(TAG_EDICT_STACKS,
                        Math.min(Math.max(1, cfg().edictMaxStacks), tag.getInt(TAG_EDICT_STACKS) + 1));
                instance.markDirty();
                return amount * (float) Math.max(0.0, cfg().edictDamageTaken);
            }
            return amount;
        }
        // Outside the form, hits taken build coreflame.
        if (tag.getLong(TAG_GAIN_AT) <= now(victim)) {
            tag.putLong(TAG_GAIN_AT, now(victim) + Math.max(0, cfg().coreflameHitGapTicks));
            gainCoreflame(instance, victim, 1);
        }
        return amount;
    }

    /** Another player's beneficial effect on the holder. */
    public static void buffed(LivingEntity target, LivingEntity source, boolean beneficial) {
        // Only another player's beneficial effect counts.
        if (!beneficial || source == target || !(source instanceof Player)) return;
        final ManasSkillInstance instance = instanceOf(target);
        if (instance == null || instance.getMastery() < 0 || formActive(instance, target)) return;
        final CompoundTag tag = instance.getOrCreateTag();
        // This shares the gain timestamp with hits taken, so a buff right after a hit grants
        // nothing.
        if (tag.getLong(TAG_GAIN_AT) > now(target)) return;
        final DelivererConfig cfg = cfg();
        tag.putLong(TAG_GAIN_AT, now(target) + Math.max(0, cfg.coreflameHitGapTicks));
        tag.putLong(TAG_CRIT_UNTIL, now(target) + Math.max(0, cfg.allyCritSeconds) * 20L);
        // Each accepted buff reapplies the crit bonus and restarts its timer; tick removes it at
        // expiry.
        modifier(target, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, CRIT_ID,
                level(instance, target, cfg.allyCritMin, cfg.allyCritMax),
                AttributeModifier.Operation.ADD_VALUE);
        gainCoreflame(instance, target, 1);
    }

    /** Blocks crowd-control effects while the form is active. */
    public static boolean blocksEffect(LivingEntity target, Holder<MobEffect> effect) {
        final ManasSkillInstance instance = instanceOf(target);
        // Blocking applies only while the form's timer is live.
        return instance != null && formActive(instance, target) && crowdControl(effect);
    }

    static boolean crowdControl(final Holder<MobEffect> effect) {
        // The effects are compared by holder equality.
        return effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.CHILL))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.FROST))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS))
                || effect.equals(MobEffects.MOVEMENT_SLOWDOWN)
                || effect.equals(MobEffects.DIG_SLOWDOWN)
                || effect.equals(MobEffects.WEAKNESS);
    }

    /** Prevents a death during the form. Returns whether death was averted. */
    public static boolean survive(LivingEntity victim) {
        final ManasSkillInstance instance = instanceOf(victim);
        if (instance == null || !formActive(instance, victim)) return false;
        final CompoundTag tag = instance.getOrCreateTag();
        // The rescue is spent once TAG_SURVIVED is set. At tier 3 that happens only on the second
        // chain.
        if (tag.getBoolean(TAG_SURVIVED)) return false;
        // A Skill instance is needed to call finish.
        if (!(instance.getSkill() instanceof Skill skill)) return false;

        if (tier(instance) >= 3) {
            // Tier 3: the first chain restores health, the second ends the form.
            final int chains = tag.getInt(TAG_CHAINS) + 1;
            tag.putInt(TAG_CHAINS, chains);
            instance.markDirty();
            final Vec3 chest = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
            DelivererFxPacket.send(victim, -1, 13, chest, Vec3.ZERO,
                    1.0F, 30, GOLD, chains, victim.getRandom().nextLong());
            message(victim, "trnightmare.deliverer.chained", ChatFormatting.GOLD);
            // The first chain restores surviveHeal of max health, at least 1, and the form goes
            // on.
            if (chains < 2) {
                victim.setHealth(Math.max(1.0F, (float) (victim.getMaxHealth() * Math.max(0.0, cfg().surviveHeal))));
                return true;
            }
            // Second chain: the form ends and health regrows over a few seconds.
            tag.putBoolean(TAG_SURVIVED, true);
            // Health is held at 1 so the user is alive while finish runs the final blast and end.
            victim.setHealth(1.0F);
            finish(skill, instance, victim, 0);
            // With regrowSeconds 3 there are 12 steps, one every 5 ticks over 60 ticks, each
            // healing regrowHeal / 12 of max health.
            final int steps = Math.max(1, cfg().regrowSeconds) * 4;
            for (int step = 1; step <= steps; step++) {
                // These tasks survive the form's end because finish ends it with rewards, and each
                // reads max health when it runs.
                schedule(victim, step * 5, () ->
                        victim.heal((float) (victim.getMaxHealth()
                                * Math.max(0.0, cfg().regrowHeal) / steps)));
            }
            return true;
        }

        tag.putBoolean(TAG_SURVIVED, true);
        instance.markDirty();
        // The beats left are taken before finish clears the timer, and they weaken the final
        // blast.
        final int beats = (int) Math.ceil((double) (tag.getLong(TAG_FORM_UNTIL) - now(victim)) / beatTicks());
        // Hold at 1 health through the final blast, then heal.
        victim.setHealth(1.0F);
        finish(skill, instance, victim, beats);
        // The heal comes after finish, so it scales on the max health without the form's bonus.
        victim.setHealth(Math.max(1.0F, (float) (victim.getMaxHealth() * Math.max(0.0, cfg().surviveHeal))));
        return true;
    }

    // ---- plumbing ----------------------------------------------------------------------

    /** The line holder: prometheus above phaethon above the Deliverer itself. */
    public static ManasSkillInstance line(LivingEntity entity) {
        return instanceOf(entity);
    }

    static ManasSkillInstance instanceOf(LivingEntity entity) {
        final SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        // The first skill found is used, in the order PROMETHEUS, PHAETHON, then DELIVERER; null
        // when the entity has none.
        ManasSkillInstance top = skills.getSkill(UltimateSkills.PROMETHEUS.get()).orElse(null);
        if (top == null) top = skills.getSkill(UltimateSkills.PHAETHON.get()).orElse(null);
        return top != null ? top : skills.getSkill(UniqueSkills.DELIVERER.get()).orElse(null);
    }

    public static void leave(LivingEntity entity) {
        final ManasSkillInstance instance = instanceOf(entity);
        if (instance != null) clear(instance, entity);
    }

    public static void clear(ManasSkillInstance instance, LivingEntity entity) {
        // The form ends without rewards.
        if (formActiveTag(instance)) end(instance, entity, false);
        modifier(entity, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, CRIT_ID, 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(entity, Attributes.ATTACK_DAMAGE, DAWN_ID, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Tasks are removed again because end runs only when a form was on.
        TASKS.remove(entity.getUUID());
        DelivererRoad.clear(entity.getUUID());
        DelivererAuthorities.clear(entity.getUUID());
    }

    public static void clearAll() {
        // Drops every holder's queued tasks and the road and authority state together.
        TASKS.clear();
        DelivererRoad.clearAll();
        DelivererAuthorities.clearAll();
    }
}
