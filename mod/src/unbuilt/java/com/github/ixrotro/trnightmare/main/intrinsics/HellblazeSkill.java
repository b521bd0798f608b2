/*
 * Defines an intrinsic skill with four modes that fire black-flame attacks, plus a toggle that
 * adds thought acceleration, burns targets the holder hits, and multiplies spiritual, fire and
 * heat damage. The current mode, cycled by nextMode, decides which attack onHeld and onPressed run
 * and which magicule cost magiculeCost returns. Mode 3 tracks its progress in a single "HellFlare"
 * int in the instance tag, which onPressed raises and canIgnoreCoolDown reads. Toggling is allowed
 * only for the races listed in canBeToggled.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import com.github.manasmods.tensura.entity.magic.skill.BlackFlameBallProjectile;
import com.github.manasmods.tensura.entity.magic.skill.HellFlareProjectile;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class HellblazeSkill extends Skill{

    public HellblazeSkill() {
        super(SkillType.INTRINSIC);
    }


    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/hellblaze.png");
    }


    public double learningCost() { return 1000.0; }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        Race playerRace = TensuraPlayerCapability.getRace(living);
        // True only when the race equals one of nine registry entries, each looked up again on
        // every call; a null race returns false without any lookup.
        if (playerRace != null &&
                (
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOWER_CLASS_DEMON)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MID_CLASS_DEMON)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_CLASS_DEMON)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ROYAL_DEMON)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KNIGHT)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.KNIGHT_BLACK)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TEN_COMMANDMENT)) ||
                                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING))
                )
        ) {
            return true;
        }
        return false;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Turns on thought acceleration with HeavenlyKingSkill.ACCELERATION; onToggleOff passes
        // the same constant with false, so both methods must keep using the same value.
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, HeavenlyKingSkill.ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, HeavenlyKingSkill.ACCELERATION, false);
    }



    /**
     * Modes are numbered 1 to 4, and getModeName, magiculeCost and the switch in onPressed all
     * rely on that numbering.
     */
    public int modes() { return 4; }

    public int nextMode(LivingEntity living, TensuraSkillInstance instance, boolean rightClick) {
        // Right click steps backward and wraps from 1 to 4, any other click steps forward and
        // wraps from 4 to 1; for example mode 2 goes to 1 on right click and to 3 otherwise.
        return rightClick ? ((Integer)instance.getMode() == 1 ? 4 : (Integer)instance.getMode() - 1) : ((Integer)instance.getMode() == 4 ? 1 : (Integer)instance.getMode() + 1);
    }

    public Component getModeName(int mode) {
        MutableComponent name;
        switch (mode) {
            case 1:
                name = Component.m_237115_("trnightmare.skill.mode.hellblaze.breath");
                break;
            case 2:
                name = Component.m_237115_("trnightmare.skill.mode.hellblaze.ball");
                break;
            case 3:
                name = Component.m_237115_("trnightmare.skill.mode.hellblaze.hell_flare");
                break;
            case 4:
                name = Component.m_237115_("trnightmare.skill.mode.hellblaze.limited_hell_flare");
                break;
            // Any number outside 1 to 4 gets an empty name instead of an error.
            default:
                name = Component.m_237119_();
        }

        return name;
    }

    @Override
    public double magiculeCost(LivingEntity livingEntity, ManasSkillInstance instance) {
        double cost;
        // Breath costs 50 and the ball 100, while modes 3 and 4 and any other number cost 0; the
        // projectiles in onPressed carry this same value as their MP cost.
        switch ((Integer)instance.getMode()) {
            case 1:
                cost = (double)50.0F;
                break;
            case 2:
                cost = (double)100.0F;
                break;
            default:
                cost = (double)0.0F;
        }

        return cost;
    }

    /**
     * Only mode 3 is tied to a learning counter, the "HellFlare" tag value that its own presses
     * raise.
     */
    public String modeLearningId(int mode) { return mode == 3 ? "HellFlare" : "None"; }

    //learn points
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity living) {
        // A negative mastery never skips the cooldown. Otherwise the cooldown is skipped only
        // outside mode 3 while the HellFlare value is at most 100, so mode 1 with a value of 150
        // still waits, and mode 3 always waits.
        if (instance.getMastery() < 0) {
            return false;
        } else {
            CompoundTag tag = instance.getOrCreateTag();
            int Flare = tag.m_128451_("HellFlare");
            return (Integer)instance.getMode() != 3 && Flare <= 100;
        }
    }

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingHurtEvent event) {
        // Runs only while toggled, when SkillHelper does not report the holder out of magicule for
        // an amount of 5, and when the hit is physical or its source entity is an arrow.
        if (instance.isToggled() && !SkillHelper.outOfMagicule(livingEntity, (double)5.0F) && (DamageSourceHelper.isPhysicalAttack(event.getSource()) || event.getSource().m_7639_() instanceof AbstractArrow)) {
            LivingEntity target = event.getEntity();
            // Mastery raises the burn's amplifier from 0 to 1; the effect lasts 200 ticks, which
            // is ten seconds at the game's 20 ticks per second.
            int level = this.isMastered(instance, livingEntity) ? 1 : 0;
            // Players apply the burn through SkillHelper with themselves as the source; other
            // holders add a plain effect instance with its three display flags off.
            if (livingEntity instanceof Player) {
                Player player = (Player) livingEntity;
                SkillHelper.addEffectWithSource(target, player, TensuraMobEffects.BLACK_BURN.get(), 200, level);
            } else {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.BLACK_BURN.get(), 200, level, false, false, false));
            }

            livingEntity.m_9236_().m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11702_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.BLACK_FIRE.get(), (double)1.0F);
        }

    }
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld) {
        // Holding does anything only in mode 2; returning false in any other mode ends the hold at
        // once.
        if ((Integer)instance.getMode() != 2) {
            return false;
        } else if (ticksHeld % 20 == 0 && SkillHelper.outOfMagicule(livingEntity, instance)) {
            return false;
        } else {
            // A mastery point is granted on ticks 100, 200 and so on; tick 0 is excluded, so a
            // short tap earns nothing.
            if (ticksHeld % 100 == 0 && ticksHeld > 0) {
                this.addMasteryPoint(instance, livingEntity);
            }

            // The entity type is looked up on every tick, and a null registry result ends the hold
            // before the spawn call can receive null.
            EntityType<?> plasmaBallType = (EntityType) TensuraEntityTypes.PLASMA_BALL.get();
            if (plasmaBallType == null) {
                System.err.println("[HellblazeSkill] PLASMA_BALL entity type is null! Aborting spawn.");
                return false;
            }

            // A mastered skill deals 125 per breath entity instead of 50, and the cost passed
            // along is mode 2's 100.
            float damage = instance.isMastered(livingEntity) ? 125F : 50F;
            double cost = this.magiculeCost(livingEntity, instance);

            // Spawning and the sound happen only when both conditions hold. Any exception from the
            // spawn is printed and ends the hold by returning false, while a skipped spawn still
            // returns true.
            if (!livingEntity.m_9236_().f_46443_ && livingEntity.m_6084_()) {
                try {
                    BreathEntity.spawnBreathEntity(plasmaBallType, livingEntity, instance, damage, cost);

                } catch (Exception e) {
                    System.err.println("[HellblazeSkill] Failed to spawn breath entity:");
                    e.printStackTrace();
                    return false;
                }

                livingEntity.m_9236_().m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

            return true;
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity) {
        Level level = livingEntity.m_9236_();
        // The tag is fetched up front, but only mode 3 reads or writes it.
        CompoundTag tag = instance.getOrCreateTag();
        switch ((Integer)instance.getMode()) {
            case 1 -> {
                // Breath damage doubles from 10 to 20 once mastered, and the breath carries mode
                // 1's cost of 50.
                float damage = instance.isMastered(livingEntity) ? 20.0F : 10.0F;
                BreathEntity.spawnBreathEntity(TensuraEntityTypes.BLACK_FLAME_BREATH.get(), livingEntity, instance, damage, this.magiculeCost(livingEntity, instance));
                level.m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11892_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 2 -> {
                // Returning early skips the mastery point, the projectile and the sound together.
                if (SkillHelper.outOfMagicule(livingEntity, instance)) return;

                // Each press in mode 2 earns a mastery point. The ball carries mode 2's MP cost of
                // 100.
                this.addMasteryPoint(instance, livingEntity);
                BlackFlameBallProjectile ball = new BlackFlameBallProjectile(level, livingEntity);
                // The ball's damage, speed and blast radius are fixed values here and do not
                // change with mastery.
                ball.setDamage(50.0F);
                ball.setSpeed(1.5F);
                ball.setExplosionRadius(1.0F);
                ball.setMpCost(this.magiculeCost(livingEntity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(livingEntity);
                level.m_7967_(ball);
                level.m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 3 -> {
                if (SkillHelper.outOfMagicule(livingEntity, instance)) return;

                // A one-tick cooldown is set first; a failed learning step below raises it to 10.
                instance.setCoolDown(1);
                // The same HellFlare value serves two thresholds: below 100 it counts learning,
                // and from there up to 200 it counts toward mastery.
                int learnPoint = tag.m_128451_("HellFlare");
                if (learnPoint < 100) {
                    // Adds the learn points that SkillUtils grants. Only players get the messages,
                    // the sound, the longer cooldown and the fail penalty, while other holders
                    // just accumulate points. For example, a value of 95 plus 10 reaches 105 and
                    // shows the gold learned message.
                    tag.m_128405_("HellFlare", learnPoint + SkillUtils.getEarningLearnPoint(instance, livingEntity, true));
                    if (livingEntity instanceof Player) {
                        Player player = (Player) livingEntity;
                        if (tag.m_128451_("HellFlare") >= 100) {
                            player.m_5661_(Component.m_237110_("tensura.skill.acquire_learning", new Object[]{this.getModeName(3)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                        } else {
                            instance.setCoolDown(10);
                            SkillUtils.learningFailPenalty(livingEntity);
                            player.m_5661_(Component.m_237110_("tensura.skill.learn_points_added", new Object[]{this.getModeName(3)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN)), true);
                        }

                        player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }

                    instance.markDirty();
                }
                // The value is read again after the learning step, so a press that just added
                // learn points also adds bonus mastery points while the value stays under 200; for
                // example 105 plus 1 becomes 106.
                int masteryPoint = tag.m_128451_("HellFlare");
                if (masteryPoint < 200) {
                    tag.m_128405_("HellFlare", masteryPoint + SkillUtils.getBonusMasteryPoint(instance, livingEntity, 1));
                    // The mastery message names mode 4, the limited variant, once the value
                    // reaches 200.
                    if (tag.m_128451_("HellFlare") >= 200 && livingEntity instanceof Player player) {
                        player.m_5661_(Component.m_237110_("tensura.skill.mastery", new Object[]{this.getModeName(4)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                    }

                    instance.markDirty();
                }

                HellFlareProjectile projectile = new HellFlareProjectile(level, livingEntity);
                // Mode 3 hits a wide area at 750 damage, with a radius of 15 lasting 60 ticks.
                projectile.setDamage(750.0F);
                projectile.setSpeed(1.5F);
                projectile.setAreaLife(60);
                projectile.setAreaRadius(15.0F);
                projectile.setSkill(instance);
                projectile.setMpCost(this.magiculeCost(livingEntity, instance));
                projectile.setPosAndShoot(livingEntity);
                level.m_7967_(projectile);
                level.m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 4 -> {
                if (SkillHelper.outOfMagicule(livingEntity, instance)) return;

                // Mode 4 has a two-tick cooldown and trades area for power, dealing 2500 damage in
                // a radius of 2.5, with no HellFlare bookkeeping.
                instance.setCoolDown(2);
                HellFlareProjectile projectile = new HellFlareProjectile(level, livingEntity);
                projectile.setDamage(2500.0F);
                projectile.setSpeed(1.5F);
                projectile.setAreaLife(60);
                projectile.setAreaRadius(2.5F);
                projectile.setSkill(instance);
                projectile.setMpCost(this.magiculeCost(livingEntity, instance));
                projectile.setPosAndShoot(livingEntity);
                level.m_7967_(projectile);
                level.m_6263_((Player)null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

    }


    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // While toggled, spiritual, fire or heat damage is multiplied by 5. For example, 20
        // becomes 100.
        if (instance.isToggled() && (
                DamageSourceHelper.isSpiritual(event.getSource()) ||
                        DamageSourceHelper.isFireDamage(event.getSource()) ||
                        DamageSourceHelper.isHeat(event.getSource())
        )) {
            event.setAmount(event.getAmount() * 5F);
        }
    }

}
