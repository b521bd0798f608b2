/*
 * Turns a player's kill into an absorbed soul. It finds the credited player, sorts the victim into
 * a take-over tier and rolls the absorb chance. It then builds a soul from the victim's traits, EP
 * and colours and hands it to TakeOverSouls.absorb, whose outcome picks the chat message. Unless
 * the store is full, the soul may become the focus, and effects and sounds play. Colours come from
 * a config palette cached in static fields, reparsed only when the config hands out a different
 * list object, or else from a fixed set chosen by tier and family.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTakeOverMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerTraits;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Absorbs the souls of mobs slain by players and sorts them into tiers.
 */
public final class TakeOverAbsorb {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TakeOverAbsorb() {
    }

    private static NightmareTakeOverMagicConfig cfg() {
        return NightmareTakeOverMagicConfig.get();
    }

    // ---------------- credit and eligibility ----------------

    /** The player who dealt the blow, or the credited player when the config allows it. */
    @Nullable
    public static ServerPlayer killer(LivingEntity victim, DamageSource source) {
        // getEntity is the entity causing the damage, so a shooter counts as well as a melee
        // attacker.
        Entity direct = source.getEntity();
        if (direct instanceof ServerPlayer player) return player;
        if (cfg().General.killCreditCounts) {
            // With the config on, the victim's kill credit is used when no player caused the blow
            // directly.
            LivingEntity credited = victim.getKillCredit();
            if (credited instanceof ServerPlayer player) return player;
        }
        return null;
    }

    private static final String[] DEMON_WORDS = {"demon", "daemon", "devil", "fiend", "satan", "archdemon", "lucifer"};

    /**
     * Demonic by the arcane slayer traits, or by a demonic word in the entity type's name.
     */
    public static boolean demonic(LivingEntity victim) {
        if (ArcaneSlayerTraits.isDemonic(victim)) return true;
        // Only the path is checked, not the namespace, so an id such as somemod:fire_demon matches
        // through demon.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath().toLowerCase(Locale.ROOT);
        for (String word : DEMON_WORDS) {
            if (path.contains(word)) return true;
        }
        return false;
    }

    @Nullable
    public static TakeOverTier category(LivingEntity victim) {
        // Non-mobs and players never yield a soul.
        if (!(victim instanceof Mob) || victim instanceof Player) return null;
        NightmareTakeOverMagicConfig.Traits traits = cfg().Traits;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();

        // Config lists are checked before any heuristic, and exclusions come first, so an excluded
        // id is never absorbed even if it is also listed as an animal.
        if (traits.excludedEntities.contains(id)) return null;
        if (traits.animalEntities.contains(id)) return TakeOverTier.ANIMAL;
        if (traits.beastEntities.contains(id)) return TakeOverTier.BEAST;

        // Demonic kinds are the Satan tier.
        if (demonic(victim)) return TakeOverTier.SATAN;

        boolean vanilla = id.startsWith("minecraft:");
        // Demonic kinds are caught before this, so a demonic hostile mob is Satan tier rather than
        // beast. The neutral tag makes only modded mobs feral; vanilla neutral mobs go on to the
        // animal check.
        boolean feral = victim instanceof Enemy
                || victim.getType().is(TensuraEntityTags.MONSTER)
                || victim.getType().is(TensuraEntityTags.HOSTILE_MONSTER)
                || (!vanilla && victim.getType().is(TensuraEntityTags.NEUTRAL_MOB));
        if (feral) return TakeOverTier.BEAST;

        // This comes after the feral test, so a hostile human-like mob is still a beast, while
        // other human-like mobs give nothing.
        if (victim.getType().is(TensuraEntityTags.HUMAN_LIKE)) return null;

        // Peaceful vanilla mobs only count when they are animals.
        if (vanilla) return victim instanceof Animal || victim instanceof AmbientCreature || victim instanceof WaterAnimal
                ? TakeOverTier.ANIMAL : null;

        // Modded mobs that reach this point are beasts when the config says so. Otherwise, as with
        // vanilla mobs, only animal, ambient and water creatures count.
        return traits.moddedCreaturesAreBeasts
                ? TakeOverTier.BEAST
                : ((victim instanceof Animal || victim instanceof AmbientCreature || victim instanceof WaterAnimal)
                ? TakeOverTier.ANIMAL : null);
    }

    // ---------------- the harvest ----------------

    public static void onKill(LivingEntity victim, DamageSource source) {
        // Souls are taken only on the server.
        if (!(victim.level() instanceof ServerLevel level)) return;
        ServerPlayer killer = killer(victim, source);
        // A killer that is the victim itself is ignored before any classification.
        if (killer == null || killer == victim) return;

        TakeOverTier tier = category(victim);
        // No soul is taken unless tier.known accepts the killer.
        if (tier == null || !tier.known(killer)) return;

        boolean boss = BloodRite.isBoss(victim);
        double chance = boss ? cfg().General.bossChance : tier.config().absorbChance;
        // nextDouble lies in [0, 1), so a chance of 0.25 passes about one kill in four, 0 never
        // passes and 1 always does. Bosses use the boss chance whatever their tier.
        if (killer.getRandom().nextDouble() >= chance) return;

        TakeOverTraits.Profile profile = TakeOverTraits.of(victim.getType(), victim, tier);

        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        int[] curated = palette(typeId);
        // A curated palette is cloned so the stored soul does not share the cached array, and
        // curated records whether the colours came from the config.
        int[] colors = curated != null ? curated.clone() : fallback(profile.family(), tier);

        // The soul starts unlocked and is stamped with the current game time.
        TakeOverSoul soul = new TakeOverSoul(typeId.toString(), victim.getType().getDescriptionId(),
                ep(victim), colors, curated != null, profile.traits(), profile.family(), false, level.getGameTime());

        TakeOverSouls.Result result = TakeOverSouls.absorb(killer, tier, soul);

        Component name = soul.formName(tier);
        // The switch covers all four outcomes. REPLACED also names the soul it pushed out, or
        // shows an empty name when none is given.
        Component message = switch (result.outcome()) {
            case NEW -> Component.translatable("trnightmare.magic.take_over.absorbed", name);
            case REFRESHED -> Component.translatable("trnightmare.magic.take_over.refreshed", name);
            case REPLACED -> Component.translatable("trnightmare.magic.take_over.replaced", name,
                    result.replaced() == null ? Component.empty() : result.replaced().formName(tier));
            case FULL -> Component.translatable("trnightmare.magic.take_over.full", name);
        };
        killer.displayClientMessage(message.copy().withStyle(
                result.outcome() == TakeOverSouls.Outcome.FULL ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE), true);

        // A full store ends here, with no focus change, effects or sounds.
        if (result.outcome() == TakeOverSouls.Outcome.FULL) return;

        // The new soul becomes the focus when none is set or no form is worn.
        if (TakeOverSouls.focus(killer) == null || TakeOverForms.form(killer) == null) {
            // Focus moves only when nothing is focused or no form is worn, so a kill made while a
            // form is worn and a soul is focused keeps the current focus.
            TakeOverSouls.setFocus(killer, tier, soul.type());
        }

        // Effects travel from the victim's middle to just above the killer's middle and are 1.6
        // times larger for bosses.
        Vec3 from = victim.position().add(0, victim.getBbHeight() * 0.5D, 0);
        TakeOverForms.fx(level, killer, 0, from,
                killer.position().add(0, killer.getBbHeight() * 0.55D, 0),
                tier, soul, boss ? 1.6F : 1.0F);
        // The Satan tier plays the escape sound at a lower pitch.
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.2F, tier == TakeOverTier.SATAN ? 0.6F : 1.0F);
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    private static double ep(LivingEntity victim) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(victim);
            // Only a positive EP from storage is used; zero, a missing record or a thrown runtime
            // exception fall through, so a mob with 20 max health gets 200.
            if (existence != null && existence.getEP() > 0) return existence.getEP();
        } catch (RuntimeException ignored) {
            // Falls back to the estimate below.
        }
        // Without an EP value, estimate from max health.
        return victim.getMaxHealth() * 10.0D;
    }

    // ---------------- palettes ----------------

    private static List<String> parsedPalettes;
    /**
     * Parsed palettes keyed by entity id. parsedPalettes holds the list they were built from and
     * starts null, so the first call always parses.
     */
    private static Map<ResourceLocation, int[]> palettes = Map.of();

    @Nullable
    private static int[] palette(ResourceLocation id) {
        // Reparse only when the config hands out a different list.
        List<String> lines = cfg().Traits.palettes;
        // The lists are compared by reference, not by content.
        if (lines != parsedPalettes) {
            parsedPalettes = lines;
            Map<ResourceLocation, int[]> parsed = new HashMap<>();
            for (String line : lines) {
                // Entries read "id=colour,colour,colour"; missing colours repeat the previous one.
                int eq = line.indexOf('=');
                // Lines with no '=', lines starting with it, and lines whose id fails to parse are
                // skipped.
                ResourceLocation mob = eq > 0 ? ResourceLocation.tryParse(line.substring(0, eq).trim()) : null;
                if (mob == null) continue;
                String[] parts = line.substring(eq + 1).split(",");
                int[] colours = new int[TakeOverSoul.COLORS];
                for (int i = 0; i < colours.length; i++) {
                    // Example: minecraft:pig=#F0A0A0,402020 gives F0A0A0, 402020, 402020. An
                    // unreadable colour becomes grey 0x808080, and an empty value after '=' still
                    // yields one part, which reads as grey.
                    colours[i] = i < parts.length ? hex(parts[i], 0x808080) : colours[Math.max(0, i - 1)];
                }
                // A later line for the same id replaces an earlier one.
                parsed.put(mob, colours);
            }
            // The whole map is swapped in a single assignment.
            palettes = parsed;
        }
        return palettes.get(id);
    }

    private static int hex(String raw, int fallback) {
        String text = raw.trim();
        if (text.startsWith("#")) text = text.substring(1);
        try {
            // The leading # is optional and only the low 24 bits are kept, so FF123456 reads as
            // 0x123456. Text that isn't hex gives the fallback.
            return Integer.parseUnsignedInt(text, 16) & 0xFFFFFF;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Colours for a soul without a configured palette, picked by tier and family.
     */
    public static int[] fallback(int family, TakeOverTier tier) {
        // Each call returns a new array, so callers may keep or change it.
        if (tier == TakeOverTier.SATAN) {
            // The Satan tier shares one palette.
            return new int[]{0x2A1630, 0x120A18, 0xC0306A};
        }
        // Families without a case here get the default palette.
        return switch (family) {
            case 16 -> new int[]{0x161618, 0x0A0A0C, 0xE07AF0};
            case 9 -> new int[]{0xE8E2D8, 0xA89880, 0xE8A030};
            case 17 -> new int[]{0x6A7A5A, 0x2E3626, 0xB8F0FF};
            case 18 -> new int[]{0x6AC84A, 0x3A8A2A, 0xC8F0A8};
            case 19 -> new int[]{0x2A2A36, 0x14141C, 0xC060F0};
            case 20 -> new int[]{0x2A1630, 0x120A18, 0xC0306A};
            case 3 -> new int[]{0xE2782A, 0x2E2622, 0xF4ECE2};
            case 11, 12 -> new int[]{0x3A322C, 0x1E1814, 0xC8201E};
            case 1 -> new int[]{0xC8A070, 0x5E4632, 0xF2E2C4};
            case 15 -> new int[]{0xA8301E, 0x4A140E, 0xFFB030};
            case 10 -> new int[]{0x4A3A2C, 0x2A1E16, 0x8A6A4A};
            case 13 -> new int[]{0x3A7AA8, 0x1E3A5A, 0xBFE8F0};
            case 14 -> new int[]{0x4A7A3A, 0x22401E, 0xE8D070};
            default -> new int[]{0x8A6A4A, 0x4A3626, 0xE0C8A8};
        };
    }
}
