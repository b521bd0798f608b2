/*
 * Implements a unique skill with three modes that trades the owner's health for sacrifice points
 * and spends them as soul damage. Praise, on key press, hurts the owner and lowers spiritual
 * health in exchange for points; Carnage turns stored points into extra spiritual damage on each
 * hit; Joy in Service scales incoming spiritual damage. Points live in the instance tag and pass
 * through getSacrificePoints, addSacrificePoints and setSacrificePoints, which clamp at zero, mark
 * the instance dirty and show the total. Toggling gives endless Insanity, and all tuning comes
 * from cfg().
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class CultistSkill extends Skill {
    public static final int MODE_JOY_IN_SERVICE = 0;
    public static final int MODE_PRAISE = 1;
    public static final int MODE_CARNAGE = 2;

    private static final String TAG_SACRIFICE_POINTS = "CultistSacrificePoints";

    /**
     * Default config used when the registry has no NightmareUniqueSkillConfig or it has no cultist
     * section.
     */
    private static final NightmareUniqueSkillConfig.Cultist FALLBACK = new NightmareUniqueSkillConfig.Cultist();

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/cultist.png");

    public CultistSkill() {
        super(SkillType.UNIQUE);
    }

    public static NightmareUniqueSkillConfig.Cultist cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.cultist != null ? root.cultist : FALLBACK;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getAcquirementMastery(LivingEntity living) {
        return 0;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        // Cycles 0 to 2 with wraparound: reverse from 0 gives 2, forward from 2 gives 0.
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_JOY_IN_SERVICE -> "cultist.joy_in_service";
            case MODE_PRAISE -> "cultist.praise";
            case MODE_CARNAGE -> "cultist.carnage";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_JOY_IN_SERVICE -> Component.translatable("trnightmare.skill.mode.cultist.joy_in_service");
            case MODE_PRAISE -> Component.translatable("trnightmare.skill.mode.cultist.praise");
            case MODE_CARNAGE -> Component.translatable("trnightmare.skill.mode.cultist.carnage");
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Duration -1 keeps the effect until toggled off. The config level is one-based, so level
        // 3 gives amplifier 2, while levels 0 and 1 both give amplifier 0; the flags make it
        // non-ambient with hidden particles and a visible icon.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                -1, Math.max(0, cfg().insanityToggleLevel - 1), false, false, true));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Applies only when slotted in Joy in Service and the hit is spiritual; for example, a
        // multiplier of 0.5 turns 20 spiritual damage into 10.
        if (isInSlot(owner, instance, MODE_JOY_IN_SERVICE) && TensuraDamageHelper.isSpiritual(source)) {
            amount.set(amount.get() * cfg().joySpiritualDamageMultiplier);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Requires the server, Praise mode, a slotted skill and no Praise cooldown; otherwise the
        // press does nothing and nothing is paid.
        if (entity.level().isClientSide() || mode != MODE_PRAISE) return;
        if (!isInSlot(entity, instance)) return;
        if (instance.onCoolDown(MODE_PRAISE)) return;
        entity.hurt(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, MODE_PRAISE), cfg().praiseHpCost);
        double currentShp = TensuraEPCapability.getSpiritualHealth(entity);
        // Spiritual health is floored at 0 rather than going negative.
        TensuraEPCapability.setSpiritualHealth(entity, Math.max(0.0, currentShp - cfg().praiseShpCost));
        addSacrificePoints(instance, entity, cfg().praiseSacrificePoints);
        // The cooldown is keyed to MODE_PRAISE, so it is tracked apart from the other modes.
        instance.setCoolDown(cfg().praiseCooldownSeconds, MODE_PRAISE);
        instance.markDirty();
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (owner.level().isClientSide() || !isInSlot(owner, instance, MODE_CARNAGE)) return true;
        int points = getSacrificePoints(instance);
        if (points <= 0) return true;
        // maxSpend is how many whole points fit under the cap: cap 100 at 10 per point gives 10.
        // With 15 points, 10 are spent for 100 damage and 5 remain; with 4 points, all 4 are spent
        // for 40.
        int maxSpend = Math.max(0, (int) Math.floor(cfg().carnageDamageCap / cfg().carnageDamagePerPoint));
        int spent = Math.min(points, maxSpend);
        float damage = (float) Math.min(cfg().carnageDamageCap, spent * cfg().carnageDamagePerPoint);
        // Stops when nothing can be spent or the damage works out to zero, for example a per-point
        // value of 0, so points are kept.
        if (spent <= 0 || damage <= 0) return true;
        // Clearing the target's hurt cooldown lets this extra hit land during the same attack
        // instead of being ignored.
        target.invulnerableTime = 0;
        TensuraDamageHelper.directSpiritualHurt(target, owner,
                createSource(instance, owner, TensuraDamageTypes.SOUL_CONSUMED, MODE_CARNAGE), damage);
        // Only the points actually spent are removed.
        setSacrificePoints(instance, owner, points - spent);
        return true;
    }

    public static int getSacrificePoints(ManasSkillInstance instance) {
        // A missing tag reads as 0, and any negative stored value is treated as 0.
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_SACRIFICE_POINTS));
    }

    public static void addSacrificePoints(ManasSkillInstance instance, LivingEntity owner, int amount) {
        // Zero or negative amounts are ignored, so this never lowers the total.
        if (amount <= 0) return;
        setSacrificePoints(instance, owner, getSacrificePoints(instance) + amount);
    }

    /**
     * Every change to the points goes through here: the value is clamped at 0, saved to the tag,
     * the instance is marked dirty, and players see the new total in the action bar.
     */
    private static void setSacrificePoints(ManasSkillInstance instance, LivingEntity owner, int amount) {
        int clamped = Math.max(0, amount);
        instance.getOrCreateTag().putInt(TAG_SACRIFICE_POINTS, clamped);
        instance.markDirty();
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.cultist.sacrifice_points", clamped)
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    public static void grantSubordinateEp(Player owner, LivingEntity subordinate) {
        // The owner gains a configured fraction of the subordinate's EP: with 0.1 and a 5000 EP
        // subordinate, the owner gains 500. Only the owner's EP is set, and the message shows the
        // gain truncated to an int.
        double gained = TensuraExistenceCompat.getEP(subordinate) * cfg().greaterGoodEpFraction;
        if (gained <= 0) return;
        TensuraExistenceCompat.setEP(owner, TensuraExistenceCompat.getEP(owner) + gained);
        owner.displayClientMessage(Component.translatable("trnightmare.skill.cultist.greater_good", (int) gained)
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }
}
