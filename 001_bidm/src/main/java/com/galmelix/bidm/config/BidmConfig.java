package com.galmelix.bidm.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Binds the com.galmelix.bidm.db entries from bidm.properties. Each list element becomes one map of
 * string keys to string values.
 */
@Component
@ConfigurationProperties(prefix = "com.galmelix.bidm")
@PropertySource(value = {"bidm.properties"})
public class BidmConfig {
    private List<Map<String,String>> db;

    public List<Map<String, String>> getDb() {
        return db;
    }

    public void setDb(List<Map<String, String>> db) {
        this.db = db;
    }
}
