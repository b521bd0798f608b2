/*
 * Makes a unique skill with three pressable modes and a toggle. While it is toggled on, a player
 * gets immunity to the abnormal effects listed by AbnormalConditionNullification, and exposed
 * water under them turns into temporary ice. onPressed picks the mode. Mode 1 keeps one backup
 * clone and swaps the user onto it. Mode 2 spends 10% of EP to summon a fighting clone. Mode 3
 * fires a water blade. The backup clone's UUID is stored in the instance tag under "Backup", which
 * links MistSave, spawnBackup and onDeath. onDeath uses that backup to cancel a non-clone death
 * and revive the user at the clone, while hits the user deals also add extra water damage.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.entity.magic.skill.WaterBladeProjectile;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The one piece of state that methods share is the backup clone's UUID. It lives in the skill
 * instance's tag, not in fields of this object.
 */
public class DelugeSkill extends Skill {
    public DelugeSkill() {
        super(SkillType.UNIQUE);
    }
    private UUID skillOwner = null;
    private boolean messageSent = false;
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Non-player entities are ignored even when toggled. For a toggled player, every call runs the
     * freeze with a fixed radius of 15.
     */
    public void onTick(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            if (!instance.isToggled()) return;
            freezeWaterAround(player, 15);
        }
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/deluge.png");
    }
    public double learningCost() {
        return 1000;
    }

    /**
     * Mastery points are added in modes 2 and 3 and on revive, but not in mode 1. Once isMastered
     * is true, the cooldowns in all three modes get shorter.
     */
    public int getMaxMastery() {
        return 1000;
    }
    /**
     * There are three modes, numbered 1 to 3, and nextMode, getModeName and onPressed all use that
     * numbering.
     */
    public int modes() {
        return 3;
    }

    /**
     * Modes cycle 1→2→3→1 forward and 3→2→1→3 in reverse, so mode 1 reversed gives 3. A value
     * outside 1–3 just moves by one, so 0 forward gives 1.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 3 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 3 ? 1 : instance.getMode() + 1;
        }
    }

    public Component getModeName(int mode) {

        // Mode 1 maps to MistSave, mode 2 to DeadlyMist and mode 3 to WaterBlade, matching the
        // dispatch in onPressed.
        return switch (mode) {
            case 2 -> Component.m_237115_("trnightmare.skill.mode.deluge.deadly");
            case 1 -> Component.m_237115_("trnightmare.skill.mode.deluge.save");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.deluge.blade");
            // Any mode outside 1–3 shows an empty name, and onPressed does nothing for it.
            default -> Component.m_237119_();
        };
    }
    public double getObtainingEpCost() {
        return 300000;
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Adds a flat 20 water damage to every hit whose source does not report m_19387_, at zero
        // magicule cost. The added source is built with m_19389_.
        if (!event.getSource().m_19387_()) {
            // The amount is flat and does not depend on how much damage the original hit dealt.
            float waterDamage = 20.0F;
            DamageSource source = new DamageSource("tensura.water").m_19389_().m_19380_();
            DamageSource waterSource = DamageSourceHelper.addSkillAndCost(source, 0, instance);
            // The extra damage is a second hurt call on the victim with the new source. It does
            // not change the amount of the event being handled.
            event.getEntity().m_6469_(waterSource, waterDamage);
        }
    }
    /**
     * Cost, cooldown and mastery are all handled inside each mode's method, not here.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        switch (instance.getMode()) {
            case 1 -> MistSave(instance, entity);
            case 2 -> DeadlyMist(instance, entity);
            case 3 -> WaterBlade(instance, entity);
            default -> {}
        }

    }

    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A new list is built on every call, so callers never share or change a stored list.
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        }
        else {
            list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        }
        return list;
    }

    // Turns exposed water under the player into ice that melts back after a random delay
    private void freezeWaterAround(Player player, int radius) {
        // The player's block position is the centre, and the scan reads one block below its Y.
        BlockPos center = player.m_20183_();
        Level level = player.f_19853_;

        if (!player.m_20096_()) return;

        // One mutable position is reused for every block in the scan, so no new position is
        // created per block.
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        // Scans a 31×31 square, 961 positions at radius 15, every tick, and only the layer
        // directly under the feet.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                mutablePos.m_122178_(center.m_123341_() + dx, center.m_123342_() - 1, center.m_123343_() + dz);
                BlockState state = level.m_8055_(mutablePos);
                // Only water with air directly above it is replaced, so submerged water stays
                // untouched.
                if (state.m_60734_() == Blocks.f_49990_ && level.m_8055_(mutablePos.m_7494_()).m_60795_()) {

                    level.m_46597_(mutablePos, Blocks.f_50449_.m_49966_());
                    // The delay is random from 60 to 120 ticks inclusive. Already replaced blocks
                    // are no longer water, so they are not rescheduled while the skill stays on.
                    level.m_186460_(mutablePos, Blocks.f_50449_, Mth.m_216271_(player.m_217043_(), 60, 120));
                }

            }


        }
    }


    /**
     * Summons a combat clone that carries the spent EP plus the user's effects and copies of their
     * gear.
     */
    public void DeadlyMist(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer) && !(entity.f_19853_ instanceof ServerLevel)) return;
        double currentEP = TensuraEPCapability.getEP(entity);
        // Costs 10% of current EP, and the clone receives exactly that amount. For example, 50,000
        // EP costs 5,000 and gives the clone 5,000 EP.
        double cost = currentEP * 0.1D;
        // If outOfMagicule reports true, the method returns before any cooldown, mastery point or
        // clone.
        if (SkillHelper.outOfMagicule(entity, cost)) return;
        // The clone appears 2 blocks ahead along the look direction.
        Vec3 position = entity.m_20182_().m_82549_(entity.m_20154_().m_82490_(2.0D));
        instance.setCoolDown(instance.isMastered(entity) ? 1 : 3);
        addMasteryPoint(instance, entity);
        CloneEntity clone = summonClone(entity, entity.f_19853_, cost, position);
        CloneEntity.copyEffects(entity, clone);

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each slot gets a copy of the stack, so the clone's gear is separate from the user's.
            clone.m_8061_(slot, entity.m_6844_(slot).m_41777_());
        }
        // The sound plays at the user's position, not the clone's.
        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1F, 1F);
        // Final cooldown. It overwrites the shorter one set before the clone was summoned.
        instance.setCoolDown(instance.isMastered(entity) ? 10 : 25);
    }

    /**
     * Builds, sets up and spawns the clone, then plays a sound and shows particles on both the
     * user and the clone. The clone uses the slim type when m_6144_ is true for the user.
     */
    private CloneEntity summonClone(LivingEntity entity, Level level, double EP, Vec3 position) {
        EntityType<CloneEntity> type = entity.m_6144_() ? (EntityType) TensuraEntityTypes.CLONE_SLIM.get() : (EntityType)TensuraEntityTypes.CLONE_DEFAULT.get();
        CloneEntity clone = new CloneEntity(type, level);
        if (entity instanceof Player) {
            Player player = (Player)entity;
            // m_21828_ is called only when the user is a player.
            clone.m_21828_(player);
        }

        clone.setSkill(this);
        clone.copyStatsAndSkills(entity, true);
        // The EP passed in is applied after copyStatsAndSkills, so this amount is the last EP set
        // before the clone spawns.
        TensuraEPCapability.setLivingEP(clone, EP);
        // The clone starts with the user's current health, not a full bar.
        clone.m_21153_(entity.m_21223_());
        clone.m_146884_(position);
        clone.m_146922_(entity.m_146908_());
        CloneEntity.copyRotation(entity, clone);
        level.m_7967_(clone);
        // INSPIRATION lasts 300 ticks at amplifier 3, and is applied only after the clone has been
        // added to the level.
        clone.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.INSPIRATION.get(), 300, 3, false, false, true));
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1F, 1F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123762_, 1D);
        TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.f_123796_, 1D);
        return clone;
    }

    /**
     * Fires one water blade only when outOfMagicule reports false for this instance's cost. The
     * blade also stores that cost from magiculeCost.
     */
    public void WaterBlade(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            this.addMasteryPoint(instance, entity);
            WaterBladeProjectile blade = new WaterBladeProjectile(entity.m_9236_(), entity);
            // Speed 6.5, damage 750 and knock force 3 are fixed and do not scale with mastery.
            blade.setSpeed(6.5F);
            blade.setDamage(750.0F);
            blade.setKnockForce(3.0F);
            blade.setMpCost(this.magiculeCost(entity, instance));
            blade.setSkill(instance);
            blade.m_20242_(true);
            // The blade is set up from the user's position before it is added to the level.
            blade.setPosAndShoot(entity);
            entity.m_9236_().m_7967_(blade);
            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // The else pairs with the inner if. When mastered, a pending cooldown is cleared, or
            // else set to 2. When not mastered, the cooldown is left as it is.
            if (instance.isMastered(entity) )
                if (instance.onCoolDown()) instance.setCoolDown(0);
                else  instance.setCoolDown(2);
        }
    }
        // Places a backup clone, or swaps the user with an existing backup
        public void MistSave(ManasSkillInstance instance, LivingEntity entity) {
            // The targeted entity only drives this chat line; the backup logic below ignores it.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 6.0, false);
            // The chat line is shown only when a target is found within 6 blocks and m_142065_ is
            // false for it.
            if (target != null && !target.m_142065_()) {
                if (entity instanceof Player) {
                    Player player = (Player)entity;
                    player.m_5661_(Component.m_237110_("tensura.skill.mode.unyielding.check_point", new Object[]{target.m_7755_()}).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.AQUA)), true);
                }
            }

            Level world = entity.f_19853_;
            // All backup handling runs only on a ServerLevel. On any other level, only the chat
            // line above can happen.
            if (world instanceof ServerLevel serverLevel) {
                CompoundTag tag = instance.getOrCreateTag();
                // The max magicule value is read once and used for both placement branches below.
                double maxMP = entity.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
                if (!tag.m_128441_("Backup")) {
                    // A first backup costs 25% of max magicule. For example, 8,000 max costs
                    // 2,000.
                    if (!SkillHelper.outOfMagicule(entity, maxMP * 0.25)) {
                        this.spawnBackup(instance,entity, false);
                        instance.setCoolDown(instance.isMastered(entity)  ? 3 : 5);
                    }
                } else {
                    // The stored id is resolved with a filter that accepts only CloneEntity.
                    UUID uuid = tag.m_128342_("Backup");
                    Entity entityFromUUID = SkillHelper.getEntityFromUUID(serverLevel, uuid, (e) -> {
                        return e instanceof CloneEntity;
                    });
                    if (entityFromUUID instanceof CloneEntity) {
                        CloneEntity backup = (CloneEntity)entityFromUUID;
                        // When m_6144_ is true, a press removes the backup instead of swapping.
                        // The tag still holds its id, so on a later press it no longer resolves
                        // and the branch at the bottom places a new backup.
                        if (entity.m_6144_()) {
                            if (entity instanceof Player) {
                                Player player = (Player)entity;
                                player.m_5661_(Component.m_237115_("tensura.skill.mode.unyielding.backup_remove").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
                            }

                            backup.remove();
                        } else if (Objects.equals(backup.f_19853_, entity.f_19853_) || instance.isMastered(entity)) {
                            // If m_6084_ is false for the backup, nothing happens and no cooldown
                            // is set.
                            if (backup.m_6084_()) {
                                instance.setCoolDown(instance.isMastered(entity) ? 3 : 5);
                                serverLevel.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                                // A fresh backup is left where the user stood before the move. Its
                                // id overwrites the stored one, so the old backup is no longer
                                // tracked when it is removed.
                                CloneEntity newBackup = this.spawnBackup(instance, entity, true);
                                newBackup.m_146922_(entity.m_146908_());
                                // The user moves first and then takes the backup's gear, effects
                                // and health. The backup is removed last because those copies read
                                // from it.
                                SkillHelper.moveAcrossDimensionTo(entity, backup);
                                backup.copyEquipmentsOntoOwner(entity, true);
                                CloneEntity.copyEffects(backup, entity);
                                entity.m_21153_(backup.m_21223_());
                                backup.remove();
                            }
                        } else if (entity instanceof Player) {
                            Player player = (Player)entity;
                            player.m_5661_(Component.m_237115_("tensura.skill.mode.unyielding.backup_different_dimension").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                        }
                    } else if (!SkillHelper.outOfMagicule(entity, maxMP * 0.25)) {
                        this.spawnBackup(instance, entity, false);
                        instance.setCoolDown(instance.isMastered(entity)  ? 3 : 5);
                    }
                }
            }

        }
        /**
         * Creates an immobile clone at the user's position, with the user's current health and
         * full current EP, and records it as the only backup. No EP is taken from the user here.
         */
        private CloneEntity spawnBackup(ManasSkillInstance instance, LivingEntity entity, boolean copyEquipment) {
            Level world = entity.f_19853_;
            CompoundTag tag = instance.getOrCreateTag();
            double currentEP = TensuraEPCapability.getEP(entity);
            // The clone type here depends on m_21224_, while summonClone uses m_6144_.
            EntityType<CloneEntity> type = entity.m_21224_() ? (EntityType)TensuraEntityTypes.CLONE_SLIM.get() : (EntityType)TensuraEntityTypes.CLONE_DEFAULT.get();
            CloneEntity clone = new CloneEntity(type, world);
            if (entity instanceof Player) {
                clone.m_21828_((Player)entity);
            }

            clone.setSkill(this);
            clone.setImmobile(true);
            clone.setChunkLoader(true);
            clone.m_21153_(entity.m_21223_());
            // copyEquipment is true on the swap and revive paths and false when a backup is first
            // placed.
            if (copyEquipment) {
                clone.copyEquipments(entity);
            }

            // Stats are copied but CopySkill.NONE gives the backup no skills.
            clone.copyStatsAndSkills(entity, com.github.manasmods.tensura.entity.human.CloneEntity.CopySkill.NONE, true);
            CloneEntity.copyEffects(entity, clone);
            TensuraEPCapability.setLivingEP(clone, currentEP);
            clone.m_146884_(entity.m_20182_());
            clone.loadChunkHandler();
            CloneEntity.copyRotation(entity, clone);
            world.m_7967_(clone);
            // Only one backup id is kept. markDirty makes the new id persist with the instance.
            tag.m_128362_("Backup", clone.m_20148_());
            instance.markDirty();
            return clone;
        }

    // Cancels death and revives the user at the backup clone
    public void onDeath(ManasSkillInstance instance, LivingDeathEvent event) {
        // If another handler has already cancelled the event, it is left alone.
        if (!event.isCanceled()) {
            LivingEntity entity = event.getEntity();
            // Clone deaths never trigger the revive.
            if (!(entity instanceof CloneEntity)) {
                Level world = entity.f_19853_;
                if (world instanceof ServerLevel) {
                    ServerLevel serverLevel = (ServerLevel)world;
                    CompoundTag tag = instance.getOrCreateTag();
                    // With no stored id, the skill does nothing and the death proceeds.
                    if (tag.m_128441_("Backup")) {
                        UUID uuid = tag.m_128342_("Backup");
                        Entity entityFromUUID = SkillHelper.getEntityFromUUID(serverLevel, uuid, (e) -> {
                            return e instanceof CloneEntity;
                        });
                        // With no resolvable backup the death is not cancelled and proceeds
                        // normally.
                        if (!(entityFromUUID instanceof CloneEntity)) {
                            return;
                        }

                        CloneEntity backup = (CloneEntity)entityFromUUID;
                        // Mastery is added only once a backup has been resolved, so a death with
                        // no backup gives nothing.
                        this.addMasteryPoint(instance, entity);
                        serverLevel.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11953_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        // The revived entity is given 60 ticks on f_19802_ before the event is
                        // cancelled.
                        entity.f_19802_ = 60;
                        // Health and m_146922_ are taken from the backup before the event is
                        // cancelled.
                        entity.m_21153_(backup.m_21223_());
                        entity.m_146922_(backup.m_146908_());
                        event.setCanceled(true);
                        // Effects are reset before the EP and spiritual health are restored below.
                        TensuraEffectsCapability.resetEverything(entity, false, false);
                        TensuraEPCapability.getFrom(entity).ifPresent((cap) -> {
                            ITensuraEPCapability epCap = (ITensuraEPCapability) cap;
                            // EP at or below 0 resets to 100. Otherwise empty current EP refills
                            // to half of EP, for example 40,000 EP gives 20,000.
                            if (epCap.getEP() <= 0) {
                                epCap.setEP(entity, 100.0, false);
                            } else if (epCap.getCurrentEP() <= 0) {
                                epCap.setCurrentEP(entity, epCap.getEP() * 0.5D);
                            }

                            double maxSHP = entity.m_21133_((Attribute) TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
                            // Spiritual health is raised to at least half its max, never lowered.
                            if (epCap.getSpiritualHealth() < maxSHP * 0.5D) {
                                epCap.setSpiritualHealth(maxSHP * 0.5D);
                            }

                        });
                        // Synced after all capability changes, so clients see the restored values.
                        TensuraEPCapability.sync(entity);
                        // The temporary clone is placed where the user died, with the user's
                        // current gear, before that gear is replaced by the backup's.
                        CloneEntity tempClone = this.spawnBackup(instance, entity, true);
                        CloneEntity.copyEffects(entity, tempClone);
                        boolean keepInventory = serverLevel.m_46469_().m_46207_(GameRules.f_46133_);
                        // The keepInventory rule decides what happens to the temporary clone.
                        if (!keepInventory) {
                            // Without keepInventory, the temporary clone takes the death's own
                            // source at the largest float value and is then removed, so it dies in
                            // the user's place.
                            tempClone.m_6469_(event.getSource(), 3.4028235E38F);
                            tempClone.remove();
                        }

                        // After the move, the user takes the backup's gear and effects, and the
                        // backup is removed.
                        SkillHelper.moveAcrossDimensionTo(entity, backup);
                        backup.copyEquipmentsOntoOwner(entity, true);
                        CloneEntity.copyEffects(backup, entity);
                        backup.remove();
                        // With keepInventory, the temporary clone is moved to the user's new
                        // position and removed. The result of moveAcrossDimensionTo is checked for
                        // null before removal.
                        if (keepInventory) {
                            tempClone = (CloneEntity)SkillHelper.moveAcrossDimensionTo(tempClone, entity);
                            if (tempClone != null) {
                                tempClone.remove();
                            }
                        }

                    }
                }
            }
        }
    }
    }
