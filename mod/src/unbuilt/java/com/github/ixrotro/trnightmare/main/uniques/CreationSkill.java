/*
 * Defines a toggleable unique skill with four modes. Toggling on starts thought acceleration,
 * grants an endless effect and a mastery point, and while toggled it multiplies earth, physical
 * and gravity damage the holder deals. A press runs mode 1 (a ground slam) or mode 2 (a heavier
 * slam with debuffs and a cooldown). Mode 3 places earth spikes at an aimed spot when the key is
 * released after the cast time, and holding in mode 4 keeps a storm of stone shots on nearby
 * enemies. isMastered raises damage, reach or duration on every attack path.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.entity.magic.projectile.StoneShotProjectile;
import com.github.manasmods.tensura.entity.magic.spike.EarthSpikeEntity;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

public class CreationSkill extends Skill {

    private boolean isCreationBoosted = false;

    public CreationSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/creation.png");
    }
    @Override
    public double getObtainingEpCost() {
        return 100000;
    }

    @Override
    public double learningCost() {
        return 600;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Both toggle hooks pass the same UUID, so the acceleration added here is the one removed
        // on toggle off.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
        isCreationBoosted = true;
        // An Integer.MAX_VALUE duration keeps this ambient, particle-free effect at amplifier 1
        // until onToggleOff removes it.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_,Integer.MAX_VALUE,1,true,false));
        addMasteryPoint(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance,entity,HeavenlyKingSkill.ACCELERATION,false);
        isCreationBoosted = false;
        entity.m_21195_(MobEffects.f_19606_);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Only earth, physical or gravity sources are boosted, and only while toggled; other
        // damage passes through unchanged.
        if (instance.isToggled() && (DamageSourceHelper.isEarthDamage(event.getSource()) || DamageSourceHelper.isPhysicalAttack(event.getSource()) || DamageSourceHelper.isGravityDamage(event.getSource()))){
            // A 10-point hit becomes 20, or 40 once mastered.
            float multiplier = (float) (instance.isMastered(entity) ? 4 : 2);
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    @Override
    public int modes() {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Modes stay within 1..4. Forward from 4 wraps to 1, and reverse from 1 wraps to 4.
        int current = instance.getMode();
        if (reverse) return current == 1 ? 4 : current - 1;
        return current == 4 ? 1 : current + 1;
    }

    @Override
    public Component getModeName(int mode) {
        // Maps the mode index to a translation key; any index outside 1..4 gets an empty
        // component.
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.creation.outrage!");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.creation.golem");
            case 3 -> component = Component.m_237115_("trnightmare.skill.mode.creation.spike");
            case 4 -> component = Component.m_237115_("trnightmare.skill.mode.creation.storm");
            default -> component = Component.m_237119_();
        }
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Only modes 1 and 2 have cases below, so a press in mode 3 or 4 does nothing past this
        // magicule check; those modes act through onRelease and onHeld.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        switch (instance.getMode()) {

            case 1 -> outrage(instance, entity);
            case 2 -> golem(instance, entity);

        }
    }

    public void outrage(ManasSkillInstance instance, LivingEntity entity) {
        // The caster must pass the same first check that the target filter applies, must not be in
        // a fluid, and must have aura to spend; otherwise nothing happens and no mastery is given.
        if (!entity.m_20096_() || entity.isInFluidType() || SkillHelper.outOfAura(entity, instance)){
            return;
        }

        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);
        Level level = entity.m_9236_();

        // The search box is the caster's bounds grown by 15 on each side, and the predicate leaves
        // out the caster and any target that fails the same first check.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(15),
                target -> target != entity && target.m_6084_() && target.m_20096_());

        // Mastery raises each target's damage from 100 to 150.
        float damage = instance.isMastered(entity) ? 150 : 100;

        for (LivingEntity target : targets) {
            // DamageSourceHelper attaches this skill to the source with no extra cost.
            target.m_6469_(DamageSourceHelper.addSkillAndCost(DamageSource.m_19370_(entity), 0, instance), damage);
            SkillHelper.knockBack(entity, target, 0.5F);
        }

        // Particle effects
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123813_);
        // Four ground-slam rings, passing 2, 3, 4 and 5 as the last argument.
        for (int i = 2; i <= 5; i++) {
            TensuraParticleHelper.spawnServerGroundSlamParticle(entity, 10, i);
        }

        // Sound
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11913_, SoundSource.NEUTRAL, 1.0F, 1.0F);


        // Blocks are launched only when the griefing game rule allows it. Each candidate has a
        // one-in-three chance and must carry the EARTH_DOMINATING tag. The two positions named in
        // the second filter are never launched.
        if (TensuraGameRules.canSkillGrief(level)) {
            SkillHelper.launchBlock(entity, entity.m_20182_(), 10, 1, 0.5F, 0.5F,
                    block -> entity.m_217043_().m_188503_(3) == 0 &&
                            block.m_204336_(TensuraTags.Blocks.EARTH_DOMINATING),
                    pos -> !pos.equals(entity.m_20097_()) && !pos.equals(entity.m_20097_().m_7495_()), instance);
        }


    }

    public void golem(ManasSkillInstance instance, LivingEntity entity) {
        // Golem checks magicule again after onPressed has already checked it, and unlike outrage
        // it has no fluid or aura guard.
        if (!entity.m_20096_() || SkillHelper.outOfMagicule(entity,instance)){
            return;
        }

        entity.m_21011_(InteractionHand.MAIN_HAND, true);

        Level level = entity.m_9236_();

        // The radius is 12, and targets do not need to pass the first check, so airborne targets
        // are also hit.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(12),
                target -> target != entity && target.m_6084_());

        // Mastery triples the damage, from 350 to 1050.
        float damage = instance.isMastered(entity) ? 1050 : 350;

        for (LivingEntity target : targets) {
            target.m_6469_(DamageSource.m_19370_(entity), damage );
            SkillHelper.knockBack(entity, target, 1F);
            // Each target gets three debuffs, each lasting 40 ticks at amplifier 1.
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 40, 1));
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.PARALYSIS.get(), 40, 1));
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 40, 1));

        }

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123813_);


        // Any block whose material passes this check can be launched, except the one at the
        // caster's block position.
        if (TensuraGameRules.canSkillGrief(level)) {
            SkillHelper.launchBlock(entity, entity.m_20182_(), 10, 2, 0.6F, 0.4F,
                    block -> block.m_60767_().m_76333_(),
                    pos -> !pos.equals(entity.m_20183_()),instance);
        }

        // Play sound
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12057_, SoundSource.PLAYERS, 1.2F, 0.9F);

        // Mastery and the 100-tick cooldown are applied only after the slam runs; the early return
        // above skips both.
        addMasteryPoint(instance, entity);
        instance.setCoolDown(100);


    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Only mode 3 acts on release.
        if (instance.getMode() != 3) return;
        super.onRelease(instance, entity, heldTicks);

        // Releasing before castingTime cancels the cast. For example, an unmastered release at 7
        // ticks is under the 10 needed and does nothing.
        if (heldTicks < castingTime(instance,entity) || SkillHelper.outOfMagicule(entity,instance)) return;

        Level level = entity.m_9236_();
        Entity target = SkillHelper.getTargetingEntity(entity, 20, false, true);
        Vec3 pos;

        // A grounded entity within 20 blocks along the view sets the spike spot. Otherwise the
        // view ray's hit point is used, and the cast stops unless the block below it passes the
        // material check.
        if (target != null && target.m_20096_()) {
            pos = target.m_20182_();
        } else {
            BlockHitResult hit = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 20);
            pos = hit.m_82450_();
            if (!level.m_8055_(new BlockPos(pos).m_7495_()).m_60767_().m_76333_()) return;
        }

        addMasteryPoint(instance, entity);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1, 1);


        // The main spike deals 30 and carries this skill's current magicule cost.
        spawnSpikes(pos, entity, instance, 30, magiculeCost(entity, instance));

        // When mastered, every living, non-allied entity within 2.5 of the spot's block box gets
        // its own extra spike. With three such entities there are four spikes in all, and an
        // entity standing on the spot is caught by two.
        if (instance.isMastered(entity)) {
            level.m_6443_(LivingEntity.class, new AABB(new BlockPos(pos)).m_82400_(2.5),
                    e -> !e.m_7306_(entity) && e.m_6084_() && !e.m_7307_(entity)).forEach(e -> {
                spawnSpikes(e.m_20182_(), entity, instance, 30, magiculeCost(entity, instance));
            });
        }


    }

    /**
     * Static, so a spike can be placed without a skill object. The spike extends over 5 ticks to
     * height 4 and carries the given damage, cost and skill instance.
     */
    public static void spawnSpikes(Vec3 pos, LivingEntity entity, ManasSkillInstance instance, float damage, double cost) {
        EarthSpikeEntity spike = new EarthSpikeEntity(entity.m_9236_(), entity);
        spike.m_146884_(pos);
        spike.setDamage(damage);
        spike.setExtendingTick(5);
        spike.setHeight(4);
        spike.setMpCost(cost);
        spike.setSkill(instance);
        entity.m_9236_().m_7967_(spike);
    }

    private void spawnStoneSpike(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {

        // Called once per enemy on every storm tick. Each shot deals 200 as a spirit attack and
        // moves at speed 3.
        StoneShotProjectile projectile = new StoneShotProjectile(owner.m_9236_(), owner);
        projectile.setSpeed(3.0f);
        projectile.setDamage(200);
        projectile.setMpCost(magiculeCost(owner,instance));
        projectile.setSkill(instance);
        projectile.setSpiritAttack(true);
        // The shot starts at the target's x and z, 4 blocks above the y from m_20188_.
        projectile.m_6034_(target.m_20185_(), target.m_20188_() + 4, target.m_20189_());
        owner.m_9236_().m_7967_(projectile);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Only mode 4 uses holding; returning false here ends the hold for the other modes.
        if (instance.getMode() != 4) return false;
        // On the first held tick, a true casting flag in persistent data refuses a new hold.
        if (heldTicks == 0 && alreadyCasting(entity)) {
            return false;
        }

        int castTime = castingTime(instance, entity);
        // While charging, returning true keeps the hold alive, and players get particles every
        // fifth tick.
        if (heldTicks < castTime) {
            if (entity instanceof Player player) {
                addCastingParticle(instance, player ,heldTicks);
            }

            return true;
        }

        else if (heldTicks == castTime + 1 && !SkillHelper.outOfMagicule(entity,instance)){
            addMasteryPoint(instance, entity);
        }

        // Every 20 ticks the hold pays 50 magicule, and running out ends it.
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(entity, 50.0)) {
                return false;
            }
        }

        // Enemies are living entities within the caster's bounds grown by 5, other than the caster
        // and its allies. Each one gets a new stone shot every tick.
        List<LivingEntity> enemies = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(5),
                e -> e.m_6084_() && !e.m_7306_(entity) && !e.m_7307_(entity));

        for (LivingEntity target : enemies) {
            // Players whose f_35934_ ability flag is set are skipped entirely.
            if (target instanceof Player player && player.m_150110_().f_35934_) continue;

            // Each tick there is a 30% chance to apply a 40-tick effect with no particles.
            if (target.m_217043_().m_188501_() <= 0.3f) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19620_,40,0,false,false));
            }
            spawnStoneSpike(instance, entity, target);
        }

        // Every other tick, an earth-storm effect request is sent to the caster and everyone
        // tracking it.
        if (heldTicks % 2 == 0) {
            TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), new RequestFxSpawningPacket(new ResourceLocation("tensura:earth_storm"), entity.m_19879_(), 0, 1, 0, true));
        }

        entity.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1, 1);

        // The hold lasts while the ticks past the cast time stay within 300, or 600 when mastered.
        // Unmastered, castTime is 10, so heldTicks 310 continues and 311 ends the storm.
        return heldTicks - castTime <= (instance.isMastered(entity) ? 600 : 300);
    }
    /**
     * Charge time in ticks, halved by mastery. Used both for onRelease's threshold and onHeld's
     * charging phase.
     */
    public int castingTime(ManasSkillInstance instance, LivingEntity entity){
        return instance.isMastered(entity) ? 5 : 10;
    }


    public boolean alreadyCasting(LivingEntity entity) {
        return entity.getPersistentData().m_128471_("trnightmare_casting_creation");
    }

    /**
     * Emits particles only on ticks divisible by 5, for example ticks 0, 5 and 10 of the charge.
     */
    public void addCastingParticle(ManasSkillInstance instance,Player player,int heldTicks){
        if (heldTicks % 5 == 0) {
            TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.f_123809_);
        }
    }
}
