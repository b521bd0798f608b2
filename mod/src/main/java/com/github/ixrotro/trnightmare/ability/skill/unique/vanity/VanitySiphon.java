/*
 * Handles what happens after a Vanity spell damages something, with onHit as the only entry and
 * handles as its gate. A living target loses magicules, capped per hit, and then gets at most one
 * steal roll per cooldown window; the time of the last roll is kept in the target's persistent
 * data. A dead target instead loses every skill that passes the eligibility check, may lose one
 * unique skill under Vainglory, and yields a share of its EP once per entity type. That once-only
 * record lives in the Vanity instance's own data. Every skill transfer goes through plunder, so
 * the plunder event can cancel it or swap the skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Drains magicules from targets struck by a Vanity spell and may steal a skill; kills devour skills and EP.
public final class VanitySiphon {

    /**
     * Key under the VanityData root for the compound of entity-type ids whose EP has already been
     * taken.
     */
    private static final String PREDATION = "predation";
    /**
     * Older compound key on the instance tag; it is read so earlier records still block a repeat,
     * but nothing here writes to it.
     */
    private static final String LEGACY_PREDATION = "predationList";
    /**
     * Persistent-data key on the target that holds the game time of its last steal roll.
     */
    private static final String STEAL_AT = "trnVanitySiphonAt";

    private VanitySiphon() {
    }

    /**
     * True only when the spell comes from an instance whose skill is an AbstractVanitySkill. onHit
     * reads ctx.instance without its own null check, so it relies on this gate being true.
     */
    public static boolean handles(SpellContext ctx) {
        return ctx.instance != null && ctx.instance.getSkill() instanceof AbstractVanitySkill;
    }

    public static void onHit(SpellContext ctx, LivingEntity target, float amount) {
        // Self-hits are excluded twice, once against the resolved wielder and once against the raw
        // caster, since the two may be different entities.
        LivingEntity owner = VanityLuzbel.wielder(ctx.caster);
        if (amount <= 0.0F || target == owner || target == ctx.caster || ctx.friendly(target)) {
            return;
        }
        if (!(ctx.instance.getSkill() instanceof AbstractVanitySkill skill)) {
            return;
        }
        boolean vainglory = skill.vainglory();
        VanityConfig.SiphonSettings cfg = VanityConfig.get().siphon;

        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            // The drain scales with damage but is capped per hit; for example, 10 damage at 2.0
            // per damage with a cap of 15 gives min(15, 20) = 15.
            double drain = Math.min(cfg.maxDrainPerHit,
                    amount * (vainglory ? cfg.drainPerDamageVainglory : cfg.drainPerDamage));
            if (drain > 0.0) {
                EnergyHelper.drainEnergy(target, owner, drain, false,
                        EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
            }
        }
        // Only a target that survived the hit reaches the steal branch, and it returns early, so a
        // living target is never devoured.
        if (target.isAlive()) {
            CompoundTag data = target.getPersistentData();
            long now = target.level().getGameTime();
            if (data.contains(STEAL_AT)
                    && now - data.getLong(STEAL_AT) < Math.max(0, cfg.stealCooldownTicks)) {
                return;
            }
            // The stamp is written before the roll, so a failed roll also starts the cooldown.
            data.putLong(STEAL_AT, now);
            if (target.getRandom().nextDouble() < (vainglory ? cfg.stealChanceVainglory : cfg.stealChance)) {
                stealOne(ctx.instance, target, owner);
            }
            return;
        }
        // magicCopyChance is passed on as the chance that canDevour uses for magic, while the
        // living-target steal passes 0.
        devourAll(ctx.instance, target, owner, (float) cfg.magicCopyChance);
        if (vainglory && target.getRandom().nextDouble() < cfg.vaingloryUniqueChance) {
            devourUnique(ctx.instance, target, owner);
        }
        // This runs last, after skill devouring, and takes the Vainglory share when the skill is
        // Vainglory.
        devourEp(ctx.instance, target, owner, vainglory ? cfg.epStealVainglory : cfg.epSteal);
    }

    /**
     * Builds the candidate list. It is empty for targets tagged NO_SKILL_PLUNDER, and it leaves
     * out Vanity skills and anything the owner already has. The rest is filtered by canDevour
     * using the given chance and the game's Rimuru-mode rule.
     */
    private static List<ManasSkillInstance> eligible(ManasSkillInstance vanity, LivingEntity target,
                                                     LivingEntity owner, float magicChance) {
        List<ManasSkillInstance> out = new ArrayList<>();
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return out;
        }
        boolean rimuru = target.level().getGameRules()
                .getBoolean(TensuraGameRules.RIMURU_MODE);
        for (ManasSkillInstance candidate : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (candidate.getSkill() instanceof AbstractVanitySkill
                    || NightmarePredationHelper.ownerHasSkill(owner, candidate.getSkill())) {
                continue;
            }
            if (NightmarePredationHelper.canDevour(candidate, vanity.getSkill(), magicChance,
                    target.getRandom(), rimuru)) {
                out.add(candidate);
            }
        }
        return out;
    }

    /**
     * Returns true only if the plunder event does not cancel and the owner actually learns the
     * skill. The event may replace the skill through the Changeable, so every later step uses
     * changeable.get() rather than the argument. The learned skill is given the Vanity instance's
     * remove time.
     */
    private static boolean plunder(ManasSkillInstance vanity, LivingEntity target, LivingEntity owner,
                                   ManasSkill skill) {
        Changeable<ManasSkill> changeable = Changeable.of(skill);
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker()
                .plunder(target, owner, false, changeable).isFalse()) {
            return false;
        }
        if (!SkillHelper.learnSkill(owner, changeable.get(), vanity.getRemoveTime())) {
            return false;
        }
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.PLAYER_LEVELUP, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        if (owner instanceof Player player) {
            // Falls back to the registry name when the skill has no display name, so the
            // action-bar message always has text.
            Component name = changeable.get().getName() != null
                    ? changeable.get().getName()
                    : Component.literal(String.valueOf(changeable.get().getRegistryName()));
            player.displayClientMessage(Component.translatable(
                    "trnightmare.vanity.siphon.stolen", name).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        return true;
    }

    /**
     * Draws candidates at random without replacement until one plunder succeeds. At most one skill
     * is taken, and none if every attempt fails.
     */
    private static void stealOne(ManasSkillInstance vanity, LivingEntity target, LivingEntity owner) {
        List<ManasSkillInstance> pool = eligible(vanity, target, owner, 0.0F);
        while (!pool.isEmpty()) {
            ManasSkillInstance pick = pool.remove(target.getRandom().nextInt(pool.size()));
            if (plunder(vanity, target, owner, pick.getSkill())) {
                return;
            }
        }
    }

    /**
     * Tries every eligible skill in turn; a failed plunder is ignored and the loop goes on.
     */
    private static void devourAll(ManasSkillInstance vanity, LivingEntity target, LivingEntity owner,
                                  float magicChance) {
        for (ManasSkillInstance candidate : eligible(vanity, target, owner, magicChance)) {
            plunder(vanity, target, owner, candidate.getSkill());
        }
    }

    /**
     * Builds its own pool instead of using eligible. It skips temporary skills, skills with
     * negative mastery, skills that are not unique, skills tagged NO_PLUNDERING, Vanity skills and
     * skills the owner already has. Then it steals at most one, the same way stealOne does.
     */
    private static void devourUnique(ManasSkillInstance vanity, LivingEntity target, LivingEntity owner) {
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return;
        }
        List<ManasSkillInstance> pool = new ArrayList<>();
        for (ManasSkillInstance candidate : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (candidate.isTemporarySkill() || candidate.getMastery() < 0.0) {
                continue;
            }
            if (!candidate.is(TensuraSkillTags.UNIQUE_SKILLS) || candidate.is(TensuraSkillTags.NO_PLUNDERING)) {
                continue;
            }
            if (candidate.getSkill() instanceof AbstractVanitySkill) {
                continue;
            }
            if (NightmarePredationHelper.ownerHasSkill(owner, candidate.getSkill())) {
                continue;
            }
            pool.add(candidate);
        }
        while (!pool.isEmpty()) {
            ManasSkillInstance pick = pool.remove(target.getRandom().nextInt(pool.size()));
            if (plunder(vanity, target, owner, pick.getSkill())) {
                return;
            }
        }
    }

    private static void devourEp(ManasSkillInstance vanity, LivingEntity target, LivingEntity owner,
                                 double share) {
        // A zero or negative share, a target tagged NO_EP_PLUNDER or a temporary Vanity instance
        // gets nothing and leaves no record.
        if (share <= 0.0 || target.getType().is(TensuraEntityTags.NO_EP_PLUNDER) || vanity.isTemporarySkill()) {
            return;
        }
        String targetId = EntityType.getKey(target.getType()).toString();
        CompoundTag legacy = vanity.getOrCreateTag().getCompound(LEGACY_PREDATION);
        VanityData data = VanityData.of(vanity);
        CompoundTag eaten = data.root().getCompound(PREDATION);
        // Each entity type pays EP only once per Vanity instance; the record is keyed by the type
        // id, not by the individual entity.
        if (eaten.contains(targetId) || legacy.contains(targetId)) {
            return;
        }
        // The type is marked and synced before the game-rule check. A player kill while EP
        // stealing is disabled therefore still uses up the player type.
        eaten.putBoolean(targetId, true);
        data.root().put(PREDATION, eaten);
        VanityHelper.sync(vanity, owner);

        if (!TensuraGameRules.canEpSteal(owner.level()) && target instanceof Player) {
            return;
        }
        // The cap divides by share, so the owner's gain of ep * share never exceeds
        // maximumEPSteal. Example: share 0.5 and a maximum of 1000 cap ep at 2000, and the owner
        // gains 1000.
        double ep = Math.min(EnergyHelper.getEPGain(target, owner),
                EnergyHelper.CONFIG.maximumEPSteal / share);
        // The target loses half of ep from its max EP, while the owner gains ep * share. The gain
        // and the drop-skip flag apply only if the drain reports success.
        if (EnergyHelper.drainEnergy(target, owner, ep / 2.0, false,
                EnergyHelper.DrainType.MAX_EP, EnergyHelper.GainType.NONE)) {
            EnergyHelper.gainMagicule(owner, ep * share, EnergyHelper.GainType.MAX);
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            existence.setSkippingEPDrop(true);
            existence.markDirty();
        }
    }
}
