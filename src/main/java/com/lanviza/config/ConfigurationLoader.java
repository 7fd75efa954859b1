package com.lanviza.config;

import com.lanviza.AgentConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns the server's comma-separated options into a SessionConfiguration. A plain token switches a
 * feature on; a "name=value" token sets a value.
 */
public class ConfigurationLoader {

    private final AgentConfig overrides;

    public ConfigurationLoader(AgentConfig overrides) {
        this.overrides = overrides;
    }

    public SessionConfiguration load(String[] options) {
        Set<String> flags = new HashSet<>();
        Map<String, String> values = new HashMap<>();

        for (String option : options) {
            String token = option.trim();
            if (token.isEmpty()) {
                continue;
            }
            int separator = token.indexOf('=');
            if (separator > 0) {
                values.put(token.substring(0, separator).trim(), token.substring(separator + 1).trim());
            } else {
                flags.add(token);
            }
        }

        return new SessionConfiguration(flags, values, overrides);
    }
}
