/*
 * Defines a unique skill for the Tensura skill system with passive, slotted and per-mode
 * behaviour. While the skill is slotted, onTick keeps two effects running and onDamageEntity
 * strengthens physical hits, wears down shields and adds spiritual damage. Kills made while
 * slotted leave ShadowSoulEntity souls carrying the victim's data, which the "rise" action later
 * rebuilds into an owned ShadowSubordinateEntity paid for with magicule, so a kill must come
 * before any summon. Mode 1 is a held haki driven by onHeld, onScroll and onRelease, while
 * pressing in modes 2 to 5 dispatches to coat, crush, harvest and rise. Mastered owners also
 * plunder skills from victims, and several actions change EP through the shared
 * TensuraEPCapability.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import com.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.entity.skill.ShadowSoulEntity;
import io.github.Memoires.trmysticism.entity.skill.ShadowSubordinateEntity;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Modes are numbered 1 to 5. getModeName and onPressed each map these numbers to actions, and both
 * switches must be kept in line with modes() and nextMode().
 */
public class FallenOneSkill extends Skill {
    private static final String FALLEN_HAKI = "9b6c71a1-3f38-4baf-b2c1-08c55bfa4e10";

    /**
     * The held modifier uses MULTIPLY_TOTAL with -0.95, so while the skill is held the attribute's
     * final value is multiplied by 0.05. For example, a value of 0.1 becomes 0.005.
     */
    public FallenOneSkill() {
        super(SkillType.UNIQUE);
        this.addHeldAttributeModifier(Attributes.f_22279_, "9b6c71a1-3f38-4baf-b2c1-08c55bfa4e10", -0.949999988079071, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/fallen.png");
    }

    /**
     * Reacts only to a real learn, meaning mastery of 0 or more and not a temporary grant, and
     * only by a player. It then clears the blessed flag on the player capability.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living, UnlockSkillEvent event) {
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && living instanceof Player) {
            Player player = (Player)living;
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                cap.setBlessed(false);
            });
            // Sends the changed capability to the client so that the cleared flag shows there as
            // well.
            TensuraPlayerCapability.sync(player);
        }

    }

    /**
     * Works only while the skill is slotted and only for physical attacks. Targets that are majin,
     * and players in spiritual form, take the normal damage with no bonus, no shield wear and no
     * mastery gain.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        if (this.isInSlot(attacker)) {
            DamageSource source = event.getSource();
            if (DamageSourceHelper.isPhysicalAttack(source)) {
                LivingEntity target = event.getEntity();
                boolean isSpiritual = false;
                boolean isMajin = false;
                if (target instanceof Player) {
                    Player playerTarget = (Player)target;
                    isSpiritual = TensuraPlayerCapability.isSpiritualForm(playerTarget);
                    isMajin = TensuraEPCapability.isMajin(playerTarget);
                } else {
                    isMajin = TensuraEPCapability.isMajin(target);
                }

                if (isSpiritual || isMajin) {
                    return;
                }

                float damage = event.getAmount();
                // Shield wear is half the incoming damage, with a minimum of 2, then truncated to
                // an int. Damage 10 gives 5, and damage 3 gives max(2, 1.5) = 2.
                int durabilityBreak = (int)Math.max(2.0F, damage / 2.0F);
                EquipmentSlot[] slots = EquipmentSlot.values();
                int slotCount = slots.length;

                // Damage any shield held by the target
                for(int i = 0; i < slotCount; ++i) {
                    EquipmentSlot slot = slots[i];
                    // Only hand-type slots are checked, so armour slots are skipped even if an
                    // item in one could block.
                    if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
                        ItemStack slotStack = target.m_6844_(slot);
                        if (!slotStack.m_41619_() && slotStack.canPerformAction(ToolActions.SHIELD_BLOCK)) {
                            // When the item breaks, the callback passes the slot to m_21166_ on
                            // the holder.
                            slotStack.m_41622_(durabilityBreak, target, (living) -> {
                                living.m_21166_(slot);
                            });
                        }
                    }
                }

                // Mastered owners deal double physical damage, and other owners deal 1.5 times the
                // damage. For example, a 10-damage hit becomes 20 or 15.
                float physicalMultiplier = instance.isMastered(attacker) ? 2.0F : 1.5F;
                event.setAmount(damage * physicalMultiplier);
                // The spiritual bonus is worked out from the damage read before setAmount, so it
                // ignores the physical multiplier. A 10-damage hit adds 50 spiritual damage when
                // mastered and 40 when not.
                float spiritualBonus = damage * (instance.isMastered(attacker) ? 5.0F : 4.0F);
                DamageSourceHelper.directSpiritualHurt(target, attacker, source, spiritualBonus);
                // Mastery is gained once for each qualifying hit.
                this.addMasteryPoint(instance, attacker);
            }

        }
    }

    public boolean hasGuaranteeElemental() {
        return false;
    }

    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        return 0.0;
    }

    /**
     * This is the EP threshold for obtaining the skill. learningCost below is a separate value
     * used for learning.
     */
    public double getObtainingEpCost() {
        return 80000.0;
    }

    public double learningCost() {
        return 500.0;
    }

    public int modes() {
        return 5;
    }

    /**
     * Cycles forward only: 1 gives 2, 4 gives 5, and 5 wraps to 1. A mode of 0 also moves on to 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        return current >= 5 ? 1 : current + 1;
    }

    /**
     * Each mode from 1 to 5 maps to a translation key. Any other number gets an empty component.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.mode.fallen_one.haki");
                break;
            case 2:
                component = Component.m_237115_("trnightmare.skill.mode.fallen_one.coat");
                break;
            case 3:
                component = Component.m_237115_("trnightmare.skill.mode.fallen_one.mind");
                break;
            case 4:
                component = Component.m_237115_("trnightmare.skill.mode.fallen_one.crush");
                break;
            case 5:
                component = Component.m_237115_("trnightmare.skill.mode.fallen_one.arise");
                break;
            default:
                component = Component.m_237119_();
        }

        return component;
    }

    /**
     * Mode 1 has no press action, because its haki runs through onHeld while the key is held.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        switch (instance.getMode()) {
            case 2:
                this.applyCoat(instance, entity);
                break;
            case 3:
                this.crush(instance,entity);
                break;
            case 4:
                this.harvest(instance, entity);
                break;
            case 5:
                this.rise(instance, entity);
                break;
            default:
        }

    }

    /**
     * Only players can raise souls. The target search may find nothing, so summonShadowWarrior
     * must accept a null target.
     */
    public void rise(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            Player player = (Player)entity;
            CompoundTag tag = instance.getOrCreateTag();
            // Looks for a ShadowSoulEntity within 5 blocks of where the player is aiming.
            ShadowSoulEntity target = (ShadowSoulEntity) SkillHelper.getTargetingEntity(ShadowSoulEntity.class, player, 5.0, 0.0, true);
            summonShadowWarrior(target, instance,  player.m_9236_(), player, tag);
        }

    }

    /**
     * Needs the killer, taken from the damage source's m_7639_, to be a player. The skill also has
     * to be slotted on the given entity.
     */
    @SubscribeEvent
    public void onEntityKilled(LivingDeathEvent event, ManasSkillInstance instance, LivingEntity entity) {
        if (!(event.getSource().m_7639_() instanceof Player)) {
            return;
        }
            Player entityplayer = (Player)event.getSource().m_7639_();

        if (this.isInSlot(entity)) {
            LivingEntity killed = event.getEntity();
            // Players, and entity types tagged NO_MIND_CONTROL, never leave a soul.
            if (killed instanceof Player || killed.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_MIND_CONTROL)) {
                return;
            }

            // The soul is created in the killer's level at the victim's position. It stores the
            // victim's data so that the victim can be rebuilt later.
            ShadowSoulEntity soul = new ShadowSoulEntity(entityplayer.m_9236_(), killed.m_20183_());
            soul.setOriginalMobData(killed);

            entityplayer.m_9236_().m_7967_(soul);

            // The sound plays at the killer's position, not at the soul's.
            entityplayer.m_9236_().m_5594_(null, entityplayer.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Copies two vanilla values and the Tensura spiritual health and EP from the rebuilt original
     * onto the shadow. The shadow's living EP is set to the original's total EP.
     */
    private void setStats(LivingEntity originalEntity, ShadowSubordinateEntity shadowSubordinate) {
        shadowSubordinate.m_21153_(originalEntity.m_21233_());
        shadowSubordinate.m_7910_(originalEntity.m_6113_());
        TensuraEPCapability.setSpiritualHealth(shadowSubordinate, TensuraEPCapability.getSpiritualHealth(originalEntity));
        TensuraEPCapability.setLivingEP(shadowSubordinate, TensuraEPCapability.getEP(originalEntity));
    }

    /**
     * Passes each eligible learned skill instance of the original to the shadow's storage.
     * Temporary instances and instances with negative mastery are skipped.
     */
    private void copySkills(LivingEntity originalEntity, ShadowSubordinateEntity shadowSubordinate) {
        SkillStorage originalStorage = SkillAPI.getSkillsFrom(originalEntity);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(shadowSubordinate);
        Iterator iterator = originalStorage.getLearnedSkills().iterator();

        while(iterator.hasNext()) {
            ManasSkillInstance instances = (ManasSkillInstance)iterator.next();
            if (!instances.isTemporarySkill() && instances.getMastery() >= 0) {
                targetStorage.learnSkill(instances);
            }
        }

    }

    /**
     * Copies a fixed list of vanilla, Forge, ManasCore and Tensura attributes onto the shadow.
     */
    private void copyAttributes(LivingEntity original, LivingEntity shadow) {
        this.copyAttribute(original, shadow, Attributes.f_22276_);
        this.copyAttribute(original, shadow, Attributes.f_22281_);
        this.copyAttribute(original, shadow, Attributes.f_22284_);
        this.copyAttribute(original, shadow, Attributes.f_22277_);
        this.copyAttribute(original, shadow, Attributes.f_22279_);
        this.copyAttribute(original, shadow, Attributes.f_22285_);
        this.copyAttribute(original, shadow, (Attribute)ForgeMod.SWIM_SPEED.get());
        this.copyAttribute(original, shadow, Attributes.f_22278_);
        this.copyAttribute(original, shadow, (Attribute)ManasCoreAttributes.CRIT_MULTIPLIER.get());
        this.copyAttribute(original, shadow, (Attribute)ManasCoreAttributes.CRIT_CHANCE.get());
        this.copyAttribute(original, shadow, (Attribute)ManasCoreAttributes.FLYING_SPEED_MULTIPLIER.get());
        this.copyAttribute(original, shadow, (Attribute)ManasCoreAttributes.MINING_SPEED_MULTIPLIER.get());
        this.copyAttribute(original, shadow, (Attribute)ManasCoreAttributes.SPRINTING_SPEED_MULTIPLIER.get());
        this.copyAttribute(original, shadow, (Attribute)ManasCoreAttributes.JUMP_POWER.get());
        this.copyAttribute(original, shadow, (Attribute)TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
        this.copyAttribute(original, shadow, (Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get());
        this.copyAttribute(original, shadow, (Attribute)TensuraAttributeRegistry.MAX_AURA.get());
        this.copyAttribute(original, shadow, (Attribute)TensuraAttributeRegistry.SIZE.get());
        // This runs after the copies, so f_22277_ always ends at 32.0 whenever the shadow has it,
        // whatever the original's value was.
        if (shadow.m_21204_().m_22171_(Attributes.f_22277_)) {
            shadow.m_21051_(Attributes.f_22277_).m_22100_(32.0);
        }

    }

    /**
     * Copies an attribute only when both entities have it registered, so a missing attribute is
     * skipped rather than failing.
     */
    private void copyAttribute(LivingEntity from, LivingEntity to, Attribute attribute) {
        if (from.m_21204_().m_22171_(attribute) && to.m_21204_().m_22171_(attribute)) {
            to.m_21051_(attribute).m_22100_(from.m_21051_(attribute).m_22115_());
        }
    }

    /**
     * Rebuilds the mob stored in a soul and turns it into a shadow subordinate owned by the
     * player. The soul must be non-null, must pass m_6084_ and must hold mob data, otherwise
     * nothing happens and nothing is charged.
     */
    private void summonShadowWarrior(ShadowSoulEntity target, ManasSkillInstance instance, Level level, Player player, CompoundTag tag) {
        if (target != null && target.m_6084_() && target.hasOriginalMobData()) {
            CompoundTag mobData = target.getOriginalMobData();
            // The entity type comes from the "id" string stored in the soul's data and is looked
            // up in the Forge entity registry.
            ResourceLocation id = new ResourceLocation(mobData.m_128461_("id"));
            EntityType<?> type = (EntityType) ForgeRegistries.ENTITY_TYPES.getValue(id);

            Entity recreated = type.m_20615_(level);
            // Only a living entity can be rebuilt. Any other type ends the summon without a
            // message.
            if (recreated instanceof LivingEntity) {
                LivingEntity originalEntity = (LivingEntity)recreated;
                // Loads the full saved data into the recreated entity, so that its EP and position
                // come from the original mob.
                originalEntity.m_20258_(mobData);

                // The summon costs as much magicule as the original mob's EP
                double magiculeCost = TensuraEPCapability.getEP(originalEntity);
                double playerMagicule = TensuraPlayerCapability.getMagicule(player);
                // The check is strictly greater-than, so paying exactly the player's full magicule
                // is allowed. A cost of 500 against 500 magicule passes and leaves 0.
                if (magiculeCost > playerMagicule) {
                    player.m_5661_(Component.m_237115_("trmysticism.skill.mode.plunderer.shadow_warrior.fail").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                    return;
                }

                // Records the cost on the skill's tag, where later code can read it under
                // "SubordinateMPCost".
                tag.m_128347_("SubordinateMPCost", magiculeCost);
                // Takes the cost from both current and base magicule, which lowers the player's
                // maximum as well as the current pool.
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                    cap.setMagicule(cap.getMagicule() - magiculeCost);
                    cap.setBaseMagicule(cap.getBaseMagicule() - magiculeCost, player, false);
                    TensuraPlayerCapability.sync(player);
                });
                BlockPos spawnPos = new BlockPos(originalEntity.m_20185_(), originalEntity.m_20186_(), originalEntity.m_20189_());
                // The shadow gets a new random UUID, so it never shares one with the original mob
                // or the soul.
                ShadowSubordinateEntity shadowEntity = new ShadowSubordinateEntity(level, spawnPos, originalEntity);
                shadowEntity.m_20084_(UUID.randomUUID());
                shadowEntity.setOriginalMobData(originalEntity);
                shadowEntity.m_21828_(player);
                // The shadow is marked majin. Majin targets are also the ones onDamageEntity
                // leaves without a bonus.
                TensuraEPCapability.setMajin(shadowEntity, true);
                shadowEntity.m_6034_(originalEntity.m_20185_(), originalEntity.m_20186_(), originalEntity.m_20189_());
                shadowEntity.m_146922_(originalEntity.m_146908_());
                // setStats runs before spawning, while attributes and skills are copied only after
                // the level has accepted the entity.
                this.setStats(originalEntity, shadowEntity);
                shadowEntity.setHeight(originalEntity.m_20206_());
                shadowEntity.setWidth(originalEntity.m_20205_());
                // The follow-up steps run only if the level accepts the shadow: copying, removing
                // the soul, the health reset, the sound, the particles and five mastery points.
                if (level.m_7967_(shadowEntity)) {
                    this.copyAttributes(originalEntity, shadowEntity);
                    this.copySkills(originalEntity, shadowEntity);
                    target.m_146870_();
                        // Health is reset after copyAttributes, which may have changed the
                        // shadow's maximum.
                        shadowEntity.m_21153_(shadowEntity.m_21233_());
                    level.m_6269_(null, shadowEntity, SoundEvents.f_12404_, SoundSource.NEUTRAL, 2.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(shadowEntity, ParticleTypes.f_123746_, 2.0);
                    this.addMasteryPoint(instance, player, 5);
                }
            }
        }
    }

    /**
     * Reapplies both effects on every tick while the skill is slotted, each with 240 ticks. This
     * keeps them from running out. The second effect is stronger when the skill is mastered.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (this.isInSlot(entity)) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 240, 4, false, false));
            entity.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.STRENGTHEN.get(), 240, instance.isMastered(entity) ? 4 : 2, false, false));
        }
    }

    /**
     * Holding works only in mode 1. Returning false stops the hold.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() != 1) {
            return false;
        } else if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance)) {
            return false;
        } else {
            // Adds a mastery point every 60 ticks of holding, for example at 60 and 120, but not
            // at tick 0.
            if (heldTicks % 60 == 0 && heldTicks > 0) {
                this.addMasteryPoint(instance, entity);
            }

            DemonLordHakiSkill.activateDemonLordHaki(instance, entity, heldTicks);
            return true;
        }
    }

    /**
     * Scrolling in mode 1 changes the EP used by the haki, which is handled by HakiSkill.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta) {
        if (instance.getMode() == 1) {
            HakiSkill.changeEPUsed(instance, entity, delta);
        }

    }

    /**
     * The cooldown is set only when the modifier with the given UUID is present on the entity. It
     * is 3 when mastered and 5 otherwise.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() == 1 && this.hasAttributeApplied(entity, Attributes.f_22279_, "896381ea-3f60-48cf-bc8e-49267cca6b9a")) {
            instance.setCoolDown(instance.isMastered(entity) ? 3 : 5);
        }

    }

    /**
     * Applies the coat effect for 6000 ticks at amplifier 0. The mode is checked again here, so
     * calling this outside mode 2 does nothing.
     */
    public void applyCoat(ManasSkillInstance instance, LivingEntity entity){
        if (instance.getMode() == 2) {
            entity.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.HAKI_COAT.get(), 6000, 0, false,false));
        }
    }

    public void crush(ManasSkillInstance instance, LivingEntity entity){
       Level level = entity.m_9236_();
        // Runs on the server side of the level only, so that subordinates are not damaged and EP
        // is not added twice.
        if (level.f_46443_) return;

        // The search area is the entity's bounding box grown by 15 blocks in every direction.
        AABB area = entity.m_20191_().m_82400_(15.0);

        List<LivingEntity> nearby = level.m_45976_(LivingEntity.class, area);
        List<LivingEntity> subs = nearby.stream().filter((candidate) ->SkillHelper.isSubordinate(entity, candidate)).toList();
        // With no subordinates in range the method returns early. In that case there is no EP, no
        // boost, no fear and no cooldown.
        if (subs.isEmpty()) return;

        double totalEP = 0.0D;
        int count = 0;

        // Sacrifice nearby subordinates and absorb their EP
        for (LivingEntity sub : subs) {
            // Subordinates that fail m_6084_ are skipped, so they add no EP and do not raise the
            // count.
            if (!sub.m_6084_()) continue;

            totalEP += TensuraEPCapability.getCurrentEP(sub);
            // Each subordinate is hit for ten times its current health.
            sub.m_6469_(DamageSource.f_19319_, sub.m_21223_() * 10.0F);
            ++count;
        }
        // The lambda below needs an effectively final copy of the running total.
        final double finalTotalEP = totalEP;
        TensuraEPCapability.getFrom(entity).ifPresent((cap) -> {
            cap.setCurrentEP(entity, cap.getCurrentEP() + finalTotalEP);
        });

        AttributeInstance attr = entity.m_21051_(Attributes.f_22281_);
        if (attr != null) {
            // Every use adds a new modifier with a random UUID, so the boosts from repeated
            // crushes stack. For example, three sacrifices add +30 to the attribute.
            attr.m_22118_(new AttributeModifier(UUID.randomUUID(), "fallen_crush_boost", (double)(count * 10), AttributeModifier.Operation.ADDITION));
        }

        // The enemy list is gathered after the sacrifices. It excludes the caster, any
        // subordinate, and anything that fails m_6084_.
        List<LivingEntity> enemies = level.m_6443_(LivingEntity.class, area, (candidate) ->{
                    return candidate != entity && candidate.m_6084_() && !SkillHelper.isSubordinate(entity, candidate);
        });

        // Integer division sets the fear amplifier: 4 sacrifices give 0, 5 give 1, and 12 give 2.
        int fearLevel = count / 5;

        for (LivingEntity target : enemies) {
            target.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.FEAR.get(), 200, fearLevel));
        }

        // Only players get the message, the 10-tick cooldown and the mastery point. Other entities
        // can crush again at once.
        if (entity instanceof Player) {
            Player player = (Player) entity;
            player.m_5661_(Component.m_237113_("Mind Crush activated.").m_130940_(ChatFormatting.DARK_RED), true);
            player.m_5496_(SoundEvents.f_12563_, 1.0F, 0.6F);
            instance.setCoolDown(10);
            instance.addMasteryPoint(entity);
        }
    }

    /**
     * Turns the stored human kill count into EP at 1000 EP for each kill, then resets the counter.
     * For example, 7 kills give 7000 EP.
     */
    public void harvest(ManasSkillInstance instance, LivingEntity entity){
        TensuraEPCapability.getFrom(entity).ifPresent((cap) -> {
            int kills = cap.getHumanKill();
            // A count of zero or less leaves EP and the counter unchanged, and only players are
            // told why.
            if (kills <= 0) {
                if (entity instanceof Player) {
                    ((Player) entity).m_5661_(Component.m_237113_("No Human Kills to harvest.").m_130940_(ChatFormatting.GRAY), true);
                }
                return;
            }

            double gained = kills * 1000.0D;
            cap.setCurrentEP(entity, cap.getCurrentEP() + gained);
            // Clearing the counter stops the same kills from being harvested twice.
            cap.setHumanKill(0);
            // Syncs the EP capability after both changes so that clients see the new EP and the
            // reset counter.
            TensuraEPCapability.sync(entity);

            if (entity instanceof Player) {
                Player player = (Player) entity;
                player.m_5661_(Component.m_237113_("Harvested " + kills + " Human Souls for " + (int)gained + " EP.").m_130940_(ChatFormatting.DARK_PURPLE), true);
                player.m_5496_(SoundEvents.f_12404_, 1.0F, 1.0F);
            }
        });
    }

    /**
     * Plunders the skills of the dying entity when it was killed directly by the owner, and only
     * once the skill is mastered.
     */
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingDeathEvent event) {
        if (!instance.isMastered(owner)) return;
        if (event.getSource().m_7639_() != owner) return;

        LivingEntity target = event.getEntity();

        // Entity types tagged NO_SKILL_PLUNDER, and players whose abilities have f_35937_ set,
        // lose nothing.
        if (target.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_SKILL_PLUNDER)) return;
        if (target instanceof Player && ((Player) target).m_150110_().f_35937_) return;

        // Works over a copy of the learned list, because forgetSkill below changes the target's
        // storage during the loop.
        List<ManasSkillInstance> learnedSkills = List.copyOf(SkillAPI.getSkillsFrom(target).getLearnedSkills());

        for (ManasSkillInstance targetInstance : learnedSkills) {
            // Skips temporary skills, skills with negative mastery, this skill itself, and
            // spiritual magic.
            if (targetInstance.isTemporarySkill() || targetInstance.getMastery() < 0) continue;
            if (targetInstance.getSkill() == this) continue;
            if ((Object) targetInstance.getSkill() instanceof SpiritualMagic) continue;

            SkillPlunderEvent plunderEvent = new SkillPlunderEvent(target, owner, true, targetInstance.getSkill());
            // A cancelled plunder event skips only this one skill. The loop then carries on with
            // the rest.
            if (MinecraftForge.EVENT_BUS.post(plunderEvent)) continue;

            // The skill is taken from the event, since a listener may have swapped it. The target
            // forgets it only if the owner actually learned it, with the remove time taken from
            // this instance.
            if (SkillUtils.learnSkill(owner, plunderEvent.getSkill(), instance.getRemoveTime())) {
                SkillAPI.getSkillsFrom(target).forgetSkill(plunderEvent.getSkill());

                if (owner instanceof Player) {
                    Player playerOwner = (Player) owner;
                    playerOwner.m_5661_(Component.m_237110_("tensura.skill.acquire_fallen", new Object[]{plunderEvent.getSkill().getName(), target.m_5446_()}).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                    playerOwner.m_216990_(SoundEvents.f_12275_);
                }
            }
        }
    }
}
