/*
 * Carries one parsed YAML document: the path it came from, the UnityResourceId taken from its
 * header (null when the header had none), and its body as Properties.
 */
package ru.dordania.unity.yamlParser;

import java.util.Properties;

import ru.dordania.unity.scheme.UnityResourceId;

public class YamlDocument {
    private final String fileURL;
    private final UnityResourceId id;
    private final Properties properties;

    public YamlDocument(String fileURL, UnityResourceId id, Properties properties) {
        this.fileURL = fileURL;
        this.id = id;
        this.properties = properties;
    }


    public String getFileURL() {
        return fileURL;
    }

    public UnityResourceId getId() {
        return id;
    }

    public Properties getProperties() {
        return properties;
    }
}
