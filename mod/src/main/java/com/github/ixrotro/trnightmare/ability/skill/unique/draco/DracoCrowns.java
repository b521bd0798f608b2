/*
 * Keeps a ladder of up to seven crowns in the skill instance's NBT tag. The tag holds a stored
 * crown count, the game time when a temporary bonus crown expires, and the game time of the next
 * accrual. Each call to tick clears everything when the skill is untoggled or the owner is dead,
 * expires the temporary crown, and grants one crown when the next time passes. Every 20 ticks it
 * also drains Magicule in proportion to the crowns held and drops the newest crown when energy
 * runs out, then syncs the attack speed and Magicule regen modifiers and applies the Lust debuff.
 * The queries total, level, has and scale all read that same tag.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.draco;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.DracoSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;
import com.github.ixrotro.trnightmare.network.play2client.DracoFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The Draco crown ladder. Crowns accrue on a config interval and drain Magicule while held. */
public final class DracoCrowns {

    /**
     * NBT keys. TAG_TEMP_UNTIL and TAG_NEXT hold absolute game times in ticks; a TAG_TEMP_UNTIL of
     * 0 means there is no temporary crown.
     */
    public static final String TAG_CROWNS = "DracoCrowns";
    public static final String TAG_TEMP_UNTIL = "DracoTempCrownUntil";
    public static final String TAG_NEXT = "DracoNextCrown";

    /**
     * Crown ranks checked by has: crown n counts once level reaches n. MAX equals SLOTH, so
     * accrual stops at the seventh crown.
     */
    public static final int PRIDE = 1;
    public static final int WRATH = 2;
    public static final int ENVY = 3;
    public static final int GREED = 4;
    public static final int LUST = 5;
    public static final int GLUTTONY = 6;
    public static final int SLOTH = 7;
    public static final int MAX = 7;

    /**
     * Fixed modifier ids, so applyModifiers, remove and clearModifiers all address the same
     * modifier rather than stacking new ones.
     */
    private static final ResourceLocation WRATH_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "draco/wrath_attack_speed");
    private static final ResourceLocation GREED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "draco/greed_magicule_regen");

    private DracoCrowns() {}

    public static int crowns(ManasSkillInstance instance) {
        // A missing tag reads as 0, and negative stored values are clamped to 0.
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_CROWNS));
    }

    public static boolean tempActive(ManasSkillInstance instance, LivingEntity owner) {
        return instance.getOrCreateTag().getLong(TAG_TEMP_UNTIL) > owner.level().getGameTime();
    }

    /**
     * Stored crowns plus one for a live temporary crown; for example, 3 stored crowns with an
     * active temporary crown gives 4. Whenever the skill is untoggled this returns 0, whatever is
     * stored.
     */
    public static int total(ManasSkillInstance instance, LivingEntity owner) {
        if (!instance.isToggled()) return 0;
        return crowns(instance) + (tempActive(instance, owner) ? 1 : 0);
    }

    public static int level(ManasSkillInstance instance, LivingEntity owner) {
        // total can reach 8 (7 stored plus the temporary crown), so the level is capped at MAX.
        return Math.min(MAX, total(instance, owner));
    }

    public static boolean has(ManasSkillInstance instance, LivingEntity owner, int crown) {
        return level(instance, owner) >= crown;
    }

    /** Seventh-crown multiplier applied to the strength of crown effects. */
    public static double scale(ManasSkillInstance instance, LivingEntity owner) {
        // Only takes effect at the seventh level. A configured multiplier below 1 is raised to 1,
        // so it never weakens crown effects.
        return has(instance, owner, SLOTH) ? Math.max(1D, DracoConfig.get().crownedBeastMultiplier) : 1D;
    }

    /**
     * Unlike reset, this leaves any temporary crown expiry and the attribute modifiers in place.
     */
    public static void start(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_CROWNS, 0);
        tag.putLong(TAG_NEXT, owner.level().getGameTime() + interval(owner));
        instance.markDirty();
    }

    public static void reset(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_CROWNS, 0);
        tag.putLong(TAG_TEMP_UNTIL, 0L);
        tag.putLong(TAG_NEXT, owner.level().getGameTime() + interval(owner));
        instance.markDirty();
        clearModifiers(owner);
    }

    /**
     * Converts seconds to ticks at 20 per second, using the theatre interval while the owner is in
     * their own theatre. A zero or negative setting becomes 1 second (20 ticks); for example, 30
     * seconds gives 600 ticks.
     */
    private static long interval(LivingEntity owner) {
        DracoConfig cfg = DracoConfig.get();
        int seconds = DomusAureaSession.inOwnTheatre(owner)
                ? cfg.crownIntervalTheatreSeconds
                : cfg.crownIntervalSeconds;
        return Math.max(1, seconds) * 20L;
    }

    /**
     * Overwrites any existing expiry rather than extending it. The burst shows the new total.
     */
    public static void grantTemp(ManasSkillInstance instance, LivingEntity owner, int seconds) {
        instance.getOrCreateTag().putLong(TAG_TEMP_UNTIL,
                owner.level().getGameTime() + Math.max(1, seconds) * 20L);
        instance.markDirty();
        burst(owner, total(instance, owner));
    }

    /**
     * Does nothing inside the owner's own theatre. An active temporary crown is removed before any
     * stored crown, and the method returns false when there is nothing to lose.
     */
    public static boolean loseNewest(ManasSkillInstance instance, LivingEntity owner) {
        if (DomusAureaSession.inOwnTheatre(owner)) return false;
        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        if (tag.getLong(TAG_TEMP_UNTIL) > now) {
            tag.putLong(TAG_TEMP_UNTIL, 0L);
        } else if (tag.getInt(TAG_CROWNS) > 0) {
            tag.putInt(TAG_CROWNS, tag.getInt(TAG_CROWNS) - 1);
        } else {
            return false;
        }
        // A next time already in the past is pushed a full interval ahead, so the lost crown is
        // not regained on the very next tick.
        if (tag.getLong(TAG_NEXT) < now) tag.putLong(TAG_NEXT, now + interval(owner));
        instance.markDirty();
        DracoSkill.message(owner, Component.translatable(
                "trnightmare.draco.crown.lost", total(instance, owner)).withStyle(ChatFormatting.RED));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1F, 0.6F);
        return true;
    }

    public static void tick(ManasSkillInstance instance, LivingEntity owner) {
        DracoConfig cfg = DracoConfig.get();
        // Modifiers are removed on every such tick, but the tag is only written when it still
        // holds crowns or an expiry, which avoids marking it dirty on every idle tick.
        if (!instance.isToggled() || !owner.isAlive()) {
            clearModifiers(owner);
            if (crowns(instance) > 0 || instance.getOrCreateTag().getLong(TAG_TEMP_UNTIL) > 0L) {
                CompoundTag tag = instance.getOrCreateTag();
                tag.putInt(TAG_CROWNS, 0);
                tag.putLong(TAG_TEMP_UNTIL, 0L);
                instance.markDirty();
            }
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        long temp = tag.getLong(TAG_TEMP_UNTIL);
        // The check for temp above 0 separates an expired crown from none at all. Zeroing it means
        // the fade message is sent only once.
        if (temp > 0L && temp <= now) {
            tag.putLong(TAG_TEMP_UNTIL, 0L);
            instance.markDirty();
            DracoSkill.message(owner, Component.translatable(
                    "trnightmare.draco.crown.grail_fade").withStyle(ChatFormatting.GRAY));
        }
        int crowns = crowns(instance);
        long next = tag.getLong(TAG_NEXT);
        long gap = interval(owner);
        // Seeds a missing next time, and pulls it in when the interval has shrunk. For example, if
        // the next crown is 1000 ticks away but the gap is now 400, next becomes now + 400.
        if (next <= 0L || next - now > gap) {
            next = now + gap;
            tag.putLong(TAG_NEXT, next);
            instance.markDirty();
        }
        // At most one crown per tick. The sound pitch rises 0.08 per crown, so crown 7 plays at
        // 1.16.
        if (crowns < MAX && now >= next) {
            crowns++;
            tag.putInt(TAG_CROWNS, crowns);
            tag.putLong(TAG_NEXT, now + gap);
            instance.markDirty();
            DracoSkill.message(owner, Component.translatable(
                    "trnightmare.draco.crown.gain." + crowns).withStyle(ChatFormatting.GOLD));
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.PLAYERS, 1F, 0.6F + crowns * 0.08F);
            burst(owner, total(instance, owner));
        } else if (crowns >= MAX && next < now) {
            tag.putLong(TAG_NEXT, now + gap);
        }

        // Runs once per second of the owner's life. The drain is the per-second rate times the
        // crowns held, for example 2.5 × 4 = 10. When EnergyHelper reports the owner out of energy
        // for that amount, one crown is dropped, so at most one crown is lost per second.
        if (owner.tickCount % 20 == 0) {
            int held = total(instance, owner);
            double drain = Math.max(0D, cfg.crownMagiculePerSecond) * held;
            if (held > 0 && drain > 0D && EnergyHelper.isOutOfEnergy(owner, 0D, drain)) {
                loseNewestUnchecked(instance, owner);
            }
        }

        applyModifiers(instance, owner, cfg);
        // Offset to tick 5 of each second so it does not fall on the same tick as the drain check.
        if (owner.tickCount % 20 == 5 && has(instance, owner, LUST)) lust(instance, owner, cfg);
    }

    /**
     * Unlike loseNewest, this ignores the theatre and always restarts the accrual timer. Its only
     * caller runs it when at least one crown is held.
     */
    private static void loseNewestUnchecked(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        if (tag.getLong(TAG_TEMP_UNTIL) > now) tag.putLong(TAG_TEMP_UNTIL, 0L);
        else if (tag.getInt(TAG_CROWNS) > 0) tag.putInt(TAG_CROWNS, tag.getInt(TAG_CROWNS) - 1);
        tag.putLong(TAG_NEXT, now + interval(owner));
        instance.markDirty();
        DracoSkill.message(owner, Component.translatable("trnightmare.draco.crown.no_mp")
                .withStyle(ChatFormatting.RED));
    }

    private static void burst(LivingEntity owner, int count) {
        // The effect is placed 0.25 blocks above the top of the owner's bounding box, with the
        // crown count carried in the packet.
        Vec3 head = owner.position().add(0D, owner.getBbHeight() + 0.25D, 0D);
        DracoFxPacket.send(owner.level(), 7, owner.getId(), 0,
                head, head, 1F, count, 0);
    }

    private static void applyModifiers(ManasSkillInstance instance, LivingEntity owner, DracoConfig cfg) {
        // Amounts are the config values clamped to at least 0 and multiplied by scale. For
        // example, a Wrath setting of 0.2 with k of 2 gives 0.4, which under ADD_MULTIPLIED_TOTAL
        // raises the final attack speed by 40%.
        double k = scale(instance, owner);
        if (has(instance, owner, WRATH)) modifier(owner, Attributes.ATTACK_SPEED, WRATH_ID,
                Math.max(0D, cfg.wrathAttackSpeed) * k);
        else remove(owner, Attributes.ATTACK_SPEED, WRATH_ID);
        if (has(instance, owner, GREED)) modifier(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                GREED_ID, Math.max(0D, cfg.greedRegen) * k);
        else remove(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, GREED_ID);
    }

    public static void clearModifiers(LivingEntity owner) {
        remove(owner, Attributes.ATTACK_SPEED, WRATH_ID);
        remove(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, GREED_ID);
    }

    /**
     * Adds or updates a transient ADD_MULTIPLIED_TOTAL modifier, skipping the update when the
     * amount is unchanged.
     */
    static void modifier(LivingEntity owner, Holder<Attribute> attribute,
                         ResourceLocation id, double amount) {
        AttributeInstance instance = owner.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        // This is an exact double comparison. The amount is recomputed from the same config each
        // tick, so an unchanged setting matches and the modifier is not re-added.
        if (current != null && current.amount() == amount) return;
        instance.addOrUpdateTransientModifier(new AttributeModifier(
                id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    static void remove(LivingEntity owner, Holder<Attribute> attribute,
                       ResourceLocation id) {
        AttributeInstance instance = owner.getAttribute(attribute);
        // Checks that the modifier is present before removing it, so calling this every tick while
        // it is absent does nothing.
        if (instance != null && instance.getModifier(id) != null) instance.removeModifier(id);
    }

    private static void lust(ManasSkillInstance instance, LivingEntity owner, DracoConfig cfg) {
        double k = scale(instance, owner);
        double radius = Math.max(0D, cfg.lustRadius);
        IExistence own = TensuraStorages.getExistenceFrom(owner);
        if (radius <= 0D || own == null) return;
        // Targets with less EP than the owner's EP times the ratio (scaled by k and capped at 1)
        // are affected. For example, with 10000 EP, a ratio of 0.3 and k of 1, the threshold is
        // 3000.
        double threshold = own.getEP() * Math.min(1D, Math.max(0D, cfg.lustEpRatio) * k);
        // k rounded minus one gives the amplifier: k of 1 gives amplifier 0 (level I), and k of 2
        // gives level II.
        int amp = Math.max(0, (int) Math.round(k) - 1);
        int ticks = Math.max(1, cfg.lustTicks);
        // The box query is narrowed to a true sphere by the squared-distance filter.
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius),
                e -> enemy(owner, e) && e.distanceToSqr(owner) <= radius * radius)) {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            if (ex == null || ex.getEP() >= threshold) continue;
            // The effects are not ambient, show no particles but show an icon, and credit the
            // owner as source. They are reapplied every 20 ticks, so lustTicks below 20 leaves
            // gaps between applications.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    ticks, amp, false, false, true), owner);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    ticks, amp, false, false, true), owner);
        }
    }

    public static boolean enemy(LivingEntity owner, LivingEntity target) {
        // Excludes the owner, dead entities, spectators, armor stands, creative players, soul
        // allies and team allies.
        return target != owner
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !(target instanceof Player player && player.isCreative())
                && !SoulAllies.isAlly(owner, target)
                && !target.isAlliedTo(owner);
    }
}
