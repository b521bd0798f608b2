package com.github.ixrotro.trnightmare.client.blackhole.compat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Oculus/Iris bridge, plus cached probes of how the loaded shader pack treats
 * entity geometry.
 */
public final class ShaderCompat {

    /**
     * Probed once at class load. Every other method checks this first, so no Iris class is touched
     * when the API is absent.
     */
    private static final boolean OCULUS_PRESENT;

    private static boolean cachedEnabled;
    private static long cachedAt;
    private static boolean cacheReady;

    private static String blendCheckedPack;
    private static boolean blendForcedOff;
    private static long blendCheckedAt;

    static {
        boolean present;
        try {
            Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            present = true;
        } catch (ClassNotFoundException ignored) {
            present = false;
        }
        OCULUS_PRESENT = present;
    }

    public static boolean hasOculus() {
        return OCULUS_PRESENT;
    }

    public static boolean shadersEnabledCached() {
        if (!OCULUS_PRESENT) {
            return false;
        }
        long now = System.nanoTime();
        // cacheReady forces the first query, since nanoTime has an arbitrary origin and cachedAt 0
        // says nothing. 500_000_000 ns is half a second.
        if (!cacheReady || now - cachedAt > 500_000_000L) {
            cachedEnabled = shadersEnabled();
            cachedAt = now;
            cacheReady = true;
        }
        return cachedEnabled;
    }

    /**
     * Whether the active shader pack turns blending off for gbuffers_entities,
     * read from the pack's shaders.properties whenever the pack name changes and
     * re-checked at most every half second. Always false without shaders or
     * when the lookup fails.
     */
    public static boolean entityBlendForcedOff() {
        if (!shadersEnabledCached()) {
            return false;
        }
        long now = System.nanoTime();
        // A null pack name means no lookup has succeeded yet, so every call retries until one
        // does.
        if (blendCheckedPack != null && now - blendCheckedAt < 500_000_000L) {
            return blendForcedOff;
        }
        // Stamped before the lookup so the half-second window starts even if the lookup throws.
        blendCheckedAt = now;
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            // String.valueOf turns a null name into "null", so the equals below cannot throw.
            String pack = String.valueOf(iris.getMethod("getCurrentPackName").invoke(null));
            // The properties file is read again only when the name differs. The same name keeps
            // the earlier answer.
            if (!pack.equals(blendCheckedPack)) {
                blendCheckedPack = pack;
                blendForcedOff = false;
                Path packs = (Path) iris.getMethod("getShaderpacksDirectory").invoke(null);
                blendForcedOff = readBlendOff(packs, pack);
            }
            return blendForcedOff;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Reads shaders.properties from a zip or folder pack and looks for the toggle. */
    private static boolean readBlendOff(Path packs, String pack) throws IOException {
        Path root = packs.resolve(pack);
        if (Files.isDirectory(root)) {
            return scanBlendOff(root);
        }
        // Anything that is not a folder is opened as a zip. A non-zip throws, and the caller turns
        // that into false.
        try (FileSystem zip = FileSystems.newFileSystem(root)) {
            return scanBlendOff(zip.getPath("/"));
        }
    }

    private static boolean scanBlendOff(Path root) throws IOException {
        Optional<Path> file;
        try (Stream<Path> walk = Files.walk(root)) {
            // Path.endsWith compares whole name elements, so the file matches at any depth. The
            // first hit in walk order wins.
            file = walk.filter(p -> p.endsWith("shaders/shaders.properties")).findFirst();
        }
        if (file.isEmpty()) {
            return false;
        }
        // ISO-8859-1 maps every byte, so decoding never fails on odd encodings.
        String text = new String(Files.readAllBytes(file.get()), StandardCharsets.ISO_8859_1);
        // Matches only a whole line with lowercase "off". "blend.gbuffers_entities = off" matches.
        // A trailing "# note" does not.
        return Pattern.compile("(?m)^\\s*blend\\.gbuffers_entities\\s*=\\s*off\\s*$")
                .matcher(text).find();
    }

    // The shadow-pass method is cached after the first lookup, and any failure
    // disables the probe for the rest of the session.
    private static Method shadowPassMethod;
    private static Object irisApi;
    /**
     * Set once and never cleared, so the probe stays off for the rest of the session.
     */
    private static boolean shadowPassBroken;

    public static boolean renderingShadowPass() {
        if (!OCULUS_PRESENT || shadowPassBroken || !shadersEnabledCached()) {
            return false;
        }
        try {
            if (shadowPassMethod == null) {
                Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                // The API instance is cached next to the method, and both are filled in the same
                // step.
                irisApi = apiClass.getMethod("getInstance").invoke(null);
                shadowPassMethod = apiClass.getMethod("isRenderingShadowPass");
            }
            return (boolean) shadowPassMethod.invoke(irisApi);
        } catch (Throwable ignored) {
            shadowPassBroken = true;
            return false;
        }
    }

    /** Whether a shader pack is active right now. Without Oculus, or if the API call fails, false. */
    public static boolean shadersEnabled() {
        if (!OCULUS_PRESENT) {
            return false;
        }
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            return (boolean) apiClass.getMethod("isShaderPackInUse").invoke(api);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
