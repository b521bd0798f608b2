package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.MobEffectHelper;
import com.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import com.github.manasmods.tensura.entity.magic.skill.HellFlareProjectile;
import com.github.manasmods.tensura.event.ForcedTeleportationEvent;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class ReticenceSkill extends Skill {

    private boolean isReticenceBoosted = false;  // Flag to track if Reticence effect is applied

    private static final double RANGE = 10.0;
    private static final int COOLDOWN_TIME = 100; // 5 seconds (100 ticks)
    public ReticenceSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/reticence.png");
    }

    public double learningCost() {
        return 1000.0; // EP learning cost
    }

    public int getMaxMastery() {
        return 1000; // Max mastery value
    }
    @Override
    public double getObtainingEpCost() {
        return 1e9; // EP cost for obtaining the skill
    }

    /**
     * A null race, or any race outside this list, cannot toggle the skill.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        Race playerRace = TensuraPlayerCapability.getRace(livingEntity);
        // Only the demon races can toggle this skill
        return playerRace != null && (
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOWER_CLASS_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MID_CLASS_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_CLASS_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ROYAL_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KNIGHT)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.KNIGHT_BLACK)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TEN_COMMANDMENT)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING))

        );
    }

    // When toggling the ability on
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggle on and toggle off must pass the same acceleration value so they undo each other.
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
        isReticenceBoosted = true;
        // Every toggle-on grants a mastery point.
        this.addMasteryPoint(instance, entity);
    }

    // When toggling the ability off
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
        isReticenceBoosted = false;
        for (Player nearby : entity.m_9236_().m_6443_(Player.class, entity.m_20191_().m_82400_(15.0), (e) -> e != entity)) {
            nearby.m_21195_((MobEffect) TensuraMobEffects.ANTI_SKILL.get());
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Only a player holder projects the aura; other entities holding the toggled skill do
        // nothing here.
        if (instance.isToggled() && entity instanceof Player sourcePlayer) {
            // This local shadows the class constant, so the aura reach is 15 whatever RANGE is set
            // to.
            double RANGE = 15.0;  // Set the range for the aura

            // Get all living entities within the 15-block radius using a lambda expression to filter out non-Player entities and the source player
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(RANGE), (e) -> e instanceof Player && e != sourcePlayer);

            for (LivingEntity target : targets) {
                Player targetPlayer = (Player) target; // Cast to Player since the filter already ensures this is a Player

                // Proceed with applying the Reticence effect to each targetPlayer
                // Check if the target player has any beneficial status effects
                if (hasBeneficialStatusEffect(targetPlayer)) {
                    // applyReticence does nothing if the target already has the effect, but
                    // mastery is still added every tick for every nearby player holding any
                    // beneficial effect.
                    applyReticence(targetPlayer);
                    this.addMasteryPoint(instance, entity);  // Increment mastery each time it's triggered
                }
            }
        }
    }

    /**
     * Returns on the first beneficial effect; an entity with no active effects gives false.
     */
    private boolean hasBeneficialStatusEffect(LivingEntity entity) {
        // Loop through active effects using the public m_21220_() method
        for (MobEffectInstance effect : entity.m_21220_()) {
            if (effect.m_19544_().m_19486_()) { // If the effect is beneficial
                return true;
            }
        }
        return false;
    }

    private void applyReticence(Player player) {
        // Apply the anti-skill effect for unlimited duration, not ambient, no particles
        if (!player.m_21023_((MobEffect) TensuraMobEffects.ANTI_SKILL.get())) {
            // The duration is Integer.MAX_VALUE; onToggleOff removes it from nearby players.
            player.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.ANTI_SKILL.get(), Integer.MAX_VALUE, 0, false, false));
        }
    }

    // Configure the skill modes
    public int modes() {
        return 4; // Define number of modes
    }

    /**
     * Modes cycle through 1 to 4 with wraparound: forward from 4 goes to 1, reverse from 1 goes to
     * 4.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 4 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
        }
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.reticence.trickblaze");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.reticence.hellblaze");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.reticence.trick");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.reticence.kaijinryu");
            // Any mode outside 1 to 4 gets an empty name.
            default -> Component.m_237119_();
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Check if the entity is out of magicule
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        Level level = entity.m_9236_();
        instance.getOrCreateTag();

        // Mode 4 has no press action; it only works through onHeld.
        switch (instance.getMode()) {
            case 1 -> trickStar(instance, entity, level);
            case 2 -> Hellfire(instance, entity);
            case 3 -> trick(entity, level);
        }
    }

    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        // Check if the entity is out of magicule
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // This class only reads heldTicks and never writes it.
        int heldTicks = tag.m_128451_("heldTicks");  // Get how long the skill has been held

        switch (instance.getMode()) {
            case 4 -> {
                // Kaijinryu handles the breath logic and mastery
                Kaijinryu(instance, entity, heldTicks);
            }
        }
    }

    public class TensuraDamageSources {
        /**
         * This damage source is shared by every trickStar hit.
         */
        public static final DamageSource FIRE_ATTACK = (new DamageSource("tensura_fire")).m_19380_().m_19383_();
    }

    private void trickStar(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("tensura.skill.spatial_blockade").m_130948_
                        (Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
            }
            return;
        } else {
            // Damage and ignite the targeted entity
            Entity target = SkillHelper.getTargetingEntity(entity, 30, 0.2, false, false);
            if (target instanceof LivingEntity livingTarget) {
                // Damage lands before either teleport event is posted, so it stays even when the
                // swap is later cancelled.
                livingTarget.m_6469_(TensuraDamageSources.FIRE_ATTACK, 350);
                livingTarget.m_20254_(4);
            }

            // The target is looked up again, so it may differ from the one just hit, or be null if
            // that one died; the swap also accepts non-living entities.
            target = SkillHelper.getTargetingEntity(entity, 30, 0.2, false, false);
            if (target == null) {
                return;
            } else {
                // Swap positions by converting locations to Vector3d
                Vec3 targetPos = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
                // Both positions are captured before anything moves, so the swap uses the original
                // spots.
                Vec3 userPos = new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());

                // Fire a ForcedTeleportationEvent for the teleportation
                ForcedTeleportationEvent event = new ForcedTeleportationEvent(target, entity, userPos.f_82479_, userPos.f_82480_, userPos.f_82481_);
                if (MinecraftForge.EVENT_BUS.post(event)) {
                    return;  // Teleportation was cancelled
                }

                // Fire an EntityTeleportEvent for the teleportation
                EntityTeleportEvent teleportEvent = new EntityTeleportEvent(entity, target.m_20185_(), target.m_20186_(), target.m_20189_());
                if (MinecraftForge.EVENT_BUS.post(teleportEvent)) {
                    return;  // Teleportation was cancelled
                }

                // Teleport the target to the user's location
                target.m_6034_(userPos.f_82479_, userPos.f_82480_, userPos.f_82481_); // Set new position for target

                // Teleport the user to the target's location
                entity.m_6034_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_); // Set new position for user
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123744_, 1);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1f, 1f);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123744_, 1);
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1f, 1f);
                this.addMasteryPoint(instance, entity);
                // The cooldown is only set after a completed swap; every earlier return leaves no
                // cooldown.
                instance.setCoolDown(3);
            }
        }
    }


    // Kaijinryu mode - Flame breath attack
    public boolean Kaijinryu(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Magicule is checked on heldTicks 0, 20, 40 and so on.
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(entity, instance)) {
                return false;
            }
        }

        // Mastery logic: Gain mastery every 5 seconds (100 ticks)
        if (heldTicks % 100 == 0 && heldTicks > 0) {
            this.addMasteryPoint(instance, entity); // Gain mastery every 5 seconds
        }

        // A breath entity is spawned on every held call, not only on the checked ticks.
        float damage = instance.isMastered(entity) ? 500.0F : 100.0F;  // Damage increases with mastery
        BreathEntity.spawnBreathEntity(TensuraEntityTypes.FLAME_BREATH.get(), entity, instance, damage, this.magiculeCost(entity, instance));
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1f, 1f);

        return true;
    }

    // Hellblaze mode - Hell flare projectile
    public void Hellfire(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        instance.getOrCreateTag();

        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }
        else {
            HellFlareProjectile projectile = new HellFlareProjectile(entity.m_9236_(), entity);
            projectile.setDamage(1000.0F); // Set the damage
            projectile.setSpeed(2.0F); // Set the speed
            projectile.setAreaLife(100); // Set the area life
            projectile.setAreaRadius(20.0F);

            // Set the skill and magicule cost
            projectile.setSkill(instance);
            projectile.setMpCost(this.magiculeCost(entity, instance));
            projectile.setPosAndShoot(entity);

            // The projectile is added to the level only after its position and shot are set.
            entity.m_9236_().m_7967_(projectile);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1f, 1f);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123755_, 1);
        }
    }


    // Trick mode - Position swapping
    public void trick(LivingEntity entity, Level level) {
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("tensura.skill.spatial_blockade").m_6270_
                        (Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
            }
            return;
        }
        Entity target = SkillHelper.getTargetingEntity(entity, 30, 0.2, false, false);
        if (target == null) {
            return;
        }
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        // Swap positions by converting locations to Vector3d
        Vec3 targetPos = new Vec3(target.m_20182_().m_7096_(), target.m_20182_().m_7098_(), target.m_20182_().m_7094_());
        Vec3 userPos = new Vec3(entity.m_20182_().m_7096_(), entity.m_20182_().m_7098_(), entity.m_20182_().m_7094_());

        // Fire a ForcedTeleportationEvent for the teleportation
        ForcedTeleportationEvent event = new ForcedTeleportationEvent(target, entity, entity.m_20182_().m_7096_(), entity.m_20182_().m_7098_(), entity.m_20182_().m_7094_());
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;  // Teleportation was cancelled
        }

        // Fire an EntityTeleportEvent for the teleportation
        EntityTeleportEvent teleportEvent = new EntityTeleportEvent(entity, target.m_20182_().m_7096_(), target.m_20182_().m_7098_(), target.m_20182_().m_7094_());
        if (MinecraftForge.EVENT_BUS.post(teleportEvent)) {
            return;  // Teleportation was cancelled
        }

        // Teleport the target to the user's location
        target.m_183634_(); // Reset fall distance
        target.m_19877_();
        target.m_146884_(userPos); // Set new position for target
        target.f_19812_ = true; // Mark for client sync
        target.f_19864_ = true;

        // Teleport the user to the target's location
        entity.m_183634_(); // Reset fall distance
        entity.m_19877_();
        entity.m_20219_(targetPos); // Set new position for user
        entity.f_19812_ = true; // Mark for client sync
        entity.f_19864_ = true;

        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123760_, 1);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1f, 1f);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123760_, 1);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1f, 1f);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Only players with the skill in a slot are affected; the spiritual bonus and soul cost
        // apply even when the skill is not toggled.
        if (entity instanceof Player player && this.isInSlot(entity)) {
            float damage = event.getAmount();
            DamageSource source = event.getSource();
            // The tag stores the percentage in tenths, so a stored 2.0 becomes 20; a missing key
            // gives 0, which still leaves a 10% spiritual bonus and no soul cost.
            float soulPercent = instance.getOrCreateTag().m_128457_("soulPercent") * 10.0F;

            // Custom Damage Multiplier for Dark or Fire Damage when this skill is toggled
            if (instance.isToggled() && (DamageSourceHelper.isDarkDamage(source) || DamageSourceHelper.isFireDamage(source))) {
                // The x4 only applies while toggled, and it runs before the spiritual bonus so
                // that bonus scales the multiplied amount.
                damage *= 4;
            }

            if (source instanceof TensuraDamageSource tensuraDamageSource) {

                // Increase damage if the attack comes from spiritual magic, at the cost of soul points
                if (tensuraDamageSource.getSkill() != null && tensuraDamageSource.getSkill().getSkill() instanceof SpiritualMagic) {
                    // The bonus stacks on top of the x4 multiplier. For example, 10 dark spiritual
                    // damage while toggled becomes 40, then 40 * (20 + 10) / 100 added gives 52.
                    damage += damage * (soulPercent + 10.0F)/100.0F;
                    TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                        int soulPoints = capability.getSoulPoints();
                        // The int cast truncates. For example, 500 soul points at 20% loses 100,
                        // while 4 points at 20% loses 0.
                        int reduceBy = (int)(soulPoints * (soulPercent / 100.0F));
                        capability.setSoulPoints(soulPoints - reduceBy);
                    });
                }
            }
            event.setAmount(damage);
            }
        return;
    }
}
