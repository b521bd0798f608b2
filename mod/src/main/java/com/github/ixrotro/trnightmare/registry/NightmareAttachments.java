/*
 * Declares the mod's data attachment types and adds them to the mod event bus. Five types in the
 * trnightmare namespace hold a CompoundTag that is saved with its holder and kept on the respawned
 * player after death. One holds LifeData, which it saves and loads through LifeData's own methods,
 * and it is not kept after death. A second register in the projecte namespace declares a knowledge
 * attachment, and register adds it to the bus only when no mod with id projecte is loaded. No
 * holder resolves until register(bus) has run and the registry event has fired.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.life.LifeData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class NightmareAttachments {
    /**
     * Deferred register for the trnightmare namespace. It must stay declared above the holders
     * below, because static fields initialise in source order and each holder calls register on it
     * during that pass.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "trnightmare");

    /**
     * Id trnightmare:custom_living_data. The builder's supplier makes a fresh empty tag for each
     * holder, so holders never share a default instance.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> PERSISTENT_DATA =
            ATTACHMENT_TYPES.register("custom_living_data", () ->
                    AttachmentType.builder(() -> new CompoundTag())
                            .serialize(new IAttachmentSerializer<>() {
                                @Override
                                public @NotNull CompoundTag read(IAttachmentHolder iAttachmentHolder, CompoundTag compoundTag, HolderLookup.@NotNull Provider provider) {
                                    // Returns a copy, so the attachment never aliases the tag
                                    // handed in by the loader.
                                    return compoundTag.copy();
                                }
                                @Override
                                public @NotNull CompoundTag write(CompoundTag compoundTag, HolderLookup.@NotNull Provider provider) {
                                    // Returns a copy, so a save still queued for writing never
                                    // shares the live tag.
                                    return compoundTag.copy();
                                }
                            }).copyOnDeath().build());

    /**
     * Unlike PERSISTENT_DATA, write here returns the attachment's own tag instance rather than a
     * copy, so the tag passed to saving is the live one.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> PLAYER_CAPA =
            ATTACHMENT_TYPES.register("player_element", () ->
                    AttachmentType.builder(() -> new CompoundTag())
                            .serialize(new IAttachmentSerializer<>() {
                                @Override
                                public @NotNull CompoundTag read(IAttachmentHolder iAttachmentHolder, CompoundTag compoundTag, HolderLookup.@NotNull Provider provider) {
                                    return compoundTag.copy();
                                }
                                @Override
                                public @NotNull CompoundTag write(CompoundTag compoundTag, HolderLookup.@NotNull Provider provider) {
                                    return compoundTag;
                                }
                            }).copyOnDeath().build());
    /**
     * Same serializer pattern as PLAYER_CAPA: read copies, write returns the live tag. The data is
     * stored under trnightmare:player_soul and kept through death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> SOUL_CAPA =
            ATTACHMENT_TYPES.register("player_soul", () ->
                    AttachmentType.builder(() -> new CompoundTag())
                            .serialize(new IAttachmentSerializer<>() {
                                @Override
                                public @NotNull CompoundTag read(IAttachmentHolder iAttachmentHolder, CompoundTag compoundTag, HolderLookup.@NotNull Provider provider) {
                                    return compoundTag.copy();
                                }
                                @Override
                                public @NotNull CompoundTag write(CompoundTag compoundTag, HolderLookup.@NotNull Provider provider) {
                                    return compoundTag;
                                }
                            }).copyOnDeath().build());

    /**
     * Uses the shared compoundSerializer, which behaves like the inline serializers above: it
     * copies on read and returns the live tag on write.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> MATERIAL_CODEX =
            ATTACHMENT_TYPES.register("material_codex", () ->
                    AttachmentType.builder(() -> new CompoundTag())
                            .serialize(compoundSerializer()).copyOnDeath().build());

    /**
     * Typed attachment whose default is a new LifeData. The whole round trip goes through
     * LifeData.load on read and LifeData.save on write, so the stored format is whatever those two
     * methods agree on.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<LifeData>> SUBORDINATE_LIFE =
            ATTACHMENT_TYPES.register("subordinate_life", () ->
                    AttachmentType.builder(LifeData::new)
                            .serialize(new IAttachmentSerializer<CompoundTag, LifeData>() {
                                @Override
                                public @NotNull LifeData read(IAttachmentHolder holder, CompoundTag tag,
                                        HolderLookup.@NotNull Provider provider) {
                                    return LifeData.load(tag);
                                }

                                @Override
                                public CompoundTag write(LifeData data, HolderLookup.@NotNull Provider provider) {
                                    return data.save();
                                }
                            }).build()); // copyOnDeath off: tie does not carry to a respawned master

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DRAGON_SLAYER_ORIGIN =
            ATTACHMENT_TYPES.register("dragon_slayer_origin", () ->
                    AttachmentType.builder(() -> new CompoundTag())
                            .serialize(compoundSerializer()).copyOnDeath().build());

    /**
     * Builds a new serializer object on every call, so each attachment type that uses it gets its
     * own instance, though the instances hold no state.
     */
    private static IAttachmentSerializer<CompoundTag, CompoundTag> compoundSerializer() {
        return new IAttachmentSerializer<>() {
            @Override
            public @NotNull CompoundTag read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.@NotNull Provider provider) {
                return tag.copy();
            }

            @Override
            public @NotNull CompoundTag write(CompoundTag tag, HolderLookup.@NotNull Provider provider) {
                return tag;
            }
        };
    }

    /**
     * True exactly when no mod with id projecte is loaded. register uses it to decide whether the
     * projecte-namespace types are added, and callers can use it to check that
     * LEGACY_PROJECTE_KNOWLEDGE is bound before calling get().
     */
    public static boolean legacyProjectEReaderActive() {
        return !ModList.get().isLoaded("projecte");
    }

    /**
     * Kept as a separate register because its entries use the projecte namespace. It is private
     * and reaches the bus only through register.
     */
    private static final DeferredRegister<AttachmentType<?>> LEGACY_PROJECTE_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "projecte");

    /**
     * Id projecte:knowledge, so tags saved under that id can still be read while that mod is
     * absent. When projecte is loaded this register is never added to the bus, and the holder
     * stays unbound.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> LEGACY_PROJECTE_KNOWLEDGE =
            LEGACY_PROJECTE_TYPES.register("knowledge", () ->
                    AttachmentType.builder(() -> new CompoundTag())
                            .serialize(compoundSerializer())
                            .copyOnDeath().build());

    /**
     * Adds the trnightmare types unconditionally and adds the projecte-namespace types only when
     * legacyProjectEReaderActive() returns true.
     */
    public static void register(IEventBus bus) {
        ATTACHMENT_TYPES.register(bus);
        if (legacyProjectEReaderActive()) {
            LEGACY_PROJECTE_TYPES.register(bus);
        }
    }
}
