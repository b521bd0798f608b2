/*
 * A toggleable unique skill that, while on, intercepts incoming attacks to cancel and counter
 * them, boosts some outgoing damage, and gives four pressed abilities chosen by mode.
 * onBeingDamaged runs a chain of early exits that either cancel the attack outright or let it
 * through, then for living attackers charges magicule, knocks them back and hits them back through
 * reflect. The static flag in reflect stops a counter-hit from starting another counter while one
 * is running. onPressed routes mode 1 to 4 to a dash, a pull, an area blast and a single-target
 * strike, and nextMode cycles through them in a loop. Toggling on and off both forward to
 * ThoughtAccelerationSkill, and toggling off also removes nearby barriers the entity owns.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import io.github.Memoires.trmysticism.entity.skill.LimitlessBarrierEntity;
import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.EntityDamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class AcceleratorSkill extends Skill {
    /**
     * Static, so one flag is shared by every instance and every entity; it is true only while
     * reflect is running a hit.
     */
    private static boolean reflecting = false;

    /**
     * Runs the hit only when no reflect is already in progress. A counter-hit can cause damage
     * handling on the attacker, and if that attacker also has this skill its own onBeingDamaged
     * would reflect again; the guard makes that nested call skip its hits. The finally block
     * clears the flag even if the hit throws, so later counters are not blocked forever.
     */
    private static void reflect(Runnable hit) {
        if (reflecting)
            return;
        reflecting = true;
        try {
            hit.run();
        } finally {
            reflecting = false;
        }
    }

    public AcceleratorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/accelerator.png");
    }

    public double learningCost() {
        return 1500.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public double getObtainingEpCost() {
        return 85000.0D;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity)
    {
        // Passes true to the shared acceleration helper with HeavenlyKingSkill.ACCELERATION;
        // onToggleOff passes false with the same value, so the two calls must stay paired.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity)
    {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
        Level level = entity.f_19853_;
        // Remove any barriers this entity still owns nearby
        if (level instanceof ServerLevel serverLevel) {
            // Only a server level is searched. The box is the entity's bounding box grown by 50
            // blocks in every direction, so owned barriers farther away stay. Barriers with a null
            // owner are dropped by the filter before equals is called.
            serverLevel.m_45976_(LimitlessBarrierEntity.class, entity.m_20191_().m_82400_(50.0D)).stream()
                    .filter(barrier -> barrier.getOwner() != null && barrier.getOwner().equals(entity))
                    .forEach(Entity::m_146870_);
        }
    }

    /**
     * Returns false and leaves the event alone when the skill is off, when either of two flags on
     * the source is set, or when m_7640_ is null. Returns true without cancelling when a
     * TensuraDamageSource has an ignore-barrier value of 1.0 or more. Otherwise it cancels the
     * attack and hits the m_7639_ entity, which is null-checked separately, for a multiple of the
     * amount: a 10-point attack comes back as 80 when mastered and 40 when not.
     */
    public static boolean hasFullCounter(ManasSkillInstance instance, LivingAttackEvent event, LivingEntity entity) {
        DamageSource damageSource = event.getSource();
        if (!instance.isToggled())
            return false;
        if (damageSource.m_19387_())
            return false;
        if (damageSource.m_19378_())
            return false;
        if (damageSource.m_7640_() == null)
            return false;
        if (damageSource instanceof TensuraDamageSource) {
            TensuraDamageSource source = (TensuraDamageSource) damageSource;
            if (source.getIgnoreBarrier() >= 1.0F)
                return true;
        }
        Entity sourceEntity = damageSource.m_7639_();
        if (sourceEntity != null) {
            // The source's f_19802_ is set to 0 right before the counter-hit is applied to it.
            sourceEntity.f_19802_ = 0;
            sourceEntity.m_6469_(DamageSourceHelper.turnTensura(damageSource, entity), event.getAmount() * (instance.isMastered(entity) ? 8.0F : 4.0F));
        }
        event.setCanceled(true);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) NightmareParticles.BLACK_LIGHTNING_SPARK.get());
        TensuraParticleHelper.spawnServerParticles(entity.f_19853_, (ParticleOptions)NightmareParticles.DARK_PURPLE_LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08D, 0.08D, 0.08D, 0.5D, true);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event, LivingEntity living) {
    // Does nothing if another handler already cancelled the attack or the skill is off.
    if (event.isCanceled() || !instance.isToggled())
        return;

    LivingEntity entity = event.getEntity();
    DamageSource source = event.getSource();
    Entity attacker = source.m_7639_();

    // Sources matching these flag checks are cancelled outright, with no counter, cost or mastery
    // gain.
    if (source.m_146707_() || (source.m_19360_() && !source.m_19387_())) {
        event.setCanceled(true);
        return;
    }

    // Spiritual damage is cancelled only while this skill sits in one of the entity's slots.
    if (this.isInSlot(entity) && DamageSourceHelper.isSpiritual(source)) {
        event.setCanceled(true);
        return;
    }

    // These sources are let through untouched, so the defender takes them normally.
    if (source.m_19378_() || source == DamageSource.f_19317_)
        return;

    // A player attacker needs both SUSANOO and COOK in slots to get past this check; missing
    // either one cancels the attack with no counter. For example, a player holding only SUSANOO is
    // blocked here.
    if (attacker instanceof Player player) {
        if (!TensuraSkillCapability.isSkillInSlot(player, (ManasSkill) UltimateSkills.SUSANOO.get())
                || !TensuraSkillCapability.isSkillInSlot(player, (ManasSkill) UniqueSkills.COOK.get())) {
            event.setCanceled(true);
            return;
        }
    }

    // A non-living or absent attacker skips the EP check, the cost and the knockback, but the
    // attack is still cancelled further down.
    if (attacker instanceof LivingEntity) {
        LivingEntity sourceEntity = (LivingEntity) attacker;
        double attackerEP = TensuraEPCapability.getEP(sourceEntity);
        double selfEP = TensuraEPCapability.getEP(entity);
        // Attackers with at least 1.5 times the defender's EP get through uncancelled. With
        // 100,000 defender EP, an attacker at 150,000 passes and one at 149,999 is handled.
        if (attackerEP >= selfEP * 1.5D)
            return;

        if (entity instanceof Player) {
            Player self = (Player) entity;
            // A player defender pays magicule equal to 0.8 of the damage, so 50 damage costs 40.
            // If they have less than that, the method returns and the attack goes through.
            double cost = (event.getAmount() * 0.8F);
            if (TensuraPlayerCapability.getMagicule(self) < cost)
                return;
            TensuraPlayerCapability.decreaseMagicule(self, cost);
        }
        // The push points from the defender to the attacker, is scaled to a length of 1.5, and
        // uses a fixed upward 0.5 in place of its vertical part.
        Vec3 knockback = sourceEntity.m_20182_().m_82546_(entity.m_20182_()).m_82541_().m_82490_(1.5D);
        sourceEntity.m_5997_(knockback.f_82479_, 0.5D, knockback.f_82481_);
        // The retaliation is 2 plus mastery divided by 200, so mastery 1000 gives 7 damage. It is
        // skipped if a reflect is already running.
        reflect(() -> sourceEntity.m_6469_(DamageSource.m_19370_(entity), 2.0f + (float) instance.getMastery() / 200.0F));
    }

    entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.2F);
    TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123797_, 0.800000011920929D);

    CompoundTag tag = instance.getOrCreateTag();
    // reflectedTimes lives in the instance tag. A mastery point is awarded when the stored count
    // is 0, 5, 10 and so on, which means the first reflection and then every fifth.
    int time = tag.m_128451_("reflectedTimes");
    if (time % 5 == 0)
        addMasteryPoint(instance, entity);
    tag.m_128405_("reflectedTimes", time + 1);

    event.setCanceled(true);

    // This block runs after the retaliation above. As a result, one attack can reach the attacker
    // up to three times: the retaliation, hasFullCounter's 4x or 8x hit, and the 1x or 2x hit
    // here. The last hit still runs when hasFullCounter returns early. All of it is skipped when
    // this handler was itself reached from inside another reflect.
    reflect(() -> {
    hasFullCounter(instance, event, entity);
    Entity sourceEntity = event.getSource().m_7639_();
    if (sourceEntity != null) {
        sourceEntity.f_19802_ = 0;
        sourceEntity.m_6469_(DamageSourceHelper.turnTensura(event.getSource(), entity), event.getAmount() * (instance.isMastered(entity) ? 2 : 1));
    }
    });
    event.setCanceled(true);
    TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) NightmareParticles.BLACK_LIGHTNING_SPARK.get());
    TensuraParticleHelper.spawnServerParticles(entity.f_19853_,
            (ParticleOptions) NightmareParticles.DARK_PURPLE_LIGHTNING_SPARK.get(),
            entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08D, 0.08D, 0.08D, 0.5D, true);
    entity.m_21011_(InteractionHand.MAIN_HAND, true);
    entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
            SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
}

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check guards every mode. Modes 3 and 4 check magicule again inside their
        // own methods, and any mode outside 1 to 4 does nothing.
        if (SkillHelper.outOfMagicule(entity, instance))
            return;
        int mode = instance.getMode();
        switch (mode) {
            case 1:
                useVectorDash(instance, entity);
                break;
            case 2:
                useVectorCrush(instance, entity);
                break;
            case 3:
                earthquakeBlast(instance, entity);
                break;
            case 4:
                // The strike needs a ServerLevel, so it never runs on the client side.
                if (!entity.f_19853_.f_46443_ && entity.f_19853_ instanceof ServerLevel) {
                    ServerLevel level = (ServerLevel) entity.f_19853_;
                    planetaryVectorBlast(instance, entity, level);
                }
                break;
        }
    }

    public int modes() {
        return 4;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        // Wraps at both ends: going back from 1 gives 4, and going forward from 4 gives 1.
        return reverse ? ((mode == 1) ? 4 : (mode - 1)) : ((mode == 4) ? 1 : (mode + 1));
    }

    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.mode.accelerator.dash");
                return component;
            case 2:
                component = Component.m_237115_("trnightmare.skill.mode.accelerator.crush");
                return component;
            case 3:
                component = Component.m_237115_("trnightmare.skill.mode.accelerator.earth");
                return component;
            case 4:
                component = Component.m_237115_("trnightmare.skill.mode.accelerator.planet");
                return component;
        }
        // Any mode outside 1 to 4 gets an empty name.
        component = Component.m_237119_();
        return component;
    }

    private void useVectorDash(ManasSkillInstance instance, LivingEntity entity) {
        // Returns early unless one of two state checks on the entity passes. It also stops when
        // aura runs out, before any mastery is awarded.
        if (!entity.m_20096_() && !entity.m_20069_())
            return;
        if (SkillHelper.outOfAura(entity, instance))
            return;
        addMasteryPoint(instance, entity);
        Level level = entity.f_19853_;
        int range = instance.isMastered(entity) ? 20 : 15;
        BlockHitResult hitResult = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
        // The destination is the block next to the face the view ray hit. If that block's material
        // fails the check, the floor of the block below is used instead. Range is 20 when mastered
        // and 15 otherwise.
        BlockPos resultPos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        Vec3 vec3 = SkillHelper.getFloorPos(resultPos);
        if (!level.m_8055_(resultPos).m_60767_().m_76333_())
            vec3 = SkillHelper.getFloorPos(resultPos.m_7495_());
        // A labyrinth barrier at the destination ends the dash with only a sound, leaving the
        // entity in place.
        if (level.m_8055_(resultPos).m_60713_((Block)TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        if (!level.m_6857_().m_61937_(new BlockPos(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_))) {
            if (entity instanceof Player) {
                Player player = (Player)entity;
                player.m_5661_(Component.m_237115_("tensura.skill.teleport.out_border").m_130940_(ChatFormatting.RED), false);
            }
            return;
        }
        // The path starts at mid-height of the entity. Steps run one block apart from 1 up to one
        // less than the floored distance, so a 10.7 distance gives steps 1 to 9. A distance under
        // 2 gives no steps, and so no hits.
        Vec3 source = entity.m_20182_().m_82520_(0.0D, (entity.m_20206_() / 2.0F), 0.0D);
        Vec3 offset = vec3.m_82546_(source);
        // Step along the dash path, leaving particles and hitting everything near each step
        for (int i = 1; i < Mth.m_14107_(offset.m_82553_()); i++) {
            Vec3 particlePos = source.m_82549_(offset.m_82541_().m_82490_(i));
            ((ServerLevel)level).m_8767_(ParticleTypes.f_123760_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_175831_, 3.0D);
            TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_175831_, 2.0D);
            // Each step checks a box around the step's block whose radius is the attack range
            // attribute, with a minimum of 2.
            AABB aabb = (new AABB(new BlockPos(particlePos))).m_82400_(Math.max(entity.m_21133_((Attribute)ForgeMod.ATTACK_RANGE.get()), 2.0D));
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, aabb, e -> (!e.m_7307_(entity) && !e.m_20365_(entity)));
            if (!targets.isEmpty()) {
                float bonus = instance.isMastered(entity) ? 120.0F : 50.0F;
                // Damage is the attack attribute times the crit multiplier, plus the bonus. For
                // example, 10 × 1.5 + 50 gives 65. A target near several steps is found again at
                // each of them.
                float damage = (float)(entity.m_21133_(Attributes.f_22281_) * entity.m_21133_((Attribute)ManasCoreAttributes.CRIT_MULTIPLIER.get()));
                for (LivingEntity target : targets) {
                    // Only targets whose damage call returns true get the held item's hook, the
                    // hit sound and the animation packet.
                    if (!target.m_6469_(sourceWithMP(DamageSource.m_19370_(entity), entity, instance), damage + bonus))
                        continue;
                    ItemStack mainhand = entity.m_21205_();
                    mainhand.m_41720_().m_7579_(mainhand, target, entity);
                    level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12317_, entity.m_5720_(), 1.0F, 1.0F);
                    if (level instanceof ServerLevel) {
                        ServerLevel serverLevel = (ServerLevel)level;
                        serverLevel.m_7726_().m_8445_(entity, new ClientboundAnimatePacket(entity, 4));
                    }
                }
            }
        }
        // Movement happens only after every step has dealt its damage, so targets are hit along
        // the path before the entity arrives.
        entity.m_183634_();
        entity.f_19864_ = true;
        entity.m_6021_(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void useVectorCrush(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.f_19853_;
        // Catches every other living entity within 6 blocks. The push points from each target
        // toward the user, so targets are pulled in, and each takes a flat 2 damage. This mode
        // adds no mastery and sets no cooldown.
        AABB area = entity.m_20191_().m_82400_(6.0D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, (e -> (e != entity)));
        for (LivingEntity target : targets) {
            Vec3 direction = entity.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(1.5D);
            target.m_5997_(direction.f_82479_, 0.3D, direction.f_82481_);
            target.m_6469_(DamageSource.m_19370_(entity), 2.0F);
        }
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    public void earthquakeBlast(ManasSkillInstance instance, LivingEntity entity) {
        // Needs the entity to pass one state check and still have magicule.
        if (!entity.m_20096_() || SkillHelper.outOfMagicule(entity, instance))
            return;
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        Level level = entity.m_9236_();
        AABB impactArea = entity.m_20191_().m_82400_(12.0D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, impactArea, target -> (target != entity && target.m_6084_()));
        // Every living target within 12 blocks takes 150 damage when mastered and 50 otherwise.
        // Each then gets the three effects for 40 ticks at amplifier 1.
        float damage = instance.isMastered(entity) ? 150.0F : 50.0F;
        for (LivingEntity target : targets) {
            target.m_6469_(DamageSource.m_19370_(entity), damage);
            SkillHelper.knockBack(entity, target, 1.0F);
            target.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.FRAGILITY.get(), 40, 1));
            target.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.PARALYSIS.get(), 40, 1));
            target.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.BURDEN.get(), 40, 1));
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123813_);
        SkillHelper.launchBlock(entity, entity.m_20182_(), 10, 2, 0.6F, 0.4F, block -> block.m_60767_().m_76333_(), pos -> !pos.equals(entity.m_20183_()), instance);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12057_, SoundSource.PLAYERS, 1.2F, 0.9F);
        addMasteryPoint(instance, entity);
        // Cooldown 100 is set after the blast, so it applies even when no target was found.
        instance.setCoolDown(100);
    }

    public void planetaryVectorBlast(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillHelper.outOfMagicule(entity, instance))
            return;
        // Aims at a single entity up to 12 blocks away. It stops with no cost or cooldown when
        // nothing is targeted, or when the target is a player whose ability flag is set.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 12.0D, false);
        if (target == null || (target instanceof Player && ((Player)target).m_150110_().f_35934_))
            return;
        float damageAmount = 1000.0F;
        // The source is named planetary_vector to match the death message key below, and is marked
        // through four builder calls.
        DamageSource trueKillSource = (new EntityDamageSource("planetary_vector", entity))
                .m_19380_()
                .m_19381_()
                .m_19382_()
                .m_238403_();
        target.m_6469_(trueKillSource, damageAmount);
        // The same 1000 is passed to the user's m_5634_ whether or not the hit landed.
        entity.m_5634_(damageAmount);
        Component deathMessage = Component.m_237110_("death.attack.planetary_vector", new Object[] { target.m_5446_(), entity.m_5446_() });
        // Every player in the level receives the death message, even if the target survived.
        level.m_6907_().forEach(player -> player.m_213846_(deathMessage));
        instance.setCoolDown(300);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 0.5F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.BLACK_LIGHTNING_EFFECT.get(), 2.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) NightmareParticles.GREY_LIGHTNING.get(), 2.0D);
        TensuraParticleHelper.spawnServerParticles(level, ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_(), target.m_20189_(), 50, 0.2D, 0.2D, 0.2D, 0.01D, true);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        // While toggled on, earth, physical and gravity damage dealt is multiplied by 1.5, so
        // 20 becomes 30.
        if (instance.isToggled() && (
                DamageSourceHelper.isEarthDamage(e.getSource())
                        || DamageSourceHelper.isPhysicalAttack(e.getSource())
                        || DamageSourceHelper.isGravityDamage(e.getSource())))
            e.setAmount(e.getAmount() * 1.5F);
    }
}
