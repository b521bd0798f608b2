/*
 * The skill hooks shared by every Woe tier, with the actual effects carried out by WoePowers on
 * the server. Each subclass supplies woeTier(), which sets how many modes there are and which mode
 * powers can be used. Negative mastery blocks toggling, ticking powers, pressing and holding, but
 * Space Transform is still granted on learn and on every server tick. Non-players get their
 * per-tick powers through onTick; player wielders are not ticked from there.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.woe;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Base of the Woe skill line; higher tiers unlock more modes.
public abstract class AbstractWoeSkill extends Skill implements EveryTickSkill {

    /**
     * Mode indices used by getModes, getModeId and the press and hold hooks. WOE cycles 0–1,
     * MELANCHOLY 0–2 and QETEB 0–3.
     */
    public static final int MODE_REST = 0;
    public static final int MODE_TITANOMACHIA = 1;
    public static final int MODE_HEAVY_HEART = 2;
    public static final int MODE_SUN = 3;

    protected AbstractWoeSkill() {
        this(SkillType.UNIQUE);
    }

    protected AbstractWoeSkill(SkillType type) {
        super(type);
    }

    public abstract WoeTier woeTier();

    // True for MELANCHOLY and QETEB.
    public boolean melancholy() {
        return woeTier().atLeast(WoeTier.MELANCHOLY);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The switch covers all three tiers, so it needs no default branch.
        return switch (woeTier()) {
            case WOE -> 2;
            case MELANCHOLY -> 3;
            case QETEB -> 4;
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps both ways. For example, under WOE, going back from mode 0 gives -1
        // floorMod 2 = 1.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        WoeTier tier = woeTier();
        // Modes a tier has not unlocked fall back to the parent id, so HEAVY_HEART under WOE and
        // SUN below QETEB get no Woe name.
        return switch (mode) {
            case MODE_REST -> "woe.disruptive_rest";
            case MODE_TITANOMACHIA -> "woe.titanomachia";
            case MODE_HEAVY_HEART -> tier == WoeTier.QETEB ? "woe.bitter_heart"
                    : (tier == WoeTier.MELANCHOLY ? "woe.heavy_heart" : super.getModeId(instance, mode));
            case MODE_SUN -> tier == WoeTier.QETEB ? "woe.sun_stands_still"
                    : super.getModeId(instance, mode);
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Always true, so onTick runs even at negative mastery; the mastery gate sits in
        // tickEveryTick instead.
        return true;
    }

    // Holding may last up to 72000 ticks.
    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 72000;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            WoePowers.grantSpaceTransform(instance, entity);
        }
    }

    // Non-player wielders run the per-tick powers from here.
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Granted again on every server tick, not only on learn.
        WoePowers.grantSpaceTransform(instance, entity);
        if (!(entity instanceof Player)) {
            tickEveryTick(instance, entity);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || instance.getMastery() < 0.0) {
            return;
        }
        WoePowers.tick(this, instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // Turning the skill off clears only the field; forgetting it calls clearAll.
            WoePowers.clearField(entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            WoePowers.clearAll(instance, entity);
        }
    }

    // Pressing triggers the mode's power when the tier unlocks it.
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || instance.getMastery() < 0.0) {
            return;
        }
        WoeTier tier = woeTier();
        // Titanomachia has no tier check and works at every tier.
        if (mode == MODE_TITANOMACHIA) {
            WoePowers.toggleTitanomachia(this, instance, entity);
        } else if (mode == MODE_HEAVY_HEART && tier.atLeast(WoeTier.MELANCHOLY)) {
            WoePowers.heavyHeart(this, instance, entity, mode);
        } else if (mode == MODE_SUN && tier == WoeTier.QETEB) {
            WoePowers.sunStandsStill(this, instance, entity, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Disruptive Rest holds; any other mode returns false at once.
        if (mode != MODE_REST) {
            return false;
        }
        if (entity.level().isClientSide()) {
            // The client returns true without running anything; the rest power itself runs only on
            // the server through restHeld.
            return true;
        }
        if (instance.getMastery() < 0.0) {
            return false;
        }
        return WoePowers.restHeld(this, instance, entity, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks,
                          int keyNumber, int mode) {
        // Releasing is handled only for the rest mode, and it receives the total held ticks.
        if (mode == MODE_REST && !entity.level().isClientSide()) {
            WoePowers.restReleased(instance, entity, heldTicks);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide()) {
            // Any damage change happens through the shared amount; the method always returns true.
            WoePowers.titanHit(this, instance, entity, target, source, amount);
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source,
                                 Changeable<Float> amount) {
        if (!owner.level().isClientSide()) {
            WoePowers.titanGuard(this, instance, owner, source, amount);
        }
        return true;
    }
}
