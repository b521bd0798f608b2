package com.github.ixrotro.trnightmare.client.access;

/**
 * Client-only view of a particle's colour components.
 */
public interface ParticleColorAccess {
	/**
	 * One getter per colour channel, read as a float; no alpha getter is exposed.
	 */
	float trnightmare$getRed();

	float trnightmare$getGreen();

	float trnightmare$getBlue();
}
