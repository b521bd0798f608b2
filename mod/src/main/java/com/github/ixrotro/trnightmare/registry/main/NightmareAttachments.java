/*
 * Defines three NeoForge attachment types that each store a CompoundTag per holder, start out as
 * an empty tag, are saved through a serializer and are carried over when a player dies. All three
 * follow the same builder chain and differ only in their id and in what write returns. register
 * must receive the mod event bus for the types to exist.
 */
package com.github.ixrotro.trnightmare.registry.main;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class NightmareAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister
            .create(NeoForgeRegistries.ATTACHMENT_TYPES, "trnightmare");

    // entity capabilities
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> PERSISTENT_DATA = ATTACHMENT_TYPES
            .register("custom_living_data", () -> AttachmentType
                    .builder(() -> new CompoundTag())
                    .serialize(new IAttachmentSerializer<CompoundTag, CompoundTag>() {
                        // read copies the tag it receives, so the attachment gets its own instance
                        // rather than sharing the one taken from save data. Note that this field
                        // is named PERSISTENT_DATA while its id is "custom_living_data".
                        @Override
                        @NotNull
                        public CompoundTag read(IAttachmentHolder iAttachmentHolder, CompoundTag compoundTag, HolderLookup.Provider provider) {
                            return compoundTag.copy();
                        }

                        // write hands back a copy of the live tag, so the saved value is a snapshot
                        // of the current contents.
                        @Override
                        @NotNull
                        public CompoundTag write(CompoundTag compoundTag, HolderLookup.Provider provider) {
                            return compoundTag.copy();
                        }
                    })
                    .copyOnDeath()
                    .build());

    /**
     * Registered as "player_element". The builder's supplier runs for each holder that lacks this
     * attachment, so every holder starts with its own empty tag rather than a shared one.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> PLAYER_CAPA = ATTACHMENT_TYPES
            .register("player_element", () -> AttachmentType
                    .builder(() -> new CompoundTag())
                    .serialize(new IAttachmentSerializer<CompoundTag, CompoundTag>() {
                        @Override
                        @NotNull
                        public CompoundTag read(IAttachmentHolder iAttachmentHolder, CompoundTag compoundTag, HolderLookup.Provider provider) {
                            return compoundTag.copy();
                        }

                        @Override
                        @NotNull
                        public CompoundTag write(CompoundTag compoundTag, HolderLookup.Provider provider) {
                            // Returns the live tag. When copyOnDeath carries the data over on
                            // respawn, it goes through write and then read, and read makes a copy,
                            // so the respawned player still ends up with a separate tag.
                            return compoundTag;
                        }
                    })
                    .copyOnDeath()
                    .build());

    /**
     * Same shape as PLAYER_CAPA, under the id "player_soul". The two are separate attachment
     * types, so data written to one never appears in the other.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> SOUL_CAPA = ATTACHMENT_TYPES
            .register("player_soul", () -> AttachmentType
                    .builder(() -> new CompoundTag())
                    .serialize(new IAttachmentSerializer<CompoundTag, CompoundTag>() {
                        @Override
                        @NotNull
                        public CompoundTag read(IAttachmentHolder iAttachmentHolder, CompoundTag compoundTag, HolderLookup.Provider provider) {
                            return compoundTag.copy();
                        }

                        @Override
                        @NotNull
                        public CompoundTag write(CompoundTag compoundTag, HolderLookup.Provider provider) {
                            return compoundTag;
                        }
                    })
                    .copyOnDeath()
                    .build());

    /**
     * Must be given the mod event bus during mod construction. Until then the three holders have
     * no registered AttachmentType, and get() on them cannot resolve.
     */
    public static void register(IEventBus bus) {
        ATTACHMENT_TYPES.register(bus);
    }
}
