/*
 * Implements an eight-mode unique skill. onPressed sends modes 0–5 and 7 to one handler each,
 * chosen by SkillInstanceCompat's active mode, while mode 6 runs only from onHeld. The save mode
 * and onDeath share state in the instance's CompoundTag: a SavePoint flag plus saved HP, MP, AP,
 * SHP, position and dimension. Bravery adds transient attribute modifiers that canTick keeps alive
 * and onTick strips once Damage Resistance is gone. While the skill is toggled, onTick heals each
 * tick and onBeingDamaged treats fall and projectile damage differently.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.main.entity.beam.DeterminationRayProjectile;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.projectile.LightArrowProjectile;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GlitcherSkill extends Skill {
    public GlitcherSkill() {
        super(SkillType.UNIQUE);
    }
    protected static final UUID MULTILAYER = UUID.fromString("2c03b682-5705-11ee-8c99-0242ac120002");
    /**
     * Fixed id of the bravery attack modifier; the same id is checked with hasModifier before
     * adding and is what onTick removes, so at most one copy is ever applied.
     */
    private static final ResourceLocation GLITCHER_BRAVERY_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "glitcher_bravery_attack");
    private static final ResourceLocation GLITCHER_BRAVERY_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "glitcher_bravery_armor");
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/glitcher.png");
    }

    public double learningCost() {
        return 1000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 666799998D;
    }

    /**
     * Ignores the instance and always reports 8, matching the mode indices 0–7 named in
     * getModeName.
     */
    public int getModes(ManasSkillInstance instance) {
        return 8;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps in both directions using instance.getModes(); if that reports 8, forward from 7
        // gives 0 and reverse from 0 gives 7.
        if (reverse) return currentMode == 0 ? instance.getModes() - 1 : currentMode - 1;
        else return currentMode == instance.getModes() - 1 ? 0 : currentMode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 0: modeName = Component.translatable("trnightmare.skill.mode.glitcher.save"); break;
            case 1: modeName = Component.translatable("trnightmare.skill.mode.glitcher.determination"); break;
            case 2: modeName = Component.translatable("trnightmare.skill.mode.glitcher.kindness"); break;
            case 3: modeName = Component.translatable("trnightmare.skill.mode.glitcher.bravery"); break;
            case 4: modeName = Component.translatable("trnightmare.skill.mode.glitcher.integrity"); break;
            case 5: modeName = Component.translatable("trnightmare.skill.mode.glitcher.patience"); break;
            case 6: modeName = Component.translatable("trnightmare.skill.mode.glitcher.perseverance"); break;
            case 7: modeName = Component.translatable("trnightmare.skill.mode.glitcher.justice"); break;
            // Any index outside 0–7 gets an empty name rather than a translation key.
            default: modeName = Component.empty();
        }
        return modeName;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int modeIn) {
        //When skill is used
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        Level level = entity.level();
        // The key and modeIn arguments are not used; the mode comes from the instance itself. Mode
        // 6 has no case here because the barrier is driven by onHeld instead.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                useDeterminationSave(instance, entity);
                break;
            case 1:
                useDeterminationBeam(instance, entity, level);
                break;
            case 2:
                useKindnessHeal(instance, entity);
                break;
            case 3:
                useBraveryBuff(instance, entity);
                break;
            case 4:
                useIntegritySlash(instance, entity);
                break;
            case 5:
                usePatiencePull(instance, entity);
                break;
            case 7:
                useJustice(instance, entity);
                break;
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int held, int heldMode){
        // Returning false when out of magicule ends the hold; otherwise true keeps it going, so
        // the mode-6 handler is called again on each held callback.
        if(LegacySkillHelper.outOfMagicule(entity, instance)) return false;
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        CompoundTag nbt = instance.getOrCreateTag();
        int heldTicks = nbt.getInt("heldTicks");
        switch(mode){
            // Repeated calls are cheap because usePerseveranceBarrier does nothing while its
            // modifier is already present.
            case 6: usePerseveranceBarrier(instance, entity);break;
        }
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {

    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {

    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking continues after the toggle is off as long as either bravery modifier remains, so
        // onTick still gets the chance to strip them.
        return instance.isToggled() || hasAttributeApplied(entity, Attributes.ATTACK_DAMAGE, GLITCHER_BRAVERY_ATTACK)
                || hasAttributeApplied(entity, Attributes.ARMOR, GLITCHER_BRAVERY_ARMOR);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){
        // The bravery attack and armor bonuses end together with the resistance effect.
        if (!entity.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            AttributeInstance attackAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            AttributeInstance armorAttr = entity.getAttribute(Attributes.ARMOR);
            if (attackAttr != null) attackAttr.removeModifier(GLITCHER_BRAVERY_ATTACK);
            if (armorAttr != null) armorAttr.removeModifier(GLITCHER_BRAVERY_ARMOR);
        }
        if(instance.isToggled() && !entity.hasEffect(MobEffects.HARM)) {
            // With 200 max health this heals 0.5 per tick, about 10 per second at 20 ticks per
            // second; it is skipped while the HARM effect is present.
            entity.heal(entity.getMaxHealth()*0.0025F); //0.25% max hp per tick
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource src, float amount){
        // When untoggled every source returns true; when toggled, fall and projectile sources
        // return false and all others true.
        if(!instance.isToggled()) return true;
        return !DamageSourceCompat.isFall(src) && !DamageSourceCompat.isProjectile(src);
    }

    //SAVE POINT MODE
    public void useDeterminationSave(ManasSkillInstance instance, LivingEntity entity){
        // Only players can save or restore, since the state includes player capabilities and the
        // teleport calls need a Player.
        if(!(entity instanceof Player player))return;
        if(SkillInstanceCompat.getActiveMode(null,instance) != 0)return;
        CompoundTag nbt = instance.getOrCreateTag();
        boolean hasSave = nbt.getBoolean("SavePoint");
        // Three outcomes: a save exists and the player is not crouching, so restore; a save exists
        // and the player is crouching, so only the action-bar notice runs and the save is kept; no
        // save exists, so the current state is stored whether or not the player crouches.
        if(hasSave && !player.isCrouching()){
            //Save state exists → Restore
            BlockPos targetPos = readLocationFromTag(nbt);
            ResourceKey<Level> targetDim = readLevelFromTag(nbt);
            ArrayList<Object> restore = readStatsFromTag(nbt);
            // Stats are restored before the move, and the save is consumed even when the target
            // dimension cannot be found and the player stays put.
            restoreStats(player, restore);
            if (!player.level().dimension().equals(targetDim)) {
                ServerLevel targetLevel = player.getServer().getLevel(targetDim);
                if (targetLevel != null) {
                    LegacySkillHelper.moveAcrossDimensionTo(player, targetPos.getX(), targetPos.getY(), targetPos.getZ(), 1, 1, targetLevel);
                }
            } else {
                // Coordinates come from a BlockPos, so the player lands on the block corner; a
                // save at x 10.7 returns to x 10.
                player.teleportTo(targetPos.getX(), targetPos.getY(), targetPos.getZ());
            }
            player.displayClientMessage(Component.translatable("trnightmare.skill.glitcher.restore").withStyle(ChatFormatting.DARK_PURPLE), false);
            nbt.putBoolean("SavePoint", false);
            // The 600-tick cooldown is applied only after a restore; saving sets no cooldown.
            SkillInstanceCompat.setCooldownForInstance(instance, 600);
        } else if (hasSave && player.isCrouching()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.glitcher.already_saved").withStyle(ChatFormatting.GRAY), true);
        } else {
            //Save current state → Save
            ArrayList<Object> saveState =  createSaveState(player);
            writeStatsToTag(nbt, saveState, player);
            nbt.putBoolean("SavePoint", true);
            player.displayClientMessage(Component.translatable("trnightmare.skill.glitcher.save").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    //DETERMINATION MODE
    private void useDeterminationBeam(ManasSkillInstance instance, LivingEntity entity, Level level){
        if(SkillInstanceCompat.getActiveMode(null, instance) != 1)return;
        if(LegacySkillHelper.outOfMagicule(entity, instance))return;
        // Aims at an entity within 30 blocks; otherwise at the point the view ray hits within the
        // same range.
        Entity target = LegacySkillHelper.getTargetingEntity(entity, 30, false, false);
        Vec3 targetPos = target != null ? target.getEyePosition(): LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 30).getLocation();
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
        level.playSound((Player) null, targetPos.x(), targetPos.y(), targetPos.z(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 5.0F, 1.0F);
        ((ServerLevel)level).sendParticles(ParticleTypes.FLASH, targetPos.x(), targetPos.y(), targetPos.z(), 1, 0, 0, 0, 0);
        int rayAmount = instance.isMastered(entity) ? 6 : 1;
        boolean isMajin = TensuraEPCapability.isMajin(entity);
        float baseDamage = instance.isMastered(entity) ? 450 : 100;
        // Mastered casts fire 6 rays of 450 instead of 1 ray of 100; a majin caster doubles each
        // ray, so a mastered majin sends 6 rays of 900.
        float finalDamage = isMajin ? baseDamage*2f:baseDamage;
        for (int i = 0; i < rayAmount; i++) {
            // Rays are spread evenly around the target (degrees to radians)
            Vec3 startOffset = new Vec3(0, 1 - Math.random() * 2, 0.6).normalize().scale(20).yRot((float) (360f * i * 0.017453292519943295 / rayAmount));
            DeterminationRayProjectile ray = new DeterminationRayProjectile(level, entity);
            ray.setFollowingOwner(false);
            ray.setLife(20);
            ray.setSize(0.75F);
            ray.setRange(10);
            ray.setSkill(instance);
            Vec3 rayPos = targetPos.add(startOffset);
            // rayPos lies 20 blocks from the target, and stepping 10 blocks toward it spawns each
            // ray exactly 10 blocks from the target, the same as setRange(10).
            ray.setPos(rayPos.add(targetPos.subtract(rayPos).normalize().scale(10)));
            ray.setTargetPos(targetPos.x(), targetPos.y(), targetPos.z());
            ray.setDamage(finalDamage);
            ray.setMpCost(LegacySkillHelper.auraCost(this, entity, instance));
            level.addFreshEntity(ray);
            TensuraParticleHelper.addServerParticlesAroundSelf(ray, (ParticleOptions) NightmareParticles.DARK_RED_LIGHTNING_SPARK.get());
        }
    }

    //KINDNESS MODE
    private void useKindnessHeal(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) return;

        Level level = entity.level();

        // If sneaking, heal yourself
        LivingEntity target = entity.isShiftKeyDown() ? entity : LegacySkillHelper.getTargetingEntity(entity, 5.0, false);
        entity.swing(InteractionHand.MAIN_HAND, true);

        if (target != null) {
            addMasteryPoint(instance, entity); // Mastery gets leveled either way
            // A target that already has COSTLESS is not reapplied and gets the shield sound
            // instead; no cooldown is set on that path.
            if (!target.hasEffect(NightmareMobEffects.COSTLESS)) {
                // Lasts 40 ticks, with amplifier 5 when mastered and 1 otherwise.
                MobEffectInstance regenEffect = new MobEffectInstance(NightmareMobEffects.COSTLESS, 40, instance.isMastered(entity) ? 5 : 1, false, false, true);
                LegacySkillHelper.checkThenAddEffectSource(target, entity, regenEffect);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART, 1.0);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.2F);
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
            } else {
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.6F, 0.8F);
            }
        }
    }

    //BRAVERY MODE
    private void useBraveryBuff(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 3) return;

        Level level = entity.level();
        // Mastered gives 400 ticks at amplifier 1, otherwise 200 ticks at amplifier 0.
        int duration = instance.isMastered(entity) ? 20 * 20 : 10 * 20;
        int amplifier = instance.isMastered(entity) ? 1 : 0;
        MobEffectInstance resistance = new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, amplifier, false, false);
        LegacySkillHelper.checkThenAddEffectSource(entity, entity, resistance); //Damage resistance
        AttributeInstance attackAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armorAttr = entity.getAttribute(Attributes.ARMOR);
        // Because of the hasModifier guard, a recast refreshes the resistance but never raises the
        // bonus: casting unmastered and then mastered while the first is active leaves attack at
        // +35.
        if (attackAttr != null && !attackAttr.hasModifier(GLITCHER_BRAVERY_ATTACK)) {
            // Transient modifiers are not written to saved data; they are removed in onTick once
            // resistance lapses.
            attackAttr.addTransientModifier(new AttributeModifier(
                    GLITCHER_BRAVERY_ATTACK,
                    instance.isMastered(entity) ? 70.0 : 35.0,
                    AttributeModifier.Operation.ADD_VALUE));
        }

        if (armorAttr != null && !armorAttr.hasModifier(GLITCHER_BRAVERY_ARMOR)) {
            armorAttr.addTransientModifier(new AttributeModifier(
                    GLITCHER_BRAVERY_ARMOR,
                    instance.isMastered(entity) ? 80.0 : 40.0,
                    AttributeModifier.Operation.ADD_VALUE));
        }

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 0.7F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.2F, 1.0F);

        addMasteryPoint(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 8 : 12);
    }

    //INTEGRITY MODE
    private void useIntegritySlash(ManasSkillInstance instance, LivingEntity entity){
        if(SkillInstanceCompat.getActiveMode(null,instance) != 4) return;
        SeveranceCutterProjectile spaceCutter = new SeveranceCutterProjectile(entity.level(), entity);
        // Mastered gives damage 300 and size 8; otherwise damage 50 and size 5.
        spaceCutter.setDamage(isMastered(instance, entity) ? 300: 50);
        spaceCutter.setSize(isMastered(instance, entity) ? 8 : 5);
        spaceCutter.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        spaceCutter.setSkill(instance);
        spaceCutter.setNoGravity(true);
        // setPosAndShoot runs first and setPosDirection then moves the cutter to the middle spawn
        // position, so this order decides where it appears.
        spaceCutter.setPosAndShoot(entity);
        spaceCutter.setPosDirection(entity, TensuraFlyingProjectile.PositionDirection.MIDDLE);
        entity.level().addFreshEntity(spaceCutter);
        // Mastery and the 3-tick cooldown apply on every cast, since no target is needed.
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 3);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.swing(InteractionHand.OFF_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    //PATIENCE MODE
    private void usePatiencePull(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 5) return;
        if(LegacySkillHelper.outOfMagicule(entity, instance)) return;
        // The reach is 20 blocks when mastered and 12 otherwise.
        int distance = instance.isMastered(entity) ? 20 : 12;
        Entity target = LegacySkillHelper.getTargetingEntity(entity, distance, false, true);
        // The caster itself and non-living entities are ignored, and then no cooldown or mastery
        // is given.
        if (target instanceof LivingEntity livingTarget && target != entity) {
            // The direction is normalized in 3D before y is replaced with 0.25, so a height gap
            // shortens the horizontal pull below 1.5. A target at the caster's exact position gets
            // a zero vector and only lifts.
            Vec3 direction = entity.position().subtract(livingTarget.position()).normalize().scale(1.5);
            livingTarget.setDeltaMovement(direction.x, 0.25, direction.z);
            // Setting hurtMarked makes the server send the new velocity to clients; without it the
            // pull may not show up.
            livingTarget.hurtMarked = true;
            // Paralysis lasts 200 ticks (10 seconds) at amplifier 0.
            livingTarget.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 200, 0, false, true, true));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 1.0F, 0.8F);
            instance.addMasteryPoint(entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 1);
        }
    }

    //JUSTICE MODE
    public void useJustice(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 7) return;
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        // Mastery is granted before any target is looked up, so every cast that passes the
        // magicule check earns it.
        addMasteryPoint(instance, entity);

        Level level = entity.level();
        int distance = instance.isMastered(entity) ? 15 : 5;
        Entity target = LegacySkillHelper.getTargetingEntity(entity, distance, false, true);

        Vec3 pos;
        if (target != null) {
            pos = target.getEyePosition();
        } else {
            BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(entity.level(), entity, ClipContext.Fluid.NONE, distance);
            // With no entity hit, the aim point is the block hit location raised by 0.5.
            pos = result.getLocation().add(0, 0.5, 0);
        }

        if (instance.isMastered(entity)) {
            // Mastered casts spawn two rings of 10 arrows at radii 2 and 4, 20 arrows in all;
            // unmastered casts spawn one ring of 10 at radius 3.
            spawnLightArrows(instance, entity, pos, 10, 2);
            spawnLightArrows(instance, entity, pos, 10, 4);
        } else {
            spawnLightArrows(instance, entity, pos, 10, 3);
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Spawns arrows evenly around a horizontal circle and aims each one at the center.
     */
    private void spawnLightArrows(ManasSkillInstance instance, LivingEntity entity, Vec3 pos, int arrowAmount, double distance) {
        for (int i = 0; i < arrowAmount; i++) {
            // Arrows are evenly spaced by angle; with 10 arrows each step is 36 degrees.
            double angle = Math.toRadians(360.0 / arrowAmount * i);
            double xOffset = distance * Math.cos(angle);
            double zOffset = distance * Math.sin(angle);
            // For radius 2, i = 0 starts at (pos.x + 2, pos.y + 0.5, pos.z); the 0.5 lift makes
            // each arrow angle slightly downward toward pos.
            Vec3 arrowPos = pos.add(xOffset, 0.5, zOffset);
            LightArrowProjectile arrow = new LightArrowProjectile(entity.level(), entity);
            arrow.setPos(arrowPos);
            Vec3 direction = pos.subtract(arrowPos).normalize();
            arrow.shoot(direction.x, direction.y, direction.z, 2.0f, 0.0f);
            arrow.setLife(50);
            arrow.setDamage(160.0F);
            // The magicule cost is split across the ring, so 10 arrows each carry one tenth; the
            // mastered two-ring cast sets twice the per-cast cost in total.
            arrow.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance) / arrowAmount);
            arrow.setSkill(instance);
            entity.level().addFreshEntity(arrow);
        }
    }

    //PERSEVERANCE MODE
    public static final ResourceLocation PRES_BARRIER = ResourceLocation.fromNamespaceAndPath("trnightmare","glitcher_pres_barrier");
    /**
     * Has no mode check of its own and relies on onHeld calling it only in mode 6.
     */
    private void usePerseveranceBarrier(ManasSkillInstance instance, LivingEntity entity){
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr != null && !attr.hasModifier(PRES_BARRIER)) {
            // Barrier points are twice max health; 40 max health gives 80 points.
            double barrierPoints = entity.getMaxHealth() * 2.0;
            // Added as a permanent modifier that this class never removes, so once applied, later
            // holds do nothing, including no cooldown and no mastery.
            attr.addPermanentModifier(new AttributeModifier(PRES_BARRIER, barrierPoints, AttributeModifier.Operation.ADD_VALUE));
            entity.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.5F);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            instance.addMasteryPoint(entity);
        }
    }

    //When the owner dies
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source){
        // Returns true for non-players and for players without a save; returns false only after a
        // revive from a save.
        CompoundTag nbt = instance.getOrCreateTag();
        if (!(entity instanceof Player player)) return true;
        if(nbt.getBoolean("SavePoint")) {
            // restoreStats later overwrites this 1 with the saved HP, because readStatsFromTag
            // always returns four values.
            player.setHealth(1);
            // 60 ticks of invulnerability cover the teleport right after the revive.
            player.invulnerableTime = 60;
            ArrayList<Object> restore = readStatsFromTag(nbt);
            restoreStats(player, restore);
            BlockPos targetPos = readLocationFromTag(nbt);
            ResourceKey<Level> targetDim = readLevelFromTag(nbt);
            if (!player.level().dimension().equals(targetDim)) {
                ServerLevel targetLevel = player.getServer().getLevel(targetDim);
                if (targetLevel != null) {
                    LegacySkillHelper.moveAcrossDimensionTo(player, targetPos.getX(), targetPos.getY(), targetPos.getZ(), 1, 1, targetLevel);
                }
            } else {
                player.teleportTo(targetPos.getX(), targetPos.getY(), targetPos.getZ());
            }
            player.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
            player.displayClientMessage(Component.translatable("trnightmare.skill.glitcher.death_restore").withStyle(ChatFormatting.DARK_PURPLE), false);
            nbt.putBoolean("SavePoint", false);
            // The cooldown here is 1200 ticks (60 seconds), longer than the 600 set after a manual
            // restore.
            SkillInstanceCompat.setCooldownForInstance(instance, 20 * 60);
            return false;
        }
        return true;
    }

    //HELPER FUNCTIONS FOR SAVING THE PLAYER STATS

    private ArrayList<Object> createSaveState(Player player){
        float hp = player.getHealth();
        double mp = TensuraPlayerCapability.getMagicule(player);
        double ap = TensuraPlayerCapability.getAura(player);
        double shp = TensuraEPCapability.getSpiritualHealth(player);
        return new ArrayList<>(List.of(hp, mp, ap, shp));
    }

    private void restoreStats(Player player, ArrayList<Object> restore){
        // Values are read back by index with casts, so the order and boxed types here must match
        // createSaveState and readStatsFromTag; a list of any other size is ignored.
        if(restore.size() == 4){
            player.setHealth((Float) restore.get(0));
            TensuraPlayerCapability.setMagicule(player, (Double) restore.get(1));
            TensuraPlayerCapability.setAura(player, (Double) restore.get(2));
            TensuraEPCapability.setSpiritualHealth(player, (Double) restore.get(3));
        }
    }

    /**
     * Stores the four stats plus raw double position and the dimension's id string, which
     * readLocationFromTag and readLevelFromTag later consume.
     */
    private void writeStatsToTag(CompoundTag nbt, ArrayList<Object> stats, Player player) {
        nbt.putFloat("HP", (Float) stats.get(0));
        nbt.putDouble("MP", (Double) stats.get(1));
        nbt.putDouble("AP", (Double) stats.get(2));
        nbt.putDouble("SHP", (Double) stats.get(3));
        nbt.putDouble("PosX", player.getX());
        nbt.putDouble("PosY", player.getY());
        nbt.putDouble("PosZ", player.getZ());
        nbt.putString("Level", player.level().dimension().location().toString());
    }

    private ArrayList<Object> readStatsFromTag(CompoundTag nbt) {
        // CompoundTag getters return zero for missing keys, so a tag without saved stats yields
        // four zero values.
        return new ArrayList<>(List.of(
                nbt.getFloat("HP"),
                nbt.getDouble("MP"),
                nbt.getDouble("AP"),
                nbt.getDouble("SHP")
        ));
    }

    private BlockPos readLocationFromTag(CompoundTag nbt){
        // BlockPos.containing floors each axis, so a save at (10.7, 64.0, -3.2) becomes (10, 64,
        // -4).
        return BlockPos.containing(
                nbt.getDouble("PosX"),
                nbt.getDouble("PosY"),
                nbt.getDouble("PosZ")
        );
    }

    //Reads the saved dimension so the player can be moved back into it
    private ResourceKey<Level> readLevelFromTag(CompoundTag nbt){
        // Parses the id string written by writeStatsToTag back into a dimension key for the
        // equality check and the level lookup.
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(nbt.getString("Level")));
    }

}
