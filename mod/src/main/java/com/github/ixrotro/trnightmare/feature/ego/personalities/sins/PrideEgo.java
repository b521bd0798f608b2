/*
 * Implements the Pride personality, which rewards beating stronger foes and appropriating
 * abilities, mostly via admiration and the SUPERIOR_FOE and APPROPRIATION desires. Kills scale
 * their reward by how far the victim's EP exceeds the user's, and physical hits can be multiplied
 * by config. Copying abilities scores by ability kind and tier, doubles on steals and sends a
 * Pride speech line. Every tick it speeds cooldowns of the Pride skill line for Godly Calculations
 * players. At threshold 4 with an ultimate skill, each tick has a 1 in 99 chance to strip a random
 * sub-slot, set manasReady and refund magicule.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class PrideEgo extends Ego {

    /**
     * Loaded once from ConfigRegistry at class init; supplies maxPointGain, multiChance and
     * damageMultiplier, and is returned by DefaultConfig.
     */
    public static final NightmarePersonalityConfig.Pride CONFIG= ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Pride;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        // Death only raises animosity and returns true without calling Ego's onDeath.
        egoInstance.gainAnimosity(user);
        return true;
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        // Victim EP is its base max while the user's is the current max. Example: victim 100000
        // and user 50000 give a bar of 80000, so (100000 - 80000) / 10000 = 2 points. A victim
        // exactly 30000 above gains 0 admiration, but the desire still gets 1 through Math.max.
        long targetEP = (long) EnergyHelper.getBaseMaxEP(killed);
        long userEP = (long) EnergyHelper.getMaxEP(user);

        if (targetEP >= (userEP + 30000L)) {
            int gained = (int) ((targetEP - (userEP + 30000L)) / 10000L);

            if (gained > CONFIG.maxPointGain) {
                gained = CONFIG.maxPointGain;
            }

            egoInstance.gainAdmiration(gained);

            EgoDesires.satisfy(egoInstance,user,EgoDesires.SUPERIOR_FOE, Math.max(1,gained));
        }

        return true;
    }

    @Override
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only physical attacks at threshold 1 or more qualify. nextFloat is in [0, 1), so
        // multiChance acts as the proc probability. On a proc the damage is scaled and the owner
        // gains admiration.
        if (TensuraDamageHelper.isPhysicalAttack(source) && egoThreshold(egoInstance, owner)>=1) {
            if(owner.getRandom().nextFloat() <= CONFIG.multiChance) {
                amount.set((float) (amount.get() * CONFIG.damageMultiplier));
                egoInstance.gainAdmiration(owner);
            }
        }
        return true;
    }

    /**
     * Needs threshold 4 and an ULTIMATE skill as the ego's instance. Scores 8, 4, 2 or 1 by the
     * tier of the nearby copied skill, and 0 when it is not a Skill; 0 is still passed on to
     * satisfy and gainAdmiration.
     */
    public void onCopySkillNearby(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ManasSkill skill) {
        if (egoThreshold(egoInstance, user) >= 4
                && instance != null
                && instance.getSkill() instanceof Skill orig
                && orig.getType()== Skill.SkillType.ULTIMATE){
            int gained = 0;
            if (skill instanceof Skill sk){
                gained = switch (sk.getType()) {
                    case ULTIMATE -> 8;
                    case UNIQUE -> 4;
                    case EXTRA -> 2;
                    default -> 1;
                };
            }

            EgoDesires.satisfy(egoInstance, user, EgoDesires.APPROPRIATION, gained);

            egoInstance.gainAdmiration(gained);
        }
    }

    /**
     * Skills score 8/4/2/1 by tier and Battlewill scores 3. Magic scores 5 for summoning, 2 for
     * spiritual or aspectual, and 3 for misc. Any other ability or magic type leaves 0 points and
     * no speech key.
     */
    public void onCopySkill(EgoInstance egoInstance, ManasSkillInstance instance, Entity target, LivingEntity user, boolean steal, ManasSkill copied) {
        int gained = 0;
        String key = null;

        if (copied instanceof Skill sk) {
            switch (sk.getType()) {
                case ULTIMATE -> {
                    gained = 8;
                    key = "trnightmare.ego.pride.speech.copy.ultimate";
                }
                case UNIQUE -> {
                    gained = 4;
                    key = "trnightmare.ego.pride.speech.copy.unique";
                }
                case EXTRA -> {
                    gained = 2;
                    key = "trnightmare.ego.pride.speech.copy.extra";
                }
                default -> {
                    gained = 1;
                    key = "trnightmare.ego.pride.speech.copy.skill";
                }
            }
        } else if (copied instanceof Battlewill) {
            gained = 3;
            key = "trnightmare.ego.pride.speech.copy.battlewill";
        } else if (copied instanceof Magic magi) {
            switch (magi.getType()) {
                case SUMMONING -> {
                    gained = 5;
                    key = "trnightmare.ego.pride.speech.copy.magic.summoning";
                }
                case SPIRITUAL, ASPECTUAL -> {
                    gained = 2;
                    key = "trnightmare.ego.pride.speech.copy.magic.spiritual";
                }
                case MISC -> {
                    gained = 3;
                    key = "trnightmare.ego.pride.speech.copy.magic.misc";
                }
            }
        }

        // Stealing doubles the score; a stolen unique skill gives 8.
        if (steal) {
            gained *= 2;
        }

        EgoDesires.satisfy(egoInstance, user, EgoDesires.APPROPRIATION, gained);

        egoInstance.gainAdmiration(gained);

        if (key != null && user instanceof ServerPlayer sp) {
            // Strips the shared prefix, so "trnightmare.ego.pride.speech.copy.unique" yields
            // "copy.unique" for resolveSpeech. Nothing is shown without a key or to a non-server
            // player.
            String suffix = key.substring("trnightmare.ego.pride.speech.".length());
            sp.displayClientMessage(
                    ManasUtils.resolveSpeech(egoInstance, key, suffix)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)),
                    true
            );
        }
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        // Cooldown acceleration runs every tick before the threshold check, so it does not depend
        // on ego threshold.
        super.onTick(egoInstance, instance, user);

        tickGodlyCalculationCooldowns(user);
        if (egoInstance.getEgo().egoThreshold(egoInstance) >= 4
                && instance != null
                && instance.getSkill() instanceof Skill orig) {
            // Checks run in order: ultimate tier, holder resolution, then the
            // ISubAbilityModeHolder cast, because removal needs the holder interface.
            if (orig.getType() != Skill.SkillType.ULTIMATE) return;
            ManasSkillInstance holderInstance = resolveSubModeHolder(instance, user);
            if (holderInstance == null) return;
            if (!(holderInstance.getSkill() instanceof ISubAbilityModeHolder holder)) return;
            // nextInt(99) == 0 gives a 1 in 99 chance per tick once every gate passes.
            if (user.getRandom().nextInt(99) == 0) {
                List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(holderInstance);
                if (subSlots.isEmpty()) {
                    return;
                }
                // Picks a uniformly random sub-slot and removes its skill in that slot's mode.
                AbilitySlot chosen = subSlots.get(user.getRandom().nextInt(subSlots.size()));
                int mode = chosen.getMode();
                ManasSkill skill = chosen.getSkill();
                holder.removeSubSkill(holderInstance, user, skill, mode);
                // There is no previous-value check here, unlike Lust, so the message repeats on
                // every removal.
                egoInstance.getOrCreateTag().putBoolean("manasReady", true);
                egoInstance.markDirty();
                EgoAwakeningHelper.grantEgoApiSkill(user);
                String name;
                if (egoInstance.getSkill() != null) {
                    name = egoInstance.hasName()
                            ? egoInstance.getName()
                            : Objects.requireNonNull(egoInstance.getSkill().getName()).getString();
                } else {
                    name = egoInstance.hasName()
                            ? egoInstance.getName()
                            : egoInstance.getDisplayName().getString();
                }
                // Sends to any Player, not only server players.
                if (user instanceof Player player) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.ego.abnormal", name)
                                    .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)),
                            true
                    );
                }
                if (skill instanceof Skill skuru) {
                    // Refunds half the removed skill's default acquiring cost as max magicule;
                    // only Skill entries have that cost.
                    EnergyHelper.gainMagicule(user,skuru.getDefaultAcquiringMagiculeCost()/2.0, EnergyHelper.GainType.MAX);
                }
            }
        }
    }

    @Nullable
    private static ManasSkillInstance resolveSubModeHolder(ManasSkillInstance instance, LivingEntity user) {
        if (instance == null ||
                !(instance.getSkill() instanceof Skill orig) ||
                orig.getType() != Skill.SkillType.ULTIMATE) {
            return null;
        }
        if (instance.getSkill() == ExtraSkills.ULTIMATE_ARROGANZ.get()) {
            return instance;
        }
        return SkillAPI.getSkillsFrom(user)
                .getSkill(ExtraSkills.ULTIMATE_ARROGANZ.get())
                .filter(holder -> holder.getSkill() instanceof ISubAbilityModeHolder)
                .orElseGet(() -> instance.getSkill() instanceof ISubAbilityModeHolder ? instance : null);
    }

    private void tickGodlyCalculationCooldowns(LivingEntity user) {
        // Applies only to server players whose soul trait is GODLY_CALCULATIONS.
        if (!(user instanceof ServerPlayer player)) {
            return;
        }
        if (ISoulData.get(player).getSoulTrait() != SoulTrait.GODLY_CALCULATIONS) {
            return;
        }

        //Speeds up cooldowns of the Pride skill line the player holds
        tickCooldown(player, UniqueSkills.PRIDE.get());
        // Each held skill's cooldowns are cut once per call, so per tick while this runs.
        tickCooldown(player, UltimateSkills.LUCIFER.get());
        tickCooldown(player, UltimateSkills.NODENS.get());
    }

    private void tickCooldown(ServerPlayer player, ManasSkill skill) {
        // Skills the player lacks are skipped; each mode still on cooldown loses 10 per call, and
        // modes not on cooldown are left alone.
        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(instance -> {
            for (int mode = 0; mode < instance.getModes(); mode++) {
                if (instance.onCoolDown(mode)) {
                    instance.decreaseCoolDown(10, mode);
                }
            }
        });
    }


    /**
     * Taming gets only Ego's handling here. This and the following overrides delegate unchanged to
     * Ego.
     */
    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);

    }
    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(egoInstance, instance, source, subordinate);
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
    }

    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onRespawn(egoInstance, instance, user);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(egoInstance, instance, user, level);
    }

}
