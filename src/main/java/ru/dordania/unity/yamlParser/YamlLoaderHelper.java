/*
 * Splits an asset text file into its YAML documents and pairs each with a UnityResourceId. The
 * companion .meta file is read first for its guid, which becomes the UUID half of every id. Each
 * line starting with --- then opens a new document, and the number after its & becomes the object
 * id. Both the classpath and the file entry points feed loadYamlDocuments.
 */
package ru.dordania.unity.yamlParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

import ru.dordania.unity.scheme.UnityResourceId;

public class YamlLoaderHelper {
    public static List<YamlDocument> loadYamlFromResource(String resourcePath) throws IOException {
        try (InputStream prefabIS = ClassLoader.getSystemResourceAsStream(resourcePath);
             InputStream metaIS = ClassLoader.getSystemResourceAsStream(resourcePath + ".meta")) {
            // A missing asset or .meta on the classpath gives an empty list, while in
            // loadYamlFromFile a missing file throws.
            if (prefabIS != null && metaIS != null) {
                return loadYamlDocuments(resourcePath, prefabIS, metaIS);
            }
        }
        return new ArrayList<>();
    }

    public static List<YamlDocument> loadYamlFromFile(String filePath) throws IOException {
        try (FileInputStream metaIS = new FileInputStream(filePath + ".meta");
             FileInputStream prefabIS = new FileInputStream(filePath)) {
            return loadYamlDocuments(filePath, prefabIS, metaIS);
        }
    }

    public static List<YamlDocument> loadYamlDocuments(String filePath, InputStream prefabIS, InputStream metaIS) throws IOException {
        UUID prefabGuid = loadPrefabGUID(metaIS);
        if (prefabGuid == null) {
            return new ArrayList<>();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(prefabIS));

        String currLine = null;
        // The first two lines are skipped without inspection, so any header or body text on them
        // is never parsed.
        reader.readLine();
        reader.readLine();
        List<YamlDocument> documents = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        UnityResourceId unityObjId = null;
        while ((currLine = reader.readLine()) != null) {
            if (currLine.startsWith("---")) {
                // The buffered body belongs to the previous header, so it is flushed before that
                // header's id is replaced. Lines before the first header are flushed with a null
                // id.
                if (sb.length() > 0) {
                    parseYamlDocument(documents, sb, unityObjId, filePath);
                    sb = new StringBuffer();
                }
                unityObjId = parseHeaderLine(prefabGuid, currLine);
            } else {
                sb.append(currLine).append('\n');
            }
        }
        if (sb.length() > 0) {
            parseYamlDocument(documents, sb, unityObjId, filePath);
        }

        return documents;
    }

    private static UnityResourceId parseHeaderLine(UUID prefabId, String currLine) {
        int ampIndex = currLine.indexOf('&');
        // For a header like --- !u!1 &400000 the text after & parses to 400000. Any trailing text
        // makes Long.parseLong throw, and a header with no & gives a null id.
        if (ampIndex > 0) {
            String subLine = currLine.substring(ampIndex + 1);
            long objId = Long.parseLong(subLine);
            return new UnityResourceId(prefabId, objId);
        }
        return null;
    }

    private static UUID loadPrefabGUID(InputStream inputStream) {
        Yaml yaml = new Yaml();
        Properties properties = yaml.loadAs(inputStream, Properties.class);
        // A missing or null guid, or an empty meta file, makes the whole asset yield no documents;
        // the guid value must be a string.
        if (properties != null && properties.get("guid") != null) {
            return DeserializationHelper.unity3dToJavaUUID((String) properties.get("guid"));
        }
        return null;
    }

    private static void parseYamlDocument(List<YamlDocument> documents, StringBuffer sb, UnityResourceId unityObjId, String fileURL) {
        Yaml yaml = new Yaml();
        // An empty body parses to null and is skipped.
        Properties properties = yaml.loadAs(sb.toString(), Properties.class);
        if (properties != null) {
            documents.add(new YamlDocument(fileURL, unityObjId, properties));
        }
    }
}
