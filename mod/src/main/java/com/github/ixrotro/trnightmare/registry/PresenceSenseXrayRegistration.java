package com.github.ixrotro.trnightmare.registry;

import java.lang.reflect.Method;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Client-safe gateway for registering the Presence Sense X-Ray overlay
 * ({@link com.github.ixrotro.trnightmare.client.PresenceSenseXrayClient}). The overlay class is client-only,
 * so it must never be loaded on a dedicated server. This gateway consults {@link FMLEnvironment#dist} first
 * and only resolves the overlay by reflection when running on the client; on the server it is a no-op that
 * never touches a client class.
 */
public final class PresenceSenseXrayRegistration {

    /**
     * Kept as a string rather than a class literal, so this class holds no direct link that would
     * load the client-only class on a server.
     */
    private static final String CLIENT = "com.github.ixrotro.trnightmare.client.PresenceSenseXrayClient";

    private PresenceSenseXrayRegistration() {
    }

    /** Registers the overlay's block lists, but only when actually running on the client. */
    public static void registerIfOnClient(List<String> treasureBlocks, List<String> surpriseBlocks) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return; // dedicated server: never touch a client-only class
        }
        try {
            Class<?> client = Class.forName(CLIENT);
            Method register = client.getMethod("register", List.class, List.class);
            register.invoke(null, treasureBlocks, surpriseBlocks);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an Error, so ordinary Exception handlers will not
            // catch it. This covers a missing class, a missing static register(List, List), or
            // register itself throwing.
            throw new ExceptionInInitializerError(e);
        }
    }
}
