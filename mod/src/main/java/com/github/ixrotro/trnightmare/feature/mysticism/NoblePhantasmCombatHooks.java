/*
 * Applies the combat effects of Noble Phantasm items on the server, through NeoForge damage,
 * death, heal and tick events plus tickPassives, which is not an event subscriber and has to be
 * driven from outside. tickPassives strips this class's transient attribute modifiers and then
 * reapplies those of whatever phantasms are active in either hand. A hit passes through onIncoming
 * for defensive phantasms, then onDamagePre scales it by the weapon that attackPhantasm resolves,
 * then onDamagePost adds after-hit effects. State that lives across events is kept in entity
 * persistent data under the TAG_ keys: Rho Aias layers and stored damage, the Gae Buidhe wound and
 * its owner, the Rule Breaker countdown and stored grail EP. A thread-local flag stops True
 * Nine-Lives from splitting its own extra hits.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.AxoHakiSkill;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Combat hooks for Noble Phantasms.
 * Passive blocks run from {@link #tickPassives}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NoblePhantasmCombatHooks {

    /**
     * Persistent-data keys. Rho Aias counts layers down from 7 and banks part of each absorbed hit
     * as retaliation damage. Rule Breaker holds a tick countdown, and grail EP is a float that
     * revival spends in blocks of 500.
     */
    public static final String TAG_RHO_LAYERS = "trnightmare_rho_aias_layers";
    public static final String TAG_RHO_STORED = "trnightmare_rho_aias_stored";
    public static final String TAG_GAE_BUIDHE = "trnightmare_gae_buidhe_wound";
    public static final String TAG_RULE_BREAKER = "trnightmare_rule_breaker_ticks";
    public static final String TAG_GRAIL_EP = "trnightmare_holy_grail_ep";

    /**
     * Fixed modifier IDs let addOrUpdateTransientModifier replace an earlier bonus instead of
     * stacking a new one. They also let clearTransientModifiers remove the bonuses by ID.
     */
    private static final ResourceLocation AVALON_LION_DODGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "avalon_lionheart_dodge");
    private static final ResourceLocation AVALON_COST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "avalon_magic_cost");
    private static final ResourceLocation EXCALIBUR_LION_DODGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "excalibur_lionheart_dodge");
    private static final ResourceLocation EXCALIBUR_LION_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "excalibur_lionheart_damage");
    private static final ResourceLocation LORD_CAMELOT_DEF =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lord_camelot_def");

    /**
     * Set only while splitNineLives deals its extra hits. Those hurt calls go back through
     * onDamagePre, and the flag keeps them from splitting again, which would otherwise recurse.
     * ThreadLocal keeps the flag separate for each thread.
     */
    private static final ThreadLocal<Boolean> NINE_LIVES_SPLITTING = ThreadLocal.withInitial(() -> false);

    private NoblePhantasmCombatHooks() {
    }

    /**
     * Server only. It clears first and then reapplies, so a phantasm that is no longer active in a
     * hand loses its attribute bonus on the next call.
     */
    public static void tickPassives(Player player) {
        if (player.level().isClientSide()) {
            return;
        }
        clearTransientModifiers(player);

        NoblePhantasmType main = NoblePhantasmHelper.activeType(player.getMainHandItem());
        NoblePhantasmType off = NoblePhantasmHelper.activeType(player.getOffhandItem());
        // When both hands give the same type, including both null, only one entry is iterated, so
        // a passive never runs twice in one call.
        for (NoblePhantasmType held : off == main ? new NoblePhantasmType[]{main} : new NoblePhantasmType[]{main, off}) {
            if (held == null) {
                continue;
            }
            switch (held) {
                case AVALON -> tickAvalon(player);
                case AVALON_LIONHEART -> tickAvalonLionheart(player);
                case EXCALIBUR_LIONHEART -> tickExcaliburLionheart(player);
                case JEWELLED_SWORD_ZELRETCH -> tickZelretch(player);
                case LORD_CAMELOT -> tickLordCamelot(player);
                case RHO_AIAS -> ensureRhoLayers(player);
                default -> {
                }
            }
        }
    }

    // ---------------------------------------------------------------- passive operator blocks

    private static void tickAvalon(Player player) {
        // Divine regen at amplifier 2 for 60 ticks, ambient with hidden particles. It is refreshed
        // on every call, so it lasts as long as Avalon stays active.
        player.addEffect(new MobEffectInstance(NightmareMobEffects.DIVINEREGEN, 60, 2, true, false, true));
        AttributeInstance mpCost = player.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (mpCost != null) {
            // ADD_MULTIPLIED_TOTAL with -0.75 scales the final value by 0.25. For example, a cost
            // multiplier of 1.0 becomes 0.25.
            mpCost.addOrUpdateTransientModifier(new AttributeModifier(
                    AVALON_COST, -0.75D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Strip all harmful effects.
        var harmful = player.getActiveEffects().stream()
                .filter(e -> e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .toList();
        for (MobEffectInstance inst : harmful) {
            player.removeEffect(inst.getEffect());
        }
    }

    private static void tickAvalonLionheart(Player player) {
        // Speed IV (amplifier 3) for 40 ticks. Like the other short effects here, it is refreshed
        // on each call.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 3, true, false, true));
        // Parry (22%) is handled in onIncoming by canceling the hit.
        AttributeInstance dodge = player.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge != null) {
            // Adds a flat 0.18 to the auto melee dodge chance. The modifier is removed again on
            // the next call if the phantasm is gone.
            dodge.addOrUpdateTransientModifier(new AttributeModifier(
                    AVALON_LION_DODGE, 0.18D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void tickExcaliburLionheart(Player player) {
        // nearbyLiving counts every other living entity within 12 blocks. nearbyEnemies counts
        // only those not allied to the player, so both counts include hostiles.
        int nearbyPeople = nearbyLiving(player, 12.0D);
        int nearbyEnemies = nearbyHostiles(player, 12.0D);

        // Integer division in steps. For example, 9 nearby gives speed amplifier 1+2=3 and
        // strength amplifier 1. The caps of 5 and 3 are reached at 16 and 15 entities.
        int speedAmp = Math.min(5, 1 + nearbyPeople / 4);
        int strengthAmp = Math.min(3, nearbyPeople / 5);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, speedAmp, true, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, strengthAmp, true, false, true));

        AttributeInstance dodge = player.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge != null) {
            // A base of 0.08 plus 0.01 per nearby entity, capped at 0.35 once 27 or more are
            // nearby. For example, 10 nearby gives 0.18.
            double bonus = Math.min(0.35D, 0.08D + nearbyPeople * 0.01D);
            dodge.addOrUpdateTransientModifier(new AttributeModifier(
                    EXCALIBUR_LION_DODGE, bonus, AttributeModifier.Operation.ADD_VALUE));
        }

        // Attack damage grows with the number of nearby hostiles.
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // 0.45 per hostile, capped at 8. For example, 10 hostiles give +4.5, and 18 or more
            // hit the cap (18 × 0.45 = 8.1).
            double bonus = Math.min(8.0D, nearbyEnemies * 0.45D);
            attack.addOrUpdateTransientModifier(new AttributeModifier(
                    EXCALIBUR_LION_DAMAGE, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void tickZelretch(Player player) {
        // Refills magicule to the MAX_MAGICULE attribute value on every call, so it never stays
        // drained while this is held.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double max = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        existence.setMagicule(max);
    }

    private static void tickLordCamelot(Player player) {
        // 0.5 armor per subordinate within 16 blocks, counted through OwnershipCompatHelper. For
        // example, 6 subordinates give +3 armor.
        int subs = countNearbySubordinates(player, 16.0D);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.addOrUpdateTransientModifier(new AttributeModifier(
                    LORD_CAMELOT_DEF, subs * 0.5D, AttributeModifier.Operation.ADD_VALUE));
        }
        AABB box = player.getBoundingBox().inflate(8.0D);
        for (LivingEntity ally : player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> isProtectedAlly(player, e))) {
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 1, true, false, true));
            ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 40, 0, true, false, true));
        }
    }

    /**
     * Removes all five IDs on every call, whatever is held. Each passive then re-adds only its own
     * modifier.
     */
    private static void clearTransientModifiers(LivingEntity entity) {
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge != null) {
            dodge.removeModifier(AVALON_LION_DODGE);
            dodge.removeModifier(EXCALIBUR_LION_DODGE);
        }
        AttributeInstance mpCost = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (mpCost != null) {
            mpCost.removeModifier(AVALON_COST);
        }
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.removeModifier(LORD_CAMELOT_DEF);
        }
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(EXCALIBUR_LION_DAMAGE);
        }
    }

    /**
     * Seeds 7 layers and an empty store only when the tag is absent. After that, absorbRhoAias
     * alone decrements and resets the layers.
     */
    private static void ensureRhoLayers(Player player) {
        if (!player.getPersistentData().contains(TAG_RHO_LAYERS)) {
            player.getPersistentData().putInt(TAG_RHO_LAYERS, 7);
            player.getPersistentData().putFloat(TAG_RHO_STORED, 0.0F);
        }
    }

    // ---------------------------------------------------------------- incoming damage (defense)

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Checks run in a fixed order: a Fragarach counter cancels first, then Rho Aias reduces or
        // cancels, then the Lionheart parry roll.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }

        // The counter only answers hits whose direct entity is a living entity, so projectile hits
        // never trigger it. A successful counter cancels the whole incoming hit.
        if (holds(victim, NoblePhantasmType.FRAGARACH) && isPhysicalMelee(event.getSource())) {
            if (tryFragarachCounter(victim, event)) {
                event.setCanceled(true);
                return;
            }
        }
        if (holds(victim, NoblePhantasmType.RHO_AIAS)) {
            // Each hit taken while holding Rho Aias uses up a layer, even a small one. When the
            // absorbed amount covers the whole hit, the event is canceled instead of set to zero.
            float blocked = absorbRhoAias(victim, event.getAmount());
            if (blocked >= event.getAmount()) {
                event.setCanceled(true);
                return;
            }
            event.setAmount(event.getAmount() - blocked);
        }
        // A 22% roll on each hit that gets this far. A parried hit may already have used up a Rho
        // Aias layer above.
        if (holds(victim, NoblePhantasmType.AVALON_LIONHEART) && victim.getRandom().nextFloat() < 0.22F) {
            event.setCanceled(true); // absolute parry
        }
    }

    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        // Only hits with a living causing entity are changed. Environmental damage passes through
        // unchanged.
        LivingEntity attacker = resolveAttacker(source);
        if (attacker == null) {
            return;
        }
        NoblePhantasmType weapon = attackPhantasm(attacker, source);
        if (weapon == null) {
            return;
        }
        float amount = event.getNewDamage();
        switch (weapon) {
            // 8% more per non-allied entity within 12 blocks of the attacker, which counts the
            // target if it is not allied. For example, 5 such entities give ×1.4.
            case EXCALIBUR_LIONHEART -> amount *= 1.0F + nearbyHostiles(attacker, 12.0D) * 0.08F;
            case BALMUNG -> {
                if (isDraconic(target)) {
                    amount *= 3.5F;
                }
            }
            case GAE_BOLG -> {
                // Clears the target's hit cooldown so the following hit is not absorbed by
                // invulnerability frames.
                target.invulnerableTime = 0;
                // Only the dodge bypass is set here. The zero barrier and resistance levels are
                // skipped inside elevateDamageSource.
                elevateDamageSource(source, true, 0.0F, 0.0F);
                amount *= 1.15F;
            }
            case GAE_DEARG -> {
                target.invulnerableTime = 0;
                elevateDamageSource(source, false, 10.0F, 10.0F);
                // Worked example: armor 20 and toughness 8 give 18 + 2.8 = 20.8 of bypass. A
                // 10-damage hit then becomes max(13.5, 30.8) = 30.8, so the additive path wins
                // against armored targets.
                float armorBypass = (float) (target.getArmorValue() * 0.9D
                        + target.getAttributeValue(Attributes.ARMOR_TOUGHNESS) * 0.35D);
                amount = Math.max(amount * 1.35F, amount + armorBypass);
                if (target.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
                    target.removeEffect(MobEffects.DAMAGE_RESISTANCE);
                }
            }
            case EXCALIBUR -> {
                if (isExcaliburTarget(target)) {
                    // Uses the tier multiplier: ×2 for undead, ×2.5 for majin, ×3 for a demon lord
                    // seed and ×3.5 for a true demon lord.
                    amount *= excaliburMultiplier(target);
                }
            }
            case GOD_FORCE -> {
                // AP is clamped at zero before the square root, which keeps negative values from
                // producing NaN. For example, an AP of 10,000 adds 100 × 0.08 = 8 damage.
                double ap = Math.max(0.0D, LegacySkillHelper.getAP(attacker, false));
                amount += (float) Math.sqrt(ap) * 0.08F;
            }
            case MURAMASA -> amount *= 1.1F;
            case TRUE_NINE_LIVES -> {
                // Only the outer hit splits. The triggering hit drops to 55%, and that reduced
                // amount is the base for the eight follow-up hits. For example, 20 damage becomes
                // an 11-damage hit plus up to eight hits of 7.15 to 9.35.
                if (!NINE_LIVES_SPLITTING.get()) {
                    amount *= 0.55F;
                    splitNineLives(attacker, target, source, amount);
                }
            }
            default -> {
            }
        }
        // Cases that change nothing write back the original amount.
        event.setNewDamage(amount);
    }

    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        // Hits that were reduced to zero or less get no on-hit effects.
        if (event.getEntity().level().isClientSide() || event.getNewDamage() <= 0.0F) {
            return;
        }
        LivingEntity target = event.getEntity();
        LivingEntity attacker = resolveAttacker(event.getSource());
        if (attacker == null) {
            return;
        }
        NoblePhantasmType weapon = attackPhantasm(attacker, event.getSource());
        if (weapon == null) {
            return;
        }
        switch (weapon) {
            // Wither II for 120 ticks, with visible particles.
            case GAE_BOLG -> target.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1, false, true, true));
            case MURAMASA -> applyMuramasaSever(target);
            case ANGRA_MAINYU, TAWRICH -> applyRandomCurse(target);
            // Records the attacker's UUID so that onHeal can later check whether this owner still
            // carries Gae Buidhe.
            case GAE_BUIDHE -> markGaeBuidheWound(target, attacker.getUUID());
            case RULE_BREAKER -> {
                // Starts a 160-tick countdown that the tick hooks consume. The field is also
                // applied at once so it covers this tick too.
                target.getPersistentData().putInt(TAG_RULE_BREAKER, 160);
                applyRuleBreakerField(target);
                severContracts(target);
            }
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------- death / grail / heal

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }
        clearGaeBuidheForOwner(dead.getUUID());
        // Checked before revival, because a Harpe kill prevents the Holy Grail revive further
        // down.
        boolean harpeExecution = isHarpeExecution(event.getSource());

        LivingEntity killer = resolveAttacker(event.getSource());
        if (killer != null) {
            NoblePhantasmType weapon = attackPhantasm(killer, event.getSource());
            // The killer is credited when the grail was the killing weapon or is in hand. A killer
            // near the body who also carries it gets the 10% nearby share as well.
            if (weapon == NoblePhantasmType.HOLY_GRAIL || heldPhantasm(killer) == NoblePhantasmType.HOLY_GRAIL) {
                absorbGrailEp(killer, dead);
            }
        }
        absorbGrailEpNearby(dead);

        // Only players can be revived. Canceling the death event keeps the player alive at the
        // health set by tryHolyGrailRevive.
        if (dead instanceof Player player && !harpeExecution && tryHolyGrailRevive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // While the wound's owner is alive and still carries Gae Buidhe, every heal is canceled.
        // Otherwise the wound tags are removed on the first heal attempt, and that heal goes
        // through.
        if (event.getEntity().getPersistentData().contains(TAG_GAE_BUIDHE)) {
            if (gaeBuidheActive(event.getEntity())) {
                event.setCanceled(true);
            } else {
                event.getEntity().getPersistentData().remove(TAG_GAE_BUIDHE);
                event.getEntity().getPersistentData().remove(TAG_GAE_BUIDHE_OWNER);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        // Advances this player's Rule Breaker countdown once per tick.
        tickRuleBreakerField(player);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }
        // Players are skipped so that only onPlayerTick counts down their field.
        if (living instanceof Player) {
            return; // handled in onPlayerTick
        }
        tickRuleBreakerField(living);
    }

    // ---------------------------------------------------------------- helpers: defense

    private static float absorbRhoAias(LivingEntity victim, float amount) {
        // With no layers, including a missing tag that reads as 0, nothing is absorbed.
        int layers = victim.getPersistentData().getInt(TAG_RHO_LAYERS);
        if (layers <= 0) {
            return 0.0F;
        }
        // The divisor doubles as the layers run down. At layers 7, 6 and 5 the whole hit is
        // absorbed; layer 4 takes 4/8, layer 3 takes 3/16, layer 2 takes 2/32 and layer 1 takes
        // 1/64.
        float perLayer = amount / (1 << Math.min(6, 7 - layers));
        float absorbed = Math.min(amount, perLayer * layers);
        victim.getPersistentData().putInt(TAG_RHO_LAYERS, layers - 1);
        // Banks 35% of what was absorbed. For example, three fully absorbed 10-damage hits bank
        // 10.5.
        float stored = victim.getPersistentData().getFloat(TAG_RHO_STORED) + absorbed * 0.35F;
        victim.getPersistentData().putFloat(TAG_RHO_STORED, stored);
        // After the last layer goes, the bank is released and the shield is reset to 7 layers with
        // an empty store, but only if something was banked.
        if (layers - 1 <= 0 && stored > 0.0F) {
            releaseRhoRetaliation(victim, stored);
            victim.getPersistentData().putFloat(TAG_RHO_STORED, 0.0F);
            victim.getPersistentData().putInt(TAG_RHO_LAYERS, 7);
        }
        return absorbed;
    }

    private static void releaseRhoRetaliation(LivingEntity victim, float stored) {
        AABB area = victim.getBoundingBox().inflate(6.0D);
        for (LivingEntity target : victim.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != victim && e.isAlive() && !e.isAlliedTo(victim)
                        && !SubordinateHelper.isSubordinate(victim, e))) {
            // Each non-allied, non-subordinate living entity within 6 blocks takes 25% of the bank
            // as indirect magic. For example, a bank of 20 deals 5 to each.
            target.hurt(victim.damageSources().indirectMagic(victim, victim), stored * 0.25F);
        }
    }

    private static boolean tryFragarachCounter(LivingEntity victim, LivingIncomingDamageEvent event) {
        // Self-inflicted hits and hits without a living cause give no counter, so onIncoming lets
        // them proceed.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return false;
        }
        Vec3 look = attacker.getLookAngle().normalize();
        // Takes a point 2.2 blocks back along the attacker's look vector. Because the vector
        // includes pitch, a steep look angle also shifts the height.
        Vec3 behind = attacker.position().subtract(look.scale(2.2D));
        victim.teleportTo(behind.x, behind.y, behind.z);
        victim.setYRot(attacker.getYRot());
        victim.setXRot(attacker.getXRot());
        victim.hurtMarked = true;
        if (victim instanceof ServerPlayer sp) {
            // A server player also gets a connection teleport so the client sees the new position
            // and rotation.
            sp.connection.teleport(behind.x, behind.y, behind.z, victim.getYRot(), victim.getXRot());
        }
        if (victim instanceof Player player) {
            // Players counter with their normal attack, while other entities use doHurtTarget.
            player.attack(attacker);
        } else {
            victim.doHurtTarget(attacker);
        }
        return true;
    }

    // ---------------------------------------------------------------- helpers: curses / severing

    @SuppressWarnings("unchecked")
    static void applyRandomCurse(LivingEntity target) {
        // Eight equally likely curses. The duration is 100 to 179 ticks and the amplifier is 0 or
        // 1.
        Holder<MobEffect>[] pool = new Holder[] {
                MobEffects.POISON, MobEffects.WITHER, MobEffects.WEAKNESS,
                MobEffects.MOVEMENT_SLOWDOWN, MobEffects.BLINDNESS, MobEffects.CONFUSION,
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                TensuraMobEffects.getReference(TensuraMobEffects.FEAR)
        };
        Holder<MobEffect> pick = pool[target.getRandom().nextInt(pool.length)];
        target.addEffect(new MobEffectInstance(pick, 100 + target.getRandom().nextInt(80),
                target.getRandom().nextInt(2), false, true, true));
    }

    private static void markGaeBuidheWound(LivingEntity target, UUID owner) {
        target.getPersistentData().putUUID(TAG_GAE_BUIDHE_OWNER, owner);
        target.getPersistentData().putBoolean(TAG_GAE_BUIDHE, true);
    }

    private static boolean gaeBuidheActive(LivingEntity target) {
        // Without an owner tag the wound is treated as inactive. Outside a ServerLevel it is
        // treated as active.
        if (!target.getPersistentData().contains(TAG_GAE_BUIDHE_OWNER)) {
            return false;
        }
        UUID ownerId = target.getPersistentData().getUUID(TAG_GAE_BUIDHE_OWNER);
        if (target.level() instanceof ServerLevel sl) {
            LivingEntity owner = OwnershipCompatHelper.resolveLiving(sl, ownerId);
            // The owner must resolve, be alive and carry Gae Buidhe in a hand or, for players,
            // anywhere in the inventory.
            return owner != null && owner.isAlive() && hasPhantasm(owner, NoblePhantasmType.GAE_BUIDHE);
        }
        return true;
    }

    private static void clearGaeBuidheForOwner(UUID ownerId) {
        // Wounds are cleared lazily in onHeal once the owner no longer carries Gae Buidhe.
    }

    /**
     * Read by markGaeBuidheWound, gaeBuidheActive and onHeal.
     */
    public static final String TAG_GAE_BUIDHE_OWNER = "trnightmare_gae_buidhe_owner";

    private static void severContracts(LivingEntity target) {
        SubordinateHelper.removeTarget(target);
        if (target instanceof Mob mob) {
            // Mobs also lose their current attack target.
            mob.setTarget(null);
        }
    }

    private static void applyMuramasaSever(LivingEntity target) {
        // Eight outcomes with equal odds, so each has a 1 in 8 chance. A roll of 7 falls to the
        // default and severs contracts.
        int roll = target.getRandom().nextInt(8);
        switch (roll) {
            case 0 -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3, false, true, true));
            case 1 -> target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
            case 2 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 80, 0, false, true, true));
            case 3 -> target.addEffect(new MobEffectInstance(NightmareMobEffects.SLOWHEAL, 120, 1, false, true, true));
            case 4 -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 2, false, true, true));
            case 5 -> {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                // Cuts current magicule by 15%, never below zero.
                existence.setMagicule(Math.max(0.0D, existence.getMagicule() * 0.85D));
            }
            case 6 -> target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 0, false, true, true));
            default -> severContracts(target);
        }
    }

    // ---------------------------------------------------------------- helpers: True Nine-Lives

    private static void splitNineLives(LivingEntity attacker, LivingEntity target, DamageSource source, float base) {
        if (!(attacker.level() instanceof ServerLevel)) {
            return;
        }
        // The flag is cleared in the finally block, so an exception from a nested hurt cannot
        // leave splitting disabled for this thread.
        NINE_LIVES_SPLITTING.set(true);
        try {
            // Up to eight extra hits, stopping once the target dies. The cooldown is reset before
            // each hit so it is not swallowed by the previous hit's invulnerability.
            for (int i = 0; i < 8; i++) {
                // Each split is 65% to 85% of the base. Each one also rolls separately for a 30%
                // chance of Slowness and a 20% chance of Wither.
                float split = base * (0.65F + attacker.getRandom().nextFloat() * 0.2F);
                target.invulnerableTime = 0;
                target.hurt(source, split);
                if (attacker.getRandom().nextFloat() < 0.3F) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, true, true));
                }
                if (attacker.getRandom().nextFloat() < 0.2F) {
                    target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, false, true, true));
                }
                if (!target.isAlive()) {
                    break;
                }
            }
        } finally {
            NINE_LIVES_SPLITTING.set(false);
        }
    }

    // ---------------------------------------------------------------- helpers: Holy Grail

    private static void absorbGrailEp(LivingEntity killer, LivingEntity dead) {
        // The killer banks 15% of the dead entity's max EP. For example, 2,000 EP adds 300.
        double ep = EnergyHelper.getMaxEP(dead);
        if (ep <= 0.0D) {
            return;
        }
        float stored = killer.getPersistentData().getFloat(TAG_GRAIL_EP);
        killer.getPersistentData().putFloat(TAG_GRAIL_EP, stored + (float) (ep * 0.15D));
    }

    private static void absorbGrailEpNearby(LivingEntity dead) {
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        double ep = EnergyHelper.getMaxEP(dead);
        if (ep <= 0.0D) {
            return;
        }
        // Every living player within 20 blocks who carries the grail banks 10% of the max EP. With
        // 2,000 EP that is 200 each.
        AABB box = dead.getBoundingBox().inflate(20.0D);
        for (Player player : level.getEntitiesOfClass(Player.class, box,
                p -> p.isAlive() && hasPhantasm(p, NoblePhantasmType.HOLY_GRAIL))) {
            float stored = player.getPersistentData().getFloat(TAG_GRAIL_EP);
            player.getPersistentData().putFloat(TAG_GRAIL_EP, stored + (float) (ep * 0.1D));
        }
    }

    public static boolean isHarpeExecution(DamageSource source) {
        // When the damage has no living cause, the projectile's living owner is used instead, so
        // Harpe projectiles still count as executions.
        LivingEntity attacker = resolveAttacker(source);
        if (attacker == null && source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity owner) {
            attacker = owner;
        }
        return attacker != null && attackPhantasm(attacker, source) == NoblePhantasmType.HARPE;
    }

    /** Spends 500 stored grail EP to bring the player back with partial health. */
    private static boolean tryHolyGrailRevive(Player player) {
        // Needs 500 banked. For example, 650 leaves 150 after reviving at 45% of max health with
        // Regeneration III and Resistance II for 200 ticks.
        float stored = player.getPersistentData().getFloat(TAG_GRAIL_EP);
        if (stored < 500.0F) {
            return false;
        }
        player.getPersistentData().putFloat(TAG_GRAIL_EP, stored - 500.0F);
        player.setHealth(player.getMaxHealth() * 0.45F);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 1, false, true, true));
        return true;
    }

    // ---------------------------------------------------------------- helpers: Rule Breaker field

    private static void tickRuleBreakerField(LivingEntity host) {
        // Decrements once per tick. When it reaches zero the tag is removed without a final
        // application, so a 160 start gives 159 applications.
        int left = host.getPersistentData().getInt(TAG_RULE_BREAKER);
        if (left <= 0) {
            return;
        }
        left--;
        if (left <= 0) {
            host.getPersistentData().remove(TAG_RULE_BREAKER);
            return;
        }
        host.getPersistentData().putInt(TAG_RULE_BREAKER, left);
        applyRuleBreakerField(host);
    }

    private static void applyRuleBreakerField(LivingEntity host) {
        // The host gets both anti-magic and anti-skill, while entities within 3 blocks get only
        // anti-magic. Both last 40 ticks, so they fade out shortly after the countdown ends.
        host.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), 40, 0, false, true, true));
        host.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 40, 0, false, true, true));
        AABB area = host.getBoundingBox().inflate(3.0D);
        for (LivingEntity nearby : host.level().getEntitiesOfClass(LivingEntity.class, area, e -> e != host && e.isAlive())) {
            nearby.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), 40, 0, false, true, true));
        }
    }

    // ---------------------------------------------------------------- helpers: target identification

    private static boolean isPhysicalMelee(DamageSource source) {
        return source.getDirectEntity() instanceof LivingEntity
                && !(source.getDirectEntity() instanceof Projectile);
    }

    private static boolean isDraconic(LivingEntity entity) {
        String id = entityTypePath(entity);
        // An entity counts as draconic by the dragon-line check, or by "dragon" in its registry id
        // or its description id.
        return AxoHakiSkill.isDragonLine(entity) || id.contains("dragon") || entity.getType().getDescriptionId().toLowerCase(Locale.ROOT).contains("dragon");
    }

    private static boolean isExcaliburTarget(LivingEntity entity) {
        return excaliburTargetTier(entity) > 0;
    }

    private static float excaliburMultiplier(LivingEntity entity) {
        // Tier 0 maps to 1.0, although onDamagePre only applies the multiplier when the tier is
        // above 0.
        return switch (excaliburTargetTier(entity)) {
            case 1 -> 2.0F;
            case 2 -> 2.5F;
            case 3 -> 3.0F;
            case 4 -> 3.5F;
            default -> 1.0F;
        };
    }

    private static int nearbyHostiles(LivingEntity center, double range) {
        AABB box = center.getBoundingBox().inflate(range);
        // Counts every other living entity that is not allied, including passive creatures, and
        // not just hostile mobs.
        return center.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != center && !e.isAlliedTo(center) && e.isAlive()).size();
    }

    private static int nearbyLiving(LivingEntity center, double range) {
        AABB box = center.getBoundingBox().inflate(range);
        return center.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != center && e.isAlive()).size();
    }

    private static int countNearbySubordinates(Player player, double range) {
        AABB box = player.getBoundingBox().inflate(range);
        int count = 0;
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive())) {
            // Entities are counted only when OwnershipCompatHelper says they are the player's
            // subordinates.
            if (OwnershipCompatHelper.isSubordinate(player, entity)) {
                count++;
            }
        }
        return count;
    }

    static boolean isProtectedAlly(Player player, LivingEntity other) {
        // Accepts either the ownership link or Tensura's ally check.
        return other != player && other.isAlive()
                && (OwnershipCompatHelper.isSubordinate(player, other)
                || SubordinateHelper.isAlly(player, other));
    }

    private static boolean isDemonLordSeedTarget(LivingEntity entity) {
        return entity instanceof Player player && TensuraPlayerCapability.isDemonLordSeed(player)
                || entityTypePath(entity).contains("demon_lord_seed")
                || entityTypePath(entity).contains("tdl_seed");
    }

    private static boolean isTrueDemonLordTarget(LivingEntity entity) {
        // Because && binds tighter than ||, the "tdl" match is skipped only when the id also
        // contains "tdl_seed". The player and "true_demon_lord" checks are not affected.
        return entity instanceof Player player && TensuraPlayerCapability.isTrueDemonLord(player)
                || entityTypePath(entity).contains("true_demon_lord")
                || entityTypePath(entity).contains("tdl")
                && !entityTypePath(entity).contains("tdl_seed");
    }

    private static boolean isMajinTarget(LivingEntity entity) {
        return TensuraEPCapability.isMajin(entity) || entityTypePath(entity).contains("majin");
    }

    /**
     * Checked from the highest tier down, so an entity matching several rules gets the strongest
     * multiplier. Seed ids fail the tier-4 rule and land in tier 3.
     */
    private static int excaliburTargetTier(LivingEntity entity) {
        if (isTrueDemonLordTarget(entity)) {
            return 4;
        }
        if (isDemonLordSeedTarget(entity)) {
            return 3;
        }
        if (isMajinTarget(entity)) {
            return 2;
        }
        if (entity.getType().is(EntityTypeTags.UNDEAD)) {
            return 1;
        }
        return 0;
    }

    private static String entityTypePath(LivingEntity entity) {
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return typeId != null ? typeId.toString().toLowerCase(Locale.ROOT) : "";
    }

    // ---------------------------------------------------------------- helpers: damage elevation

    private static void elevateDamageSource(DamageSource source, boolean dodgeBypass, float barrierBypass, float resistanceBypass) {
        // Only Tensura damage sources are changed. Levels are raised with max and never lowered
        // below what the source already had.
        if (!(source instanceof TensuraDamageSource tensura)) {
            return;
        }
        if (dodgeBypass) {
            tensura.tensura$setDodgeBypass();
        }
        if (barrierBypass > 0.0F) {
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), barrierBypass));
        }
        if (resistanceBypass > 0.0F) {
            tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(), resistanceBypass));
        }
    }

    // ---------------------------------------------------------------- helpers: casters

    @Nullable
    static LivingEntity resolveAttacker(DamageSource source) {
        // Uses the causing entity, so an arrow hit resolves to its shooter when the shooter is
        // living.
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    @Nullable
    static NoblePhantasmType attackPhantasm(LivingEntity attacker, DamageSource source) {
        // The held phantasm wins only for direct hits by the attacker. Otherwise the lookups go in
        // order: the Gilgamesh projectile source stack, the arrow's pickup stack, the projectile
        // owner's held phantasm, and finally the attacker's own held phantasm.
        NoblePhantasmType hand = heldPhantasm(attacker);
        if (hand != null && source.getDirectEntity() == attacker) {
            return hand;
        }
        ItemStack sourceStack = GilgameshGenesisWeaponHelper.resolveProjectileSourceStack(source.getDirectEntity());
        NoblePhantasmType fromSourceStack = NoblePhantasmHelper.activeType(sourceStack);
        if (fromSourceStack != null) {
            return fromSourceStack;
        }
        if (source.getDirectEntity() instanceof AbstractArrow arrow) {
            ItemStack stack = arrow.getPickupItemStackOrigin();
            NoblePhantasmType type = NoblePhantasmHelper.activeType(stack);
            if (type != null) {
                return type;
            }
        }
        if (source.getDirectEntity() instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return heldPhantasm(owner);
        }
        return hand;
    }

    @Nullable
    static NoblePhantasmType heldPhantasm(LivingEntity entity) {
        // The main hand takes priority, and the off hand is checked only when the main hand has no
        // active phantasm.
        NoblePhantasmType main = NoblePhantasmHelper.activeType(entity.getMainHandItem());
        if (main != null) {
            return main;
        }
        return NoblePhantasmHelper.activeType(entity.getOffhandItem());
    }

    static boolean holds(LivingEntity entity, NoblePhantasmType type) {
        // Unlike heldPhantasm, this matches the off hand even when the main hand holds a different
        // phantasm.
        return NoblePhantasmHelper.activeType(entity.getMainHandItem()) == type
                || NoblePhantasmHelper.activeType(entity.getOffhandItem()) == type;
    }

    /** Matches held items and, for players, anything in the inventory. */
    static boolean hasPhantasm(LivingEntity entity, NoblePhantasmType type) {
        // Uses typeOf, not the activeType that holds relies on, and for players it also searches
        // the inventory.
        return type == NoblePhantasmHelper.typeOf(entity.getMainHandItem())
                || type == NoblePhantasmHelper.typeOf(entity.getOffhandItem())
                || phantasmInInventory(entity, type);
    }

    private static boolean phantasmInInventory(LivingEntity entity, NoblePhantasmType type) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        // Scans every container slot in order and stops at the first match.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (type == NoblePhantasmHelper.typeOf(player.getInventory().getItem(i))) {
                return true;
            }
        }
        return false;
    }
}
