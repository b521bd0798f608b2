// Stand-in for Tensura's TensuraMobEffects: the mob effects, registered with the mod bus.
package io.github.manasmods.tensura.registry.effect;

import io.github.manasmods.tensura.effect.ability.InstantRegenerationEffect;
import io.github.manasmods.tensura.effect.ability.MagicElementalEffect;
import io.github.manasmods.tensura.effect.debuff.MagicInterferenceEffect;
import io.github.manasmods.tensura.effect.debuff.SleepEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create("tensura", Registries.MOB_EFFECT);

    public static final RegistrySupplier<MobEffect> FEAR = REGISTRY.register("fear", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x6DD9CF));
    public static final RegistrySupplier<MobEffect> RAMPAGE = REGISTRY.register("rampage", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x9AE6A7));
    public static final RegistrySupplier<MobEffect> ANTI_SKILL = REGISTRY.register("anti_skill", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xCE7A29));
    public static final RegistrySupplier<MobEffect> PARALYSIS = REGISTRY.register("paralysis", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x07280E));
    public static final RegistrySupplier<MobEffect> MIND_CONTROL = REGISTRY.register("mind_control", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE5DEFE));
    public static final RegistrySupplier<MobEffect> BLACK_BURN = REGISTRY.register("black_burn", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE86FC2));
    public static final RegistrySupplier<MobEffect> STRENGTHEN = REGISTRY.register("strengthen", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x2A97A3));
    public static final RegistrySupplier<MobEffect> INSANITY = REGISTRY.register("insanity", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xADEBCA));
    public static final RegistrySupplier<MobEffect> FRAGILITY = REGISTRY.register("fragility", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xA9C50E));
    public static final RegistrySupplier<MobEffect> MAGIC_INTERFERENCE = REGISTRY.register("magic_interference", () -> new MagicInterferenceEffect(MobEffectCategory.HARMFUL, 0x4D4283));
    public static final RegistrySupplier<MobEffect> SPATIAL_BLOCKADE = REGISTRY.register("spatial_blockade", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xF7FDE1));
    public static final RegistrySupplier<MobEffect> DROWSINESS = REGISTRY.register("drowsiness", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x279048));
    public static final RegistrySupplier<MobEffect> MOVEMENT_INTERFERENCE = REGISTRY.register("movement_interference", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x04FED8));
    public static final RegistrySupplier<MobEffect> PRESENCE_SENSE = REGISTRY.register("presence_sense", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x9D7D3A));
    public static final RegistrySupplier<MobEffect> MAGICULE_POISON = REGISTRY.register("magicule_poison", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x3BEF3D));
    public static final RegistrySupplier<MobEffect> BURDEN = REGISTRY.register("burden", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x5C7FA6));
    public static final RegistrySupplier<MobEffect> CORROSION = REGISTRY.register("corrosion", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x724D27));
    public static final RegistrySupplier<MobEffect> INFINITE_IMPRISONMENT = REGISTRY.register("infinite_imprisonment", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xA2843F));
    public static final RegistrySupplier<MobEffect> PRESENCE_CONCEALMENT = REGISTRY.register("presence_concealment", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6BBB1A));
    public static final RegistrySupplier<MobEffect> CHILL = REGISTRY.register("chill", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x3C1F86));
    public static final RegistrySupplier<MobEffect> PETRIFICATION = REGISTRY.register("petrification", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x162026));
    public static final RegistrySupplier<MobEffect> INSPIRATION = REGISTRY.register("inspiration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xEFD718));
    public static final RegistrySupplier<MobEffect> INFECTION = REGISTRY.register("infection", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x9399E1));
    public static final RegistrySupplier<MobEffect> SEVERANCE_BLADE = REGISTRY.register("severance_blade", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x8BFDBC));
    public static final RegistrySupplier<MobEffect> TRUE_BLINDNESS = REGISTRY.register("true_blindness", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x98CE53));
    public static final RegistrySupplier<MobEffect> FATAL_POISON = REGISTRY.register("fatal_poison", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xBA138F));
    public static final RegistrySupplier<MobEffect> FUTURE_VISION = REGISTRY.register("future_vision", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x9802EF));
    public static final RegistrySupplier<MobEffect> SILENCE = REGISTRY.register("silence", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x2963D5));
    public static final RegistrySupplier<MobEffect> CURSE = REGISTRY.register("curse", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xBA6C1F));
    public static final RegistrySupplier<MobEffect> CONFUSION = REGISTRY.register("confusion", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x1B7629));
    public static final RegistrySupplier<MobEffect> HAKI_COAT = REGISTRY.register("haki_coat", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6F843D));
    public static final RegistrySupplier<MobEffect> SOUL_DRAIN = REGISTRY.register("soul_drain", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xC788C8));
    public static final RegistrySupplier<MobEffect> AURA_SWORD = REGISTRY.register("aura_sword", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x03C230));
    public static final RegistrySupplier<MobEffect> OGRE_GUILLOTINE = REGISTRY.register("ogre_guillotine", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x0FAFCB));
    public static final RegistrySupplier<MobEffect> ALLY_BOOST = REGISTRY.register("ally_boost", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xE128D2));
    public static final RegistrySupplier<MobEffect> SLEEP = REGISTRY.register("sleep", () -> new SleepEffect(MobEffectCategory.HARMFUL, 0x670114));
    public static final RegistrySupplier<MobEffect> FROST = REGISTRY.register("frost", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xC3CD50));
    public static final RegistrySupplier<MobEffect> REST = REGISTRY.register("rest", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x81CD2F));
    public static final RegistrySupplier<MobEffect> INSTANT_REGENERATION = REGISTRY.register("instant_regeneration", () -> new InstantRegenerationEffect(MobEffectCategory.BENEFICIAL, 0xFCCD07));
    public static final RegistrySupplier<MobEffect> MAD_OGRE = REGISTRY.register("mad_ogre", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xD53F42));
    public static final RegistrySupplier<MobEffect> LUST_EMBRACEMENT = REGISTRY.register("lust_embracement", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x034DE7));
    public static final RegistrySupplier<MobEffect> FLASHED_BLINDNESS = REGISTRY.register("flashed_blindness", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE14B28));
    public static final RegistrySupplier<MobEffect> HOLY_DAMAGE = REGISTRY.register("holy_damage", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x1DA721));
    public static final RegistrySupplier<MobEffect> ANTI_MAGIC = REGISTRY.register("anti_magic", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xF5778B));
    public static final RegistrySupplier<MobEffect> LUST_DRAIN = REGISTRY.register("lust_drain", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xD24EF1));
    public static final RegistrySupplier<MobEffect> ENERGY_BLOCKADE = REGISTRY.register("energy_blockade", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x56EACF));
    public static final RegistrySupplier<MobEffect> DRAGON_MODE = REGISTRY.register("dragon_mode", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x0F13B8));
    public static final RegistrySupplier<MobEffect> SELF_REGENERATION = REGISTRY.register("self_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xA69A5A));
    public static final RegistrySupplier<MobEffect> DISINTEGRATING = REGISTRY.register("disintegrating", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xF9D66B));
    public static final RegistrySupplier<MobEffect> SHADOW_STEP = REGISTRY.register("shadow_step", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6B3FCD));
    public static final RegistrySupplier<MobEffect> WEBBED = REGISTRY.register("webbed", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE6B992));
    public static final RegistrySupplier<MobEffect> MAGICULE_REGENERATION = REGISTRY.register("magicule_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x4D7934));
    public static final RegistrySupplier<MobEffect> OPPRESSION = REGISTRY.register("oppression", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x557A6E));
    public static final RegistrySupplier<MobEffect> WIND_PROTECTION = REGISTRY.register("wind_protection", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x1C83E1));
    public static final RegistrySupplier<MobEffect> MAGIC_BARRIER = REGISTRY.register("magic_barrier", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xB16A95));
    public static final RegistrySupplier<MobEffect> PHYSICAL_BARRIER = REGISTRY.register("physical_barrier", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x520F85));
    public static final RegistrySupplier<MobEffect> MAGIC_AURA = REGISTRY.register("magic_aura", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xEAB5B7));
    public static final RegistrySupplier<MobEffect> BATS_MODE = REGISTRY.register("bats_mode", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x82684C));
    public static final RegistrySupplier<MobEffect> OGRE_BERSERKER = REGISTRY.register("ogre_berserker", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xD29DC1));
    public static final RegistrySupplier<MobEffect> HYPNOSIS = REGISTRY.register("hypnosis", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x0E68C6));
    public static final RegistrySupplier<MobEffect> PROTECTION = REGISTRY.register("protection", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x7A3346));
    public static final RegistrySupplier<MobEffect> MAGIC_ELEMENTAL_TRANSFORMATION = REGISTRY.register("magic_elemental_transformation", () -> new MagicElementalEffect(MobEffectCategory.BENEFICIAL, 0xFBFD70));
    public static final RegistrySupplier<MobEffect> FATE_CHANGE = REGISTRY.register("fate_change", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x31D434));
    public static final RegistrySupplier<MobEffect> GUARDED = REGISTRY.register("guarded", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x38A197));
    public static final RegistrySupplier<MobEffect> EARTH_LOCK = REGISTRY.register("earth_lock", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x7FF3CF));
    public static final RegistrySupplier<MobEffect> BEAST_TRANSFORMATION = REGISTRY.register("beast_transformation", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6BF7FB));
    public static final RegistrySupplier<MobEffect> WARPING = REGISTRY.register("warping", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xCD433F));
    public static final RegistrySupplier<MobEffect> REINFORCEMENT = REGISTRY.register("reinforcement", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x67D133));
    public static final RegistrySupplier<MobEffect> DIAMOND_PATH = REGISTRY.register("diamond_path", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x969353));
    public static final RegistrySupplier<MobEffect> ENGORGEMENT = REGISTRY.register("engorgement", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x72A030));
    public static final RegistrySupplier<MobEffect> SPEARHEAD = REGISTRY.register("spearhead", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x36422B));
    public static final RegistrySupplier<MobEffect> ILLUSION_BOOST = REGISTRY.register("illusion_boost", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xB22D1F));
    public static final RegistrySupplier<MobEffect> FALSIFIER = REGISTRY.register("falsifier", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xBBC945));
    public static final RegistrySupplier<MobEffect> HEALTHCARE = REGISTRY.register("healthcare", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x2077A5));
    public static final RegistrySupplier<MobEffect> ENEMY_SEARCH = REGISTRY.register("enemy_search", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x5BD14D));
    public static final RegistrySupplier<MobEffect> AUDITORY_SENSE = REGISTRY.register("auditory_sense", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xD74EDC));

    /** The registry's holder of the effect (the one active effects are keyed by); the supplier itself before registration. */
    public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> holder) {
        return holder.isPresent() ? BuiltInRegistries.MOB_EFFECT.wrapAsHolder(holder.get()) : holder;
    }

    private TensuraMobEffects() {}
}
