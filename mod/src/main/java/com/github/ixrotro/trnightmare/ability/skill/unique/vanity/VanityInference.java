/*
 * Maps a damaging hit, a skill definition, or a mob effect onto vanity component ids for form,
 * element, effect, power and cost. fromHit and fromSkill both build one lowercase text from the
 * skill's registry path and mode id, run it through the keyword classifiers, derive power and cost
 * from skill type and upkeep, and finish with applyOverrides so config entries keyed by "registry
 * id#mode" win last. fromHit also weighs the damage source, projectile and distance ahead of
 * keywords, while fromSkill relies on keywords and skill-type fallbacks. fromEffect looks only at
 * the effect's registry path and its beneficial flag. Nothing is cached; VanityConfig.get() is
 * read on every call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

/**
 * Classifies skills and attacks into the five vanity components. Pure
 * static logic: keyword patterns plus the tunable {@link VanityConfig}
 * maps drive every decision.
 */
public final class VanityInference {

    /**
     * No instances; every member is static.
     */
    private VanityInference() {
    }

    /** Classify an attack. */
    public static VanityComponents.Set5 fromHit(DamageSource source, ManasSkillInstance attackerInstance,
            int mode, LivingEntity victim, float amount) {
        ManasSkill skill = attackerInstance.getSkill();
        // Everything keyword-based below reads this one string, e.g. registry path "fire_ball"
        // plus the mode id, lowercased.
        String text = text(skill, attackerInstance, mode);
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();

        // FORM (mine keyword first, then the structure of the hit, then other keywords)
        VanityComponents.Form keyword = keywordForm(text);
        // The first matching branch wins, so the order sets precedence: a MINE keyword, then
        // breath, projectile and explosion structure, then other keywords, then entity geometry.
        VanityComponents.Form form;
        if (keyword == VanityComponents.Form.MINE) {
            // Checked before the hit structure so a trap that fires a projectile or explodes still
            // classifies as MINE.
            form = VanityComponents.Form.MINE; // persistent deployments
        } else if (breath(source)) {
            // Any element's breath damage type gives CONE, whatever non-mine keyword the text
            // carries.
            form = VanityComponents.Form.CONE;
        } else if (direct instanceof Projectile) {
            // A projectile keeps its keyword form only for these ranged shapes; e.g. text "meteor"
            // keeps RAIN, while a STRIKE or IMBUE keyword collapses to PROJECTILE.
            form = keyword != null && (keyword == VanityComponents.Form.BEAM
                    || keyword == VanityComponents.Form.RAIN
                    || keyword == VanityComponents.Form.GATE_BARRAGE
                    || keyword == VanityComponents.Form.CONE
                    || keyword == VanityComponents.Form.ORBIT)
                    ? keyword : VanityComponents.Form.PROJECTILE;
        } else if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Explosions outrank keywords, so an exploding hit from a skill named with "slash"
            // still reads as BURST.
            form = VanityComponents.Form.BURST;
        } else if (keyword != null) {
            form = keyword;
        } else if (direct != null && attacker != null && direct != attacker) {
            // Reached only when the direct entity is a non-projectile that differs from the
            // attacker.
            form = VanityComponents.Form.FIELD;
        } else if (attacker != null && attacker.distanceTo(victim) > 5.0f) {
            // Distance is in blocks; a hit with no direct entity but an attacker more than 5
            // blocks away reads as BEAM.
            form = VanityComponents.Form.BEAM;
        } else {
            // Also the result when there is no attacker entity at all.
            form = VanityComponents.Form.STRIKE;
        }

        // ELEMENT
        SpellElement element = elementOf(source, victim, text);

        // EFFECT
        VanityComponents.Effect effect = keywordEffect(text);

        // POWER = max(physical tiers, skill floor)
        int power = Math.max(powerOf(amount), skillFloor(skill));

        // COST from the attacker skill's actual upkeep
        VanityComponents.Cost cost = VanityComponents.Cost.STANDARD;
        // Upkeep is read only when both casts succeed; otherwise zeros are passed, which still
        // allow BLOOD or AURA from the config lists and BLOOD from keywords.
        if (attacker instanceof LivingEntity attackerLiving && skill instanceof TensuraSkill tensuraSkill) {
            double mp = tensuraSkill.getMagiculeCost(attackerLiving, attackerInstance, mode);
            double ap = tensuraSkill.getAuraCost(attackerLiving, attackerInstance, mode);
            // Passing the mode's real cooldown is what makes SWIFT reachable for hits.
            cost = costOf(skill, text, mp, ap, attackerInstance.getCoolDown(mode));
        } else {
            cost = costOf(skill, text, 0.0, 0.0, 0);
        }
        // aura slash / aura bullet damage reads as aura cost instead of a magicule cost
        if (cost.magicules() && (source.is(TensuraDamageTypes.AURA_SLASH)
                || source.is(TensuraDamageTypes.AURA_BULLET))) {
            cost = VanityComponents.Cost.AURA;
        }

        // Power goes in as its decimal string, "1" to "5".
        VanityComponents.Set5 set = new VanityComponents.Set5(form.id, element.id(), effect.id,
                String.valueOf(power), cost.id);
        // Overrides run after every inference, so config entries beat keywords and damage checks.
        return applyOverrides(skill, mode, set);
    }

    /** Classify a skill from its definition. */
    public static VanityComponents.Set5 fromSkill(ManasSkillInstance instance, int mode, LivingEntity owner) {
        // With no damage source, form, element and effect come from keywords, with skill-type
        // fallbacks.
        ManasSkill skill = instance.getSkill();
        String text = text(skill, instance, mode);
        VanityComponents.Form form = keywordForm(text);
        if (form == null) {
            // Without a form keyword, Magic gives PROJECTILE; other skills give AURA only in mode
            // 0 when they can be toggled for this owner, else STRIKE.
            if (skill instanceof Magic) {
                form = VanityComponents.Form.PROJECTILE;
            } else {
                form = mode == 0 && skill.canBeToggled(instance, owner)
                        ? VanityComponents.Form.AURA : VanityComponents.Form.STRIKE;
            }
        }
        // Element comes only from keywords here; the config fallback id is used otherwise, with
        // SPACE passed to byId as the default.
        SpellElement element = keywordElement(text);
        if (element == null) {
            element = SpellElement.byId(VanityConfig.get().fallbackElement, SpellElement.SPACE);
        }
        VanityComponents.Effect effect = keywordEffect(text);
        // A toggled aura with no effect keyword is treated as a protective effect.
        if (effect == VanityComponents.Effect.NONE && form == VanityComponents.Form.AURA) {
            effect = VanityComponents.Effect.BARRIER;
        }
        double mp = 0.0;
        double ap = 0.0;
        // Non-Tensura skills keep zero magicule and aura costs.
        if (skill instanceof TensuraSkill tensuraSkill) {
            mp = tensuraSkill.getMagiculeCost(owner, instance, mode);
            ap = tensuraSkill.getAuraCost(owner, instance, mode);
        }
        // Type floor for ordinary skills; Magic replaces it with tiers of its total cost, e.g. 800
        // mp + 300 ap = 1100 gives 3, and under 200 gives 1.
        int power = skillFloor(skill);
        if (skill instanceof Magic) {
            double total = mp + ap;
            power = total >= 20000 ? 5 : total >= 5000 ? 4 : total >= 1000 ? 3 : total >= 200 ? 2 : 1;
        }
        // Cooldown 0 is passed, so fromSkill can never produce SWIFT.
        VanityComponents.Cost cost = costOf(skill, text, mp, ap, 0);
        VanityComponents.Set5 set = new VanityComponents.Set5(form.id, element.id(), effect.id,
                String.valueOf(power), cost.id);
        return applyOverrides(skill, mode, set);
    }

    /**
     * Classify a mob effect to a vanity effect by its registry path.
     * Beneficial-but-unmapped effects become BARRIER; harmful-but-unmapped
     * fall back to HEX.
     */
    @Nullable
    public static VanityComponents.Effect fromEffect(MobEffect effect) {
        // A missing registry key becomes the empty string, which matches no keyword and falls
        // through to the beneficial check.
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        String n = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        // Checks run top to bottom and the first hit returns, so a path matching several groups
        // takes the earliest one.
        if (has(n, "anti_skill", "antiskill", "silence", "seal", "mute")) return VanityComponents.Effect.SILENCE;
        if (has(n, "fear", "terror", "dread", "frighten", "horror")) return VanityComponents.Effect.FEAR;
        if (has(n, "insan", "madness", "lunacy")) return VanityComponents.Effect.INSANITY;
        if (has(n, "sleep", "drows", "unconscious", "hypno", "slumber")) return VanityComponents.Effect.SLEEP;
        if (has(n, "poison", "toxic", "venom", "infect", "plague")) return VanityComponents.Effect.POISON;
        if (has(n, "corros", "acid", "melt")) return VanityComponents.Effect.CORRODE;
        if (has(n, "fragil", "brittle", "armor_break", "sunder")) return VanityComponents.Effect.FRAGILITY;
        if (has(n, "burden", "heavy", "crush", "oppress")) return VanityComponents.Effect.BURDEN;
        if (has(n, "burn", "fire", "flame", "ignite", "blaze", "scorch")) return VanityComponents.Effect.IGNITE;
        if (has(n, "slow", "frozen", "freez", "chill", "frost")) return VanityComponents.Effect.FROSTBIND;
        // "flash" is whole-word only, so a token like "flashing" does not count as blinding.
        if (has(n, "blind", "darkness") || word(n, "flash", "flashbang")) return VanityComponents.Effect.BLINDING;
        if (has(n, "paraly", "stun", "root", "bind")) return VanityComponents.Effect.PARALYZE;
        if (has(n, "wither", "drain", "leech", "siphon", "vampir")) return VanityComponents.Effect.SIPHON;
        if (has(n, "spatial", "blockade")) return VanityComponents.Effect.SPATIAL_BLOCKADE;
        if (has(n, "levitat", "float", "gravity", "weightless")) return VanityComponents.Effect.LEVITATE;
        if (has(n, "regen", "heal")) return VanityComponents.Effect.REGENERATION;
        if (has(n, "cleans", "purif")) return VanityComponents.Effect.CLEANSE;
        if (has(n, "speed", "haste", "swift", "accel")) return VanityComponents.Effect.HASTE;
        if (has(n, "resist", "absorp", "barrier", "protect", "shield", "guard")) return VanityComponents.Effect.BARRIER;
        if (has(n, "pull", "attract", "magnet")) return VanityComponents.Effect.PULL;
        return effect.isBeneficial() ? VanityComponents.Effect.BARRIER : VanityComponents.Effect.HEX;
    }

    // ---- internals ---------------------------------------------------------

    private static String text(ManasSkill skill, ManasSkillInstance instance, int mode) {
        // Registry path first, then one space, then the mode id, so both feed the keyword
        // matchers.
        StringBuilder sb = new StringBuilder();
        ResourceLocation id = skill.getRegistryName();
        if (id != null) sb.append(id.getPath()).append(' ');
        if (skill instanceof TensuraSkill tensuraSkill) {
            try {
                // Any exception from the mode lookup leaves only the path in the text.
                sb.append(tensuraSkill.getModeId(instance, mode));
            } catch (Exception ignored) {
                // never let classification throw
            }
        }
        // Lowercased under ROOT so the lowercase keys and the [^a-z] token split behave the same
        // in every locale.
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Example: text "fire_ball 2" splits into "fire", "ball" and "2"... rather "fire" and "ball";
     * key "ball" matches "fireball" by suffix but not "fireballs", and key "anti_skill" is matched
     * as a raw substring.
     */
    private static boolean has(String text, String... words) {
        // keys match a token by prefix or suffix; keys containing '_' match
        // anywhere in the text as substrings
        String[] tokens = text.split("[^a-z]+");
        for (String w : words) {
            if (w.indexOf('_') >= 0) {
                if (text.contains(w)) return true;
            } else {
                for (String token : tokens) {
                    // The empty check skips the leading empty token that split yields when the
                    // text starts with a non-letter.
                    if (!token.isEmpty() && (token.startsWith(w) || token.endsWith(w))) return true;
                }
            }
        }
        return false;
    }

    /** Whole-word match only. */
    private static boolean word(String text, String... words) {
        // Exact token equality: "mine" matches only the token "mine", not "mines" or "undermine",
        // which is why plurals are listed separately.
        for (String token : text.split("[^a-z]+")) {
            for (String w : words) {
                if (token.equals(w)) return true;
            }
        }
        return false;
    }

    /**
     * Order fixes precedence when several keywords appear; e.g. "black_hole" returns VORTEX before
     * the FIELD or BURST keys are tried, and "world" returns DOMAIN before "field".
     */
    @Nullable
    private static VanityComponents.Form keywordForm(String t) {
        // deployments first
        if (has(t, "trap", "sigil") || word(t, "mine", "mines", "landmine", "landmines", "minefield"))
            return VanityComponents.Form.MINE;
        // "gate" and "portal" count only as whole words, while "barrage" also matches by prefix or
        // suffix.
        if (has(t, "babylon", "barrage") || word(t, "gate", "gates", "portal", "portals"))
            return VanityComponents.Form.GATE_BARRAGE;

        // movement / reaction shapes
        if (has(t, "blitz", "hundred", "thousand", "flash_step", "flashstep"))
            return VanityComponents.Form.BLITZ;
        if (has(t, "reflect", "riposte", "parry") || word(t, "counter", "counters"))
            return VanityComponents.Form.COUNTER;
        if (has(t, "decoy", "doppel", "illusion") || word(t, "clone", "clones", "double"))
            return VanityComponents.Form.DECOY;
        if (has(t, "rampart", "bulwark") || word(t, "wall", "walls"))
            return VanityComponents.Form.WALL;
        if (has(t, "orbit", "satellite", "blade_storm", "bladestorm", "sword_storm", "swordstorm")
                || word(t, "ring", "rings"))
            return VanityComponents.Form.ORBIT;
        if (has(t, "vortex", "whirlpool", "maelstrom", "black_hole", "blackhole",
                "singularity") || word(t, "goner"))
            return VanityComponents.Form.VORTEX;
        // domain before the field words
        if (word(t, "domain", "domains", "kingdom", "territory", "world"))
            return VanityComponents.Form.DOMAIN;
        if (has(t, "starfall", "meteor", "prominence") || word(t, "rain", "fall", "falls"))
            return VanityComponents.Form.RAIN;
        if (has(t, "eruption", "pillar", "geyser") || word(t, "vine", "vines"))
            return VanityComponents.Form.ERUPTION;

        if (has(t, "breath")) return VanityComponents.Form.CONE;
        if (has(t, "dash", "lunge") || word(t, "rush", "charge"))
            return VanityComponents.Form.DASH;
        // a thrown blade is a projectile, not an imbue
        if (!t.contains("blade_throw") && word(t, "coat", "imbue", "enchant", "edge", "blade"))
            return VanityComponents.Form.IMBUE;

        // These broad shape words come after the specific ones above, so, for example, "storm"
        // yields FIELD only when no ORBIT or VORTEX key matched first.
        if (has(t, "beam", "laser", "cannon", "lance_of")) return VanityComponents.Form.BEAM;
        if (has(t, "field", "zone", "barrier", "prison", "storm")) return VanityComponents.Form.FIELD;
        if (has(t, "explo", "nova", "burst", "blast", "wave", "quake")) return VanityComponents.Form.BURST;
        if (has(t, "ball", "bullet", "arrow", "spear", "shot", "bolt", "missile", "javelin", "needle",
                "blade_throw") || word(t, "lance", "lances")) return VanityComponents.Form.PROJECTILE;
        if (has(t, "slash", "punch", "fist", "strike", "claw", "touch", "grab", "bite",
                "cut")) return VanityComponents.Form.STRIKE;
        // Last and broadest; prefixes such as "form" and "mode" also catch longer tokens like
        // "formation" or "modes".
        if (has(t, "aura", "buff", "boost", "enhance", "body", "armor", "regenerat",
                "form", "awaken", "mode")) return VanityComponents.Form.AURA;
        // Null lets fromHit fall back to hit structure and fromSkill to skill-type defaults.
        return null;
    }

    /**
     * Public; returns the first element whose keys match, or null when none do.
     */
    @Nullable
    public static SpellElement keywordElement(String t) {
        // compound keys first so they beat their parts
        if (has(t, "black_flame", "blackflame")) return SpellElement.BLACK_FLAME;
        if (has(t, "black_lightning", "blacklightning")) return SpellElement.BLACK_LIGHTNING;
        if (has(t, "holy_flame", "white_flame", "holyflame", "whiteflame",
                "sacred_flame", "divine_flame")) return SpellElement.HOLY_FLAME;
        if (has(t, "chaos", "chaotic")) return SpellElement.CHAOS;
        if (has(t, "disintegrat")) return SpellElement.DISINTEGRATION;
        if (has(t, "nuclear", "atom", "radiat")) return SpellElement.NUCLEAR;
        // "vampire" is whole-word only, so it does not fire by prefix or suffix the way "blood"
        // does.
        if (has(t, "blood", "hemo", "haemo") || word(t, "vampire", "vampiric"))
            return SpellElement.BLOOD;
        // severance before lightning
        if (has(t, "severanc", "dismember", "decapitat") || word(t, "sever", "severs", "severed",
                "severing", "cut", "cuts", "cutter", "cutting", "slash", "slashes", "slashing",
                "slice", "slicer", "slicing"))
            return SpellElement.SEVERANCE;
        if (has(t, "lightning", "thunder", "volt", "electr")) return SpellElement.LIGHTNING;
        if (has(t, "icicle", "frost", "blizzard", "freez", "glacier", "snow") || word(t, "ice", "icy"))
            return SpellElement.ICE;
        // "heat_wave" and "heatwave" give HEAT before the FLAME keys can claim "burn" or "fire".
        if (has(t, "magma", "heatwave", "heat_wave", "scald") || word(t, "heat", "heated",
                "lava", "lavas", "molten", "sear", "searing")) return SpellElement.HEAT;
        if (has(t, "flame", "fire", "hellf", "blaze", "burn", "inferno")) return SpellElement.FLAME;
        if (has(t, "sound", "sonic", "voice", "song", "scream")) return SpellElement.SOUND;
        if (has(t, "water", "aqua", "tide", "tidal", "ocean", "tsunami", "hydro", "bubble"))
            return SpellElement.WATER;
        // Because WATER is checked first, a text holding both "tide" and "storm" gives WATER.
        if (has(t, "wind", "gale", "storm", "tempest", "cyclone")) return SpellElement.WIND;
        if (has(t, "earth", "stone", "mud", "rock", "metal", "iron") || word(t, "sand", "sands",
                "sandstorm", "quicksand")) return SpellElement.EARTH;
        if (has(t, "gravity", "weight", "collapse")) return SpellElement.GRAVITY;
        if (has(t, "void", "nihil", "abyss", "null")) return SpellElement.VOID;
        if (has(t, "space", "spatial", "teleport", "dimension", "warp", "portal")) return SpellElement.SPACE;
        if (has(t, "holy", "divine", "saint", "angel", "sacred", "heaven")) return SpellElement.HOLY;
        // celestial before the bare light words
        if (has(t, "stellar", "starlight", "starfall", "cosmic", "astral", "meteor",
                "galax")) return SpellElement.STAR;
        if (has(t, "light", "solar", "radian", "shine") || word(t, "sun", "suns", "sunlight",
                "sunshine", "sunbeam", "sunburst")) return SpellElement.LIGHT;
        if (has(t, "curse", "hex", "malice", "hatred")) return SpellElement.CURSE;
        if (has(t, "poison", "toxic", "venom")) return SpellElement.POISON;
        if (has(t, "corros", "acid", "decay", "melt")) return SpellElement.CORROSION;
        if (has(t, "soul", "spirit")) return SpellElement.SOUL;
        if (has(t, "dark", "shadow", "night", "demon", "devil", "death")) return SpellElement.DARKNESS;
        // "ki", "qi" and "chi" are whole-word only, so tokens that merely start or end with them
        // do not match.
        if (has(t, "aura", "battlewill", "haki") || word(t, "ki", "qi", "chi")) return SpellElement.AURA;
        return null;
    }

    /**
     * Never returns null; NONE means no effect keyword matched.
     */
    private static VanityComponents.Effect keywordEffect(String t) {
        // SIPHON comes first, so any text with "drain" is SIPHON even if it also names poison or
        // fear.
        if (has(t, "drain", "leech", "siphon", "predator", "devour", "gluttony") || word(t, "steal", "steals", "stealing", "theft"))
            return VanityComponents.Effect.SIPHON;
        if (has(t, "anti_skill", "antiskill", "silence", "seal", "mute")) return VanityComponents.Effect.SILENCE;
        if (has(t, "poison", "toxic", "venom", "infect", "plague")) return VanityComponents.Effect.POISON;
        if (has(t, "fear", "terror", "dread", "intimidat", "horror")) return VanityComponents.Effect.FEAR;
        if (has(t, "insan", "madness", "lunacy")) return VanityComponents.Effect.INSANITY;
        if (has(t, "sleep", "drows", "hypno", "slumber", "lullaby", "unconscious"))
            return VanityComponents.Effect.SLEEP;
        if (has(t, "corros", "acid", "melt", "dissol")) return VanityComponents.Effect.CORRODE;
        if (has(t, "fragil", "brittle", "armor_break", "sunder")) return VanityComponents.Effect.FRAGILITY;
        if (has(t, "burden", "heavy", "crush", "oppress")) return VanityComponents.Effect.BURDEN;
        // "chain" and "bind" give PARALYZE here, whereas fromEffect uses "root" instead of
        // "chain".
        if (has(t, "paraly", "stun", "chain", "bind")) return VanityComponents.Effect.PARALYZE;
        if (has(t, "freez", "frost", "slow")) return VanityComponents.Effect.FROSTBIND;
        if (has(t, "blind") || word(t, "flash", "flashbang")) return VanityComponents.Effect.BLINDING;
        if (has(t, "curse", "hex")) return VanityComponents.Effect.HEX;
        if (has(t, "heal", "regenerat", "recover")) return VanityComponents.Effect.REGENERATION;
        if (has(t, "purif", "cleans")) return VanityComponents.Effect.CLEANSE;
        if (has(t, "haste", "speed", "accel", "thought")) return VanityComponents.Effect.HASTE;
        if (has(t, "shield", "barrier", "guard", "protect", "armor")) return VanityComponents.Effect.BARRIER;
        if (has(t, "levitat", "weightless") || word(t, "float", "floating")) return VanityComponents.Effect.LEVITATE;
        if (has(t, "blockade", "spatial_lock", "space_lock")) return VanityComponents.Effect.SPATIAL_BLOCKADE;
        // "gravity" gives PULL only when none of the earlier effect keys matched.
        if (has(t, "pull", "attract", "gravity")) return VanityComponents.Effect.PULL;
        if (has(t, "burn", "ignite", "hellfire")) return VanityComponents.Effect.IGNITE;
        return VanityComponents.Effect.NONE;
    }

    /**
     * Same breath scan as the first step of elementOf, returning only whether any element's breath
     * type matched.
     */
    private static boolean breath(DamageSource source) {
        for (SpellElement element : SpellElement.values()) {
            if (element.breath() != null && source.is(element.breath())) return true;
        }
        return false;
    }

    private static SpellElement elementOf(DamageSource source, LivingEntity victim, String t) {
        // Aura bullets are claimed before any other element test.
        if (source.is(TensuraDamageTypes.AURA_BULLET)) return SpellElement.AURA;

        // 1. breath damage types
        for (SpellElement element : SpellElement.values()) {
            if (element.breath() != null && source.is(element.breath())) return element;
        }

        // 2. vanity-only element damage types, before the holy check;
        //    CHAOS is excluded here and left to the keyword vocabulary
        for (SpellElement element : SpellElement.values()) {
            // Vanity-only types are tested before the holy-fire combination, so a source of both
            // kinds takes the vanity element.
            if (element.vanityOnly() && element != SpellElement.CHAOS && source.is(element.damageType())) return element;
        }
        // 2b. holy + fire: holy flame
        if (TensuraDamageHelper.isHoly(source) && TensuraDamageHelper.isFireDamage(source)) {
            return SpellElement.HOLY_FLAME;
        }

        // the element carried by the damage source itself
        Element tensura = source instanceof TensuraDamageSource ts ? ts.tensura$getElement() : null;
        if (tensura != null) {
            if (tensura == Element.HOLY) return SpellElement.HOLY;
            for (SpellElement element : SpellElement.values()) {
                if (element.tensura() == tensura) return element;
            }
        }

        // 3. the remaining element damage types, then spiritual and severance
        for (SpellElement element : SpellElement.values()) {
            // Vanity-only elements were already tested in step 2 and are skipped.
            if (element.vanityOnly()) continue;
            if (source.is(element.damageType())) return element;
        }
        if (TensuraDamageHelper.isSpiritual(source)) return SpellElement.SOUL;
        if (TensuraDamageHelper.isSeveranceDamage(source, victim, false)) return SpellElement.SEVERANCE;

        // 4. configured "damage type id=element" mappings
        ResourceLocation typeId = source.typeHolder().unwrapKey().map(ResourceKey::location).orElse(null);
        if (typeId != null) {
            String key = typeId.toString();
            // Entries look like "namespace:path=element"; eq > 0 rejects entries with an empty
            // key, and the first matching entry wins. Example: "minecraft:magic = void" on a
            // minecraft:magic hit passes "void" to byId with SPACE as the default.
            for (String entry : VanityConfig.get().damageTypeElements) {
                int eq = entry.indexOf('=');
                if (eq > 0 && entry.substring(0, eq).trim().equals(key)) {
                    return SpellElement.byId(entry.substring(eq + 1).trim(), SpellElement.SPACE);
                }
            }
        }

        // 5. generic damage heuristics
        if (TensuraDamageHelper.isHoly(source)) return SpellElement.HOLY;
        if (TensuraDamageHelper.isFireDamage(source)) return SpellElement.FLAME;
        if (TensuraDamageHelper.isHeat(source)) return SpellElement.HEAT;
        // Plain substring test on the damage message id, not a tag check.
        if (source.getMsgId().contains("blood")) return SpellElement.BLOOD;
        if (TensuraDamageHelper.isCold(source)) return SpellElement.ICE;
        if (TensuraDamageHelper.isWaterDamage(source)) return SpellElement.WATER;
        if (TensuraDamageHelper.isWindDamage(source)) return SpellElement.WIND;
        if (TensuraDamageHelper.isLightningDamage(source)) return SpellElement.LIGHTNING;
        if (TensuraDamageHelper.isEarthDamage(source)) return SpellElement.EARTH;
        if (TensuraDamageHelper.isGravityDamage(source)) return SpellElement.GRAVITY;
        if (TensuraDamageHelper.isSpatialDamage(source)) return SpellElement.SPACE;
        if (TensuraDamageHelper.isLightDamage(source)) return SpellElement.LIGHT;
        if (TensuraDamageHelper.isDarkDamage(source)) return SpellElement.DARKNESS;
        if (TensuraDamageHelper.isSoundDamage(source)) return SpellElement.SOUND;
        if (TensuraDamageHelper.isCorrosion(source)) return SpellElement.CORROSION;
        if (TensuraDamageHelper.isPoison(source)) return SpellElement.POISON;
        if (TensuraDamageHelper.isBattlewill(source, source.getEntity())) return SpellElement.AURA;

        // 6. keyword vocabulary on the skill, then the physical default
        SpellElement keyword = keywordElement(t);
        if (keyword != null) return keyword;
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            // Physical hits use the configured physical element with AURA as the default;
            // everything else uses the configured fallback with SPACE as the default.
            return SpellElement.byId(VanityConfig.get().physicalElement, SpellElement.AURA);
        }
        return SpellElement.byId(VanityConfig.get().fallbackElement, SpellElement.SPACE);
    }

    /**
     * Tiers are tested highest first and the first threshold met wins; e.g. with tiers 2 to 5 at
     * 10, 20, 40 and 80, an amount of 25 gives 3.
     */
    private static int powerOf(float amount) {
        VanityConfig config = VanityConfig.get();
        if (amount >= config.powerTier5) return 5;
        if (amount >= config.powerTier4) return 4;
        if (amount >= config.powerTier3) return 3;
        if (amount >= config.powerTier2) return 2;
        return 1;
    }

    private static int skillFloor(ManasSkill skill) {
        // Only Skill instances carry a type; every other ManasSkill, and any unlisted type, gets
        // 1.
        if (skill instanceof Skill tensuraSkill) {
            return switch (tensuraSkill.getType()) {
                case ULTIMATE -> 5;
                case UNIQUE -> 3;
                case EXTRA -> 2;
                default -> 1;
            };
        }
        return 1;
    }

    /**
     * Precedence: BLOOD, then AURA, then the threshold tiers on the combined upkeep.
     */
    private static VanityComponents.Cost costOf(ManasSkill skill, String t, double mp, double ap, int coolDown) {
        VanityConfig config = VanityConfig.get();
        ResourceLocation id = skill.getRegistryName();
        String key = id == null ? "" : id.toString();
        // Config lists match the full "namespace:path" registry id, so a missing id becomes "" and
        // can only match through keywords.
        if (config.bloodCostSkills.contains(key) || has(t, "blood", "sacrific", "hemo", "haemo")) {
            return VanityComponents.Cost.BLOOD;
        }
        if (config.auraCostSkills.contains(key)
                || (ap > 0.0 && ap >= mp)) {
            return VanityComponents.Cost.AURA;
        }
        // Magicule and aura upkeep are summed before the thresholds.
        return costOf(mp + ap, coolDown);
    }

    /**
     * Receives the combined upkeep under the name mp.
     */
    private static VanityComponents.Cost costOf(double mp, int coolDown) {
        VanityConfig config = VanityConfig.get();
        // Heavy beats swift, so an expensive skill with a short cooldown still reads HEAVY.
        if (mp >= config.heavyCostAbove) return VanityComponents.Cost.HEAVY;
        // A cooldown of 0 never counts as swift, so zero-cooldown calls fall to LIGHT or STANDARD.
        boolean swift = coolDown > 0 && coolDown <= config.swiftCooldownBelow;
        if (swift) return VanityComponents.Cost.SWIFT;
        if (mp < config.lightCostBelow) return VanityComponents.Cost.LIGHT;
        return VanityComponents.Cost.STANDARD;
    }

    private static VanityComponents.Set5 applyOverrides(ManasSkill skill, int mode, VanityComponents.Set5 set) {
        ResourceLocation id = skill.getRegistryName();
        if (id == null) return set;
        // Overrides are per mode, e.g. key "ns:name#1" for mode 1.
        String key = id + "#" + mode;
        // Entry format "key=category:value,category:value"; every matching entry is applied in
        // order, so later parts overwrite earlier ones.
        for (String entry : VanityConfig.get().skillComponentOverrides) {
            int eq = entry.indexOf('=');
            if (eq <= 0 || !entry.substring(0, eq).trim().equals(key)) continue;
            for (String part : entry.substring(eq + 1).split(",")) {
                int colon = part.indexOf(':');
                // Parts with no colon, or with an empty category name, are skipped.
                if (colon <= 0) continue;
                VanityComponents.Category category = VanityComponents.Category.byId(part.substring(0, colon).trim());
                String value = VanityComponents.normalize(part.substring(colon + 1));
                // Unknown categories, and values outside that category's id set, are dropped
                // silently and leave the inferred value in place.
                if (category != null && category.ids().contains(value)) {
                    set = set.with(category, value);
                }
            }
        }
        return set;
    }
}
