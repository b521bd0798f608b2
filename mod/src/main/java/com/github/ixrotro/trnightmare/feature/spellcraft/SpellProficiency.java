package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Cast repetition. Repeating a design builds proficiency: each tier raises its power and lowers its
 * cost a little. Casts are counted per design, keyed by {@link #key}.
 */
public final class SpellProficiency {

    private SpellProficiency() {
    }

    /** Stored against a design in {@code proficiency}: independent of the design's name and tuning,
     *  distinct across school, element, type, form, shape, level, anchor and modifiers. */
    public static String key(SpellDesign d) {
        // Sorting a copy keeps the design's own list untouched and makes the key independent of
        // the order modifiers were picked in.
        List<String> mods = new ArrayList<>(d.modifiers);
        mods.sort(String::compareTo);
        // The technique only enters the key for spellcraft shapes; otherwise every design shares
        // the "-" slot, whatever its technique field holds.
        String shape = d.spellcraftShape && d.technique != null ? d.technique.id() : "-";
        return d.school.id() + "|" + d.element.id() + "|" + d.type.id() + "|" + d.form.id() + "|" + shape
                + "|" + d.level + "|" + d.anchor.id() + "|" + String.join(",", mods);
    }

    public static int casts(@Nullable SpellcraftData data, SpellDesign d) {
        return data == null ? 0 : data.proficiency.getOrDefault(key(d), 0);
    }

    public static int maxTier() {
        return Math.max(0, NightmareSpellcraftConfig.get().proficiencyMaxTier);
    }

    /** Cumulative casts to reach {@code tier}. The gap between tiers widens by the configured
     *  casts-per-tier with every step. */
    public static int needed(int tier) {
        int per = Math.max(1, NightmareSpellcraftConfig.get().proficiencyCastsPerTier);
        // Triangular growth: with 10 casts per tier, tiers 1, 2 and 3 need 10, 30 and 60
        // cumulative casts. A config value below 1 counts as 1.
        return per * tier * (tier + 1) / 2;
    }

    public static int tier(int casts) {
        int t = 0;
        int cap = maxTier();
        // The cap stops the climb, so casts past the last threshold never raise the tier. A max
        // tier of 0 always yields tier 0.
        while (t < cap && casts >= needed(t + 1)) {
            t++;
        }
        return t;
    }

    public static int tier(@Nullable SpellcraftData data, SpellDesign d) {
        return tier(casts(data, d));
    }

    /** Raises the spell's power and lowers its cost in place according to the proficiency tier. */
    public static void apply(CompiledSpell spell, int tier) {
        if (tier <= 0) {
            return;
        }
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        // Negative config counts as 0. At 0.05 per tier, tier 3 multiplies power by 1.15.
        spell.power *= 1.0f + (float) (Math.max(0.0, cfg.proficiencyPowerPerTier) * tier);
        // The multiplier is floored at 0, so high tiers can bring cost to zero but never below it.
        spell.cost *= Math.max(0.0, 1.0 - Math.max(0.0, cfg.proficiencyCostPerTier) * tier);
    }

    /** Counts one cast toward the design's proficiency and reports any tier crossed. */
    public static void credit(LivingEntity caster, SpellDesign d, boolean signature) {
        // Only players accrue proficiency; other casters are ignored.
        if (!(caster instanceof ServerPlayer player)) {
            return;
        }
        SpellcraftData data = SpellcraftData.get(player);
        String key = key(d);
        int before = data.proficiency.getOrDefault(key, 0);
        // Signature casts credit at least one cast, even if the configured rate is lower.
        int gain = signature ? Math.max(1, NightmareSpellcraftConfig.get().signatureProficiencyRate) : 1;
        int after = before + gain;
        data.proficiency.put(key, after);
        data.save(player);
        // Tiers are compared before and after the whole gain, so a gain spanning several tiers
        // gives one message naming the highest tier reached.
        int was = tier(before);
        int now = tier(after);
        if (now > was) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.proficiency.up",
                            d.name.isBlank() ? "?" : d.name, name(now))
                    .withStyle(ChatFormatting.GOLD), false);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.7f, 1.4f);
            SpellcraftService.sync(player, false);
        }
    }

    public static MutableComponent name(int tier) {
        return Component.translatable(
                "trnightmare.spellcraft.proficiency.tier." + Math.max(0, Math.min(5, tier)));
    }

    /** Readout line, current tier plus progress toward the next. */
    public static MutableComponent describe(@Nullable SpellcraftData data, SpellDesign d) {
        int casts = casts(data, d);
        int t = tier(casts);
        // At the cap there is no next threshold, so the max line shows only the cast count.
        if (t >= maxTier()) {
            return Component.translatable(
                    "trnightmare.spellcraft.proficiency.max", name(t), casts);
        }
        return Component.translatable("trnightmare.spellcraft.proficiency.line",
                name(t), casts, needed(t + 1));
    }
}
