/*
 * Checks the registry against the sample tower prefab and settings asset. It covers each loader,
 * lookups by id, GUID and class, clearing, and navigation between game objects, components and
 * transforms. Each test instance gets its own injector and therefore its own registry, so loads
 * never leak between tests. assertSampleLoaded is shared with the S3 tests.
 */
package ru.dordania.unity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dordania.unity.interfaces.IUnityObjectsRoot;
import ru.dordania.unity.scheme.ComponentId;
import ru.dordania.unity.scheme.GameObject;
import ru.dordania.unity.scheme.MonoBehaviour;
import ru.dordania.unity.scheme.Transform;
import ru.dordania.unity.scheme.UnityObject;
import ru.dordania.unity.scheme.UnityResourceId;
import ru.dordania.unity.yamlParser.DeserializationHelper;

class UnityObjectsRootTest {
    /**
     * GUIDs of the two sample assets, converted from their Unity text form the same way the loader
     * converts them.
     */
    static final UUID TOWER = DeserializationHelper.unity3dToJavaUUID("5a1f0c3e8b2d4f6a9c7e1b3d5f7a9c2e");
    static final UUID SETTINGS = DeserializationHelper.unity3dToJavaUUID("0b9d7f5e3c1a4b2d8e6f0a2c4e6b8d1f");

    private final IUnityObjectsRoot objectsRoot = Guice.createInjector().getInstance(IUnityObjectsRoot.class);

    static UnityResourceId tower(long objId) {
        return new UnityResourceId(TOWER, objId);
    }

    /**
     * withSettings says whether the settings asset is expected. Loaders that skip it pass false.
     */
    static void assertSampleLoaded(IUnityObjectsRoot objectsRoot, boolean withSettings) {
        GameObject tower = objectsRoot.getObjectAs(tower(100000), GameObject.class);
        assertEquals("Tower", tower.getM_Name());
        // Relies on child order: the first child of the tower's transform is the Cannon object.
        assertEquals("Cannon", tower.getTransform().getChildren().get(0).getGameObject().getM_Name());
        assertEquals(withSettings, objectsRoot.getObjectAs(SETTINGS, MonoBehaviour.class) != null);
    }

    private GameObject loadTower() {
        objectsRoot.loadFromDirectoryAbs("example/assets");
        return objectsRoot.getObjectAs(tower(100000), GameObject.class);
    }

    @Test
    void guiceHandsOutOneRegistryInjectedIntoEveryObject() {
        Injector injector = Guice.createInjector();
        IUnityObjectsRoot root = injector.getInstance(IUnityObjectsRoot.class);
        assertSame(root, injector.getInstance(IUnityObjectsRoot.class));
        root.loadFromDirectoryAbs("example/assets");
        for (Class<?> c : List.of(GameObject.class, Transform.class, MonoBehaviour.class)) {
            for (UnityObject object : root.getObjectsForClass(c).values()) {
                assertSame(root, object.getObjectsRoot());
            }
        }
    }

    @Test
    void loadsFolderOnDiskRecursivelyAndSkipsAssetsWithoutMeta(@TempDir Path dir) throws IOException {
        Path source = Paths.get("example/assets");
        try (Stream<Path> paths = Files.walk(source)) {
            // skip(1) leaves out the root, which @TempDir already created. Files.walk is
            // pre-order, so each folder is copied before its content.
            for (Path path : paths.skip(1).collect(Collectors.toList())) {
                Files.copy(path, dir.resolve(source.relativize(path).toString()));
            }
        }
        // Without its meta file the settings asset must be skipped. That leaves the tower's two
        // behaviours as the only MonoBehaviours.
        Files.delete(dir.resolve("Settings.asset.meta"));
        objectsRoot.loadFromDirectoryAbs(dir.toString());
        assertSampleLoaded(objectsRoot, false);
        assertEquals(2, objectsRoot.getObjectsForClass(MonoBehaviour.class).size());
    }

    @Test
    void loadsFolderOnClasspath() {
        objectsRoot.loadFromDirectory("assets");
        assertSampleLoaded(objectsRoot, true);
    }

    @Test
    void loadsNamedResourcesAndPassesOverMissingOnes() {
        // Missing.prefab is not on the classpath. The test expects loading to go on without it.
        objectsRoot.loadFromResources(List.of("assets/Settings.asset", "assets/Missing.prefab"));
        assertTrue(objectsRoot.getObjectsForClass(GameObject.class).isEmpty());
        assertEquals(1, objectsRoot.getObjectsForClass(MonoBehaviour.class).size());
        // The settings behaviour's id pairs the asset GUID with the fileID taken from its document
        // header.
        assertEquals(new UnityResourceId(SETTINGS, 11400000), objectsRoot.getObjectAs(SETTINGS, MonoBehaviour.class).getResourceId());
    }

    @Test
    void resolvesReferencesUntypedAndTyped() {
        GameObject tower = loadTower();
        assertSame(tower, objectsRoot.getObject(tower(100000)));
        // An id that exists but holds another class gives null, not an exception.
        assertNull(objectsRoot.getObjectAs(tower(100000), Transform.class));
        assertNull(objectsRoot.getObject(tower(3300000)));
        ComponentId componentId = tower.getM_Component()[0];
        // Shows that the type id keeps the key text from the prefab and the reference resolves to
        // the file's own GUID.
        assertEquals(new ComponentId("4", tower(400000)), componentId);
        assertSame(tower.getTransform(), componentId.getComponentAs(objectsRoot, Transform.class));
        assertNull(componentId.getComponentAs(objectsRoot, MonoBehaviour.class));
        // A type id is stored as written, even when it is not a number.
        assertEquals("component", objectsRoot.getObjectAs(tower(100002), GameObject.class).getM_Component()[0].getTypeId());
    }

    @Test
    void findsFirstObjectOfClassInAssetByGuid() {
        GameObject tower = loadTower();
        // A GUID lookup returns the first object of the requested class in that asset.
        assertSame(tower, objectsRoot.getObjectAs(TOWER, GameObject.class));
        assertSame(tower.getTransform(), objectsRoot.getObjectAs(TOWER, Transform.class));
        assertNull(objectsRoot.getObjectAs(SETTINGS, GameObject.class));
        assertNull(objectsRoot.getObjectAs(UUID.randomUUID(), GameObject.class));
    }

    @Test
    void listsObjectsOfExactlyOneClass() {
        loadTower();
        // Two Transforms, the tower's and the cannon's, are registered under their exact class.
        assertEquals(Set.of(tower(400000), tower(400002)), objectsRoot.getObjectsForClass(Transform.class).keySet());
        assertTrue(objectsRoot.getObjectsForClass(UnityObject.class).isEmpty());
    }

    @Test
    void clearForgetsEverything() {
        loadTower();
        objectsRoot.clear();
        assertNull(objectsRoot.getObject(tower(100000)));
        assertNull(objectsRoot.getObjectAs(TOWER, GameObject.class));
        assertTrue(objectsRoot.getObjectsForClass(GameObject.class).isEmpty());
    }

    @Test
    void walksGameObjectComponents() {
        GameObject tower = loadTower();
        List<Class<?>> classes = tower.getComponents().stream().map(Object::getClass).collect(Collectors.toList());
        // Components come back in the order of the GameObject's component list.
        assertEquals(List.of(Transform.class, MonoBehaviour.class), classes);
        assertEquals(tower(11400000), tower.getComponent(MonoBehaviour.class).getResourceId());
        assertEquals(List.of(tower.getTransform()), tower.getComponents(Transform.class));
        assertEquals(tower(400000), tower.getTransform().getResourceId());
    }

    @Test
    void walksTransformHierarchy() {
        Transform root = loadTower().getTransform();
        // The root's father reference has fileID 0, so it reads as INVALID_ID and getParent gives
        // null.
        assertEquals(UnityResourceId.INVALID_ID, root.getM_Father());
        assertNull(root.getParent());
        Transform child = root.getChildren().get(0);
        assertEquals(1, root.getChildren().size());
        assertSame(root, child.getParent());
        assertEquals("Cannon", child.getGameObject().getM_Name());
        assertEquals(tower(11400000), root.getComponent(MonoBehaviour.class).getResourceId());
        // getComponentsInChildren excludes the transform's own object. Only the cannon's behaviour
        // is found.
        assertEquals(List.of(child.getComponent(MonoBehaviour.class)), root.getComponentsInChildren(MonoBehaviour.class));
        assertTrue(child.getComponentsInChildren(MonoBehaviour.class).isEmpty());
    }

    @Test
    void reachesBehaviourGameObjectSiblingsAndChildren() {
        GameObject tower = loadTower();
        MonoBehaviour behaviour = tower.getComponent(MonoBehaviour.class);
        assertSame(tower, behaviour.getGameObject());
        assertSame(tower.getTransform(), behaviour.getTransform());
        assertSame(tower.getTransform(), behaviour.getComponent(Transform.class));
        assertEquals(List.of(tower(11400002)), behaviour.getComponentsInChildren(MonoBehaviour.class).stream()
                .map(UnityObject::getResourceId).collect(Collectors.toList()));

        MonoBehaviour settings = objectsRoot.getObjectAs(SETTINGS, MonoBehaviour.class);
        // The settings behaviour belongs to no GameObject, so every navigation from it gives null
        // or an empty list.
        assertNull(settings.getGameObject());
        assertNull(settings.getComponent(Transform.class));
        assertTrue(settings.getComponentsInChildren(MonoBehaviour.class).isEmpty());
    }
}
