/*
 * Builds named Tensura damage sources for custom attacks: one ice weapon source bound to an
 * attacker, and three keyed sources that each wrap a new TensuraDamageSource through turnTensura
 * and then chain setNoKnock, a barrier setting and the same four flag calls. Each method returns a
 * fresh object as a plain DamageSource.
 */
package com.github.ixrotro.trnightmare.util.damage;

import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraEntityDamageSource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class NightmareDamageSources {

    /**
     * These keys name the sources built below; the nuclear source passes 2 to setIgnoreBarrier,
     * while abyss and touch of death pass 5.
     */
    public static final String NUCLEAR_ATTACK = "nightmare.nuclear_attack";
    public static final String ABYSS_DAMAGE = "nightmare.abyss_attack";
    public static final String DEATH_TOUCH_DAMAGE = "nightmare.touch_of_death";

    public NightmareDamageSources(String name) {
    }

    /**
     * Only this source keeps the attacker, through TensuraEntityDamageSource, and it skips
     * turnTensura, applying just two of the flag calls.
     */
    public static DamageSource iceWeaponDamage(Entity attacker) {
        return new TensuraEntityDamageSource("tensura.ice_weapon", attacker).setNoKnock().m_19389_().m_19380_();
    }

    public static DamageSource nuclearDamage(Entity entity) {
        // The abyss and touch of death methods use the same chain; only the key and the barrier
        // argument of 2 differ here.
        return DamageSourceHelper.turnTensura(new TensuraDamageSource(NUCLEAR_ATTACK))
                .setNoKnock()
                .setIgnoreBarrier(2)
                .m_19389_()
                .m_19381_()
                .m_19380_()
                .m_19382_();
    }

    public static DamageSource abyssDamage(Entity entity) {
        return DamageSourceHelper.turnTensura(new TensuraDamageSource(ABYSS_DAMAGE))
                .setNoKnock()
                .setIgnoreBarrier(5)
                .m_19389_()
                .m_19381_()
                .m_19380_()
                .m_19382_();
    }

    /**
     * Matches abyssDamage call for call, barrier argument 5 included, so the two sources differ
     * only by their key.
     */
    public static DamageSource touchOfDeath(Entity entity){
        return DamageSourceHelper.turnTensura(new TensuraDamageSource(DEATH_TOUCH_DAMAGE))
                .setNoKnock()
                .setIgnoreBarrier(5)
                .m_19389_()
                .m_19381_()
                .m_19380_()
                .m_19382_();
    }

}
