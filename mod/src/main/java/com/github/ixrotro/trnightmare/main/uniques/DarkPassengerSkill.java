/*
 * Defines a toggleable unique skill with five modes. Modes 1 and 2 run while the key is held,
 * through onHeld, and modes 3 to 5 run on a key press, through onPressed. Both paths stop first
 * when the user is out of magicule. Toggling adds or removes a thought-acceleration bonus under
 * one fixed id and flips the isDarkBoosted flag, and while toggled the skill adds flat damage to
 * some hits by a slotted player. Held mode 1 pulls and hurts nearby non-allies; the pressed modes
 * store a subordinate, teleport behind a target, or strike nearby players.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DarkPassengerSkill extends Skill {
    /**
     * The same id is passed to the on and off calls, so toggle-off targets the bonus that
     * toggle-on added.
     */
    private static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "dark_passenger_thought_accel");
    /**
     * A field of this skill object, not data stored in the skill instance.
     */
    private boolean isDarkBoosted = false;
    public DarkPassengerSkill() { super(SkillType.UNIQUE); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/dark.png");
    }

    public double learningCost() { return 1500.0; }
    @Override public int getMaxMastery() { return 1000; }
    public double getObtainingEpCost() { return 95000.0; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        isDarkBoosted = true;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        isDarkBoosted = false;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource src, Changeable<Float> amount) {
        if (!isInSlot(entity) || !(entity instanceof Player)) return true;
        float dmg = amount.get();
        if (instance.isToggled() && (TensuraDamageHelper.isPhysicalAttack(src)
                || TensuraDamageHelper.isSpiritual(src)
                || TensuraDamageHelper.isDarkDamage(src)
                || TensuraDamageHelper.isCorrosion(src))) {
            dmg += 50.0F;
            amount.set(dmg);
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            // When magicule runs out, this returns early and the mode does not run.
            return true;
        }
        // Held modes dispatch on the instance's active mode, not on the mode argument. Any value
        // other than 1 or 2 does nothing.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 1 -> useDarkness(instance, entity, heldTicks);
            case 2 -> castDragonEater(instance, entity);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        // Pressed modes use the mode argument. Modes 1 and 2 fall through here because they belong
        // to onHeld.
        switch (mode) {
            case 3 -> performShadowStorage(instance, entity);
            case 4 -> performStepBehindTarget(instance, entity);
            case 5 -> castWorldOfDarkness(instance, entity, entity.level());
        }
    }

    public int getModes(ManasSkillInstance instance) { return 5; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles from 1 to 5 with wraparound: forward from 5 gives 1, reverse from 1 gives 5.
        return reverse
                ? (mode == 1 ? 5 : mode - 1)
                : (mode == 5 ? 1 : mode + 1);
    }

    /**
     * Names are keyed for values 1 to 5. Any other value shows an empty name.
     */
    @Override public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.dark_passenger.darkness");
            case 2 -> Component.translatable("trnightmare.skill.mode.dark_passenger.eater");
            case 3 -> Component.translatable("trnightmare.skill.mode.dark_passenger.storage");
            case 4 -> Component.translatable("trnightmare.skill.mode.dark_passenger.step");
            case 5 -> Component.translatable("trnightmare.skill.mode.dark_passenger.planet");
            default -> Component.empty();
        };
    }

    /**
     * Called on each held tick. Everything after the mastery step runs only on a server level, so
     * the sounds, the pull and the mist repeat every tick there.
     */
    public void useDarkness(ManasSkillInstance instance, LivingEntity living, int heldTicks) {
        if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(living, instance)) {
            return;
        }
        // The heldTicks > 0 test keeps tick 0 from counting, so ticks 60, 120 and 180 each add one
        // point.
        if (heldTicks > 0 && heldTicks % 60 == 0) {
            addMasteryPoint(instance, living);
        }

        Level lvl = living.level();
        if (!(lvl instanceof ServerLevel server)) {
            return;
        }

        lvl.playSound(null, living.getX(), living.getY(), living.getZ(),
                SoundEvents.SHULKER_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);

        TensuraParticleHelper.addServerParticlesAroundSelf(living, ParticleTypes.END_ROD, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(living, ParticleTypes.SQUID_INK, 1.0);
        server.sendParticles(ParticleTypes.REVERSE_PORTAL,
                living.getX(),
                living.getY() + living.getBbHeight() / 2,
                living.getZ(),
                10,
                0.08,
                0.08,
                0.08,
                0.15);

        // Targets are living entities within 10 blocks of the caster's box on each axis, excluding
        // the caster, dead entities and allies.
        List<LivingEntity> targets = lvl.getEntitiesOfClass(
                LivingEntity.class,
                living.getBoundingBox().inflate(10.0),
                e -> e != living && e.isAlive() && !e.isAlliedTo(living));

        if (!targets.isEmpty()) {
            // One damage source per tick, shared by every target and carrying the magicule cost
            // and the instance.
            DamageSource src = LegacyTensuraDamageSources.elementalAttack(
                    "tensura.dark_attack",
                    living,
                    LegacySkillHelper.magiculeCost(this, living, instance),
                    instance,
                    true);
            for (LivingEntity t : targets) {
                // Pull each target toward the caster
                Vec3 push = living.position().subtract(t.position()).normalize().scale(3.0);
                // The velocity is replaced, not added, so each target moves 3 blocks per tick
                // toward the caster. Setting hurtMarked makes the server send that motion to the
                // client.
                t.setDeltaMovement(push);
                t.hurtMarked = true;
                t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, false, false, false));
                t.hurt(src, 50.0F);
            }
        }

        // The mist is spawned every held tick, whether or not any target was found.
        int barMode = SkillInstanceCompat.getActiveMode(null, instance);
        Pair<Double, Double> mistCost = Pair.of(
                LegacySkillHelper.auraCost(this, living, instance),
                LegacySkillHelper.magiculeCost(this, living, instance));
        PredatorMistProjectile.spawnPredationMist(
                MiscEntityTypes.GLUTTONY_MIST.get(),
                living,
                instance,
                barMode,
                7.0F,
                mistCost,
                50.0F,
                1,
                true);
        lvl.playSound(null, living.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }


    private void castDragonEater(ManasSkillInstance instance, LivingEntity entity) {
        // Acts only in mode 2, on the server, for a sneaking player, and then only sets the
        // instance cooldown to 10.
        if(SkillInstanceCompat.getActiveMode(null, instance) !=2) return;
        if (entity.level().isClientSide) return;
        if (!(entity instanceof Player player)) return;
        if (!player.isShiftKeyDown()) return;
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
        return;
    }

    /**
     * Removes a subordinate within 5 blocks with discard, so it does not die. The caster gets a
     * shadow storage item only if it is a player; a non-player caster gets nothing, but the target
     * is still removed.
     */
    public void performShadowStorage(ManasSkillInstance instance, LivingEntity user) {
        Level lvl = user.level();
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user,5.0, false);
        if (target == null) { notify(user, "tensura.targeting.not_targeted"); return; }
        if (!canShadowStorage(target, user)) { notify(user, "tensura.targeting.not_allowed"); return; }
        lvl.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        ItemStack shadow = new ItemStack(TensuraMaterialItems.SHADOW_STORAGE.get());
        if (user instanceof Player p) p.getInventory().placeItemBackInInventory(shadow);
        target.discard();
    }
    private boolean canShadowStorage(LivingEntity target, LivingEntity user) {
        if (target instanceof Player) return false;
        if (!LegacySkillHelper.isSubordinate(user, target)) return false;
        // Reached only for a non-player subordinate, which must also be a monster or one for which
        // shouldConsumeAir is false.
        return target.getType().getCategory() == MobCategory.MONSTER || !Alignment.shouldConsumeAir(target);
    }

    public void performStepBehindTarget(ManasSkillInstance instance, LivingEntity user) {
        // Teleport blockade stops this before targeting. The target must be alive and within 20
        // blocks.
        if (MobEffectHelper.noTeleportation(user)) { notify(user,"tensura.skill.spatial_blockade"); return; }
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user,20.0, false);
        if (target == null || !target.isAlive()) { notify(user, "tensura.targeting.not_targeted"); return; }
        Level userLevel = user.level();
        // Offset from the target's body rotation to a spot behind it
        double radius = -1.5;
        float yaw = target.yBodyRot * ((float)Math.PI/180F);
        // For a yaw of 0 the offset is (0, -1.5). For a yaw of 90 degrees it is (1.5, 0).
        double ox = radius * -Mth.sin(yaw);
        double oz = radius * Mth.cos(yaw);
        BlockPos behind = BlockPos.containing(target.getX() + ox, target.getY(), target.getZ() + oz);
        // The spot is kept only when both feet and head blocks are free. Otherwise the user lands
        // in the target's own block, which is not checked.
        if (!isValidTeleportPosition(behind, userLevel)) behind = target.blockPosition();
        SubordinateHelper.removeSpecificTargetInRadius(user, 40.0, mob -> true);
        // BlockPos coordinates are whole numbers, so the user lands on a block corner, not its
        // center.
        user.teleportTo(behind.getX(), behind.getY(), behind.getZ());
        user.hurtMarked = true;
        userLevel.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
    private boolean isValidTeleportPosition(BlockPos pos, Level level) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }
    private void notify(LivingEntity e, String key) {
        if (e instanceof Player p) {
            p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), false);
        }
    }

    public void castWorldOfDarkness(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        boolean hitAny = false;

        // Skips the caster, players without skill storage, and invulnerable players. Every other
        // player within 8 blocks is hit.
        for (Player tp : level.getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(8.0D))) {
            if (tp == entity) continue;
            SkillStorage store = SkillAPI.getSkillsFrom(tp);
            if (store == null) continue;
            if (tp.getAbilities().invulnerable) continue;
            // Only learned skills that are Skill instances count. A player with no ULTIMATE skill
            // takes 500 damage and drowsiness at amplifier 10, against 1500 and amplifier 3 for
            // ultimate holders, each for 300 ticks.
            boolean hasUlt = store.getLearnedSkills().stream()
                    .map(ManasSkillInstance::getSkill)
                    .filter(Skill.class::isInstance)
                    .map(Skill.class::cast)
                    .anyMatch(s -> s.getType() == Skill.SkillType.ULTIMATE);
            if (hasUlt) {
                TensuraDamageHelper.directSpiritualHurt(tp, entity, 1500.0F, 0.0F);
                LegacySkillHelper.checkThenAddEffectSource(
                        tp,
                        entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                        300, 3, false, false, false, true);
            } else {
                TensuraDamageHelper.directSpiritualHurt(tp, entity, 500.0F, 0.0F);
                LegacySkillHelper.checkThenAddEffectSource(
                        tp,
                        entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                        300,
                        10,
                        false, false, false, true);
            }
            hitAny = true;
            TensuraParticleHelper.addServerParticlesAroundSelf(tp, NightmareParticles.BLACK_LIGHTNING_EFFECT.get(), 1.0D);
            TensuraParticleHelper.addServerParticlesAroundSelf(tp, NightmareParticles.DARK_RED_LIGHTNING_SPARK.get(), 1.0D);
        }

        // The cooldown of 300 and the roar apply only if someone was hit, so a cast with nobody in
        // range costs no cooldown.
        if (hitAny) {
            SkillInstanceCompat.setCooldownForInstance(instance, 300);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
