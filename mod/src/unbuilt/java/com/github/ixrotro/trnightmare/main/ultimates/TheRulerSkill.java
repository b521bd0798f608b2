/*
 * Defines an ultimate skill with two sets of effects. While toggled it blocks some hits, grants a
 * list of effect immunities and multiplies elemental damage the holder deals. In its single mode,
 * holding it drags nearby creatures in and runs a fear aura. The framework drives it through
 * callbacks: onTick converts harmful effects through reverseDebuff and debuffToBuff, and
 * onBeingDamaged uses the lastBlockedTimes map as a per-victim 60-tick block cooldown. onHeld does
 * its magicule and pull steps, then calls the static activateDemonLordHaki on each tick it
 * continues. onRelease sets the cooldown, and onScroll hands the scroll delta to HakiSkill.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class TheRulerSkill extends Skill {
    public TheRulerSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/ruler.png");
    }

    public double getObtainingEpCost() {
        return 1.666666666E9;
    }

    public int modes() {
        return 1;
    }

    /**
     * With only mode 1 in use, both directions return 1. Any other mode value moves one step down
     * or up, e.g. reverse from 3 gives 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 1 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 1 ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Mode 1 uses a translation key; every other number falls to the component from m_237119_.
     */
    public Component getModeName(int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 1 -> modesName = Component.m_237115_("trnightmare.skill.mode.ruler.death");
            default -> modesName = Component.m_237119_();
        }

        return modesName;
    }

    /**
     * Toggling is never refused here: the method returns true whatever race
     * TensuraPlayerCapability reports, null included.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        Race playerRace = TensuraPlayerCapability.getRace(living);
        if (playerRace != null) {
            if (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOWER_CLASS_DEMON))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MID_CLASS_DEMON))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_CLASS_DEMON))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ROYAL_DEMON))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KNIGHT))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.KNIGHT_BLACK))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TEN_COMMANDMENT))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HELL_RIZER))
                    || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING))
            ) {
                living.m_9236_();
            }
        }
        return true;
    }

    /**
     * On and off both delegate to ThoughtAccelerationSkill with HeavenlyKingSkill.ACCELERATION and
     * differ only in the final flag, so the two calls must stay paired.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
    }

    /**
     * Static helper that is true only when this instance is toggled and the event's source has the
     * m_19387_ flag; onBeingDamaged reads the same flag on its own.
     */
    public static boolean isMagicDamage(ManasSkillInstance instance, LivingAttackEvent event) {
        DamageSource damageSource = event.getSource();
        return instance.isToggled() && damageSource.m_19387_();
    }

    //Game time of the last blocked magic or spiritual hit, per victim
    private final Map<LivingEntity, Long> lastBlockedTimes = new WeakHashMap<>();

    /**
     * Cancels a hit only when a living entity caused it, the skill is toggled and in a slot, and
     * at least 60 units of the attacker's level time have passed since this victim's last block.
     * Example: a block recorded at 1000 lets a hit at 1050 through (50 < 60) and blocks one at
     * 1060. With no entry the default 0 is used, so a first hit is blocked once the time is 60 or
     * more.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource damageSource = event.getSource();
        if (!(damageSource.m_7639_() instanceof LivingEntity attacker)) return;

        if (!instance.isToggled()) return;
        if(!isInSlot(event.getEntity())) return;

        long currentTime = attacker.m_9236_().m_46467_();
        if (currentTime - lastBlockedTimes.getOrDefault(victim, 0L) < 60) return;

        boolean isMagic = damageSource.m_19387_();
        boolean isSpiritual = DamageSourceHelper.isSpiritual(damageSource);

        // Hits that are neither magic nor spiritual pass untouched and do not restart the
        // cooldown.
        if (isMagic || isSpiritual) {
            if (isMagic) {
                // The amount is read before cancelling and handed to m_5634_ on the victim; a hit
                // that is only spiritual is just cancelled.
                float originalDamage = event.getAmount();
                event.setCanceled(true);
                victim.m_5634_(originalDamage);
            } else {
                event.setCanceled(true);
            }

            // The time is stored only after a block, so the 60-unit window counts from the last
            // blocked hit, not the last attempt.
            lastBlockedTimes.put(victim, currentTime);

            victim.m_9236_().m_6263_(null,
                    victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Particles go through ServerLevel only; on a client-side level just the sound call
            // runs.
            if (victim.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(
                        ParticleTypes.f_123748_,
                        victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(),
                        10, 0.3, 0.3, 0.3, 0.05);
            }

        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Skips client-side levels and dead entities, then acts only on values of f_19797_
        // divisible by 20. The boolean from reverseDebuff is ignored.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_()) return;
        if (entity.f_19797_ % 20 != 0) return;
        reverseDebuff(entity);
    }

    /**
     * Returns true if at least one harmful effect was replaced.
     */
    private boolean reverseDebuff(LivingEntity entity) {
        boolean success = false;

        // Iterates over a copy because m_21195_ removes effects from the live collection inside
        // this loop.
        for (MobEffectInstance effectInstance : List.copyOf(entity.m_21220_())) {
            // Each effect is first posted as a MobEffectEvent. It is considered only when post
            // returns false and its category is HARMFUL.
            if (!MinecraftForge.EVENT_BUS.post(new MobEffectEvent(entity, effectInstance))
                    && effectInstance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {

                List<MobEffect> replacements = this.debuffToBuff(effectInstance.m_19544_());
                // Harmful effects with no mapping stay on the entity unchanged and do not count as
                // success.
                if (!replacements.isEmpty()) {
                    for (MobEffect reversed : replacements) {
                        // Each replacement copies the five values read from the old instance, so a
                        // Burden effect yields three new effects with the same settings.
                        entity.m_7292_(new MobEffectInstance(
                                reversed,
                                effectInstance.m_19557_(),
                                effectInstance.m_19564_(),
                                effectInstance.m_19571_(),
                                effectInstance.m_19572_(),
                                effectInstance.m_19575_()
                        ));
                    }
                    // The original is removed only after every replacement has been added.
                    entity.m_21195_(effectInstance.m_19544_());
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Maps a harmful effect to the beneficial effects that replace it.
     */
    private List<MobEffect> debuffToBuff(MobEffect mobEffect) {
        // Checks run top to bottom with equals and stop at the first match. Anything unlisted
        // returns an empty List.of(), which reverseDebuff treats as leaving the effect alone.
        if (mobEffect.equals(MobEffects.f_19597_)) {       // Slowness -> Speed
            return List.of(MobEffects.f_19596_);
        } else if (mobEffect.equals(TensuraMobEffects.PARALYSIS.get())) { // Paralysis -> Speed
            return List.of(MobEffects.f_19596_);
        } else if (mobEffect.equals(MobEffects.f_19613_)) { // Weakness -> Strength
            return List.of(MobEffects.f_19600_);
        } else if (mobEffect.equals(MobEffects.f_19612_)) { // Hunger -> Saturation
            return List.of(MobEffects.f_19618_);
        } else if (mobEffect.equals(TensuraMobEffects.CORROSION.get())) { //Corrosion -> Strength
            return List.of(MobEffects.f_19600_);
        } else if (mobEffect.equals(TensuraMobEffects.FATAL_POISON.get())) { //Fatal Poison -> Strength
            return List.of(MobEffects.f_19600_);
        } else if (mobEffect.equals(TensuraMobEffects.BURDEN.get())) { // Burden -> Jump Boost, Speed, and Haste
            return List.of(MobEffects.f_19603_,
                    MobEffects.f_19596_,
                    MobEffects.f_19598_);
        } else if (mobEffect.equals(TensuraMobEffects.FRAGILITY.get())) { // fragility -> resistance
            return List.of(MobEffects.f_19606_);
        } else if (mobEffect.equals(MobEffects.f_19610_)) { // blindness -> night vision
            return List.of(MobEffects.f_19611_);
        } else if (mobEffect.equals(MobEffects.f_19604_)) { // nausea -> resistance
            return List.of(MobEffects.f_19606_);
        } else if (mobEffect.equals(MobEffects.f_19590_)) { // bad luck -> luck
            return List.of(MobEffects.f_19621_);
        } 

        // Levitation -> Slow Falling
        if (mobEffect.equals(MobEffects.f_19620_)) {
            return List.of(MobEffects.f_19591_);
        }

        return List.of();
    }

    /**
     * Works only in mode 1, and a false return ends holding. Magicule is checked on held ticks
     * divisible by 20, tick 0 included. Mastery is added at 100, 200 and so on, but not at 0. The
     * pull also runs every 20 ticks, and activateDemonLordHaki runs on every tick that gets past
     * the magicule check.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() != 1) {
            return false;
        }
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(entity, instance)) {
                return false;
            }
        }
        if (heldTicks % 100 == 0 && heldTicks > 0) {
            addMasteryPoint(instance, entity);
        }
        if (heldTicks % 20 == 0) {
            double pullRadius = 8.0;
            Vec3 userPos = entity.m_20182_();
            // Targets are every other alive living entity inside the user's box grown by 8 on each
            // side, so the reach is box-shaped rather than a sphere.
            List<LivingEntity> targets = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(pullRadius),
                            e -> e != entity && e.m_6084_());
            for (LivingEntity target : targets) {
                // The direction points from the target to the user and is normalised. Scaled to
                // 0.5, it then replaces the target's velocity outright, unlike the haki pull,
                // which adds to the current velocity.
                Vec3 direction = userPos.m_82546_(target.m_20182_()).m_82541_();
                double pullStrength = 0.5;
                target.m_20256_(direction.m_82490_(pullStrength));
                target.f_19864_ = true;
                // Each pulse also deals a fixed 10 spiritual damage to every target.
                DamageSourceHelper.directSpiritualHurt(target, entity, 10, 0);
            }
        }
        activateDemonLordHaki(instance, entity, heldTicks);
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The cooldown is set only in mode 1 and only when hasAttributeApplied finds the given
        // UUID on the attribute: 3 if mastered, otherwise 5.
        if (instance.getMode() != 1) {
            return;
        }
        if (!hasAttributeApplied(entity, Attributes.f_22279_, "2e430fc9-a0b6-46e2-8cd2-9c87262344ea")) {
            return;
        }
        instance.setCoolDown(instance.isMastered(entity) ? 3 : 5);
    }

    /**
     * Called once per continued held tick from onHeld. The sound plays on every call, while the fx
     * packet goes to trackers and the entity itself only on even heldTicks.
     */
    public static void activateDemonLordHaki(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        //Sound
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 1.0F, 1.0F);

        if (heldTicks % 2 == 0) {
            TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    new RequestFxSpawningPacket(new ResourceLocation("tensura:mortal_fear"), entity.m_19879_(), 0, 1.0, 0, true));
        }

        // Gathers alive living entities in the user's box grown by 15, skipping the user itself
        // and any entity for which m_7307_(entity) is true.
        List<LivingEntity> list = entity.m_9236_()
                .m_6443_(
                        LivingEntity.class,
                        entity.m_20191_().m_82400_(15.0),
                        (living) -> !living.m_7306_(entity) && living.m_6084_() && !living.m_7307_(entity)
                );

        if (!list.isEmpty()) {
            // No tag or a stored scale of 0 both give 1, and larger values are capped at 1.
            // Example: scale 0.5 with 1,000,000 EP gives ownerEP 500,000.
            double scale = instance.getTag() == null ? 0.0 : instance.getTag().m_128459_("scale");
            scale = scale == 0 ? 1 : Math.min(scale, 1);
            double ownerEP = TensuraEPCapability.getEP(entity) * scale;

            for (LivingEntity target : list) {
                if (target instanceof Player player) {
                    // Players whose m_150110_().f_35934_ flag is set are skipped entirely and take
                    // neither damage nor fear.
                    if (player.m_150110_().f_35934_) continue;
                }
                // 0.1F widened to double is slightly above 0.1, so ownerEP 500,000 gives about
                // 50,001 damage.
                double spiritualDamage = (double) 1.0F + ownerEP * (double) 0.1F;
                DamageSourceHelper.directSpiritualHurt(target, entity, (float) spiritualDamage, 0.0F);

                double targetEP = TensuraEPCapability.getEP(target);
                // A target with 0 EP makes the ratio infinite, which passes the check and casts to
                // Integer.MAX_VALUE before the config cap. 0 over 0 gives NaN, which fails the
                // check, so no fear is applied.
                double difference = ownerEP / targetEP;
                if (difference > 2) {
                    // Example: ratio 10 gives 10 * 0.5 - 1 = 4. Ratio 2.5 gives 0.25, truncated to
                    // 0, so fear at level 0 is still applied for 200 ticks.
                    int fearLevel = (int)(difference * 0.5 - 1);
                    fearLevel = Math.min(fearLevel, TensuraConfig.INSTANCE.mobEffectConfig.maxFear.get());
                    SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.FEAR.get(), 200, fearLevel);
                    HakiSkill.hakiPush(target, entity, fearLevel);

                    // After hakiPush, a pull of length 1.2 toward the user is added to the
                    // target's current velocity, so the two motions combine.
                    Vec3 pull = entity.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(1.2);
                    target.m_20256_(target.m_20184_().m_82549_(pull));
                    target.f_19864_ = true;
                }
            }
        }

    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // Scrolling only matters in mode 1, where the delta goes to HakiSkill.changeEPUsed.
        if (instance.getMode() != 1) {
            return;
        }
        HakiSkill.changeEPUsed(instance, entity, delta);
    }

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A new list is built on each call and returned empty while the skill is untoggled.
        // AbnormalConditionNullification's effects come first, followed by the extra ones.
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) return list;

        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.BLACK_BURN.get());
        list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.DISINTEGRATING.get());
        list.add(TensuraMobEffects.SOUL_DRAIN.get());
        list.add(TensuraMobEffects.FEAR.get());
        list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add(TensuraMobEffects.INFECTION.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(TensuraMobEffects.SILENCE.get());
        list.add(TensuraMobEffects.REST.get());
        list.add(TensuraMobEffects.SLEEP_MODE.get());
        list.add(TensuraMobEffects.DROWSINESS.get());
        list.add(TensuraMobEffects.CURSE.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(TensuraMobEffects.SEVERANCE_BLADE.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(MysticismMobEffects.TIMESTOP.get());
        list.add(MysticismMobEffects.TIMESTOP_CORE.get());
        list.add(MysticismMobEffects.MARKED_FOR_DEATH.get());

        return list;
    }

    /**
     * Multiplies the holder's outgoing hurt amount by 8 * 1.75 = 14 for any listed element type,
     * e.g. 5 becomes 70. Other damage is left unchanged.
     */
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        // The boost depends on instance.isToggled(), so each holder is boosted separately.
        if (!instance.isToggled()) return;
        if (DamageSourceHelper.isEarthDamage(e.getSource()) || DamageSourceHelper.isWindDamage(e.getSource())
                || DamageSourceHelper.isFireDamage(e.getSource()) || DamageSourceHelper.isSpatialDamage(e.getSource())
                || DamageSourceHelper.isWaterDamage(e.getSource()) || DamageSourceHelper.isDarkDamage(e.getSource())
                || DamageSourceHelper.isLightDamage(e.getSource()) || DamageSourceHelper.isLightningDamage(e.getSource())
                || DamageSourceHelper.isSoundDamage(e.getSource()) || DamageSourceHelper.isCorrosion(e.getSource())
                || DamageSourceHelper.isCold(e.getSource()) || DamageSourceHelper.isHeat(e.getSource())
                || DamageSourceHelper.isHoly(e.getSource())) {
            e.setAmount(e.getAmount() * 8 *  1.75F);
        }
    }

}
