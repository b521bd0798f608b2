/*
 * A two-mode unique skill. Mode 0 is passive and works through damage hooks: toggled physical hits
 * can trigger a boosted "flash" that grants ZONE, and while the skill is in a slot, physical hits
 * add a second hit. Mode 1 is a key-press toggle for the SIMPLE effect, which gives a melee dodge
 * chance and cuts magic and spiritual damage. Cooldown slot 0 gates the extra hits and slot 1 is
 * set when SIMPLE starts. The effects SIMPLE and ZONE carry state between the hooks, and every
 * tunable value comes from one config section read through getCfg.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SoulShrineSkill extends Skill
{
    /**
     * Filled on the first getCfg call and reused after that; nothing shown clears it, so later
     * config reloads are not seen here.
     */
    private static NightmareUniqueSkillConfig.SoulShrine cfg;
    private static NightmareUniqueSkillConfig.SoulShrine getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.SoulShrine;
        }
        return cfg;
    }
    public SoulShrineSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Override
    public @org.jetbrains.annotations.Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/unique/soul_shrine.png");
    }

    /**
     * Mode 0 is Divergent Fist and mode 1 is Simple Domain, matching getModeId and the mode check
     * in onPressed.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2; //0 = Divergent Fist, 1 = Simple Domain
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Any mode other than 0 goes to 0, so the two modes alternate and reverse has no effect.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Modes outside 0 and 1 fall through the switch and cost nothing.
        double cost = 0;
        switch (mode) {
            case 0 -> {
                cost = getCfg().magiculeCostFist;
            }
            case 1 -> {
                cost = getCfg().magiculeCostSimple;
            }
        }
        return cost;
    }

    /**
     * Runs as an effect is being added. While toggled it rejects listed effects, and it applies
     * ZONE's attribute modifiers on arrival.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        if(effect.get() != null) {
            // Matching uses the effect's registered name string, so config entries must be written
            // in that exact form. The effect is removed and false is returned.
            if(instance.isToggled() && getCfg().effectImmunities.contains(effect.get().getEffect().getRegisteredName())){
                entity.removeEffect(effect.get().getEffect());
                return false;
            }
            if(effect.get().getEffect() == NightmareMobEffects.ZONE){
                // Modifiers use the incoming amplifier, so a stronger ZONE (see onDamageEntity)
                // gives larger bonuses.
                effect.get().getEffect().value().addAttributeModifiers(entity.getAttributes(), effect.get().getAmplifier());
            }
        }
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch(mode) {
            case 0 -> "soul_shrine.divergent_fist";
            case 1 -> "soul_shrine.simple_domain";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Only acts under SIMPLE. Direct hits are dodged about half the time, and the dodge path
     * returns false.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if(entity.hasEffect(NightmareMobEffects.SIMPLE)) {
            // Direct and causing entity match for melee hits but not for projectiles, where the
            // direct entity is the projectile, so arrows are never dodged here.
            if(source.getDirectEntity() != null && source.getDirectEntity() == source.getEntity()){
                // nextFloat returns values in [0, 1), so <= 0.5 passes slightly more than half the
                // time.
                if(entity.getRandom().nextFloat() <= 0.5f) {
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 2.0F, 1.0F);
                    if(source instanceof TensuraDamageSource tSource) {
                        // A dodge-bypass source still lands even though the dodge sound has
                        // already played.
                        if(tSource.tensura$isDodgeBypass())
                            return true;
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /**
     * Under SIMPLE, magic or spiritual damage is scaled to simpleResistance percent. With 40, a
     * hit of 10 becomes 4, so the config value is the share kept, not the share removed.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (owner.hasEffect(NightmareMobEffects.SIMPLE) && (TensuraDamageHelper.isTensuraMagic(source) || TensuraDamageHelper.isSpiritual(source))) {
            float newAmount = (float) (amount.get() * (getCfg().simpleResistance/100.0));
            amount.set(newAmount);
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        super.onTick(instance, living);
        List<AttributeInstance> list = new ArrayList<>();
        AttributeInstance att1 = living.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance att2 = living.getAttribute(Attributes.ARMOR);
        AttributeInstance att3 = living.getAttribute(Attributes.ARMOR_TOUGHNESS);
        AttributeInstance att4 = living.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance att5 = living.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance att6 = living.getAttribute(Attributes.BLOCK_BREAK_SPEED);
        AttributeInstance att7 = living.getAttribute(Attributes.STEP_HEIGHT);
        AttributeInstance att8 = living.getAttribute(TensuraAttributes.DODGE_STRENGTH);
        AttributeInstance att9 = living.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        AttributeInstance att10 = living.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        AttributeInstance att11 = living.getAttribute(NeoNightmareAttributes.PHYSICAL_RESISTANCE);
        list.add(att1);
        list.add(att2);
        list.add(att3);
        list.add(att4);
        list.add(att5);
        list.add(att6);
        list.add(att7);
        list.add(att8);
        list.add(att9);
        list.add(att10);
        list.add(att11);
        for (AttributeInstance instas : list) {
            // An entity may lack some of these attributes; getAttribute then returns null and that
            // entry is skipped.
            if (instas != null) {
                // Every attribute uses the same modifier id, and addOrReplace swaps it in place,
                // so calling this every tick keeps one 20% modifier instead of stacking.
                instas.addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "yuuji_physical"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The flash needs the skill toggled and a physical hit dealt directly by the owner, not
        // through a projectile or another entity.
        if(instance.isToggled() && source.getDirectEntity() == owner && TensuraDamageHelper.isPhysicalAttack(source)) {
            // chance is the threshold the roll must beat. With flashChanceMastered 10, the
            // threshold is 90.
            int chance = (instance.isMastered(owner)) ? 100-getCfg().flashChanceMastered : 100-getCfg().flashChance;
            int multiplier = (instance.isMastered(owner)) ? 2 : 1;
            int zone = (owner.hasEffect(NightmareMobEffects.ZONE)) ? 1 : 0;
            int zone2 =(owner.hasEffect(NightmareMobEffects.ZONE)) ? getCfg().flashZoneChance : 0;
            // The roll is 1..100 and passes above chance - zone2. With flashChance 5 and no
            // ZONE, rolls 96..100 pass, 5 in 100. ZONE lowers the threshold by flashZoneChance.
            if(owner.getRandom().nextInt(100) + 1 > (chance - zone2)){

                // Amplifier = multiplier + zone. Unmastered with no ZONE gives 1; mastered while
                // already in ZONE gives 3. The new instance is 1000 ticks long.
                owner.addEffect(new MobEffectInstance(NightmareMobEffects.ZONE, 1000, multiplier+zone, false, false, false));
                // The flash scales amount in place, and the extra hits below read amount.get()
                // afterwards, so they are built on the boosted value.
                amount.set((float) (amount.get()*getCfg().flashMultiplier));
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH);
            }
        }
        // Both extra-hit branches work whether or not the skill is toggled; only slot placement
        // and cooldown slot 0 gate them.
        if(isInSlot(owner))
        {
            if(!instance.isMastered(owner) && !instance.onCoolDown(0) && TensuraDamageHelper.isPhysicalAttack(source)) {
                // Extra damage is the hit times (divergentDamage - 1). With divergentDamage 1.5
                // and a 10 damage hit, the second hit deals 5 magic damage.
                double newAmount = amount.get() * (getCfg().divergentDamage - 1);
                DamageSource newSource = createSource(instance,owner, TensuraDamageTypes.MAGIC_GENERIC, 0);
                // Clearing the hurt-immunity window lets the second hit apply in the same tick as
                // the first; otherwise hurt would be swallowed by the target's invulnerability
                // frames.
                target.invulnerableTime = 0;
                sepaDam((float) newAmount, newSource, target);
                // In this unmastered branch, mastery and the cooldown advance even if the extra
                // hit is blocked.
                this.addMasteryPoint(instance, owner);
                instance.setCoolDown(getCfg().divergentCooldown, 0);
            }
            else
            {
                // Reached when mastered or when slot 0 is cooling down. It acts only off cooldown,
                // and it advances mastery and cooldown only when the curse hit lands.
                if(!instance.onCoolDown(0) && TensuraDamageHelper.isPhysicalAttack(source))
                {
                    // With reinforcementDamage 2, the curse hit equals the (possibly
                    // flash-boosted) original hit.
                    double newAmount = amount.get() * (getCfg().reinforcementDamage - 1);
                    DamageSource newSource = createSource(instance,owner, TensuraDamageTypes.CURSE, 0);
                    target.invulnerableTime = 0;
                    if(sepaDam((float) newAmount, newSource, target)) {
                        this.addMasteryPoint(instance, owner);
                        instance.setCoolDown(getCfg().reinforcementCooldown, 0);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns hurt's result, so callers can tell whether the extra hit actually did damage.
     */
    private static boolean sepaDam(float  newAmount, DamageSource newSource, LivingEntity target) {
        if(target.hurt(newSource, newAmount))
        {
            return true;
        }
        return false;
    }

    /**
     * Only mode 1 reacts to key presses; a press while SIMPLE is active turns it off instead of
     * starting it again.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        if(mode == 1)
        {
            if(!entity.hasEffect(NightmareMobEffects.SIMPLE)) {
                // Nothing is applied when EnergyHelper reports too little energy for mode 1.
                if(EnergyHelper.isOutOfEnergy(entity, instance, 1))
                    return;
                instance.setCoolDown(getCfg().simpleCooldown, 1);
                entity.setHealth(entity.getMaxHealth());
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 1.0F, 1.0F);
                // The config duration is in seconds and is turned into ticks. simpleDuration 30
                // gives 600 ticks at amplifier 1, with particles, ambient flag and icon all off.
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.SIMPLE, (isMastered(instance, entity) ? getCfg().simpleDurationMastered : getCfg().simpleDuration)*20, 1, false, false, false));
                if(entity instanceof Player player){
                    IExistence existence = TensuraStorages.getExistenceFrom(player);
                    double maxMagicule = EnergyHelper.getMaxMagicule(player);
                    // Math.max raises magicule to the maximum when below it and leaves a value
                    // above the maximum unchanged.
                    if (existence.getMagicule() != maxMagicule) {
                        existence.setMagicule(Math.max(maxMagicule, existence.getMagicule()));
                    }

                    double maxAura = EnergyHelper.getMaxAura(player);
                    if (existence.getAura() != maxAura) {
                        existence.setAura(Math.max(maxAura, existence.getAura()));
                    }
                }
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION_EMITTER);

                TensuraParticleHelper.spawnServerParticles(
                        entity.level(),
                        (ParticleOptions) TensuraParticleTypes.LIGHTNING_SPARK.get(),
                        entity.getX(), entity.getY(), entity.getZ(),
                        55,       // count
                        0.08, 0.08, 0.08, // spread (dX, dY, dZ)
                        0.5,           // speed
                        true           // force
                );
                TensuraParticleHelper.spawnServerParticles(
                        entity.level(),
                        (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                        entity.getX(), entity.getY(), entity.getZ(),
                        55,       // count
                        0.08, 0.08, 0.08, // spread (dX, dY, dZ)
                        0.5,           // speed
                        true           // force
                );
            } else {
                // Ending early removes SIMPLE at once; cooldown slot 1 was already set when it
                // started.
                entity.removeEffect(NightmareMobEffects.SIMPLE);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

        }
    }
}
