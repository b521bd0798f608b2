/*
 * Registers the light spells as ManasSkill entries, plus two projectile entity types, each through
 * its own deferred register under the trnightmare namespace. Class loading queues all holders, and
 * init must attach both registers to the mod event bus so that both the skills and the entity
 * types get created. spells returns only the skill holders, not the entity types. The entity types
 * are built lazily inside suppliers, so the projectile classes are not touched until entity-type
 * registration runs.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.light.BlindingFlashMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.DaybreakMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.JewelRainMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.LightspeedStepMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.PhotonBarrageMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.RefractionVeilMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LuminMagics {

    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    /**
     * This is a separate register because entity types live in their own vanilla registry. It
     * shares the namespace, so trnightmare:radiant_spear exists once as a skill and once as an
     * entity type without clashing.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    public static final DeferredHolder<ManasSkill, BlindingFlashMagic> BLINDING_FLASH =
            SPELLS.register("blinding_flash", BlindingFlashMagic::new);

    public static final DeferredHolder<ManasSkill, PhotonBarrageMagic> PHOTON_BARRAGE =
            SPELLS.register("photon_barrage", PhotonBarrageMagic::new);

    public static final DeferredHolder<ManasSkill, LightspeedStepMagic> LIGHTSPEED_STEP =
            SPELLS.register("lightspeed_step", LightspeedStepMagic::new);

    public static final DeferredHolder<ManasSkill, RefractionVeilMagic> REFRACTION_VEIL =
            SPELLS.register("refraction_veil", RefractionVeilMagic::new);

    /**
     * This holder and LIGHT_SWORD use fully qualified class names instead of imports. They still
     * register into the same SPELLS register as the other light spells.
     */
    public static final DeferredHolder<ManasSkill, com.github.ixrotro.trnightmare.ability.magic.light.RadiantSpearMagic> RADIANT_SPEAR =
            SPELLS.register("radiant_spear", com.github.ixrotro.trnightmare.ability.magic.light.RadiantSpearMagic::new);

    public static final DeferredHolder<ManasSkill, com.github.ixrotro.trnightmare.ability.magic.light.LightSwordMagic> LIGHT_SWORD =
            SPELLS.register("light_sword", com.github.ixrotro.trnightmare.ability.magic.light.LightSwordMagic::new);

    public static final DeferredHolder<ManasSkill, JewelRainMagic> JEWEL_RAIN =
            SPELLS.register("jewel_rain", JewelRainMagic::new);
    public static final DeferredHolder<ManasSkill, DaybreakMagic> DAYBREAK =
            SPELLS.register("daybreak", DaybreakMagic::new);

    /**
     * Photon bolt projectile with a 0.3 by 0.3 block hitbox, tracked by clients within 8 chunks.
     * Its position and velocity are sent every tick so fast movement stays smooth. noSave means it
     * is dropped when its chunk unloads instead of being written to disk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.lumin.PhotonBoltEntity>> PHOTON_BOLT =
            ENTITIES.register("photon_bolt", () -> EntityType.Builder
                    .<com.github.ixrotro.trnightmare.entity.lumin.PhotonBoltEntity>of(
                            com.github.ixrotro.trnightmare.entity.lumin.PhotonBoltEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(true)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "photon_bolt").toString())
            );

    /**
     * Same settings as the photon bolt except for a 0.5 block hitbox. The string passed to build
     * repeats the registry id, trnightmare:radiant_spear.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.lumin.RadiantSpearEntity>> RADIANT_SPEAR_PROJECTILE =
            ENTITIES.register("radiant_spear", () -> EntityType.Builder
                    .<com.github.ixrotro.trnightmare.entity.lumin.RadiantSpearEntity>of(
                            com.github.ixrotro.trnightmare.entity.lumin.RadiantSpearEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(true)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "radiant_spear").toString())
            );

    /**
     * Returns only the skill holders. PHOTON_BOLT and RADIANT_SPEAR_PROJECTILE belong to ENTITIES
     * and never appear in this collection.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Both registers must be attached. Skipping ENTITIES would leave the two projectile holders
     * unbound, and reading them would fail.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
        ENTITIES.register(modEventBus);
    }
}
