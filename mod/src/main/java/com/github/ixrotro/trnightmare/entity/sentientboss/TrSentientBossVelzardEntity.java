/*
 * Server-side frost boss built on the same winged dragon base as the lightning one, with its
 * stats, skills and texture read from one static definition. createAttributes turns the
 * definition's numbers into attributes, including a chant speed bonus. The True Dragon hooks grant
 * frost skills, list frost and ice spells and read damage values from config. Element hits freeze
 * and slow each victim, and strike sends no visual.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossConfig;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrSentientBossVelzardEntity extends AbstractTrWingedDragonBossEntity {
    /**
     * Must stay declared above DEF, because DEF's initializer calls concatSkills, which reads this
     * list while the class is being loaded.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "trnightmare:gabriel",
            "trnightmare:cessation",
            "tensura:envy",
            "tensura:magic_bullet",
            "tensura:ice_blizzard",
            "tensura:ice_breaker",
            "tensura:ice_wall",
            "tensura:icicle_lance",
            "tensura:icicle_rain",
            "tensura:icicle_spear",
            "tensura:infinite_regeneration",
            "mysticism:ice_domination",
            "tensura:abnormal_condition_nullification",
            "tensura:holy_attack_resistance",
            "tensura:magic_resistance",
            "tensura:pain_nullification",
            "tensura:spiritual_attack_resistance",
            "tensura:physical_attack_resistance",
            "trorigins:dragon_factor_frost");

    /**
     * Returned to the base class by definition(), and read by createAttributes through its stat
     * accessors.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Velzard",
            "passive",
            12000.0D,
            25000.0D,
            65.0D,
            3.0e7D,
            6.0e7D,
            concatSkills(),
            List.of(),
            false,
            null,
            95.0D,
            0.30D,
            128.0D,
            6);

    public TrSentientBossVelzardEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Appends the shared nullification ids after the base ids without removing duplicates, then
     * returns an unmodifiable copy.
     */
    private static List<String> concatSkills() {
        ArrayList<String> ids = new ArrayList<>(BASE_SKILLS);
        ids.addAll(SentientBossSkillLists.ALL_NULLIFICATIONS);
        return List.copyOf(ids);
    }

    /**
     * Matches the lightning boss's extras except for the added CHANT_SPEED of 3.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0D)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0D)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0D)
                .add(TensuraAttributes.CHANT_SPEED, 3.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0D);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/velzard.png";
    }

    // --- True Dragon hooks ---

    @Override
    protected void grantSignatureSkills() {
        // Only the frost skills are granted here; the spells in signatureSpells rely on them.
        TrueDragonBossSpells.grantFrost(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // Frost and ice spells are merged into one spell list through TrueDragonBossSpells.with.
        return TrueDragonBossSpells.with(TrueDragonBossSpells.frost(), TrueDragonBossSpells.velzardIce());
    }

    @Override
    protected String dragonKey() { return "trnightmare_velzard_dragon"; }

    @Override
    protected String dragonMessage() { return "trnightmare.boss.velzard.dragon_mode"; }

    /**
     * This value and the damage values below are read from NightmareBossConfig on each call.
     */
    @Override
    protected double dragonHealthShare() { return NightmareBossConfig.velzardDragonHealth.get(); }

    @Override
    protected float breathDamage() { return NightmareBossConfig.velzardBreathDamage.get().floatValue(); }

    @Override
    protected float gustDamage() { return NightmareBossConfig.velzardGustDamage.get().floatValue(); }

    @Override
    protected float pounceDamage() { return NightmareBossConfig.velzardPounceDamage.get().floatValue(); }

    /**
     * Left empty, so this boss's strikes show no sky-to-ground visual.
     */
    @Override
    protected void strike(ServerLevel level, Vec3 ground) {}

    @Override
    protected void elementHit(LivingEntity victim) {
        // Entities that cannot freeze skip the frost build-up but still get the slowness below.
        if (victim.canFreeze()) {
            // Sets the frozen ticks to at least the freeze threshold plus 160 while keeping any
            // higher value; with a threshold of 140 the victim ends up at 300 or more.
            victim.setTicksFrozen(Math.max(victim.getTicksFrozen(), victim.getTicksRequiredToFreeze() + 160));
        }
        // Applies amplifier 2, which is level III slowness, for 80 ticks, with this boss recorded
        // as the source.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2), this);
    }

    @Override
    protected void elementSound(boolean big) {
        // Big hits layer a glass break and a freeze hurt sound; smaller hits play only a powder
        // snow break.
        if (big) {
            this.playSound(SoundEvents.GLASS_BREAK, 4.0F, 0.45F + this.random.nextFloat() * 0.15F);
            this.playSound(SoundEvents.PLAYER_HURT_FREEZE, 3.0F, 0.5F);
        } else this.playSound(SoundEvents.POWDER_SNOW_BREAK, 2.5F, 0.6F + this.random.nextFloat() * 0.3F);
    }
}
