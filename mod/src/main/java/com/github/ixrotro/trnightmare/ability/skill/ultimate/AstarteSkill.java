/*
 * Runs an ultimate skill with five cycled modes, each handled by the input hook that fits it.
 * onPressed opens the evolution or recycle menus, toggles True Apocrypha and arms or clears the
 * Divine Darkness barrage, while onHeld runs the Furnace MP restore and the once-per-second cannon
 * fire. State is kept in the skill instance tag: an Apocrypha flag read by onTick and
 * onDamageEntity, and a barrage flag shared by onPressed and onHeld so that one Shift hold fires
 * the barrage once. onTick keeps the attribute modifiers in step with whether the skill is
 * slotted, and onForgetSkill strips them all. The skill is acquired through
 * checkAcquiringRequirement, which evolves the Designer unique skill when the gamerules, the
 * config and the evolution conditions allow it.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Astarte – five modes: Skill Evolution, Recycle, Furnace, True Apocrypha and Divine Darkness.
 *
 * <h3>Designer's Plan (passive)</h3>
 * Ability learning gain + mastery gain buffs while Astarte is equipped in a slot.
 *
 * <h3>True Apocrypha (toggle, mode 3)</h3>
 * ATK + armor boosts and barrier bypass level 3 for physical attacks. Drains MP
 * every tick while active and switches off when MP runs out or Astarte leaves its slot.
 *
 * <h3>Divine Darkness (hold mode 4)</h3>
 * Every second fires both Holy Cannon and Darkness Cannon. Holding shift fires a
 * one-time barrage of both cannons in twelve directions.
 */
public class AstarteSkill extends UltimateSkill {

    // ── Mode indices ──────────────────────────────────────────────────────────
    public static final int AMODE_SKILL_EVOLUTION  = 0;
    /**
     * Mode numbers run from 0 to 4 in the order nextMode cycles them, matching the five modes
     * reported by getModes and the cases in getModeName and onPressed.
     */
    public static final int AMODE_RECYCLE          = 1;
    public static final int AMODE_FURNACE          = 2;
    public static final int AMODE_TRUE_APOCRYPHA   = 3;
    public static final int AMODE_DIVINE_DARKNESS  = 4;

    // ── SkillStorage keys ─────────────────────────────────────────────────────
    private static final String TAG_APOCRYPHA                    = "astarte_apocrypha_active";
    private static final String TAG_APOCRYPHA_LAST_DRAIN         = "astarte_apocrypha_last_drain";
    /**
     * Set when a barrage fires and cleared whenever the mode is pressed or held without Shift, so
     * holding Shift fires the barrage only once until Shift is let go.
     */
    private static final String TAG_DIVINE_DARKNESS_BARRAGE_FIRED = "astarte_divine_darkness_barrage_fired";

    // ── Attribute modifier IDs ────────────────────────────────────────────────
    private static final ResourceLocation PLANS_LEARNING       =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astarte_plans_learning");
    /**
     * Like the learning ID above, each modifier uses a fixed ID so applyModifier can see it is
     * already present and removeModifier can find it again on a later tick or on forgetting.
     */
    private static final ResourceLocation PLANS_MASTERY        =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astarte_plans_mastery");
    /**
     * The Apocrypha IDs are kept apart from the plan IDs, so switching Apocrypha off leaves the
     * passive plan buffs in place.
     */
    private static final ResourceLocation APOCRYPHA_ATK_MOD    =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astarte_apocrypha_atk");
    private static final ResourceLocation APOCRYPHA_ARMOR_MOD  =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astarte_apocrypha_armor");

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/skill/ultimate/astarte.png");

    // ── Config helper ─────────────────────────────────────────────────────────
    private static NightmareUltSkillConfig.Astarte cfg() {
        // The Astarte section is looked up on every call rather than cached in a field.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astarte;
    }

    // ── Registration ──────────────────────────────────────────────────────────
    public AstarteSkill() { super(Skill.SkillType.ULTIMATE); }

    @Override @Nullable public ResourceLocation getSkillIcon() { return ICON; }

    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    @Override public int getMaxMastery()                       { return cfg().maxMasteryForUniqueCreate; }

    /**
     * Acquisition starts the skill at zero mastery whatever the entity.
     */
    @Override public int getAcquirementMastery(LivingEntity entity) { return 0; }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the same Astarte section as cfg(), which also serves as this skill's default
        // config.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astarte;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players get the recycled lists synced; other entities go straight on to the
        // alignment step.
        if (entity instanceof ServerPlayer sp) SkillMenuHelper.syncRecycledLists(sp, instance);
        // Marks the owner as blessed with holy alignment
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            // Only permanent instances with non-negative mastery reach this block; markDirty after
            // both setters flags the existence storage as changed.
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            ex.setBlessed(true);
            ex.setAlignment(Alignment.HOLY);
            ex.markDirty();
        }
    }

    // ── Evolution from Designer ───────────────────────────────────────────────
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Each guard returns false, so evolution is tried only when both gamerules are on, the
        // config enables it and the player has not already learned Astarte.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // The condition set is null-checked before use; when every condition passes, the result of
        // evolving from Designer, with a gold announcement, is returned as the answer.
        if (EvolutionConditions.DESIGNER_TO_ASTARTE != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.DESIGNER_TO_ASTARTE)) {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity,
                    UltimateSkills.ASTARTE.get(), EvolutionConditions.DESIGNER_TO_ASTARTE,
                    Component.translatable("trnightmare.evolution.astarte").withStyle(ChatFormatting.GOLD),
                    UniqueSkills.DESIGNER.get());
        }
        return false;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Instances with negative mastery never tick, so none of the modifier handling in onTick
        // runs for them.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Leaving the slot removes both passive buffs and switches Apocrypha off through
        // deactivateApocrypha, which also strips its modifiers and sends the off message.
        if (!isInSlot(entity, instance)) {
            removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PLANS_LEARNING);
            removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN,  PLANS_MASTERY);
            if (isApocryphaActive(instance)) deactivateApocrypha(instance, entity);
            return;
        }
        // Designer's Plan — passive buffs when equipped
        applyModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PLANS_LEARNING,
                cfg().designersPlanLearningBonus);
        // applyModifier adds a modifier only when it is missing, so after the first tick these
        // calls change nothing, and a new config bonus reaches an entity only once the modifier
        // has been removed, for example by leaving the slot.
        applyModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PLANS_MASTERY,
                cfg().designersPlanMasteryBonus);
        // True Apocrypha drain, every tick while active
        if (isApocryphaActive(instance)) {
            // Reapplying each tick puts the Apocrypha modifiers back whenever they are missing
            // while the flag is set; the tick drain uses scale 5, five times the activation
            // charge. With max MP 2000 and a rate of 0.001, each tick drains 10.
            applyApocryphaModifiers(instance, entity);
            drainApocryphaMagicule(instance, entity, 5.0);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PLANS_LEARNING);
        removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN,  PLANS_MASTERY);
        // The flag is cleared directly rather than through deactivateApocrypha, so forgetting
        // sends no off message; the modifiers are removed explicitly on the next line.
        instance.getOrCreateTag().putBoolean(TAG_APOCRYPHA, false);
        removeApocryphaModifiers(entity);
    }

    // ── Mode system ───────────────────────────────────────────────────────────
    @Override public int getModes(ManasSkillInstance instance) { return 5; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        // With five modes max is 4: going forward from 4 gives 0, going back from 0 gives 4, and
        // any other mode moves by one.
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case AMODE_SKILL_EVOLUTION -> Component.translatable("trnightmare.skill.mode.astarte.skill_evolution");
            case AMODE_RECYCLE         -> Component.translatable("trnightmare.skill.mode.astarte.recycle");
            case AMODE_FURNACE         -> Component.translatable("trnightmare.skill.mode.astarte.furnace");
            case AMODE_TRUE_APOCRYPHA  -> Component.translatable("trnightmare.skill.mode.astarte.true_apocrypha");
            case AMODE_DIVINE_DARKNESS -> Component.translatable("trnightmare.skill.mode.astarte.divine_darkness");
            // Mode numbers outside 0 to 4 get an empty name.
            default                    -> Component.empty();
        };
    }

    // ── Activation ────────────────────────────────────────────────────────────
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players get a press action; any other entity returns at once.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            case AMODE_SKILL_EVOLUTION -> {
                // An empty evolution list shows a red action-bar message and does not count as a
                // use; otherwise menu type 4 opens and the skill_evolution_uses counter in the tag
                // goes up by one.
                List<ResourceLocation> evoList = SkillMenuHelper.listEvolutionMenu(player, instance);
                if (evoList.isEmpty()) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.skill.evolution.empty")
                                    .withStyle(ChatFormatting.RED), true);
                } else {
                    openSkillMenu(instance, player, 4, evoList);
                    instance.getOrCreateTag().putInt("skill_evolution_uses",
                            instance.getOrCreateTag().getInt("skill_evolution_uses") + 1);
                    instance.markDirty();
                }
            }
            case AMODE_RECYCLE -> {
                // An empty recycle list returns silently with no message and no count; otherwise
                // menu type 2 opens and recycle_uses goes up by one.
                List<ResourceLocation> recycleList = SkillMenuHelper.listOwnedForRecycle(player, instance, instance.getSkill());
                if (recycleList.isEmpty()) return;
                openSkillMenu(instance, player, 2, recycleList);
                instance.getOrCreateTag().putInt("recycle_uses",
                        instance.getOrCreateTag().getInt("recycle_uses") + 1);
                instance.markDirty();
            }
            // Furnace has no case here because it acts only while held, in onHeld.
            case AMODE_TRUE_APOCRYPHA -> toggleApocrypha(instance, player);
            case AMODE_DIVINE_DARKNESS -> {
                // The flag is set before firing, and even if the barrage then stops for lack of
                // MP, so onHeld ticks with Shift still down see it and do not fire again; a press
                // without Shift clears it to re-arm.
                if (player.isShiftKeyDown()) {
                    instance.getOrCreateTag().putBoolean(TAG_DIVINE_DARKNESS_BARRAGE_FIRED, true);
                    instance.markDirty();
                    fireDivineDarknessBarrage(instance, player);
                } else {
                    instance.getOrCreateTag().remove(TAG_DIVINE_DARKNESS_BARRAGE_FIRED);
                    instance.markDirty();
                }
            }
            default -> {}
        }
    }

    /**
     * A thin wrapper that passes the menu type number through to SkillMenuHelper.
     */
    private void openSkillMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> skills) {
        SkillMenuHelper.openMenu(instance, player, mode, skills);
    }

    // ── Held tick ─────────────────────────────────────────────────────────────
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {

        if (mode == AMODE_FURNACE) {
            // Restores happen at held ticks 20, 40, 60 and so on, never at tick 0; the ceiling is
            // a share of max MP, not max MP itself.
            if (heldTicks > 0 && heldTicks % 20 == 0) { // every second
                double maxMP = EnergyHelper.getMaxMagicule(entity);
                double cap   = maxMP * cfg().furnaceMaxMpPercent;
                IExistence ex = TensuraStorages.getExistenceFrom(entity);
                double current = ex.getMagicule();
                // At or above the ceiling the player gets a yellow notice and false is returned
                // instead of true.
                if (current >= cap) {
                    if (entity instanceof ServerPlayer sp)
                        sp.displayClientMessage(
                                Component.translatable("trnightmare.skill.astarte.furnace.full")
                                        .withStyle(ChatFormatting.YELLOW), true);
                    return false;
                }
                // With max MP 1000, a ceiling share of 0.5 and a restore share of 0.1, the cap is
                // 500, the gain is 100, and a current 450 becomes min(550, 500) = 500. Each
                // restore that runs adds one mastery point.
                double gain = maxMP * (instance.isMastered(entity)
                        ? cfg().furnaceRestorePercentMastered : cfg().furnaceRestorePercent);
                ex.setMagicule(Math.min(current + gain, cap));
                ex.markDirty();
                instance.addMasteryPoint(entity);
            }
            return true;
        }

        if (mode == AMODE_DIVINE_DARKNESS) {
            // While Shift is down, the barrage fires only if the flag is not set yet, and true is
            // returned every tick without the timed cannons.
            if (entity.isShiftKeyDown()) {
                if (!instance.getOrCreateTag().getBoolean(TAG_DIVINE_DARKNESS_BARRAGE_FIRED)) {
                    instance.getOrCreateTag().putBoolean(TAG_DIVINE_DARKNESS_BARRAGE_FIRED, true);
                    instance.markDirty();
                    if (entity instanceof ServerPlayer sp) {
                        fireDivineDarknessBarrage(instance, sp);
                    }
                }
                return true;
            }
            // Without Shift the flag is cleared on every held tick, so the next Shift hold fires a
            // new barrage.
            instance.getOrCreateTag().remove(TAG_DIVINE_DARKNESS_BARRAGE_FIRED);
            instance.markDirty();

            // Every 20 ticks (1 second): check MP and fire both cannons
            if (heldTicks > 0 && heldTicks % 20 == 0) {
                // Once per second the cost is max MP times the configured share, checked with
                // isOutOfEnergy; when out of energy, false is returned and no beams spawn.
                double maxMP = EnergyHelper.getMaxMagicule(entity);
                double mpCost = maxMP * cfg().divineDarknessMpCostPercent;
                if (EnergyHelper.isOutOfEnergy(entity, 0, mpCost)) return false;
                // Both beams share damage, yaw, pitch and the same numeric arguments as the
                // barrage beams, and both pass zero-cost pairs.
                float dmg = (float) (instance.isMastered(entity)
                        ? cfg().divineDarknessDamageMastered : cfg().divineDarknessDamage);
                // Holy Cannon along the look direction, no extra cost
                float pitch = entity.getXRot();
                float yaw   = entity.getYRot();
                Pair<Double, Double> zeroCost = Pair.of(0.0, 0.0);
                BeamProjectile.spawnLastingBeam(
                        NightmareEntityTypes.HOLY_CANNON.get(), dmg, 2.5f, 40, yaw, pitch,
                        Vec3.ZERO, entity, instance, 4, zeroCost, zeroCost, 1);
                // Darkness Cannon along the same direction
                BeamProjectile.spawnLastingBeam(
                        MiscEntityTypes.DARKNESS_CANNON.get(), dmg, 2.5f, 40, yaw, pitch,
                        Vec3.ZERO, entity, instance, 4, zeroCost, zeroCost, 1);
                // One mastery point is added per pair of beams fired.
                instance.addMasteryPoint(entity);
            }
            return true;
        }

        return false;
    }

    // ── Damage hook — True Apocrypha ──────────────────────────────────────────
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                   LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Always returns true; its only effect is to set barrier bypass level 3 on physical
        // attacks while Apocrypha is active and the source is a TensuraDamageSource. Every other
        // source is left unchanged.
        if (!isApocryphaActive(instance)) return true;
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;
        if (source instanceof TensuraDamageSource tds) {
            tds.tensura$setBarrierBypassLevel(3.0f);
        }
        return true;
    }

    // ── Fire barrage (Shift) ─────────────────────────────────────────────────
    private void fireDivineDarknessBarrage(ManasSkillInstance instance, ServerPlayer player) {
        // Uses the same MP check as the held fire; on failure it shows a red message and spawns no
        // beams, and no mastery is given.
        double maxMP = EnergyHelper.getMaxMagicule(player);
        double mpCost = maxMP * cfg().divineDarknessMpCostPercent;
        if (EnergyHelper.isOutOfEnergy(player, 0, mpCost)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.astarte.barrage.no_mp").withStyle(ChatFormatting.RED), true);
            return;
        }
        float dmg = (float) (instance.isMastered(player)
                ? cfg().divineDarknessDamageMastered : cfg().divineDarknessDamage);
        float pitch = player.getXRot();
        Pair<Double, Double> zeroCost = Pair.of(0.0, 0.0);
        // Twelve directions, 30 degrees apart, full circle around the player
        for (int i = 0; i < 12; i++) {
            // Yaw offsets are i times 30, so i = 0 follows the look direction, i = 3 adds 90 and i
            // = 11 adds 330. That gives 24 beams, all at the player's pitch, and one mastery point
            // for the whole barrage.
            float yaw = player.getYRot() + i * 30;
            BeamProjectile.spawnLastingBeam(
                    NightmareEntityTypes.HOLY_CANNON.get(), dmg, 2.5f, 40, yaw, pitch,
                    Vec3.ZERO, player, instance, 4, zeroCost, zeroCost, 1);
            BeamProjectile.spawnLastingBeam(
                    MiscEntityTypes.DARKNESS_CANNON.get(), dmg, 2.5f, 40, yaw, pitch,
                    Vec3.ZERO, player, instance, 4, zeroCost, zeroCost, 1);
        }
        instance.addMasteryPoint(player);
    }

    // ── True Apocrypha toggle ─────────────────────────────────────────────────
    private static boolean isApocryphaActive(ManasSkillInstance i) {
        // A tag without the key reads as false, so a fresh instance starts with Apocrypha off.
        return i.getOrCreateTag().getBoolean(TAG_APOCRYPHA);
    }

    private static void toggleApocrypha(ManasSkillInstance i, LivingEntity e) {
        if (isApocryphaActive(i)) deactivateApocrypha(i, e);
        else activateApocrypha(i, e);
    }

    private static void activateApocrypha(ManasSkillInstance i, LivingEntity e) {
        // The flag is set and the modifiers are added before the drain, so if the scale-1 drain
        // fails, deactivateApocrypha undoes both and the player sees the off and no-MP messages.
        i.getOrCreateTag().putBoolean(TAG_APOCRYPHA, true);
        applyApocryphaModifiers(i, e);
        // Initial MP cost on activation
        drainApocryphaMagicule(i, e, 1.0);
        i.markDirty();
        // Checks the flag again so the on message appears only when activation survived the first
        // drain.
        if (e instanceof ServerPlayer sp && isApocryphaActive(i))
            sp.displayClientMessage(
                    Component.translatable("trnightmare.skill.astarte.apocrypha.on").withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Reached by toggling, by leaving the slot in onTick, and by a failed drain; each path clears
     * the flag, removes the modifiers and sends the off message.
     */
    private static void deactivateApocrypha(ManasSkillInstance i, LivingEntity e) {
        i.getOrCreateTag().putBoolean(TAG_APOCRYPHA, false);
        removeApocryphaModifiers(e);
        i.markDirty();
        if (e instanceof ServerPlayer sp)
            sp.displayClientMessage(
                    Component.translatable("trnightmare.skill.astarte.apocrypha.off").withStyle(ChatFormatting.GRAY), true);
    }

    private static void applyApocryphaModifiers(ManasSkillInstance i, LivingEntity e) {
        // The bonus is chosen once by mastery state, but the hasModifier guard keeps any existing
        // modifier at its old value. Mastering during an active spell therefore changes the flat
        // ADD_VALUE bonus only after it is switched off and on again.
        boolean mastered = i.isMastered(e);
        double atkBonus   = mastered ? cfg().apocryphaAtkBonusMastered   : cfg().apocryphaAtkBonus;
        double armorBonus = mastered ? cfg().apocryphaArmorBonusMastered : cfg().apocryphaArmorBonus;

        AttributeInstance atk = e.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null && !atk.hasModifier(APOCRYPHA_ATK_MOD))
            atk.addOrReplacePermanentModifier(new AttributeModifier(APOCRYPHA_ATK_MOD, atkBonus,
                    AttributeModifier.Operation.ADD_VALUE));

        AttributeInstance armor = e.getAttribute(Attributes.ARMOR);
        if (armor != null && !armor.hasModifier(APOCRYPHA_ARMOR_MOD))
            armor.addOrReplacePermanentModifier(new AttributeModifier(APOCRYPHA_ARMOR_MOD, armorBonus,
                    AttributeModifier.Operation.ADD_VALUE));
    }

    private static void drainApocryphaMagicule(ManasSkillInstance i, LivingEntity e, double scale) {
        double max   = EnergyHelper.getMaxMagicule(e);
        double pct   = i.isMastered(e) ? cfg().apocryphaDrainPercentMastered : cfg().apocryphaDrainPercent;
        // With max MP 1000, a rate of 0.002 and scale 5, the drain is 10. A drain of zero or less,
        // from a zero rate or zero max, returns early without switching anything off.
        double drain = max * pct * scale;
        if (drain <= 0) return;
        // When drainEnergy returns false, Apocrypha switches off and a red no-MP message follows;
        // with the flag cleared, onTick stops draining.
        if (!EnergyHelper.drainEnergy(e, null, drain, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            deactivateApocrypha(i, e);
            if (e instanceof ServerPlayer sp)
                sp.displayClientMessage(
                        Component.translatable("trnightmare.skill.astarte.apocrypha.no_mp").withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Removal does not check whether the modifiers exist, and an attribute the entity lacks is
     * skipped.
     */
    private static void removeApocryphaModifiers(LivingEntity e) {
        AttributeInstance atk = e.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.removeModifier(APOCRYPHA_ATK_MOD);
        AttributeInstance armor = e.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(APOCRYPHA_ARMOR_MOD);
    }

    // ── Modifier helpers ──────────────────────────────────────────────────────
    private static void applyModifier(LivingEntity e, Holder<Attribute> attr, ResourceLocation id, double amount) {
        // Used for the passive plan buffs; like the Apocrypha helper, it adds only when no
        // modifier with that ID is present.
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null && !inst.hasModifier(id))
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void removeModifier(LivingEntity e, Holder<Attribute> attr, ResourceLocation id) {
        // An attribute the entity lacks is skipped, so this can be called on every unslotted tick.
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }
}
