// Stand-in for Tensura's UniqueSkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import java.util.List;

public class UniqueSkillConfig extends ManasConfig {
    public Cook Cook = new Cook();
    public Creator Creator = new Creator();
    public Degenerate Degenerate = new Degenerate();
    public Gluttony Gluttony = new Gluttony();
    public Greed Greed = new Greed();
    public Usurper Usurper = new Usurper();
    public Wrath Wrath = new Wrath();
    public ChosenOne ChosenOne = new ChosenOne();
    public Predator Predator = new Predator();
    public Sniper Sniper = new Sniper();
    public GodlyCraftsman GodlyCraftsman = new GodlyCraftsman();

    @Override public String getFileName() { return "tensura/ability/skill/uniqueskillconfig"; }

    public static class Cook extends ManasSubConfig {
        public double hpReducedMultiplier = 1.0;
    }

    public static class Creator extends ManasSubConfig {
        public List<String> uniqueSkills = List.of();
        public double masteryGainMultiplier = 1.0;
        public int creationCooldown = 20;
        public int creationVanishTimer = 20;
    }

    public static class Degenerate extends ManasSubConfig {
        public int synthesizeCooldown = 20;
        public int synthesizeCooldownMastered = 20;
    }

    public static class Gluttony extends ManasSubConfig {
        public double predationEPDrain = 1.0;
        public double predationSkillChance = 100.0;
        public int predationSkillNumber = 20;
    }

    public static class Greed extends ManasSubConfig {
        public int playerTradeControl = 1;
    }

    public static class Usurper extends ManasSubConfig {
        public int takeoverCooldown = 20;
        public int robCooldown = 20;
        public int copyCooldown = 20;
        public double copyMastery = 1.0;
        public double robSuccess = 1.0;
        public double robSuccessMastered = 1.0;
        public double copySuccess = 1.0;
        public double copySuccessMastered = 1.0;
        public int takeoverDuration = 20;
        public int takeoverDurationMastered = 20;
    }

    public static class Wrath extends ManasSubConfig {
        public double magiculeCost = 1.0;
    }

    public static class ChosenOne extends ManasSubConfig {
        public double blessingRadius = 1.0;
        public int controlDuration = 20;
        public double controlRadius = 1.0;
        public int controlResistedDuration = 20;
    }

    public static class Predator extends ManasSubConfig {
        public float predationMagicCopy = 50.0F;
    }

    public static class Sniper extends ManasSubConfig {
        public int grenadeCooldown = 20;
        public int grenadeCooldownMastered = 20;
        public float grenadeExplosion = 5.0F;
    }

    public static class GodlyCraftsman extends ManasSubConfig {
        public int maxBonusLevel = 20;
    }
}
