// Stand-in for NeoForge's IAttachmentHolder: data attachments kept per holder object (a weak identity map, so implementors add nothing).
package net.neoforged.neoforge.attachment;

import com.google.common.collect.MapMaker;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface IAttachmentHolder {
    Map<IAttachmentHolder, Map<AttachmentType<?>, Object>> ATTACHMENTS = new MapMaker().weakKeys().concurrencyLevel(1).makeMap();

    private Map<AttachmentType<?>, Object> attachmentMap() { return ATTACHMENTS.computeIfAbsent(this, h -> new LinkedHashMap<>()); }

    default boolean hasData(AttachmentType<?> type) { Map<AttachmentType<?>, Object> m = ATTACHMENTS.get(this); return m != null && m.containsKey(type); }
    default <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) { return (T) attachmentMap().computeIfAbsent(type, t -> type.createDefault(this)); }
    default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    default <T> Optional<T> getExistingData(AttachmentType<T> type) { Map<AttachmentType<?>, Object> m = ATTACHMENTS.get(this); return Optional.ofNullable(m == null ? null : (T) m.get(type)); }
    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }

    @SuppressWarnings("unchecked")
    default <T> T setData(AttachmentType<T> type, T data) { return (T) attachmentMap().put(type, data); }
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }

    @SuppressWarnings("unchecked")
    default <T> T removeData(AttachmentType<T> type) { Map<AttachmentType<?>, Object> m = ATTACHMENTS.get(this); return m == null ? null : (T) m.remove(type); }
    default <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    /** Saves every serializable attachment under its registry id (for the holder's own save data). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        Map<AttachmentType<?>, Object> m = ATTACHMENTS.get(this);
        if (m != null) m.forEach((t, v) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(t);
            if (id != null && t.serializer() != null) {
                CompoundTag saved = ((IAttachmentSerializer) t.serializer()).write(v, provider) instanceof CompoundTag c ? c : null;
                if (saved != null) tag.put(id.toString(), saved);
            }
        });
        return tag;
    }

    /** Loads what serializeAttachments saved. */
    default void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> t = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (t != null && t.serializer() != null) attachmentMap().put(t, t.serializer().read(this, tag.getCompound(key), provider));
        }
    }

    /** Copies the copy-on-death attachments from an old holder (e.g. a dead player) to its replacement. */
    static void copyOnDeath(IAttachmentHolder from, IAttachmentHolder to) {
        Map<AttachmentType<?>, Object> m = ATTACHMENTS.get(from);
        // The same value object goes into the new holder, so both holders share it; NeoForge gives
        // the new holder its own copy.
        if (m != null) m.forEach((t, v) -> { if (t.copyOnDeath()) to.attachmentMap().put(t, v); });
    }
}
