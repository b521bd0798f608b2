// Stand-in for Tensura's TensuraDamageHelper: classifies damage sources by their type and Tensura data, and deals split or spiritual damage.
package io.github.manasmods.tensura.damage;

import static io.github.manasmods.tensura.damage.TensuraDamageTypes.*;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.jetbrains.annotations.Nullable;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {}

    @SafeVarargs
    private static boolean isAny(DamageSource source, ResourceKey<DamageType>... keys) {
        for (ResourceKey<DamageType> k : keys) if (source.is(k)) return true;
        return false;
    }
    private static boolean hasElement(DamageSource source, Element element) {
        return source instanceof TensuraDamageSource t && t.tensura$getElement() == element;
    }

    /** Whether the source carries an ability (every source carries Tensura's data; plain hits carry none). */
    private static boolean fromAbility(DamageSource s) { return s.tensura$getAbilityInstance() != null || s.tensura$getSourceAbility() != null; }

    public static boolean isTensuraMagic(DamageSource s) { return s instanceof TensuraDamageSource t && t.tensura$getMagicType() != null || s.is(MAGIC_GENERIC); }
    public static boolean isSpiritual(DamageSource s) { return s instanceof TensuraDamageSource t && t.tensura$isSpiritual() || isAny(s, SOUL_SCATTER, SOUL_CONSUMED, MIND_REQUIEM, MIND_CRUSH, INSANITY, FEAR); }
    public static boolean isBattlewill(DamageSource s, @Nullable Entity attacker) {
        return s instanceof TensuraDamageSource t && t.tensura$getAbilityInstance() != null && t.tensura$getAbilityInstance().getSkill() instanceof Battlewill;
    }
    /** A direct hit by a living attacker that is neither magic, spiritual nor from an ability. */
    public static boolean isPhysicalAttack(DamageSource s) {
        if (s instanceof TensuraDamageSource t && t.tensura$isPhysicalConverted()) return true;
        return s.getEntity() instanceof LivingEntity && s.isDirect() && !isTensuraMagic(s) && !isSpiritual(s) && !fromAbility(s);
    }
    public static boolean isPhysicalOrBattlewill(DamageSource s, @Nullable Entity attacker) { return isPhysicalAttack(s) || isBattlewill(s, attacker); }
    public static boolean isFireDamage(DamageSource s) { return hasElement(s, Element.FLAME) || isAny(s, FIRE_ELEMENTAL, FLAME_BREATH, BLACK_FLAME, BURN, HEAT_WAVE); }
    public static boolean isWaterDamage(DamageSource s) { return hasElement(s, Element.WATER) || isAny(s, WATER_ELEMENTAL, WATER_BREATH, WATER_BLADE, ICE_ELEMENTAL, ICE_BREATH); }
    public static boolean isEarthDamage(DamageSource s) { return hasElement(s, Element.EARTH) || isAny(s, EARTH_ELEMENTAL, SPEAR); }
    public static boolean isWindDamage(DamageSource s) { return hasElement(s, Element.WIND) || isAny(s, WIND_ELEMENTAL, WIND_BREATH, DEATH_TORNADO); }
    public static boolean isSpatialDamage(DamageSource s) { return hasElement(s, Element.SPACE) || isAny(s, SPACE_ELEMENTAL, DIMENSION_RAY); }
    public static boolean isDarkDamage(DamageSource s) { return hasElement(s, Element.DARKNESS) || isAny(s, DARKNESS_ELEMENTAL, BLACK_FLAME, BLACK_LIGHTNING); }
    public static boolean isLightDamage(DamageSource s) { return hasElement(s, Element.LIGHT) || isAny(s, LIGHT_ELEMENTAL); }
    public static boolean isHoly(DamageSource s) { return hasElement(s, Element.HOLY) || isAny(s, HOLY_DAMAGE); }
    public static boolean isLightningDamage(DamageSource s) { return isAny(s, LIGHTNING_ELEMENTAL, LIGHTNING, BLACK_LIGHTNING, THUNDER_BREATH); }
    public static boolean isGravityDamage(DamageSource s) { return isAny(s, GRAVITY_ELEMENTAL, GRAVITY_PRESS, GRAVITY_EXPLODE); }
    public static boolean isSoundDamage(DamageSource s) { return isAny(s, SOUND_BLAST, MIND_REQUIEM); }
    public static boolean isHeat(DamageSource s) { return isFireDamage(s) || isAny(s, HEAT_WAVE); }
    public static boolean isCold(DamageSource s) { return isAny(s, ICE_ELEMENTAL, ICE_BREATH); }
    public static boolean isCorrosion(DamageSource s) { return isAny(s, CORROSION); }
    public static boolean isPoison(DamageSource s) { return isAny(s, FATAL_POISON, MAGICULE_POISON, POISONOUS_BREATH, INFECTION); }
    public static boolean isNaturalEffects(DamageSource s) { return s.getEntity() == null && !fromAbility(s); }
    public static boolean isSeveranceDamage(DamageSource s, @Nullable LivingEntity target, boolean includeSpatial) {
        return isAny(s, SEVERANCE, SEVERER_BLADE) || includeSpatial && isSpatialDamage(s);
    }

    public static DamageSource getAbilityDamageSource(ResourceKey<DamageType> type, LivingEntity attacker, @Nullable AbilitySlot slot) {
        DamageSource source = getEntityDamageSource(attacker.level(), type, attacker);
        ((TensuraDamageSource) source).tensura$setSourceAbility(slot);
        if (slot != null) ((TensuraDamageSource) source).tensura$setAbilityMode(slot.getMode());
        return source;
    }

    public static DamageSource getUUIDDamageSource(ResourceKey<DamageType> type, ServerLevel level, @Nullable UUID attacker, @Nullable AbilitySlot slot) {
        Entity entity = attacker == null ? null : level.getEntity(attacker);
        DamageSource source = getEntityDamageSource(level, type, entity);
        ((TensuraDamageSource) source).tensura$setSourceAbility(slot);
        return source;
    }

    public static void markHurt(LivingEntity target, @Nullable LivingEntity attacker) {
        if (attacker != null) target.setLastHurtByMob(attacker);
    }

    public static float getMainWeaponDamage(LivingEntity attacker, @Nullable Entity target, DamageSource source) {
        return (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /** Lowers the target's spiritual health by the amount SPIRITUAL_HURT_EVENT leaves (none when a listener answers false); returns whether it reached zero. */
    public static boolean directSpiritualHurt(LivingEntity target, @Nullable Entity attacker, @Nullable DamageSource source, float amount) {
        Changeable<Float> hurt = Changeable.of(amount);
        if (TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker().hurt(target, attacker, source, false, hurt, false).isFalse() || hurt.isEmpty()) return false;
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        ex.setSpiritualHealth(Math.max(ex.getSpiritualHealth() - hurt.get(), 0));
        ex.markDirty();
        if (attacker instanceof LivingEntity living) markHurt(target, living);
        return ex.getSpiritualHealth() <= 0;
    }

    /** As above; {@code resistPercentage} of the amount is resisted first. */
    public static boolean directSpiritualHurt(LivingEntity target, @Nullable Entity attacker, @Nullable DamageSource source, float amount, float resistPercentage) {
        return directSpiritualHurt(target, attacker, source, amount * (1 - resistPercentage / 100F));
    }

    public static boolean directSpiritualHurt(LivingEntity target, @Nullable Entity attacker, float amount, float resistPercentage) { return directSpiritualHurt(target, attacker, null, amount, resistPercentage); }

    public static boolean directSpiritualHurt(LivingEntity target, @Nullable Entity attacker, float amount) { return directSpiritualHurt(target, attacker, null, amount); }

    /** Deals two hits back to back, the second ignoring the first's invulnerability window. */
    public static boolean hurtDouble(Entity target, DamageSource first, float firstAmount, DamageSource second, float secondAmount) {
        boolean hit = target.hurt(first, firstAmount);
        target.invulnerableTime = 0;
        return target.hurt(second, secondAmount) || hit;
    }

    /** Splits {@code amount}: {@code ratio} of it as {@code first}, the rest as {@code second}. */
    public static boolean hurtSplit(Entity target, DamageSource first, float ratio, DamageSource second, float amount) {
        return hurtDouble(target, first, amount * ratio, second, amount * (1 - ratio));
    }

    /** Splits {@code amount} between the elemental source and generic magic. */
    public static boolean hurtSplitElemental(LivingEntity target, DamageSource elemental, float ratio, float amount) {
        return hurtSplit(target, elemental, ratio, getDamageSource(target.level(), MAGIC_GENERIC), amount);
    }
}
