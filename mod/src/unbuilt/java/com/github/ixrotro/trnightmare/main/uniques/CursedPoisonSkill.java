/*
 * Defines a unique skill that, for the races listed in canBeToggled, boosts poison damage, poisons
 * and drains targets on physical hits, and offers three pressed modes: a poison blade projectile,
 * a venom bite and a damage-redirecting link. While the skill is toggled, onDamageEntity
 * multiplies outgoing poison damage, and while it is in a slot, onTouchEntity runs on each
 * qualifying physical hit. onPressed first checks magicule, then dispatches on the mode cycled by
 * nextMode. Mode 3 writes into the static twistedLinks map, which onBeingDamaged reads to pass the
 * holder's incoming damage to the linked target, and onToggleOff removes a player's entry.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.entity.magic.projectile.PoisonCutterProjectile;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.notbonni.btrultima.registry.main.TRUltimaRaces;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.IForgeRegistry;

public class CursedPoisonSkill extends Skill {
    /**
     * Shared by every instance of this skill and every user, the map goes from the UUID of the
     * entity that cast mode 3 to its current link, so each user holds at most one link and a new
     * cast replaces the old one. Entries are removed on toggle-off, when found expired in
     * onBeingDamaged, or when swept before a new link is stored.
     */
    private static final Map<UUID, TwistedLink> twistedLinks = new HashMap<>();
    public CursedPoisonSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/cursed_poison.png");
    }

    public double learningCost() {
        return 1000.0;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 1.0E9;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        Race playerRace = TensuraPlayerCapability.getRace(living);
            // Toggling is allowed only when the race is one of the nine races listed here, each
            // fetched from the race registry on every call; a null race or any other race yields
            // false.
            if (playerRace != null && (
                    playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.LESSER_DAEMON.getId())) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.GREATER_DAEMON.getId())) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.ARCH_DAEMON.getId())) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.DAEMON_LORD.getId())) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.DEVIL_LORD.getId())) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TRUltimaRaces.ARSGOETIA)) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TRUltimaRaces.DEADLYSINS)) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TRUltimaRaces.OVERLORD)) ||
                            playerRace.equals(((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.ROYAL_DEMON))
            )) {
       return true;}
        return false;
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Ending the toggle drops the player's twisted link so their damage is no longer
        // redirected; links made by non-player entities are left in the map.
        if (entity instanceof Player player) {twistedLinks.remove(player.m_20148_());}
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        // Cycles through 1 to 3 with wrap-around: forward from 3 gives 1, reverse from 1 gives 3,
        // and otherwise it steps by one, e.g. forward from 2 gives 3.
        return reverse ? (mode == 1 ? 3 : mode - 1) : (mode == 3 ? 1 : mode + 1);
    }

    public int modes() {
        return 3;
    }

    @Override
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.mode.cursed_poison.blade");
                break;
            case 2:
                component = Component.m_237115_("trnightmare.skill.mode.cursed_poison.bite");
                break;
            case 3:
                component = Component.m_237115_("trnightmare.skill.mode.cursed_poison.link");
                break;
            default:
                // Any mode outside 1 to 3 gets an empty name.
                component = Component.m_237119_();
                break;
        }
        return component;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The base magicule check for the instance gates every mode; venombite then charges its
        // own, separate cost.
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            switch (instance.getMode()) {
                case 1:
                   blade(instance, entity, level);
                    break;
                case 2:
                    venombite(instance, entity);
                    break;
                case 3:
                    twistedLinks(instance, entity);
                    break;
            }
        }
    }
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        // Only for players with the skill toggled, and only for damage the helper classifies as
        // poison, the amount is scaled by 4, or by 6 once mastered, so a 5-point poison hit
        // becomes 20 or 30.
        if (living instanceof Player && instance.isToggled() && DamageSourceHelper.isPoison(e.getSource())) {
            float multiplier = instance.isMastered(living) ? 6.0F : 4.0F;
            e.setAmount(e.getAmount() * multiplier);
        }
    }
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        // Runs only when the skill is in a slot and the hit is a physical attack whose m_7640_
        // entity is the attacker itself.
        if (this.isInSlot(attacker) && e.getSource().m_7640_() == attacker &&
                DamageSourceHelper.isPhysicalAttack(e.getSource())) {
            Level level = attacker.f_19853_;
            LivingEntity target = e.getEntity();
            if (target == null) {
                return;
            }
            // Returns before any effect when the level's f_46443_ flag is set.
            if (level.f_46443_) {
                return;
            } 
        // Resistances are switched off before the magicule check, so the target loses them even
        // when the attacker cannot pay for the drain below.
        toggleSpecificResistances(target);
        double magiculeCost = instance.isMastered(attacker) ? 400.0: 200.0;
        if (SkillHelper.outOfMagicule(attacker, magiculeCost)) {
            return;
        }
        // Damage scales with cost: 200 gives 1.0 and the mastered 400 gives 2.0.
        float damage = (float)(magiculeCost / 200.0);
        // The skill-tagged source carries zero extra cost, so the magicule spent above is the only
        // charge for this hit.
        DamageSource source = DamageSourceHelper.addSkillAndCost(DamageSource.m_19370_(attacker), 0.0,  instance);
        float preHP = target.m_21223_();
        boolean didHurt = target.m_6469_(source, damage);
        if (didHurt) {
            // Healing uses the health the target actually lost, not the requested damage: if it
            // dropped from 10.0 to 8.0, the attacker regains 0.5, never beyond the cap from
            // m_21233_.
            float actualDamage = preHP - target.m_21223_();
            float healing = actualDamage * 0.25F;
            attacker.m_21153_(Math.min(attacker.m_21223_() + healing, attacker.m_21233_()));
            // Cursed poison lasts 60 ticks at amplifier 0 and is applied only when the hit landed.
            target.m_7292_(new MobEffectInstance((MobEffect) NightmareMobEffects.CURSED_POISON.get(), 60, 0));
            SkillHelper.knockBack(attacker, target, 0.01F * damage);
            if (attacker instanceof Player) {
                ((Player)attacker).m_21011_(InteractionHand.MAIN_HAND, true);
            }
            level.m_6263_((Player)null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 1.0F, 1.1F);
        }
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.m_128451_("activatedTimes");
        // The counter is read before it is incremented, so touches where the stored count is 0,
        // 10, 20 and so on earn a mastery point; this runs once the cost is paid, whether or not
        // the hit landed.
        if (time % 10 == 0) {
            addMasteryPoint(instance, attacker);
        }
        tag.m_128405_("activatedTimes", time + 1);
        }
    }
    // Switches off the target's toggled poison, corrosion, paralysis and abnormal condition resistances.
    private static int toggleSpecificResistances(LivingEntity player) {
        // Also covers the nullification counterparts of the four resistances. Returns how many
        // skills were switched off, counting only ones that were toggled on; unrelated skills are
        // skipped by the continue.
        int toggledCount = 0;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!instance.getSkill().equals(ResistanceSkills.CORROSION_RESISTANCE.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.POISON_RESISTANCE.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.PARALYSIS_RESISTANCE.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.CORROSION_NULLIFICATION.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.POISON_NULLIFICATION.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.PARALYSIS_NULLIFICATION.get()) &&
                    !instance.getSkill().equals(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get())) {
                continue;
            }
            if (instance.isToggled()) {
                instance.setToggled(false);
                // Calling onToggleOff after clearing the flag lets each resistance run its own
                // toggle-off logic.
                instance.onToggleOff(player);
                toggledCount++;
            }
        }
        return toggledCount;
    }
    public void blade(ManasSkillInstance instance,LivingEntity entity, Level level) {
        // Only an entity passing the m_6047_ check fires the blade projectile.
        if (entity.m_6047_()) {
            shootBlade(instance, entity);
        } else if (entity instanceof Player player) {
            TensuraSkillCapability.getFrom(player).ifPresent(cap -> {
            });
        }
    }

    private void shootBlade(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery is granted on every shot, before the projectile is built. The projectile carries
        // 40 damage at speed 5 and this skill's magicule cost, and is tied to this instance before
        // being spawned in the user's level.
        this.addMasteryPoint(instance, entity);
        PoisonCutterProjectile projectile = new PoisonCutterProjectile(entity.m_9236_(), entity);
        projectile.setSpeed(5.0F);
        projectile.setDamage(40.0F);
        projectile.setMpCost((double)this.magiculeCost(entity, instance));
        projectile.setSkill(instance);
        projectile.setPosAndShoot(entity);
        entity.m_9236_().m_7967_(projectile);
        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
    public void venombite(ManasSkillInstance instance, LivingEntity user) {
        // The bite only works while the user passes the m_20096_ check.
        if (user.m_20096_()) {
            double magiculeCost = instance.isMastered(user) ? 4000.0: 2000.0;
            if (user instanceof Player) {
                Player player = (Player)user;
                // For players, the base 2000 or 4000 cost is replaced by the smaller of a tenth of
                // their magicule and magiculeCost for this skill.
                magiculeCost = Math.min(TensuraPlayerCapability.getMagicule(player) * 0.1, (double)this.magiculeCost(user, instance));
            }
            if (!SkillHelper.outOfMagicule(user, magiculeCost)) {
                // Reach is 3 plus the user's attack range attribute.
                double reach = 3.0 + user.m_21133_((Attribute) ForgeMod.ATTACK_RANGE.get());
                LivingEntity target = SkillHelper.getTargetingEntity(user, reach, false);
                if (target != null) {
                    Level level = user.f_19853_;
                    // Damage is the ratio of the paid cost to magiculeCost, so for a player it is
                    // at most 1.0: with 5000 magicule and a magiculeCost of 1000, the cost is
                    // min(500, 1000) = 500 and the damage is 0.5.
                    float damage = (float)(magiculeCost / (double)this.magiculeCost(user, instance));
                    DamageSource source = DamageSourceHelper.addSkillAndCost(DamageSource.m_19370_(user), 0.0, instance);
                    float targetHealthBefore = target.m_21223_();
                    boolean didHurt = target.m_6469_(source, damage);
                    if (didHurt) {
                        float damageDealt = targetHealthBefore - target.m_21223_();
                        float healing = damageDealt * 0.5F;
                        user.m_21153_(Math.min(user.m_21223_() + healing, user.m_21233_()));
                        float newHealth = user.m_21223_() + damageDealt;
                        user.m_21153_(Math.min(newHealth, user.m_21233_()));
                    }
                    // Fatal poison for 100 ticks at amplifier 1, knockback, mastery and the swing
                    // are applied whenever a target was found, even if the hit did not land.
                    target.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.FATAL_POISON.get(), 100, 1));
                    SkillHelper.knockBack(user, target, 0.015F * damage);
                    instance.addMasteryPoint(user);
                    user.m_21011_(InteractionHand.MAIN_HAND, true);
                    level.m_6263_((Player)null, user.m_20185_(), user.m_20186_(), user.m_20189_(), SoundEvents.f_12316_, SoundSource.NEUTRAL, 1.0F, 1.0F);
                }
            }
        }
    }

    public void twistedLinks(ManasSkillInstance instance, LivingEntity entity) {
        // The mode check repeats onPressed's dispatch, so a direct call in another mode does
        // nothing. The user must also pass m_6047_ and aim at a target within 16 that passes
        // m_6084_.
        if (instance.getMode() == 3) {
            if (!entity.m_6047_()) return;
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 16, false);
            if (target == null || !target.m_6084_()) return;

            // Expired links from all users are swept here, each judged against its target's own
            // level, before this user's link is stored for 3600 ticks, replacing any link they
            // already had.
            twistedLinks.values().removeIf(link -> link.isExpired(link.target.f_19853_));
            twistedLinks.put(entity.m_20148_(), new TwistedLink(target, 3600));
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1F, 0.8F);

            if (entity instanceof Player player) {
                player.m_213846_(Component.m_237115_("trnightmare.skill.cursed_poison.linked")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            }
        }
    }
    // Redirects damage taken by a linked entity onto its link target.
     public static void onBeingDamaged(LivingHurtEvent event, LivingEntity entity) {
        // Links are keyed by the damaged entity, so only damage to a link's owner is redirected.
        // Expired links and targets failing m_6084_ are removed on first sight, and the hit then
        // goes through unchanged.
        UUID playerId = entity.m_20148_();
        if (!twistedLinks.containsKey(playerId)) return;

        TwistedLink link = twistedLinks.get(playerId);
        if (link.isExpired(entity.f_19853_)) {
            twistedLinks.remove(playerId);
            return;
        }

        LivingEntity target = link.target;
        if ( !target.m_6084_()) {
            twistedLinks.remove(playerId);
            return;
        }
        float amount = event.getAmount();
        // A fresh source built from the damaged entity replaces the original one, so the target is
        // hurt by the link owner with the full incoming amount.
        DamageSource source = DamageSource.m_19364_(entity);
        if (DamageSourceHelper.isSpiritual(source)) {
            boolean damaged = target.m_6469_(source, amount);
            // The owner's hit is cancelled only when the target actually took the damage;
            // otherwise the owner is hurt as normal.
            if (damaged) {
                entity.f_19853_.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12552_, SoundSource.HOSTILE, 1F, 0.9F);
                event.setCanceled(true);
            }
        }
 {

boolean damaged = target.m_6469_(source, amount);

            if (damaged) {
                entity.f_19853_.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12552_, SoundSource.HOSTILE, 1F, 0.9F);
                event.setCanceled(true);
            }
        }
    }
    /**
     * Pairs a link target with the game time at which the link ends.
     */
    private class TwistedLink {
        public final LivingEntity target;
        public final long endTime;

        public TwistedLink(LivingEntity target, long durationTicks) {
            this.target = target;
            // The end time is the target level's current game time plus the duration, e.g. 3600
            // ticks added to time 1000 gives 4600.
            this.endTime = target.f_19853_.m_46467_() + durationTicks;
        }

        public boolean isExpired(Level level) {
            // A link expires strictly after endTime, or as soon as the target fails m_6084_, so a
            // link with endTime 4600 still holds at time 4600.
            return level.m_46467_() > endTime || !target.m_6084_();
        }
    }
}
