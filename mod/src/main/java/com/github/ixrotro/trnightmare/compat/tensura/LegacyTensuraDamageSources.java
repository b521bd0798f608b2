/*
 * Builds Tensura damage sources for the mod's attacks. Most methods fetch a source of one fixed
 * TensuraDamageTypes key, either for a level alone or with an entity attached. The elementalAttack
 * family instead derives both the damage type and the Element from keywords in a message id. It
 * then sets the message, element, slotting, magicule cost, ability mode or skill instance through
 * the tensura$ setters. Those setters are reached by casting the DamageSource to
 * TensuraDamageSource, so every source that gets decorated must implement that type or the cast
 * throws.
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
 * Conveniências para criar fontes de dano do Tensura a partir do mod.
 */
public final class LegacyTensuraDamageSources {

    private LegacyTensuraDamageSources() {
    }

    /**
     * An unchecked cast: a source that is not a TensuraDamageSource throws ClassCastException
     * here.
     */
    private static TensuraDamageSource td(DamageSource s) {
        return (TensuraDamageSource) s;
    }

    /**
     * Mutates and returns the same source object. A null or empty message and a null element are
     * skipped. Slotting is only ever switched on here, never cleared.
     */
    private static DamageSource decorateElemental(DamageSource source, @Nullable String msgId, @Nullable Element element, boolean slotting) {
        var t = td(source);
        if (msgId != null && !msgId.isEmpty()) {
            t.tensura$setCustomMessage(msgId);
        }
        if (element != null) {
            t.tensura$setElement(element);
        }
        if (slotting) {
            t.tensura$setSlotting();
        }
        return source;
    }

    /**
     * Lower-cases the id and tests keywords in a fixed order, where the first match wins; for
     * example, "dark_fire" gives DARKNESS_ELEMENTAL. An id with no keyword falls through to
     * MAGIC_GENERIC. The "light" test excludes "lightning", so lightning ids reach their own case.
     */
    private static ResourceKey<DamageType> elementalKeyForMsg(String id) {
        String s = id.toLowerCase();
        if (s.contains("dark")) {
            return TensuraDamageTypes.DARKNESS_ELEMENTAL;
        }
        if (s.contains("fire") || s.contains("flame")) {
            return TensuraDamageTypes.FIRE_ELEMENTAL;
        }
        if (s.contains("wind") || s.contains("aerial")) {
            return TensuraDamageTypes.WIND_ELEMENTAL;
        }
        if (s.contains("water")) {
            return TensuraDamageTypes.WATER_ELEMENTAL;
        }
        if (s.contains("ice")) {
            return TensuraDamageTypes.ICE_ELEMENTAL;
        }
        if (s.contains("gravity")) {
            return TensuraDamageTypes.GRAVITY_ELEMENTAL;
        }
        if (s.contains("light") && !s.contains("lightning")) {
            return TensuraDamageTypes.LIGHT_ELEMENTAL;
        }
        if (s.contains("lightning")) {
            return TensuraDamageTypes.LIGHTNING_ELEMENTAL;
        }
        if (s.contains("spatial") || s.contains("space")) {
            return TensuraDamageTypes.SPACE_ELEMENTAL;
        }
        return TensuraDamageTypes.MAGIC_GENERIC;
    }

    /**
     * Follows the same keyword order as the damage-type lookup, with these differences: there is
     * no "ice" case, "gravity" maps to EARTH, and "lightning" maps to WIND. For example,
     * "ice_spike" gets ICE_ELEMENTAL as its type but a null element, which decorateElemental
     * leaves unset.
     */
    @Nullable
    private static Element elementForMsg(String id) {
        String s = id.toLowerCase();
        if (s.contains("dark")) {
            return Element.DARKNESS;
        }
        if (s.contains("fire") || s.contains("flame")) {
            return Element.FLAME;
        }
        if (s.contains("wind") || s.contains("aerial")) {
            return Element.WIND;
        }
        if (s.contains("water")) {
            return Element.WATER;
        }
        if (s.contains("gravity")) {
            return Element.EARTH;
        }
        if (s.contains("light") && !s.contains("lightning")) {
            return Element.LIGHT;
        }
        if (s.contains("lightning")) {
            return Element.WIND;
        }
        if (s.contains("spatial") || s.contains("space")) {
            return Element.SPACE;
        }
        return null;
    }

    /**
     * Escolhe o tipo de dano e o elemento a partir do msgId e decora a fonte com a mensagem personalizada.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, boolean slotting) {
        // A null attacker returns null without building a source.
        if (attacker == null) {
            return null;
        }
        var key = elementalKeyForMsg(msgId);
        var src = TensuraDamageTypes.getEntityDamageSource(attacker.level(), key, attacker);
        // The same msgId serves three purposes: it picks the type, it picks the element, and it
        // becomes the custom death message.
        return decorateElemental(src, msgId, elementForMsg(msgId), slotting);
    }

    /**
     * Widens the float cost to double and delegates to the double overload.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, float magiculeCost, ManasSkillInstance instance, boolean slotting) {
        return elementalAttack(msgId, attacker, (double) magiculeCost, instance, slotting);
    }

    /**
     * Builds the plain elemental source, then always sets the magicule cost; the skill instance is
     * attached only when non-null.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, double magiculeCost, ManasSkillInstance instance, boolean slotting) {
        var src = elementalAttack(msgId, attacker, slotting);
        var t = td(src);
        t.tensura$setMagiculeCost(magiculeCost);
        if (instance != null) {
            t.tensura$setAbilityInstance(instance);
        }
        return src;
    }

    /**
     * Java picks this overload for an int third argument, while float or double arguments select
     * the magicule-cost variants. The ability mode is always set, and the instance only when
     * non-null.
     */
    public static DamageSource elementalAttack(String msgId, Entity attacker, int mode, ManasSkillInstance instance, boolean slotting) {
        var src = elementalAttack(msgId, attacker, slotting);
        var t = td(src);
        t.tensura$setAbilityMode(mode);
        if (instance != null) {
            t.tensura$setAbilityInstance(instance);
        }
        return src;
    }

    // ----- Tipos sem parâmetros extras -----

    public static DamageSource noEnergySource(Entity entity) {
        // The given entity is attached as the source's entity, and its level supplies the
        // damage-type registry.
        var level = entity.level();
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.ENERGY_SOURCE_LOST, entity);
    }

    public static DamageSource soulConsume(Entity entity) {
        var level = entity.level();
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SOUL_CONSUMED, entity);
    }

    /**
     * A soul-consumed source with both barrier and resistance bypass levels set to 10.
     */
    public static DamageSource soulConsumeExecute(Entity attacker) {
        var src = soulConsume(attacker);
        var t = (TensuraDamageSource) src;
        t.tensura$setBarrierBypassLevel(10f);
        t.tensura$setResistanceBypassLevel(10f);
        return src;
    }

    /**
     * Same type as soulConsume, but only the barrier bypass level is set, to 4; resistance bypass
     * is left as built.
     */
    public static DamageSource soulConsumePiercing(Entity attacker) {
        var src = soulConsume(attacker);
        ((TensuraDamageSource) src).tensura$setBarrierBypassLevel(4f);
        return src;
    }

    /**
     * Level-only overloads, like this one, build a source with no entity attached. The Entity
     * overloads of the same type attach the entity.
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

    /**
     * As with the other paired helpers, the Level form leaves the source without an entity and the
     * Entity form attributes it.
     */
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

    /**
     * Only a level form exists for curse and magicule poison, so these sources never carry an
     * entity.
     */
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
     * Uses the MIND_CRUSH damage type.
     */
    public static DamageSource oppression(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MIND_CRUSH, entity);
    }

    public static DamageSource genericMagic(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
    }

    /**
     * Generic magic with barrier and resistance bypass both set to 10, the same values as
     * soulConsumeExecute.
     */
    public static DamageSource heavyMagicPierce(Entity attacker) {
        var src = genericMagic(attacker);
        var t = (TensuraDamageSource) src;
        t.tensura$setBarrierBypassLevel(10f);
        t.tensura$setResistanceBypassLevel(10f);
        return src;
    }

    public static DamageSource bloodDrain(Entity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.BLOOD_DRAIN, entity);
    }

    /**
     * The level comes from the projectile, and both the owner and the projectile are passed to the
     * bullet source.
     */
    public static DamageSource shot(Entity projectile, Entity owner) {
        var level = projectile.level();
        return TensuraDamageTypes.getIndirectEntityDamageSource(level, TensuraDamageTypes.BULLET, owner, projectile);
    }

    /**
     * As a msgId for elementalAttack, this contains "lightning", so it skips the light case and
     * yields LIGHTNING_ELEMENTAL with Element.WIND.
     */
    public static final String LIGHTNING_ATTACK = "tensura.lightning_damage";
}
