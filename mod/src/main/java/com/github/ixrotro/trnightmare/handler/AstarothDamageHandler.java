/*
 * Changes damage taken by any entity holding the Astaroth skill, during the pre-damage phase. Holy
 * damage is first cut by a configured fraction. While Fallen One is active, a further cut is then
 * chosen by the minute reached. The cuts multiply, so each applies to what the one before left. A
 * physical hit that would still be lethal after them is negated instead: the defender is healed to
 * full and a living attacker takes a fixed spiritual hurt.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.ultimates.AstarothSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class AstarothDamageHandler {
    /** Physical lethal hits: never apply; fixed SHP hurt to attacker; defender full HP. */
    private static final float LETHAL_RETALIATION_SHP_DAMAGE = 500f;

    private AstarothDamageHandler() {
    }

    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        Optional<ManasSkillInstance> opt =
                SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.ASTAROTH.get());
        // Both the lookup and the type check must pass; otherwise the damage is untouched.
        if (opt.isEmpty() || !(opt.get().getSkill() instanceof AstarothSkill)) {
            return;
        }
        ManasSkillInstance instance = opt.get();
        // Negative mastery disables every effect, including the lethal negation.
        if (instance.getMastery() < 0) {
            return;
        }
        NightmareUltSkillConfig.Astaroth config =
                ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astaroth;
        float damage = event.getNewDamage();
        if (TensuraDamageHelper.isHoly(event.getSource())) {
            // Example: a holyDamageReduction of 0.25 turns 40 holy damage into 30.
            damage *= 1.0F - (float) config.holyDamageReduction;
        }
        if (instance.getOrCreateTag().getBoolean("fallen_one_active")) {
            int minute = instance.getOrCreateTag().getInt("fallen_one_minute");
            // The loop does not break, so it keeps the highest index among the six tiers (0 to 5)
            // whose threshold the minute meets. A result of -1 means no threshold was met, and
            // then no Fallen One cut applies.
            int tier = -1;
            for (int i = 0; i < 6; i++) {
                if (minute >= config.fallenOneMinuteThreshold(i)) {
                    tier = i;
                }
            }
            if (tier >= 0) {
                damage *= 1.0F - (float) config.fallenOneDamageReduction(tier);
            }
        }
        // Physical lethal-retaliation: incoming lethal physical hits do not apply;
        // a living attacker takes a flat 500 SHP hurt; defender is restored to full HP.
        // All other hits only receive the holy and Fallen-One reductions above.
        if (TensuraDamageHelper.isPhysicalAttack(event.getSource())
                && entity.getHealth() - damage <= 0.0F) {
            event.setNewDamage(0.0F);
            entity.setHealth(entity.getMaxHealth());
            // Sources with no entity, or hits the defender dealt to itself, get no retaliation.
            // The defender is passed as the source of the spiritual hurt.
            if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != entity) {
                TensuraDamageHelper.directSpiritualHurt(attacker, entity, event.getSource(), LETHAL_RETALIATION_SHP_DAMAGE);
            }
            return;
        }
        // Non-lethal and non-physical hits get the reduced amount written back here.
        event.setNewDamage(damage);
    }
}
