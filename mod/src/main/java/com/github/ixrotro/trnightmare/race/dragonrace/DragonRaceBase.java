/*
 * Shared base for the dragon races, giving them default alignment and a flight toggle as the race
 * ability. It also holds helpers for subclasses: effect checks that pick an evolution branch, and
 * a random draw of intrinsic skills sized by the config tier. The draw resolves each pool id
 * through the skill registry and then picks distinct skills with the entity's own random source.
 * The element enum pairs each dragon-factor element with a chat colour and a translation key.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class DragonRaceBase extends DefaultRace {

    protected DragonRaceBase(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    @Override
    public Alignment getAlignment() {
        // Every dragon race built on this base reports the default alignment unless it overrides
        // this.
        return Alignment.DEFAULT;
    }

    /** Elements a dragon factor can have, each with its display colour. */
    public enum DragonFactorElement {
        FIRE(ChatFormatting.RED),
        WATER(ChatFormatting.AQUA),
        EARTH(ChatFormatting.GREEN),
        WIND(ChatFormatting.DARK_AQUA),
        SPACE(ChatFormatting.LIGHT_PURPLE),
        LIGHT(ChatFormatting.YELLOW),
        DARKNESS(ChatFormatting.DARK_GRAY),
        CORROSION(ChatFormatting.DARK_GREEN),
        ENDER(ChatFormatting.DARK_PURPLE),
        NETHER(ChatFormatting.GOLD),
        HOLY(ChatFormatting.YELLOW),
        DAEMONIC(ChatFormatting.DARK_RED),
        VAMPIRIC(ChatFormatting.DARK_RED);

        private final ChatFormatting color;

        DragonFactorElement(ChatFormatting color) {
            this.color = color;
        }

        public ChatFormatting color() {
            return color;
        }

        /** Translation key for this element's name. */
        public String translationKey() {
            // Uses the lowercase constant name, for example WIND gives
            // "trnightmare.skill.dragon_factor_haki.element.wind".
            return "trnightmare.skill.dragon_factor_haki.element." + name().toLowerCase(Locale.ROOT);
        }
    }

    protected static boolean hasCurse(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
    }

    /**
     * All three effects must be active at once; any two alone return false.
     */
    protected static boolean hasVampiricInfliction(LivingEntity entity) {
        return entity.hasEffect(MobEffects.WITHER)
                && entity.hasEffect(MobEffects.POISON)
                && entity.hasEffect(MobEffects.REGENERATION);
    }

    /**
     * Picks distinct skills at random from the tier's pool. Ids that fail to parse or are not
     * registered are dropped first, which shrinks the pool.
     */
    protected static List<ManasSkill> pickIntrinsicSkills(DragonConfig.DragonTier cfg, LivingEntity entity) {
        List<ManasSkill> allSkills = intrinsicPoolFor(cfg).stream()
                .map(ResourceLocation::tryParse)
                .filter(Objects::nonNull)
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .filter(Objects::nonNull)
                .toList();

        List<ManasSkill> selected = new ArrayList<>();
        RandomSource random = entity.getRandom();
        // Capped at the pool size, for example DragonLord asks for 5 but the pool has 4, so it
        // gets all 4. A count of 0 for an unlisted tier yields an empty list.
        int targetCount = Math.min(intrinsicCountFor(cfg), allSkills.size());
        // Draws with replacement and skips repeats; if the pool is empty the target is 0 and
        // nextInt is never reached.
        while (selected.size() < targetCount) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) {
                selected.add(skill);
            }
        }
        return selected;
    }

    private static List<String> intrinsicPoolFor(DragonConfig.DragonTier cfg) {
        // Lesser tiers get a three-skill pool without dragon_mode.
        if (cfg instanceof DragonConfig.LesserDragon || cfg instanceof DragonConfig.LesserZombieDragon) {
            return List.of(
                    "tensura:dragon_ear",
                    "tensura:dragon_eye",
                    "tensura:dragon_skin"
            );
        }

        return List.of(
                "tensura:dragon_ear",
                "tensura:dragon_eye",
                "tensura:dragon_mode",
                "tensura:dragon_skin"
        );
    }

    /**
     * Lesser 2, Medium 3, Arch, Element and Death 4, Lord and Gehenna 5, Divine 6; Lesser draws 2
     * of 3, and from 4 upward every pool skill is taken.
     */
    private static int intrinsicCountFor(DragonConfig.DragonTier cfg) {
        if (cfg instanceof DragonConfig.LesserDragon || cfg instanceof DragonConfig.LesserZombieDragon) {
            return 2;
        }
        if (cfg instanceof DragonConfig.MediumDragon || cfg instanceof DragonConfig.MediumZombieDragon) {
            return 3;
        }
        if (cfg instanceof DragonConfig.ArchDragon
                || cfg instanceof DragonConfig.ElementDragon
                || cfg instanceof DragonConfig.DeathDragon) {
            return 4;
        }
        if (cfg instanceof DragonConfig.DragonLord || cfg instanceof DragonConfig.GehennaDragon) {
            return 5;
        }
        if (cfg instanceof DragonConfig.DivineDragonLord || cfg instanceof DragonConfig.DivineGehennaDragon) {
            return 6;
        }
        // Any other tier, including those handled by other bases, gets no random skills.
        return 0;
    }

    /**
     * Toggles flight for players outside creative and spectator mode; flight stays on while
     * the player can still fly by other means.
     */
    public void onActivateAbility(ManasRaceInstance ins, LivingEntity entity) {
        // Non-players have no ability flags to toggle, so nothing happens for them.
        if (!(entity instanceof Player player)) return;
        if (player.isSpectator() || player.isCreative()) return;

        var level = player.level();
        if (player.getAbilities().mayfly) {
            // Returns before the update and the sound, leaving flight as it was.
            if (RaceUtils.canStillFly(player, true, true, false)) return;
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
        } else {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
        }
        // Applies the changed ability flags so they take effect for the player before the sound
        // plays.
        player.onUpdateAbilities();
        // The null player argument lets every nearby player hear it, including the one who
        // toggled.
        level.playSound((Player) null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
