/*
 * Defines an ultimate skill whose toggled state drives passive effects and whose held use in mode
 * 1 drives an area attack. While toggled, it can cancel one qualifying hit per victim every 60
 * ticks, turns mapped harmful effects into beneficial ones once a second through onTick, returns a
 * list of effects for immunity, and multiplies elemental outgoing damage. Holding the skill drains
 * magicule, grants mastery, pulls nearby entities in, and calls activateDemonLordHaki every held
 * tick. The block timestamps kept in lastPhysicalBlockMap are the only state the object holds; the
 * haki strength is read from the instance tag's "scale" value.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

public class TheSupremeSkill extends Skill {

    public TheSupremeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon(){
        return new ResourceLocation("trnightmare", "textures/skill/mother.png");
    }

    @Override
    public double getObtainingEpCost(){
        return 1666666666;
    }

    @Override
    public int modes(){return 1;}

    /**
     * Only one mode exists, so from mode 1 both directions return 1; the step of plus or minus one
     * is reached only when the stored mode is some other value.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse){
        if(reverse) return instance.getMode() == 1 ? 1 : instance.getMode() - 1;
        return instance.getMode() == 1 ? 1 : instance.getMode() + 1;
    }

    @Override
    public Component getModeName(int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 1 -> modesName = Component.m_237115_("trnightmare.skill.mode.supreme.divine");
            default -> modesName = Component.m_237119_();
        }
        return modesName;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living){
        Race playerRace = TensuraPlayerCapability.getRace(living);
        if (playerRace != null && (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOWER_CLASS_GODDESS))
                || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MEDIUM_CLASS_GODDESS))
                || playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SUPREME_BEING)))) {
            return true;
        }
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
    }

    /**
     * Holds, per victim UUID, the game time of that victim's last blocked hit; one map belongs to
     * each TheSupremeSkill object and entries are written but not removed here.
     */
    private final Map<UUID, Long> lastPhysicalBlockMap = new HashMap<>();

    /**
     * True only when the instance is toggled, the source's m_19387_ check is false and
     * DamageSourceHelper does not class the source as spiritual.
     */
    public static boolean isPhysicalDamage(ManasSkillInstance instance, LivingAttackEvent event) {
        DamageSource damageSource = event.getSource();
        return instance.isToggled() && !damageSource.m_19387_() && !DamageSourceHelper.isSpiritual(damageSource);
    }

    /**
     * The guards run in order and any failure leaves the event untouched: the attacker must be a
     * LivingEntity, the skill toggled and in a slot, and the hit must pass isPhysicalDamage.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();

        if (!(source.m_7639_() instanceof LivingEntity)) return;
        if (!instance.isToggled()) return;
        if (!isInSlot(victim)) return;
        if (!isPhysicalDamage(instance, event)) return;

        UUID victimId = victim.m_20148_();
        long currentTime = victim.f_19853_.m_46467_();
        // A victim with no entry defaults to time 0, so its first qualifying hit is blocked
        // whenever the game time is at least 60.
        long lastTime = lastPhysicalBlockMap.getOrDefault(victimId, 0L);

        // Example: a block recorded at game time 1000 lets a hit at 1040 through (1040 - 1000 =
        // 40) and blocks one at 1060 (difference 60).
        if (currentTime - lastTime < 60) return; // 60 tick = 3 sec

        float damage = event.getAmount();

        // The event is cancelled before the timestamp is stored, and the same amount is passed to
        // m_5634_; the sound and particles below mark the block.
        event.setCanceled(true);
        victim.m_5634_(damage);
        lastPhysicalBlockMap.put(victimId, currentTime);

        victim.f_19853_.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Particles are sent only through a ServerLevel; on any other level only the sound call
        // above runs.
        if (victim.f_19853_ instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123748_, victim.m_20185_(), victim.m_20186_() + 1.0,
                    victim.m_20189_(), 10, 0.3, 0.3, 0.3, 0.05);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Every check stays inside the m_9236_().f_46443_ and m_6084_ guard; with f_19797_ at 40
        // the conversion runs, at 41 it returns, so it runs once per 20 ticks and its boolean
        // result is ignored.
        if (!entity.m_9236_().f_46443_ && entity.m_6084_()) {
            if (entity.f_19797_ % 20 != 0) return;
            reverseDebuff(entity);
        }
    }

    private boolean reverseDebuff(LivingEntity entity) {
        boolean success = false;

        // Iterates over List.copyOf so that removing effects inside the loop does not change the
        // collection being walked.
        for (MobEffectInstance effectInstance : List.copyOf(entity.m_21220_())) {
            // A MobEffectEvent that the bus reports as cancelled makes this effect be skipped,
            // left as it is.
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent(entity, effectInstance))) continue;
            if (effectInstance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                List<MobEffect> replacements = debuffToBuff(effectInstance.m_19544_());

                // Harmful effects with no mapping give an empty list and stay on the entity;
                // mapped ones are swapped for each replacement with the same duration, amplifier
                // and three remaining settings copied from the original.
                if (!replacements.isEmpty()) {
                    for (MobEffect reversed : replacements) {
                        entity.m_7292_(new MobEffectInstance(
                                reversed,
                                effectInstance.m_19557_(),
                                effectInstance.m_19564_(),
                                effectInstance.m_19571_(),
                                effectInstance.m_19572_(),
                                effectInstance.m_19575_()
                        ));
                    }
                    // Removal happens after the replacements are added, and only when at least one
                    // replacement existed.
                    entity.m_21195_(effectInstance.m_19544_()); // Remove debuff
                    success = true;
                }
            }
        }
        return success;
    }


    /**
     * Checks run top to bottom and the first match wins; BURDEN is the one entry giving three
     * effects, and an empty list signals that no mapping exists.
     */
    private List<MobEffect> debuffToBuff(MobEffect mobEffect) {
        if (mobEffect.equals(MobEffects.f_19597_))
            return List.of(MobEffects.f_19596_);
        if (mobEffect.equals(TensuraMobEffects.PARALYSIS.get()))
            return List.of(MobEffects.f_19596_);
        if (mobEffect.equals(MobEffects.f_19613_))
            return List.of(MobEffects.f_19600_);
        if (mobEffect.equals(MobEffects.f_19612_))
            return List.of(MobEffects.f_19618_);
        if (mobEffect.equals(TensuraMobEffects.CORROSION.get()))
            return List.of(MobEffects.f_19600_);
        if (mobEffect.equals(TensuraMobEffects.FATAL_POISON.get()))
            return List.of(MobEffects.f_19600_);
        if (mobEffect.equals(TensuraMobEffects.BURDEN.get()))
            return List.of(MobEffects.f_19603_, MobEffects.f_19596_, MobEffects.f_19598_);
        if (mobEffect.equals(TensuraMobEffects.FRAGILITY.get()))
            return List.of(MobEffects.f_19606_);
        if (mobEffect.equals(MobEffects.f_19610_))
            return List.of(MobEffects.f_19611_);
        if (mobEffect.equals(MobEffects.f_19604_))
            return List.of(MobEffects.f_19606_);
        if (mobEffect.equals(MobEffects.f_19590_))
            return List.of(MobEffects.f_19621_);
        if (mobEffect.equals(MobEffects.f_19620_))
            return List.of(MobEffects.f_19591_);
        return List.of();
    }

    /**
     * Every held tick, including ticks that fail the 20-tick checks, reaches
     * activateDemonLordHaki; only a mode other than 1 or running out of magicule returns false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() != 1)
            return false;

        // Magicule Drain
        if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance))
            return false;

        // Mastery Gain
        if (heldTicks % 100 == 0 && heldTicks > 0)
            addMasteryPoint(instance, entity);

        if (heldTicks % 20 == 0) {
            double pullRadius = 8.0;
            Vec3 userPos = entity.m_20182_();

            // The search box is the user's bounding box inflated by pullRadius on each side, so it
            // is a box, not a sphere, and the user is excluded.
            List<LivingEntity> targets = entity.f_19853_.m_6443_(
                    LivingEntity.class,
                    entity.m_20191_().m_82400_(pullRadius),
                    e -> e != entity && e.m_6084_()
            );

            for (LivingEntity target : targets) {
                // The direction from target to user is normalised, so every target gets the same
                // 0.5 speed whatever its distance, and m_20256_ sets that as its motion rather
                // than adding to it.
                Vec3 direction = userPos.m_82546_(target.m_20182_()).m_82541_();
                double pullStrength = 0.5;
                target.m_20256_(direction.m_82490_(pullStrength));
                target.f_19864_ = true;

                // This flat 10 spiritual damage lands every 20 ticks, apart from the EP-scaled
                // damage in activateDemonLordHaki.
                DamageSourceHelper.directSpiritualHurt(target, entity, 10.0f, 0.0f);
            }
        }

        activateDemonLordHaki(instance, entity, heldTicks);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Sets the cooldown, 3 if mastered and 5 if not, only in mode 1 and only when
        // hasAttributeApplied finds the given attribute modifier; otherwise release leaves the
        // cooldown alone.
        if (instance.getMode() != 1 || !hasAttributeApplied(entity, Attributes.f_22279_, "2e430fc9-a0b6-46e2-8cd2-9c87262344ea")) return;
        instance.setCoolDown(instance.isMastered(entity) ? 3 : 5);
    }

    /**
     * The sound plays on every call while the FX packet goes out only on even ticks, to clients
     * tracking the entity and to the entity itself.
     */
    public static void activateDemonLordHaki(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 
                SoundEvents.f_215771_, SoundSource.PLAYERS, 1, 1);
        if (heldTicks % 2 == 0) 
            TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), 
                    new RequestFxSpawningPacket(new ResourceLocation("tensura:sacred_haki"), entity.m_19879_(), 0.0D, 1.0D, 0.0D, true));
        // Targets lie within a box 15 blocks out from the user's bounding box and exclude the
        // user, entities failing m_6084_, and those for which m_7307_ reports true.
        List<LivingEntity> list = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(15.0D), living -> !living.m_7306_(entity) && living.m_6084_() && !living.m_7307_(entity));
        if (!list.isEmpty()) {
            // A missing tag or a scale of 0 gives multiplier 1; any other scale is capped at 1.
            // Example: EP 1000 with scale 0.5 gives ownerEP 500.
            double scale = instance.getTag() == null ? 0.0D : instance.getTag().m_128459_("scale");
            double multiplier = scale == 0.0D ? 1 : Math.min(scale, 1);
            double ownerEP = TensuraEPCapability.getEP(entity) * multiplier;
            
            for (LivingEntity target : list) {
                // Players whose m_150110_().f_35934_ flag is set are skipped before any damage or
                // fear.
                if (target instanceof Player player && player.m_150110_().f_35934_) continue; 
                
                // The factor is the float value of 0.1 widened to double; with ownerEP 500 the hit
                // is about 1 + 50 = 51 spiritual damage.
                double spiritualDamage = 1.0 + ownerEP * 0.10000000149011612;
                DamageSourceHelper.directSpiritualHurt(target, entity, (float) spiritualDamage, 0.0f);
                double targetEP = TensuraEPCapability.getEP(target);
                double difference = ownerEP / targetEP;
                // Damage always applies, but fear, push and pull apply only when the owner's
                // scaled EP is more than twice the target's.
                if (difference <= 2.0D) continue;
                
                // Example: a ratio of 6 gives (int)(3 - 1) = 2, while a ratio of 3 gives (int)0.5
                // = 0, so level 0 fear still applies for 200 ticks; the config maxFear value caps
                // the level.
                int fearLevel = (int) (difference * 0.5D - 1.0D);
                fearLevel = Math.min(fearLevel, (int) TensuraConfig.INSTANCE.mobEffectConfig.maxFear.get());
                SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.FEAR.get(), 200, fearLevel);
                HakiSkill.hakiPush(target, entity, fearLevel); 
                
                // Unlike the pull in onHeld, this adds a 1.2-length vector toward the user to the
                // target's current motion, so targets inside 8 blocks receive both pulls on
                // 20-tick boundaries.
                Vec3 pull = entity.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(1.2);
                target.m_20256_(target.m_20184_().m_82549_(pull));
                target.f_19864_ = true;
            }
        }
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // Scrolling in mode 1 is handed to HakiSkill.changeEPUsed; other modes ignore it.
        if (instance.getMode() == 1)
            HakiSkill.changeEPUsed(instance, entity, delta);
    }

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        if(!instance.isToggled()) return list;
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

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        // Multiplies outgoing damage of any listed element by 14, for example 5 becomes 70. It
        // applies only while this holder's instance is toggled.
        if(instance.isToggled())
            if(DamageSourceHelper.isEarthDamage(e.getSource())
            || DamageSourceHelper.isWindDamage(e.getSource())
            || DamageSourceHelper.isFireDamage(e.getSource())
            || DamageSourceHelper.isSpatialDamage(e.getSource())
            || DamageSourceHelper.isWaterDamage(e.getSource())
            || DamageSourceHelper.isDarkDamage(e.getSource())
            || DamageSourceHelper.isLightDamage(e.getSource())
            || DamageSourceHelper.isLightningDamage(e.getSource())
            || DamageSourceHelper.isSoundDamage(e.getSource())
            || DamageSourceHelper.isCorrosion(e.getSource())
            || DamageSourceHelper.isCold(e.getSource())
            || DamageSourceHelper.isHeat(e.getSource())
            || DamageSourceHelper.isHoly(e.getSource()))
                e.setAmount(e.getAmount() * 14);
    }
}
