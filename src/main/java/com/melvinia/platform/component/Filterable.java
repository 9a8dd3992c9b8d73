package com.melvinia.platform.component;

import java.util.Optional;

/**
 * A raw value plus its optional filtered version.
 */
public record Filterable<T>(T raw, Optional<T> filtered) {
  public static <T> Filterable<T> passThrough(T raw) {
    return new Filterable<>(raw, Optional.empty());
  }

  /**
   * With filterText true and no filtered version, raw is returned.
   */
  public T get(boolean filterText) {
    return filterText ? filtered.orElse(raw) : raw;
  }
}
