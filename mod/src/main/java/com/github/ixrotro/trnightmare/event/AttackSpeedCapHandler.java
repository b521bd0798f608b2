package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.NightmareBalance;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Clamps the <em>final</em> attack speed a server player can swing at.
 *
 * <p>Mechanism: each tick, read the player's current effective attack speed, divide out the factor
 * of our own modifier (stored under {@link #CAP_ID}, so we never compound), and — if that uncapped
 * {@code base} exceeds the cap — add a single {@code ADD_MULTIPLIED_TOTAL} transient modifier that
 * brings the total back to the cap. Above the cap ⇒ exactly {@code cap}; below ⇒ untouched.
 *
 * <p>Modifiers added later within the same tick can push the rate above the cap until the next
 * player tick corrects it.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AttackSpeedCapHandler {

    private static final ResourceLocation CAP_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "combat_rebalance_attack_speed_cap");

    private AttackSpeedCapHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        AttributeInstance inst = player.getAttribute(Attributes.ATTACK_SPEED);
        if (inst == null) return;
        // Read before the enabled check so a leftover modifier can be removed when capping is off.
        AttributeModifier mine = inst.getModifier(CAP_ID);
        double cap = NightmareBalance.attackSpeed().cap;
        if (!NightmareBalance.enabled() || cap <= 0) { // disabled / no cap — make sure nothing of ours lingers
            if (mine != null) inst.removeModifier(CAP_ID);
            return;
        }

        double factor = (mine != null ? mine.amount() : 0.0);
        // Example: a value of 6 with our factor at -0.5 gives base 12. With cap 4, needed = 4/12 -
        // 1 ≈ -0.667.
        double base = inst.getValue() / (1.0 + factor); // speed excluding our own cap debuff
        // too fast ⇒ slow down (negative multiplier); otherwise 0, which means removing our modifier.
        double needed = base > cap ? (cap / base) - 1.0 : 0.0;
        // The tolerance stops floating-point drift from re-applying the modifier every tick.
        if (Math.abs(needed - factor) < 1.0E-4) return;        // already correct
        // When base is at or below the cap, the modifier is removed rather than left in place at
        // 0.
        if (needed == 0.0) inst.removeModifier(CAP_ID);
        else inst.addOrUpdateTransientModifier(new AttributeModifier(
                CAP_ID, needed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
