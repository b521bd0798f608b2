/*
 * A three-mode toggle art that keeps its state in the skill instance's tag: an active flag plus a
 * style index, both read through activeStyle. onPressed turns a style on or off, or switches
 * between styles, by writing that tag. While a style is on, tickEveryTick reapplies the attribute
 * modifiers, checks aura every 20 game ticks and replays the idle clip. onBeingDamaged,
 * onTakenDamage and onDamageEntity read the same tag to roll dodges, scale damage taken or dealt,
 * and throttle strike clips. deactivate and clearModifiers remove the modifiers when a style ends,
 * and tickEveryTick clears them on every tick while no style is active.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Fighting Styles - a toggle with three modes (Fortress / Gale / Drunken Fist). Pressing the key
 * for the active mode turns the style off; pressing another mode switches to it. While on, the
 * style checks the user's aura once a second (turning off when it runs out), re-applies its stat
 * modifiers every tick, rolls dodges against incoming melee (see {@link #onBeingDamaged}) and plays
 * a strike animation on melee hits. Fortress reduces all damage taken; Gale and Drunken Fist can
 * fully dodge melee attacks.
 */
public class FightingStylesSkill extends Battlewill implements EveryTickSkill {

    /**
     * These indices are also the mode numbers and the indexes into MODE_IDS and the ArtSupport
     * idle and strike clip arrays, so all of them must keep the same order.
     */
    public static final int FORTRESS = 0;
    public static final int GALE = 1;
    public static final int DRUNKEN = 2;

    /**
     * Always indexed through Math.floorMod(mode, 3), so any int lands in range; for example -1
     * maps to "drunken_fist".
     */
    private static final String[] MODE_IDS = {"fortress", "gale", "drunken_fist"};

    /**
     * Keys in the instance tag; TAG_LAST_STRIKE and TAG_LAST_IDLE hold game times that throttle
     * the strike and idle clips.
     */
    private static final String TAG_ACTIVE = "StyleActive";
    private static final String TAG_STYLE = "Style";
    private static final String TAG_LAST_STRIKE = "StyleLastStrike";
    private static final String TAG_LAST_IDLE = "StyleLastIdle";

    /**
     * There is one id per attribute, and every style uses the same ids, so clearModifiers can
     * remove whatever the current style set.
     */
    private static final ResourceLocation SPEED = ArtSupport.id("fighting_style_speed");
    private static final ResourceLocation ATTACK_SPEED = ArtSupport.id("fighting_style_attack_speed");
    private static final ResourceLocation KNOCKBACK = ArtSupport.id("fighting_style_knockback");

    private static NightmareBattlewillArtsConfig.FightingStyles cfg() {
        return ArtSupport.cfg().FightingStyles;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ArtSupport.icon("fighting_styles");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps around in both directions: going back from 0 gives 2, and going forward from 2
            // gives 0.
            return mode <= 0 ? 2 : mode - 1;
        }
        return mode >= 2 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "fighting_styles." + MODE_IDS[Math.floorMod(mode, 3)];
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.fighting_styles." + MODE_IDS[Math.floorMod(mode, 3)]);
    }

    /**
     * The learning cost while unlearned, otherwise the per-second upkeep; the same upkeep is checked
     * when a style is turned on and once a second from {@link #tickEveryTick}.
     */
    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return instance.getMastery() < 0 ? cfg().learningAuraCost : cfg().auraCostPerSecond;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    private static int activeStyle(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Returns -1 when no style is active. The stored index goes through floorMod, so even an
        // odd stored value yields 0 to 2.
        return tag.getBoolean(TAG_ACTIVE) ? Math.floorMod(tag.getInt(TAG_STYLE), 3) : -1;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // While the art is disabled in config, a press can only end a running style and never
        // starts one.
        if (!cfg().enabled) {
            if (activeStyle(instance) >= 0) {
                deactivate(instance, entity, true);
            }
            return;
        }
        int style = Math.floorMod(mode, 3);
        int current = activeStyle(instance);
        // Pressing the key of the active style turns it off and starts that mode's cooldown;
        // switching to another style sets no cooldown.
        if (current == style) {
            deactivate(instance, entity, true);
            instance.setCoolDown(cfg().cooldownSeconds, mode);
            return;
        }
        // The cooldown is checked only for turning on or switching, so turning a style off is
        // never blocked by it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        // Requires one second of upkeep before starting, which is the same check tickEveryTick
        // repeats once a second.
        if (EnergyHelper.isOutOfEnergy(entity, cfg().auraCostPerSecond, 0)) {
            return;
        }
        // Switching styles: stop the previous style's idle animation.
        if (current >= 0) {
            ArtSupport.stopClip(entity, ArtSupport.CLIP_STYLE_IDLE[current]);
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_ACTIVE, true);
        tag.putInt(TAG_STYLE, style);
        // Resets the idle timer so the next idle replay in tickEveryTick comes 100 ticks after
        // this press.
        tag.putLong(TAG_LAST_IDLE, entity.level().getGameTime());
        instance.markDirty();
        applyModifiers(entity, style);
        ArtSupport.playClip(entity, ArtSupport.CLIP_STYLE_IDLE[style]);
        ArtSupport.fx(entity, 8, entity.position(), Vec3.ZERO, Vec3.ZERO, entity.getBbHeight(), 0,
                style);
        instance.addMasteryPoint(entity);
        message(entity, Component.translatable("trnightmare.skill.fighting_styles.on", getModeName(instance, style))
                .withStyle(ChatFormatting.GOLD));
        // The pitch depends on the style: Gale 1.5, Drunken 0.8, Fortress 0.6.
        entity.level()
                .playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                        SoundSource.PLAYERS, 0.9F, style == 1 ? 1.5F : style == 2 ? 0.8F : 0.6F);
    }

    private void deactivate(ManasSkillInstance instance, LivingEntity entity, boolean notify) {
        // The style is read before the flag is cleared, because activeStyle returns -1 afterwards
        // and the idle clip to stop would be lost.
        int current = activeStyle(instance);
        instance.getOrCreateTag().putBoolean(TAG_ACTIVE, false);
        instance.markDirty();
        clearModifiers(entity);
        if (current >= 0) {
            ArtSupport.stopClip(entity, ArtSupport.CLIP_STYLE_IDLE[current]);
        }
        if (notify) {
            message(entity, Component.translatable("trnightmare.skill.fighting_styles.off").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Fortress sets all three modifiers. Gale sets the two speeds and removes knockback
     * resistance, so switching from Fortress drops it. Drunken falls to default and clears
     * everything. ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so 0.2 turns a
     * speed of 0.1 into 0.12.
     */
    private static void applyModifiers(LivingEntity entity, int style) {
        NightmareBattlewillArtsConfig.FightingStyles c = cfg();
        AttributeModifier.Operation total = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        switch (style) {
            case FORTRESS -> {
                ArtSupport.transientModifier(entity, Attributes.MOVEMENT_SPEED, SPEED, c.fortressMoveSpeed, total);
                ArtSupport.transientModifier(entity, Attributes.ATTACK_SPEED, ATTACK_SPEED, c.fortressAttackSpeed, total);
                ArtSupport.transientModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK,
                        c.fortressKnockbackResistance, AttributeModifier.Operation.ADD_VALUE);
            }
            case GALE -> {
                ArtSupport.transientModifier(entity, Attributes.MOVEMENT_SPEED, SPEED, c.galeMoveSpeed, total);
                ArtSupport.transientModifier(entity, Attributes.ATTACK_SPEED, ATTACK_SPEED, c.galeAttackSpeed, total);
                ArtSupport.removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK);
            }
            default -> clearModifiers(entity);
        }
    }

    private static void clearModifiers(LivingEntity entity) {
        ArtSupport.removeModifier(entity, Attributes.MOVEMENT_SPEED, SPEED);
        ArtSupport.removeModifier(entity, Attributes.ATTACK_SPEED, ATTACK_SPEED);
        ArtSupport.removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        int style = activeStyle(instance);
        if (style < 0) {
            // safety net: never leave a stale modifier behind while no style is active
            clearModifiers(entity);
            return;
        }
        // Disabling the art in config ends a running style at the next tick without a message.
        if (!cfg().enabled) {
            deactivate(instance, entity, false);
            return;
        }
        long now = entity.level().getGameTime();
        // Aura is checked only on game times divisible by 20, which is once a second; between
        // checks the style stays on.
        if (now % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, cfg().auraCostPerSecond, 0)) {
            deactivate(instance, entity, true);
            return;
        }
        applyModifiers(entity, style);
        CompoundTag tag = instance.getOrCreateTag();
        // Replays the idle clip every 100 ticks (five seconds), counted from TAG_LAST_IDLE.
        if (now - tag.getLong(TAG_LAST_IDLE) >= 100) {
            tag.putLong(TAG_LAST_IDLE, now);
            ArtSupport.playClip(entity, ArtSupport.CLIP_STYLE_IDLE[style]);
        }
        // Rolled on every grounded tick, so a chance of 0.01 gives about one sidestep per 100
        // grounded ticks.
        if (style == DRUNKEN && entity.onGround()
                && entity.getRandom().nextDouble() < cfg().drunkenSidestepChance) {
            sidestep(entity, cfg().drunkenSidestepVelocity);
        }
    }

    private static void sidestep(LivingEntity entity, double velocity) {
        // Pitch 0 keeps the look vector horizontal. (-z, 0, x) turns it 90 degrees about the
        // vertical axis: a look of (0, 0, 1) gives (-1, 0, 0), and a random sign then picks left
        // or right.
        Vec3 look = Vec3.directionFromRotation(0, entity.getYRot());
        Vec3 side = new Vec3(-look.z, 0, look.x).scale(entity.getRandom().nextBoolean() ? velocity : -velocity);
        Vec3 v = entity.getDeltaMovement();
        entity.setDeltaMovement(v.x + side.x, v.y, v.z + side.z);
        // Marks the entity so the server sends the changed velocity to its client.
        entity.hurtMarked = true;
    }

    /** True when the incoming hit is direct melee from a living attacker - projectiles and
     *  attacks that bypass invulnerability are excluded from the dodge rolls. */
    private static boolean meleeIncoming(DamageSource source) {
        // The direct entity must be the attacker itself, so damage dealt through another entity
        // never counts as melee.
        return source.getEntity() instanceof LivingEntity
                && source.getDirectEntity() == source.getEntity()
                && !source.is(DamageTypeTags.IS_PROJECTILE)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        int style = activeStyle(instance);
        // Returning true lets the damage through, while the false return further down is the
        // dodge. Fortress has a dodge chance of 0, so it also falls through to true.
        if (entity.level().isClientSide() || style < 0 || !meleeIncoming(source)) {
            return true;
        }
        double chance = style == GALE ? cfg().galeDodgeChance : style == DRUNKEN ? cfg().drunkenDodgeChance : 0;
        // nextDouble is in [0, 1), so a chance of 0.3 dodges when the roll is below 0.3, and a
        // chance of 1 or more always dodges.
        if (chance <= 0 || entity.getRandom().nextDouble() >= chance) {
            return true;
        }
        if (style == DRUNKEN) {
            // A successful Drunken dodge also sidesteps, at 1.4 times the configured velocity.
            sidestep(entity, cfg().drunkenSidestepVelocity * 1.4);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 1F, 1.3F);
        return false;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
            Changeable<Float> amount) {
        if (!entity.level().isClientSide() && activeStyle(instance) == FORTRESS) {
            // Applies to every damage source, not only melee; for example, a reduction of 0.25
            // turns 10 damage into 7.5.
            amount.set(amount.get() * (float) (1 - cfg().fortressDamageReduction));
        }
        return true;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        int style = activeStyle(instance);
        // Only damage for which the owner is the attacking entity is changed.
        if (owner.level().isClientSide() || style < 0 || source.getEntity() != owner) {
            return true;
        }
        if (style == GALE) {
            // The Gale penalty comes before the melee check, so it also cuts non-melee damage; a
            // penalty of 0.2 turns 10 into 8.
            amount.set(amount.get() * (float) (1 - cfg().galeDamagePenalty));
        }
        if (!ArtSupport.isMelee(source, owner)) {
            return true;
        }
        if (style == DRUNKEN) {
            // Drunken melee damage is multiplied by a random factor from 1 up to 1 +
            // drunkenMaxBonus; a max bonus of 0.5 turns 10 into 10 to 15.
            amount.set(amount.get() * (float) (1 + owner.getRandom().nextDouble() * cfg().drunkenMaxBonus));
        }
        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        // At most one strike clip every 6 ticks, for whichever style is active.
        if (now - tag.getLong(TAG_LAST_STRIKE) >= 6) {
            tag.putLong(TAG_LAST_STRIKE, now);
            ArtSupport.playClip(owner, ArtSupport.CLIP_STYLE_STRIKE[style]);
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Only the attribute modifiers are removed here; the active flag in the tag is left as it
        // is.
        clearModifiers(entity);
    }

    private static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) {
            // Only players get feedback, and it is shown on the action bar.
            player.displayClientMessage(text, true);
        }
    }
}
