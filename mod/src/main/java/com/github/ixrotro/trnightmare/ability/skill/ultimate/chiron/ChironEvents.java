package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import com.github.ixrotro.trnightmare.ability.magic.ark.ArkHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.ChironFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Damage handling is split across three LivingIncomingDamageEvent handlers ordered by priority. At
 * HIGHEST, guarded or passive hits are dropped. At NORMAL, provocation is recorded and ability
 * damage is scaled. At LOW, the melee riders are applied.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ChironEvents {

    /** Mob persistent-data map — holder UUID → game time the mob was last hurt by that holder. */
    private static final String TAG_PROVOKED = "trnightmare_chiron_provoked";

    private ChironEvents() {
    }

    /** Should this mob leave a holder of the skill alone this hit/tick?
     *  Only majin mobs clearly weaker than the holder stay passive, and only
     *  while the holder has not recently provoked them and their owner (if any)
     *  is not fighting the holder. */
    private static boolean passive(Mob mob, LivingEntity holder) {
        if (ChironCore.held(holder) == null) return false;
        if (!ArkHelper.isMajin(mob)) return false;
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        // strong enough relative to the holder → no presence effect
        if (EnergyHelper.getMaxEP(mob) >= EnergyHelper.getMaxEP(holder) * c.presenceEpShare) return false;
        // recently hurt by this holder → free to fight back
        if (provoked(mob, holder, c.presenceProvokedSeconds)) return false;
        // a subordinate whose owner is fighting the holder stays hostile
        LivingEntity directOwner = SubordinateHelper.getSubordinateOwner(mob);
        // An unowned mob stays passive. An owned one turns hostile if its owner last hit the
        // holder or was last hit by the holder.
        return directOwner == null
                || (directOwner.getLastHurtMob() != holder
                && directOwner.getLastHurtByMob() != holder);
    }

    /** Whether the holder hurt this mob within the provocation window. */
    private static boolean provoked(Mob mob, LivingEntity holder,
                                    long seconds) {
        // A missing map reads as an empty compound, so a mob the holder never hurt counts as not
        // provoked.
        CompoundTag p = mob.getPersistentData().getCompound(TAG_PROVOKED);
        String key = holder.getStringUUID();
        if (!p.contains(key)) return false;
        long ago = mob.level().getGameTime() - p.getLong(key);
        // The window is seconds × 20 ticks. With 10 s, a hit at tick 1000 keeps the mob provoked
        // through tick 1199. A stored time later than now counts as not provoked.
        return ago >= 0 && ago < seconds * 20L;
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.level().isClientSide()) return;
        // Only player targets can be ignored, so a non-player holder is still targeted normally.
        if (event.getNewAboutToBeSetTarget() instanceof Player holder
                && passive(mob, holder)) {
            event.setCanceled(true);
        }
    }

    /**
     * This runs first. A hit cancelled here is not delivered to the NORMAL and LOW handlers below,
     * so it records no provocation and gets no multipliers, poison or scorch.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        // a guarded target takes no damage unless the source bypasses invulnerability
        if (ChironArts.guarded(target)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            return;
        }

        // a passive mob's direct attack on the holder is dropped and its target cleared
        Entity direct = event.getSource().getDirectEntity();
        // Only the direct entity is checked, so a projectile shot by a passive mob is not dropped
        // here.
        if (direct instanceof Mob mob && target instanceof Player holder
                && passive(mob, holder)) {
            event.setCanceled(true);
            mob.setTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource ds = event.getSource();
        if (target.level().isClientSide()) return;
        // The causing entity is used, so indirect hits by a holder also provoke and are scaled.
        // Self-damage is ignored.
        if (!(ds.getEntity() instanceof LivingEntity proxy) || proxy == target) return;
        ManasSkillInstance inst = ChironCore.held(proxy);
        if (inst == null) return;

        // remember that this holder provoked the mob
        if (target instanceof Mob mob) {
            // The compound is written back explicitly, because a missing entry is read as a fresh
            // tag that is not yet stored on the mob.
            CompoundTag p = mob.getPersistentData().getCompound(TAG_PROVOKED);
            p.putLong(proxy.getStringUUID(), target.level().getGameTime());
            mob.getPersistentData().put(TAG_PROVOKED, p);
        }

        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        boolean visage = ChironCore.visage(proxy);

        // battlewill / magic multipliers, read from the ability behind the damage
        if (ds instanceof TensuraDamageSource tds && tds.tensura$getAbilityInstance() != null) {
            ManasSkill ability = tds.tensura$getAbilityInstance().getSkill();
            if (ability instanceof Battlewill) {
                float m = ChironCore.raging(proxy) ? c.rageBattlewillMultiplier : 1.0F;
                if (visage) m *= c.visageBattlewillMultiplier;
                event.setAmount(event.getAmount() * m);
            } else if (ability instanceof Magic && ChironCore.raging(proxy)) {
                event.setAmount(event.getAmount() * c.rageMagicMultiplier);
            }
        }
    }

    /** Physical hits by a holder: in the Visage they poison the target, and
     *  while flaming they scorch it. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMelee(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource ds = event.getSource();
        if (target.level().isClientSide()) return;
        if (ChironCore.striking()) return;
        // the direct and the causing entity must both be the holder
        if (!(ds.getDirectEntity() instanceof LivingEntity proxy)
                || proxy == target || ds.getEntity() != proxy
                || !TensuraDamageHelper.isPhysicalAttack(ds)) return;
        ManasSkillInstance inst = ChironCore.held(proxy);
        if (inst == null) return;
        if (ChironCore.visage(proxy) && target.level() instanceof ServerLevel sl) {
            NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
            // tailPoisonLevel is 1-based. Level 3 becomes amplifier 2, and a level of 0 or below
            // is clamped to amplifier 0. Duration is in ticks.
            ChironArts.poison(proxy, target,
                    Math.max(0, c.tailPoisonLevel - 1), c.tailPoisonSeconds * 20);
            ChironFxPacket.send(sl, proxy.getId(),
                    12, 10,
                    target.getBoundingBox().getCenter(), proxy.position(),
                    proxy.getBbHeight(), 1.0f);
        }
        // Scorch does not depend on the Visage, only on flaming.
        if (ChironArts.flaming(inst, proxy)) {
            ChironArts.scorch(inst, proxy, target);
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity living = event.getEntity();
        if (living.level().isClientSide()) return;
        if (!living.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION))) return;
        MobEffectInstance venom = living.getEffect(NightmareMobEffects.SERPENT_VENOM);
        if (venom == null || venom.getAmplifier() <= 0) return;
        // regenerating under strong serpent venom drains extra magicule from non-creative players
        if (living instanceof Player p && !p.getAbilities().instabuild) {
            NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
            // Worked example: healing 10 with cost 5 per health and multiplier 3 drains 10 × 5 × 2
            // = 100 extra. A multiplier of 1 or below drains nothing.
            double extra = event.getAmount() * c.resentmentCostPerHealth
                    * (c.serpentRegenCostMultiplier - 1.0);
            if (extra > 0) {
                IExistence ex = TensuraStorages.getExistenceFrom(living);
                // Magicule is floored at 0 rather than going negative.
                ex.setMagicule(Math.max(0, ex.getMagicule() - extra));
                ex.markDirty();
            }
        }
    }

    /** Fall damage is cancelled while a soft landing applies. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (ChironArts.softLanding(event.getEntity())) event.setCanceled(true);
    }

    /** Death cleanup: drops per-entity state, counts kills for progress and
     *  removes the entity from herd rosters. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        // Per-entity state is dropped for every dying entity, players included.
        ChironArts.forget(target.getUUID());

        // only kills of unowned non-player entities by a player count
        if (event.getSource().getEntity() instanceof ServerPlayer judge
                && judge != target && !(target instanceof Player)
                && SubordinateHelper.getSubordinateOwnerUUID(target) == null) {
            // Ids are compared as full namespace:path strings against the config lists.
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())
                    .toString();
            NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
            count(judge, id, c.orcIds, "trnightmare_chiron_orc_kills");
            count(judge, id, c.direwolfIds, "trnightmare_chiron_direwolf_kills");
            count(judge, id, c.dragonIds, "trnightmare_chiron_dragon_kills");
            count(judge, id, c.lizardmanIds, "trnightmare_chiron_lizardman_kills");
        }

        ChironHerd.fallen(target);
    }

    /**
     * Each list is checked on its own, so an id listed in several lists advances each counter by
     * 1.
     */
    private static void count(ServerPlayer judge, String id,
                              List<String> ids, String key) {
        if (ids.contains(id)) LevelFiveProgress.add(judge, key, 1);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-entity state is also dropped when a player leaves, so it does not carry over to the
        // next login.
        ChironArts.forget(event.getEntity().getUUID());
    }
}
