package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.entity.azidahaka.EvilDragonBeastEntity;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The combat side of Azi Dahaka: Power Absorption, Duplicate, Infinite Eater,
 * Beast's Production, the Evil Eater pulse and Organic Domination.
 *
 * <p>Each ability method takes the owning {@link ManasSkillInstance} plus its
 * caster. Organic Domination gains are gated on
 * {@link ManasSkillInstance#isToggled()}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AziCombat {

    /** A {@link net.minecraft.tags.TagKey} of items that count as biological material for Beast's Production. */
    public static final TagKey<Item> BIOLOGICAL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "biological_material"));

    private static final ResourceLocation ORGANIC = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "azi_organic_domination");
    private static final String TAG_ORGANIC = "azi_organic_hp";
    private static final String TAG_CLONES = "azi_clones";
    private static final String TAG_BEASTS = "azi_beasts";

    private AziCombat() {
    }

    private static NightmareUltSkillConfig.AziDahaka cfg() {
        // This delegates to AziDahakaSkill so both classes read the same config section.
        return AziDahakaSkill.cfg();
    }

    /** Shows a red action-bar message to a player; non-players get nothing. */
    public static void message(LivingEntity entity, String translationKey) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED), true);
        }
    }

    /** Whether {@code entity} is a boss — a {@link StagedBoss} or any entity in the hero-boss tag. */
    public static boolean isBoss(Entity entity) {
        return entity instanceof StagedBoss || entity.getType().is(TensuraEntityTags.HERO_BOSS);
    }

    /**
     * Evil Eater's aura pulse: every live, non-allied foe within {@code range}
     * and in a cone ahead of the user takes the configured amount of Spiritual
     * Harm; a foe killed by it feeds Organic Domination.
     */
    public static void evilEaterPulse(ManasSkillInstance instance, LivingEntity entity, double range) {
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 eye = entity.getEyePosition();

        for (LivingEntity foe : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(range),
                other -> other != entity && other.isAlive()
                        && !other.isAlliedTo(entity) && !entity.isAlliedTo(other))) {
            // Cone check: only foes roughly in front (cos > 0.5, i.e. within ~60°).
            Vec3 toFoe = foe.getBoundingBox().getCenter().subtract(eye);
            // The inflated box is only a coarse prefilter. This check measures from the eye to the
            // foe's box centre, so corners of the box beyond range are dropped.
            if (toFoe.length() > range || toFoe.normalize().dot(look) <= 0.5) {
                continue;
            }
            // Harm it by the configured amount as Spiritual Harm.
            TensuraDamageHelper.directSpiritualHurt(foe, entity, (float) cfg().evilEaterShp);
            // Checked after the hit, so only foes this pulse kills feed Organic Domination.
            if (!foe.isAlive()) {
                organicGain(instance, entity, foe);
            }
        }
    }

    /** Reapplies the persistent Organic Domination bonus to {@code owner}'s max HP. */
    private static void applyOrganic(LivingEntity owner, double amount) {
        AttributeInstance healthAttr = owner.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr == null) {
            return;
        }
        // The modifier id is fixed, so this replaces any earlier bonus instead of stacking on it.
        // Callers must therefore pass the running total, never the increment.
        healthAttr.addOrReplacePermanentModifier(new AttributeModifier(ORGANIC, amount,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Gains the part of a slain foe's max HP above {@code killer}'s own max HP,
     * capped and persisting. No-op unless the skill is toggled.
     */
    public static void organicGain(ManasSkillInstance instance, LivingEntity killer, LivingEntity victim) {
        // Nothing is stored while the skill is untoggled, so kills made then are lost rather than
        // banked.
        if (!instance.isToggled()) {
            return;
        }
        // The killer's max health already includes the current Organic bonus, so each gain is
        // measured against the boosted value. For example, a victim at 60 and a killer at 40 give
        // an excess of 20; with 10 stored, the new total is 30, capped at organicMaxHealth.
        double excess = victim.getMaxHealth() - killer.getMaxHealth();
        if (excess <= 0) {
            return; // weaker than the user — nothing to absorb
        }
        double total = Math.min(cfg().organicMaxHealth,
                instance.getOrCreateTag().getDouble(TAG_ORGANIC) + excess);
        instance.getOrCreateTag().putDouble(TAG_ORGANIC, total);
        instance.markDirty();
        applyOrganic(killer, total);
    }

    /** Drops the persistent Organic Domination bonus. */
    public static void resetOrganicDomination(ManasSkillInstance instance, LivingEntity owner) {
        // The stored total and the modifier are both cleared, so a later gain starts again from
        // zero.
        instance.getOrCreateTag().remove(TAG_ORGANIC);
        instance.markDirty();
        AttributeInstance healthAttr = owner.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) {
            healthAttr.removeModifier(ORGANIC);
        }
    }

    /**
     * A player with Scavenger who slays a boss banks a boss-kill tick; a kill
     * through the skill's mode-0 source grants Organic Domination.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Skill data and attributes change only on the server.
        if (victim.level().isClientSide()) {
            return;
        }
        // getEntity is the responsible entity, so kills through projectiles or similar still count
        // for their owner.
        if (!(event.getSource().getEntity() instanceof LivingEntity killer)) {
            return;
        }
        if (isBoss(victim) && killer instanceof Player && SkillAPI.getSkillsFrom(killer)
                .getSkill(UniqueSkills.SCAVENGER.get()).isPresent()) {
            // The boss tick is banked whether or not the skill is toggled.
            LevelFiveProgress.add(killer, "trnightmare_azi_boss_kills", 1);
        }

        // A foe killed by the skill's mode-0 source grows the user, while the skill is toggled.
        if (event.getSource() instanceof TensuraDamageSource tds
                && tds.tensura$getAbilityInstance() != null
                && tds.tensura$getAbilityInstance().getSkill() instanceof AziDahakaSkill
                && tds.tensura$getAbilityMode() == 0) {
            organicGain(tds.tensura$getAbilityInstance(), killer, victim);
        }
    }

    // --- Power Absorption --------------------------------------------------

    public static void powerAbsorption(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(AziDahakaSkill.MODE_ABSORB)) {
            return;
        }
        NightmareUltSkillConfig.AziDahaka c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.absorbRange, false);
        if (target == null) {
            message(entity, "trnightmare.skill.azi_dahaka.no_target");
            return;
        }
        // A foe with more than twice the user's EP cannot be drained.
        double userEp = TensuraStorages.getExistenceFrom(entity).getEP();
        double targetEp = TensuraStorages.getExistenceFrom(target).getEP();
        if (targetEp > userEp * 2) {
            message(entity, "trnightmare.skill.azi_dahaka.absorb_too_strong");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0, c.absorbCost)) {
            return;
        }
        // The cooldown is set before the hit roll, so a miss still uses up the cooldown.
        instance.setCoolDown(c.absorbCooldown, AziDahakaSkill.MODE_ABSORB); // the attempt costs the cooldown
        instance.addMasteryPoint(entity);
        // A draw at or above the chance counts as a miss, so a chance of 1.0 always hits and 0
        // never does.
        if (entity.getRandom().nextDouble() >= c.absorbHitChance) {
            message(entity, "trnightmare.skill.azi_dahaka.absorb_missed");
            return;
        }

        // Half of the drained share is taken from each of the foe's base max Magicule
        // and Aura, clamped to what the foe has, and handed to the user.
        double take = targetEp * (instance.isMastered(entity) ? c.absorbMastered : c.absorbFraction) * 0.5;
        // Clamping to the foe's base max keeps its pools from going below zero. The user gains
        // only what was actually removed.
        double magTaken = Math.min(take, EnergyHelper.getBaseMaxMagicule(target));
        double auraTaken = Math.min(take, EnergyHelper.getBaseMaxAura(target));
        EnergyHelper.setMaxMagicule(target, EnergyHelper.getBaseMaxMagicule(target) - magTaken);
        EnergyHelper.setMaxAura(target, EnergyHelper.getBaseMaxAura(target) - auraTaken);
        EnergyHelper.setMaxMagicule(entity, EnergyHelper.getBaseMaxMagicule(entity) + magTaken);
        EnergyHelper.setMaxAura(entity, EnergyHelper.getBaseMaxAura(entity) + auraTaken);
        // Both sides are synced because the target may also be a player.
        syncEnergy(entity);
        syncEnergy(target);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 0.8F, 0.6F);
    }

    /**
     * Only players carry the capabilities that need a client sync.
     */
    private static void syncEnergy(LivingEntity entity) {
        if (entity instanceof Player sp) {
            TensuraPlayerCapability.sync(sp);
            TensuraEPCapability.updateEP(sp);
        }
    }

    // --- Duplicate ---------------------------------------------------------

    /** Live summons recorded in {@code key}; prunes the dead. */
    private static int liveCount(ManasSkillInstance instance, LivingEntity owner, String key) {
        CompoundTag tag = instance.getOrCreateTag();
        // UUIDs are stored as int-array tags, which is the form NbtUtils.createUUID writes.
        ListTag list = tag.getList(key, Tag.TAG_INT_ARRAY);
        ListTag keep = new ListTag();
        if (owner.level() instanceof ServerLevel level) {
            for (Tag element : list) {
                UUID id = NbtUtils.loadUUID(element);
                // getEntity finds only loaded entities, so a summon in an unloaded chunk is pruned
                // here and stops counting toward the limit.
                Entity e = level.getEntity(id);
                if (e != null && e.isAlive()) {
                    keep.add(element);
                }
            }
        }
        tag.put(key, keep);
        return keep.size();
    }

    private static void remember(ManasSkillInstance instance, String key, Entity spawned) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(key, Tag.TAG_INT_ARRAY);
        list.add(NbtUtils.createUUID(spawned.getUUID()));
        // put is kept because getList hands back a new, unattached list when the key is absent.
        tag.put(key, list);
        instance.markDirty();
    }

    private static void copyBase(LivingEntity to, Holder<Attribute> attribute, double value) {
        AttributeInstance attr = to.getAttribute(attribute);
        if (attr != null) {
            attr.setBaseValue(value);
        }
    }

    public static void duplicate(ManasSkillInstance instance, LivingEntity entity) {
        // A client-side call does nothing, since summoning needs a ServerLevel.
        if (instance.onCoolDown(AziDahakaSkill.MODE_DUPLICATE) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareUltSkillConfig.AziDahaka c = cfg();
        if (liveCount(instance, entity, TAG_CLONES) >= c.cloneLimit) {
            message(entity, "trnightmare.skill.azi_dahaka.clone_limit");
            return;
        }
        ItemStack held = entity.getMainHandItem();
        boolean fromItem = held.is(BIOLOGICAL);
        LivingEntity target = fromItem ? null
                : ObjectSelectionHelper.getTargetingEntity(entity, c.duplicateRange, false);
        if (!fromItem) {
            if (target == null) {
                message(entity, "trnightmare.skill.azi_dahaka.no_target");
                return;
            }
            // Only rivals far weaker qualify — and never a boss.
            double userEp = TensuraStorages.getExistenceFrom(entity).getEP();
            // Bosses are excluded whatever their EP.
            if (isBoss(target)
                    || TensuraStorages.getExistenceFrom(target).getEP() >= userEp * c.duplicateEpRatio) {
                message(entity, "trnightmare.skill.azi_dahaka.duplicate_too_strong");
                return;
            }
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0, c.duplicateCost)) {
            return;
        }

        // Clone stats: from the captured foe, or reduced self-replicas
        // — health/ATK carried from the original, EP = a half Magicule and Aura share.
        double epShare = fromItem
                ? TensuraStorages.getExistenceFrom(entity).getEP() * c.duplicateEpRatio * 0.5
                : TensuraStorages.getExistenceFrom(target).getEP() * 0.5;
        double maxHp = fromItem ? entity.getMaxHealth() * c.duplicateEpRatio : target.getMaxHealth();
        double atk = fromItem ? entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * c.duplicateEpRatio
                : (target.getAttribute(Attributes.ATTACK_DAMAGE) != null
                ? target.getAttributeValue(Attributes.ATTACK_DAMAGE) : 1.0D);
        // A replica spawns two blocks ahead along the user's yaw only, so pitch does not tilt the
        // spot.
        Vec3 spot = fromItem ? entity.position()
                .add(Vec3.directionFromRotation(0, entity.getYRot()).scale(2)) : target.position();

        if (fromItem) {
            // The held biological item is the material for a replica, and one is used per cast.
            held.shrink(1);
        } else {
            // The copied foe is finished off.
            target.invulnerableTime = 0;
            // The clone source uses mode 4, not 0, so the onDeath hook grants no Organic
            // Domination for this kill.
            target.hurt(((AziDahakaSkill) instance.getSkill()).createSource(instance, entity,
                    TensuraDamageTypes.DEATH_WISH, 4), 1.0E12F);
        }

        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, level, epShare, epShare,
                CloneEntity.CopySkill.NONE, spot);
        // If no clone is summoned, energy and material or the foe are still spent and the cooldown
        // still applies.
        if (clone != null) {
            // Max health is floored at 1 so a tiny ratio cannot give a zero-health clone.
            copyBase(clone, Attributes.MAX_HEALTH, Math.max(1.0, maxHp));
            copyBase(clone, Attributes.ATTACK_DAMAGE, atk);
            // Raising the base max health does not heal, so the clone is filled to its new maximum
            // here.
            clone.setHealth(clone.getMaxHealth());
            remember(instance, TAG_CLONES, clone);
        }
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.SLIME_SQUISH,
                SoundSource.PLAYERS, 1.2F, 0.5F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.duplicateCooldown, AziDahakaSkill.MODE_DUPLICATE);
    }

    // --- Infinite Eater ----------------------------------------------------

    public static void infiniteEater(AziDahakaSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.AziDahaka c = cfg();
        double reach = entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + c.eaterExtraRange;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, reach, false);
        if (target == null) {
            message(entity, "trnightmare.skill.azi_dahaka.no_target");
            return;
        }
        // Spiritual foes cannot be devoured.
        if (RaceUtils.isSpiritual(target) || target.getType().is(TensuraEntityTags.SPIRITUAL)) {
            message(entity, "trnightmare.skill.azi_dahaka.eater_spiritual");
            return;
        }
        if (TensuraStorages.getExistenceFrom(target).getEP() > TensuraStorages.getExistenceFrom(entity).getEP() * c.eaterEpRatio) {
            message(entity, "trnightmare.skill.azi_dahaka.eater_too_strong");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0, c.eaterCost)) {
            return;
        }
        DamageSource source = skill.createSource(instance, entity, TensuraDamageTypes.INFINITE_EATER, AziDahakaSkill.MODE_INFINITE_EATER);
        if (source instanceof TensuraDamageSource tds) {
            // Setting the bypass level lets the bite pass barriers up to level 3.
            tds.tensura$setBarrierBypassLevel(3.0F); // pierces barriers up to level 3
        }
        target.invulnerableTime = 0; // clear invulnerability frames so the bite lands
        // Ten times the target's max health.
        boolean hit = target.hurt(source, target.getMaxHealth() * 10.0F);
        // On a kill, try to plunder a unique skill.
        if (hit && !target.isAlive()) {
            NightmarePredationHelper.tryUniquePlunderOnKill(instance, entity, target);
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        // The cooldown applies even when the hit did not land.
        instance.setCoolDown(c.eaterCooldown, AziDahakaSkill.MODE_INFINITE_EATER);
    }

    // --- Beast's Production ------------------------------------------------

    /**
     * Produces an Evil Dragon beast every interval while Beast's Production is held;
     * returns {@code false} to stop holding.
     */
    public static boolean beastHeld(AziDahakaSkill skill, ManasSkillInstance instance, LivingEntity entity,
                                    int heldTicks) {
        NightmareUltSkillConfig.AziDahaka c = cfg();
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        // One beast is born per interval, while material and energy last.
        if (heldTicks == 0 || heldTicks % Math.max(1, c.beastTicks) != 0) {
            return true;
        }
        if (liveCount(instance, entity, TAG_BEASTS) >= c.beastLimit) {
            message(entity, "trnightmare.skill.azi_dahaka.beast_limit");
            return false;
        }
        // The material needed scales with the user's max health. For example, 200 health at 0.05
        // per health needs ceil(10) = 10 items.
        int needed = (int) Math.ceil(entity.getMaxHealth() * c.beastMaterialPerHealth);
        SpatialStorageContainer horde = skill.getSpatialStorage(instance, level.registryAccess());
        // Material is checked before energy, so running short spends no energy.
        if (countBiological(horde) < needed) {
            message(entity, "trnightmare.skill.azi_dahaka.beast_needs_material");
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0, c.beastCost)) {
            return false;
        }
        EvilDragonBeastEntity beast = EvilDragonBeastEntity.produce(level, entity);
        if (beast == null) {
            return false;
        }
        // Material is taken only after produce returned a beast, so a failed spawn keeps the
        // stock. The container is saved afterwards so the reduced stacks persist.
        consumeBiological(horde, needed);
        skill.saveContainer(instance, entity, horde);
        remember(instance, TAG_BEASTS, beast);
        instance.addMasteryPoint(entity);
        return true;
    }

    private static int countBiological(SpatialStorageContainer horde) {
        int total = 0;
        for (int i = 0; i < horde.getContainerSize(); i++) {
            ItemStack stack = horde.getItem(i);
            if (stack.is(BIOLOGICAL)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static void consumeBiological(SpatialStorageContainer horde, int amount) {
        int left = amount;
        // Slots are drained from the lowest index up. If fewer items exist than asked, only what
        // is there is taken.
        for (int i = 0; i < horde.getContainerSize() && left > 0; i++) {
            ItemStack stack = horde.getItem(i);
            if (stack.is(BIOLOGICAL)) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }
    }
}
