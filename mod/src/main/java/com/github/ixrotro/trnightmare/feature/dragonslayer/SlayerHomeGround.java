/*
 * Boosts damage from slayer spells when the caster stands in conditions that match the spell's
 * element. onIncomingDamage gets the ability instance behind a Tensura damage source and turns its
 * skill id into a Home through the arcane or the dragon element table. atHome then tests the
 * caster's biome, dimension, height, light, weather or moon phase for that Home. On a match the
 * damage is scaled by one plus the configured bonus, and config values are fetched through cfg on
 * every call.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSpell;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import org.jetbrains.annotations.Nullable;

/**
 * Slayer arts hit harder when their caster stands on ground that suits the
 * spell's element. The bonus and the height and light thresholds come from
 * the home-ground config.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "trnightmare")
public final class SlayerHomeGround {

    /** The element grounds the slayers can stand on. */
    public enum Home { FIRE, ICE, SKY, LIGHTNING, LIGHT, DARK, VOID, WOOD, POISON, DEEP, SAND, BLOOD, NUCLEAR, STAR }

    /**
     * No instances are made; every member is static.
     */
    private SlayerHomeGround() {}

    private static NightmareSlayerArtsMagicConfig.HomeGround cfg() {
        return NightmareSlayerArtsMagicConfig.get().HomeGround;
    }

    /** The home ground a slayer spell answers to, or {@code null} if it has none. */
    public static @Nullable Home home(@Nullable net.minecraft.resources.ResourceLocation spell) {
        if (spell == null) return null;
        // Arcane spells are resolved first, so an arcane spell never reaches the dragon table,
        // even when its element maps to no Home.
        ArcaneSpell arcane = ArcaneSpell.of(spell);
        if (arcane != null) return of(arcane.element());
        DragonElement dragon = DragonElement.ofSpell(spell);
        return dragon == null ? null : of(dragon);
    }

    private static Home of(ArcaneSlayerElement element) {
        // An exhaustive switch expression: adding an ArcaneSlayerElement constant without a case
        // here fails to compile.
        return switch (element) {
            case FIRE_GOD -> Home.FIRE;
            case ICE_DEVIL -> Home.ICE;
            case LIGHTNING_GOD -> Home.LIGHTNING;
            case LIGHT_GOD, HOLY_DEVIL -> Home.LIGHT;
            case DARK_GOD -> Home.DARK;
            case SKY_GOD -> Home.SKY;
            // Several elements share one Home, so they all get the bonus from the same condition.
            case GRAVITY_GOD, GRAVITY_DRAGON, SPACE_DEVIL -> Home.VOID;
            case WOOD_DRAGON -> Home.WOOD;
            case CRYSTAL_DEVIL, GOLD_DEVIL -> Home.DEEP;
            case SAND_DEVIL -> Home.SAND;
            case BLOOD_DEVIL -> Home.BLOOD;
            case NUCLEAR_GOD -> Home.NUCLEAR;
            case STAR_DEVIL -> Home.STAR;
            // A null Home means the spell never gets a home-ground bonus.
            case ARCANE_DRAGON -> null; // no home ground
        };
    }

    private static Home of(DragonElement element) {
        // Also exhaustive over DragonElement, so every new constant needs a case.
        return switch (element) {
            case FIRE -> Home.FIRE;
            case LIGHTNING -> Home.LIGHTNING;
            case SHADOW -> Home.DARK;
            case WHITE -> Home.LIGHT;
            case WOOD -> Home.WOOD;
            case IRON -> Home.DEEP;
            case POISON -> Home.POISON;
            case SKY -> Home.SKY;
            case GRAVITY -> Home.VOID;
            case ARCANE -> null; // no home ground
        };
    }

    /** Whether the entity stands on the given element's ground. */
    public static boolean atHome(net.minecraft.world.entity.LivingEntity entity, Home home) {
        net.minecraft.world.level.Level level = entity.level();
        net.minecraft.core.BlockPos pos = entity.blockPosition();
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = level.getBiome(pos);
        NightmareSlayerArtsMagicConfig.HomeGround c = cfg();
        // In a dimension without skylight, LIGHT, STAR and BLOOD can never hold, and DARK can hold
        // only through the brightness check.
        boolean sky = level.dimensionType().hasSkyLight();
        return switch (home) {
            // Any one of three conditions is enough; for example, a biome base temperature of 2.0
            // passes the inclusive 1.5 threshold even with no lava nearby.
            case FIRE -> level.dimension() == net.minecraft.world.level.Level.NETHER
                    || biome.value().getBaseTemperature() >= 1.5F
                    || nearLava(level, pos);
            // The cutoff is strict, so 0.15 itself fails; both the block underfoot and the block
            // at the feet are checked, since a snow layer sits in the feet block.
            case ICE -> biome.value().getBaseTemperature() < 0.15F
                    || cold(level.getBlockState(pos.below()))
                    || cold(level.getBlockState(pos));
            // Open sky at or above the configured height.
            case SKY -> pos.getY() >= c.skyHeight && level.canSeeSky(pos);
            // Raining on the caster, but not thundering.
            case LIGHTNING -> level.isRainingAt(pos.above()) && !level.isThundering();
            // Checked one block up, at head height, so a roof directly overhead blocks the bonus.
            case LIGHT -> sky && level.isDay() && level.canSeeSky(pos.above());
            // The brightness branch works in any dimension, so a dark cave counts at midday.
            case DARK -> (sky && !level.isDay()) || level.getMaxLocalRawBrightness(pos) <= c.darkLight;
            case VOID -> level.dimension() == net.minecraft.world.level.Level.END;
            case WOOD -> biome.is(net.minecraft.tags.BiomeTags.IS_FOREST)
                    || biome.is(net.minecraft.tags.BiomeTags.IS_JUNGLE)
                    || biome.is(net.minecraft.tags.BiomeTags.IS_TAIGA);
            case POISON -> biome.is(net.minecraft.world.level.biome.Biomes.SWAMP)
                    || biome.is(net.minecraft.world.level.biome.Biomes.MANGROVE_SWAMP);
            // Below the configured depth with no sky overhead.
            case DEEP -> pos.getY() < c.deepHeight && !level.canSeeSky(pos);
            case SAND -> biome.is(com.github.ixrotro.trnightmare.feature.weather.Sandstorm.BIOMES);
            // Full-moon nights in a dimension with skylight.
            case BLOOD -> sky && !level.isDay() && level.getMoonPhase() == 0;
            // The Nether also satisfies FIRE, so both Homes hold there.
            case NUCLEAR -> level.dimension() == net.minecraft.world.level.Level.NETHER;
            case STAR -> sky && !level.isDay() && level.canSeeSky(pos.above());
        };
    }

    /** Ice or snow blocks. */
    private static boolean cold(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(net.minecraft.tags.BlockTags.ICE)
                || state.is(net.minecraft.tags.BlockTags.SNOW);
    }

    /** Any lava within a 7x4x7 box around the position. */
    private static boolean nearLava(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // Bounds are inclusive: x and z run from -3 to 3 and y from -2 to 1, giving 7 x 4 x 7 =
        // 196 positions. The iterator reuses one mutable position, so p must not be stored.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                pos.offset(-3, -2, -3), pos.offset(3, 1, 3))) {
            if (level.getFluidState(p).is(net.minecraft.tags.FluidTags.LAVA)) return true;
        }
        return false;
    }

    /** A slayer spell cast by an attacker standing on its home ground bites harder. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        NightmareSlayerArtsMagicConfig.HomeGround c = cfg();
        // Any failed guard leaves the amount untouched; with LOW priority this handler runs after
        // normal-priority handlers and scales whatever amount they left.
        if (!c.enabled || c.damageBonus <= 0
                || event.getAmount() <= 0.0F
                || !(event.getSource() instanceof TensuraDamageSource source)
                || !(event.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker)
                || attacker.level().isClientSide()) {
            return;
        }
        io.github.manasmods.manascore.skill.api.ManasSkillInstance instance = source.tensura$getAbilityInstance();
        // Tensura damage with no ability instance behind it gets no bonus.
        if (instance == null) return;
        Home home = home(instance.getSkill().getRegistryName());
        if (home != null && atHome(attacker, home)) {
            // The multiplier is worked out in double before the cast; for example, 10 damage with
            // a bonus of 0.25 becomes 12.5.
            event.setAmount(event.getAmount() * (float) (1.0 + c.damageBonus));
        }
    }
}
