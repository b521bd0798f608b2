/*
 * Registers the sentient boss and dragon clone entity types under the trnightmare namespace. Every
 * type is built by the same humanoid helper, so all share the monster category, a 0.6 by 1.95
 * hitbox and a client tracking range of 10 chunks. Each public holder pairs a registry id with an
 * entity constructor. Its supplier runs only when the deferred register, attached by register,
 * receives the registry event.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrDragonCloneVeldoraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrDragonCloneVelgryndEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrDragonCloneVelzardEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossAgeraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossAncientDaemonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossAriosEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossBlanc;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossBleu;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossFreyEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGlendaEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossJaune;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossKokuyouEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossLuciusEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMariabellRossoEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossNior;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossPrimordialDaemonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRaymondEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRimuruDemonLordEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldoraAgainstEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldoraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelgryndEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelzardEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVert;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossViolet;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossYuukiDesireEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SentientBossEntityRegistration {

    private SentientBossEntityRegistration() {}

    /**
     * Private to this class, while the other registration classes create their own entity-type
     * registers for the same namespace. Each register must be attached to the bus on its own.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Turns a path into the full namespaced string; "sentient_boss_vert" becomes
     * "trnightmare:sentient_boss_vert". fromNamespaceAndPath throws on characters that are not
     * allowed in a path, so a malformed path fails while the supplier runs.
     */
    private static String key(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * The generic E lets each holder keep its concrete entity class while category, size and
     * tracking range stay fixed. Changing a value here therefore changes every boss and clone at
     * once. No eye height is set, so the vanilla default of 0.85 times the height applies, about
     * 1.66 for a height of 1.95.
     */
    private static <E extends Entity> EntityType<E> humanoid(
            EntityType.EntityFactory<E> factory, String path) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.6f, 1.95f)
                .clientTrackingRange(10)
                .build(key(path));
    }

    /**
     * The first string is the registry id used by lookups, commands and saved entities; the path
     * handed to humanoid only becomes the string key passed to build.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossGiiCrimsonEntity>> SENTIENT_BOSS_GII_CRIMSON =
            ENTITIES.register("sentient_boss_gii_crimson",
                    () -> humanoid(TrSentientBossGiiCrimsonEntity::new, "sentient_boss_gii_crimson"));

    /**
     * The two daemon types differ only in constructor and id; their hitbox and category come from
     * humanoid.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossAncientDaemonEntity>> SENTIENT_BOSS_ANCIENT_DAEMON =
            ENTITIES.register("sentient_boss_ancient_daemon",
                    () -> humanoid(TrSentientBossAncientDaemonEntity::new, "sentient_boss_ancient_daemon"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossPrimordialDaemonEntity>> SENTIENT_BOSS_PRIMORDIAL_DAEMON =
            ENTITIES.register("sentient_boss_primordial_daemon",
                    () -> humanoid(TrSentientBossPrimordialDaemonEntity::new, "sentient_boss_primordial_daemon"));

    /**
     * From here through the nior entry, the entity classes carry no Entity suffix. The holder's
     * type parameter still has to match what each constructor builds, or the method reference will
     * not compile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossVert>> SENTIENT_BOSS_VERT =
            ENTITIES.register("sentient_boss_vert",
                    () -> humanoid(TrSentientBossVert::new, "sentient_boss_vert"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossBleu>> SENTIENT_BOSS_BLEU =
            ENTITIES.register("sentient_boss_bleu",
                    () -> humanoid(TrSentientBossBleu::new, "sentient_boss_bleu"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossJaune>> SENTIENT_BOSS_JAUNE =
            ENTITIES.register("sentient_boss_jaune",
                    () -> humanoid(TrSentientBossJaune::new, "sentient_boss_jaune"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossBlanc>> SENTIENT_BOSS_BLANC =
            ENTITIES.register("sentient_boss_blanc",
                    () -> humanoid(TrSentientBossBlanc::new, "sentient_boss_blanc"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossViolet>> SENTIENT_BOSS_VIOLET =
            ENTITIES.register("sentient_boss_violet",
                    () -> humanoid(TrSentientBossViolet::new, "sentient_boss_violet"));

    /**
     * Field and builder path use nior while the registry id uses noir, so any lookup by id must
     * use trnightmare:sentient_boss_noir.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossNior>> SENTIENT_BOSS_NIOR =
            ENTITIES.register("sentient_boss_noir",
                    () -> humanoid(TrSentientBossNior::new, "sentient_boss_nior"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossMilimWrathEntity>> SENTIENT_BOSS_MILIM_WRATH =
            ENTITIES.register("sentient_boss_milim_wrath",
                    () -> humanoid(TrSentientBossMilimWrathEntity::new, "sentient_boss_milim_wrath"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossVeldanavaEntity>> SENTIENT_BOSS_VELDANAVA =
            ENTITIES.register("sentient_boss_veldanava",
                    () -> humanoid(TrSentientBossVeldanavaEntity::new, "sentient_boss_veldanava"));

    /**
     * Each holder resolves lazily: calling get before the entity registry has been populated
     * fails. Code that needs the type has to run after registration, for example in spawn logic.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossYuukiDesireEntity>> SENTIENT_BOSS_YUUKI_DESIRE =
            ENTITIES.register("sentient_boss_yuuki_desire",
                    () -> humanoid(TrSentientBossYuukiDesireEntity::new, "sentient_boss_yuuki_desire"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossFreyEntity>> SENTIENT_BOSS_FREY =
            ENTITIES.register("sentient_boss_frey",
                    () -> humanoid(TrSentientBossFreyEntity::new, "sentient_boss_frey"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossKokuyouEntity>> SENTIENT_BOSS_KOKUYOU =
            ENTITIES.register("sentient_boss_kokuyou",
                    () -> humanoid(TrSentientBossKokuyouEntity::new, "sentient_boss_kokuyou"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossMasayuukiEntity>> SENTIENT_BOSS_MASAYUUKI =
            ENTITIES.register("sentient_boss_masayuuki",
                    () -> humanoid(TrSentientBossMasayuukiEntity::new, "sentient_boss_masayuuki"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossMariabellRossoEntity>> SENTIENT_BOSS_MARIABELL_ROSSO =
            ENTITIES.register("sentient_boss_mariabell_rosso",
                    () -> humanoid(TrSentientBossMariabellRossoEntity::new, "sentient_boss_mariabell_rosso"));

    /**
     * These entries follow the same pattern as the ones above: one id, one constructor, shared
     * humanoid settings. A new boss is added by copying one of them with a unique id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossAgeraEntity>> SENTIENT_BOSS_AGERA =
            ENTITIES.register("sentient_boss_agera",
                    () -> humanoid(TrSentientBossAgeraEntity::new, "sentient_boss_agera"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossAriosEntity>> SENTIENT_BOSS_ARIOS =
            ENTITIES.register("sentient_boss_arios",
                    () -> humanoid(TrSentientBossAriosEntity::new, "sentient_boss_arios"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossGlendaEntity>> SENTIENT_BOSS_GLENDA =
            ENTITIES.register("sentient_boss_glenda",
                    () -> humanoid(TrSentientBossGlendaEntity::new, "sentient_boss_glenda"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossLuciusEntity>> SENTIENT_BOSS_LUCIUS =
            ENTITIES.register("sentient_boss_lucius",
                    () -> humanoid(TrSentientBossLuciusEntity::new, "sentient_boss_lucius"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossRaymondEntity>> SENTIENT_BOSS_RAYMOND =
            ENTITIES.register("sentient_boss_raymond",
                    () -> humanoid(TrSentientBossRaymondEntity::new, "sentient_boss_raymond"));

    /**
     * The Veldora, Veldora against, Velzard and Velgrynd boss types are entries separate from the
     * dragon clones below, each with its own id and constructor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossVeldoraEntity>> SENTIENT_BOSS_VELDORA =
            ENTITIES.register("sentient_boss_veldora",
                    () -> humanoid(TrSentientBossVeldoraEntity::new, "sentient_boss_veldora"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossVeldoraAgainstEntity>> SENTIENT_BOSS_VELDORA_AGAINST =
            ENTITIES.register("sentient_boss_veldora_against",
                    () -> humanoid(TrSentientBossVeldoraAgainstEntity::new, "sentient_boss_veldora_against"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossVelzardEntity>> SENTIENT_BOSS_VELZARD =
            ENTITIES.register("sentient_boss_velzard",
                    () -> humanoid(TrSentientBossVelzardEntity::new, "sentient_boss_velzard"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossVelgryndEntity>> SENTIENT_BOSS_VELGRYND =
            ENTITIES.register("sentient_boss_velgrynd",
                    () -> humanoid(TrSentientBossVelgryndEntity::new, "sentient_boss_velgrynd"));

    /**
     * These three clone holders keep the SENTIENT_BOSS_ field prefix, but their registry ids start
     * with dragon_clone_. Commands and data files therefore refer to them as
     * trnightmare:dragon_clone_veldora and so on.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrDragonCloneVeldoraEntity>> SENTIENT_BOSS_VELDORA_CLONE =
            ENTITIES.register("dragon_clone_veldora",
                    () -> humanoid(TrDragonCloneVeldoraEntity::new, "dragon_clone_veldora"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrDragonCloneVelzardEntity>> SENTIENT_BOSS_VELZARD_CLONE =
            ENTITIES.register("dragon_clone_velzard",
                    () -> humanoid(TrDragonCloneVelzardEntity::new, "dragon_clone_velzard"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrDragonCloneVelgryndEntity>> SENTIENT_BOSS_VELGRYND_CLONE =
            ENTITIES.register("dragon_clone_velgrynd",
                    () -> humanoid(TrDragonCloneVelgryndEntity::new, "dragon_clone_velgrynd"));

    /**
     * Registry ids need to be unique within the namespace across every register that uses
     * trnightmare, including those in the other registration classes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossMichaelManasEntity>> SENTIENT_BOSS_MICHAEL_MANAS =
            ENTITIES.register("sentient_boss_michael_manas",
                    () -> humanoid(TrSentientBossMichaelManasEntity::new, "sentient_boss_michael_manas"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSentientBossRimuruDemonLordEntity>> SENTIENT_BOSS_RIMURU_DEMON_LORD =
            ENTITIES.register("sentient_boss_rimuru_demon_lord",
                    () -> humanoid(TrSentientBossRimuruDemonLordEntity::new, "sentient_boss_rimuru_demon_lord"));

    /**
     * Must be called once with the mod event bus during mod construction. NeoForge throws if the
     * same deferred register is attached a second time.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
