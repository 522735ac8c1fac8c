/*
 * Defines one Micrometer Timer per indicator or syncer operation, all under the metric name
 * Indicator.Metrics and told apart by their tags. Each constant builds its timer once during enum
 * initialization through a chain of constructors, and callers fetch it with getTimer.
 */
package com.zoho.waf.util.metrics;

import io.micrometer.core.instrument.Timer;

public enum IndicatorMetrics 
{
	/**
	 * Micrometer reads each array as a key/value pair: the first element is the tag key, the
	 * second its value.
	 */
	MYSQL_DB_SYNCER(new String[] {"syncer", "mysql_db_syncer"}),

    ADD_WHITELIST_DOMAIN(new String[] {"indicator", "add_whitelist_domain"}),
    UPDATE_WHITELIST_DOMAIN(new String[] {"indicator", "update_whitelist_domain"}),
    GET_WHITELIST_DOMAIN(new String[] {"indicator", "get_whitelist_domain"}),    
	
	GET_WHITELIST_DOMAIN_SOURCE_MAPPING(new String[] {"indicator_mapping", "get_whitelist_domain_source_mapping"}),
	ADD_WHITELIST_DOMAIN_SOURCE_MAPPING(new String[] {"indicator_mapping", "add_whitelist_domain_source_mapping"});

    private Timer timer;

    private IndicatorMetrics(String[] tags)
    {
        this(tags, null);
    }
    
    private IndicatorMetrics(String[] tags, double[] percentiles)
    {
        this(tags, percentiles, false);
    }
    
    private IndicatorMetrics(String[] tags, double[] percentiles, boolean isHistogramRequired)
    {
        Timer.Builder builder = Timer.builder("Indicator.Metrics").tags(tags);
        // Percentiles are published only for a non-empty array; every constant here passes null.
        if(percentiles != null && percentiles.length > 0)
        {
            builder = builder.publishPercentiles(percentiles);
        }
        
        if(isHistogramRequired)
        {
            builder = builder.publishPercentileHistogram();
        }
        
        this.timer = MetricsManager.getTimer(builder);
    }
    
    public Timer getTimer()
    {
        return timer;
    }
}
