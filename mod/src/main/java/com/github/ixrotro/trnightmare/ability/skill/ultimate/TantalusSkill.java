package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.session.TemptationHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Ultimate skill "Tantalus". Passive attribute bonuses plus three actives.
 * <ul>
 *   <li><b>Evil Charisma</b> (mode 0, press) — places a temptation field and forces charm on
 *       non-allies in range whose fear is at least 1.</li>
 *   <li><b>Daemonic Heart</b> (passive) — applies Tensura's {@code majin} flag (via EP capability)
 *       to the owner and every subordinate within 128 blocks.</li>
 *   <li><b>Soul Crushing Haki</b> (mode 1, hold) — Haki that consumes magicule; damages and terrifies enemies who are weaker than
 *       the Tantalus by EP. Stronger targets are immune.</li>
 *   <li><b>Soul Destruction</b> (mode 2, instant) — destroys the subordinates, converting their EP into souls and copying their eligible skills.</li>
 * </ul>
 */
public class TantalusSkill extends UltimateSkill {

    public static final int MODE_SOUL_CRUSHING_HAKI = 1;

    /** Custom Haki overlay texture used by the hold-active (see {@link #getSkillIcon()}). */
    public static final ResourceLocation EVIL_LORD_HAKI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/haki/evil_lord_haki.png");

    /**
     * These ids tie each modifier to its removal. Permanent modifiers are saved with the player,
     * so renaming an id leaves the old modifier on existing players.
     */
    private static final ResourceLocation TAINTED_GROWTH_AURA = ResourceLocation.fromNamespaceAndPath("trnightmare", "tantalus_tainted_growth_aura");
    private static final ResourceLocation TAINTED_GROWTH_MAGICULE = ResourceLocation.fromNamespaceAndPath("trnightmare", "tantalus_tainted_growth_magicule");
    private static final ResourceLocation VILLAIN_INTIMIDATION_CRIT = ResourceLocation.fromNamespaceAndPath("trnightmare", "tantalus_villain_crit");
    private static final ResourceLocation VILLAIN_INTIMIDATION_CRIT_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "tantalus_villain_crit_damage");
    private static final ResourceLocation VILLAIN_INTIMIDATION_DODGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "tantalus_villain_dodge");

    /** Re-entry guard while the bonus spiritual damage is being dealt. */
    private static boolean soulStriking;

    /**
     * The config is looked up on every call rather than kept in a field.
     */
    private NightmareUltSkillConfig.Tantalus cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Tantalus;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    public TantalusSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return EVIL_LORD_HAKI_TEXTURE;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return -100;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryKingUlt;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /* ── Modes ─────────────────────────────────────────────────────────────── */

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Modes wrap around within 0 to 2 in both directions.
            return mode == 0 ? 2 : mode - 1;
        }
        return mode == 2 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "tantalus.evil_charisma";
            case MODE_SOUL_CRUSHING_HAKI -> "tantalus.soul_crushing_haki";
            case 2 -> "tantalus.soul_destruction";
            default -> super.getModeId(instance, mode);
        };
    }

    // Learning the skill marks the owner as majin at once; forgetting it clears the attribute
    // modifiers. Everything else is continuous and handled in onTick.
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        markMajin(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Only the attribute modifiers are removed; the majin flag set on learning stays.
        removePassives(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick runs only while mastery is 0 or above.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        refreshPassives(instance, entity);
        applyDaemonicHeart(entity);
    }

    /* ── Actives ───────────────────────────────────────────────────────────── */

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_SOUL_CRUSHING_HAKI) return false;
        // Magicule is checked once per 20 ticks, on the same tick as the pulse and before it. A
        // positive result ends the hold, so that pulse is not fired.
        if (heldTicks % 20 == 0
                && EnergyHelper.isOutOfMagiculeConsuming(entity, cfg().soulCrushingMagiculeCost) > 0)
            return false;
        // Only server players get the damage and fear pulse. Other holders still get the aura
        // below.
        if (heldTicks % 20 == 0 && entity instanceof ServerPlayer sp) {
            soulCrushingHaki(instance, sp);
        }
        // Pass this skill as the source so the Haki aura renders with TR's custom animated texture.
        DemonLordHakiSkill.summonDemonLordHaki(instance, entity, mode, heldTicks, this);
        return true;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_SOUL_CRUSHING_HAKI;
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        // Scrolling changes the Haki EP use only in mode 1; other modes ignore it.
        if (SkillInstanceCompat.getActiveMode(entity, instance) == MODE_SOUL_CRUSHING_HAKI) {
            HakiSkill.changeEPUsed(instance, entity, delta);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Actives run only on the server and only for players.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            case 0 -> evilCharisma(instance, player);
            case MODE_SOUL_CRUSHING_HAKI -> { /* hold-based — handled in onHeld */ }
            case 2 -> soulDestruction(instance, player);
            default -> { }
        }
    }

    // While this skill is equipped, the owner's attacks deal additional spiritual damage scaled by
    // their soul points (see {@link #soulDamageBonus}), on top of the existing attack damage.
    // Gated by {@link #isInSlot} so the bonus stops once the skill leaves the equipped slot.
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource hit, Changeable<Float> amount) {
        // Bonus-damage guard: our own spiritual-damage call would otherwise re-enter this hook
        // and compound the bonus.
        if (soulStriking) return true;
        // The bonus applies only while the skill is equipped, and the next check limits it to
        // player attackers.
        if (!isInSlot(attacker)) return true;
        if (!(attacker instanceof Player player)) return true;
        // Zero soul points give a zero bonus, so no extra hit is made.
        float soulDamage = soulDamageBonus(player);
        if (soulDamage > 0) {
            DamageSource spiritSource = player.damageSources().mobAttack(player);
            // The flag is static, so it blocks re-entry from any Tantalus holder while the nested
            // call runs. The finally block clears it even if the call throws.
            soulStriking = true;
            try {
                TensuraDamageHelper.directSpiritualHurt(target, player, spiritSource, soulDamage);
            } finally {
                soulStriking = false;
            }
        }
        // Returning true with the amount untouched leaves the base hit as it is. The soul damage
        // is a separate hit.
        return true; // Never override the base amount.
    }

    /* ── Acquisition ───────────────────────────────────────────────────────── */

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Auto-evolution gates: automatic evolution gamerule, not already learned, nightmare
        // ultimates gamerule, the skill's own {@code enableUltimateEvolution} switch, and a fully
        // learned Villain.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // If the skill is already learned, there is no second evolution.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.VILLAIN.get())) return false;
        // Without this condition the evolution cannot be evaluated, so it is refused.
        if (EvolutionConditions.VILLAIN_TO_TANTALUS == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.TANTALUS.get(),
                EvolutionConditions.VILLAIN_TO_TANTALUS,
                Component.translatable("trnightmare.skill.tantalus.obtain",
                        UniqueSkills.VILLAIN.get().getName(), this.getName()),
                UniqueSkills.VILLAIN.get());
    }

    /* ── Passive tick helpers ──────────────────────────────────────────────── */

    private void refreshPassives(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        // Clear everything first so unequipping cleanly removes the bonus
        removePassives(player);
        // ── Tainted Growth: aura/magicule gain while toggled on ──
        if (instance.isToggled()) {
            double gain = instance.isMastered(player) ? cfg().taintedGrowthGainMastered : cfg().taintedGrowthGain;
            // The gain is split evenly. For example, a gain of 0.4 adds 0.2 to aura gain and 0.2
            // to magicule gain.
            addModifier(player, TensuraAttributes.AURA_GAIN, TAINTED_GROWTH_AURA, gain * 0.5, Operation.ADD_VALUE);
            addModifier(player, TensuraAttributes.MAGICULE_GAIN, TAINTED_GROWTH_MAGICULE, gain * 0.5, Operation.ADD_VALUE);
        }
        // ── Villain bonuses while Tantalus is equipped ──
        if (isInSlot(player)) {
            addModifier(player, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, VILLAIN_INTIMIDATION_CRIT, cfg().villainCritChance, Operation.ADD_VALUE);
            addModifier(player, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, VILLAIN_INTIMIDATION_CRIT_DAMAGE, cfg().villainCritDamageBonus, Operation.ADD_VALUE);
            addModifier(player, TensuraAttributes.DODGE_NEGATE_CHANCE, VILLAIN_INTIMIDATION_DODGE, cfg().villainDodgeNegateChance, Operation.ADD_VALUE);
        }
    }

    private void removePassives(LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        removeModifier(player, TensuraAttributes.AURA_GAIN, TAINTED_GROWTH_AURA);
        removeModifier(player, TensuraAttributes.MAGICULE_GAIN, TAINTED_GROWTH_MAGICULE);
        removeModifier(player, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, VILLAIN_INTIMIDATION_CRIT);
        removeModifier(player, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, VILLAIN_INTIMIDATION_CRIT_DAMAGE);
        removeModifier(player, TensuraAttributes.DODGE_NEGATE_CHANCE, VILLAIN_INTIMIDATION_DODGE);
    }

    private static void addModifier(Player player,
                                    Holder<Attribute> attr,
                                    ResourceLocation id, double amount, Operation op) {
        AttributeInstance instance = player.getAttribute(attr);
        // Entities without this attribute are skipped silently.
        if (instance == null) return;
        // Adding a permanent modifier whose id is already present throws, so any old copy is
        // dropped first.
        instance.removeModifier(id);
        instance.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    private static void removeModifier(Player player, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        instance.removeModifier(id);
    }

    /**
     * Sets the {@code majin} flag on the owner and every subordinate of this entity within 128 blocks.
     */
    private void applyDaemonicHeart(LivingEntity entity) {
        markMajin(entity);
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        // Inflate pads each side by 128, so the scan covers a box about 256 blocks wide, and it
        // runs on every server tick.
        AABB area = entity.getBoundingBox().inflate(128);
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            if (target == entity) continue;
            if (OwnershipCompatHelper.isSubordinate(entity, target)) markMajin(target);
        }
    }

    /** Sets the {@code majin} flag on a single entity (skipped when already set) and syncs it. */
    private static void markMajin(LivingEntity entity) {
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            // The flag is written and marked dirty only when it changes. The sync below runs on
            // every call, which for the owner means every tick.
            if (!cap.isMajin()) {
                cap.setMajin(true);
                cap.markDirty();
            }
        });
        TensuraPlayerCapability.sync(entity);
    }

    /* ── Active implementations ────────────────────────────────────────────── */

    /**
     * Places a temptation field around the owner with the configured {@code evilCharismaRadius},
     * then forces charm on every living non-ally in that radius whose fear is at least 1.
     */
    private void evilCharisma(ManasSkillInstance instance, ServerPlayer player) {
        TemptationHelper.applyTemptationWorldField(player, instance, cfg().evilCharismaRadius, false);

        // Apply to everyone already in range right away.
        AABB area = player.getBoundingBox().inflate(cfg().evilCharismaRadius);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            if (target == player) continue;
            if (target instanceof Player p && p.isCreative()) continue;
            if (TemptationHelper.isAlly(player, target)) continue;
            // Targets with fear below 1 are left uncharmed, though the field placed above still
            // stands.
            TemptationHelper.forceCharmIfFearAtLeast(instance, player, target, 1);
        }

        // Mastery is gained on every press, whether or not anything was charmed.
        instance.addMasteryPoint(player);
    }

    /**
     * Haki pulse that demoralizes weaker targets.
     * <ul>
     *   <li>If the target's max EP is at least {@code soulCrushingImmunityRatio} times the owner's max EP, the haki has no effect.</li>
     *   <li>Otherwise the fear amplifier scales with the relative EP gap, from 0 up to 4.</li>
     *   <li>Fear lasts {@code soulCrushingDuration}, or {@code soulCrushingResistedDuration} when the target has Spiritual Attack Resistance.</li>
     *   <li>Targets with Spiritual Attack Nullification are skipped.</li>
     *   <li>For every full 0.2 of the relative EP gap, the target also takes {@code soulCrushingDamagePerStep} spiritual damage.</li>
     * </ul>
     */
    private void soulCrushingHaki(ManasSkillInstance instance, ServerPlayer player) {
        double ownerEp = EnergyHelper.getMaxEP(player);
        // A zero owner EP would divide by zero in diff, so the pulse ends here without a mastery
        // point.
        if (ownerEp <= 0) return;

        AABB area = player.getBoundingBox().inflate(cfg().soulCrushingRadius);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != player
                        && target.isAlive()
                        && !target.isSpectator());

        for (LivingEntity target : targets) {
            // This uses vanilla team alliance, unlike Evil Charisma, which uses
            // TemptationHelper.isAlly.
            if (target.isAlliedTo(player)) continue;
            if (target instanceof Player p && p.isCreative()) continue;
            // Nullification skips the target completely, while plain resistance only shortens the
            // fear.
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) continue;

            // Flooring at 1 keeps a target with no EP inside the formulas and makes its diff just
            // under 1 rather than exactly 1.
            double targetEp = Math.max(1.0, EnergyHelper.getMaxEP(target));
            // Only works on weaker targets
            if (targetEp >= ownerEp * cfg().soulCrushingImmunityRatio) continue;

            // diff == 0 → target's EP equals the owner's;
            // diff → 1 → target's EP is essentially zero. Linear in between.
            double diff = Math.max(0.0, (ownerEp - targetEp) / ownerEp);
            // Diff is always below 1 because target EP is floored at 1, so the amplifier runs from
            // 0 to 4. Example: owner max EP 1000 and target 100 give diff 0.9, so the amplifier is
            // floor(4.5) = 4.
            int fearAmp = (int) Math.max(0, Math.floor(diff * 5));
            int duration = SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                    ? cfg().soulCrushingResistedDuration
                    : cfg().soulCrushingDuration;
            // The effect is not ambient, hides its particles and shows its icon. The owner is
            // passed as the effect source.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), duration, fearAmp, false, false, true), player);

            // One damage step per full 0.2 of diff.
            int steps = (int) Math.floor(diff / 0.2);
            if (steps > 0) {
                DamageSource spiritSource = player.damageSources().mobAttack(player);
                TensuraDamageHelper.directSpiritualHurt(target, player, spiritSource, (float) (cfg().soulCrushingDamagePerStep * steps));
            }
        }

        // A mastery point is gained on every pulse, even when no target was hit.
        instance.addMasteryPoint(player);
    }

    /**
     * Destroys every subordinate within the configured {@code soulDestructionRadius} and adds
     * souls based on their max EP to the owner's soul points. Once the owner's souls plus the
     * gain so far reach {@code soulCopyThreshold}, the Common, Extra and Resistance skills of
     * each destroyed subordinate are added to the owner's skills.
     */
    private void soulDestruction(ManasSkillInstance instance, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(cfg().soulDestructionRadius);
        List<LivingEntity> subordinates = player.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != player && target.isAlive() && OwnershipCompatHelper.isSubordinate(player, target));

        // With no subordinates in range there is no kill, no soul gain and no mastery point.
        if (subordinates.isEmpty()) return;

        int totalGain = 0;
        int currentSouls = TensuraPlayerCapability.getSoulPoints(player);
        for (LivingEntity subordinate : subordinates) {
            // Creative subordinates are neither hurt nor counted, and their skills are not copied.
            if (subordinate instanceof Player p && p.isCreative()) continue;

            // EP-based soul yield, ignoring the entity's vanilla health. Floored
            // at 1 so even a target with no recorded EP still yields a soul.
            int gain = Math.max(1, (int) Math.round(EnergyHelper.getMaxEP(subordinate) / cfg().soulDestructionSoulDivisor));

            DamageSource soul = TensuraDamageTypes.getEntityDamageSource(player.level(), TensuraDamageTypes.SOUL_CONSUMED, player);
            if (soul instanceof TensuraDamageSource tensuraSoul) {
                tensuraSoul.tensura$setAbilityInstance(instance);
            }
            // The damage is a hundred times max health so the hit is meant to kill outright. The
            // SOUL_CONSUMED source carries this instance only when it is a TensuraDamageSource.
            subordinate.hurt(soul, subordinate.getMaxHealth() * 100);
            if (subordinate.isAlive()) continue;
            totalGain += gain;

            // The threshold is tested against the souls held before this cast plus the gain so
            // far, including this subordinate, because nothing is stored until the loop ends.
            // Example: 90 souls, threshold 100, gains of 5 then 8. The first gives 95 and copies
            // nothing; the second gives 103 and copies its skills.
            int newSouls = currentSouls + totalGain;
            if (newSouls >= cfg().soulCopyThreshold) {
                copyEligibleSkills(player, subordinate);
            }
        }

        if (totalGain > 0) {
            // Add the whole gain at once, after all subordinates were processed.
            final int finalTotalGain = totalGain;
            // This is the only write, made after the loop. While the loop runs, getSoulPoints
            // still returns the old value, which is why the running total is used above.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap ->
                    cap.setSoulPoints(cap.getSoulPoints() + finalTotalGain));
            instance.addMasteryPoint(player);
        }
    }

    private void copyEligibleSkills(ServerPlayer player, LivingEntity target) {
        SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(inst -> {
                    // Temporary skills and skills with negative mastery are never copied. Of the
                    // rest, only the Common, Extra and Resistance types pass.
                    if (inst.isTemporarySkill() || inst.getMastery() < 0) return false;
                    ManasSkill sk = inst.getSkill();
                    if (!(sk instanceof Skill tensura)) return false;
                    Skill.SkillType t = tensura.getType();
                    return t == Skill.SkillType.COMMON || t == Skill.SkillType.EXTRA || t == Skill.SkillType.RESISTANCE;
                })
                .map(ManasSkillInstance::getSkill)
                .forEach(sk -> LegacySkillHelper.learnSkill(player, sk));
    }

    /**
     * Returns the spiritual damage that {@code player}'s attacks deal on top of the
     * base attack: soul points times {@code physicalSoulDamagePerSoul}, capped at
     * {@link NightmareUltSkillConfig.Tantalus#physicalSoulDamageCap}.
     */
    private float soulDamageBonus(Player player) {
        int soulPoints = TensuraPlayerCapability.getSoulPoints(player);
        // Example: 300 souls at 0.05 per soul is 15, which a cap of 10 cuts to 10.
        double dmg = Math.min(cfg().physicalSoulDamageCap, soulPoints * cfg().physicalSoulDamagePerSoul);
        return (float) dmg;
    }

}
