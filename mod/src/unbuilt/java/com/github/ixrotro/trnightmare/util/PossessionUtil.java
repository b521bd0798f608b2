/*
 * Decides whether a player may possess a living entity and, if so, carries out the possession on
 * the server. tryPossess first calls canPossess, then posts a PossessionEvent on the Forge bus,
 * and only after both does it change state through the player's Tensura capability. A player
 * already in spiritual form moves into the target and, depending on the flags, takes its skills
 * through giveSkillsFrom and its stats through copyStatsFrom. A player not in spiritual form
 * instead leaves a clone body behind and becomes a spirit. copyStatsFrom takes its modifier ids
 * and fallback values from getDefaultStatMap.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.manasmods.manascore.api.attribute.AttributeModifierHelper;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.event.PossessionEvent;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.attribute.TensuraAttributeModifierIds;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.apache.commons.lang3.tuple.Triple;

public class PossessionUtil {

    // executes universally applied possession mechanics.
    public static boolean tryPossess(Player player, LivingEntity entity, boolean stats, boolean skills) {
        // Everything below runs only when the player's level is a ServerLevel and the f_46443_
        // check passes; any other case returns false and changes nothing.
        if (!player.f_19853_.f_46443_ && player.f_19853_ instanceof ServerLevel level) {
            if (!canPossess(entity, player)) return false;

            // Create a PossessionEvent to check for cancellation
            PossessionEvent event = new PossessionEvent(entity, player);
            // Forge's post returns true when a listener cancelled the event. It is posted after
            // canPossess but before any state changes, so a cancellation leaves both player and
            // target untouched.
            boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
            // Check if the event was cancelled
            if (cancelled) {
                return false; // Exit early if the event is cancelled
            }

            // a spirit enters the target's body; a living player leaves a clone body behind and becomes a spirit
            TensuraPlayerCapability.getFrom(player).ifPresent(c -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability)c;
                // In the spirit branch the player teleports to the target's position and takes it
                // over. Skills are copied before stats, and each is copied only when its flag is
                // set.
                if (cap.isSpiritualForm()) {
                    Vec3 pos = entity.m_20182_();
                    player.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123746_, 2.0, 20);
                    if (skills) giveSkillsFrom(entity, player, false);
                    if (stats) copyStatsFrom(entity, player);

                    // A possessed player takes no damage. Instead it is pushed into spiritual
                    // form, its base modifiers are reapplied and its temporary skills are dropped,
                    // the same steps the possessor goes through in the body branch.
                    if (entity instanceof Player other) {
                        TensuraPlayerCapability.getFrom(other).ifPresent(cap0 -> {
                            ITensuraPlayerCapability cap1 = (ITensuraPlayerCapability)cap0;
                            cap1.setSpiritualForm(true);
                            cap1.applyBaseAttributeModifiers(other);
                            SkillStorage storage = SkillAPI.getSkillsFrom(other);
                            storage.getLearnedSkills().removeIf(ManasSkillInstance::isTemporarySkill);
                            TensuraPlayerCapability.sync(other);
                        });
                    } else {
                        // Any other target takes SOUL_SCATTER damage of ten times its m_21233_
                        // value. It is then discarded through m_146870_ if m_6084_ reports false
                        // afterward.
                        entity.m_6469_(TensuraDamageSources.SOUL_SCATTER, entity.m_21233_() * 10);
                        if (!entity.m_6084_()) entity.m_146870_();
                    }

                    // The possessor leaves spiritual form only after the target has been handled,
                    // and the capability is synced last.
                    cap.setSpiritualForm(false);
                    cap.applyBaseAttributeModifiers(player);
                    TensuraPlayerCapability.sync(player);
                }
                else {
                    // In the body branch a clone stands in for the player's body, taking its
                    // health, position, equipment and intrinsic skills while the player becomes a
                    // spirit.
                    CloneEntity clone = new CloneEntity((EntityType)TensuraEntityTypes.CLONE_DEFAULT.get(), level);
                    clone.m_21816_(player.m_20148_());
                    // The clone's life is the bodyDespawnTick config value multiplied by 20.
                    clone.setLife((Integer)TensuraConfig.INSTANCE.skillsConfig.bodyDespawnTick.get() * 20);
                    clone.setImmobile(true);
                    clone.setSkill((ManasSkillInstance)null);
                    // Equipment is copied to the clone before the loop below sets every player
                    // slot to the empty stack, so the items end up on the body. Reversing the two
                    // steps would lose them.
                    clone.copyEquipments(player);
                    clone.m_21153_(player.m_21223_());
                    clone.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        player.m_8061_(slot, ItemStack.f_41583_);
                    }

                    // The clone's EP is a hundredth of the player's, floored at 100. For example,
                    // 50000 EP gives 500, while 5000 EP gives 50, which is raised to 100.
                    TensuraEPCapability.setLivingEP(clone, Math.max((double)TensuraEPCapability.getEP(player) / 100.0, 100.0));
                    clone.copyStatsAndSkills(player, CloneEntity.CopySkill.INTRINSIC, true);
                    // The clone is added to the level only after its EP, stats and skills are set.
                    level.m_7967_(clone);
                    cap.setSpiritualForm(true);
                    cap.applyBaseAttributeModifiers(player);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    // Temporary skills are removed as the player turns spirit, so none of them
                    // survives the change of form.
                    storage.getLearnedSkills().removeIf(ManasSkillInstance::isTemporarySkill);
                    TensuraPlayerCapability.sync(player);
                }
            });
            // True is returned once the event is not cancelled, whether or not the player has the
            // capability.
            return true;
        } else {
            return false;
        }
    }

    /** Copies eligible, non-temporary skills from one entity to the player. */
    public static void giveSkillsFrom(LivingEntity entity, Player player, boolean force) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        // The loop runs over a copy of the entity's learned skills, so learning skills during the
        // loop cannot change the collection being iterated.
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            // A skill qualifies with mastery 0 or above, or with exactly -100. Any other negative
            // mastery, such as -50, is skipped, and so is every temporary skill.
            if (!instance.isTemporarySkill() && (instance.getMastery() >= 0 || instance.getMastery() == -100)) {
                // The NBT round trip gives the player its own instance instead of the entity's,
                // and that copy gets remove time -2 before it is learned.
                ManasSkillInstance copy = TensuraSkillInstance.fromNBT(instance.toNBT());
                copy.setRemoveTime(-2);
                // The green message is sent only when learnSkill reports success.
                if (SkillUtils.learnSkill(player, copy)) {
                    player.m_5661_(Component.m_237110_("tensura.skill.temporary.success_drain", new Object[]{copy.getSkill().getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN)), false);
                }
            }
        }

    }

    /**
     * For each of the four attributes in getDefaultStatMap, adds a modifier that brings the
     * player's value to the entity's value, or to the map's fallback when the entity lacks that
     * attribute.
     */
    public static void copyStatsFrom(LivingEntity entity, Player player) {
        Map<Attribute, Triple<UUID, String, Double>> statMap = getDefaultStatMap();

        for (Map.Entry<Attribute,Triple<UUID,String,Double>> entry : statMap.entrySet()) {
            Attribute attr = entry.getKey();

            // check for the entity stat value, falling back to the default
            AttributeInstance attrInst = entity.m_21051_(attr);
            double value = attrInst != null ? attrInst.m_22135_() : entry.getValue().getRight();

            // modifier brings the player's stat to the entity's value, ignoring the one it replaces
            AttributeInstance playerInst = player.m_21051_(attr);
            if (playerInst != null) playerInst.m_22120_(entry.getValue().getLeft());
            // Because the old modifier was removed first, m_21133_ here excludes it. For example,
            // an entity value of 40 against a player value of 20 gives a modifier of +20, so the
            // player ends at 40 instead of stacking on an earlier modifier.
            AttributeModifierHelper.setModifier(player, attr, new AttributeModifier(entry.getValue().getLeft(), entry.getValue().getMiddle(), value - player.m_21133_(attr), AttributeModifier.Operation.ADDITION));
        }
    }

    private static Map<Attribute, Triple<UUID, String, Double>> getDefaultStatMap() {
        // Each attribute maps to the modifier UUID, modifier name and fallback value that
        // copyStatsFrom uses. Map.of has no fixed iteration order, which does not matter because
        // each entry is applied on its own.
        return Map.of(
                Attributes.f_22276_, Triple.of(TensuraAttributeModifierIds.RACE_BASE_HEALTH_MODIFIER_ID, "tensura:race_base_health", 20.0),
                Attributes.f_22281_, Triple.of(TensuraAttributeModifierIds.RACE_ATTACK_DAMAGE_MODIFIER_ID, "tensura:race_attack_damage", 2.0),
                Attributes.f_22279_, Triple.of(TensuraAttributeModifierIds.RACE_MOVEMENT_SPEED_MODIFIER_ID, "tensura:race_movement_speed", 0.1),
                Attributes.f_22278_, Triple.of(TensuraAttributeModifierIds.RACE_KNOCKBACK_RESISTANCE_MODIFIER_ID, "tensura:race_knockback_resistance", 0.0)
        );
    }

    /**
     * Returns false for spiritual life forms. Otherwise at least two of three weakness checks must
     * pass, and each threshold is halved when the target has spiritual attack resistance toggled.
     */
    public static boolean canPossess(LivingEntity entity, Player player) {
        // can not possess spiritual life forms
        if (RaceHelper.isSpiritualLifeForm(entity)) return false;

        // Resistance calculation
        double amp = 1.0;
        // With resistance, amp becomes 0.5. For example, a target at 8 m_21223_ out of 100 passes
        // the health check without resistance (8 < 10) but fails it with resistance (8 < 5 is
        // false).
        if (SkillUtils.isSkillToggled(entity, (ManasSkill)ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()))
            amp = 0.5;

        // 2 of 3 conditions for the hp/shp/ep check
        boolean hpCheck = entity.m_21223_() < entity.m_21233_() * 0.1 * amp;
        boolean shpCheck = TensuraEPCapability.getSpiritualHealth(entity) < entity.m_21133_((Attribute)TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) * 0.1 * amp;
        // The EP check compares the target with the possessor: against 1000 EP, a target below 250
        // passes, or below 125 with resistance.
        boolean epCheck = TensuraEPCapability.getEP(entity) < TensuraEPCapability.getEP(player) * 0.25 * amp;
        int pass = 0;
        if (hpCheck) pass++;
        if (shpCheck) pass++;
        if (epCheck) pass++;

        // Any two passing checks are enough; a single check does not pass, however low the value.
        return pass >= 2;
    }
}
