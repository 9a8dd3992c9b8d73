package com.melvinia.client.panel;

import java.util.List;

/**
 * Plain data carrier with no checks, so every component is kept exactly as given.
 */
record Rel(List<String> lines, int color, long pos, int tier, Tip tip) {}
