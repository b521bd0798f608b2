package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SlayerAppetite;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.event.UltimateAuthorityHandler;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/** <b>Power growth from swallowing attacks</b>: a share of an incoming elemental
 *  attack is swallowed — it never lands — and converted into magicules for the
 *  defender's matching slayer appetite.
 *
 *  <p>When configured, a blow is not eaten if the attacker wields the same family
 *  in the eater's category, and non-god eaters never eat god magic. Everything is
 *  driven by {@link DragonSlayerConfig}. */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerEating {

    /** Coarse damage-family buckets that damage types and slayer elements map into. */
    public enum Family {
        FIRE, LIGHTNING, WIND, ICE, WATER, EARTH, DARK, LIGHT, HOLY, GRAVITY,
        SPACE, POISON, BLOOD, NUCLEAR, STAR, TIME
    }

    private SlayerEating() {
    }

    // ---- family mapping helpers (pure) ----------------------------------------

    private static final Map<ResourceKey<DamageType>, Family> FAMILIES = new HashMap<>();

    @SafeVarargs
    private static void put(Family family, ResourceKey<DamageType>... types) {
        // Each put overwrites, so a type listed under two families keeps the later one and the
        // order of the static block decides.
        for (ResourceKey<DamageType> type : types) FAMILIES.put(type, family);
    }

    static {
        put(Family.FIRE, TensuraDamageTypes.FIRE_ELEMENTAL, TensuraDamageTypes.BLACK_FLAME,
                TensuraDamageTypes.BURN, TensuraDamageTypes.FLAME_BREATH, TensuraDamageTypes.HEAT_WAVE);
        put(Family.LIGHTNING, TensuraDamageTypes.LIGHTNING_ELEMENTAL, TensuraDamageTypes.LIGHTNING,
                TensuraDamageTypes.BLACK_LIGHTNING, TensuraDamageTypes.THUNDER_BREATH);
        put(Family.WIND, TensuraDamageTypes.WIND_ELEMENTAL, TensuraDamageTypes.WIND_BREATH,
                TensuraDamageTypes.DEATH_TORNADO);
        put(Family.ICE, TensuraDamageTypes.ICE_ELEMENTAL, TensuraDamageTypes.ICE_BREATH);
        put(Family.WATER, TensuraDamageTypes.WATER_ELEMENTAL, TensuraDamageTypes.WATER_BLADE,
                TensuraDamageTypes.WATER_BREATH);
        put(Family.EARTH, TensuraDamageTypes.EARTH_ELEMENTAL);
        put(Family.DARK, TensuraDamageTypes.DARKNESS_ELEMENTAL);
        put(Family.LIGHT, TensuraDamageTypes.LIGHT_ELEMENTAL);
        put(Family.HOLY, TensuraDamageTypes.HOLY_DAMAGE);
        put(Family.GRAVITY, TensuraDamageTypes.GRAVITY_ELEMENTAL, TensuraDamageTypes.GRAVITY_EXPLODE,
                TensuraDamageTypes.GRAVITY_PRESS);
        put(Family.SPACE, TensuraDamageTypes.SPACE_ELEMENTAL, TensuraDamageTypes.DIMENSION_RAY);
        put(Family.POISON, TensuraDamageTypes.FATAL_POISON, TensuraDamageTypes.POISONOUS_BREATH,
                TensuraDamageTypes.CORROSION);
        put(Family.BLOOD, TensuraDamageTypes.BLOOD_RAY, TensuraDamageTypes.BLOOD_DRAIN);
        put(Family.NUCLEAR, NightmareDamageTypes.NUCLEAR, NightmareDamageTypes.RADIATION);
        put(Family.STAR, NightmareDamageTypes.STAR, NightmareDamageTypes.STARBURN);
        put(Family.TIME, NightmareDamageTypes.TIME);
    }

    /** The family a blow belongs to, or {@code null} when no family matches
     *  (nothing eats it). */
    @Nullable
    public static Family familyOf(DamageSource source) {
        // A source carries a single damage type, so at most one key matches and the map's
        // iteration order does not matter.
        for (var e : FAMILIES.entrySet()) if (source.is(e.getKey())) return e.getValue();
        return null;
    }

    /** The family a school's own attacks carry. */
    @Nullable
    public static Family familyOf(ArcaneSlayerElement element) {
        // Null when the element's damage type is not listed in FAMILIES.
        return FAMILIES.get(element.damageType());
    }

    /** The families a dragon element carries; elements without a mapping carry none. */
    public static Set<Family> families(DragonElement element) {
        // Each call returns a new EnumSet, so callers may change it freely.
        return switch (element) {
            case FIRE -> EnumSet.of(Family.FIRE);
            case LIGHTNING -> EnumSet.of(Family.LIGHTNING);
            case SHADOW -> EnumSet.of(Family.DARK);
            case WHITE -> EnumSet.of(Family.LIGHT, Family.HOLY);
            case SKY -> EnumSet.of(Family.WIND);
            case POISON -> EnumSet.of(Family.POISON);
            case GRAVITY -> EnumSet.of(Family.GRAVITY);
            default -> EnumSet.noneOf(Family.class);
        };
    }

    // ---- eligibility (pure: player facts only) --------------------------------

    /** A defender that can eat this family: a known arcane appetite of the family,
     *  or a known dragon element whose appetite is active. Arcane is preferred over
     *  dragon when several qualify. */
    private record Eater(Family family, SlayerCategory category,
                         @Nullable ArcaneSlayerElement arcane, @Nullable DragonElement dragon) {
    }

    @Nullable
    private static Eater eater(LivingEntity player, Family family) {
        // Arcane schools are tried before dragon elements, each in declaration order, so the first
        // match wins; ARCANE_DRAGON never eats through this path.
        for (ArcaneSlayerElement al : ArcaneSlayerElement.values()) {
            if (al == ArcaneSlayerElement.ARCANE_DRAGON) continue;
            if (familyOf(al) == family && ArcaneSlayerAppetiteMagic.knows(player, al)) {
                return new Eater(family, al.category(), al, null);
            }
        }
        for (DragonElement el : DragonElement.values()) {
            // ARCANE is skipped, and unlike arcane schools a dragon element also needs its
            // appetite skill to be active.
            if (el == DragonElement.ARCANE || !families(el).contains(family)) continue;
            if (!DragonSlayerOrigin.knows(player, el)) continue;
            // An element whose appetite is not registered cannot eat; when the player lacks the
            // skill, null is handed to the active check.
            ManasSkill ap = SkillAPI.getSkillRegistry().get(el.appetite());
            if (ap != null && SlayerAppetite.active(player,
                    SkillAPI.getSkillsFrom(player).getSkill(ap).orElse(null))) {
                return new Eater(family, SlayerCategory.DRAGON, null, el);
            }
        }
        return null;
    }

    /** Whether the attacker wields this family in the given context: an arcane
     *  school whose category matches {@code context} (null = any category), or a
     *  known dragon element for a DRAGON or any context. */
    private static boolean wieldsFamily(LivingEntity attacker, Family family,
                                        @Nullable SlayerCategory context) {
        // Unlike eater(), no element is skipped here, and knowledge is read from the origin rather
        // than the appetite.
        for (ArcaneSlayerElement al : ArcaneSlayerElement.values()) {
            if (familyOf(al) == family && (context == null || al.category() == context)
                    && ArcaneSlayerOrigin.knows(attacker, al)) return true;
        }
        // Dragon elements count only for a DRAGON or unrestricted context.
        if (context == null || context == SlayerCategory.DRAGON) {
            for (DragonElement el : DragonElement.values()) {
                if (families(el).contains(family) && DragonSlayerOrigin.knows(attacker, el)) return true;
            }
        }
        return false;
    }

    // ---- the swallow -----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // HIGH priority runs this before normal-priority listeners such as SlayerFuel's, so the
        // share is taken from the blow before any fuel multiplier.
        LivingEntity defender = event.getEntity();
        if (!(defender.level() instanceof ServerLevel sl)) return;
        // Zero or negative blows are ignored, which also keeps eaten above zero below.
        if (event.getAmount() <= 0f) return;
        var cfg = DragonSlayerConfig.get().Eating;
        if (!cfg.enabled) return;

        Family family = familyOf(event.getSource());
        if (family == null) return;

        // Blows without a living attacker are still eaten but skip both exemptions below.
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
        if (attacker == defender) return; // self-inflicted blows are never eaten

        Eater eater = eater(defender, family);
        if (eater == null) return;

        if (attacker != null) {
            // Digestion exemption: no eating the family the attacker wields in the
            // eater's category, and non-god eaters never eat god magic.
            if (cfg.sameSchoolInedible && wieldsFamily(attacker, family, eater.category)) return;
            // A GOD eater skips this check, so it may eat god magic even from an attacker who
            // wields it.
            if (cfg.godMagicInedible && eater.category != SlayerCategory.GOD
                    && wieldsFamily(attacker, family, SlayerCategory.GOD)) return;
        }

        // Share of the swallowed blow: attackers holding an ultimate use their own share.
        boolean wielder = attacker != null && UltimateAuthorityHandler.holdsUltimate(attacker);
        double share = wielder ? cfg.ultimateEatShare : cfg.eatShare;
        // Clamped to 0..1: a configured 1.5 swallows the whole blow, and a negative share eats
        // nothing.
        share = Math.max(0.0, Math.min(1.0, share));
        if (share <= 0.0) return;

        // With 50 damage and a share of 0.4, 20 is eaten and 30 lands.
        float eaten = (float) (event.getAmount() * share);
        event.setAmount(event.getAmount() - eaten); // the swallowed portion never lands

        // A negative rate counts as 0: the blow is still swallowed but nothing is gained.
        double gains = eaten * Math.max(0.0, cfg.magiculesPerDamage);
        // Scale is 0.5 + eaten/200, capped at 1.6: eaten 20 gives 0.6, and 220 or more reaches the
        // cap.
        float scale = (float) Math.min(1.6, 0.5 + eaten / 200.0);
        // Only the dragon branch sends the mouth effect here; the sound below plays for both.
        if (eater.arcane != null) {
            ArcaneSlayerAppetiteMagic.feed(sl, defender, eater.arcane, gains, scale);
        } else {
            DragonSlayerKit.restoreMagicule(defender,
                    DragonSlayerProgression.appetite(defender, eater.dragon, gains));
            mouthFx(sl, defender, family, scale);
        }
        sl.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    /** The effect issuing from the defender's mouth, picked by family. */
    private static void mouthFx(ServerLevel level, LivingEntity defender, Family family,
                                float scale) {
        Vec3 look = defender.getLookAngle();
        // About 0.35 blocks ahead of the eyes and 0.15 below them.
        Vec3 mouth = defender.getEyePosition().add(look.scale(0.35)).add(0, -0.15, 0);
        int kind = switch (family) {
            case FIRE -> 8;
            case LIGHTNING -> 27;
            case WIND -> 45;
            case ICE -> 66;
            // Families without their own case share one effect kind.
            default -> 140;
        };
        // The palette is the ordinal of the first arcane school of this family, or 0 when no
        // school has it.
        int palette = 0;
        for (ArcaneSlayerElement al : List.of(ArcaneSlayerElement.values()))
            if (familyOf(al) == family) { palette = al.ordinal(); break; }
        // The seed mixes game time and entity id, so repeated effects differ per tick and per
        // entity.
        SlayerArts.fx(level, mouth, new ArcaneSlayerFxPacket(
                kind, defender.getId(), -1, mouth, look, palette, scale, 0,
                level.getGameTime() * 13L + defender.getId()));
    }
}
