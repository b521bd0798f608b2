/*
 * Gives the envy personality its reactions. When a player owner lands a hit, it compares maximum
 * EP with the target, shifts admiration or animosity, grants social points and drains a share of
 * the target's EP, with a per-hit cooldown kept in the ego instance's tag. Each tick it clears the
 * "timerDrain" flag, which onDrain sets so that its drain message shows only once between ticks.
 * At threshold 4 it may, by chance, mark the owner's Leviathan skill as abnormal and grant the ego
 * API skill. Other events only call Ego's versions.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EnvyEgo extends Ego {
    /**
     * Envy section of the personality config, read once when the class loads; DefaultConfig hands
     * it to Ego, and onDrain reads minorDevelopment from it.
     */
    public static final NightmarePersonalityConfig.Envy CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Envy;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }
    /**
     * Key in the owner entity's persistent data, not in the ego tag; once it is true, the
     * Leviathan awakening in onTick cannot fire again.
     */
    private static final String TAG_CRUSHING = "leviathan_crushing_on";

    @Override
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only player owners at ego threshold 1 or more take part; the method returns true in
        // every case, so it never blocks the damage.
        if ((owner instanceof Player) && egoThreshold(egoInstance, owner) >= 1) {
            int cooldown = egoInstance.getOrCreateTag().getInt("drainCooldown");
            // The cooldown counts hits, not ticks: after a drain sets it to 20, the next 20
            // qualifying hits only count it down from 20 to 0, and the 21st hit drains again.
            if (cooldown <= 0) {
                double targetMaxEP = EnergyHelper.getBaseMaxEP(target);
                double ownerMaxEP = EnergyHelper.getMaxEP(owner);
                double epDifference = Math.abs(targetMaxEP - ownerMaxEP);
                // The comparison uses the target's base max EP against the owner's full max EP; a
                // stronger target earns admiration, and an equal or weaker one earns animosity.
                if (targetMaxEP > ownerMaxEP) {
                    egoInstance.gainAdmiration(owner);
                } else {
                    egoInstance.gainAnimosity(owner);
                }
                // Both the drain share and the social gain scale with the EP gap per 100000. A gap
                // of 200000 gives a share of 0.002, so a target with 50000 max EP loses 100 EP,
                // and social points rise by 1 + 2 = 3.
                double drainPercentage = (epDifference / 100000.0) * 0.001;
                double drainAmount = EnergyHelper.getMaxEP(target) * drainPercentage;
                egoInstance.increaseSocialPoints(1 + (int)Math.round(epDifference / 100000.0));
                EnergyHelper.drainEnergy(target, owner, drainAmount, true, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL);
                egoInstance.getOrCreateTag().putInt("drainCooldown", 20);
            } else {
                egoInstance.getOrCreateTag().putInt("drainCooldown", cooldown - 1);
            }
        }
        return true;
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        egoInstance.getOrCreateTag().putInt("timerDrain", 0);
        // Needs threshold 4, a 1-in-49 roll each tick, a non-null skill instance whose skill is
        // Leviathan, and the owner's crushing flag still unset.
        if (egoInstance.getEgo().egoThreshold(egoInstance) >= 4
                && user.getRandom().nextInt(49) == 0
                && instance != null
                && instance.getSkill() == UltimateSkills.LEVIATHAN.get()
                && !user.getPersistentData().getBoolean(TAG_CRUSHING)) {

            // The flag is set first so that this branch cannot repeat; markDirty follows the
            // manasReady write to the ego tag, before the skill is granted.
            user.getPersistentData().putBoolean(TAG_CRUSHING, true);
            egoInstance.getOrCreateTag().putBoolean("manasReady", true);
            egoInstance.markDirty();
            EgoAwakeningHelper.grantEgoApiSkill(user);

            String name;
            // The name shown in the message is the ego's own name if it has one, otherwise its
            // skill's name, otherwise its display name.
            if (egoInstance.getSkill() != null) {
                name = egoInstance.hasName() ? egoInstance.getName() : egoInstance.getSkill().getName().getString();
            } else {
                name = egoInstance.hasName() ? egoInstance.getName() : egoInstance.getDisplayName().getString();
            }

            if (user instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.ego.abnormal", name)
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)),
                        true);
            }
        }
    }

    /**
     * Absent, zero or negative amounts are ignored. The message shows at most once per tick,
     * because onTick resets timerDrain to 0. Every positive drain adds 2 social points below
     * minorDevelopment, or admiration at or above it.
     */
    public void onDrain(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, Changeable<Double> amount, Changeable<Boolean> percentage) {
        if(!amount.isPresent() || amount.get() <= 0){return;}
        if(owner instanceof ServerPlayer sp && egoInstance.getOrCreateTag().getInt("timerDrain") == 0){
            egoInstance.getOrCreateTag().putInt("timerDrain", 1);
            sp.displayClientMessage(Component.translatable("trnightmare.ego.envy.speech.drain_entity",
                            target.getName())
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
        }
        if(egoThreshold(egoInstance, owner) < CONFIG.minorDevelopment){
            egoInstance.increaseSocialPoints(2);
        } else {
            egoInstance.gainAdmiration(owner);
        }
    }

    /**
     * The remaining overrides only call Ego's versions, so Envy adds nothing to kills, taming,
     * death, subordinate death, sleep, respawn or weather changes.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        return super.onKill(egoInstance, instance, source, killed, user);
    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return super.onDeath(egoInstance, instance, source, user);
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
