/*
 * Defines an ultimate skill that evolves from a fully held Great Sage, gated by two gamerules and
 * a config switch. Key presses go through onPressed. Mode 5 opens the alteration menu for server
 * players, mode 2 first tries to triple an ore's drops, and anything not handled falls through to
 * UltimateSkill. The static helpers all start from getAnyRaphaelInstance, the first learned skill
 * of this class or a subclass. They back the chant annulment, ego-slot and naming checks, with the
 * ego name and social points kept by RaphaelProgress.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.AlterationSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.menu.RaphaelAlterationMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Raphael, Lord of Knowledge (registered as {@code raphael_knowledge}); evolved from Great Sage. Its
 * toggle is the chant annulment, its ego can be named by the holder, and its alteration mode (5) binds
 * alterations to the holder or to a permanently owned player. {@link RaphaelWisdomSkill} builds on it.
 */
public class RaphaelSkill extends UltimateSkill {
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/raphael_knowledge.png");
    /**
     * The array order sets the mode numbers: index 2 is separation and 5 is alteration, the values
     * onPressed tests.
     */
    private static final String[] MODES = {"analysis", "copy", "separation", "integration", "recon", "alteration"};
    private static final int MAX_NAME_LENGTH = 24;

    public RaphaelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    protected NightmareUltSkillConfig.Raphael cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Raphael;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES.length;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod wraps any int into range, so mode 7 gives copy and mode -1 gives alteration.
        return "trnightmare.raphael." + MODES[Math.floorMod(mode, MODES.length)];
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A negative mastery passes here on its own. From mastery 0 up, Great Sage must also be
        // held fully.
        return instance.getMastery() < 0 || SkillUtils.hasSkillFully(entity, UniqueSkills.GREAT_SAGE.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Every gate returns false early. tryEvolveFromUnique decides the result only when both
        // gamerules are on, evolution is enabled, the condition exists, no Raphael-line skill is
        // held yet and Great Sage is held fully.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution || EvolutionConditions.GREAT_SAGE_TO_RAPHAEL == null) return false;
        if (getAnyRaphaelInstance(entity).isPresent()) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GREAT_SAGE.get())) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.RAPHAEL_KNOWLEDGE.get(), EvolutionConditions.GREAT_SAGE_TO_RAPHAEL,
                Component.translatable("trnightmare.evolution.great_sage_knowledge"), UniqueSkills.GREAT_SAGE.get());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The player both sees the menu and owns the bound alterations. Other entities pressing
        // mode 5 fall through to super.onPressed.
        if (mode == 5 && entity instanceof ServerPlayer player) {
            openAlterationMenuFor(player, player, instance);
            return;
        }
        // The press is consumed only when an ore was broken. Otherwise mode 2 goes on to
        // super.onPressed.
        if (mode == 2 && separateOreTriple(instance, entity)) return;
        super.onPressed(instance, entity, keyNumber, mode);
    }

    /**
     * Separation: the ore block the holder looks at (within 6 blocks) is broken into three times its
     * drops. Returns false when no ore is targeted.
     */
    protected boolean separateOreTriple(ManasSkillInstance instance, LivingEntity entity) {
        // On the client nothing happens here and false is returned.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        Vec3 eye = entity.getEyePosition();
        // Casts a ray from the eyes 6 blocks along the view, hitting block outlines and passing
        // through fluids.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(entity.getViewVector(1f).scale(6.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) return false;
        // Drops are computed from the state with a null block entity, before the block is set to
        // air. They are then spawned three times over, so an ore dropping 2 items yields 6.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null);
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        // Each pop gets its own copy so the three spawns do not share one stack.
        for (int i = 0; i < 3; i++) for (ItemStack drop : drops) Block.popResource(level, pos, drop.copy());
        return true;
    }

    /** Synthesis through Degenerate's synthesis mode (1), with this skill's instance. */
    protected void runWisdomSynthesize(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Runs Degenerate's press handler with key 0 and mode 1 on a new DegenerateSkill object,
        // passing this skill's instance.
        new DegenerateSkill().onPressed(instance, entity, 0, 1);
    }

    /** Opens the alteration picker for {@code menuPlayer}, binding alterations to {@code skillOwner}. */
    public static void openAlterationMenuFor(ServerPlayer menuPlayer, LivingEntity skillOwner, ManasSkillInstance raphaelInstance) {
        // The list is built for the skill owner, with the menu viewer passed along.
        List<ResourceLocation> list = AlterationSkill.buildAlterableSkillList(skillOwner, raphaelInstance, menuPlayer);
        ResourceLocation sid = SkillAPI.getSkillRegistry().getId(raphaelInstance.getSkill());
        // No menu opens if the skill has no registry id.
        if (sid == null) return;
        Component title = Component.translatable("trnightmare.raphael.alteration.title", Component.literal(resolveRaphaelSpeakerName(menuPlayer)));
        // The server builds the menu from these values. It writes the same values to the extra
        // buffer in this order: skill id, mode 5, owner UUID, then the list. Whatever reads that
        // buffer must take them in the same order.
        menuPlayer.openMenu(new SimpleMenuProvider((syncId, inv, player) ->
                new RaphaelAlterationMenu(syncId, raphaelInstance.getSkill(), 5, skillOwner.getUUID(), list), title), extra -> {
            extra.writeResourceLocation(sid);
            extra.writeInt(5);
            extra.writeUUID(skillOwner.getUUID());
            extra.writeCollection(list, (buf, id) -> buf.writeResourceLocation(id));
        });
    }

    /** The holder's first learned Raphael-line instance. */
    public static Optional<ManasSkillInstance> getAnyRaphaelInstance(LivingEntity entity) {
        // instanceof lets subclasses count. When several are learned, the first in the
        // collection's iteration order wins.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(instance -> instance.getSkill() instanceof RaphaelSkill).findFirst();
    }

    /** Chant annulment is on while the holder's Raphael is toggled on. */
    public static boolean isRaphaelChantAnnulmentActive(LivingEntity entity) {
        // With no Raphael-line skill learned, the result is false.
        return getAnyRaphaelInstance(entity).map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** A named Raphael sits in the ego slot and guards its holder (critical hits are cancelled). */
    public static boolean isEgoSlotPassiveActive(LivingEntity entity) {
        // Needs a Player with a non-blank ego name who still holds a Raphael-line skill.
        return entity instanceof Player player && hasRaphaelName(player) && getAnyRaphaelInstance(player).isPresent();
    }

    /** The name the holder gave Raphael, or "Raphael". */
    public static String resolveRaphaelSpeakerName(Player player) {
        String name = RaphaelProgress.getEgoName(player);
        return name == null || name.isBlank() ? "Raphael" : name;
    }

    public static boolean hasRaphaelName(Player player) {
        String name = RaphaelProgress.getEgoName(player);
        // A null, empty or whitespace-only name counts as unnamed.
        return name != null && !name.isBlank();
    }

    /** Whether {@code skill} is a Raphael-line skill whose ego the player has named. */
    public static boolean hasRaphaelName1(Player player, ManasSkill skill) {
        return skill instanceof RaphaelSkill && hasRaphaelName(player);
    }

    /**
     * Names Raphael's ego once the holder has earned the configured social points; the name is trimmed
     * and must be 1 to 24 characters. Returns false when refused.
     */
    public static boolean applyRaphaelName(Player player, String raw) {
        // A null input is treated as empty, and the length is checked after trimming. "  Ra  "
        // passes as "Ra", while 25 characters are refused.
        String name = raw == null ? "" : raw.trim();
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH || getAnyRaphaelInstance(player).isEmpty()) return false;
        NightmareUltSkillConfig.Raphael cfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Raphael;
        // Social points are checked only after the name and holder checks pass. Reaching exactly
        // socialPointsToName is enough.
        if (RaphaelProgress.getSocialPoints(player) < cfg.socialPointsToName) return false;
        RaphaelProgress.setEgoName(player, name);
        return true;
    }
}
