/*
 * A toggleable unique skill with two parts. While toggled on, it grants buffs scaled by mastery
 * and multiplies certain damage the owner deals. Its four pressable modes fire projectiles or
 * place a flame barrier. Toggling is limited to a fixed set of races and needs daytime or the
 * Rhitta axe in either hand. One mode first has to be learned through a counter kept in the
 * instance's tag.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareTools;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import com.github.manasmods.tensura.entity.magic.projectile.FireBallProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.SolarGrenadeProjectile;
import com.github.manasmods.tensura.entity.magic.skill.FlameOrbProjectile;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class SunshineSkill extends Skill {
    public SunshineSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * This is a plain field on the Skill object rather than on the ManasSkillInstance. It is set
     * to true by a successful onToggleOn and cleared by every onToggleOff.
     */
    private boolean isSunshineBoosted = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare","textures/skill/sunshine.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 100000D;
    }

    /**
     * This is the learning cost, separate from the 100000 obtaining cost above.
     */
    public double learningCost() {
        return 5000D;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // Buffs are applied only when both level checks pass; otherwise the method does nothing.
        // As a worked example, mastery 300 gives strengthAmp 2+12=14, resistanceAmp min(3, 2+1)=3
        // and regenAmp 300/200=1. The strength cap of 30 is already reached at mastery 700.
        if (!level.f_46443_ && level.m_46461_()) {
            isSunshineBoosted = true;
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11874_, SoundSource.PLAYERS, 1.5F, 0.75F);
            int mastery = instance.getMastery();
            // Scaling formulas:
            // strengthAmp ranges from 2 (lv 0) to 30 (lv 1000)
            int strengthAmp = Math.min(30, 2 + (mastery / 25));
            // resistanceAmp ranges from 2 (lv 0) to 3 (lv 1000)
            int resistanceAmp = Math.min(3, 2 + (mastery / 250));
            // regenAmp ranges from 0 (lv 0-199) to 5 (lv 1000)
            int regenAmp = Math.min(5, mastery / 200);

            // All four effects last 1200 ticks. onToggleOff removes each of them, plus the two
            // Rhitta extras.
            entity.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.STRENGTHEN.get(),
                    1200, strengthAmp));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, resistanceAmp));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 1200, 0));
            entity.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.INSTANT_REGENERATION.get(),
                    1200, regenAmp));

            ItemStack mainHand = entity.m_21205_();
            ItemStack offHand = entity.m_21206_();
            // The same either-hand Rhitta test appears in canBeToggled and onDamageEntity, so a
            // change to which item counts must be made in all three places.
            boolean hasRhitta = (mainHand.m_41720_() == NightmareTools.DIVINE_AXE_RHITTA.get() || offHand.m_41720_() == NightmareTools.DIVINE_AXE_RHITTA.get());
            if (hasRhitta) {
                // Extra effects while holding Rhitta
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1200, 0));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 1));
            }

            return;
        }

    }

    /**
     * This removes every effect type onToggleOn can add, including the two Rhitta extras even if
     * they were never granted. It therefore also strips those effects when they came from another
     * source.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isSunshineBoosted = false;
        Level level = entity.m_9236_();
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS, 1.0F, 1.2F);
        entity.m_21195_((MobEffect) TensuraMobEffects.STRENGTHEN.get());
        entity.m_21195_(MobEffects.f_19606_);
        entity.m_21195_(MobEffects.f_19619_);
        entity.m_21195_((MobEffect) TensuraMobEffects.INSTANT_REGENERATION.get());
        entity.m_21195_(MobEffects.f_19607_);
        entity.m_21195_(MobEffects.f_19596_);

    }

    /**
     * The race must be non-null and match one of ten registry entries: six from this mod and four
     * human tiers. If it matches, the skill may be toggled in daytime or while Rhitta is held in
     * either hand. Any other race, or a null race, returns false.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        Race playerRace = TensuraPlayerCapability.getRace(living);
        if (playerRace != null) {

            if (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOWER_CLASS_GODDESS)) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MEDIUM_CLASS_GODDESS)) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGHER_CLASS_GODDESS)) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_SOLDIER)) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LANCE_CORPORAL)) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ARCHANGEL))
            || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.HUMAN.getId())) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.ENLIGHTENED_HUMAN.getId())) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.HUMAN_SAINT.getId())) || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_HUMAN.getId()))) {
                // The raw day time is reduced to one 24000-tick day. For example, 30000 becomes
                // 6000, which counts as day, and 37000 becomes 13000, which does not. The lower
                // bound also rejects a negative remainder.
                long timeOfDay = living.f_19853_.m_46468_() % 24000L;
                boolean isDaytime = timeOfDay >= 0L && timeOfDay < 12000L;
                ItemStack mainHand = living.m_21205_();
                ItemStack offHand = living.m_21206_();
                boolean hasRhitta = (mainHand.m_41720_() == NightmareTools.DIVINE_AXE_RHITTA.get() || offHand.m_41720_() == NightmareTools.DIVINE_AXE_RHITTA.get());
                return isDaytime || hasRhitta;
            } else return false;
        } else return false;
    }

    /**
     * This count must agree with the range nextMode cycles through and the cases in getModeName
     * and onPressed.
     */
    public int modes() {
        return 4;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        // Modes wrap within 1 to 4. Forward from 4 goes to 1, and reverse from 1 goes to 4. An
        // out-of-range value such as 0 goes to 1 forward and to 4 in reverse.
        return reverse ? current <= 1 ? 4 : current - 1 : current >= 4 ? 1 : current + 1;
    }

    /**
     * Any mode outside 1 to 4 yields an empty component instead of failing.
     */
    public Component getModeName(int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 1 -> modeName = Component.m_237115_("trnightmare.skill.mode.sunshine.roar");
            case 2 -> modeName = Component.m_237115_("trnightmare.skill.mode.sunshine.sun");
            case 3 -> modeName = Component.m_237115_("trnightmare.skill.mode.sunshine.stroke");
            case 4 -> modeName = Component.m_237115_("trnightmare.skill.mode.sunshine.spiral");
            default -> modeName = Component.m_237119_();
        }
        return modeName;
    }

    /**
     * Each mode first checks magicule and returns without any effect or cooldown if the check
     * fails. The projectile or barrier receives the instance and the magicule cost, and the sound
     * is played at the user's position.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        CompoundTag tag = instance.getOrCreateTag();
        switch (instance.getMode()) {
            case 1: { //Solar Grenade
                if (SkillHelper.outOfMagicule(entity, instance))
                    return;
                // Mastery is granted before the projectile is built, so every cast that passes the
                // magicule check earns a point.
                this.addMasteryPoint(instance, entity);
                SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
                ball.setDamage(150F);
                ball.setSpeed(1.5F);
                ball.setExplosionRadius(5.0F);
                ball.setMpCost(this.magiculeCost(entity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(entity);
                level.m_7967_(ball);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
                // This mode has a cooldown of 5, against 8 for the flame orb and a final 10 for a
                // Hell Flare cast.
                instance.setCoolDown(5);
                break;
            }
            case 2: {
                if (SkillHelper.outOfMagicule(entity, instance))
                    return;
                this.addMasteryPoint(instance, entity);
                FlameOrbProjectile ball = new FlameOrbProjectile(level, entity);
                ball.setDamage(200F);
                ball.setSpeed(1.5F);
                ball.setExplosionRadius(5.0F);
                ball.setMpCost(this.magiculeCost(entity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(entity);
                level.m_7967_(ball);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
                instance.setCoolDown(8);
                break;
            }
            case 3: { // Hell Flare: must be learned (100 points) before it can be cast
                if (SkillHelper.outOfMagicule(entity, instance))
                    return;
                // The single "HellFlare" int is used for two things. From 0 to 99 it counts
                // learning points, and from 100 to 200 it counts mastery, so both phases share one
                // value.
                int learnPoint = tag.m_128451_("HellFlare");

                // A learning press never fires anything. For example, with 95 stored and 7 earned,
                // the tag becomes 102, the gold acquired message is sent, and no cooldown or
                // penalty is applied. With 90 stored and 5 earned, it becomes 95, which brings
                // cooldown 10, the fail penalty and a green action-bar message.
                if (learnPoint < 100) {
                    tag.m_128405_("HellFlare", learnPoint + SkillUtils.getEarningLearnPoint(instance, entity, true));
                    // The instance is marked dirty after the tag write so the new counter value is
                    // saved.
                    instance.markDirty();
                    if (entity instanceof Player player) {
                        if (tag.m_128451_("HellFlare") >= 100)
                            player.m_5661_(Component.m_237110_("tensura.skill.acquire_learning", new Object[]{this.getModeName(3)}).m_130940_(ChatFormatting.GOLD), false);
                        else {
                            instance.setCoolDown(10);
                            SkillUtils.learningFailPenalty(entity);
                            player.m_5661_(Component.m_237110_("tensura.skill.learn_points_added", new Object[]{this.getModeName(3)}).m_130940_(ChatFormatting.GREEN), true);
                        }
                        // The sound plays on both learning outcomes, but only for Player entities.
                        player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                } else {
                    instance.setCoolDown(1);
                    // This reads the same key as learnPoint, which at this point is already at
                    // least 100.
                    int masteryPoint = tag.m_128451_("HellFlare");
                    // Mastery keeps growing only while the counter is below 200. The gold mastery
                    // message appears only on the press that takes it to 200 or more.
                    if (masteryPoint < 200) {
                        tag.m_128405_("HellFlare", masteryPoint + SkillUtils.getBonusMasteryPoint(instance, entity, 1));
                        instance.markDirty();
                        if (tag.m_128451_("HellFlare") >= 200 && entity instanceof Player player)
                            player.m_5661_(Component.m_237110_("tensura.skill.mastery", new Object[]{this.getModeName(3)}).m_130940_(ChatFormatting.GOLD), false);
                    }
                    FireBallProjectile projectile = new FireBallProjectile(level, entity);
                    projectile.setDamage(250F);
                    projectile.setSpeed(3.5F);
                    projectile.setSkill(instance);
                    projectile.setMpCost(this.magiculeCost(entity, instance));
                    projectile.setPosAndShoot(entity);
                    level.m_7967_(projectile);
                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    instance.setCoolDown(10);
                }
                break;
            }
            case 4: {
                if (SkillHelper.outOfMagicule(entity, instance))
                    return;
                // A cooldown of 2 is set before the barrier is built and is then set to 30 after
                // it spawns.
                instance.setCoolDown(2);
                FlareCircleEntity barrier = new FlareCircleEntity(level, entity);
                barrier.setDamage(500F);
                barrier.setRadius(3.5F);
                barrier.setHeight(10F);
                barrier.setSkill(instance);
                barrier.setMpCost(this.magiculeCost(entity, instance));
                barrier.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                // The barrier entity is added only when the level's flag is false, but the sound
                // below plays either way.
                if (!level.f_46443_)
                    level.m_7967_(barrier);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
                instance.setCoolDown(30);
                break;
            }
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent event) {
        // Damage is boosted only while the skill is toggled, and only for physical, light, fire or
        // heat sources.
        if (instance.isToggled()) {
            if (DamageSourceHelper.isPhysicalAttack(event.getSource())
                    || DamageSourceHelper.isLightDamage(event.getSource())
                    || DamageSourceHelper.isFireDamage(event.getSource())
                    || DamageSourceHelper.isHeat(event.getSource())) {
                float multiplier = 2f; //base multiplier
                // Rhitta is checked on the damage source's entity, not on the living argument. A
                // source without a living entity keeps the base multiplier of 2.
                if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
                    ItemStack mainHand = attacker.m_21205_();
                    ItemStack offHand = attacker.m_21206_();
                    boolean hasRhitta = (mainHand.m_41720_() == NightmareTools.DIVINE_AXE_RHITTA.get() || offHand.m_41720_() == NightmareTools.DIVINE_AXE_RHITTA.get());
                    if (hasRhitta) {
                        multiplier = 5f; //x5 when the attacker holds Rhitta
                    }
                }
                // For example, a 10-point hit becomes 20, or 50 when the source entity holds
                // Rhitta.
                event.setAmount(event.getAmount() * multiplier);
            }
        }
    }

}
