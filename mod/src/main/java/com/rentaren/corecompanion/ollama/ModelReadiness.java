/*
 * Keeps a concurrent set of model names marked warmed, so threads can record, check and clear each
 * model's readiness.
 */
package com.rentaren.corecompanion.ollama;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelReadiness {
  private final Set<String> warmed = ConcurrentHashMap.newKeySet();

  public void markWarmed(String model) {
    // Blank names are never stored, so isWarmed returns false for them.
    if (model == null || model.isBlank()) return;
    warmed.add(model);
  }

  public void clear(String model) {
    if (model == null) return;
    warmed.remove(model);
  }

  public boolean isWarmed(String model) {
    return model != null && warmed.contains(model);
  }
}
