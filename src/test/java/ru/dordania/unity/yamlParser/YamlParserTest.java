/*
 * Tests the YAML loader directly. It checks that each document of a prefab is paired with an id
 * built from its header anchor and its asset's GUID. It also checks that classpath loading gives
 * the same documents and that repeated loads leave no file descriptors open. Two more tests cover
 * a meta file without a guid, which yields nothing, and the conversion of GUIDs between Unity's
 * text form and java.util.UUID.
 */
package ru.dordania.unity.yamlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.dordania.unity.scheme.UnityResourceId;

class YamlParserTest {
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pairsEachDocumentWithItsHeaderId() throws IOException {
        List<YamlDocument> documents = YamlLoaderHelper.loadYamlFromFile("example/assets/Prefabs/Tower.prefab");
        UUID guid = DeserializationHelper.unity3dToJavaUUID("5a1f0c3e8b2d4f6a9c7e1b3d5f7a9c2e");
        // The prefab has eight documents. The first and last ids show the anchor after "&"
        // becoming the fileID.
        assertEquals(8, documents.size());
        assertEquals(new UnityResourceId(guid, 100100000), documents.get(0).getId());
        assertEquals(new UnityResourceId(guid, 11400002), documents.get(7).getId());
        assertEquals(List.of("Prefab", "GameObject", "GameObject", "Transform", "Transform", "MeshFilter", "MonoBehaviour", "MonoBehaviour"),
                documents.stream().map(document -> document.getProperties().keys().nextElement()).collect(Collectors.toList()));
        assertEquals(documents.size(), YamlLoaderHelper.loadYamlFromResource("assets/Prefabs/Tower.prefab").size());
    }

    @Test
    void closesResourceStreams() throws IOException {
        // Counts the process's open descriptors through /proc/self/fd, so this test needs a
        // Linux-style /proc.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            YamlLoaderHelper.loadYamlFromResource("assets/Prefabs/Tower.prefab");
            YamlLoaderHelper.loadYamlFromResource("assets/Prefabs/Tower.prefab.meta");
        }
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
    }

    @Test
    void metaWithoutGuidGivesNoDocuments() throws IOException {
        String prefab = "%YAML 1.1\n%TAG !u! tag:unity3d.com,2011:\n--- !u!1 &1\nGameObject:\n  m_Name: A\n";
        // Without a guid in the meta text no document ids can be formed, so the whole file yields
        // an empty list.
        assertTrue(YamlLoaderHelper.loadYamlDocuments("a.prefab", stream(prefab), stream("fileFormatVersion: 2\n")).isEmpty());
    }

    @Test
    void convertsGuidsBetweenUnityTextAndJavaUuid() {
        UUID uuid = DeserializationHelper.unity3dToJavaUUID("00112233445566778899aabbccddeeff");
        // Every byte of the input differs, so the expected UUID pins down the byte order of the
        // conversion. The next line checks the round trip back to text.
        assertEquals(UUID.fromString("33221100-5544-7766-8899-aabbccddeeff"), uuid);
        assertEquals("00112233445566778899aabbccddeeff", DeserializationHelper.javaUUIDToUnityString(uuid));
    }
}
