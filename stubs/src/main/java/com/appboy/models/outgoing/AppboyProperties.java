// Stand-in for Appboy's AppboyProperties: keeps its properties.
package com.appboy.models.outgoing;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class AppboyProperties {

    private final Map<String, Object> properties = new HashMap<>();

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }
}
