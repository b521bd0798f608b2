/*
 * Shared helpers for the Triskelion skill. They resolve the skill instance on the server and
 * classify entities as ally, hostile or unholy. They also scale healing and spiritual restoration
 * by a share of the maximum, cleanse harmful effects, send a bloom visual and hook Ark magic. Most
 * public entry points pass through instance() or isBearer first, so they do nothing on the client
 * or for entities without the skill. ally is the relation that the sanctuary, mercy and Ark hooks
 * all rely on.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.triskelion;

import com.github.ixrotro.trnightmare.ability.magic.ark.ArkHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.TriskelionConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerTraits;
import com.github.ixrotro.trnightmare.network.play2client.TriskelionFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TriskelionGrace {

    private TriskelionGrace() {}

    /**
     * Returns null on the client, when the entity lacks the skill, or when its mastery is
     * negative; callers treat null as "not a bearer".
     */
    @Nullable
    public static ManasSkillInstance instance(@Nullable LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return null;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(UniqueSkills.TRISKELION.get())
                .orElse(null);
        if (instance == null || instance.getMastery() < 0) return null;
        return instance;
    }

    public static boolean isBearer(@Nullable LivingEntity entity) {
        return instance(entity) != null;
    }

    /**
     * A mastered skill yields masteredPower, clamped to at least 1; otherwise the result is 1.
     * Callers multiply config shares by this value.
     */
    public static double power(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? Math.max(1.0, TriskelionConfig.get().masteredPower) : 1.0;
    }

    /**
     * The order of checks decides the result. Self is always an ally and a removed entity never
     * is. A mob targeting the holder is rejected even if the holder owns it. Ownership and
     * subordinate links are checked before Enemy, so a tamed or subordinate monster still counts.
     * Other players qualify through the team check only when the holder belongs to a team, and
     * anything left over falls to SoulAllies.
     */
    public static boolean ally(LivingEntity holder, LivingEntity other) {
        if (holder == other) return true;
        if (other.isRemoved()) return false;
        if (other instanceof Mob mob && mob.getTarget() == holder) return false;
        if ((other instanceof OwnableEntity pet && holder.getUUID().equals(pet.getOwnerUUID()))
                || SubordinateHelper.isAlly(holder, other)
                || OwnershipCompatHelper.isSubordinate(holder, other)) return true;
        if (other instanceof Enemy) return false;
        if (other instanceof Player && holder.getTeam() != null && holder.isAlliedTo(other)) return true;
        return SoulAllies.isAlly(holder, other);
    }

    /**
     * Hostile means alive, not a spectator, not self, not an ally, and not a player with
     * invulnerable abilities (such as creative mode).
     */
    public static boolean hostile(LivingEntity owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isSpectator()) return false;
        if (ally(owner, target)) return false;
        return !(target instanceof Player player && player.getAbilities().invulnerable);
    }

    /** Undead, heal-inverted, demonic or majin entities. */
    public static boolean unholy(LivingEntity entity) {
        return entity.getType().is(EntityTypeTags.UNDEAD)
                || entity.isInvertedHealAndHarm()
                || ArcaneSlayerTraits.isDemonic(entity)
                || ArkHelper.isMajin(entity);
    }

    /**
     * Heals share × maximum health; for example, max 20 and share 0.1 heal 2. Nothing happens when
     * health is already full or the share is not positive.
     */
    public static void heal(LivingEntity target, double share) {
        if (share <= 0.0 || target.getHealth() >= target.getMaxHealth()) return;
        target.heal((float) (target.getMaxHealth() * share));
    }

    /**
     * Adds max × share, capped at max; for example, max 100, current 95 and share 0.1 end at 100.
     * Entities without the spiritual-health attribute or existence storage are skipped.
     */
    public static void restoreSpirit(LivingEntity target, double share) {
        if (share <= 0.0 || target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH) == null) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) return;
        double max = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double current = existence.getSpiritualHealth();
        if (max <= 0 || current >= max) return;
        existence.setSpiritualHealth(Math.min(max, current + max * share));
        existence.markDirty();
    }

    /** Removes harmful effects and fire; returns how many effects were removed. */
    public static int cleanse(LivingEntity target) {
        // Harmful effects are gathered first and removed afterwards, so the active-effect
        // collection is never changed while it is being walked.
        List<Holder<MobEffect>> harmful = new ArrayList<>();
        for (MobEffectInstance effect : target.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                harmful.add(effect.getEffect());
            }
        }
        for (Holder<MobEffect> effect : harmful) {
            target.removeEffect(effect);
        }
        if (target.isOnFire()) target.clearFire();
        return harmful.size();
    }

    public static void bloom(ServerLevel level, LivingEntity target) {
        // The packet uses the target as both source and subject and its position for both ends,
        // with its height as the size value.
        TriskelionFxPacket.send(level, target.getId(), target.getId(), 7, 20,
                target.position(), target.position(), target.getBbHeight(), 1.0F);
    }

    public static double arkCostShare(LivingEntity caster) {
        // Bearers pay costShare (clamped to non-negative) as the Ark cost multiplier; anyone else
        // pays the full 1.0.
        return isBearer(caster) ? Math.max(0.0, TriskelionConfig.get().ark.costShare) : 1.0;
    }

    /** Heals allies inside an Ark blast radius. */
    public static void arkBlessing(LivingEntity caster, Vec3 center, double radius) {
        ManasSkillInstance instance = instance(caster);
        if (instance == null || !(caster.level() instanceof ServerLevel level)) return;
        double share = TriskelionConfig.get().ark.blastHealShare * power(instance, caster);
        // The query is a cube of the blast radius. The predicate then adds half the entity's
        // width, so anything whose edge reaches the sphere counts; for example, radius 5 and width
        // 0.6 accept centers within 5.3.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e.isAlive() && ally(caster, e)
                        && e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5)) {
            heal(ally, share);
            bloom(level, ally);
        }
    }

    /** Cleanses allies touched by the beam from {@code from} to {@code to}. */
    public static void radianceCleanse(LivingEntity caster, Vec3 from, Vec3 to, double radius) {
        if (!isBearer(caster) || !(caster.level() instanceof ServerLevel level)) return;
        // A box around the beam, grown by radius + 1, gathers candidates, with the caster
        // excluded. Each ally is then hit if its own box, grown by radius, holds the start point
        // or is crossed by the from→to segment.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1.0),
                e -> e != caster && e.isAlive() && ally(caster, e))) {
            AABB box = ally.getBoundingBox().inflate(radius);
            if (box.contains(from) || box.clip(from, to).isPresent()) {
                cleanse(ally);
                bloom(level, ally);
            }
        }
    }

    /** Restores spiritual health of allies around the caster. */
    public static void chestRestore(@Nullable LivingEntity caster) {
        // Runs only for a living bearer on the server. The radius is clamped to non-negative, and
        // each ally within it regains chestSpiritualShare of its maximum spiritual health.
        if (caster == null || !caster.isAlive() || !isBearer(caster) || !(caster.level() instanceof ServerLevel level)) return;
        TriskelionConfig.ArkSettings cfg = TriskelionConfig.get().ark;
        double radius = Math.max(0.0, cfg.chestRadius);
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius),
                e -> e.isAlive() && e.distanceTo(caster) <= radius && ally(caster, e))) {
            restoreSpirit(ally, cfg.chestSpiritualShare);
        }
    }

    /** Every 10 held ticks, gives the Saint's Coat effect to the ally being looked at. */
    public static void shareCoat(LivingEntity caster, int heldTicks) {
        // A held tick count of 0 also passes the modulo test. The coat lasts coatLingerSeconds ×
        // 20 ticks, but never less than 20, at amplifier 0; it is flagged ambient, hides its
        // particles and shows its icon.
        if (heldTicks % 10 != 0 || !isBearer(caster)) return;
        TriskelionConfig.ArkSettings cfg = TriskelionConfig.get().ark;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, cfg.coatRange, false);
        if (target == null || target == caster || !ally(caster, target)) return;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.ARK_SAINTS_COAT,
                Math.max(20, cfg.coatLingerSeconds * 20), 0, true, false, true));
    }
}
