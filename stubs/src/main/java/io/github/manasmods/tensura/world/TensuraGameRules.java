// Stand-in for Tensura's TensuraGameRules: the game rule keys and the checks built on them.
package io.github.manasmods.tensura.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class TensuraGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_GRIEFING = GameRules.register("tensura:skillGriefing", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> EP_STEAL = GameRules.register("tensura:epSteal", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_STEAL = GameRules.register("tensura:skillSteal", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> NULLIFICATION_DISABLED = GameRules.register("tensura:disableNullification", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> RIMURU_MODE = GameRules.register("tensura:rimuruMode", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> TRULY_UNIQUE = GameRules.register("tensura:trulyUnique", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_NAME = GameRules.register("tensura:playerName", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> TENSURA_DISPLAY_NAME = GameRules.register("tensura:displayName", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.IntegerValue> PLAYER_EP = GameRules.register("tensura:minPlayerEP", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    public static final GameRules.Key<GameRules.IntegerValue> EP_GAIN_MULTIPLIER = GameRules.register("tensura:epGainMultiplier", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1));
    public static final GameRules.Key<GameRules.IntegerValue> EP_DEATH_PENALTY = GameRules.register("tensura:epDeathPenalty", GameRules.Category.PLAYER, GameRules.IntegerValue.create(0));
    public static final GameRules.Key<GameRules.IntegerValue> MP_SKILL_COST = GameRules.register("tensura:mpSkillCost", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    public static final GameRules.Key<GameRules.IntegerValue> MAX_MP_GAIN = GameRules.register("tensura:maxMPGain", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1_000_000));
    public static final GameRules.Key<GameRules.IntegerValue> MAX_AP_GAIN = GameRules.register("tensura:maxAPGain", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1_000_000));

    private TensuraGameRules() {}

    /** The rules register as this class loads: called when Tensura loads, before the commands are built. */
    public static void register() {}

    public static boolean canSkillGrief(Level level) { return level.getGameRules().getBoolean(SKILL_GRIEFING); }
    public static boolean canSkillGrief(MinecraftServer server) { return server.getGameRules().getBoolean(SKILL_GRIEFING); }
    public static boolean canEpSteal(Level level) { return level.getGameRules().getBoolean(EP_STEAL); }
    public static boolean canStealSkill(Level level) { return level.getGameRules().getBoolean(SKILL_STEAL); }
    public static int getMinEp(Level level) { return level.getGameRules().getInt(PLAYER_EP); }
}
