/*
 * Implements a unique skill that demon-race holders can toggle and cast in four modes. While
 * toggled on, onTick puts an anti-skill effect on nearby players who carry any beneficial effect,
 * and onToggleOff strips it from players still nearby. onPressed sends modes 0 to 2 to a damaging
 * position swap, a Hell Flare projectile or a plain swap, and onHeld drives mode 3, a flame
 * breath. onDamageEntity scales incoming damage while the skill is slotted, and mastery points are
 * added on toggle-on, on each anti-skill pass, on each completed swap in mode 0 and every 100
 * ticks of breath.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.ixrotro.legacytensura.event.ForcedTeleportationEvent;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.entity.projectile.magic.HellFlareProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class ReticenceSkill extends Skill {
    private boolean isReticenceBoosted = false;

    private static final double RANGE = 10.0;
    private static final int COOLDOWN_TIME = 100; // 5 seconds

    public ReticenceSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/reticence.png");
    }

    public double learningCost() {
        return 1000D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost(){
        return 1_000_000_000;
    }

    /**
     * Toggling is allowed only when the race from TensuraPlayerCapability is one of the nine
     * listed Nightmare demon races; a null race gives false.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(living);
        return  playerRace != null && (
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LOWER_CLASS_DEMON))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MID_CLASS_DEMON))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ROYAL_DEMON))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KNIGHT))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TEN_COMMANDMENT))
                        || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING)));
    }

    /**
     * Turns on thought acceleration using InfinitySkill.ACCELERATION and adds one mastery point
     * for every toggle-on.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {

            // Apply ThoughtAccelerationSkill effect
            ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
            isReticenceBoosted = true;
            this.addMasteryPoint(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {

            // Remove ThoughtAccelerationSkill effect
            ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);

        isReticenceBoosted = false;
        // Only players inside the user's box grown by 15 blocks at this moment lose ANTI_SKILL;
        // players farther away keep the effect, whose duration is Integer.MAX_VALUE.
        for (Player nearby : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(15.0), e -> e != entity)) {
            nearby.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Runs each tick only for a toggled skill held by a Player; mobs and other living entities
        // never trigger the scan.
        if (instance.isToggled() && entity instanceof Player sourcePlayer) {
            double RANGE = 15.0;
            // Find nearby players
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(RANGE),
                    e -> e instanceof Player && e != sourcePlayer);

            // A mastery point is added for each qualifying player on every tick, even when
            // applyReticence finds that they already have ANTI_SKILL and changes nothing.
            for (LivingEntity target : targets) {
                Player targetPlayer = (Player) target;

                // Check for beneficial status effects
                if (hasBeneficialStatusEffect(targetPlayer)) {
                    applyReticence(targetPlayer);
                    this.addMasteryPoint(instance, entity);

                }
            }
        }
    }

    /**
     * Returns true on the first active effect marked beneficial; an entity with no active effects
     * gives false.
     */
    private boolean hasBeneficialStatusEffect(LivingEntity entity) {
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            if (effect.getEffect().value().isBeneficial()) {
                return true;
            }
        }
        return false;
    }

    private void applyReticence(Player player) {
        // Check if player already has the anti-skill effect to avoid duplicates
        if (!player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL))) {
            // The duration of Integer.MAX_VALUE keeps the effect on for as long as it is not
            // removed; onToggleOff removes it from nearby players.
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), Integer.MAX_VALUE, 0, false, false));
        }
    }

    /**
     * Four modes, 0 to 3, matching the cases in getModeName.
     */
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Wraps around at both ends using the count from instance.getModes(): with 4 modes, going back
     * from 0 gives 3, and going forward from 3 gives 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    /**
     * Maps each mode to a translation key; any mode outside 0 to 3 gets an empty name instead of
     * an error.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 0:
                modeName = Component.translatable("trnightmare.skill.mode.reticence.trickblaze");
                break;
            case 1:
                modeName = Component.translatable("trnightmare.skill.mode.reticence.hellblaze");

                break;
            case 2:
                modeName = Component.translatable("trnightmare.skill.mode.reticence.trick");
                break;
            case 3:
                modeName = Component.translatable("trnightmare.skill.mode.reticence.kaijinryu");
                break;
            default:
                modeName = Component.empty();
        }
        return modeName;
    }

    /**
     * Nothing runs when LegacySkillHelper.outOfMagicule reports true for this entity and instance.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.level();
            instance.getOrCreateTag();

            // The mode comes from the instance through SkillInstanceCompat, not from the mode
            // argument; mode 3 and unknown modes do nothing on press because mode 3 fires from
            // onHeld.
            switch (SkillInstanceCompat.getActiveMode(null, instance)) {
                case 0:
                    this.trickStar(instance, entity, level);
                    break;
                case 1:
                    this.Hellfire(instance, entity);
                    break;
                case 2:
                    this.trick(entity, level);
                    break;
                default:
            }
        }
    }

    /**
     * Handles only mode 3; held input in other modes is ignored after the magicule check.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            entity.level();
            CompoundTag tag = instance.getOrCreateTag();
            // CompoundTag.getInt yields 0 when the key is missing, so a fresh instance passes
            // heldTicks 0 to Kaijinryu.
            int heldTicks = tag.getInt("heldTicks");

            switch (SkillInstanceCompat.getActiveMode(null, instance)) {
                case 3:
                    this.Kaijinryu(instance, entity, heldTicks);
            }
        }
    }

    // Trick Star method
    private void trickStar(ManasSkillInstance instance, LivingEntity entity, Level level) {
        Vec3 targetPos;
        Vec3 userPos;
        // When the user is under a no-teleportation effect, players get a red spatial blockade
        // message and nothing else happens; no damage, swap or cooldown follows.
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }

        } else {
            Entity target;
            target = LegacySkillHelper.getTargetingEntity(entity, 30.0, 0.2, false, false);
            if (target instanceof LivingEntity livingTarget) {
                // A living target takes 350 fire damage with barrier bypass level 4 and burns for
                // 80 ticks; this hit lands before either teleport event is posted, so it still
                // applies when the swap is later cancelled.
                DamageSource fire = LegacyTensuraDamageSources.elementalAttack("tensura_fire", entity, false);
                ((TensuraDamageSource) fire).tensura$setBarrierBypassLevel(4.0F);
                livingTarget.hurt(fire, 350);
                livingTarget.setRemainingFireTicks(80);
            }

            // Re-acquire the target before swapping positions
            target = LegacySkillHelper.getTargetingEntity(entity, 30.0, 0.2, false, false);
            if (target == null) {
                return;
            }

            // Both positions are copied before anything moves, so the second setPos puts the user
            // at the target's original spot rather than at the target's new one.
            targetPos = new Vec3(target.getX(), target.getY(), target.getZ());
            userPos = new Vec3(entity.getX(), entity.getY(), entity.getZ());
            // The target's forced move to the user's position is posted first; cancelling it stops
            // the whole swap.
            ForcedTeleportationEvent event = new ForcedTeleportationEvent(target, entity, userPos.x, userPos.y, userPos.z);
            NeoForge.EVENT_BUS.post(event);
            if (!event.isCanceled()) {
                // The user's move to the target's position is posted second; cancelling it also
                // leaves both entities in place.
                EntityTeleportEvent teleportEvent = new EntityTeleportEvent(entity, target.getX(), target.getY(), target.getZ());
                NeoForge.EVENT_BUS.post(teleportEvent);
                if (!teleportEvent.isCanceled()) {
                    target.setPos(userPos.x, userPos.y, userPos.z);

                    entity.setPos(targetPos.x, targetPos.y, targetPos.z);

                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.0);
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 1.0);
                    level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    this.addMasteryPoint(instance, entity);
                    // Mastery and the cooldown of 3 are applied only after a completed swap.
                    SkillInstanceCompat.setCooldownForInstance(instance, 3);
                }
            }
        }
    }

    /**
     * Returns false only when the magicule check fails; otherwise it spawns one flame breath and
     * returns true.
     */
    public boolean Kaijinryu(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Magicules are checked only on ticks that are multiples of 20: at heldTicks 40 a failed
        // check stops the breath, while at heldTicks 45 the breath spawns without any check.
        if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) {
            return false;
        } else {
            // One mastery point every 100 held ticks, skipping tick 0: ticks 100 and 200 add
            // points, tick 0 does not.
            if (heldTicks % 100 == 0 && heldTicks > 0) {
                this.addMasteryPoint(instance, entity);
            }

            // A mastered instance breathes for 500 damage; otherwise the damage is 100.
            float damage = instance.isMastered(entity) ? 500.0F : 100.0F;

            // When reached from onHeld, the active mode is always 3.
            int breathMode = SkillInstanceCompat.getActiveMode(null, instance);
            BreathEntity.spawnBreathEntity(MiscEntityTypes.FLAME_BREATH.get(), entity, instance, damage, this, breathMode);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
    }

    // Hellfire method
    public void Hellfire(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        instance.getOrCreateTag();
        // Checked again here even though onPressed already checked, so direct callers of this
        // public method are stopped too.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        // The Hell Flare carries 1000 damage, an area life of 100 and an area radius of 20, with
        // the skill instance attached, and is added to the level only after setPosAndShoot has
        // placed and launched it.
        HellFlareProjectile projectile = new HellFlareProjectile(entity.level(), entity);
        projectile.setDamage(1000);
        projectile.setAreaLife(100);
        projectile.setAreaRadius(20);
        projectile.setSkill(instance);
        // The magicule cost is computed now and stored on the projectile.
        projectile.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        projectile.setPosAndShoot(entity);
        entity.level().addFreshEntity(projectile);

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.LARGE_SMOKE, 1.0);
    }

    // Trick method
    public void trick(LivingEntity entity, Level level) {
        Entity target;
        Vec3 targetPos;
        Vec3 userPos;
        // Same position swap as trickStar but without damage, mastery or cooldown, so it can be
        // repeated as long as magicules allow.
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }

        } else {
            // With no entity found, the method returns before the arm swing, so no animation
            // plays.
            target = LegacySkillHelper.getTargetingEntity(entity, 30.0, 0.2, false, false);
            if (target == null) {
                return;
            } else {
                // Swings the main hand before the swap so the cast is visible even if a teleport
                // event is later cancelled.
                entity.swing(InteractionHand.MAIN_HAND, true);
                targetPos = new Vec3(target.position().x(), target.position().y(), target.position().z());
                userPos = new Vec3(entity.position().x(), entity.position().y(), entity.position().z());
                ForcedTeleportationEvent event = new ForcedTeleportationEvent(target, entity, entity.position().x(), entity.position().y(), entity.position().z());
                NeoForge.EVENT_BUS.post(event);
                if (!event.isCanceled()) {
                    EntityTeleportEvent teleportEvent = new EntityTeleportEvent(entity, target.position().x(), target.position().y(), target.position().z());
                    NeoForge.EVENT_BUS.post(teleportEvent);
                    if (!teleportEvent.isCanceled()) {
                        // Fall distance is cleared and both entities are dismounted before moving,
                        // so they do not carry fall damage to the new spot or drag a mount along.
                        target.resetFallDistance();
                        target.unRide();
                        target.setPos(userPos);
                        // hasImpulse and hurtMarked are the vanilla flags that make the server
                        // resend movement, so clients see the jump right away.
                        target.hasImpulse = true;
                        target.hurtMarked = true;

                        entity.resetFallDistance();
                        entity.unRide();
                        // The user is placed with moveTo while the target is placed with setPos.
                        entity.moveTo(targetPos);
                        entity.hasImpulse = true;
                        entity.hurtMarked = true;

                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL, 1.0);
                        level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1.0);
                        level.playSound((Player) null, target.getX(), target.getY(), target.getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
            }
        }
    }
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        // Applies only when the entity is a Player and the skill sits in a slot; being toggled on
        // is needed only for the fire and dark multiplier below.
        if (entity instanceof Player player && this.isInSlot(entity)) {
            float damage = event.getAmount();
            DamageSource source = event.getSource();
            // The stored soulPercent is scaled by 10: a tag value of 0.5 becomes 5, and a missing
            // key gives 0.
            float soulPercent = instance.getOrCreateTag().getFloat("soulPercent") *10;
            // While toggled, fire or dark damage is multiplied by 4 before any other change: 100
            // incoming becomes 400.
            if (instance.isToggled() && (TensuraDamageHelper.isDarkDamage(source) || TensuraDamageHelper.isFireDamage(source))) {
                damage *= 4.0F;
            }
            // When the hit comes from spiritual magic, damage grows by (soulPercent + 10) percent
            // of the running amount: with soulPercent 5, 100 becomes 115, or 400 becomes 460 after
            // the fire multiplier.
            if (source instanceof TensuraDamageSource tensuraDamageSource) {
                ManasSkillInstance abi = tensuraDamageSource.tensura$getAbilityInstance();
                if (abi != null && (Object)abi.getSkill() instanceof SpiritualMagic) {
                    damage += damage * (soulPercent + 10.0F) / 100.0F;
                    TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                        int soulPoints = cap.getSoulPoints();
                        // The player also loses soulPercent percent of their soul points, cast
                        // down to an int: 200 points at soulPercent 5 lose 10, leaving 190; with
                        // soulPercent 0 nothing is taken.
                        int reduceBy = (int)((float)soulPoints * (soulPercent / 100.0F));
                        cap.setSoulPoints(soulPoints - reduceBy);
                    });
                }
            }

            // Always written back, so the event carries the original amount when no rule applied.
            event.setAmount(damage);
        }

    }
}
