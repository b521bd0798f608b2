// Stand-in for NeoForge's AttachmentType: a default-value factory, an optional serializer and the copy-on-death flag.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    final Function<IAttachmentHolder, T> defaultValue;
    final IAttachmentSerializer<CompoundTag, T> serializer;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) { defaultValue = b.defaultValue; serializer = b.serializer; copyOnDeath = b.copyOnDeath; }

    public T createDefault(IAttachmentHolder holder) { return defaultValue.apply(holder); }
    public IAttachmentSerializer<CompoundTag, T> serializer() { return serializer; }
    public boolean copyOnDeath() { return copyOnDeath; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(h -> defaultValue.get()); }
    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValue) { return new Builder<>(defaultValue); }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private IAttachmentSerializer<CompoundTag, T> serializer;
        private boolean copyOnDeath;

        private Builder(Function<IAttachmentHolder, T> defaultValue) { this.defaultValue = defaultValue; }
        public Builder<T> serialize(IAttachmentSerializer<CompoundTag, T> serializer) { this.serializer = serializer; return this; }
        /**
         * Accepted here even when no serializer is set; NeoForge's builder throws in that case.
         */
        public Builder<T> copyOnDeath() { this.copyOnDeath = true; return this; }
        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
