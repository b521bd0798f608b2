/*
 * Implements an ultimate skill with a toggled state and five named modes. Toggling on or off calls
 * activateAcnologiaEffects, which applies or clears the DRAGONMADDNESS aura and grants or removes
 * flight; while toggled, getImmuneEffects and onBeingDamaged add immunities and damage handling.
 * onPressed picks a mode action from instance.getMode(), and onHeld counts held ticks in the
 * instance tag so that mode 5 charges before it fires. Per-instance state lives in that
 * CompoundTag: heldTicks, the DragonForm flag and the time-winder save (stats, position and level
 * id).
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.effect.skill.debuff.MagicInterferenceEffect;
import com.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class AcnologiaSkill extends Skill {
    private boolean isAcnologiaActive = false;

    @Override
    public ResourceLocation getSkillIcon(){
        return new ResourceLocation("trnightmare","textures/skill/acnologia.png");
    }
    public AcnologiaSkill(){
        super(SkillType.ULTIMATE);
    }

    public double learningCost(){
        return 3000;
    }
    public int getMaxMastery(){
        return 1000;
    }
    @Override
    public double getObtainingEpCost(){
        return 50000000.0;
    }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        isAcnologiaActive = true;

        // The aura step inside returns early unless instance.isToggled() is already true when this
        // runs.
        activateAcnologiaEffects(instance, entity, true);
    }
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isAcnologiaActive = false;

        // removeSuppressionAura proceeds only if instance.isToggled() is already false at this
        // point.
        activateAcnologiaEffects(instance, entity, false);
    }
    //When learned, grant the nullification resistances and the advancement
    @Override
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // The mastery check passes for any non-negative mastery, so the real gate is
        // isTemporarySkill: temporary copies grant nothing.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            SkillUtils.learnSkill(entity, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
            SkillUtils.learnSkill(entity, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
            SkillUtils.learnSkill(entity, ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
            SkillUtils.learnSkill(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
            if (entity instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer)entity;
                TensuraAdvancementsHelper.grant(player, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
            }


        }
    }
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Nine effects while toggled and an empty list otherwise, so immunity follows the toggle
        // state.
        return !instance.isToggled() ? Collections.emptyList() : List.of((MobEffect) TensuraMobEffects.ANTI_SKILL.get(), (MobEffect)TensuraMobEffects.SPATIAL_BLOCKADE.get(), (MobEffect) TensuraMobEffects.MAGIC_INTERFERENCE.get(), (MobEffect)TensuraMobEffects.BLACK_BURN.get(), (MobEffect)TensuraMobEffects.MAGICULE_POISON.get(), (MobEffect) MysticismMobEffects.TIMESTOP.get(), (MobEffect) MysticismMobEffects.TIMESTOP_CORE.get(), (MobEffect)MysticismMobEffects.MARKED_FOR_DEATH.get(), (MobEffect)TensuraMobEffects.SEVERANCE_BLADE.get());
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        if(!instance.isToggled()){
            return;
        }
        DamageSource source = event.getSource();
        float amount = event.getAmount();

        // Damage whose source passes m_19387_ is cancelled and converted. For example, with amount
        // 20 the damage becomes 0, m_5634_ gets min(10, m_21233_ minus m_21223_), and 60 MP is
        // gained.
        if (source.m_19387_()) {
            event.setAmount(0.0F);
            entity.m_5634_(Math.min(amount * 0.5F, entity.m_21233_() - entity.m_21223_()));
            SkillHelper.gainMP(entity, (amount * 3.0F));
            int amp = 0;
            
            // Each such hit re-applies MAGICULE_REGENERATION for 100 ticks at one amplifier above
            // the current one, starting at 0, so repeated hits within the window stack it: 0, 1, 2
            // and so on.
            MobEffectInstance current = entity.m_21124_((MobEffect)TensuraMobEffects.MAGICULE_REGENERATION.get());
            if (current != null) {
               amp = current.m_19564_() + 1;
            }
            entity.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.MAGICULE_REGENERATION.get(), 100, amp, false, true));
            
        } else if (!source.m_19372_() && !source.m_19384_()) {
            event.setAmount(amount * 0.5F);
            if (instance.isMastered(entity)) {
                // Once mastered, each halved hit also strikes every LivingEntity in the entity's
                // box grown by 4, except the entity itself. Each is hit for 5 damage via
                // DamageSource.m_19367_ and passed to m_20256_ a vector built from the two
                // positions and scaled by 0.4.
                List<LivingEntity> nearby = entity.f_19853_.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(4.0), e -> e != entity);


                for (LivingEntity target : nearby) {
                    target.m_6469_(DamageSource.m_19367_(entity,entity), 5.0F);
                    target.m_20256_(target.m_20182_().m_82546_(entity.m_20182_()).m_82541_().m_82490_(0.4));
                }
            }
        }
    }
    private void activateAcnologiaEffects(ManasSkillInstance instance, LivingEntity entity, boolean isActive) {
        if (isActive) {
            applySuppressionAura(entity, instance);
            grantFlight(entity);
        } else {
            removeSuppressionAura(entity, instance);
            removeFlight(entity);
        }
    }
    private void applySuppressionAura(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            if (!(instance).isToggled()) return;
            // getMastery yields an int here, so both divisions truncate. Mastery 250 gives a
            // radius of 12 + 2 = 14 and a duration of 60 + 5 * 20 = 160 ticks; mastery 1000 gives
            // 22 and 460 ticks.
            double radius = 12 + (instance.getMastery() / 100);  // range += your mastery
            AABB area = new AABB(player.m_20183_()).m_82400_(radius);
            // Excludes the caster, armor stands and entities failing m_6084_.
            List<LivingEntity> affected = player.m_9236_().m_6443_(LivingEntity.class, area, (candidate) ->
                            candidate != player && candidate.m_6084_() && !(candidate instanceof ArmorStand)
            );
            for (LivingEntity target : affected) {
                // Targets for which m_7307_(player) is true are left alone.
                if (target.m_7307_(player)) {
                    continue;
                }
                // Targets already carrying DRAGONMADDNESS are not refreshed, so their duration and
                // amplifier stay as first set and the sound plays only for new victims.
                if (!target.m_21023_(NightmareMobEffects.DRAGONMADDNESS.get())) {
                    int duration = 60 + (instance.getMastery() / 50) * 20;
                    int amplifier = (instance.isMastered(entity)) ? 1 : 0;
                    target.m_7292_(new MobEffectInstance(NightmareMobEffects.DRAGONMADDNESS.get(), duration, amplifier, false, true));
                    // Pitch is 0.4 plus 0.2 times a value drawn from the caster's random source.
                    target.f_19853_.m_6263_((Player)null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE , 0.7f, 0.4f + entity.m_217043_().m_188501_() * 0.2f);
                }
            }
        }
    }
    private void removeSuppressionAura(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            if ((instance).isToggled()) return;
            // Uses a fixed 10-block radius, independent of mastery, and strips DRAGONMADDNESS from
            // every matching entity regardless of who applied it.
            double radius = 10.0;
            AABB area = new AABB(player.m_20183_()).m_82400_(radius);
            List<LivingEntity> affected = player.m_9236_().m_6443_(LivingEntity.class, area, (e) ->
                            e != player && e.m_6084_() && !(e instanceof ArmorStand)
            );
            for (LivingEntity target : affected) {
                if (target.m_21023_(NightmareMobEffects.DRAGONMADDNESS.get())) {
                    target.m_21195_(NightmareMobEffects.DRAGONMADDNESS.get());
                }
            }
        }
    }
    private void grantFlight(LivingEntity entity) {
        if (entity instanceof Player player) {
            // The flag is set and m_6885_ is called only when the flag is off, so repeated grants
            // do nothing.
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        }
    }

    private void removeFlight(LivingEntity entity) {
        if (entity instanceof Player player) {
            // Flight stays if MagicInterferenceEffect.canStillFly returns true; otherwise both
            // ability flags are cleared and m_6885_ is called.
            if (!MagicInterferenceEffect.canStillFly(player) && player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }
    }
    public int modes(){
        return 6;
    }
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance,boolean reverse){
        int current = instance.getMode();
        // Cycles 1 through 6 with wraparound: forward from 6 gives 1, reverse from 1 gives 6, and
        // reverse from 4 gives 3.
        return reverse ? (current == 1 ? 6 : current - 1) : (current == 6 ? 1 : current + 1);
    }
    public Component getModeName(int mode){
        MutableComponent modeName;
        switch (mode){
            case 1 -> modeName = Component.m_237115_("trnightmare.skill.mode.acnologia.voidroar");
            case 2 -> modeName = Component.m_237115_("trnightmare.skill.mode.acnologia.dragonform");
            case 3 -> modeName = Component.m_237115_("trnightmare.skill.mode.acnologia.timerift");
            case 4 -> modeName = Component.m_237115_("trnightmare.skill.mode.acnologia.souleater");
            case 5 -> modeName = Component.m_237115_("trnightmare.skill.mode.acnologia.worlderasure");
            // Any mode without a case, including 6, gets an empty component.
            default -> modeName = Component.m_237119_();
        }
        return modeName;
    }
    public void onPressed(ManasSkillInstance instance, LivingEntity entity){
        if(SkillHelper.outOfMagicule(entity, instance)){
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Each press resets heldTicks to 0, so the value read back is always 0. Mode 5 therefore
        // reaches fireWorldErasure with 0, which returns at once; only onHeld's counting can fire
        // it.
        tag.m_128405_("heldTicks", 0);
        int heldTicks = tag.m_128451_("heldTicks");
        switch(instance.getMode()){
            case 1 -> {
                fireVoidRoar(instance,entity);
            }
            case 2 -> {
                toggleDragonForm(instance,entity);
            }
            case 3 -> {
                castTimeWinder(instance,entity);
            }
            case 4 -> {
                activateSoulEater(instance,entity);
            }
            case 5 -> {
                fireWorldErasure(instance,entity,heldTicks);
            }
        }
    }
    /**
     * Only mode 5 acts while held. heldTicks is kept in the instance tag: onPressed resets it and
     * each held tick counts it up.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity){
        CompoundTag tag = instance.getOrCreateTag();
        // The counter rises before the magicule check, so ticks spent out of magicule still count
        // toward the cast time.
        int heldTicks = tag.m_128451_("heldTicks") + 1;
        tag.m_128405_("heldTicks", heldTicks);

        if(SkillHelper.outOfMagicule(entity,instance)){
            return;
        }
        if(instance.getMode()==5){
            fireWorldErasure(instance,entity,heldTicks);
        }
    }

    //1
    private void fireVoidRoar(ManasSkillInstance instance, LivingEntity entity) {
        // The cost from magiculeCost is passed twice to the beam. The cooldown is 60 ticks once
        // mastered and 200 before.
        double cost = this.magiculeCost(entity, instance);

        BeamProjectile.spawnLastingBeam((EntityType) TensuraEntityTypes.BLACK_LIGHTNING_BLAST.get(),555,
                2.0F, 30, 50.0F, 2.5F, entity.m_146892_(), entity, instance, cost, cost, 0);

        instance.setCoolDown((instance.isMastered(entity)) ? 60 : 200);
        instance.addMasteryPoint(entity);

    }
    //2
    private void toggleDragonForm(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();

        // The stored flag flips on each press.
        boolean dragonForm = tag.m_128471_("DragonForm");

        boolean newState = !dragonForm;
        tag.m_128379_("DragonForm", newState);
        if (entity instanceof Player) {
            Player player = (Player)entity;
            // Entering applies STRENGTHEN at amplifier 3, f_19606_ at amplifier 2 and COSTLESS for
            // 6000 ticks each, plus flight. Leaving only calls removeFlight and leaves those
            // effects running.
            if(newState){
                player.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.STRENGTHEN.get(), 6000, 3));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 6000, 2));
                player.m_7292_(new MobEffectInstance(NightmareMobEffects.COSTLESS.get(),6000,0));

                // With a Player argument this resolves to the Player overload further down, which
                // behaves like the LivingEntity one.
                grantFlight(player);
            } else {
                removeFlight(player);
            }
        }


    }
    //3
    public void castTimeWinder(ManasSkillInstance instance, LivingEntity entity){
        if(entity instanceof Player) {
            Player player = (Player)entity;
            CompoundTag tag = instance.getOrCreateTag();
            boolean hasSave = tag.m_128471_("SavePoint");

            // A stored save point with m_6047_ false triggers a restore. Otherwise the press falls
            // through to the save branch, so pressing while m_6047_ is true overwrites an existing
            // save.
            if (hasSave && !player.m_6047_()) {
                // Restore mode
                BlockPos pos = this.readLocationFromTag(tag);
                ResourceKey<Level> levelKey = this.readLevelFromTag(tag);
                ArrayList<Object> stats = this.readStatsFromTag(tag);

                // Stats are restored before the move. If the saved level cannot be resolved, the
                // player stays put, but the stats are still restored and the save is still
                // consumed.
                this.restoreStats(player, stats);

                if (!player.f_19853_.m_46472_().equals(levelKey)) {
                    ServerLevel targetLevel = player.m_20194_().m_129880_(levelKey);
                    if (targetLevel != null) {
                        SkillHelper.moveAcrossDimensionTo(player,pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 1.0F, 1.0F, targetLevel);
                    }
                } else {
                    // Same-level restores use m_6021_ on the stored coordinates, which were turned
                    // into a BlockPos when read.
                    player.m_6021_((double) pos.m_123341_(), (double) pos.m_123342_(), (double) pos.m_123343_());
                }

                player.m_5661_(Component.m_237115_("trnightmare.skill.acnologia.restore").m_130940_(ChatFormatting.DARK_PURPLE), false);

                // Clearing the flag makes the next press save again. The 600-tick cooldown is set
                // only on restore; saving sets none.
                tag.m_128379_("SavePoint", false);
                instance.setCoolDown(600);

            } else if (hasSave && !player.m_6047_()) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.acnologia.already_saved").m_130940_(ChatFormatting.GRAY), true);

            } else {
                // Save mode
                ArrayList<Object> stats = this.createSaveState(player);
                this.writeStatsToTag(tag, stats, player);

                tag.m_128379_("SavePoint", true);
                player.m_5661_(Component.m_237115_("trnightmare.skill.acnologia.save").m_130940_(ChatFormatting.LIGHT_PURPLE), false);

            }
        }
    }
    //4
    private void activateSoulEater(ManasSkillInstance instance, LivingEntity entity) {
        // Matches entities within the caster's box grown by 10 that pass m_21224_ and are not
        // players.
        List<LivingEntity> dead = entity.f_19853_.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(10.0), e -> (e.m_21224_() && !(e instanceof Player)));


        if (!dead.isEmpty()) {
            // Each match gives m_5634_(10), 500 MP and a mastery point, so three matches give 30,
            // 1500 MP and three points. The 60-tick cooldown applies even when nothing matches.
            for (LivingEntity corpse : dead) {
                entity.m_5634_(10.0F);
                SkillHelper.gainMP(entity, 500);
                instance.addMasteryPoint(entity);
            }
        }

        instance.setCoolDown(60);
    }

    //5
    public boolean fireWorldErasure(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // A zero count comes from onPressed and does nothing.
        if (heldTicks == 0) {
            return false;
        }
        int castTime = this.castingTime(instance, entity);
        // Mastery is earned every 100 held ticks strictly past the cast time. Unmastered (castTime
        // 100) it first comes at tick 200; mastered (castTime 60) it comes at tick 100.
        if (heldTicks % 100 == 0 && heldTicks > castTime) {
            this.addMasteryPoint(instance, entity);
        }

        // From castTime on, a beam is spawned and the sound played on every held tick that gets
        // here. Before that, players get a particle every 10 ticks. The method returns true in
        // both cases.
        if (heldTicks >= castTime) {
            double cost = this.magiculeCost(entity, instance);

            BeamProjectile.spawnLastingBeam((EntityType)TensuraEntityTypes.BLACK_LIGHTNING_BLAST.get(), 1250.0F,
                    2.5F, 40, 20.0F, 3.0F, entity.m_146892_(), entity, instance, cost, cost, heldTicks);

            entity.f_19853_.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 1.5F, 0.3F);

            return true;
        } else {
            if(entity instanceof Player){
                addCastingParticle((Player)entity,heldTicks);
            }
            return true;
        }
    }
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery cuts the charge from 100 to 60 ticks.
        return instance.isMastered(entity) ? 60 : 100;
    }
    public void addCastingParticle(Player entity,int heldTicks){
        if (heldTicks % 10 == 0) {
            entity.f_19853_.m_7106_(ParticleTypes.f_123809_, entity.m_20185_(), entity.m_20186_() + 1.5, entity.m_20189_(), 0.0, 0.1, 0.0);
        }
    }


    //methodhelpers
    private ArrayList<Object> createSaveState(Player player) {
        float hp = player.m_21223_();
        double mp = TensuraPlayerCapability.getMagicule(player);
        double ap = TensuraPlayerCapability.getAura(player);
        double shp = TensuraEPCapability.getSpiritualHealth(player);
        // The order is fixed as HP, MP, AP, SHP. restoreStats, writeStatsToTag and
        // readStatsFromTag all index by this order and cast each element by its type.
        return new ArrayList<>(List.of(hp, mp, ap, shp));
    }
    private void restoreStats(Player player, ArrayList<Object> state) {
        // Lists of any other size are ignored; readStatsFromTag always builds four elements.
        if (state.size() == 4) {
            player.m_21153_((Float)state.get(0));
            TensuraPlayerCapability.setMagicule(player, (Double)state.get(1));
            TensuraPlayerCapability.setAura(player, (Double)state.get(2));
            TensuraEPCapability.setSpiritualHealth(player, (Double)state.get(3));
        }
    }
    private void writeStatsToTag(CompoundTag tag, ArrayList<Object> stats, Player player) {
        tag.m_128350_("HP", (Float)stats.get(0));
        tag.m_128347_("MP", (Double)stats.get(1));
        tag.m_128347_("AP", (Double)stats.get(2));
        tag.m_128347_("SHP", (Double)stats.get(3));
        tag.m_128347_("PosX", player.m_20185_());
        tag.m_128347_("PosY", player.m_20186_());
        tag.m_128347_("PosZ", player.m_20189_());
        // The level is stored as its resource location string and rebuilt into a dimension key by
        // readLevelFromTag.
        tag.m_128359_("Level", player.m_9236_().m_46472_().m_135782_().toString());
    }
    private ArrayList<Object> readStatsFromTag(CompoundTag tag) {
        return new ArrayList<>(List.of(tag.m_128457_("HP"), tag.m_128459_("MP"), tag.m_128459_("AP"), tag.m_128459_("SHP")));
    }
    private BlockPos readLocationFromTag(CompoundTag tag) {
        // The saved doubles are read back into a BlockPos, so the restore uses block coordinates
        // rather than the exact saved values.
        return new BlockPos(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
    }
    private ResourceKey<Level> readLevelFromTag(CompoundTag tag) {
        return ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation(tag.m_128461_("Level")));
    }
    //player-only flight helpers
    private void grantFlight(Player player) {
        if (!player.m_150110_().f_35936_) {
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
        }
    }
    private void removeFlight(Player player) {
        if (!MagicInterferenceEffect.canStillFly(player) && player.m_150110_().f_35936_) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }
}
