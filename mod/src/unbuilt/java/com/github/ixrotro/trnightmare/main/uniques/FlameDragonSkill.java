/*
 * Implements a toggleable unique skill with four pressed modes and passive fire handling. While
 * toggled, fire damage the holder deals is multiplied by mastery, and fire damage it takes is
 * cancelled and turned into healing or magicules. A press runs the current mode through onPressed,
 * after the magicule and cooldown checks. Mode 1 strikes a targeted entity, mode 2 toggles a
 * dragon-mode effect, mode 3 fires a flame breath, and mode 4 dashes along the look ray, damaging
 * entities on the path before moving the user. The static onLivingHurt handler sends outgoing
 * damage to every learned instance, and each instance checks its own toggle.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.breath.FlameBreathProjectile;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Skill of type UNIQUE; the passive effects only run while an instance is toggled, and the pressed
 * effects are chosen by the instance's mode number from 1 to 4.
 */
public class FlameDragonSkill extends Skill
{
    public FlameDragonSkill()
    {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon()
    {
        return new ResourceLocation("trnightmare", "textures/skill/flame_dragon.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 1500000.0D;
    }

    public int getMaxMastery(){
        return 1500;
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 5;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living)
    {
        return true;
    }

    /**
     * Set by the toggle callbacks, but the damage handlers below read instance.isToggled() instead
     * of this field.
     */
    public boolean isFlameBoosted = false;

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        isFlameBoosted = true;
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isFlameBoosted = false;
    }

    /**
     * Boosts outgoing fire damage; reached through the static onLivingHurt, which passes the
     * attacker as entity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        if (!instance.isToggled()) {
            return;
        }

        DamageSource source = event.getSource();
        if (DamageSourceHelper.isFireDamage(source)) {
            // Mastery scales the multiplier linearly, for example mastery 20 gives 1 + (20 / 10) *
            // 3.5 = 8, so a 5 point fire hit becomes 40, and mastery 0 leaves the amount
            // unchanged.
            float masteryMult = 1.0f + (instance.getMastery() / 10.0f) * 3.5f;
            event.setAmount(event.getAmount() * masteryMult);
            // Each boosted fire hit also earns mastery, so mastery grows with use and the
            // multiplier grows with it.
            addMasteryPoint(instance, entity);
        }
    }

    @Override
    public int modes() {
        return 4;
    }

    /**
     * Modes cycle in a ring of four, where shift steps backward and wraps 1 to 4, and a plain
     * press steps forward and wraps 4 to 1; for example, mode 3 goes to 4, or to 2 with shift.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean isShiftClick) {
        if (isShiftClick) {
            return instance.getMode() == 1 ? 4 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Any number outside 1 to 4 gets an empty component, so no translation key is looked up.
     */
    @Override
    public Component getModeName(int number) {
        return switch (number) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.flame_dragon.inferno_claw");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.flame_dragon.blazing_wings");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.flame_dragon.dragonburst");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.flame_dragon.ironfist");
            default -> Component.m_237119_();
        };
    }

    /**
     * Mode 4 costs no magicules here because firedragonfist checks aura instead.
     */
    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return switch (instance.getMode()) {
            case 1 -> 600;
            case 2 -> 1000;
            case 3 -> 1800;
            default -> 0;
        };
    }

    /**
     * Handles incoming fire damage only for a player whose instance is toggled and whose skill is
     * in a slot; every other entity or damage type passes through untouched.
     */
    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        LivingEntity entityLiving = event.getEntity();
        DamageSource source = event.getSource();

        if (entityLiving instanceof Player player) {
            if (!instance.isToggled()) return;

            if (!this.isInSlot(event.getEntity())) return;

            if (DamageSourceHelper.isFireDamage(source))
            {
                float originalDamage = event.getAmount();

                // Check if player is at full health
                if(player.m_21223_() == player.m_21233_()) {
                    // A 10 point fire hit at full health restores 5 magicules, and the same hit
                    // below full health heals 7.5 instead.
                    double magiculeAmount = originalDamage * 0.5;
                    restoreMagicules(player, magiculeAmount);
                } else {
                    float healAmount = originalDamage * 0.75F;
                    player.m_5634_(healAmount);
                }

                // Cancel damage and play sound effect
                event.setCanceled(true);
                player.f_19853_.m_5594_(
                        null,
                        player.m_20183_(),
                        SoundEvents.f_11705_,
                        SoundSource.PLAYERS,
                        1.0F,
                        1.5F // slightly higher pitch for "absorb"
                );

                // Particle effect on the server side
                if (player.f_19853_ instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
                            player.m_20186_() + 1.0, player.m_20189_(), 10, 0.3, 0.3, 0.3, 0.05);
                }

                addMasteryPoint(instance, player);
            }
        }
    }

    /**
     * Adds magicules through the player capability and clamps to the MAX_MAGICULE attribute, so a
     * player already at the maximum gains nothing; if the capability is absent the lambda never
     * runs.
     */
    private void restoreMagicules(Player player, double magiculeAmount) {
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            double currentMagicules = cap.getMagicule();
            double maxMP = player.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());

            final double newMagicules = currentMagicules + magiculeAmount;
            cap.setMagicule(Math.min(newMagicules, maxMP));
        });
    }

    /**
     * The entity here is the living attacker. Every learned FlameDragonSkill instance it holds gets
     * the event, and each instance checks its own toggle.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only damage whose source resolves to a living entity is routed; other sources return
        // before the skill storage is read.
        if (!(event.getSource().m_7639_() instanceof LivingEntity entity)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        // Every learned FlameDragonSkill instance is visited, so an entity with several receives
        // several multiplier passes on the same event.
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (instance.getSkill() instanceof FlameDragonSkill skill) {
                skill.onDamageEntity(instance, entity, event);
            }
        }
    }

    /**
     * Ticking is allowed only while the tag holds a "target" key or a positive "heldSeconds"
     * count; an empty tag, which getOrCreateTag may create, disables ticking.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.m_128441_("target") || tag.m_128451_("heldSeconds") > 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity)
    {
        // The magicule check uses the mode-based cost from magiculeCost, and it runs before the
        // cooldown check, so both must pass before any mode runs.
        if (SkillHelper.outOfMagicule(entity, magiculeCost(entity, instance))){
            return;
        }

        if (instance.onCoolDown()){
            return;
        }

        Level level = entity.m_9236_();

        switch (instance.getMode()) {
            case 1 -> infernoClaw(instance, entity, level);
            case 2 -> blazingWings(instance, entity);
            case 3 -> dragonburst(instance, entity, level);
            case 4 -> firedragonfist(instance, entity);
            default ->{
                if (entity instanceof Player player){
                    player.m_5661_(Component.m_237113_("Invalid skill mode!"), true);
                }
            }
        }
    }

    /**
     * Mode 1 strikes the entity the user targets within 8 blocks; nothing happens without a
     * target, and no mastery is awarded.
     */
    private void infernoClaw(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillHelper.outOfMagicule(entity,instance)) {
            return;
        }

        LivingEntity target = SkillHelper.getTargetingEntity(entity, 8, false);
        if (target == null) return;

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null){
            return;
        }

        if (target instanceof Player player && player.m_150110_().f_35934_) return; //target check is CREATIVE

        // Targets holding any ULTIMATE skill take the heavy branch, 2000 spiritual damage with a
        // short BLACK_BURN (duration 10, level 1), while all others take 100 damage with a longer,
        // stronger BLACK_BURN (30, level 5); both branches set a cooldown of 3.
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);

        if (hasUltimateSkill) {
            DamageSourceHelper.directSpiritualHurt(target, entity, 2000);
            SkillHelper.checkThenAddEffectSource(
                    target, entity, TensuraMobEffects.BLACK_BURN.get(), 10, 1, false, false, false, true);
            instance.setCoolDown(3);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12363_, SoundSource.PLAYERS, 1F, 1F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.BLACK_LIGHTNING_EFFECT.get(), 1D);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.DARK_RED_LIGHTNING_SPARK.get(), 1D);
        } else {
            DamageSourceHelper.directSpiritualHurt(target, entity, 100);
            SkillHelper.checkThenAddEffectSource(
                    target, entity, TensuraMobEffects.BLACK_BURN.get(), 30, 5, false, false, false, true);
            instance.setCoolDown(3);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11891_, SoundSource.PLAYERS, 1F, 1F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123790_, 1D);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1D);
        }
    }

    /**
     * Mode 2 is a toggle keyed on the DRAGON_MODE effect: without it the effect is applied, and
     * with it the effect is removed and a cooldown of 10 is set, so only switching off costs
     * cooldown.
     */
    private void blazingWings(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.m_21023_(TensuraMobEffects.DRAGON_MODE.get())) {
            entity.m_21011_(entity.m_7655_(), true);
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // A mastered instance doubles the effect duration, 7200 ticks against 3600.
            int duration = this.isMastered(instance, entity) ? 7200 : 3600;
            entity.m_7292_(new MobEffectInstance(
                    TensuraMobEffects.DRAGON_MODE.get(), duration, 1, false, false, false));

            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                    boolean shouldSync = false;

                    double maxMagicule = entity.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                    // Math.max keeps magicules at or above the attribute maximum, so a lower pool
                    // is filled up to the maximum and a higher pool is left as is.
                    if (cap.getMagicule() != maxMagicule) {
                        cap.setMagicule(Math.max(maxMagicule, cap.getMagicule()));
                        shouldSync = true;
                    }

                    double maxAura = entity.m_21133_(TensuraAttributeRegistry.MAX_AURA.get());
                    if (cap.getAura() != maxAura) {
                        cap.setAura(Math.max(maxAura, cap.getAura()));
                        shouldSync = true;
                    }

                    // The capability is synced only when magicules or aura were changed, which
                    // avoids a sync packet when both already equal their maxima.
                    if (shouldSync) {
                        TensuraPlayerCapability.sync(player);
                    }
                });
            }

            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.LIGHTNING_SPARK.get(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08D, 0.08D, 0.08D, 0.5D, true);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08D, 0.08D, 0.08D, 0.5D, true);
        } else {
            entity.m_21195_(TensuraMobEffects.DRAGON_MODE.get());
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
            instance.setCoolDown(10);
        }
    }

    /**
     * Mode 3 grants mastery before spawning, so a press earns mastery whether or not the breath
     * hits; the projectile has life 2, damage 40 and the instance's aura cost as its cost, and no
     * cooldown is set.
     */
    private void dragonburst(ManasSkillInstance instance, LivingEntity entity, Level level) {
        this.addMasteryPoint(instance, entity);
        FlameBreathProjectile breath = new FlameBreathProjectile(level, entity);
        breath.setLife(2);
        breath.setDamage(40);
        breath.setSkill(instance);
        breath.setMpCost(this.auraCost(entity, instance));
        level.m_7967_(breath);
        TensuraParticleHelper.addServerParticlesAroundSelf(breath, ParticleTypes.f_123762_);
    }

    /**
     * Mode 4 requires enough aura; mastery is added right after that check, so it is earned even
     * when the barrier or border checks below abort the dash.
     */
    public void firedragonfist(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfAura(entity, instance)) return;

        addMasteryPoint(instance, entity);

        Level level = entity.m_9236_();
        // The look ray reaches 20 blocks when mastered and 15 otherwise.
        int range = instance.isMastered(entity) ? 20 : 15;

        // Ray trace from the entity's point of view
        BlockHitResult result = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
        // The landing block is the hit block offset one step toward the hit face, so the user
        // lands beside the surface that was hit.
        BlockPos resultPos = result.m_82425_().m_121945_(result.m_82434_());
        Vec3 floorPos = SkillHelper.getFloorPos(resultPos);
        // When the material check on the landing block fails, the floor is taken from the block
        // below it instead.
        if(!level.m_8055_(resultPos).m_60767_().m_76333_()) {
            floorPos = SkillHelper.getFloorPos(resultPos.m_7495_());
        }

        // Labyrinth barrier check
        if(level.m_8055_(resultPos).m_60713_(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }

        // World border check
        if (!entity.f_19853_.m_6857_().m_61937_(new BlockPos(floorPos.f_82479_, floorPos.f_82480_, floorPos.f_82481_))) {
            if (entity instanceof Player player) player.m_5661_(
                    Component.m_237115_("tensura.skill.teleport.out_border").m_130940_(ChatFormatting.RED), false);
            return;
        }

        // Particles & damage ray along path
        Vec3 source = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2.0F, 0);
        Vec3 offsetToTarget = floorPos.m_82546_(source);
        // Steps go one block at a time along the unit direction, excluding the start and the final
        // partial block; for example, a 6.7 block distance floors to 6 and visits steps 1 to 5,
        // and distances under 2 visit none.
        for(int particleIndex = 1; particleIndex < Mth.m_14107_(offsetToTarget.m_82553_()); particleIndex++) {
            Vec3 particlePos = source.m_82549_(offsetToTarget.m_82541_().m_82490_((double)particleIndex));
            ((ServerLevel)level).m_8767_(ParticleTypes.f_123810_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0, 0, 0, 0);
            TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_123744_, 3);
            TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_123744_, 2);

            // Each step's search box is the step's block inflated by the attack range attribute,
            // never less than 2, so neighbouring boxes overlap and one entity can be offered
            // damage at several steps.
            AABB aabb = new AABB(new BlockPos(particlePos))
                    .m_82400_(Math.max(entity.m_21133_(ForgeMod.ATTACK_RANGE.get()), 2));
            List<LivingEntity> livingEntityList = level.m_6443_(LivingEntity.class, aabb, (candidate) -> {
                // Candidates for which either relation check against the user holds are left out
                // of the hit list.
                return !candidate.m_7307_(entity) && !candidate.m_20365_(entity);
            });

            if (!livingEntityList.isEmpty()) {
                float bonus = instance.isMastered(entity) ? 75.0f : 0;
                // Damage is the first attribute times the crit multiplier attribute, plus a flat
                // 75 when mastered, and is computed once per step for all targets in that box.
                float amount = (float) (entity.m_21133_(Attributes.f_22281_) * entity.m_21133_(ManasCoreAttributes.CRIT_MULTIPLIER.get()));

                for (LivingEntity target : livingEntityList) {
                    // The weapon post-hit call, the sound and the animate packet run only when the
                    // hurt call reports that the damage was applied.
                    if (target.m_6469_(sourceWithMP(DamageSource.m_19370_(entity), entity, instance), amount + bonus)) {
                        ItemStack stack = entity.m_21205_();
                        stack.m_41720_().m_7579_(stack, target, entity);
                        entity.m_9236_().m_6263_((Player)null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12090_, entity.m_5720_(), 1.0F, 1.0F);
                        if (level instanceof ServerLevel serverLevel) {
                            serverLevel.m_7726_().m_8394_(entity, new ClientboundAnimatePacket(target, 4));
                        }
                    }
                }
            }
        }

        // Perform the teleport
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        // These calls run after the damage loop, so the path is checked from the starting position
        // before the user is moved to floorPos.
        entity.m_183634_();
        entity.m_6021_(floorPos.f_82479_, floorPos.f_82480_, floorPos.f_82481_);
        entity.m_6853_(true);

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

}
