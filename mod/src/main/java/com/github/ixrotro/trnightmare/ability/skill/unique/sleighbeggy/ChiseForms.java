package com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.network.play2client.ChiseFormPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Chise's three flight forms. Each form grants flight synced to all trackers and drains a fraction
 * of max Magicule every second, taken from the stored weak heart first.
 * <ul>
 *   <li><b>Phoenix</b>: fire immunity and a burning aura against hostile mobs; cannot attack.</li>
 *   <li><b>Astral</b>: flight only; cannot attack.</li>
 *   <li><b>Red Dragon</b>: a damaging body aura against hostile mobs and multiplied direct melee damage.</li>
 * </ul>
 * Ending a form starts a cooldown and restores the previous flight ability.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ChiseForms {
    /**
     * Flying speed is reset to this value on exit, whatever it was before the form.
     */
    private static final float DEFAULT_FLY_SPEED = 0.05F;
    private static final String TAG_READY_AT = "formReadyAt";

    /** the available flight forms */
    public enum Form { PHOENIX, ASTRAL, RED_DRAGON }

    /**
     * couldFly is mayfly as captured at activation. It decides whether restore takes flight away.
     */
    private record State(Form form, boolean couldFly) {}

    /**
     * Forms live only in this in-memory map, keyed by UUID. Logout, dimension change and respawn
     * remove the entry through restore.
     */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    private ChiseForms() {}

    public static boolean active(LivingEntity entity) {
        return ACTIVE.containsKey(entity.getUUID());
    }

    /** the form the entity currently holds, or null */
    @Nullable
    public static Form form(LivingEntity entity) {
        State state = ACTIVE.get(entity.getUUID());
        return state == null ? null : state.form();
    }

    private static double flySpeed(Form form, SleighBeggyConfig cfg) {
        return switch (form) {
            case PHOENIX -> cfg.phoenixFlySpeed;
            case ASTRAL -> cfg.astralFlySpeed;
            case RED_DRAGON -> cfg.dragonFlySpeed;
        };
    }

    /** per second Magicule fraction by form: a cost even while stationary */
    private static double drain(Form form, SleighBeggyConfig cfg) {
        return switch (form) {
            case PHOENIX -> cfg.phoenixDrainPerSecond;
            case ASTRAL -> cfg.astralDrainPerSecond;
            case RED_DRAGON -> cfg.dragonDrainPerSecond;
        };
    }

    /**
     * Toggle a specific form: activating the held form again ends it, a different form switches to it.
     */
    public static void toggle(ManasSkillInstance sleigh, LivingEntity entity, Form form) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (active(player)) {
            // The form is read first because ending clears the state. The same form turns it
            // off, and a different form goes on to activation.
            boolean same = form(player) == form;
            if (same) {
                end(sleigh, player);
                return;
            }
            restore(player);
        }
        long now = player.level().getGameTime();
        // A missing tag reads as 0, so a fresh skill is ready at once.
        long ready = sleigh.getOrCreateTag().getLong(TAG_READY_AT);
        if (now < ready) {
            player.displayClientMessage(Component.translatable("trnightmare.sleigh_beggy.form.cooldown",
                    Math.max(1L, (ready - now) / 20L)).withStyle(ChatFormatting.RED), true);
            return;
        }
        // The weak heart counts toward activation, so any positive total passes.
        if (TensuraStorages.getExistenceFrom(player).getMagicule() + SleighBeggyCombat.weakHeart(sleigh) <= 0D) {
            player.displayClientMessage(Component.translatable("trnightmare.sleigh_beggy.no_mp")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // mayfly is captured before it is forced to true.
        ACTIVE.put(player.getUUID(), new State(form, player.getAbilities().mayfly));
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.getAbilities().setFlyingSpeed((float) flySpeed(form, SleighBeggyConfig.get()));
        player.onUpdateAbilities();
        player.clearFire();
        sync(player, form);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                form == Form.PHOENIX ? SoundEvents.BLAZE_SHOOT : SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.PLAYERS, 1.5F, 0.8F);
    }

    /** Per-tick upkeep: keeps flight on, drains Magicule each second, runs the aura every half second. */
    public static void tick(ManasSkillInstance sleigh, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || !active(player)) return;
        if (!player.isAlive()) {
            end(sleigh, player);
            return;
        }
        Form form = form(player);
        // Fall distance is reset every tick, so landing from flight deals no damage.
        player.fallDistance = 0F; // no fall damage while in a form
        if (!player.getAbilities().flying) { // keep flight on
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
        long time = player.level().getGameTime();
        SleighBeggyConfig cfg = SleighBeggyConfig.get();
        // Game time is global, so the drain falls on world second boundaries and the first charge
        // can come within a second of activating. The cost is a fraction of max Magicule, so a max
        // of 10000 at 0.01 costs 100.
        if (time % 20L == 0L && !pay(sleigh, player, EnergyHelper.getMaxMagicule(player) * drain(form, cfg))) {
            end(sleigh, player); // cannot pay the drain: the form ends
            return;
        }
        // Every 10 ticks, the phoenix burns with fire and the dragon deals player attack damage.
        if (time % 10L == 0L) {
            if (form == Form.PHOENIX)
                burn(player, cfg.phoenixBurnRadius, cfg.phoenixBurnDamage, true);
            else if (form == Form.RED_DRAGON)
                burn(player, cfg.dragonBodyRadius, cfg.dragonBodyDamage, false);
        }
    }

    /** cost drains the stored weak heart first, then the player's Magicule */
    private static boolean pay(ManasSkillInstance sleigh, ServerPlayer player, double cost) {
        // The weak heart pays first. With 30 stored and a cost of 100, the heart drops to 0 and 70
        // comes from Magicule. If Magicule is below 70 this returns false and the heart stays
        // spent.
        double stored = SleighBeggyCombat.weakHeart(sleigh);
        double fromHeart = Math.min(stored, cost);
        if (fromHeart > 0D)
            SleighBeggyCombat.setWeakHeart(sleigh, player, stored - fromHeart);
        double rest = cost - fromHeart;
        if (rest <= 0D) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() < rest) return false;
        existence.setMagicule(existence.getMagicule() - rest);
        existence.markDirty();
        return true;
    }

    /**
     * Damages mobs hostile to her within the radius: fire damage plus ignition for the phoenix, player
     * attack damage for the dragon body. Players and her subordinates are spared; iframes are ignored.
     */
    private static void burn(ServerPlayer player, double radius, double damage, boolean fire) {
        // inflate makes a box, so corners reach past the radius.
        for (LivingEntity other : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                e -> e != player && e.isAlive())) {
            // A mob counts as hostile if it is an Enemy or is targeting her. Players are always
            // skipped.
            boolean hostile = other instanceof Enemy
                    || (other instanceof Mob mob && mob.getTarget() == player);
            if (!hostile || other instanceof Player) continue;
            if (OwnershipCompatHelper.isSubordinate(player, other)) continue;
            // Resetting iframes lets the 10-tick aura land despite other recent damage.
            other.invulnerableTime = 0; // ignore iframes
            // Ignition needs a successful hurt and the fire form.
            if (other.hurt(fire ? player.damageSources().inFire() : player.damageSources().playerAttack(player), (float) damage)
                    && fire)
                other.igniteForSeconds(3F);
        }
    }

    /** ends the form and starts its cooldown */
    public static void end(@Nullable ManasSkillInstance sleigh, ServerPlayer player) {
        // restore is a no-op without a form, but the cooldown and sound still apply.
        restore(player);
        if (sleigh != null) {
            // A negative config value is clamped to 0. The cooldown is in ticks of game time.
            sleigh.getOrCreateTag().putLong(TAG_READY_AT,
                    player.level().getGameTime() + Math.max(0, SleighBeggyConfig.get().formCooldown));
            sleigh.markDirty();
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    private static void restore(ServerPlayer player) {
        // remove yields null when no form is held, so repeated calls do nothing.
        State state = ACTIVE.remove(player.getUUID());
        if (state == null) return;
        player.getAbilities().setFlyingSpeed(DEFAULT_FLY_SPEED); // vanilla default
        // Flight is removed only if the player lacked it before and is neither creative nor
        // spectator.
        if (!state.couldFly() && !player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
        }
        player.onUpdateAbilities();
        player.fallDistance = 0F;
        sync(player, null);
    }

    /** form change to self and trackers */
    private static void sync(ServerPlayer player, @Nullable Form form) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ChiseFormPacket(player.getId(), form == null ? -1 : form.ordinal()));
    }


    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking an active owner gets the current form, because sync only
        // reaches trackers present at the change.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer owner
                && active(owner)) {
            PacketDistributor.sendToPlayer(viewer,
                    new ChiseFormPacket(owner.getId(), form(owner).ordinal()));
        }
    }

    /** logout drops the form and restores the previous flight ability */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This restores without the skill instance, so no cooldown is set and no sound plays.
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }


    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }


    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }

    /** phoenix and astral forms cannot attack */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // This cancels melee attacks made by the player.
        Form form = form(event.getEntity());
        if (form == Form.PHOENIX || form == Form.ASTRAL)
            event.setCanceled(true);
    }

    /** phoenix ignores fire damage; red dragon multiplies its direct melee damage */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Fire-tagged damage is cancelled before it applies.
        if (form(victim) == Form.PHOENIX && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            event.setCanceled(true);
            return;
        }
        // Only hits whose attacker is also the direct entity are multiplied, so projectiles are
        // excluded.
        if (event.getSource().getEntity() instanceof Player attacker
                && event.getSource().getDirectEntity() == attacker
                && form(attacker) == Form.RED_DRAGON)
            event.setAmount((float) (event.getAmount() * SleighBeggyConfig.get().dragonMeleeMultiplier));
    }
}
