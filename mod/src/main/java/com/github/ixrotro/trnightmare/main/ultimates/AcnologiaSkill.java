/*
 * Implements a toggleable ultimate skill with passive defences and five active abilities chosen by
 * a stored mode. Toggling on and off both go through activateAcnologiaEffects, which applies or
 * strips the debuff aura and creative-style flight. While toggled, onBeingDamaged and
 * getImmuneEffects shape incoming harm. The active mode is read from the instance for both key
 * presses and holds: modes 0 to 3 act once per press, and modes 4 and 5 charge a beam over held
 * ticks. The save point for mode 2 lives in the instance tag, written and read back through paired
 * helpers that must agree on key names and value order.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.advancement.TensuraAdvancements;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class AcnologiaSkill extends Skill {

    /**
     * Set true by onToggleOn and false by onToggleOff; it is held on the skill object itself
     * rather than in the instance tag.
     */
    private boolean isAcnologiaActive = false;
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/acnologia.png");
    }

    public AcnologiaSkill() {
        super(SkillType.ULTIMATE);
    }

    public double learningCost() {
        return 3000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 50000000.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The field is set before the effects run, so anything reading it during activation
        // already sees the new state.
        this.isAcnologiaActive = true;
        activateAcnologiaEffects(instance, entity, true);
    }
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.isAcnologiaActive = false;
        activateAcnologiaEffects(instance, entity, false);
    }

    /**
     * The resistances are learned only for non-temporary instances with non-negative mastery;
     * every kind of entity gets them, but only a server player reaches the advancement grant.
     */
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
            LegacySkillHelper.learnSkill(entity, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
            LegacySkillHelper.learnSkill(entity, ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
            LegacySkillHelper.learnSkill(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
            // Non-players return here, after all four resistances have been learned.
            if (!(entity instanceof ServerPlayer player)) return;
            TensuraAdvancements.grant(player, TensuraAdvancements.Adventure.MASTER_SMITH);
        }
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // While the skill is untoggled no immunities apply; once toggled, the six listed effects
        // are returned.
        if (!instance.isToggled()) {return Collections.emptyList();}
        return List.of(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
    }

    /**
     * Only toggled instances change damage, and the damage type picks one of three outcomes: magic
     * is absorbed, explosion and fire pass through unchanged, and everything else is halved.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        if (!instance.isToggled()) return;
        DamageSource source = event.getSource();
        float amount = event.getAmount();
        if (DamageSourceCompat.isMagic(source)) {
            event.setAmount(0.0F);
            // The heal is half the blocked amount, capped at missing health: 20 magic damage at 30
            // of 40 health heals min(10, 10) = 10 and grants 60 MP.
            entity.heal(Math.min(amount * 0.50F, entity.getMaxHealth() - entity.getHealth()));
            LegacySkillHelper.gainMP(entity, amount * 3.0, false);
            int amp = 0;
            MobEffectInstance current = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
            // An existing Magicule Regeneration raises the new amplifier by one, so repeated magic
            // hits stack it. Amplifier 2 becomes 3, and the 100-tick duration restarts each time.
            if (current != null) amp = current.getAmplifier() + 1;
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION), 100, amp, false, true));
            // Returning here keeps magic damage out of the halving branch below.
            return;
        }
        if (!DamageSourceCompat.isExplosion(source) && !DamageSourceCompat.isFire(source)) {
            event.setAmount(amount * 0.5F);
            // The mastered retaliation deals 5 magic damage to every living entity within 4 blocks
            // of the bounding box and sets its motion to 0.4 along the line away from the owner.
            if (instance.isMastered(entity)) {
                List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(4.0), e -> e != entity);
                for (LivingEntity target : nearby) {
                    target.hurt(entity.damageSources().indirectMagic(entity, entity), 5.0F);
                    target.setDeltaMovement(target.position().subtract(entity.position()).normalize().scale(0.4));
                }
            }
        }
    }

    private void activateAcnologiaEffects(ManasSkillInstance instance, LivingEntity entity, boolean isActive) {
        // An activation applies the aura, then flight; a deactivation removes both in the same
        // order.
        if (isActive) {
            applySuppressionAura(entity, instance);
            grantFlight(entity);
            return;
        }
        removeSuppressionAura(entity, instance);
        removeFlight(entity);
    }

    /**
     * Only players project the aura, and only while the instance reports itself toggled.
     */
    private void applySuppressionAura(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof Player player)) return;
        if (!instance.isToggled()) return;
        // The radius grows by one block per 100 mastery: mastery 0 gives 12 and mastery 1000 gives
        // 22.
        double radius = 12.0 + (instance.getMastery() / 100.0);
        AABB area = new AABB(player.blockPosition()).inflate(radius);
        List<LivingEntity> affected = player.level().getEntitiesOfClass(LivingEntity.class, area, candidate -> {
            // The filter drops the owner, dead entities and armor stands; allies are dropped later
            // in the loop.
            if (candidate == player || !candidate.isAlive()) return false;
            return !(candidate instanceof ArmorStand);
        });
        for (LivingEntity target : affected) {
            if (target.isAlliedTo(player)) continue;
            // Targets already under Dragon Maddness are skipped, so a second activation neither
            // refreshes nor strengthens the effect and plays no growl for them.
            if (!target.hasEffect(NightmareMobEffects.DRAGONMADDNESS)) {
                // The cast truncates mastery/50 before scaling it: mastery 250 gives 5 * 20 + 60 =
                // 160 ticks, and mastery 260 also gives 160.
                int duration = 60 + (int)(instance.getMastery() / 50.0) * 20;
                int amplifier = instance.isMastered(entity) ? 1 : 0;
                target.addEffect(new MobEffectInstance(NightmareMobEffects.DRAGONMADDNESS, duration, amplifier, false, true));
                target.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 0.7F, 0.4F + entity.getRandom().nextFloat() * 0.2F);
            }
        }
    }

    /**
     * The clean-up runs only for players whose instance is no longer toggled. It strips Dragon
     * Maddness from every living non-owner within a fixed 10 blocks, with no ally check.
     */
    private void removeSuppressionAura(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof Player player)) return;
        if (instance.isToggled()) return;
        double radius = 10.0;
        AABB area = new AABB(player.blockPosition()).inflate(radius);
        List<LivingEntity> affected = player.level().getEntitiesOfClass(LivingEntity.class, area, e -> e != player && e.isAlive() && !(e instanceof ArmorStand));
        for (LivingEntity target : affected) {
            if (target.hasEffect(NightmareMobEffects.DRAGONMADDNESS)) {
                target.removeEffect(NightmareMobEffects.DRAGONMADDNESS);
            }
        }
    }

    private void grantFlight(LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        // Flight is only switched on when the player lacks it, and onUpdateAbilities is called so
        // the changed abilities take effect.
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    private void removeFlight(LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        // Flight is kept when RaceUtils.canStillFly reports another source for it; otherwise both
        // mayfly and flying are cleared, which makes an airborne player fall.
        if (RaceUtils.canStillFly(player, true, true, true)) return;
        if (player.getAbilities().mayfly) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    public int getModes(ManasSkillInstance instance) {
        // Six modes are reported, but modes 4 and 5 share the World Erasure name and both charge
        // through onHeld.
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        // Cycles through 0 to 5 from the stored active mode and ignores the mode argument. Forward
        // from 5 gives 0, reverse from 0 gives 5.
        return reverse ? ((current == 0) ? 5 : current - 1) : ((current == 5) ? 0 : current + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        // Any value outside 0 to 5 yields an empty name.
        switch(mode) {
            case 0: component = Component.translatable("trnightmare.skill.mode.acnologia.voidroar"); break;
            case 1: component = Component.translatable("trnightmare.skill.mode.acnologia.dragonform"); break;
            case 2: component = Component.translatable("trnightmare.skill.mode.acnologia.timerift"); break;
            case 3: component = Component.translatable("trnightmare.skill.mode.acnologia.souleater"); break;
            case 4: case 5: component = Component.translatable("trnightmare.skill.mode.acnologia.worlderasure"); break;
            default: component = Component.empty(); break;
        }
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Every press first passes the magicule check, so no mode acts while the owner lacks
        // magicule.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        CompoundTag tag = instance.getOrCreateTag();
        int heldTicks = tag.getInt("heldTicks");
        // The mode argument is ignored in favour of the instance's stored active mode; mode 5 has
        // no case, so a press in that mode does nothing.
        switch(SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0: fireVoidRoar(instance, entity); break;
            case 1: toggleDragonForm(instance, entity); break;
            case 2: castTimeWinder(instance, entity); break;
            case 3: activateSoulEater(instance, entity); break;
            case 4: fireWorldErasure(instance, entity, heldTicks); break;
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Both World Erasure modes, 4 and 5, fire only while the key is held. A press has no held
        // ticks to pass, so onPressed's mode 4 returns at once.
        if (SkillInstanceCompat.getActiveMode(null, instance) < 4 || LegacySkillHelper.outOfMagicule(entity, instance)) return false;
        fireWorldErasure(instance, entity, heldTicks);
        return true;
    }

    private void fireVoidRoar(ManasSkillInstance instance, LivingEntity entity) {
        // One magicule cost is computed and passed as both members of the pair given to the beam.
        double cost = LegacySkillHelper.magiculeCost(this, entity, instance);
        Pair<Double,Double> costPair = Pair.of(cost, cost);
        BeamProjectile.spawnLastingBeam(MiscEntityTypes.BLACK_LIGHTNING_BLAST.get(), 555.0F, 0.0F, 2.0F, 30, 50.0F, 2.5F, entity.getEyePosition(), entity, instance, 0, costPair, costPair, 0);
        // The cooldown is 60 ticks once mastered and 200 before, and each cast adds a mastery
        // point.
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 60 : 200);
        instance.addMasteryPoint(entity);
    }

    private void toggleDragonForm(ManasSkillInstance instance, LivingEntity entity) {
        // The form flag is flipped in the tag for any entity, even though only players receive the
        // effects below.
        CompoundTag tag = instance.getOrCreateTag();
        boolean transforming = !tag.getBoolean("DragonForm");
        tag.putBoolean("DragonForm", transforming);
        if (!(entity instanceof Player player)) return;
        if (transforming) {
            // Each buff lasts 6000 ticks, five minutes at 20 ticks per second; amplifiers 3 and 2
            // are levels IV and III.
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 6000, 3));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 2));
            player.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, 6000, 0));
            grantFlight(player);
        } else {
            // Leaving the form only removes flight; the buffs run out on their own timers.
            removeFlight(player);
        }
    }

    /**
     * Standing with a saved point restores it, while crouching, or having no save, records a new
     * one, so a crouch overwrites an existing save.
     */
    public void castTimeWinder(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        boolean hasSave = tag.getBoolean("SavePoint");
        if (hasSave && !player.isCrouching()) {
            // The saved coordinates come back floored to a block position, so x 10.7 restores as
            // 10.
            BlockPos pos = readLocationFromTag(tag);
            ResourceKey<Level> dim = readLevelFromTag(tag);
            ArrayList<Object> stats = readStatsFromTag(tag);
            // Stats are restored before the move, so health, magicule, aura and spiritual health
            // return even if the target dimension cannot be found.
            restoreStats(player, stats);
            // A different dimension needs a cross-dimension move, which only happens when the
            // server knows the saved level; otherwise the player stays put.
            if (!player.level().dimension().equals(dim)) {
                ServerLevel target = player.getServer().getLevel(dim);
                if (target != null) LegacySkillHelper.moveAcrossDimensionTo(player, pos.getX(), pos.getY(), pos.getZ(), 1.0F, 1.0F, target);
            } else {
                player.teleportTo(pos.getX(), pos.getY(), pos.getZ());
            }
            player.displayClientMessage(Component.translatable("trnightmare.skill.acnologia.restore").withStyle(ChatFormatting.DARK_PURPLE), false);
            // The save is consumed after one restore and a 600-tick cooldown is set; saving sets
            // no cooldown.
            tag.putBoolean("SavePoint", false);
            SkillInstanceCompat.setCooldownForInstance(instance, 600);
        } else if (hasSave && !player.isCrouching()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.acnologia.already_saved").withStyle(ChatFormatting.GRAY), true);
        } else {
            ArrayList<Object> stats = createSaveState(player);
            writeStatsToTag(tag, stats, player);
            tag.putBoolean("SavePoint", true);
            player.displayClientMessage(Component.translatable("trnightmare.skill.acnologia.save").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    private void activateSoulEater(ManasSkillInstance instance, LivingEntity entity) {
        // Corpses are living entities within 10 blocks that are dead or dying and are not players.
        List<LivingEntity> dead = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0), e -> e.isDeadOrDying() && !(e instanceof Player));
        // Each corpse gives 10 health, 500 MP and a mastery point: three corpses give 30, 1500 and
        // 3. The 60-tick cooldown applies even when none are found.
        for (LivingEntity corpse : dead) {
            entity.heal(10.0F);
            LegacySkillHelper.gainMP(entity, 500, false);
            instance.addMasteryPoint(entity);
        }
        SkillInstanceCompat.setCooldownForInstance(instance, 60);
    }

    public boolean fireWorldErasure(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Zero held ticks means no charge yet, which is why a plain press in mode 4 returns false
        // here.
        if (heldTicks == 0) return false;
        int castTime = castingTime(instance, entity);
        // Mastery is awarded on multiples of 100 ticks past the cast time: unmastered, cast time
        // 100 pays at 200, 300 and so on; mastered, cast time 60 pays from 100.
        if (heldTicks % 100 == 0 && heldTicks > castTime) addMasteryPoint(instance, entity);
        // Once charged, a beam is spawned and the sound played on every call that reaches here,
        // for as long as the key is held.
        if (heldTicks >= castTime) {
            double cost = LegacySkillHelper.magiculeCost(this, entity, instance);
            Pair<Double,Double> costPair = Pair.of(cost, cost);
            BeamProjectile.spawnLastingBeam(MiscEntityTypes.BLACK_LIGHTNING_BLAST.get(), 1250.0F, 0.0F, 2.5F, 40, 20.0F, 3.0F, entity.getEyePosition(), entity, instance, 0, costPair, costPair, heldTicks);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 1.5F, 0.3F);
            return true;
        }
        // Before the cast time is reached, players only see charging particles; the return is true
        // either way so the hold continues.
        if (entity instanceof Player player) addCastingParticle(player, heldTicks);
        return true;
    }

    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery shortens the charge from 100 ticks to 60.
        return instance.isMastered(entity) ? 60 : 100;
    }

    public void addCastingParticle(Player player, int heldTicks) {
        // A particle is added only on every tenth held tick, two meters above the player's feet...
        // more exactly 1.5 blocks up, drifting upward.
        if (heldTicks % 10 == 0) {
            player.level().addParticle(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.5, player.getZ(), 0, 0.1, 0);
        }
    }

    /**
     * The list order is health as a Float, then magicule, aura and spiritual health as Doubles;
     * writeStatsToTag and restoreStats cast by these positions.
     */
    private ArrayList<Object> createSaveState(Player player) {
        float hp = player.getHealth();
        double mp = TensuraPlayerCapability.getMagicule(player);
        double ap = TensuraPlayerCapability.getAura(player);
        double shp = TensuraEPCapability.getSpiritualHealth(player);
        return new ArrayList<>(List.of(hp, mp, ap, shp));
    }

    private void restoreStats(Player player, ArrayList<Object> stats) {
        // Any list without exactly four entries is ignored and nothing is restored.
        if (stats.size() != 4) return;
        player.setHealth((Float) stats.get(0));
        TensuraPlayerCapability.setMagicule(player, (Double) stats.get(1));
        TensuraPlayerCapability.setAura(player, (Double) stats.get(2));
        TensuraEPCapability.setSpiritualHealth(player, (Double) stats.get(3));
    }

    private void writeStatsToTag(CompoundTag tag, ArrayList<Object> stats, Player player) {
        tag.putFloat("HP", (Float) stats.get(0));
        tag.putDouble("MP", (Double) stats.get(1));
        tag.putDouble("AP", (Double) stats.get(2));
        tag.putDouble("SHP", (Double) stats.get(3));
        tag.putDouble("PosX", player.getX());
        tag.putDouble("PosY", player.getY());
        tag.putDouble("PosZ", player.getZ());
        // The dimension is kept as its resource location string, which readLevelFromTag parses
        // back into a key.
        tag.putString("Level", player.level().dimension().location().toString());
    }

    private ArrayList<Object> readStatsFromTag(CompoundTag tag) {
        // The read-back list uses the same order and boxed types as createSaveState, so
        // restoreStats can cast it the same way.
        return new ArrayList<>(List.of(tag.getFloat("HP"), tag.getDouble("MP"), tag.getDouble("AP"), tag.getDouble("SHP")));
    }

    private BlockPos readLocationFromTag(CompoundTag tag) {
        // BlockPos.containing floors each coordinate, so the fractional part of the saved position
        // is lost.
        return BlockPos.containing(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
    }

    private ResourceKey<Level> readLevelFromTag(CompoundTag tag) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Level")));
    }
}
