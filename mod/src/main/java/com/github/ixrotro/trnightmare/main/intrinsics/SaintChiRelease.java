/*
 * Intrinsic skill for a set of sage-beast races. While it is toggled on, it wears down a struck
 * target's armour and shields, strengthens earth damage, and adds aura every tick. Pressing it
 * turns the user's current aura into HP and spiritual health for the user and nearby allies. All
 * tuning values come from NightmareIntrinsicSkillConfig through two lookup helpers that fall back
 * to default-constructed sections. The damage hooks share isBattlewillDamage, and the tick hook
 * keeps an activation counter in the instance tag to pace mastery gains.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class SaintChiRelease extends Skill
{
    /**
     * These defaults are built once and returned whenever the config or its section is absent, so
     * the lookup helpers never hand a null tune to the hooks.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ELEMENTAL_RELEASE = new NightmareIntrinsicSkillConfig.ElementalReleaseTune();
    private static final NightmareIntrinsicSkillConfig.SaintChiExtras FALLBACK_SAINT_CHI_EXTRAS = new NightmareIntrinsicSkillConfig.SaintChiExtras();

    /**
     * The registry is read on every call rather than cached, so each hook uses whatever config
     * object is registered at that moment.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune elementalReleaseTune() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.SaintChiRelease != null)
            return root.SaintChiRelease;
        return FALLBACK_ELEMENTAL_RELEASE;
    }

    private static NightmareIntrinsicSkillConfig.SaintChiExtras saintChiExtras() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.SaintChiExtras != null)
            return root.SaintChiExtras;
        return FALLBACK_SAINT_CHI_EXTRAS;
    }

    public SaintChiRelease() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/saint_chi.png");
    }

    /**
     * Only the thirteen races listed below may toggle the skill. An entity with no race, or with
     * any other race, gets false, and then every toggle-gated hook in this class stays inactive.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        return playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY)));
    }

    /**
     * Returns true in two cases. The first is when the damage source carries an ability instance
     * whose skill is a Battlewill. The second is when the attacker lands a direct physical hit
     * while it has the Aura Sword or Ogre Guillotine effect.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource) {
            TensuraDamageSource damageSource = (TensuraDamageSource) source;
            ManasSkillInstance instance = damageSource.tensura$getAbilityInstance();
            if (instance != null && instance.getSkill() instanceof Battlewill) {
                return true;
            }
        }
        // Requiring the direct entity to be the attacker excludes hits delivered through another
        // entity, such as a projectile, even when the attacker owns it.
        if (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source)) {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    /**
     * This test is wider than isBattlewillDamage: any direct physical hit by the attacker passes,
     * even without the aura effects.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        return isBattlewillDamage(source, attacker) || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    /**
     * Returns true whether or not it acts. Durability damage is applied only while the skill is
     * toggled and the hit passes isDamagePhysicalOrBattlewill.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(source, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = elementalReleaseTune();
            // The cast applies to the Math.max result, so the damage ratio is floored at 1 and
            // truncated before the multiplication. For example, 25 damage with a divisor of 10
            // gives 2.5, truncated to 2, and a base multiplier of 3 gives 6 durability.
            int amountTune = (int) Math.max(1.0f, amount.get() / tune.durabilityFromDamageDivisor) * tune.durabilityBreakBaseMultiplier;
            if (instance.isMastered(owner))
                amountTune *= tune.durabilityMasterMultiplier;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Every non-hand slot is processed, so armour is always hit, but a hand slot is
                // processed only when it holds a shield.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    // copyTag reads a copy of the custom data, and a stack without custom data
                    // reads as an empty tag, which has no EP key and so is always damaged.
                    CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // An item is spared only when it stores an EP value at or above the bypass
                    // threshold.
                    if (stackTag.contains("EP"))
                        if (stackTag.getDouble("EP") >= tune.itemEpBypassThreshold)
                            continue;
                    slotStack.hurtAndBreak(amountTune, target, slot);
                }
            }
        }
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The counter lives in the instance tag, so it persists with the skill instance. getInt
        // gives 0 when the key is absent, so the first tick satisfies the mastery check below.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        double aura = TensuraPlayerCapability.getAura((Player) entity);
        NightmareIntrinsicSkillConfig.SaintChiExtras extras = saintChiExtras();
        // The doubling applies only when the skill is mastered and the config flag is also set;
        // otherwise the factor stays 1.
        double passiveMult = instance.isMastered(entity) && extras.masterDoublesPassiveRegen ? 2.0 : 1.0;
        double regen = aura * extras.auraPassiveRegenFraction * passiveMult;
        TensuraPlayerCapability.setAura((Player) entity, (float) (aura + regen));
        TensuraEPCapability.getSpiritualHealth(entity);
        // This second write replaces the first, so the stored aura ends as aura + regen +
        // auraTickBase × passiveMult. For example, with aura 1000, a fraction of 0.001, a factor
        // of 1 and a base of 5, the result is 1000 + 1 + 5 = 1006.
        TensuraPlayerCapability.setAura((Player) entity, (float) (aura + regen + extras.auraTickBase * passiveMult));
        // With an interval of 20, mastery is added when the counter reads 0, 20, 40 and so on,
        // because the counter is incremented only after this check.
        if (time % extras.masteryTickInterval == 0) {
            addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The multiplier is applied before the flat battlewill bonus, so the bonus is not scaled.
        // For example, 10 damage with a ×1.5 multiplier becomes 15, and a bonus of 4 brings it to
        // 19.
        if (instance.isToggled() && TensuraDamageHelper.isEarthDamage(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = elementalReleaseTune();
            amount.set(amount.get() * tune.elementDamageMultiplier);
            if (isBattlewillDamage(source, owner)) {
                float damage = instance.isMastered(owner) ? tune.battlewillFlatBonusMastered : tune.battlewillFlatBonus;
                amount.set(amount.get() + damage);
            }
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // When outOfMagicule reports true, the healing, sound, mastery point and cooldown are all
        // skipped.
        if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.level();
            NightmareIntrinsicSkillConfig.SaintChiExtras extras = saintChiExtras();
            double aura = TensuraPlayerCapability.getAura((Player) entity);
            // Both heal amounts are fractions of the aura read once before any healing. For
            // example, 200 aura with a fraction of 0.1 heals 20.
            double shpHeal = aura * (instance.isMastered(entity) ? extras.pressShpFromAuraMastered : extras.pressShpFromAuraNormal);
            float hpHeal = (float) (aura * (instance.isMastered(entity) ? extras.pressHpFromAuraMastered : extras.pressHpFromAuraNormal));
            // Allies are found in the user's bounding box grown by pressAllyRadius. Only other
            // living entities allied to the user count, and each of them receives the same HP and
            // spiritual health as the user.
            List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(extras.pressAllyRadius), (target) -> target != entity && target.isAlive() && target.isAlliedTo(entity));
            for (LivingEntity ally : allies) {
                ally.heal(hpHeal);
                TensuraEPCapability.healSpiritualHealth(ally, (float) shpHeal);
            }
            entity.heal(hpHeal);
            TensuraEPCapability.healSpiritualHealth(entity, (float) shpHeal);
            // A null player argument makes the server send the sound to every nearby player,
            // including the user.
            level.playSound(null, entity.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.0F, 1.25F);
            addMasteryPoint(instance, entity);
            // The cooldown is set only after a successful press, and its length depends on whether
            // the skill is mastered.
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? extras.pressCooldownMastered : extras.pressCooldownNormal);
        }
    }
}
