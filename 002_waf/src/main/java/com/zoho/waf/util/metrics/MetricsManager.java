package com.zoho.waf.util.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

/**
 * Registers the agent's meters in Micrometer's global registry, where the application's
 * monitoring picks them up.
 */
public class MetricsManager
{
    public static Timer getTimer(Timer.Builder builder)
    {
        return builder.register(Metrics.globalRegistry);
    }
}
