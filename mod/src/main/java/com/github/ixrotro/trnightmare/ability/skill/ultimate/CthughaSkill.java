/*
 * Implements the Cthugha ultimate skill as a RaguelSkill subclass that keeps the parent's mode
 * handling but swaps in the CTHUGHA profile from EndorseRaguelHelper. Learning is gated by two
 * gamerules, a config switch and a mastered Raguel, and automatic acquisition then hands off to
 * UltimateEvolutionHelper. Tunable values are read through cfg(), which falls back to a default
 * config object. Held input is routed by the active mode: mode 1 fills a stockpile read and
 * written through EndorseRaguelHelper, the last mode runs Scorch Excitation through CthughaHelper,
 * and other modes go to the parent. Damage taken and forgetting the skill also go through
 * CthughaHelper's barrier state.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Ultimate-tier skill: Cthugha, evolved from Raguel.
 *
 * Mode 1 charges the stockpile while held; the last mode is Scorch Excitation.
 * The optional Acceleration mode adds one more mode.
 */
public class CthughaSkill extends RaguelSkill {
    /**
     * Default-constructed config used whenever the registry gives no usable Cthugha section, so
     * callers of cfg() never receive null.
     */
    private static final NightmareUltSkillConfig.Cthugha FALLBACK =
            new NightmareUltSkillConfig.Cthugha();

    /**
     * Returns the registered Cthugha section if both the root config and that section exist,
     * otherwise FALLBACK; it is looked up again on every call rather than cached.
     */
    private static NightmareUltSkillConfig.Cthugha cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Cthugha != null ? root.Cthugha : FALLBACK;
    }

    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "cthugha");

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/cthugha.png");

    /**
     * The same config value serves as the acquiring cost and as the minimum max-magicule check in
     * checkAcquiringRequirement.
     */
    private static double acquireMp() {
        return cfg().mpAcquirement;
    }

    @Override
    @SuppressWarnings("DuplicatedCode")
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        return true;
    }

    // =====================================================================
    // Acquisition
    // =====================================================================

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return acquireMp();
    }

    @Override
    protected EndorseRaguelHelper.Profile profile() {
        return EndorseRaguelHelper.Profile.CTHUGHA;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The order is the NIGHTMARE_ULTS gamerule, then the config switch, then mastery; failing
        // either gate blocks learning before mastery is considered.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A negative mastery on the instance skips the Raguel check and allows learning outright.
        if (instance.getMastery() < 0) return true;
        return SkillUtils.isSkillMastered(entity, UltimateSkills.RAGUEL.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The cheap checks come first: the automatic-evolution gamerule, then a scan of learned
        // skills so an entity that already has Cthugha is not evolved again.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!SkillUtils.isSkillMastered(entity, UltimateSkills.RAGUEL.get())) return false;
        // The entity's max magicule must reach the configured acquirement value before the
        // evolution helper is even called.
        if (EnergyHelper.getMaxMagicule(entity) < acquireMp()) return false;

        // The final answer comes from the helper, which is given Cthugha as the target, the
        // Raguel-to-Cthugha conditions, a gold translated message and Raguel as the source skill.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.CTHUGHA.get(),
                EvolutionConditions.RAGUEL_TO_CTHUGHA,
                Component.translatable("trnightmare.evolution.cthugha")
                        .withStyle(ChatFormatting.GOLD),
                UltimateSkills.RAGUEL.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's learn logic runs first; temporary copies get only that and none of the
        // extra grants below.
        super.onLearnSkill(instance, entity);
        if (!instance.isTemporarySkill()) {
            // Non-temporary learning grants the barrier skill and a new Spacetime Manipulation
            // instance.
            MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
            // Learning Cthugha also teaches Spacetime Manipulation.
            TensuraSkillInstance manipulation = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
            SkillHelper.learnSkill(entity, manipulation);
        }
    }

    /** Teaches Spacetime Manipulation if the entity does not have it yet. */
    private static void grantSpacetimeManipulation(LivingEntity entity) {
        // The skill is looked up by id in the registry, and the method returns quietly if nothing
        // is registered under it.
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (manip == null) return;
        // If the entity already has a personal copy, leave it.
        if (SkillAPI.getSkillsFrom(entity).getSkill(manip).isPresent()) return;
        // Otherwise teach a fresh personal copy via Tensura's helper.
        SkillHelper.learnSkill(entity, manip);
    }

    /**
     * The optional Acceleration mode adds one mode and shifts Scorch Excitation up by one.
     */
    private static boolean hasAccelerationMode(ManasSkillInstance instance) {
        // Reads a flag from the instance's tag; a missing key reads as false, so the default
        // layout has four modes.
        return instance.getOrCreateTag().getBoolean("raguel_has_acceleration");
    }

    /**
     * Scorch Excitation is always the last mode index: 3 of modes 0 to 3, or 4 of modes 0 to 4
     * when Acceleration is present.
     */
    private static int scorchMode(ManasSkillInstance instance) {
        return hasAccelerationMode(instance) ? 4 : 3;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return hasAccelerationMode(instance) ? 5 : 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = getModes(instance);
        // Cycles with wraparound; for example, with 4 modes, reverse from 0 gives (0 + 3) % 4 = 3
        // and forward from 3 gives 0.
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Only the Scorch index gets its own name; every other index keeps the parent's naming.
        if (mode == scorchMode(instance)) return Component.translatable("trnightmare.skill.mode.cthugha.scorch_excitation");
        return super.getModeName(instance, mode);
    }

    // =====================================================================
    // Mode tick / hold / release
    // =====================================================================

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick, onToggleOn, onToggleOff and onPressed only delegate to the parent, so changing
        // that behavior means changing RaguelSkill.
        super.onTick(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        super.onPressed(instance, entity, keyNumber, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Client-side holds report success without doing anything; the stockpile and Scorch logic
        // run only on the server.
        if (entity.level().isClientSide()) return true;
        // Routing uses the active mode from SkillInstanceCompat, not the mode argument; the
        // argument is passed on only in the fallback to the parent.
        int active = SkillInstanceCompat.getActiveMode(entity, instance);
        if (active == 1) {
            return holdStockpile(instance, entity, heldTicks);
        }
        if (active == scorchMode(instance)) {
            // Flames are spawned on every held server tick before CthughaHelper advances Scorch
            // Excitation, which is also told whether the entity is sneaking.
            EndorseRaguelHelper.spawnSuperheatStyleFlames(entity);
            return CthughaHelper.tickScorchExcitation(instance, entity, heldTicks, active, entity.isShiftKeyDown());
        }
        return super.onHeld(instance, entity, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing in stockpile mode never reaches the parent; any hold longer than zero ticks
        // puts mode 1 on cooldown, so holdStockpile refuses to charge until it ends.
        if (SkillInstanceCompat.getActiveMode(entity, instance) == 1) {
            if (heldTicks > 0) {
                instance.setCoolDown(STOCKPILE_HOLD_COOLDOWN_SECONDS, 1);
            }
            return;
        }
        super.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    private static final int STOCKPILE_HOLD_COOLDOWN_SECONDS = 5;

    /** Charges the stockpile while held, faster the longer the key is held. Each charge step adds a mastery point. */
    private boolean holdStockpile(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // While mode 1 is on cooldown the hold returns false.
        if (instance.onCoolDown(1)) return false;
        boolean mastered = instance.isMastered(entity);
        int max = profile().stockpileMax(mastered);
        int current = EndorseRaguelHelper.getStockpile(instance);
        // At or above the profile's cap (which depends on mastery), the hold only refreshes the
        // aura; it adds no charge and no mastery.
        if (current >= max) {
            EndorseRaguelHelper.tickStockpileAura(entity, instance, current);
            return true;
        }
        // The interval shrinks by one for each 10 held ticks, from 20 down to a floor of 4; for
        // example, at heldTicks 19 the interval is 19, so a charge fires, and from heldTicks 160
        // on a charge fires every 4th tick.
        int tickInterval = Math.max(1, 20 - Math.min(16, heldTicks / 10));
        if (heldTicks > 0 && heldTicks % tickInterval == 0) {
            // Each step adds the profile's charge step and clamps to the cap, so the last step can
            // be partial.
            int next = Math.min(max, current + profile().stockpileChargeStep);
            EndorseRaguelHelper.setStockpile(instance, next);
            EndorseRaguelHelper.tickStockpileAura(entity, instance, next);
            instance.addMasteryPoint(entity);
            if (entity instanceof Player p) {
                displayStockpileProgress(p, next, max);
            }
            return true;
        }
        // Between charges the progress message is refreshed every 4th held tick.
        if (entity instanceof Player p && heldTicks % 4 == 0) {
            displayStockpileProgress(p, current, max);
        }
        return true;
    }

    private static void displayStockpileProgress(Player player, int stockpile, int max) {
        // The message is shown in the action bar, red once the stockpile has reached the cap and
        // gold before that.
        ChatFormatting color = stockpile >= max ? ChatFormatting.RED : ChatFormatting.GOLD;
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.cthugha.hud.stockpile", stockpile, max).withStyle(color), true);
    }

    // =====================================================================
    // Damage intercept: the Fault Field barrier absorbs incoming damage.
    // =====================================================================

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        // Absorption is tried only while CthughaHelper reports barrier points; otherwise the
        // method returns true and leaves the amount alone.
        if (CthughaHelper.hasBarrierPoints(entity)) {
            return CthughaHelper.tryAbsorbWithFaultField(entity, source, amount);
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // A toggled instance has its Cthugha amplification removed, the false argument, before the
        // skill is dropped; barrier state is cleared whether it was toggled or not.
        if (instance.isToggled()) {
            EndorseRaguelHelper.applyCthughaAmplification(instance, entity, false);
        }
        CthughaHelper.clearBarrierState(entity);
    }
}
