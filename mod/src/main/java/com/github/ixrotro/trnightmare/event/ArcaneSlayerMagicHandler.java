package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerMagicBase;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSpell;
import com.github.ixrotro.trnightmare.ability.magic.slayer.DevilSlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.GodSlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SchoolSlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerForms;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerCategory;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerFuel;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class ArcaneSlayerMagicHandler {
    /**
     * Game time of the last eaten bolt, kept in the entity's persistent data to throttle feeding.
     */
    private static final String TAG_LAST_STRIKE = "trnightmare.god_slayer.last_strike";

    private ArcaneSlayerMagicHandler() {
    }

    // ===================================================================================
    // Per-tick driver for the Slayer Arts engines, and cleanup when the server stops.
    // ===================================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick's work, for all engines in this fixed order.
        SlayerArts.tick(event.getServer());
        GodSlayerArts.tickAll(event.getServer());
        DevilSlayerArts.tickAll(event.getServer());
        SchoolSlayerArts.tickAll(event.getServer());
        SlayerForms.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs after the server has stopped, so a world opened later in the same process starts
        // with every engine cleared.
        SlayerArts.clear();
        GodSlayerArts.clear();
        DevilSlayerArts.clear();
        SchoolSlayerArts.clear();
        SlayerForms.clear();
    }

    // ===================================================================================
    // Damage classification helpers
    // ===================================================================================

    /**
     * True when the damage comes from an ability instance whose skill is a Slayer art of the
     * {@link SlayerCategory#GOD} category. Such damage is not blocked by the elemental immunities.
     */
    public static boolean godSource(DamageSource source) {
        // Every source is cast, so every DamageSource reaching this handler must implement
        // TensuraDamageSource. A null ability instance means the damage did not come from a skill.
        ManasSkillInstance instance = ((TensuraDamageSource) source).tensura$getAbilityInstance();
        return instance != null && instance.getSkill() instanceof ArcaneSlayerMagicBase base
                && base.element().category() == SlayerCategory.GOD;
    }

    private static boolean fire(DamageSource s) {
        return s.is(DamageTypeTags.IS_FIRE) || s.is(TensuraDamageTypes.FIRE_ELEMENTAL) || s.is(TensuraDamageTypes.BURN);
    }
    private static boolean lightning(DamageSource s) {
        return s.is(DamageTypeTags.IS_LIGHTNING) || s.is(DamageTypes.LIGHTNING_BOLT) || s.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL);
    }
    private static boolean wind(DamageSource s) {
        return s.is(TensuraDamageTypes.WIND_ELEMENTAL) || s.is(TensuraDamageTypes.WIND_BREATH) || s.is(TensuraDamageTypes.DEATH_TORNADO);
    }
    private static boolean cold(DamageSource s) {
        return s.is(DamageTypeTags.IS_FREEZING) || s.is(TensuraDamageTypes.ICE_ELEMENTAL) || s.is(TensuraDamageTypes.ICE_BREATH);
    }

    /** True while the victim is immune to cold: devil-slayer mode toggled, or knows Ice Devil with cold immunity on. */
    public static boolean coldImmune(LivingEntity victim) {
        // The Ice Devil path depends on the ice config flags. Devil Slayer mode alone grants cold
        // immunity whatever those flags are.
        NightmareSlayerArtsMagicConfig.IceAppetite ice = SlayerArts.cfg().IceAppetite;
        if (ice.enabled && ice.coldImmunity && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.ICE_DEVIL)) {
            return true;
        }
        return SlayerArts.toggled(victim, ArcaneSpell.DEVIL_SLAYER_MODE);
    }

    // ===================================================================================
    // Damage prevention — elemental immunities granted by the known appetites.
    // ===================================================================================

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Immunities are decided on the server only. The client never cancels damage here.
        if (victim.level().isClientSide()) return;
        DamageSource source = event.getSource();
        // God slayer arts bypass all immunities below.
        if (godSource(source)) {
            return;
        }

        NightmareSlayerArtsMagicConfig cfg = SlayerArts.cfg();
        if (fire(source) && cfg.FireAppetite.enabled && cfg.FireAppetite.fireImmunity
                && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.FIRE_GOD)) {
            event.setCanceled(true); return;
        }
        if (lightning(source) && cfg.LightningAppetite.enabled && cfg.LightningAppetite.lightningImmunity
                && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.LIGHTNING_GOD)) {
            event.setCanceled(true); return;
        }
        if (wind(source) && cfg.SkyAppetite.enabled && cfg.SkyAppetite.windImmunity
                && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.SKY_GOD)) {
            event.setCanceled(true); return;
        }
        if (cold(source) && coldImmune(victim)) {
            event.setCanceled(true); return;
        }
        // Light (light god), darkness (dark god), holy (holy devil) and earth (crystal devil) immunities.
        if ((source.is(TensuraDamageTypes.LIGHT_ELEMENTAL) && lightImmune(victim))
                || (source.is(TensuraDamageTypes.DARKNESS_ELEMENTAL) && darkImmune(victim))
                || (source.is(TensuraDamageTypes.HOLY_DAMAGE) && holyImmune(victim))
                || (source.is(TensuraDamageTypes.EARTH_ELEMENTAL) && earthImmune(victim))) {
            event.setCanceled(true); return;
        }
        // School Slayer Arts immunity: blood (blood devil), earth (sand devil + gold devil + wood dragon), gravity
        // (gravity god + gravity dragon), nuclear (nuclear god), space (space devil), and star (star devil).
        if (((source.is(TensuraDamageTypes.BLOOD_RAY) || source.is(TensuraDamageTypes.BLOOD_DRAIN))
                        && schoolImmune(victim, ArcaneSlayerElement.BLOOD_DEVIL))
                || (source.is(TensuraDamageTypes.EARTH_ELEMENTAL)
                        && (schoolImmune(victim, ArcaneSlayerElement.SAND_DEVIL)
                            || schoolImmune(victim, ArcaneSlayerElement.GOLD_DEVIL)
                            || schoolImmune(victim, ArcaneSlayerElement.WOOD_DRAGON)))
                || (gravity(source)
                        && (schoolImmune(victim, ArcaneSlayerElement.GRAVITY_GOD)
                            || schoolImmune(victim, ArcaneSlayerElement.GRAVITY_DRAGON)))
                || (source.is(NightmareDamageTypes.NUCLEAR) && schoolImmune(victim, ArcaneSlayerElement.NUCLEAR_GOD))
                || (source.is(TensuraDamageTypes.SPACE_ELEMENTAL) && schoolImmune(victim, ArcaneSlayerElement.SPACE_DEVIL))
                || (source.is(NightmareDamageTypes.STAR) && schoolImmune(victim, ArcaneSlayerElement.STAR_DEVIL))) {
            event.setCanceled(true);
        }
    }

    private static boolean gravity(DamageSource s) {
        return s.is(TensuraDamageTypes.GRAVITY_ELEMENTAL) || s.is(TensuraDamageTypes.GRAVITY_EXPLODE)
                || s.is(TensuraDamageTypes.GRAVITY_PRESS);
    }

    /** True while the school's appetite is enabled with immunity on and the victim knows the element. */
    private static boolean schoolImmune(LivingEntity victim, ArcaneSlayerElement school) {
        // The appetite is null for elements that have no school appetite, and such elements never
        // grant immunity.
        NightmareSlayerArtsMagicConfig.SchoolAppetite a = SlayerForms.appetite(school);
        return a != null && a.enabled && a.immunity && ArcaneSlayerAppetiteMagic.knows(victim, school);
    }

    /** True while light immunity applies (appetite enabled, immunity on, victim knows Light God). */
    private static boolean lightImmune(LivingEntity victim) {
        NightmareSlayerArtsMagicConfig.LightAppetite a = SlayerArts.cfg().LightAppetite;
        return a.enabled && a.lightImmunity && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.LIGHT_GOD);
    }

    /** True while darkness immunity applies (appetite enabled, immunity on, victim knows Dark God). */
    private static boolean darkImmune(LivingEntity victim) {
        NightmareSlayerArtsMagicConfig.DarkAppetite a = SlayerArts.cfg().DarkAppetite;
        return a.enabled && a.darkImmunity && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.DARK_GOD);
    }

    /** True while holy immunity applies (appetite enabled, immunity on, victim knows Holy Devil). */
    private static boolean holyImmune(LivingEntity victim) {
        NightmareSlayerArtsMagicConfig.HolyAppetite a = SlayerArts.cfg().HolyAppetite;
        return a.enabled && a.holyImmunity && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.HOLY_DEVIL);
    }

    /** True while earth immunity applies (appetite enabled, immunity on, victim knows Crystal Devil). */
    private static boolean earthImmune(LivingEntity victim) {
        NightmareSlayerArtsMagicConfig.CrystalAppetite a = SlayerArts.cfg().CrystalAppetite;
        return a.enabled && a.earthImmunity && ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.CRYSTAL_DEVIL);
    }

    // ===================================================================================
    // Carapace and form absorption of incoming damage.
    // ===================================================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCarapace(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!victim.level().isClientSide() && event.getAmount() > 0 && SchoolSlayerArts.carapaced(victim)) {
            // Carapace absorbs first. The form check below re-reads the amount, so forms only see
            // what is left, and they are skipped if the carapace soaked up all of it.
            event.setAmount(SchoolSlayerArts.absorb(victim, event.getSource(), event.getAmount()));
        }
        if (!victim.level().isClientSide() && event.getAmount() > 0) {
            event.setAmount(SlayerForms.absorb(victim, event.getSource(), event.getAmount()));
        }
    }

    // ===================================================================================
    // Plain melee hits (no ability instance) are passed to the arts.
    // ===================================================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMelee(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.level().isClientSide() || event.getAmount() <= 0.0F) return;
        // The attacker must also be the direct entity, so projectiles and other indirect hits are
        // left out even when a living entity owns them.
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker) return;
        if (!source.is(DamageTypes.PLAYER_ATTACK) && !source.is(DamageTypes.MOB_ATTACK)
                && !source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)) return;
        // Damage carrying an ability instance is a skill hit, not a plain melee swing, and is left
        // to the skill itself.
        if (((TensuraDamageSource) source).tensura$getAbilityInstance() != null) return;
        SlayerArts.onMelee(attacker, target, event.getAmount());
    }

    // ===================================================================================
    // Passive immunities that block an applied debuff outright.
    // ===================================================================================

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        var effect = event.getEffectInstance().getEffect().value();
        if ((effect == TensuraMobEffects.CHILL.get() || effect == TensuraMobEffects.FROST.get()) && coldImmune(entity)) {
            // Chill and frost are blocked under the same cold immunity that cancels cold damage.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        // Light, darkness, holy and earth immunities also block their matching debuffs.
        if ((effect == TensuraMobEffects.FLASHED_BLINDNESS.get() && lightImmune(entity))
                || (effect == TensuraMobEffects.TRUE_BLINDNESS.get() && darkImmune(entity))
                || (effect == TensuraMobEffects.HOLY_DAMAGE.get() && holyImmune(entity))
                || (effect == TensuraMobEffects.PETRIFICATION.get() && earthImmune(entity))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        // School Slayer Arts status immunity: bleeding (blood devil), petrification (sand + gold devil), heavy gravity /
        // gravity pin (gravity god + dragon), magicule poison (nuclear god), vine rooted (wood dragon),
        // spatial blockade (space devil), magic interference (star devil).
        if ((effect == NightmareMobEffects.BLEEDING.get() && schoolImmune(entity, ArcaneSlayerElement.BLOOD_DEVIL))
                || (effect == TensuraMobEffects.PETRIFICATION.get()
                        && (schoolImmune(entity, ArcaneSlayerElement.SAND_DEVIL)
                            || schoolImmune(entity, ArcaneSlayerElement.GOLD_DEVIL)))
                || ((effect == NightmareMobEffects.HEAVY_GRAVITY.get() || effect == NightmareMobEffects.GRAVITY_PIN.get())
                        && (schoolImmune(entity, ArcaneSlayerElement.GRAVITY_GOD)
                            || schoolImmune(entity, ArcaneSlayerElement.GRAVITY_DRAGON)))
                || (effect == TensuraMobEffects.MAGICULE_POISON.get() && schoolImmune(entity, ArcaneSlayerElement.NUCLEAR_GOD))
                || (effect == NightmareMobEffects.VINE_ROOTED.get() && schoolImmune(entity, ArcaneSlayerElement.WOOD_DRAGON))
                || (effect == TensuraMobEffects.SPATIAL_BLOCKADE.get() && schoolImmune(entity, ArcaneSlayerElement.SPACE_DEVIL))
                || (effect == TensuraMobEffects.MAGIC_INTERFERENCE.get() && schoolImmune(entity, ArcaneSlayerElement.STAR_DEVIL))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // ===================================================================================
    // Lightning God Slayer — a lightning strike is eaten instead of hitting.
    // ===================================================================================

    @SubscribeEvent
    public static void onStruckByLightning(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        NightmareSlayerArtsMagicConfig.LightningAppetite cfg = SlayerArts.cfg().LightningAppetite;
        if (!cfg.enabled || !ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.LIGHTNING_GOD)) return;

        // The bolt is cancelled before the throttle check, so a bolt that arrives too soon still
        // does no harm; only feeding is throttled. The lightningImmunity flag is not checked here,
        // only the appetite's enabled flag.
        event.setCanceled(true); // lightning god slayer eats the bolt instead of being struck
        long now = level.getGameTime();
        // getLong gives 0 when the tag is missing, so the first bolt feeds once game time is at
        // least 10. Example: last bolt eaten at tick 1000, next at 1005 is skipped (5 < 10), next
        // at 1010 feeds.
        if (now - victim.getPersistentData().getLong(TAG_LAST_STRIKE) < 10L) return; // throttle chained strikes
        victim.getPersistentData().putLong(TAG_LAST_STRIKE, now);

        ArcaneSlayerAppetiteMagic.feed(level, victim, ArcaneSlayerElement.LIGHTNING_GOD,
                cfg.magiculePerStrike, 1.4F);
        // A null player sends the sound to everyone nearby, including the victim.
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    // ===================================================================================
    // Food eating — right click to eat the appetite's food.
    // ===================================================================================

    /** Configured magicule value per ice source. Returns 0 for non-ice sources. */
    private static double iceValue(Item item, NightmareSlayerArtsMagicConfig.IceAppetite c) {
        if (item == Items.BLUE_ICE) return c.magiculePerBlueIce;
        // The tier comes from the item's default stack, so components on the held stack do not
        // affect it. Blue ice is checked before the tier lookup.
        return switch (SlayerFuel.Kind.ICE.tier(item.getDefaultInstance())) {
            case 1 -> c.magiculePerSnowball;
            case 2 -> c.magiculePerIce;
            case 3 -> c.magiculePerPackedIce;
            default -> 0.0;
        };
    }

    /** Configured magicule value per Holy-Devil food. Returns 0 for other items. */
    private static double holyValue(Item item, NightmareSlayerArtsMagicConfig.HolyAppetite c) {
        if (item == NightmareMobDrops.HOLY_ESSENCE.get()) return c.magiculePerEssence;
        if (item == Items.GOLDEN_APPLE) return c.magiculePerGoldenApple;
        if (item == Items.ENCHANTED_GOLDEN_APPLE) return c.magiculePerEnchantedApple;
        return 0.0;
    }

    /** Configured magicule value per Crystal-Devil food. Returns 0 for other items. */
    private static double crystalValue(Item item, NightmareSlayerArtsMagicConfig.CrystalAppetite c) {
        if (item == Items.AMETHYST_SHARD) return c.magiculePerAmethyst;
        if (item == Items.QUARTZ) return c.magiculePerQuartz;
        if (item == Items.DIAMOND) return c.magiculePerDiamond;
        if (item == Items.ECHO_SHARD) return c.magiculePerEchoShard;
        return 0.0;
    }

    /**
     * A resolved appetite bite: which element feeds, the magicule it grants, the eat cooldown length,
     * whether eating requires sneaking, and the item(s) to apply the cooldown to.
     */
    private record Bite(ArcaneSlayerElement element, double value, int cooldown, boolean sneak, List<Item> foods) {}

    /**
     * A School-Slayer bite for the held stack: the first element whose appetite is enabled, whose food tier
     * for the stack is positive and which the player knows. Returns null if none matches.
     */
    @Nullable
    private static Bite schoolBite(Player player, ItemStack stack) {
        // Elements are tried in enum order. When one stack is food for several known, enabled
        // elements, the first in that order wins.
        for (ArcaneSlayerElement el : ArcaneSlayerElement.values()) {
            NightmareSlayerArtsMagicConfig.SchoolAppetite a = SlayerForms.appetite(el);
            if (a == null || !a.enabled) continue;
            int tier = SlayerForms.foodTier(el, stack);
            if (tier <= 0) continue;
            if (!ArcaneSlayerAppetiteMagic.knows(player, el)) continue;
            // Any tier of 3 or more pays the large value.
            double value = tier == 1 ? a.magiculeSmall : tier == 2 ? a.magiculeMedium : a.magiculeLarge;
            return new Bite(el, value, a.cooldownTicks,
                    SlayerForms.foodNeedsSneak(el) || stack.isDamageableItem(),
                    java.util.List.of(stack.getItem()));
        }
        return null;
    }

    /**
     * Maps a held item to its Ice, Holy or Crystal appetite bite, or null if it isn't one of their foods.
     * Ice is checked first; snowballs and snow need sneaking, Holy foods always do.
     */
    @Nullable
    private static Bite bite(Item item) {
        NightmareSlayerArtsMagicConfig c = SlayerArts.cfg();

        // Ice is checked before Holy and Crystal. A configured value of zero or less makes the
        // item fall through, as if it were not food.
        if (c.IceAppetite.enabled && iceValue(item, c.IceAppetite) > 0) {
            return new Bite(ArcaneSlayerElement.ICE_DEVIL, iceValue(item, c.IceAppetite), c.IceAppetite.cooldownTicks,
                    item == Items.SNOWBALL || item == Items.SNOW, SlayerFuel.Kind.ICE.items());
        }
        if (c.HolyAppetite.enabled && holyValue(item, c.HolyAppetite) > 0) {
            return new Bite(ArcaneSlayerElement.HOLY_DEVIL, holyValue(item, c.HolyAppetite), c.HolyAppetite.cooldownTicks,
                    true, java.util.List.of(NightmareMobDrops.HOLY_ESSENCE.get(), Items.GOLDEN_APPLE,
                            Items.ENCHANTED_GOLDEN_APPLE));
        }
        if (c.CrystalAppetite.enabled && crystalValue(item, c.CrystalAppetite) > 0) {
            return new Bite(ArcaneSlayerElement.CRYSTAL_DEVIL, crystalValue(item, c.CrystalAppetite), c.CrystalAppetite.cooldownTicks,
                    false, java.util.List.of(Items.AMETHYST_SHARD, Items.QUARTZ, Items.DIAMOND, Items.ECHO_SHARD));
        }
        return null;
    }

    /**
     * Right click to eat an appetite food: cancels the use, puts the food items on cooldown, spawns item
     * particles at the mouth, grants the magicule, plays the eating sounds, consumes one item (outside
     * creative) and swings the arm.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // A match from bite() is kept even if the player doesn't know that element, and the check
        // below then returns. School appetites are never tried for an item that is an enabled Ice,
        // Holy or Crystal food.
        Bite bite = bite(stack.getItem());
        // Otherwise try the School Slayer appetites.
        if (bite == null) bite = schoolBite(player, stack);
        // The cooldown is read from the held item. Since it is put on every food in the bite,
        // eating one Ice food also blocks the other Ice foods.
        if (bite == null || (bite.sneak() && !player.isShiftKeyDown()) || player.getCooldowns().isOnCooldown(stack.getItem())) return; // vanilla use (sneak gates sneak-only foods)
        if (!ArcaneSlayerAppetiteMagic.knows(player, bite.element())) return; // your hands can't eat this

        // SUCCESS marks the click as handled, so no other use of the item follows it.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Both sides cancel, so the vanilla use (throwing a snowball, eating an apple) runs on
        // neither. Only the server applies the cooldown, feeding, sounds and item use below.
        if (!(player.level() instanceof ServerLevel level)) return;

        int cd = bite.cooldown();
        // A cooldown of zero or less puts nothing on cooldown, so the food can be eaten again at
        // once.
        if (cd > 0) {
            for (Item f : bite.foods()) player.getCooldowns().addCooldown(f, cd); // shared across the bite's foods
        }

        Vec3 look = player.getLookAngle();
        // 0.4 blocks ahead along the look direction and 0.15 below the eyes, near the mouth.
        Vec3 mouth = player.getEyePosition().add(look.scale(0.4)).add(0, -0.15, 0);
        // The particle uses a one-item copy made before the shrink below. When the last item is
        // eaten, the particle still shows the food, not an empty stack.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
                mouth.x, mouth.y, mouth.z, 8, 0.12, 0.08, 0.12, 0.05);
        ArcaneSlayerAppetiteMagic.feed(level, player, bite.element(), bite.value(), 1.0F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 0.8F);
        // Holy chimes, Crystal shatters amethyst, and Ice and all school elements fall back to
        // breaking glass.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                switch (bite.element()) {
                    case HOLY_DEVIL -> SoundEvents.AMETHYST_BLOCK_CHIME;
                    case CRYSTAL_DEVIL -> SoundEvents.AMETHYST_BLOCK_BREAK;
                    default -> SoundEvents.GLASS_BREAK;
                },
                SoundSource.PLAYERS, 0.4F, 1.6F);
        // Creative players (instabuild) keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // Passing true also shows the swing to the eating player, not only to the other players
        // watching.
        player.swing(event.getHand(), true);
    }
}
