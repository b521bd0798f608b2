/*
 * A toggleable unique skill built around water and clones. While toggled on, each tick it turns
 * still water under a grounded player into melting ice, and it grants immunity to abnormal
 * conditions. A key press runs one of three abilities, chosen by the instance's active mode: a
 * stationary backup clone that the owner can later swap into, a combat clone bought with a tenth
 * of the caster's EP, or a water blade projectile. The backup's UUID sits in the skill instance's
 * tag under "Backup". MistSave and onDeath read it, and spawnBackup writes it, so onDeath can
 * cancel the owner's death and move them onto the last backup. When onDamageEntity gets an event
 * whose source is not magic, it deals an extra 20 water damage to that event's entity.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class DelugeSkill extends Skill {

    public DelugeSkill() {
        // The skill is registered as UNIQUE; the learning and obtaining costs below are returned
        // as fixed values.
        super(SkillType.UNIQUE);
    }

    private UUID skillOwner = null;
    private boolean messageSent = false;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){

        // Only players get the ice effect. Other entities holding this skill do nothing here, even
        // when it is toggled.
        if(entity instanceof Player player){

            if (!instance.isToggled()) {
                return;
            }

            // A radius of 15 scans a 31 by 31 square, which is 961 block reads on every tick while
            // the skill is on.
            freezeWaterAround(player, 15);
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/deluge.png");
    }

    public double learningCost() {
        return 1000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public int getModes(ManasSkillInstance instance) {
        // nextMode reads the count back through instance.getModes(), so the wrap below cycles
        // through 0, 1 and 2.
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Going backwards from 0 wraps to the last mode: with 3 modes, 0 goes to 2. Going
            // forwards from 2 wraps back to 0 on the line below.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode outside 0 to 2 falls through the switch and gets an empty name.
        Component modesName = Component.empty();

        switch (mode) {
            case 0 -> modesName = Component.translatable("trnightmare.skill.mode.deluge.save");
            case 1 -> modesName = Component.translatable("trnightmare.skill.mode.deluge.deadly");
            case 2 -> modesName = Component.translatable("trnightmare.skill.mode.deluge.blade");
        }

        return modesName;
    }

    public double getObtainingEpCost() {
        return 60000.0D;
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        // Magic sources are skipped, so only physical and other non-magic hits trigger the extra
        // water damage.
        if (!DamageSourceCompat.isMagic(event.getSource())) {
            float waterDamage = 20.0F;
            // Builds a water elemental source, raises its barrier bypass level to 4, then ties the
            // MP cost of this instance to it before a flat 20 damage is applied.
            DamageSource source = LegacyTensuraDamageSources.elementalAttack("tensura.water", entity, false);
            ((TensuraDamageSource) source).tensura$setBarrierBypassLevel(4.0F);
            DamageSource waterSource = LegacySkillHelper.sourceWithMP(source, entity, instance);
            event.getEntity().hurt(waterSource, waterDamage);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode comes from the instance's active mode, not from the mode argument. Any value
        // other than 0, 1 or 2 does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> MistSave(instance, entity);
            case 1 -> DeadlyMist(instance, entity);
            case 2 -> WaterBlade(instance, entity);
            default -> {
            }
        }
    }


    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A new list is built on each call. When the skill is toggled off it stays empty, so the
        // immunities only hold while the skill is active.
        List<Holder<MobEffect>> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
            return list;
        }
    }

    /**
     * Changes only the layer one block below the player's feet, and only water with air directly
     * above it.
     */
    private void freezeWaterAround(Player player, int radius) {
        BlockPos center = player.blockPosition();
        Level level = player.level();
        // Nothing freezes while the player is jumping, falling or flying, so the ice only spreads
        // under a player who is standing on something.
        if(!player.onGround()){
            return;
        }
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        // flat square around the player
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // fixed Y level (block below the feet)
                mutablePos.set(center.getX() + dx, center.getY() - 1, center.getZ() + dz);

                // The comparison is against the water block itself, so other blocks that hold
                // water are left alone.
                BlockState state = level.getBlockState(mutablePos);

                // only convert real water blocks
                if (state.getBlock() == Blocks.WATER) {
                    // only freeze when the block above is air
                    if (level.getBlockState(mutablePos.above()).isAir()) {
                        // Frosted ice is used so the path does not stay: the scheduled tick below
                        // lets the block melt back over time.
                        level.setBlockAndUpdate(
                                mutablePos,
                                Blocks.FROSTED_ICE.defaultBlockState()
                        );
                        // Each block gets a random delay of 60 to 120 ticks, so the ice does not
                        // all melt at once.
                        level.scheduleTick(mutablePos, Blocks.FROSTED_ICE, Mth.nextInt(player.getRandom(), 60, 120));

                    }
                }
            }
        }
    }

    /**
     * Mode 1 summons a clone that fights for the caster. It runs only on the server, whether the
     * entity is a server player or just lives in a server level.
     */
    public void DeadlyMist(ManasSkillInstance instance, LivingEntity entity) {
        // has to be either a serverplayer or level
        if (entity instanceof ServerPlayer || entity.level() instanceof ServerLevel) {
            // The cost is a tenth of the current EP. For example, 50,000 EP costs 5,000, and the
            // clone is later given exactly that amount.
            double currentEP = TensuraEPCapability.getEP(entity);
            // times 10%
            double cost = currentEP * 0.1;
            // if there is enough magicule...
            if (!LegacySkillHelper.outOfMagicule(entity, cost)) {
                // The clone appears two blocks ahead along the caster's look direction.
                Vec3 position = entity.position().add(entity.getLookAngle().scale(2.0));
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 1 : 3);
                addMasteryPoint(instance, entity);
                // The clone gets every skill but only the EP that was paid. It also takes copies
                // of the caster's effects and every equipment slot, so its gear is separate from
                // the caster's.
                CloneEntity clone = this.summonClone(instance, entity, entity.level(), cost, position);
                // copy effects and equipment
                CloneEntity.copyEffects(entity, clone);
                for(EquipmentSlot slot : EquipmentSlot.values()) {
                    clone.setItemSlot(slot, entity.getItemBySlot(slot).copy());
                }

                entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                // This later call sets the cooldown that remains after the cast: 10 when mastered,
                // 25 otherwise.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 10 : 25);
            }
        }
    }

    /**
     * Creates a clone that copies the caster's stats, every skill and current health, holds the
     * given EP, and is tamed to the caster when the caster is a player.
     */
    private CloneEntity summonClone(ManasSkillInstance skillInstance, LivingEntity entity, Level level, double EP, Vec3 position) {
        EntityType<CloneEntity> type = (EntityType)HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, level);
        if (entity instanceof Player player) {
            clone.tame(player);
        }

        clone.setSkill(skillInstance);
        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.ALL, true);
        TensuraEPCapability.setLivingEP(clone, EP);
        clone.setHealth(entity.getHealth());
        clone.setPos(position);
        clone.setYRot(entity.getYRot());
        CloneEntity.copyRotation(entity, clone);
        // The inspiration effect is added after the clone joins the level. It lasts 300 ticks at
        // amplifier 3, with no ambient flag and no particles but with an icon.
        level.addFreshEntity(clone);
        clone.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 300, 3, false, false, true));
        level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SMOKE, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.CLOUD, 1.0);
        return clone;
    }

    /**
     * Mode 2 fires one water blade. Its MP cost is taken from the skill and stored on the
     * projectile, and it only fires when the entity has enough magicule.
     */
    public void WaterBlade(ManasSkillInstance instance, LivingEntity entity) {
        // if ya got enough magicule
        if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            entity.swing(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);

            WaterBladeProjectile blade = new WaterBladeProjectile(entity.level(), entity);

            // The blade hits for a fixed 750 damage with knockback 3. With no gravity it flies
            // straight from where setPosAndShoot aims it.
            blade.setDamage(750);
            blade.setKnockForce(3);
            blade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
            blade.setSkill(instance);
            blade.setNoGravity(true);
            blade.setPosAndShoot(entity);

            entity.level().addFreshEntity(blade);
            entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

            // cooldown

            if (instance.isMastered(entity)) {
                if(SkillInstanceCompat.onCooldownAny(instance)) {
                    SkillInstanceCompat.setCooldownForInstance(instance, 0);
                }else {
                    SkillInstanceCompat.setCooldownForInstance(instance, 2);
                }
            }

        }
    }

    public void MistSave(ManasSkillInstance instance, LivingEntity entity) {
        // Looks for a target within 6 blocks. If the caster is a player and the target can be seen
        // by no one, the player gets an aqua message with the target's name.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 6.0, false);
        if (target != null && !target.canBeSeenByAnyone() && entity instanceof Player) {
            Player player = (Player)entity;
            player.displayClientMessage(Component.translatable("tensura.skill.mode.unyielding.check_point", target.getName()).withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
        }

        Level world = entity.level();
        // Backup handling runs only on the server, because it has to look up the stored clone by
        // UUID.
        if (world instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel)world;
            CompoundTag tag = instance.getOrCreateTag();
            double maxMP = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            // If a stored UUID resolves to a live clone entity, this press acts on that backup. If
            // it does not resolve, or no UUID is stored, a new backup is made for 25 percent of
            // max magicule. For example, 2,000 max MP costs 500.
            if (tag.contains("Backup")) {
                UUID uuid = tag.getUUID("Backup");
                Entity entityFromUUID = LegacySkillHelper.getEntityFromUUID(serverLevel, uuid, (e) -> {
                    return e instanceof CloneEntity;
                });
                if (entityFromUUID instanceof CloneEntity) {
                    CloneEntity backup = (CloneEntity)entityFromUUID;
                    // If the owner is sneaking, the backup is discarded rather than swapped.
                    if (entity.isShiftKeyDown()) {
                        if (entity instanceof Player) {
                            Player player = (Player)entity;
                            player.displayClientMessage(Component.translatable("tensura.skill.mode.unyielding.backup_remove").withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                        }

                        // The clone is removed but the tag keeps its UUID. A later press will not
                        // find a clone entity and drops into the branch that creates a new backup.
                        backup.remove();
                    } else if (!Objects.equals(backup.level(), entity.level()) && !instance.isMastered(entity)) {
                        if (entity instanceof Player) {
                            Player player = (Player)entity;
                            player.displayClientMessage(Component.translatable("tensura.skill.mode.unyielding.backup_different_dimension").withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                        }
                    } else if (backup.isAlive()) {
                        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
                        serverLevel.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                        // The new backup is spawned first, at the owner's current spot with their
                        // equipment. That also writes its UUID over the old one before the owner
                        // moves away.
                        CloneEntity newBackup = this.spawnBackup(instance, entity, true);
                        newBackup.setYRot(entity.getYRot());
                        // After the move, the owner takes on the old backup's equipment, effects
                        // and health, and then the old backup is removed.
                        LegacySkillHelper.moveAcrossDimensionTo(entity, backup);
                        backup.copyEquipmentsOntoOwner(entity, true);
                        CloneEntity.copyEffects(backup, entity);
                        entity.setHealth(backup.getHealth());
                        backup.remove();
                    }
                } else if (!LegacySkillHelper.outOfMagicule(entity, maxMP * 0.25)) {
                    this.spawnBackup(instance, entity, false);
                    SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
                }
            } else if (!LegacySkillHelper.outOfMagicule(entity, maxMP * 0.25)) {
                this.spawnBackup(instance, entity, false);
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
            }
        }

    }

    /**
     * Makes a stationary clone that loads chunks at the entity's position. It copies stats but no
     * skills, plus health, effects and full current EP, and it records itself as the instance's
     * backup.
     */
    private CloneEntity spawnBackup(ManasSkillInstance instance, LivingEntity entity, boolean copyEquipment) {
        Level world = entity.level();
        CompoundTag tag = instance.getOrCreateTag();
        double currentEP = TensuraEPCapability.getEP(entity);
        EntityType<CloneEntity> type = (EntityType)HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, world);
        if (entity instanceof Player) {
            Player player = (Player)entity;
            clone.tame(player);
        }

        clone.setSkill(instance);
        // A static clone that loads chunks stays in place and keeps its area loaded, so it can
        // still be found by UUID later.
        clone.setStatic(true);
        clone.setChunkLoader(true);
        clone.setHealth(entity.getHealth());
        if (copyEquipment) {
            clone.copyEquipments(entity);
        }

        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.NONE, true);
        CloneEntity.copyEffects(entity, clone);
        TensuraEPCapability.setLivingEP(clone, currentEP);
        clone.setPos(entity.position());
        clone.loadChunkHandler();
        CloneEntity.copyRotation(entity, clone);
        world.addFreshEntity(clone);
        // This overwrites any earlier UUID. An older backup is not removed here; only the newest
        // one is tracked.
        tag.putUUID("Backup", clone.getUUID());
        // The instance is marked dirty so the changed tag is saved and synced.
        instance.markDirty();
        return clone;
    }

    /**
     * Cheats death by moving the dying owner onto the stored backup. Death events that are already
     * canceled are ignored.
     */
    public void onDeath(ManasSkillInstance instance, LivingDeathEvent event) {
        if (!event.isCanceled()) {
            LivingEntity entity = event.getEntity();
            // Clones that die are skipped, so a dying clone never triggers this restore itself.
            if (!(entity instanceof CloneEntity)) {
                Level world = entity.level();
                if (world instanceof ServerLevel) {
                    ServerLevel serverLevel = (ServerLevel)world;
                    CompoundTag tag = instance.getOrCreateTag();
                    if (tag.contains("Backup")) {
                        UUID uuid = tag.getUUID("Backup");
                        Entity entityFromUUID = LegacySkillHelper.getEntityFromUUID(serverLevel, uuid, (e) -> {
                            return e instanceof CloneEntity;
                        });
                        if (entityFromUUID instanceof CloneEntity) {
                            CloneEntity backup = (CloneEntity)entityFromUUID;
                            this.addMasteryPoint(instance, entity);
                            serverLevel.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                            // Sixty ticks (three seconds) of invulnerability cover the move.
                            // Canceling the event stops the death, so the health set from the
                            // backup becomes the owner's health.
                            entity.invulnerableTime = 60;
                            entity.setHealth(backup.getHealth());
                            entity.setYRot(backup.getYRot());
                            event.setCanceled(true);
                            // reset the entity's effects
                            TensuraEffectsCompat.resetEverything(entity, false, false);

                            // reset magicule and spiritual health
                            TensuraEPCapability.getFrom(entity).ifPresent((cap) -> {
                                // An entity with no EP at all gets 100. Otherwise, drained current
                                // EP comes back at half, so 4,000 EP with 0 current becomes 2,000.
                                if (cap.getEP() <= 0.0) {
                                    cap.setEP(100.0);
                                } else if (cap.getCurrentEP() <= 0.0) {
                                    cap.setCurrentEP(entity, cap.getEP() * 0.5);
                                }

                                double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                                // Spiritual health is raised to at least half of its maximum. With
                                // a maximum of 200 and 30 left, it becomes 100.
                                if (cap.getSpiritualHealth() < maxSHP * 0.5) {
                                    cap.setSpiritualHealth(maxSHP * 0.5);
                                }

                            });
                            // The capability was changed directly, so it is synced afterwards so
                            // that clients see the new values.
                            TensuraEPCapability.sync(entity);

                            // A temporary clone is made at the death spot carrying the owner's
                            // equipment and effects. This call also replaces the tag's UUID, so
                            // the backup that is about to be used is no longer recorded.
                            CloneEntity tempClone = this.spawnBackup(instance, entity, true);
                            CloneEntity.copyEffects(entity, tempClone);
                            boolean keepInventory = serverLevel.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
                            // Without keepInventory, the temporary clone is killed with the
                            // original damage source and removed. That death happens at the place
                            // where the owner died.
                            if (!keepInventory) {
                                tempClone.hurt(event.getSource(), Float.MAX_VALUE);
                                tempClone.remove();
                            }

                            // The owner is moved to the backup and takes its equipment and
                            // effects, and the spent backup is removed.
                            LegacySkillHelper.moveAcrossDimensionTo(entity, backup);
                            backup.copyEquipmentsOntoOwner(entity, true);
                            CloneEntity.copyEffects(backup, entity);
                            backup.remove();
                            if (keepInventory) {
                                // With keepInventory, the temporary clone is moved to the owner's
                                // new position, and then removed if the move returned it.
                                tempClone = LegacySkillHelper.moveAcrossDimensionTo(tempClone, entity);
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
}
