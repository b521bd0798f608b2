/*
 * A three-mode skill. It keeps a Holy or Demonic alignment flag in its own instance tag, and it
 * can also flip "Holy"/"Demonic" string tags on other entities. Its third mode is a two-step
 * possession: the first press leaves a clone body and puts the player in spiritual form, and the
 * next press takes over a weakened target. nextMode cycles the modes and onPressed dispatches on
 * the current one. The flag feeds the static hurt handler, which scales holy and spiritual damage
 * taken, and onDamageEntity, which adds Demonic bonuses. Kills of nearby mobs spawn a lingering
 * soul, and the string tags color chat.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.manascore.api.attribute.AttributeModifierHelper;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.event.PossessionEvent;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.dimensions.TensuraDimensions;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.attribute.TensuraAttributeModifierIds;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.entity.skill.LingeringSoulEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.commons.lang3.tuple.Triple;

public class HolyDemonicInversionSkill extends Skill {
    private static final UUID SKILL_ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174001");
    /**
     * The alignment lives in each holder's skill instance tag, true for Demonic and false or
     * absent for Holy, and the static damage handler reads it back through that holder's instance.
     */
    private static final String DEMONIC_TAG = "DemonicAlignment";

    /**
     * Each toggle-on flips the stored alignment, the same as a mode-1 press, so two toggle-ons in
     * a row return it to where it began; onToggleOff leaves the flag as it is.
     */
    public void onToggleOn(LivingEntity user, ManasSkillInstance instance) {
        swapAlignment(instance.getOrCreateTag(), user);
    }

    public HolyDemonicInversionSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/holy_demonic_inversion.png");
    }

    public void onToggleOff(LivingEntity user, ManasSkillInstance instance) {
    }

    public int modes() {
        return 3;
    }

    /**
     * Wraps around inside 1..3: moving left from 1 gives 3, moving right from 3 gives 1, and
     * otherwise it steps by one, so mode 2 goes to 1 (left) or 3 (right).
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean toLeft) {
        int current = instance.getMode();
        return toLeft ? (current == 1 ? 3 : current - 1) : (current == 3 ? 1 : current + 1);
    }

    /**
     * The numbering matches the dispatch in onPressed; any other value falls to the default
     * component.
     */
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.holy_demonic_inversion.mode.swap");
            case 2 -> Component.m_237115_("trnightmare.skill.holy_demonic_inversion.mode.legion");
            case 3 -> Component.m_237115_("trnightmare.skill.holy_demonic_inversion.mode.possess");
            default -> Component.m_237119_();
        };
    }

    /**
     * Only server-side players act, so presses from other entities or on the client do nothing.
     * Mode 1 writes to this instance's tag, while modes 2 and 3 work on other entities or the
     * player's capability.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        switch (instance.getMode()) {
            case 1 -> swapAlignment(instance.getOrCreateTag(), player);
            case 2 -> legionSwap(player);
            case 3 -> possess(player);
            default -> {
            }
        }
    }

    /**
     * A missing key reads as false, so a fresh instance is Holy and its first swap makes it
     * Demonic.
     */
    private AlignmentMode getAlignment(CompoundTag tag) {
        return tag.m_128471_(DEMONIC_TAG) ? AlignmentMode.DEMONIC : AlignmentMode.HOLY;
    }

    /**
     * Reads, flips and writes the flag back in one step. A user that is not a ServerPlayer still
     * has its flag flipped but gets no message.
     */
    private void swapAlignment(CompoundTag tag, LivingEntity entity) {
        AlignmentMode mode = getAlignment(tag).toggle();
        tag.m_128379_(DEMONIC_TAG, mode == AlignmentMode.DEMONIC);
        if (entity instanceof ServerPlayer player) {
            String alignmentKey = mode == AlignmentMode.HOLY
                    ? "skill.holy_demonic_inversion.alignment.holy"
                    : "skill.holy_demonic_inversion.alignment.demonic";
            ChatFormatting color = mode == AlignmentMode.HOLY ? ChatFormatting.YELLOW : ChatFormatting.RED;
            player.m_213846_(Component.m_237115_(alignmentKey).m_130940_(color));
        }
    }

    /**
     * When m_6144_ is true, this toggles every subordinate found and always sends the "all"
     * message, even when none were found. Otherwise it toggles only the entity from m_21214_, and
     * only when that entity is non-null and m_6084_ holds.
     */
    private void legionSwap(ServerPlayer player) {
        if (player.m_6144_()) {
            List<LivingEntity> subs = getSubordinates(player);

            for (LivingEntity sub : subs) {
                toggleAlignment(sub);
            }

            player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.alignment_swapped_all").m_130940_(ChatFormatting.DARK_PURPLE));
        } else {
            LivingEntity target = player.m_21214_();
            if (target != null && target.m_6084_()) {
                toggleAlignment(target);
                player.m_213846_(Component.m_237115_("skill.holy_demonic_inversion.alignment_swapped_target").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * The filter leaves out the player, so the subordinate path never flips the caller's own
     * string tags.
     */
    private List<LivingEntity> getSubordinates(ServerPlayer player) {
        // The living entities within 128 blocks that are the player's subordinates.
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(128.0),
                e -> e != player && com.github.manasmods.tensura.ability.SkillHelper.isSubordinate(player, e));
    }

    /**
     * Refused in the HELL and LABYRINTH dimensions. Outside spiritual form it builds the clone
     * body; inside spiritual form it runs the takeover checks and, if they pass, leaves spiritual
     * form again, so presses alternate between the two branches.
     */
    private void possess(Player player) {
        Level level = player.f_19853_;
        if (level.m_46472_() != TensuraDimensions.HELL && level.m_46472_() != TensuraDimensions.LABYRINTH) {
            TensuraPlayerCapability.getFrom(player).ifPresent((given) -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability)given;
                if (!cap.isSpiritualForm()) {
                    CloneEntity clone = new CloneEntity((EntityType)TensuraEntityTypes.CLONE_DEFAULT.get(), level);
                    clone.setSkill(this);
                    clone.m_21828_(player);
                    // The config value times 20 turns seconds into ticks at the standard 20 per
                    // second, so 60 becomes 1200.
                    clone.setLife((Integer) TensuraConfig.INSTANCE.skillsConfig.bodyDespawnTick.get() * 20);
                    clone.setImmobile(true);
                    clone.m_21153_(player.m_21223_());
                    clone.copyEquipments(player);
                    // This runs after copyEquipments, so the clone gets the gear before the
                    // player's slots are set to the empty stack.
                    for(EquipmentSlot slot : EquipmentSlot.values()) {
                        player.m_8061_(slot, ItemStack.f_41583_);
                    }
                    double ep = TensuraEPCapability.getEP(player);
                    // The clone gets one hundredth of the player's EP, but at least 100: 50,000 EP
                    // gives 500, and 5,000 EP would give 50, which is raised to 100.
                    TensuraEPCapability.setLivingEP(clone, Math.max(ep / (double)100.0F, (double)100.0F));
                    clone.copyStatsAndSkills(player, CloneEntity.CopySkill.INTRINSIC, true);
                    clone.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
                    level.m_7967_(clone);
                    // The player is flagged spiritual before the base modifiers are reapplied from
                    // the capability. sync then pushes the new state out, so the next press takes
                    // the possession branch.
                    cap.setSpiritualForm(true);
                    cap.applyBaseAttributeModifiers(player);
                    level.m_5594_((Player)null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraPlayerCapability.sync(player);
                } else {
                    // Only an entity aimed at within 5 blocks can be taken. The checks below each
                    // stop with a "not allowed" message, in this order: tag ban, spiritual life
                    // form, foreign clone, and nullification.
                    LivingEntity target = SkillHelper.getTargetingEntity(player, 5.0, false);
                    if (target == null || !target.m_6084_()) {
                        return;
                    }

                    if (target.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_POSSESSION)) {
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_allowed").m_130940_(ChatFormatting.RED), false);
                        return;
                    }

                    if (RaceHelper.isSpiritualLifeForm(target)) {
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_allowed").m_130940_(ChatFormatting.RED), false);
                        return;
                    }

                    player.m_7500_();

                    boolean isClone = target instanceof CloneEntity;
                    // A clone is accepted only if it came from this skill and m_21830_ holds for
                    // the player, so clones left by other skills or owners are refused.
                    if (isClone) {
                        CloneEntity clone = (CloneEntity)target;
                        if (clone.getSkill() != this || !clone.m_21830_(player)) {
                            player.m_5661_(Component.m_237115_("tensura.targeting.not_allowed").m_130940_(ChatFormatting.RED), false);
                            return;
                        }
                    }

                    boolean spiritNull = SkillUtils.isSkillToggled(target, (ManasSkill)ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
                    if (spiritNull) {
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_allowed").m_130940_(ChatFormatting.RED), false);
                        return;
                    }

                    // Spiritual attack resistance halves every threshold below, for example 10% of
                    // max health becomes 5%.
                    double amplifier = (double)1.0F;
                    if (SkillUtils.isSkillToggled(target, (ManasSkill)ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                        amplifier = 0.5;
                    }

                    boolean canPossess = false;

                    // A player target that passes neither m_7500_ nor m_5833_ needs two of three
                    // criteria. Example: health 15/100 fails (not under 10), spiritual health
                    // 5/100 passes, and EP 1,000 against a possessor's 8,000 passes (under 2,000),
                    // so 2 criteria allow it.
                    if (target instanceof Player targetPlayer) {
                        if (!targetPlayer.m_7500_() && !targetPlayer.m_5833_()) {
                            int criteria = 0;
                            if (target.m_21223_() < target.m_21233_() * 0.1F * amplifier) {
                                ++criteria;
                            }

                            if ((double)TensuraEPCapability.getSpiritualHealth(target) < (double)target.m_21133_((Attribute) TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) * (double)0.1F * amplifier) {
                                ++criteria;
                            }

                            if (TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * (double)0.25F * amplifier) {
                                ++criteria;
                            }

                            canPossess = criteria >= 2;
                        }
                    } else {
                        // A non-player target needs only one of the same three criteria, each with
                        // the same amplifier.
                        canPossess = target.m_21223_() < target.m_21233_() * 0.1F * (float)amplifier || (double)TensuraEPCapability.getSpiritualHealth(target) < (double)target.m_21133_((Attribute)TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) * (double)0.1F * amplifier || TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * (double)0.25F * amplifier;
                    }

                    if (!canPossess) {
                        player.m_5661_(Component.m_237115_("tensura.targeting.not_allowed").m_130940_(ChatFormatting.RED), false);
                        return;
                    }

                    // Forge's post returns true when a listener cancels the event, and in that
                    // case nothing is copied or moved.
                    if ((Boolean)MinecraftForge.EVENT_BUS.post(new PossessionEvent(target, player))) {
                        return;
                    }

                    // Stats, skills and effects are copied before the player is moved to the
                    // target. Only non-player targets are removed through m_6074_; player targets
                    // stay in the world.
                    this.copyStatsAndSkills(target, player);
                    CloneEntity.copyEffects(target, player);
                    player.m_6021_(target.m_20185_(), target.m_20186_(), target.m_20189_());
                    level.m_5594_((Player)null, target.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123745_, (double)2.0F, 20);
                    if (!(target instanceof Player)) {
                        target.m_6074_();
                    }

                    cap.setSpiritualForm(false);
                    TensuraPlayerCapability.sync(player);
                    player.m_5661_(Component.m_237113_("Possession successful.").m_130940_(ChatFormatting.AQUA), false);
                }
            });
        } else {
            player.m_5661_(Component.m_237115_("tensura.ability.activation_failed").m_130940_(ChatFormatting.RED), false);
        }
    }

    /**
     * Attributes come first, then health is set to the target's value (never below 0), and each
     * effect is added as a new instance. Skills are read from a snapshot list.
     */
    public void copyStatsAndSkills(LivingEntity target, Player owner) {
        this.applyBaseAttributeModifiers(owner, target);
        owner.m_21153_(Math.max(target.m_21223_(), 0.0F));

        for(MobEffectInstance effect : target.m_21220_()) {
            owner.m_7292_(new MobEffectInstance(effect));
        }

        boolean isClone = target instanceof CloneEntity;
        List<ManasSkillInstance> learnedSkills = List.copyOf(SkillAPI.getSkillsFrom(target).getLearnedSkills());

        for(ManasSkillInstance instance : learnedSkills) {
            boolean copyable = this.canCopySkill(instance, target, isClone);
            // Only mastery of 0 or above, or exactly -100, qualifies, so a skill at -50 is
            // skipped.
            boolean validMastery = instance.getMastery() >= 0 || instance.getMastery() == -100;
            if (copyable && validMastery) {
                // The NBT round trip gives the owner a separate instance. Permanent skills get
                // remove time -2, and temporary ones keep their own timer.
                ManasSkillInstance copy = TensuraSkillInstance.fromNBT(instance.toNBT());
                if (!copy.isTemporarySkill()) {
                    copy.setRemoveTime(-2);
                }

                if (SkillUtils.learnSkill(owner, copy)) {
                    owner.m_5661_(Component.m_237110_("tensura.skill.temporary.success_drain", new Object[]{copy.getSkill().getName()}).m_130940_(ChatFormatting.GREEN), false);
                }
            }
        }

    }

    /**
     * Clones give only temporary skills. Players give temporary skills plus those whose id is in
     * their intrinsic list. Any other entity gives every skill.
     */
    private boolean canCopySkill(ManasSkillInstance instance, LivingEntity target, boolean isClone) {
        if (isClone) {
            return instance.isTemporarySkill();
        } else if (target instanceof Player player) {
            if (instance.isTemporarySkill()) {
                return true;
            } else {
                return TensuraPlayerCapability.getIntrinsicList(player).contains(SkillUtils.getSkillId(instance.getSkill()));
            }
        } else {
            return true;
        }
    }

    /**
     * For each stat, the wanted value is the Triple's default when the target lacks the attribute,
     * or else the target's m_21172_ value plus its race modifier amount. The modifier placed on
     * the owner is the wanted value minus the owner's own reading, so the stored amount depends on
     * the owner's state at call time.
     */
    public void applyBaseAttributeModifiers(LivingEntity owner, LivingEntity target) {
        for(Map.Entry<Attribute, Triple<UUID, String, Double>> entry : this.getStatList().entrySet()) {
            double jump;
            AttributeInstance attribute = target.m_21051_(entry.getKey());
            if (attribute == null) {
                jump = (Double)((Triple)entry.getValue()).getRight();
            } else {
                jump = target.m_21172_((Attribute)entry.getKey());
                AttributeModifier raceStat = attribute.m_22111_((UUID)((Triple)entry.getValue()).getLeft());
                if (raceStat != null) {
                    jump += raceStat.m_22218_();
                }
            }

            if (entry.getKey().equals(Attributes.f_22279_) && !(target instanceof Player)) {
                // Non-player speed is rescaled from a 0.23 base to 0.1, so 0.23 becomes 0.1 and
                // 0.3 becomes about 0.13.
                jump = jump / 0.23 * 0.1;
            } else if (entry.getKey().equals(Attributes.f_22281_) && !this.isOwnClone(owner, target)) {
                // Attack and max health are capped by the possession config limits unless the
                // target is the owner's own clone.
                jump = Math.min(jump, (Double) TensuraConfig.INSTANCE.racesConfig.maxAttackPossession.get());
            } else if (entry.getKey().equals(Attributes.f_22276_) && !this.isOwnClone(owner, target)) {
                jump = Math.min(jump, (Double) TensuraConfig.INSTANCE.racesConfig.maxHeathPossession.get());
            }

            AttributeModifierHelper.setModifier(owner, entry.getKey(), new AttributeModifier((UUID)((Triple)entry.getValue()).getLeft(), (String)((Triple)entry.getValue()).getMiddle(), jump - owner.m_21172_((Attribute)entry.getKey()), AttributeModifier.Operation.ADDITION));
        }

        AttributeInstance jumpStrength = target.m_21051_(Attributes.f_22288_);
        double jump;
        if (jumpStrength == null) {
            AttributeInstance jumpPower = target.m_21051_((Attribute)ManasCoreAttributes.JUMP_POWER.get());
            if (jumpPower == null) {
                jump = 0.42;
            } else {
                jump = target.m_21172_((Attribute)ManasCoreAttributes.JUMP_POWER.get());
                AttributeModifier raceStat = jumpPower.m_22111_(TensuraAttributeModifierIds.RACE_JUMP_HEIGHT_MODIFIER_ID);
                if (raceStat != null) {
                    jump += raceStat.m_22218_();
                }
            }
        } else {
            // Jump strength is rescaled from 0.7 to 0.42 with a floor of 0.42: 1.0 gives 0.6, and
            // 0.5 gives 0.3, which is raised to 0.42. Without either jump attribute the value is
            // 0.42.
            jump = Math.max(target.m_21172_(Attributes.f_22288_) / 0.7 * 0.42, 0.42);
        }

        AttributeModifierHelper.setModifier(owner, (Attribute)ManasCoreAttributes.JUMP_POWER.get(), new AttributeModifier(TensuraAttributeModifierIds.RACE_JUMP_HEIGHT_MODIFIER_ID, "tensura:race_jump_power", jump - owner.m_21172_((Attribute)ManasCoreAttributes.JUMP_POWER.get()), AttributeModifier.Operation.ADDITION));
    }

    /**
     * True only for a CloneEntity whose m_21830_ check passes for this owner; any other entity
     * gives false.
     */
    public boolean isOwnClone(LivingEntity owner, LivingEntity target) {
        if (target instanceof CloneEntity clone) {
            return clone.m_21830_(owner);
        } else {
            return false;
        }
    }

    /**
     * Each attribute maps to the race modifier id, the modifier name and the default used when the
     * target lacks that attribute. The map is built again on every call.
     */
    private Map<Attribute, Triple<UUID, String, Double>> getStatList() {
        return Map.of(Attributes.f_22276_, Triple.of(TensuraAttributeModifierIds.RACE_BASE_HEALTH_MODIFIER_ID, "tensura:race_base_health", (double)1.0F), Attributes.f_22281_, Triple.of(TensuraAttributeModifierIds.RACE_ATTACK_DAMAGE_MODIFIER_ID, "tensura:race_attack_damage", 0.1), Attributes.f_22278_, Triple.of(TensuraAttributeModifierIds.RACE_KNOCKBACK_RESISTANCE_MODIFIER_ID, "tensura:race_knockback_resistance", 0.0), Attributes.f_22279_, Triple.of(TensuraAttributeModifierIds.RACE_MOVEMENT_SPEED_MODIFIER_ID, "tensura:race_movement_speed", 0.1));
    }

    /**
     * Applies only while the skill is in a slot and Demonic, and only for physical hits whose
     * direct source entity is this holder. Damage becomes 1.5 times the original, or 2 times once
     * mastered: 8 becomes 12 or 16. Each such hit adds a mastery point.
     */
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
        if (isInSlot(entity) && getAlignment(instance.getOrCreateTag()) == AlignmentMode.DEMONIC) {
            if (e.getSource().m_7640_() != entity)
                return;

            if (!DamageSourceHelper.isPhysicalAttack(e.getSource()))
                return;

            LivingEntity target = e.getEntity();
            float originalAmount = e.getAmount();

            boolean mastered = instance.isMastered(entity);

            applyDemonicBonusDamage(entity, target, originalAmount, mastered);
            e.setAmount(originalAmount * (mastered ? 2.0f : 1.5f));

            addMasteryPoint(instance, entity);
        }
    }

    /**
     * Durability loss is the larger of 2 and half the damage, cut to an int, so 3 gives 2 and 9
     * gives 4. It hits every non-empty armor slot, and a hand slot only when its item can shield
     * block.
     */
    private void applyDemonicBonusDamage(LivingEntity attacker, LivingEntity target, float originalAmount, boolean mastered) {
        int durabilityBreak = (int) Math.max(2f, originalAmount / 2f);

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = target.m_6844_(slot);
            if (!stack.m_41619_() && (slot.m_20743_() != EquipmentSlot.Type.HAND || stack.canPerformAction(ToolActions.SHIELD_BLOCK))) {
                stack.m_41622_(durabilityBreak, target, (living) -> {
                    living.m_21166_(slot);
                });
            }
        }

        // Spiritual damage is 6 times the original hit, or 10 times when mastered, so 8 gives 48
        // or 80. It is based on the original amount, not the raised one.
        float spiritDamage = originalAmount * (mastered ? 10f : 6f);
        DamageSourceHelper.directSpiritualHurt(target, attacker, DamageSource.m_19370_(attacker), spiritDamage);
    }

    /**
     * A soul spawns only while the skill is toggled, for a Mob that died within 30 blocks of the
     * owner and is not a clone, and only on a server level.
     */
    public void onEntityKill(ManasSkillInstance instance, LivingEntity owner, LivingDeathEvent e) {
        if (!instance.isToggled()) return;

        LivingEntity originalEntity = e.getEntity();

        if (!(originalEntity instanceof Mob) || originalEntity.m_20270_(owner) > 30.0f) return;

        if (originalEntity.m_6095_().equals(TensuraEntityTypes.CLONE_DEFAULT.get()) ||
                originalEntity.m_6095_().equals(TensuraEntityTypes.CLONE_SLIM.get())) return;

        Level level = owner.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        trySpawnLingeringSoul(originalEntity, owner, serverLevel);
    }

    /**
     * The soul gets a fresh random UUID. A failed add is thrown and caught here with any other
     * error and printed to stderr, so the death event never sees the exception.
     */
    private void trySpawnLingeringSoul(LivingEntity originalEntity, LivingEntity owner, ServerLevel level) {
        try {
            LingeringSoulEntity soul = new LingeringSoulEntity(level, originalEntity.m_20183_());
            soul.setOriginalMobData(originalEntity);
            soul.m_20084_(UUID.randomUUID());
            boolean added = level.m_7967_(soul);

            if (!added) throw new IllegalStateException("Failed to add LingeringSoulEntity to the server");

            if (owner instanceof Player player) {
                player.m_5661_(Component.m_237110_(
                        "trmysticism.skill.mode.sephirot.life_domination.lingering_soul_spawned",
                        originalEntity.m_7755_()
                ).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_PURPLE)), false);
            }

        } catch (Exception ex) {
            System.err.println("Error spawning LingeringSoulEntity: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Works on entity string tags, not the skill instance's flag. Holy and Demonic swap, and an
     * entity with neither becomes Holy. These same tags drive chat coloring.
     */
    private void toggleAlignment(LivingEntity target) {
        Set<String> tags = target.m_19880_();
        if (tags.contains("Holy")) {
            tags.remove("Holy");
            tags.add("Demonic");
        } else if (tags.contains("Demonic")) {
            tags.remove("Demonic");
            tags.add("Holy");
        } else {
            tags.add("Holy");
        }
    }

    /**
     * Holy takes 0.25 from holy damage and 1.5 from spiritual damage; Demonic is the reverse. A
     * source that is both gets 0.25 in either mode because the reducing check comes first. For
     * example, 20 holy damage on a Holy holder becomes 5.
     */
    private float getDamageModifier(CompoundTag tag, DamageSource source) {
        return switch (getAlignment(tag)) {
            case HOLY -> DamageSourceHelper.isHoly(source) ? 0.25f :
                    DamageSourceHelper.isSpiritual(source) ? 1.5f : 1.0f;
            case DEMONIC -> DamageSourceHelper.isSpiritual(source) ? 0.25f :
                    DamageSourceHelper.isHoly(source) ? 1.5f : 1.0f;
        };
    }

    /**
     * Static, so it reads the victim's own skill instance and casts its skill back to this class.
     * Only player victims holding the skill are scaled, and a null instance leaves the damage
     * unchanged.
     */
    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;

        if (SkillUtils.hasSkill(player, (ManasSkill) UniqueSkills.HOLY_DEMONIC_INVERSION.get())) {
            ManasSkillInstance instance = SkillUtils.getSkillOrNull(player, (ManasSkill) UniqueSkills.HOLY_DEMONIC_INVERSION.get());
            if (instance == null) return;
            HolyDemonicInversionSkill skill = (HolyDemonicInversionSkill) instance.getSkill();
            float modifier = skill.getDamageModifier(instance.getOrCreateTag(), event.getSource());
            event.setAmount(event.getAmount() * modifier);
        }
    }

    /**
     * Holy wins when both tags are present. The new message keeps only the plain text, restyled in
     * the tag color; players with neither tag keep their message unchanged.
     */
    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        Set<String> tags = player.m_19880_();

        ChatFormatting color = null;
        if (tags.contains("Holy")) {
            color = ChatFormatting.YELLOW;
        } else if (tags.contains("Demonic")) {
            color = ChatFormatting.RED;
        }

        if (color == null) return;

        MutableComponent newMessage = Component.m_237113_(event.getMessage().getString())
                .m_130948_(Style.f_131099_.m_131140_(color));

        event.setMessage(newMessage);
    }

    /**
     * Two states; toggle always returns the other one.
     */
    private enum AlignmentMode {
        HOLY, DEMONIC;

        public AlignmentMode toggle() {
            return this == HOLY ? DEMONIC : HOLY;
        }
    }
}
