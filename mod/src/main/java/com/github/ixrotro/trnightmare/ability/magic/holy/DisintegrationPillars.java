/*
 * Server-side registry of live disintegration pillars, keyed weakly by entity, holding each
 * pillar's variant, up to three caster ids and its visual power. track stores the state and syncs
 * it at once. Each server tick re-syncs every 20 pillar ticks and drops removed pillars. For
 * configured multi-stage pillars it also sets damage by age and fires a one-time final burst.
 * Separately, any death inside a pillar's column sends a dissolve effect naming the pillar's
 * owner.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.network.play2client.DisintegrationFxPacket;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "trnightmare")
public final class DisintegrationPillars {

    public static final int SINGLE = 0;
    public static final int MULTI_STAGE = 1;
    public static final int TRINITY = 2;

    /**
     * Pillar ages in ticks for the multi-stage phases. The final burst at 276 falls before the
     * pillar's 310-tick life ends.
     */
    public static final int MULTI_BIND_END = 211;
    public static final int MULTI_SECOND_JUDGMENT = 240;
    public static final int MULTI_FINAL_BURST = 276;
    public static final int PILLAR_LIFE = 310;

    private static final int SYNC_INTERVAL = 20;

    /**
     * Weak keys let an entry vanish once its entity is no longer referenced. The tick handler also
     * removes entries for removed pillars.
     */
    private static final Map<DisintegrationEntity, Pillar> PILLARS = new WeakHashMap<>();

    private DisintegrationPillars() {
    }

    private static final class Pillar {
        final int variant;
        /**
         * Always three slots, with -1 marking an empty one.
         */
        final int[] casters;
        final float power;

        float baseDamage;
        /**
         * These defaults of 1.0 matter only after configureMultiStage sets a positive baseDamage.
         */
        float bindMultiplier = 1.0f;
        float secondJudgmentMultiplier = 1.0f;
        float finalBurstDamage;
        /**
         * Ensures the final burst hits only once per pillar.
         */
        boolean burstDone;

        Pillar(int variant, int[] casters, float power) {
            this.variant = variant;
            this.casters = casters;
            this.power = power;
        }
    }

    public static void track(DisintegrationEntity pillar,
                             int variant,
                             List<? extends LivingEntity> casters,
                             float power) {
        int[] ids = {-1, -1, -1};
        // Casters beyond the third are dropped. One caster gives [id, -1, -1].
        for (int i = 0; i < Math.min(3, casters.size()); i++) {
            ids[i] = casters.get(i).getId();
        }
        // Tracking the same pillar again replaces its state, including burst progress.
        PILLARS.put(pillar, new Pillar(variant, ids, power));
        sync(pillar, PILLARS.get(pillar));
    }

    public static void configureMultiStage(DisintegrationEntity pillar,
                                           float baseDamage,
                                           float bindMultiplier,
                                           float secondJudgmentMultiplier,
                                           float finalBurstDamage) {
        Pillar state = PILLARS.get(pillar);
        // Untracked pillars are ignored.
        if (state == null) return;
        state.baseDamage = baseDamage;
        state.bindMultiplier = bindMultiplier;
        state.secondJudgmentMultiplier = secondJudgmentMultiplier;
        state.finalBurstDamage = finalBurstDamage;
        // Bind damage is applied now rather than waiting for the next tick.
        pillar.setDamage(baseDamage * bindMultiplier);
    }

    private static void sync(DisintegrationEntity pillar, Pillar state) {
        if (state == null) return;
        PacketDistributor.sendToPlayersTrackingEntity(pillar,
                DisintegrationFxPacket.pillar(pillar.getId(), state.variant,
                        state.casters, state.power));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PILLARS.isEmpty()) return;
        Iterator<Map.Entry<DisintegrationEntity, Pillar>> it = PILLARS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DisintegrationEntity, Pillar> entry = it.next();
            DisintegrationEntity pillar = entry.getKey();
            Pillar state = entry.getValue();
            // Removed pillars are pruned here, in addition to weak-key clearing.
            if (pillar == null || pillar.isRemoved()) {
                it.remove();
                continue;
            }
            // Periodic resync uses the pillar's own tick count, so players who start tracking it
            // later still receive its state.
            if (pillar.tickCount % SYNC_INTERVAL == 0) {
                sync(pillar, state);
            }
            // Single, trinity and unconfigured multi-stage pillars only get syncing.
            if (state.variant != MULTI_STAGE || state.baseDamage <= 0.0f) continue;
            // Multi-stage damage phases: bind, plain judgment, then second judgment
            int age = pillar.getAge();
            // For example, age 100 gets bind damage, 220 gets base damage and 250 gets
            // second-judgment damage.
            if (age < MULTI_BIND_END) {
                pillar.setDamage(state.baseDamage * state.bindMultiplier);
            } else if (age < MULTI_SECOND_JUDGMENT) {
                pillar.setDamage(state.baseDamage);
            } else {
                pillar.setDamage(state.baseDamage * state.secondJudgmentMultiplier);
            }
            if (!state.burstDone && age >= MULTI_FINAL_BURST) {
                state.burstDone = true;
                // The source is created with amount 0. The burst amount is passed separately to
                // each hurt call, and only entities the pillar can hit are damaged.
                DamageSource source = pillar.getDamageSource(TensuraDamageTypes.DISINTEGRATION, 0.0f);
                for (LivingEntity target : pillar.getAffectedEntities()) {
                    if (pillar.canHitEntity(target)) {
                        target.hurt(source, state.finalBurstDamage);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        // The box reaches 6 blocks horizontally and 2 vertically, so only pillars positioned
        // inside it are checked.
        AABB around = victim.getBoundingBox().inflate(6.0, 2.0, 6.0);
        for (DisintegrationEntity pillar : level.getEntitiesOfClass(DisintegrationEntity.class, around)) {
            Vec3 base = pillar.position();
            double dx = victim.getX() - base.x;
            double dz = victim.getZ() - base.z;
            // Reach is max(1, size) plus half the victim's width plus 0.5. For example, size 2.5
            // and width 0.6 give 3.3, compared against the squared horizontal distance.
            double reach = Math.max(1.0, pillar.getSize()) + victim.getBbWidth() * 0.5 + 0.5;
            // Vertically, the victim must be between 1 block below the base and the pillar's
            // height above it.
            boolean inside = dx * dx + dz * dz <= reach * reach
                    && victim.getY() >= base.y - 1.0
                    && victim.getY() <= base.y + pillar.getHeight();
            if (inside) {
                // The owner id is -1 when the pillar has no owner. Only the first matching pillar
                // sends a dissolve.
                DisintegrationFxPacket.dissolve(victim, pillar.getOwner() == null ? -1 : pillar.getOwner().getId());
                return;
            }
        }
    }
}
