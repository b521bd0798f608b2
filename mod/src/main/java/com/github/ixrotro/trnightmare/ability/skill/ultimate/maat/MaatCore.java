package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Ma'at's own state next to the Karma kit: the armed blaster and bone attacks (picked in the radial menus
 * and unlocked by mastery), the Bad Time dodge charges with their Drowsy penalty when they run dry, and
 * the flag that swallows the key release after a swap or a radial pick. Kept in the skill instance's tag.
 */
public final class MaatCore {
    public static final ResourceLocation MENU_BLASTER = ResourceLocation.fromNamespaceAndPath("trnightmare", "maat_blaster_storm");
    public static final ResourceLocation MENU_BONE = ResourceLocation.fromNamespaceAndPath("trnightmare", "maat_bone_zone");
    private static final List<String> BLASTERS = List.of("ring", "line_sweep", "crossfire");
    private static final List<String> BONES = List.of("soul_attack", "white_bones", "blue_bones", "orange_bones", "bone_cage");
    private static final String TAG = "maat_core", BLASTER = "Blaster", BONE = "Bone", CHARGES = "Charges",
            REFILL = "Refill", DROWSY = "Drowsy";
    private static final ResourceLocation DROWSY_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "maat_drowsy");
    private static final Set<UUID> SKIP_RELEASE = ConcurrentHashMap.newKeySet();

    static {
        RadialSelectHandlers.register(MENU_BLASTER, (player, inner, outer, commit) -> select(player, BLASTERS, BLASTER, outer, commit));
        RadialSelectHandlers.register(MENU_BONE, (player, inner, outer, commit) -> select(player, BONES, BONE, outer, commit));
    }

    private MaatCore() {}

    private static CompoundTag tag(ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        if (!root.contains(TAG)) root.put(TAG, new CompoundTag());
        return root.getCompound(TAG);
    }

    private static void select(ServerPlayer player, List<String> ids, String key, String choice, boolean commit) {
        skipNextRelease(player);
        if (!commit) return;
        int index = ids.indexOf(choice);
        SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().filter(i -> i.getOrCreateTag().contains(TAG)).findFirst()
                .ifPresent(instance -> {
                    boolean unlocked = key.equals(BLASTER) ? blasterUnlocked(player, instance, index) : boneUnlocked(player, instance, index);
                    if (index < 0 || !unlocked) return;
                    tag(instance).putInt(key, index);
                    instance.markDirty();
                });
    }

    /** Share of full mastery reached (mastered counts as 1). */
    private static double progress(LivingEntity entity, ManasSkillInstance instance) {
        if (instance.isMastered(entity)) return 1.0;
        int max = instance.getSkill() instanceof Skill skill ? Math.max(1, skill.getMaxMastery()) : 1;
        return Math.max(0.0, instance.getMastery() / (double) max);
    }

    /** Ring is always there; Line Sweep opens at 25% mastery and Crossfire at 50%. */
    public static boolean blasterUnlocked(LivingEntity entity, ManasSkillInstance instance, int index) {
        return index <= 0 || progress(entity, instance) >= index * 0.25;
    }

    /** Soul attack and white bones always; coloured bones at 25% mastery, the cage at 75%. */
    public static boolean boneUnlocked(LivingEntity entity, ManasSkillInstance instance, int index) {
        return index <= 1 || progress(entity, instance) >= (index >= 4 ? 0.75 : 0.25);
    }

    public static int armedBlaster(LivingEntity entity, ManasSkillInstance instance) {
        int armed = tag(instance).getInt(BLASTER);
        return blasterUnlocked(entity, instance, armed) ? armed : 0;
    }

    public static int armedBone(LivingEntity entity, ManasSkillInstance instance) {
        int armed = tag(instance).getInt(BONE);
        return boneUnlocked(entity, instance, armed) ? armed : 0;
    }

    private static int maxCharges(LivingEntity entity, ManasSkillInstance instance) {
        MaatConfig cfg = MaatConfig.get();
        return cfg.dodgeCharges + (KarmaSkill.has(entity, instance, KarmaSkill.Upgrade.SIDESTEP) ? cfg.sidestepBonusCharges : 0);
    }

    public static void init(ManasSkillInstance instance, LivingEntity entity) {
        tag(instance).putInt(CHARGES, maxCharges(entity, instance));
        instance.markDirty();
    }

    /** Refills one dodge charge every dodgeRefillSeconds; Drowsy lifts once enough have come back. */
    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = tag(instance);
        int charges = tag.getInt(CHARGES), max = maxCharges(entity, instance);
        if (charges < max && tag.getInt(REFILL) + 1 >= MaatConfig.get().dodgeRefillSeconds * 20) {
            tag.putInt(REFILL, 0);
            tag.putInt(CHARGES, ++charges);
            if (tag.getBoolean(DROWSY) && charges >= MaatConfig.get().drowsyRecoverCharges) setDrowsy(instance, entity, false);
            instance.markDirty();
        } else if (charges < max) {
            tag.putInt(REFILL, tag.getInt(REFILL) + 1);
        }
    }

    /**
     * In Bad Time a hit is dodged for one charge (false: the damage is cancelled). The last charge leaves
     * the holder Drowsy until charges come back.
     */
    public static boolean dodge(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (!KarmaCombat.badTime(instance) || tag(instance).getBoolean(DROWSY)) return true;
        int charges = tag(instance).getInt(CHARGES);
        if (charges <= 0) return true;
        tag(instance).putInt(CHARGES, --charges);
        if (charges == 0) setDrowsy(instance, entity, true);
        instance.markDirty();
        return false;
    }

    /** The Judgment Hall's cost: every dodge charge is spent and the holder turns Drowsy. */
    public static void exhaust(ManasSkillInstance instance, LivingEntity owner) {
        tag(instance).putInt(CHARGES, 0);
        setDrowsy(instance, owner, true);
        instance.markDirty();
    }

    /** Blaster charge-time multiplier: slower while Drowsy. */
    public static double chargeMultiplier(ManasSkillInstance instance, LivingEntity user) {
        return tag(instance).getBoolean(DROWSY) ? MaatConfig.get().drowsyChargeMultiplier : 1.0;
    }

    private static void setDrowsy(ManasSkillInstance instance, LivingEntity entity, boolean drowsy) {
        tag(instance).putBoolean(DROWSY, drowsy);
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(DROWSY_ID);
        if (drowsy) speed.addTransientModifier(new AttributeModifier(DROWSY_ID, -MaatConfig.get().drowsySpeedPenalty,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    public static void forget(ManasSkillInstance instance, LivingEntity entity) {
        setDrowsy(instance, entity, false);
        instance.getOrCreateTag().remove(TAG);
        SKIP_RELEASE.remove(entity.getUUID());
    }

    /** The next key release of this entity is swallowed (after a swap or a radial pick). */
    public static void skipNextRelease(LivingEntity entity) {
        SKIP_RELEASE.add(entity.getUUID());
    }

    /** Whether this release is the swallowed one; clears the flag. */
    public static boolean skipRelease(LivingEntity entity) {
        return SKIP_RELEASE.remove(entity.getUUID());
    }
}
