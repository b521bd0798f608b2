/*
 * Gives the Paladin personality its behaviour. After the base kill handling, each kill runs
 * several independent checks: arch daemons, majin alignment, very high base EP, raiders versus
 * other enemies, and babies. Each one adjusts Admiration, Animosity or a desire. On every tick a
 * fixed +1 resistance-degradation modifier is added while the threshold is at least 4, and removed
 * below it.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.raid.Raider;

import org.jetbrains.annotations.Nullable;

public class PaladinEgo extends Ego {

    public static final NightmarePersonalityConfig.Paladin CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Paladin;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() { return CONFIG; }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        super.onKill(egoInstance, instance, source, killed, user);

        if (killed instanceof ArchDaemonEntity) {
            // An arch daemon kill adds a fixed 3 Admiration, separate from the other checks.
            egoInstance.gainAdmiration(3);
        }

        if (TensuraStorages.getExistenceFrom(killed).getAlignment() == Alignment.MAJIN) {
            // nextFloat is in [0, 1), so this is about a 5% chance, while PURGE_MAJIN is satisfied
            // on every majin kill.
            if (user.getRandom().nextFloat() >= 0.95) {
                egoInstance.gainAdmiration(user);
            }

            EgoDesires.satisfy(egoInstance, user, EgoDesires.PURGE_MAJIN);
        }

        // Compares base max EP, so a temporary EP boost on the victim does not count toward
        // CHAMPION.
        if (EnergyHelper.getBaseMaxEP(killed) >= 100000.0) EgoDesires.satisfy(egoInstance, user, EgoDesires.CHAMPION);

        // Raiders also implement Enemy, so the else-if makes them count only toward GUARDIAN and
        // never toward SMITE as well.
        if (killed instanceof Raider) {
            EgoDesires.satisfy(egoInstance, user, EgoDesires.GUARDIAN);
        } else if (killed instanceof Enemy) {
            EgoDesires.satisfy(egoInstance, user, EgoDesires.SMITE);
        }

        if (killed.isBaby()) {
            // Killing a baby adds 5 Animosity even when the checks above also granted rewards.
            egoInstance.gainAnimosity(5);
        }

        return true;
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);

        if (egoThreshold(egoInstance) >= 4) {
            AttributeInstance degradation = user.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            if (degradation != null) {
                // The fixed id makes each tick replace the modifier rather than stack it, so the
                // bonus stays at +1.
                degradation.addOrReplacePermanentModifier(new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "paladin_degradation"),
                        1, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            AttributeInstance degradation = user.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            if (degradation != null) {
                // Removing by the same id on each tick below the threshold takes the bonus away
                // once the threshold falls under 4. Entities without the attribute are skipped by
                // the null check.
                degradation.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare",
                        "paladin_degradation"));
            }
        }
    }
}
