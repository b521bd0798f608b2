/*
 * Gives a five-mode unique skill whose key press runs, by the current mode, a full restore, a
 * revival from a lingering soul, a barrier toggle, an infection touch or presence concealment.
 * Revival depends on onSubordinateDeath: while the skill is toggled on, it spawns a
 * LingeringSoulEntity that stores a dying subordinate mob's data, and Undo later reads that data
 * to rebuild the mob. The barrier is one attribute modifier found by a fixed UUID, so Guard can
 * add it on one press and remove it on a later one.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.DirewolfEntity;
import com.github.manasmods.tensura.entity.SissieEntity;
import com.github.manasmods.tensura.entity.multipart.EvilCentipedeBody;
import com.github.manasmods.tensura.entity.multipart.TempestSerpentBody;
import com.github.manasmods.tensura.entity.template.HumanoidNPCEntity;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.entity.skill.LingeringSoulEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.NotNull;

public class ElegySkill extends Skill {

    public ElegySkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Fixed key for Guard's barrier modifier; because it never changes, a later press can look up
     * and remove the modifier an earlier press added.
     */
    public static final UUID ELEGY_BARRIER =
            UUID.fromString("a87c5a6d-b1a2-41f4-9020-d4c3a1120020");

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Only a learned skill with non-negative mastery that is not temporary grants Spatial
        // Manipulation and, for server players, the advancement.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            SkillUtils.learnSkill(entity, ExtraSkills.SPATIAL_MANIPULATION.get());
            if (entity instanceof ServerPlayer player) TensuraAdvancementsHelper.grant(player,TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
        }
    }

    public int modes() {
        return 5;
    }

    /**
     * Cycles through modes 1 to 5 with wrap-around: forward from 5 goes to 1, and backward while
     * sneaking from 1 goes to 5.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean sneak) {
        if (sneak) {
            return instance.getMode() == 1 ? 5 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 5 ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Any mode outside 1 to 5 gets an empty name.
     */
    @Override
    public Component getModeName(int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 1:
                modesName = Component.m_237115_("trnightmare.skill.mode.elegy.mourn");
                break;
            case 2:
                modesName = Component.m_237115_("trnightmare.skill.mode.elegy.undo");
                break;
            case 3:
                modesName = Component.m_237115_("trnightmare.skill.mode.elegy.guard");
                break;
            case 4:
                modesName = Component.m_237115_("trnightmare.skill.mode.elegy.touch");
                break;
            case 5:
                modesName = Component.m_237115_("trnightmare.skill.mode.elegy.passage");
                break;
            default:
                modesName = Component.m_237119_();
        }
        return modesName;
    }

    /**
     * A mode outside 1 to 5 does nothing; the level is read here only for Touch.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        switch (instance.getMode()) {
            case 1 -> Mourn(instance, entity);
            case 2 -> Undo(instance, entity);
            case 3 -> Guard(entity, instance);
            case 4 -> Touch(entity, instance, level);
            case 5 -> Passage(entity, instance);
        }
    }

    /**
     * Stops before any effect when SkillHelper reports the magicule is too low; otherwise it sets
     * health to the value read as maxHealth and, for players, fills magicule and aura.
     */
    private void Mourn (ManasSkillInstance instance, LivingEntity entity){
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        float maxHealth = entity.m_21233_();
        entity.m_21153_(maxHealth);

        if (entity instanceof Player player) {
            // Magicule and aura are set to the values of the MAX_MAGICULE and MAX_AURA attributes,
            // then synced so the client sees the refill.
            TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                double maxMP = entity.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                double maxAP = entity.m_21133_(TensuraAttributeRegistry.MAX_AURA.get());
                cap.setMagicule(maxMP);
                cap.setAura(maxAP);
                TensuraPlayerCapability.sync(player);
            });
        }

        entity.f_19853_.m_6263_(
                null,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                SoundEvents.f_12275_,
                SoundSource.PLAYERS,
                1.0F,
                1.25F
        );

        // The cooldown is 10 once mastered and 25 before, and the mastery point is added only
        // after a successful cast.
        instance.setCoolDown(instance.isMastered(entity) ? 10 : 25);
        instance.addMasteryPoint(entity);
    }

    /**
     * Only players can revive: they must target a live LingeringSoulEntity within 20 blocks that
     * holds original mob data, and they pay magicule equal to the stored mob's EP.
     */
    public void Undo(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            LingeringSoulEntity soul = SkillHelper.getTargetingEntity(LingeringSoulEntity.class, entity, 20.0, 0.0, true);
            if (soul != null && soul.m_6084_() && soul.hasOriginalMobData()) {
                CompoundTag mobData = soul.getOriginalMobData();
                // Without an "id" entry the entity type can't be resolved from the tag, so the
                // player is told the data is invalid.
                if (!mobData.m_128441_("id")) {
                    player.m_5661_(
                            Component.m_237115_("trmysticism.skill.mode.sephirot.life_domination.invalid_data")
                                    .m_130940_(ChatFormatting.RED),
                            false
                    );
                    return;
                }

                Level level = player.m_9236_();
                // This copy is built only to read its EP for the cost and is never added to the
                // level.
                LivingEntity dummyEntity = (LivingEntity) EntityType.m_20645_(mobData, level, e -> e);
                if (dummyEntity == null) {
                    System.out.println("Failed to load dummy entity for EP calculation.");
                    return;
                }

                // Example: a stored mob with 5000 EP and a player holding 8000 magicule passes the
                // check and is left with 3000.
                double cost = TensuraEPCapability.getEP(dummyEntity) * 1.0;
                double current = TensuraPlayerCapability.getMagicule(player);
                if (current < cost) {
                    player.m_5661_(
                            Component.m_237115_("trmysticism.skill.mode.sephirot.life_domination.not_enough_magicule")
                                    .m_130940_(ChatFormatting.RED),
                            false
                    );
                    return;
                }
                // Magicule is taken before the second load, so if that load returns null the cost
                // stays paid while only a console line is printed.
                TensuraPlayerCapability.setMagicule(player, current - cost);
                TensuraPlayerCapability.sync(player);
                LivingEntity revived = (LivingEntity) EntityType.m_20645_(mobData, level, e -> e);
                if (revived != null) {
                    // The mob comes back at a tenth of the value read here, so 40 gives 4, and the
                    // four timed effects last 200 ticks each.
                    revived.m_21153_(revived.m_21233_() / 10);
                    level.m_5594_(null, revived.m_20183_(), SoundEvents.f_12404_, SoundSource.NEUTRAL, 2.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(revived, ParticleTypes.f_123746_, 2.0);
                    revived.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
                    revived.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 3));
                    revived.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 200, 5));
                    revived.m_7292_(new MobEffectInstance(TensuraMobEffects.INSPIRATION.get(), 200, 2));
                    // These persistent flags mark the revived mob with NO_EP_PLUNDER and
                    // NO_SKILL_PLUNDER.
                    CompoundTag tags = revived.getPersistentData();
                    tags.m_128379_("NO_EP_PLUNDER", true);
                    tags.m_128379_("NO_SKILL_PLUNDER", true);
                    // Items are stripped before the mob joins the level, so it rejoins holding
                    // nothing from the stored tag.
                    clearInventory(revived);
                    level.m_7967_(revived);
                    instance.setCoolDown(instance.isMastered(player) ? 20 : 60);
                    // The soul is discarded only on the server side, which keeps one soul from
                    // serving more than one revival.
                    if (!level.f_46443_) soul.m_146870_();
                    player.m_5661_(
                            Component.m_237110_("trmysticism.skill.mode.sephirot.life_domination.subordinate_revived", revived.m_5446_())
                                    .m_130940_(ChatFormatting.GREEN),
                            false
                    );
                    instance.addMasteryPoint(entity);
                } else {
                    System.out.println("Failed to revive entity from mobData: " + mobData);
                }
            } else {
                player.m_5661_(
                        Component.m_237115_("trmysticism.skill.mode.sephirot.life_domination.no_valid_soul")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
            }
        }
    }


    /**
     * Sneaking removes the barrier if it is present and sets no cooldown; a normal press adds it
     * only when absent, so at most one modifier exists under ELEGY_BARRIER.
     */
    private void Guard(LivingEntity entity, ManasSkillInstance instance) {
        AttributeInstance attr = entity.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        if (attr == null) return;

        if (entity.m_6144_()) {
            if (attr.m_22111_(ELEGY_BARRIER) != null) {
                attr.m_22120_(ELEGY_BARRIER);
                entity.m_5496_(SoundEvents.f_12347_, 1.0F, 0.5F);
            }
        } else {
            if (attr.m_22111_(ELEGY_BARRIER) == null) {
                // Barrier points are twice the value read here, so 20 gives a flat addition of 40.
                double barrierPoints = entity.m_21233_() * 2.0;
                attr.m_22125_(new AttributeModifier(
                        ELEGY_BARRIER,
                        "Elegy Barrier",
                        barrierPoints,
                        AttributeModifier.Operation.ADDITION
                ));
                entity.m_5496_(SoundEvents.f_12346_, 1.0F, 0.5F);
                instance.setCoolDown(10);
                instance.addMasteryPoint(entity);
            }
        }
    }

    /**
     * Targets an entity within 5 blocks and swings the main hand even when nothing is hit; a
     * target already infected is cured, any other target is infected.
     */
    private void Touch(LivingEntity entity, ManasSkillInstance instance, Level level) {
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 5.0, false);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        if (target != null && target != entity) {
            // The mastery point is added for both branches, before the target is checked for
            // infection.
            this.addMasteryPoint(instance, entity);

            if (target.m_21023_(TensuraMobEffects.INFECTION.get())) {
                target.m_21195_(TensuraMobEffects.INFECTION.get());
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123797_, 1.0);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12644_, SoundSource.PLAYERS, 1.0F, 1.0F);

            } else {
                if (target instanceof Player player) {
                    // A target player whose abilities flag tested here is set is left untouched,
                    // and no cooldown is set.
                    if (player.m_150110_().f_35934_) return;
                }
                // The cooldown is 1 when mastered, 3 otherwise.
                instance.setCoolDown(instance.isMastered(entity) ? 1 : 3);
                // The infection lasts 900 ticks at amplifier 0, and its source is recorded through
                // SkillHelper.
                SkillHelper.checkThenAddEffectSource(target, entity, new MobEffectInstance(TensuraMobEffects.INFECTION.get(), 900, 0));
                DamageSourceHelper.markHurt(target, entity);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123762_, 1.0);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123762_, 2.0);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12609_, SoundSource.PLAYERS, 10.0F, 1.0F);
            }
        }
    }

    private void Passage(LivingEntity entity, ManasSkillInstance instance) {
        // Re-applies concealment when the entity lacks it or the skill is toggled, and only if
        // magicule suffices.
        if ((!entity.m_21023_(TensuraMobEffects.PRESENCE_CONCEALMENT.get()) || instance.isToggled()) && !SkillHelper.outOfMagicule(entity, instance)) {
            this.addMasteryPoint(instance, entity);
            // Mastered casts give 2400 ticks at amplifier 8, others 1200 ticks at amplifier 4.
            entity.m_7292_(new MobEffectInstance(
                    TensuraMobEffects.PRESENCE_CONCEALMENT.get(),
                    this.isMastered(instance, entity) ? 2400 : 1200,
                    this.isMastered(instance, entity) ? 8 : 4,
                    false,
                    false,
                    true
            ));
            entity.m_9236_().m_6263_(
                    (Player)null,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    SoundEvents.f_144231_,
                    SoundSource.PLAYERS,
                    0.5F,
                    0.5F
            );
        }
    }

    /**
     * Feeds Undo: each qualifying death leaves a soul carrying the mob's data at the spot where it
     * died.
     */
    @Override
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingDeathEvent e) {
        if (!instance.isToggled()) return;
        LivingEntity originalEntity = e.getEntity();
        if (!(originalEntity instanceof Mob)) return;
        // Only a Mob that is toggled, within 30 blocks of the owner and not one of the two clone
        // types leaves a soul.
        if (originalEntity.m_20270_(owner) > 30.0F) return;
        if (originalEntity.m_6095_().equals(TensuraEntityTypes.CLONE_DEFAULT) ||
                originalEntity.m_6095_().equals(TensuraEntityTypes.CLONE_SLIM)) return;

        // Vérifier le niveau
        Level level = owner.m_9236_();
        // Souls are spawned only on a server level.
        if (!(level instanceof ServerLevel serverLevel)) return;

        try {
            LingeringSoulEntity soul = new LingeringSoulEntity(level, originalEntity.m_20183_());
            soul.setOriginalMobData(originalEntity);
            // A fresh random UUID is set on the new soul before it is added.
            soul.m_20084_(UUID.randomUUID());


            // A refused add is turned into an exception, so it reaches the same console report as
            // any other error here and the owner gets no message.
            if (!serverLevel.m_7967_(soul)) {
                throw new RuntimeException("Failed to add LingeringSoulEntity to the server");
            }

            if (owner instanceof Player player) {
                player.m_5661_(
                        Component.m_237110_("trmysticism.skill.mode.sephirot.life_domination.lingering_soul_spawned",
                                originalEntity.m_7755_()).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_PURPLE)),
                        false
                );
            }
        } catch (Exception ex) {
            System.err.println("Error spawning LingeringSoulEntity: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Empties the inventory field of the five listed entity types, then both hands and every armor
     * slot, for any living entity.
     */
    private void clearInventory(LivingEntity revivedEntity) {
        if (revivedEntity instanceof HumanoidNPCEntity humanoidNPCEntity) {
            humanoidNPCEntity.inventory.m_6211_();
        } else if (revivedEntity instanceof DirewolfEntity direwolf) {
            direwolf.inventory.m_6211_();
        } else if (revivedEntity instanceof SissieEntity sissie) {
            sissie.inventory.m_6211_();
        } else if (revivedEntity instanceof EvilCentipedeBody evilCentipede) {
            evilCentipede.inventory.m_6211_();
        } else if (revivedEntity instanceof TempestSerpentBody tempestSerpent) {
            tempestSerpent.inventory.m_6211_();
        }

        revivedEntity.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41852_));
        revivedEntity.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_41852_));

        // Only slots whose type is ARMOR are cleared here; the hands were set just above.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                revivedEntity.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
}
