package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.HuntProfile;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.HuntSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.SnatchHunts;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The Snatch unique skill, built on {@link SnatchHunts}. One skill, two modes: <b>Physical Hunt</b> and
 * <b>Fox Hunt</b>.
 *
 * <p>Values are read from {@link NightmareUniqueSkillConfig.Snatch} on each use.
 */
public class SnatchSkill extends Skill implements EveryTickSkill, HuntSkill {

    public static final int MODE_PHYSICAL_HUNT = 0;
    public static final int MODE_FOX_HUNT = 1;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/snatch.png");

    public SnatchSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Both Snatch modes share one profile; mastery widens the fox and physical ranges, shortens the fox
     * cooldown, scales the organ chance and lightens the burden.
     */
    @Override
    public HuntProfile huntProfile(ManasSkillInstance instance, LivingEntity host) {
        NightmareUniqueSkillConfig.Snatch cfg = SnatchHunts.cfg();
        boolean mastered = instance.isMastered(host);
        // Only the mastered flag varies here. The other fixed arguments and the config are read
        // again on each call, so config edits apply from the next use.
        return new HuntProfile(cfg, 0, 1,
                mastered ? cfg.foxRangeMastered : cfg.foxRange,
                mastered ? cfg.physicalRangeMastered : cfg.physicalRange,
                mastered ? cfg.foxCooldownMastered : cfg.foxCooldown,
                1.0, mastered ? cfg.masteredOrganChanceMultiplier : 1.0,
                mastered ? HuntProfile.Burden.MILD : HuntProfile.Burden.FULL,
                null);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    // The acquisition cost comes from the config.
    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        // Keep this in step with getDefaultAcquiringMagiculeCost, which returns the same config
        // value.
        return SnatchHunts.cfg().mpAcquirement;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return SnatchHunts.cfg().mpAcquirement;
    }

    // ===== The two modes. =====

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean backward) {
        // Only two modes — scrolling either direction toggles.
        return currentMode == MODE_PHYSICAL_HUNT ? MODE_FOX_HUNT : MODE_PHYSICAL_HUNT;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int currentMode) {
        return switch (currentMode) {
            case MODE_PHYSICAL_HUNT -> net.minecraft.network.chat.Component.translatable(
                    "trnightmare.skill.mode.snatch.physical_hunt");
            // The fox mode is labelled by the stored fox kind, so its name changes as that kind is
            // scrolled.
            case MODE_FOX_HUNT -> SnatchHunts.foxKindName(SnatchHunts.foxKind(instance));
            // An unknown mode shows an empty name rather than failing.
            default -> net.minecraft.network.chat.Component.empty();
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int currentMode) {
        return switch (currentMode) {
            case MODE_PHYSICAL_HUNT -> "snatch.physical_hunt";
            case MODE_FOX_HUNT -> "snatch.fox_hunt";
            default -> super.getModeId(instance, currentMode);
        };
    }

    // Fox mode scrolls the stored fox kind; the physical mode has no scroll.
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int currentMode) {
        return currentMode == MODE_FOX_HUNT;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int currentMode) {
        // The raw scroll delta is passed on. Physical mode ignores scrolling even if it is called.
        if (currentMode == MODE_FOX_HUNT) SnatchHunts.scrollFoxKind(instance, entity, delta);
    }

    // Decay ticking. Players are handled through tickEveryTick; other entities ride the skill's tick here.
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // tickEveryTick already decays players, so running it here too would decay them twice.
        // Non-players get decay only, never low-health survival tracking.
        if (entity instanceof Player) return;
        SnatchHunts.tickDecay(instance, entity, SnatchHunts.cfg());
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        SnatchHunts.tickDecay(instance, entity, SnatchHunts.cfg());
        SnatchHunts.trackLowHealthSurvival(instance, entity);
    }

    // Physical mode advances its hold-channel; Fox mode acts once on press.
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int ticks, int currentMode) {
        // Fox acts once on the server side when pressed, with a profile built for the current
        // mastery.
        if (entity.level().isClientSide() || currentMode != MODE_FOX_HUNT) return;
        SnatchHunts.foxPressed(instance, entity, huntProfile(instance, entity));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int currentMode) {
        // Any mode other than physical ends the hold. In physical mode, physicalHeld decides
        // whether it continues.
        if (currentMode != MODE_PHYSICAL_HUNT) return false;
        return SnatchHunts.physicalHeld(instance, entity, ticks, huntProfile(instance, entity));
    }
}
