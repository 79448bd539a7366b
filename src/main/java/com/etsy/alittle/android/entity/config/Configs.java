/*
 * Converts between a JSON object and a map of named Config values through a custom Jackson
 * serializer and deserializer. Reading types each field by its JSON node kind. Nested objects and
 * arrays of objects are run back through the shared object mapper, which uses this same
 * deserializer, so nesting recurses to any depth. Writing emits each Config as a plain JSON value.
 */
package com.etsy.alittle.android.entity.config;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.Logger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import lombok.Data;

@Data
@JsonDeserialize(using = Configs.Deserializer.class)
@JsonSerialize(using = Configs.Serializer.class)
public class Configs extends AbstractEntity<Integer> {
    private HashMap<String, Config> configMap;

    public static class Serializer extends JsonSerializer<Configs> {
        @Override
        public void serialize(Configs value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // A null or empty map is written as an empty JSON object.
            HashMap<String, Object> res = new HashMap<>();
            if (value.getConfigMap() != null && !value.getConfigMap().isEmpty()) {
                for (Map.Entry<String, Config> entry : value.getConfigMap().entrySet()) {
                    String name = entry.getKey();
                    Config config = entry.getValue();
                    // The boolean is tested first because hasTextValue ignores it. An entry with
                    // no value at all, such as one read from an empty array, is left out of the
                    // output.
                    if (config.getBooleanValue() != null) {
                        res.put(name, config.getBooleanValue());
                    } else if (config.hasTextValue()) {
                        res.put(name, config.getTextValue());
                    } else if (config.hasListValue()) {
                        res.put(name, config.getList());
                    } else if (config.getConfigsList() != null && !config.getConfigsList().isEmpty()) {
                        // Written as a JSON array whose elements are the nested Configs, each
                        // serialized by this serializer again.
                        res.put(name, config.getConfigsList());
                    }
                }
            }
            gen.writeObject(res);
        }
    }

    public static class Deserializer extends JsonDeserializer<Configs> {
        private static final String TAG = Deserializer.class.getSimpleName();

        @Override
        public Configs deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            Configs configs = new Configs();
            HashMap<String, Config> configList = new HashMap<>();
            try {
                // If reading the tree fails, the outer catch logs it and the returned Configs
                // keeps a null map.
                JsonNode node = jp.getCodec().readTree(jp);
                Iterator<Map.Entry<String, JsonNode>> it = node.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> entry = it.next();
                    Config value = null;
                    try {
                        JsonNode nodeItem = entry.getValue();
                        Config item = new Config();
                        try {
                            // Any number other than an int, including doubles, longs and big
                            // numbers, is stored as a float.
                            if (nodeItem.isBoolean()) {
                                item.setBooleanValue(nodeItem.booleanValue());
                            } else if (nodeItem.isNumber() && !nodeItem.isInt()) {
                                item.setFloatValue(nodeItem.floatValue());
                            } else if (nodeItem.isInt()) {
                                item.setIntValue(nodeItem.intValue());
                            } else if (nodeItem.isTextual()) {
                                item.setStringValue(nodeItem.textValue());
                            } else if (nodeItem.isArray()) {
                                setArrayItems(jp, nodeItem, item);
                            } else {
                                // Objects and JSON null fall through to here. A null node has no
                                // fields, so it yields an empty nested list.
                                item.setConfigsList(setSubItems(nodeItem));
                            }
                            value = item;
                        } catch (Exception ex) {
                            // keep the partially filled item, then log the failure
                            value = item;
                            throw ex;
                        }

                    } catch (Exception ex) {
                        // Logging per field keeps one bad field from losing the rest. The partly
                        // filled item kept by the inner catch is still stored below.
                        Logger.e(TAG, ex.getMessage());
                    }
                    if (value != null) {
                        configList.put(entry.getKey(), value);
                    }
                }
                configs.setConfigMap(configList);
            } catch (Exception ex) {
                Logger.e(TAG, ex.getMessage());
            }
            return configs;
        }

        /**
         * The first element decides the element type for the whole array, and a later element that
         * cannot convert to that type makes the call throw. An empty array sets nothing, which
         * leaves a Config with no value.
         */
        private void setArrayItems(JsonParser jp, JsonNode node, Config config) throws IOException {
            if (node.elements().hasNext()) {
                JsonNode firstItem = node.elements().next();

                if (firstItem.isBoolean()) {
                    // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
                    config.setBooleanList(new ArrayList<>(Arrays.asList(jp.getCodec().treeToValue(node, Boolean[].class))));
                } else if (firstItem.isInt()) {
                    config.setIntList(new ArrayList<>(Arrays.asList(jp.getCodec().treeToValue(node, Integer[].class))));
                } else if (firstItem.isNumber()) {
                    config.setFloatList(new ArrayList<>(Arrays.asList(jp.getCodec().treeToValue(node, Float[].class))));
                } else if (firstItem.isTextual()) {
                    config.setStringList(new ArrayList<>(Arrays.asList(jp.getCodec().treeToValue(node, String[].class))));
                } else {
                    // Arrays of objects are converted element by element, each becoming a Configs
                    // through this deserializer.
                    config.setConfigsList(new LinkedList<>(Arrays.asList(jp.getCodec().treeToValue(node, Configs[].class))));
                }
            }
        }

        /**
         * Splits an object into one single-key Configs per field: {"a":1,"b":true} becomes a list
         * of two Configs, {a=1} and {b=true}. Each field is rebuilt as JSON text from its key and
         * the node's JSON text, then parsed with the shared mapper, which recurses for deeper
         * objects. When written out again, the object becomes an array of one-key objects.
         */
        private LinkedList<Configs> setSubItems(JsonNode node) throws IOException {
            LinkedList<Configs> itemConfigList = new LinkedList<>();
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                JsonNodeFactory factory = JacksonRequest.getObjectMapper().getNodeFactory();
                JsonNode itemNode = factory.textNode("{\"" + entry.getKey() + "\":" + entry.getValue() + "}");
                // asText returns the built string unchanged, and readValue then parses it as JSON.
                itemConfigList.add(JacksonRequest.getObjectMapper().readValue(itemNode.asText(), Configs.class));
            }
            return itemConfigList;
        }
    }
}
