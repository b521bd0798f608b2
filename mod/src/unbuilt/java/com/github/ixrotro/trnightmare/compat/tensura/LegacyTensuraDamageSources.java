/*
 * Builds Tensura damage sources from a level or from an entity, then sets extra fields through the
 * TensuraDamageSource view of the result. The elementalAttack overloads choose the damage type and
 * element from keywords in a message id and decorate the source. They can then add a magicule
 * cost, an ability mode or an ability instance. The other factories use a fixed damage type, and
 * some raise the barrier and resistance bypass levels afterwards.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Static factory helpers for Tensura damage sources.
 *
 * <p>Sources are obtained via {@link TensuraDamageTypes#getEntityDamageSource}
 * and friends; the returned {@link DamageSource} is cast to
 * {@link TensuraDamageSource} to set the custom message, element,
 * magicule cost, ability instance/mode and barrier/resistance bypass levels.
 */
public final class LegacyTensuraDamageSources {
    private LegacyTensuraDamageSources() {}

    /**
     * Every source from TensuraDamageTypes is expected to implement TensuraDamageSource; otherwise
     * this cast throws ClassCastException.
     */
    private static TensuraDamageSource td(DamageSource s) {
        return (TensuraDamageSource) s;
    }

    private static DamageSource decorateElemental(DamageSource source, @Nullable String msgId,
                                                  @Nullable Element element, boolean slotting) {
        TensuraDamageSource t = td(source);
        // A null or empty message id keeps the default message. A null element or false slotting
        // likewise leaves that field untouched. The same source object is returned after it has
        // been changed.
        if (msgId != null && !msgId.isEmpty()) t.tensura$setCustomMessage(msgId);
        if (element != null) t.tensura$setElement(element);
        if (slotting) t.tensura$setSlotting();
        return source;
    }

    /**
     * Keywords are tested in order on the lower-cased id and the first hit wins. So "dark_fire"
     * maps to darkness, and "Tensura.FLAME_burst" matches fire through "flame". An id with no
     * keyword falls back to generic magic.
     */
    private static ResourceKey<DamageType> elementalKeyForMsg(String id) {
        String s = id.toLowerCase();
        if (s.contains("dark"))      return TensuraDamageTypes.DARKNESS_ELEMENTAL;
        if (s.contains("fire") || s.contains("flame")) return TensuraDamageTypes.FIRE_ELEMENTAL;
        if (s.contains("wind") || s.contains("aerial")) return TensuraDamageTypes.WIND_ELEMENTAL;
        if (s.contains("water"))     return TensuraDamageTypes.WATER_ELEMENTAL;
        if (s.contains("ice"))       return TensuraDamageTypes.ICE_ELEMENTAL;
        if (s.contains("gravity"))   return TensuraDamageTypes.GRAVITY_ELEMENTAL;
        // Every id containing "lightning" also contains "light". The exclusion lets lightning ids
        // fall through to the next check instead of mapping to light.
        if (s.contains("light") && !s.contains("lightning")) return TensuraDamageTypes.LIGHT_ELEMENTAL;
        if (s.contains("lightning")) return TensuraDamageTypes.LIGHTNING_ELEMENTAL;
        if (s.contains("spatial") || s.contains("space")) return TensuraDamageTypes.SPACE_ELEMENTAL;
        return TensuraDamageTypes.MAGIC_GENERIC;
    }

    /**
     * Uses the same keyword order as elementalKeyForMsg but a different table, and it tests
     * neither "aerial" nor "ice". So "ice_spear" gets the ice damage type but no element,
     * "gravity" yields earth, and "lightning" yields wind.
     */
    @Nullable
    private static Element elementForMsg(String id) {
        String s = id.toLowerCase();
        if (s.contains("dark"))   return Element.DARKNESS;
        if (s.contains("fire") || s.contains("flame")) return Element.FLAME;
        if (s.contains("wind"))   return Element.WIND;
        if (s.contains("water"))  return Element.WATER;
        if (s.contains("gravity"))return Element.EARTH;
        if (s.contains("light") && !s.contains("lightning")) return Element.LIGHT;
        if (s.contains("lightning")) return Element.WIND;
        if (s.contains("spatial") || s.contains("space")) return Element.SPACE;
        return null;
    }

    /**
     * The message id drives the damage type, the element and the custom message. For example,
     * "tensura.lightning_damage" yields the lightning type, the wind element and that same string
     * as the message.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, boolean slotting) {
        ResourceKey<DamageType> key = elementalKeyForMsg(msgId);
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(attacker.level(), key, attacker);
        return decorateElemental(src, msgId, elementForMsg(msgId), slotting);
    }

    public static DamageSource elementalAttack(String msgId, Entity attacker, float magiculeCost,
                                               ManasSkillInstance instance, boolean slotting) {
        // The float cost is widened to double and passed on, so both overloads behave the same.
        return elementalAttack(msgId, attacker, (double) magiculeCost, instance, slotting);
    }

    /**
     * Cost and ability instance are set after the elemental decoration; a null instance is
     * skipped, so the source is left without one.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, double magiculeCost,
                                               ManasSkillInstance instance, boolean slotting) {
        DamageSource src = elementalAttack(msgId, attacker, slotting);
        TensuraDamageSource t = td(src);
        t.tensura$setMagiculeCost(magiculeCost);
        if (instance != null) t.tensura$setAbilityInstance(instance);
        return src;
    }

    /**
     * Overload resolution picks this version when the third argument is an int, so an integer cost
     * literal would be treated as a mode; pass costs as float or double.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, int mode,
                                               ManasSkillInstance instance, boolean slotting) {
        DamageSource src = elementalAttack(msgId, attacker, slotting);
        TensuraDamageSource t = td(src);
        t.tensura$setAbilityMode(mode);
        if (instance != null) t.tensura$setAbilityInstance(instance);
        return src;
    }

    public static DamageSource noEnergySource(Entity entity) {
        Level level = entity.level();
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.ENERGY_SOURCE_LOST, entity);
    }

    public static DamageSource soulConsume(Entity entity) {
        // This version credits the given entity; soulConsumedAmbient uses the same damage type
        // with no entity.
        Level level = entity.level();
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SOUL_CONSUMED, entity);
    }

    /**
     * Sets both bypass levels to 10, the same values heavyMagicPierce puts on generic magic,
     * whereas soulConsumePiercing raises only the barrier level, to 4.
     */
    public static DamageSource soulConsumeExecute(Entity attacker) {
        DamageSource src = soulConsume(attacker);
        TensuraDamageSource t = td(src);
        t.tensura$setBarrierBypassLevel(10.0f);
        t.tensura$setResistanceBypassLevel(10.0f);
        return src;
    }

    public static DamageSource soulConsumePiercing(Entity attacker) {
        DamageSource src = soulConsume(attacker);
        td(src).tensura$setBarrierBypassLevel(4.0f);
        return src;
    }

    /**
     * The Level overload gives a source with no entity, while the Entity overload records the
     * given entity; the paired factories below follow the same pattern.
     */
    public static DamageSource soulScatter(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.SOUL_SCATTER);
    }

    public static DamageSource soulScatter(Entity sourceEntity) {
        return TensuraDamageTypes.getEntityDamageSource(sourceEntity.level(), TensuraDamageTypes.SOUL_SCATTER, sourceEntity);
    }

    public static DamageSource soulConsumedAmbient(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.SOUL_CONSUMED);
    }

    public static DamageSource suffocate(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.SUFFOCATE);
    }

    public static DamageSource blackFlameAmbient(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.BLACK_FLAME);
    }

    public static DamageSource blackFlame(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.BLACK_FLAME, attacker);
    }

    public static DamageSource corrosion(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.CORROSION);
    }

    public static DamageSource corrosion(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.CORROSION, attacker);
    }

    public static DamageSource fear(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.FEAR);
    }

    public static DamageSource fear(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.FEAR, attacker);
    }

    public static DamageSource insanity(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.INSANITY);
    }

    public static DamageSource insanity(Entity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.INSANITY, attacker);
    }

    public static DamageSource curse(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.CURSE);
    }

    public static DamageSource magiculePoison(Level level) {
        return TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.MAGICULE_POISON);
    }

    public static DamageSource deathWish(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.DEATH_WISH, entity);
    }

    public static DamageSource synthesise(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.SYNTHESISE, entity);
    }

    public static DamageSource infiniteEater(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.INFINITE_EATER, entity);
    }

    public static DamageSource heatWave(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.HEAT_WAVE, entity);
    }

    public static DamageSource holyDamage(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.HOLY_DAMAGE, entity);
    }

    public static DamageSource mindRequiem(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MIND_REQUIEM, entity);
    }

    public static DamageSource deathBless(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.DEATH_BLESS, entity);
    }

    public static DamageSource heartEat(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.HEART_EAT, entity);
    }

    /**
     * Built on the MIND_CRUSH damage type.
     */
    public static DamageSource oppression(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MIND_CRUSH, entity);
    }

    public static DamageSource genericMagic(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
    }

    public static DamageSource heavyMagicPierce(Entity attacker) {
        DamageSource src = genericMagic(attacker);
        TensuraDamageSource t = td(src);
        t.tensura$setBarrierBypassLevel(10.0f);
        t.tensura$setResistanceBypassLevel(10.0f);
        return src;
    }

    public static DamageSource bloodDrain(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.BLOOD_DRAIN, entity);
    }

    public static DamageSource shot(Entity projectile, Entity owner) {
        // The level is taken from the projectile rather than from the owner.
        Level level = projectile.level();
        return TensuraDamageTypes.getIndirectEntityDamageSource(level, TensuraDamageTypes.BULLET, owner, projectile);
    }

    // ---- standalone string-id constants ----
    public static final String LIGHTNING_ATTACK = "tensura.lightning_damage";
}
