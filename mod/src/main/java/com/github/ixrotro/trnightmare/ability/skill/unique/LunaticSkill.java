/*
 * Implements a toggleable four-mode unique skill built around the INSANITY effect, whose amplifier
 * plus one is treated as the insanity level. Toggling on sets a base level from config. While the
 * skill is on, each server tick turns the entity's level into a STRENGTHEN effect, and a boolean
 * in the instance tag remembers that this skill applied it. Pressing in Lucid Mind spends levels
 * to heal health and spiritual health, hits in Induce Delirium may confuse the target, and holding
 * Psychosis periodically adds levels to nearby non-allied entities. Every tunable number comes
 * from cfg(), which falls back to a default config object.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class LunaticSkill extends Skill {

    /**
     * Mode indices 0 to 3 line up with getModes returning 4 and with the cases in getModeId and
     * getModeName.
     */
    public static final int MODE_HYSTERICAL_STRENGTH = 0;
    public static final int MODE_LUCID_MIND = 1;
    public static final int MODE_INDUCE_DELIRIUM = 2;
    public static final int MODE_PSYCHOSIS = 3;

    /**
     * Default-constructed config used whenever the registry has no NightmareUniqueSkillConfig or
     * its lunatic section is null, so cfg() never returns null.
     */
    private static final NightmareUniqueSkillConfig.Lunatic FALLBACK = new NightmareUniqueSkillConfig.Lunatic();

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/skill/unique/lunatic.png");

    /**
     * Instance-tag key that onTick sets when it applies STRENGTHEN, so it removes that effect only
     * on ticks after it has applied it.
     */
    private static final String TAG_HYSTERICAL = "lunatic_hysterical_strength";

    public LunaticSkill() {
        super(SkillType.UNIQUE);
    }


    // ── Config accessor ──────────────────────────────────────────────────────

    private static NightmareUniqueSkillConfig.Lunatic cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root != null && root.lunatic != null) ? root.lunatic : FALLBACK;
    }

    // ── Metadata ─────────────────────────────────────────────────────────────

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) { return 0; }

    @Override
    public int getMaxMastery() { return cfg().maxMastery; }

    // ── Toggle & slot mode system ─────────────────────────────────────────────

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public int getModes(ManasSkillInstance instance) { return 4; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean shiftPressed) {
        int max = getModes(instance) - 1;
        // Wraps at both ends: with max 3, forward from 3 gives 0 and shift from 0 gives 3.
        return shiftPressed ? (currentMode == 0 ? max : currentMode - 1) : (currentMode == max ? 0 : currentMode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_HYSTERICAL_STRENGTH -> "lunatic.hysterical_strength";
            case MODE_LUCID_MIND -> "lunatic.lucid_mind";
            case MODE_INDUCE_DELIRIUM -> "lunatic.induce_delirium";
            case MODE_PSYCHOSIS -> "lunatic.psychosis";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_HYSTERICAL_STRENGTH -> Component.translatable("trnightmare.skill.mode.lunatic.hysterical_strength");
            case MODE_LUCID_MIND -> Component.translatable("trnightmare.skill.mode.lunatic.lucid_mind");
            case MODE_INDUCE_DELIRIUM -> Component.translatable("trnightmare.skill.mode.lunatic.induce_delirium");
            case MODE_PSYCHOSIS -> Component.translatable("trnightmare.skill.mode.lunatic.psychosis");
            default -> super.getModeName(instance, mode);
        };
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The config value is a level count, not an amplifier: 2 gives INSANITY at amplifier 1,
        // and 0 or less removes the effect.
        int baseLevel = instance.isMastered(entity)
                ? cfg().fracturedMindMasteredInsanityLevel
                : cfg().fracturedMindInsanityLevel;
        setInsanityLevel(entity, baseLevel);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removes both effects outright, including STRENGTHEN from any other source, and leaves
        // TAG_HYSTERICAL unchanged.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // True for any mastery of zero or more, so ticking stops only for negative mastery.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Hysterical strength applies only while the instance passes one of the two slot checks;
        // otherwise insanity is treated as absent.
        boolean inActiveSlot = isInSlot(entity, instance) || isInSlot(entity, instance, 0);

        MobEffectInstance insanity = inActiveSlot
                ? entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY))
                : null;
        // The boost scales with the level: at INSANITY amplifier 2 (level 3) and 2 per insanity,
        // strengthenAmplifier is 6, applied as STRENGTHEN amplifier 5.
        int strengthenAmplifier = insanity == null
                ? 0
                : (insanity.getAmplifier() + 1) * (instance.isMastered(entity)
                        ? cfg().hystericalStrengthMasteredPerInsanity
                        : cfg().hystericalStrengthPerInsanity);

        if (strengthenAmplifier > 0) {
            // The 120-tick duration is renewed every tick, so the effect lasts as long as the
            // conditions hold and is removed explicitly below once they stop.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 120, strengthenAmplifier - 1, false, false, true));
            instance.getOrCreateTag().putBoolean(TAG_HYSTERICAL, true);
        } else if (instance.getOrCreateTag().getBoolean(TAG_HYSTERICAL)) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
            instance.getOrCreateTag().putBoolean(TAG_HYSTERICAL, false);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Acts only on the server, in Lucid Mind mode, while the instance passes the slot check
        // and that mode's own cooldown has run out.
        if (entity.level().isClientSide() || mode != MODE_LUCID_MIND || !isInSlot(entity, instance)) return;
        if (instance.onCoolDown(MODE_LUCID_MIND)) return;

        MobEffectInstance insanity = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        if (insanity == null) return;

        // Shift spends every level, otherwise one: with INSANITY amplifier 3 (level 4), shift
        // consumes 4 and clears the effect, while a plain press consumes 1 and leaves level 3.
        int consumedLevels = entity.isShiftKeyDown() ? insanity.getAmplifier() + 1 : 1;
        // Removed first, as a lower amplifier added on top would not replace the infinite effect.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        // Re-adding at the old amplifier as a level count lowers the level by one; at amplifier 0
        // this passes 0, so the effect stays removed.
        if (!entity.isShiftKeyDown()) setInsanityLevel(entity, insanity.getAmplifier());

        float hpPerLevel = instance.isMastered(entity)
                ? cfg().lucidMindMasteredHpPerInsanity
                : cfg().lucidMindHpPerInsanity;
        float shpPerLevel = instance.isMastered(entity)
                ? cfg().lucidMindMasteredShpPerInsanity
                : cfg().lucidMindShpPerInsanity;
        // Healing is linear in spent levels: 4 levels at 2 HP each heal 8 health, and spiritual
        // health works the same way.
        entity.heal(hpPerLevel * consumedLevels);
        TensuraEPCapability.healSpiritualHealth(entity, shpPerLevel * consumedLevels);

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.lunatic.lucid_mind", consumedLevels).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // The cooldown is keyed by MODE_LUCID_MIND, matching the onCoolDown check above.
        instance.setCoolDown(cfg().lucidMindCooldownSeconds, MODE_LUCID_MIND);
        instance.markDirty();
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // Returns true on every path and never changes damage; its only effect is possibly adding
        // CONFUSION to the target.
        if (owner.level().isClientSide() || !isInSlot(owner, instance, MODE_INDUCE_DELIRIUM)) return true;
        MobEffectInstance insanity = owner.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        // The owner must have some insanity; since nextFloat is in [0, 1), a chance of 0.25
        // confuses on about a quarter of qualifying hits and 0 never does.
        if (insanity == null || owner.getRandom().nextFloat() >= cfg().induceDeliriumChance) return true;

        int amplifier = instance.isMastered(owner)
                ? cfg().induceDeliriumMasteredAmplifier
                : cfg().induceDeliriumAmplifier;
        // Math.max keeps a negative configured amplifier from going below 0.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                cfg().induceDeliriumDurationTicks, Math.max(0, amplifier), false, true, true));
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns false off the server or outside Psychosis, and true on every other path.
        if (entity.level().isClientSide() || mode != MODE_PSYCHOSIS || !isInSlot(entity, instance, MODE_PSYCHOSIS)) return false;
        // psychosisIntervalTicks must be positive because the modulo divides by it; with 20,
        // targets are hit at held ticks 20, 40, 60 and so on, and tick 0 is skipped.
        if (heldTicks <= 0 || heldTicks % cfg().psychosisIntervalTicks != 0) return true;

        if (entity.level() instanceof ServerLevel level) {
            // The box is the entity's bounding box grown by psychosisRange on every side; the
            // holder, dead entities and allies are excluded below.
            AABB area = entity.getBoundingBox().inflate(cfg().psychosisRange);
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
                    target -> target != entity && target.isAlive() && !target.isAlliedTo(entity));
            for (LivingEntity target : targets) {
                addInsanityLevel(target, 1, cfg().psychosisMaxInsanityLevel);
            }
        }
        return true;
    }

    /**
     * Adds levels up to maxLevels: amplifier 1 (level 2) plus 1 with a cap of 5 gives level 3.
     * Because of Math.min, a target already above the cap is lowered to it.
     */
    private static void addInsanityLevel(LivingEntity entity, int levelsToAdd, int maxLevels) {
        MobEffectInstance current = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        int currentLevel = current == null ? 0 : current.getAmplifier() + 1;
        setInsanityLevel(entity, Math.min(maxLevels, currentLevel + levelsToAdd));
    }

    /**
     * Takes a level count and stores it as amplifier levels - 1, so level 1 is amplifier 0; zero
     * or negative removes INSANITY instead.
     */
    private static void setInsanityLevel(LivingEntity entity, int levels) {
        if (levels <= 0) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            return;
        }
        // Duration -1 makes the effect infinite
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                -1, levels - 1, false, false, true));
    }
}
