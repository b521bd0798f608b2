package com.github.ixrotro.trnightmare.command.smoketest;

import net.minecraft.server.level.ServerPlayer;

/**
 * One unit of the sweep: a small state machine the session steps until it returns true.
 */
public interface SmokeTestProbe {
  /** Group key of the probe. */
  String category();

  /** Per-instance id within the category. */
  String id();

  /** Relative cost of the probe. */
  int weight();

  /**
   * Do a slice of work.
   *
   * @return true once the probe is done, false to run again.
   */
  boolean step(SmokeTestSession session, ServerPlayer player);

  /** Restore anything left mid-touch when the run ends early. */
  void abort(SmokeTestSession session, ServerPlayer player);
}
