package com.github.ixrotro.trnightmare.feature.amatsumara.forge;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthModifiers;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The amatsumara "Black Forge" combat hooks, gated only by {@code LabyrinthModifiers.engraveLocked}.
 *
 * <ul>
 *   <li>{@code LivingDamageEvent.Post}: roll the attacker's {@code on_hit} engravings on the main-hand item
 *       and the victim's {@code on_struck} engravings across all equipped gear; on success apply each
 *       engraved effect module.</li>
 *   <li>{@code LivingDeathEvent}: same roll for the killer's {@code on_kill} engravings.</li>
 * </ul>
 *
 * <p>Chance is {@code forgeBaseChancePercent} (+25% with Reliable), limited per engraving by its
 * {@code forgeBaseCooldownTicks} cooldown (halved with Swift); Potent raises the amplifier (and leech share),
 * Lasting doubles the duration.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ForgeEvents {

    /** Per-holder cooldowns for engraved modules: holder uuid → engraving uid → ready-at gametime. Keyed by the engraving's own uid so duplicate effects never share a cooldown. */
    private static final Map<UUID, Map<Long, Long>> READY = new ConcurrentHashMap<>();

    private ForgeEvents() {
    }

    private static NightmareUltSkillConfig.Amatsumara cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // Falls back to a default Amatsumara config when the registry has none or its section is
        // null.
        return root != null && root.Amatsumara != null ? root.Amatsumara : new NightmareUltSkillConfig.Amatsumara();
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Runs on the server only, so cooldowns and effects are tracked in one place.
        if (victim.level().isClientSide()) {
            return;
        }
        // getEntity is the responsible entity, e.g. the shooter of a projectile, not necessarily
        // what made contact.
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity a ? a : null;
        float dealt = event.getNewDamage();

        // Holder dealt the damage directly → their OUTGOING triggers (on_hit) fire at the victim.
        if (attacker != null && attacker != victim && event.getSource().getDirectEntity() == attacker) {
            // A projectile hit fails the direct-entity check, so on_hit never fires for it. The
            // victim's on_struck below still does.
            fire(attacker, victim, ForgeModules.ON_HIT, held(attacker), dealt);
        }
        // Holder was hit → their INCOMING triggers (on_struck) fire; the attacker is the opponent.
        if (attacker != null && attacker != victim) {
            fire(victim, attacker, ForgeModules.ON_STRUCK, worn(victim), dealt);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        if (event.getSource().getEntity() instanceof LivingEntity killer && killer != victim) {
            // dealt is 0 on a kill, so a leech engraving on on_kill heals nothing.
            fire(killer, victim, ForgeModules.ON_KILL, held(killer), 0.0F);
        }
    }

    private static List<ItemStack> held(LivingEntity e) {
        List<ItemStack> out = new ArrayList<>(2);
        out.add(e.getMainHandItem());
        return out;
    }

    private static List<ItemStack> worn(LivingEntity e) {
        List<ItemStack> out = new ArrayList<>(6);
        // Covers every slot, hands included, so on_struck engravings on held items fire too. Empty
        // slots are skipped.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = e.getItemBySlot(slot);
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    private static void fire(LivingEntity holder, LivingEntity opponent, String trigger, List<ItemStack> stacks, float dealt) {
        // The lock is checked once per call and blocks every engraving on every stack in it.
        if (LabyrinthModifiers.engraveLocked(holder)) {
            return;
        }
        // Cooldowns are measured in level game time, in ticks.
        long now = holder.level().getGameTime();
        for (ItemStack stack : stacks) {
            for (ForgeEngravings.Engraving eng : ForgeEngravings.read(stack)) {
                if (!eng.trigger().equals(trigger)) {
                    continue;
                }
                ForgeModules.Module effectModule = ForgeModules.find(eng.effect());
                // An engraving whose effect id is unknown is skipped before any cooldown or roll.
                if (effectModule == null) {
                    continue;
                }
                // This engraving's OWN cooldown (keyed by its uid) — never shared with another copy
                // of the same effect, e.g. a second helmet with the same module.
                Map<Long, Long> readyMap = READY.computeIfAbsent(holder.getUUID(), k -> new ConcurrentHashMap<>());
                // An engraving with no entry yet has ready-at 0, so it is ready.
                if (now < readyMap.getOrDefault(eng.uid(), 0L)) {
                    continue;
                }
                NightmareUltSkillConfig.Amatsumara c = cfg();
                boolean swift = "swift".equals(eng.modifier());
                boolean potent = "potent".equals(eng.modifier());
                boolean lasting = "lasting".equals(eng.modifier());
                boolean reliable = "reliable".equals(eng.modifier());

                // Example: base 30% with Reliable gives 55%. The result is capped at 100.
                double chance = Math.min(100.0, c.forgeBaseChancePercent + (reliable ? 25.0 : 0.0));
                // nextDouble is in [0,1), so a chance of 0 never passes and 100 always passes.
                if (holder.getRandom().nextDouble() * 100.0 >= chance) {
                    continue;
                }
                // The cooldown starts only on a successful roll, so a failed roll can retry on the
                // next trigger. Example: 100 ticks with Swift gives 50, and 1 tick gives 0.
                int cd = (int) (c.forgeBaseCooldownTicks * (swift ? 0.5 : 1.0));
                // At least 1 tick, so the same engraving can't fire twice within one tick.
                readyMap.put(eng.uid(), now + Math.max(1, cd));
                apply(holder, opponent, effectModule, potent, lasting, dealt, c);
            }
        }
    }

    private static void apply(LivingEntity holder, LivingEntity opponent, ForgeModules.Module effect,
                              boolean potent, boolean lasting, float dealt, NightmareUltSkillConfig.Amatsumara c) {
        // ENEMY effects go to the opponent and SELF effects to the holder. A dead target, such as
        // the victim for on_kill, gets nothing.
        LivingEntity target = effect.side() == ForgeModules.Side.ENEMY ? opponent : holder;
        if (target == null || !target.isAlive()) {
            return;
        }
        // Example: 100 ticks with Lasting gives 200. The result is never below 1.
        int baseDur = Math.max(1, c.forgeBaseDurationTicks * (lasting ? 2 : 1));
        // Potent raises the amplifier from 0 to 1, i.e. level II.
        int amp = potent ? 1 : 0;
        switch (effect.id()) {
            case "corrode" ->
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), baseDur, amp);
            case "fray" ->
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), baseDur, amp);
            case "terrify" -> {
                // Bosses are never given fear or paralysis.
                if (!ArtSupport.isBoss(target)) {
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), baseDur, amp);
                }
            }
            case "bind" -> {
                if (!ArtSupport.isBoss(target)) {
                    // Paralysis is capped at 40 ticks, or 80 with Lasting, and always uses
                    // amplifier 0, so Potent has no effect here.
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                            Math.min(baseDur, lasting ? 80 : 40), 0);
                }
            }
            case "ward" ->
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION), baseDur, amp);
            case "empower" ->
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), baseDur, amp);
            case "mend" ->
                    give(holder, target, TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION), baseDur, amp);
            case "leech" -> {
                if (dealt > 0f) {
                    // Example: 10 damage dealt, a share of 0.2 and Potent heal 10 × 0.2 × 1.5 = 3.
                    target.heal((float) (dealt * c.forgeLeechShare * (potent ? 1.5 : 1.0)));
                }
            }
            default -> { /* unknown module id — ignore */ }
        }
    }

    private static void give(LivingEntity holder, LivingEntity target, Holder<MobEffect> effect, int duration, int amp) {
        // Not ambient, with particles and icon shown. The holder is passed as the effect's source.
        target.addEffect(new MobEffectInstance(effect, duration, amp, false, true, true), holder);
    }
}
