package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.PietyConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Piety — a unique skill. The toggle opens a domain that suppresses the
 * ultimates of nearby entities, and the proclamation (mode 0) binds the
 * creatures that heard it and then left its band as servants.
 *
 * <p>Shift+press releases your whole band: every servant is freed.
 */
public class PietySkill extends Skill {

    public static final int MODE_PROCLAIM = 0;

    public PietySkill() {
        // Being UNIQUE rather than ULTIMATE keeps Piety outside its own domain's suppression.
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/piety.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return PietyConfig.get().epAcquirement;
    }

    /**
     * When the config restricts it, only Ten Commandment bearers may learn it.
     * Others need only the EP to acquire.
     */
    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // Already learned.
        if (SkillAPI.getSkillsFrom(player).getSkill(this).isPresent()) return false;
        // The race restriction is checked before the base requirement, which handles the EP
        // threshold.
        if (PietyConfig.get().tenCommandmentOnly && !isTenCommandment(player)) return false;
        return super.checkAcquiringRequirement(player, newEP);
    }

    /** True if the entity's active race is Ten Commandment. */
    private static boolean isTenCommandment(LivingEntity entity) {
        // An entity without an active race is not a Ten Commandment bearer.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.getRace() == NeoNightmareRaces.TEN_COMMANDMENT.get())
                .orElse(false);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // There is a single mode, and getModeId and getModeName ignore the mode index.
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "piety.proclaim";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.piety.proclaim");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A shift press is the release action and costs nothing. With a null entity, the full
        // proclamation cost applies.
        return entity != null && entity.isShiftKeyDown() ? 0.0 : PietyConfig.get().proclaimCost;
    }

    /** Releasing the band is instant — never blocked by the proclamation cooldown. */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return entity != null && entity.isShiftKeyDown();
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle is available whenever mastery is zero or above.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /** While the domain is open, keep it open. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Re-registering every tick restores the domain after the helper's server tick drops a
        // holder it could not find.
        if (instance.isToggled()) PietyHelper.openDomain(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        PietyHelper.openDomain(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        PietyHelper.closeDomain(entity);
    }

    /** Forgetting the skill frees the whole band. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The domain is closed before the band is released, so no further suppression is pushed
        // once the skill is gone.
        PietyHelper.closeDomain(entity);
        PietyHelper.release(entity, instance);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Release and proclamation act only on the server, where the helper's maps are kept.
        if (entity.level().isClientSide()) return;

        // This branch returns before the cooldown and energy checks, so releasing never starts a
        // cooldown or grants mastery.
        if (entity.isShiftKeyDown()) {
            int released = PietyHelper.release(entity, instance);
            if (entity instanceof Player player) {
                // The second argument true sends the message to the action bar instead of chat.
                player.displayClientMessage(released > 0
                        ? Component.translatable("trnightmare.piety.released", released)
                                .withStyle(ChatFormatting.DARK_PURPLE)
                        : Component.translatable("trnightmare.piety.no_servants")
                                .withStyle(ChatFormatting.GRAY), true);
            }
            return;
        }

        // A proclamation proceeds only when mode 0 is off cooldown and the entity has energy for
        // it.
        if (instance.onCoolDown(MODE_PROCLAIM) || EnergyHelper.isOutOfEnergy(entity, instance, MODE_PROCLAIM)) {
            return;
        }
        PietyHelper.proclaim(entity);
        // The cooldown and mastery point are applied only after a proclamation actually starts.
        instance.setCoolDown(PietyConfig.get().proclaimCooldown, MODE_PROCLAIM);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }
}
