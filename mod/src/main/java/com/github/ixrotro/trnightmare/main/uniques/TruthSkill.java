/*
 * A unique skill that petrifies targets and rewards souls. Only the listed demon races can toggle
 * it, and toggling on petrifies nearby concealed or invisible entities. While it is toggled, each
 * hit from a living attacker who can pay magicule multiplies the damage and stacks petrification,
 * with the cap and duration growing with the attacker's soul count. In mode 0, a press grants
 * timed buffs scaled by souls and mastery. Holding builds a "PowerScale" charge in the instance
 * tag, a mode-1 press zeroes it, and release spends it on a horizontal aura slash.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.magic.AuraSlashProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.text.DecimalFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class TruthSkill extends Skill {

    private static final String BOOST_ID = "f1a16b18-44db-42cc-b1df-f46a84915dc9";
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/truth.png");

    public TruthSkill() {
        super(Skill.SkillType.UNIQUE);

    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double learningCost() {
        return 1000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 1.0E9;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // The race must equal one of the nine listed races. A null race returns false before any
        // comparison is made.
        ManasRace playerRace = TensuraPlayerCapability.getRace(livingEntity);
        return (playerRace != null && (
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LOWER_CLASS_DEMON)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MID_CLASS_DEMON)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ROYAL_DEMON)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KNIGHT)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TEN_COMMANDMENT)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING))
        ));
    }

    /**
     * Toggling on petrifies every concealed or invisible living entity within 10 blocks, except
     * the user, for 100 ticks at amplifier 200. A target that is already petrified keeps its
     * current effect rather than having it replaced.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // inflate grows the user's box by 10 blocks on every axis, so the search area is a box and
        // reaches farther along the diagonals than a 10-block sphere would.
        double radius = 10.0D;
        java.util.List<LivingEntity> entities = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(radius),
                target -> target != entity && (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)) ||
                        target.hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY))
        );
        for (LivingEntity target : entities) {
            if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))) {
                target.addEffect(new net.minecraft.world.effect.MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION), 100, 200));
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Toggling off only plays a sound at the user's position. Petrification applied on
        // toggle-on is not removed and runs out on its own 100-tick timer.
        livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                net.minecraft.sounds.SoundEvents.ENDERMAN_STARE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean direction) {
        // With two modes, both directions just swap 0 and 1. An out-of-range mode goes to 0 when
        // moving forward and to 1 when moving back.
        if (direction) {
            return currentMode == 0 ? 1 : 0;
        } else {
            return currentMode == 1 ? 0 : 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode other than 0 or 1 gets an empty name.
        MutableComponent modeName = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.truth.over");
            case 1 -> Component.translatable("trnightmare.skill.mode.truth.stroke");
            default -> Component.empty();
        };

        return modeName;
    }

    /**
     * Leaves the hit unchanged unless the skill is toggled on, the source entity is living, and
     * the attacker can pay 10 magicule.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled()) return true;

        LivingEntity attacker = (source.getEntity() instanceof LivingEntity) ? (LivingEntity) source.getEntity() : null;
        if (attacker == null) {
            return true;
        }

        if (LegacySkillHelper.outOfMagicule(attacker, 10.0)) {
            return true;
        }

        // The soul count drives every scaling formula below, so zero souls gives just the base
        // values.
        double souls = getSouls(attacker);

        // At 100 souls, a mastered attacker multiplies damage by 4 + 5 = 9, and an unmastered one
        // by 1.5 + 2 = 3.5. This runs before the spiritual-magic bonus further down, so that bonus
        // compounds on the already multiplied amount.
        float damageMult = instance.isMastered(attacker) ? (4.0f + (float) (souls * 0.05)) : (1.5f + (float) (souls * 0.02));
        amount.set(amount.get() * damageMult);

        // The duration is in ticks and the cap is a petrification amplifier. At 100 souls,
        // petrification lasts 70 ticks with a cap of 10; at 0 souls, 60 ticks with a cap of 5.
        int baseDuration = 60 + (int) (souls * 0.1);
        int maxAmplifier = 5 + (int) (souls * 0.05);

        MobEffectInstance existingPetrify = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION));
        // Each hit raises the target's current amplifier by one, and a target without
        // petrification starts at 1, not 0. With a cap of 5, an existing amplifier of 3 becomes 4,
        // and an existing 5 would become 6 but is clamped back to 5.
        int currentAmplifier = existingPetrify != null ? existingPetrify.getAmplifier() + 1 : 1;
        int finalAmplifier = Math.min(currentAmplifier, maxAmplifier);

        MobEffectInstance petrify = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION),
                baseDuration,
                finalAmplifier
        );
        target.addEffect(petrify);

        attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f);

        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());

        if (target instanceof Player player) {
            if (this.isInSlot(player)) {
                // The extra handling runs only when the target is a player and isInSlot(player)
                // holds for this skill. soulPercent comes from the attacker's instance tag, scaled
                // by 10. A missing key reads as 0, which still gives the base 10% increase but
                // drains no soul points.
                float soulPercent = instance.getOrCreateTag().getFloat("soulPercent") * 10f;

                // Spiritual magic hits are amplified and drain a share of the target's soul points
                if (source instanceof TensuraDamageSource tensuraSource) {
                    ManasSkillInstance sourceAbility = tensuraSource.tensura$getAbilityInstance();
                    if (sourceAbility != null && sourceAbility.getSkill() instanceof SpiritualMagic) {
                        float damage = amount.get();
                        // Example: a stored soulPercent of 0.5 becomes 5, so the increase is 15%,
                        // and 20 damage becomes 23.
                        float increase = (10f + soulPercent) / 100f;
                        amount.set(damage + damage * increase);
                        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                            int soulPoints = cap.getSoulPoints();
                            // The reduction is truncated toward zero. At soulPercent 5, a player
                            // with 1000 soul points loses 50; one with 19 loses 0.
                            int reduceBy = (int) (soulPoints * (soulPercent / 100f));
                            cap.setSoulPoints(soulPoints - reduceBy);
                        });
                    }
                }
            }
        }
        // Every path returns true, so this hook never cancels the hit. It only changes the amount
        // and applies effects.
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int extraData) {
        int mode = SkillInstanceCompat.getActiveMode(null, instance);

        if (mode == 0) {
            // The buffs apply only when the magicule cost is paid. The mastery point is added
            // before the mastery check, so the press that completes mastery already receives the
            // mastered values.
            if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
                this.addMasteryPoint(instance, entity);
                boolean isMastered = this.isMastered(instance, entity);
                int duration = isMastered ? 2400 : 1200;

                double souls = getSouls(entity);

                // At 100 souls, unmastered gives strengthen 9, resistance 3, haki 3, regeneration
                // 7 and sense 80 for 1200 ticks. Mastered gives 18, 7, 8, 15 and 150 for 2400
                // ticks.
                int strengthenLevel = isMastered ? 8 + (int)(souls * 0.1) : 4 + (int)(souls * 0.05);
                int resistanceLevel = isMastered ? 2 + (int)(souls * 0.05) : 1 + (int)(souls * 0.02);
                int hakiLevel = isMastered ? 3 + (int)(souls * 0.05) : 1 + (int)(souls * 0.02);
                int regenLevel = isMastered ? 5 + (int)(souls * 0.1) : 2 + (int)(souls * 0.05);
                int senseLevel = isMastered ? 100 + (int)(souls * 0.5) : 50 + (int)(souls * 0.3);

                // The trailing flags are ambient false, particles hidden and icon shown, and each
                // of the five buffs uses this same pattern.
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                        duration, strengthenLevel, false, false, true));
                entity.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, duration, resistanceLevel, false, false, true));
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                        duration, hakiLevel, false, false, true));
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                        duration, regenLevel, false, false, true));
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                        duration, senseLevel, false, false, true));

                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5f, 0.5f);
            }
        } else if (mode == 1) {
            // A mode-1 press costs nothing and only zeroes the charge, so the next hold starts
            // from empty.
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt("PowerScale", 0);
            instance.markDirty();
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int extraData) {
        CompoundTag tag = instance.getOrCreateTag();
        int charge = tag.getInt("PowerScale");
        // The cap is read on every held tick, so losing or gaining mastery mid-hold changes the
        // limit immediately.
        int maxCharge = instance.isMastered(entity) ? 100 : 50;

        // Tick 0 never adds charge. After that, every fourth tick adds 1 (unmastered) or 2
        // (mastered). Either way the cap of 50 or 100 is reached after about 200 held ticks.
        if (ticks > 0 && ticks % 4 == 0 && charge < maxCharge) {
            int toAdd = instance.isMastered(entity) ? 2 : 1;
            tag.putInt("PowerScale", charge + toAdd);
            instance.markDirty();
        }

        // Particles appear on every held tick, whether or not the charge grew.
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ELECTRIC_SPARK,1.0);

        if (entity instanceof Player player) {
            // The action bar shows the charge divided by 10, so a stored 37 displays as 3.7.
            player.displayClientMessage(
                    Component.translatable("tensura.skill.power_scale", (double)tag.getInt("PowerScale") / 10.0D)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int extraData, int extraData2) {
        CompoundTag tag = instance.getOrCreateTag();
        // Integer division drops the fraction: 37 becomes 3, and anything under 10 becomes 0, so
        // the release does nothing. The tag is zeroed before the check, so every release clears
        // the charge, even when no slash fires.
        int charge = tag.getInt("PowerScale") / 10;
        tag.putInt("PowerScale", 0);
        instance.markDirty();

        if (charge < 1) return;

        // The aura cost scales linearly with charge: a per-unit cost of 100 at charge 3 needs 300
        // aura. If the entity cannot pay, nothing fires, and the charge is already gone.
        double costPerUnit = LegacySkillHelper.auraCost(this, entity, instance);
        double totalCost = costPerUnit * (double) charge;

        if (!LegacySkillHelper.outOfAura(entity, totalCost)) {
            entity.swing(InteractionHand.MAIN_HAND, true);

            // A mastery point is granted only for a charge of at least 2, which means a stored
            // PowerScale of 20 or more.
            if (charge >= 2) {
                this.addMasteryPoint(instance, entity);
            }

            AuraSlashProjectile slash = new AuraSlashProjectile(entity.level(), entity);

            float baseDamage = (float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // The damage multiplier is 2.5 + 1.5 per unit of charge. With attack damage 10 at
            // charge 3, the slash deals 10 × 7 = 70.
            slash.setDamage(baseDamage * (2.5f + 1.5f * (float) charge));

            // Size follows the charge, and lifetime is 20 ticks per unit, so charge 3 lives 60
            // ticks.
            slash.setSize(charge);
            int lifeTime = 20 * charge;
            slash.setLife(lifeTime);

            // The value passed here is the total cost times the charge again, so a per-unit cost
            // of 100 at charge 3 gives 900.
            slash.setApCost(totalCost * (double) charge);
            slash.setSkill(instance);
            slash.setNoGravity(true);
            // The vertical component of the look vector is zeroed, so the slash always travels
            // level, whatever the pitch.
            slash.shootFromRot(entity.getLookAngle().multiply(1.0, 0.0, 1.0));

            // Lifting by half the user's height minus half the slash's height centres the slash
            // vertically on the user.
            slash.setPos(entity.position().add(0, entity.getBbHeight() / 2 - slash.getBbHeight() / 2, 0));

            entity.level().addFreshEntity(slash);

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private double getSouls(LivingEntity entity) {
        return ISoulData.getSoulCount(entity);
    }
}
