/*
 * Turns Unity YAML documents into typed scheme objects and indexes them three ways: by full
 * resource id, by asset GUID and by exact runtime class. Each loader (classpath list, classpath
 * folder, absolute folder, S3 bucket) reads documents and passes them to load. load picks a scheme
 * class from each document's top-level key. create then builds the object through the injector and
 * fills its setM_ setters by reflection. add registers it in all three maps. The three maps are
 * shared state that grows across loads until clear is called.
 */
package ru.dordania.unity;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import gnu.trove.map.hash.THashMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.dordania.unity.interfaces.IUnityObjectsRoot;
import ru.dordania.unity.scheme.ComponentId;
import ru.dordania.unity.scheme.GameObject;
import ru.dordania.unity.scheme.MonoBehaviour;
import ru.dordania.unity.scheme.Transform;
import ru.dordania.unity.scheme.UnityObject;
import ru.dordania.unity.scheme.UnityResourceId;
import ru.dordania.unity.yamlParser.DeserializationHelper;
import ru.dordania.unity.yamlParser.YamlDocument;
import ru.dordania.unity.yamlParser.YamlLoaderHelper;

/**
 * The registry behind IUnityObjectsRoot: builds scheme objects from Unity YAML documents through
 * the injector, so that each of them is injected with this registry.
 */
@Singleton
public class UnityObjectsRoot implements IUnityObjectsRoot {
    /**
     * Only these top-level document keys become objects. Documents keyed otherwise, such as Prefab
     * or MeshFilter, are skipped.
     */
    private static final Map<String, Class<? extends UnityObject>> SCHEME_CLASSES = Map.of(
            "GameObject", GameObject.class,
            "Transform", Transform.class,
            "MonoBehaviour", MonoBehaviour.class);

    /**
     * Builds every scheme object, so members injected into those objects, such as the registry
     * itself, are filled in.
     */
    private final Injector injector;
    /**
     * Keyed by (GUID, fileID). A later object with the same id replaces the earlier one here and
     * in objectsForClass.
     */
    private final THashMap<UnityResourceId, UnityObject> objects = new THashMap<>();
    /**
     * Objects of one asset in load order. Unlike the other maps, a duplicate id appends a second
     * entry here and does not replace the first.
     */
    private final THashMap<UUID, List<UnityObject>> objectsForAsset = new THashMap<>();
    /**
     * Keyed by exact runtime class, so a lookup by a supertype such as UnityObject finds nothing.
     */
    private final THashMap<Class<?>, THashMap<UnityResourceId, UnityObject>> objectsForClass = new THashMap<>();

    @Inject
    public UnityObjectsRoot(Injector injector) {
        this.injector = injector;
    }

    @Override
    public void loadFromResources(List<String> resourceList) {
        // The first failing resource stops the loop. Objects from earlier resources stay
        // registered.
        try {
            for (String resourcePath : resourceList) {
                load(YamlLoaderHelper.loadYamlFromResource(resourcePath));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void loadFromDirectory(String uRoot) {
        // Resolves through the system class loader, so uRoot is a classpath-relative folder such
        // as "assets".
        URL url = ClassLoader.getSystemResource(uRoot);
        if (url == null) {
            throw new UncheckedIOException(new FileNotFoundException(uRoot));
        }
        try {
            // Converts the URL to a file-system path so the folder can be walked. Found files are
            // then turned back into resource names like "assets/Prefabs/Tower.prefab".
            Path root = Paths.get(url.toURI());
            List<String> resourceList = new ArrayList<>();
            for (Path path : findAssets(root)) {
                resourceList.add(uRoot + "/" + root.relativize(path));
            }
            loadFromResources(resourceList);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void loadFromDirectoryAbs(String uRoot) {
        try {
            for (Path path : findAssets(Paths.get(uRoot))) {
                // An asset without a sibling ".meta" file is skipped, because its GUID comes from
                // the meta file.
                if (Files.exists(Paths.get(path + ".meta"))) {
                    load(YamlLoaderHelper.loadYamlFromFile(path.toString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void loadFromS3(AWSCredentials credentials, String bucketName) {
        // Uses a fixed region with global bucket access and lists the whole bucket, because the
        // prefix is empty.
        loadFromS3(s3Client(credentials, Regions.US_EAST_1.getName()), bucketName, "");
    }

    @Override
    public void loadFromS3WithRegion(AWSCredentials credentials, String bucketName, String prefix) {
        // A first client in a fixed region asks where the bucket lives. A second client is then
        // built for that region, so requests go to the bucket's own region.
        String location = s3Client(credentials, Regions.US_EAST_1.getName()).getBucketLocation(bucketName);
        String region = Region.fromValue(location).toAWSRegion().getName();
        loadFromS3(s3Client(credentials, region), bucketName, prefix);
    }

    @Override
    public THashMap<UnityResourceId, UnityObject> getObjectsForClass(Class<?> c) {
        // A missing class yields a new empty map that is not stored, so changes to it are lost. A
        // known class returns the live internal map.
        return objectsForClass.getOrDefault(c, new THashMap<>());
    }

    @Override
    public UnityObject getObject(UnityResourceId id) {
        return objects.get(id);
    }

    @Override
    public <T extends UnityObject> T getObjectAs(UnityResourceId id, Class<T> tClass) {
        UnityObject object = getObject(id);
        // isInstance is false for null, so an unknown id and an object of another class both give
        // null.
        return tClass.isInstance(object) ? tClass.cast(object) : null;
    }

    @Override
    public <T extends UnityObject> T getObjectAs(UUID id, Class<T> tClass) {
        // Returns the first object of the asset, in load order, that is an instance of tClass,
        // subclasses included.
        for (UnityObject object : objectsForAsset.getOrDefault(id, List.of())) {
            if (tClass.isInstance(object)) {
                return tClass.cast(object);
            }
        }
        return null;
    }

    @Override
    public void clear() {
        objects.clear();
        objectsForAsset.clear();
        objectsForClass.clear();
    }

    private static boolean isAsset(String name) {
        // Matches by suffix only. ".meta" keys never match, so they are read only as partners of
        // their asset.
        return name.endsWith(".prefab") || name.endsWith(".asset");
    }

    private static AmazonS3 s3Client(AWSCredentials credentials, String region) {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials));
        // When this system property is set, requests go to that endpoint with path-style URLs, and
        // the region is used only for signing.
        String endpoint = System.getProperty("unity.s3.endpoint");
        if (endpoint != null) {
            return builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
                    .withPathStyleAccessEnabled(true)
                    .build();
        }
        return builder.withRegion(region).withForceGlobalBucketAccessEnabled(true).build();
    }

    private void loadFromS3(AmazonS3 s3, String bucketName, String prefix) {
        // All keys are listed first, so that each asset's ".meta" partner can be checked before
        // loading. The TreeSet also gives a stable, sorted load order.
        Set<String> keys = new TreeSet<>();
        for (S3ObjectSummary summary : S3Objects.withPrefix(s3, bucketName, prefix)) {
            keys.add(summary.getKey());
        }
        for (String key : keys) {
            if (isAsset(key) && keys.contains(key + ".meta")) {
                // Both object streams are closed by try-with-resources even if parsing fails.
                try (S3Object prefab = s3.getObject(bucketName, key);
                     S3Object meta = s3.getObject(bucketName, key + ".meta")) {
                    load(YamlLoaderHelper.loadYamlDocuments(key, prefab.getObjectContent(), meta.getObjectContent()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    private static List<Path> findAssets(Path root) {
        // Files.walk is recursive and keeps directory handles open, so the stream is closed here.
        // The sorting gives a fixed load order.
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(path -> Files.isRegularFile(path) && isAsset(path.toString()))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(List<YamlDocument> documents) {
        for (YamlDocument document : documents) {
            // Each top-level key whose name is in SCHEME_CLASSES becomes one object carrying the
            // document's id.
            for (Map.Entry<Object, Object> entry : document.getProperties().entrySet()) {
                Class<? extends UnityObject> tClass = SCHEME_CLASSES.get(entry.getKey());
                if (tClass != null) {
                    add(create(tClass, document.getId(), (Map<?, ?>) entry.getValue()));
                }
            }
        }
    }

    private UnityObject create(Class<? extends UnityObject> tClass, UnityResourceId id, Map<?, ?> fields) {
        // Taking the instance from the injector, rather than calling new, gives each object its
        // injected members. The id is set before any field setter runs.
        UnityObject object = injector.getInstance(tClass);
        object.setResourceId(id);
        for (Method setter : tClass.getMethods()) {
            // Builds the field key from the setter name. For example, "setM_Name" takes the text
            // after the first underscore, "Name", and gives "m_Name". Other methods also produce a
            // key, but the startsWith check below drops them.
            String key = "m_" + setter.getName().substring(setter.getName().indexOf('_') + 1);
            if (setter.getName().startsWith("setM_") && fields.containsKey(key)) {
                try {
                    // The setter's single parameter type picks the conversion. References are
                    // resolved against the file's GUID.
                    setter.invoke(object, toValue(setter.getParameterTypes()[0], id.getGuid(), fields.get(key)));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return object;
    }

    private void add(UnityObject object) {
        objects.put(object.getResourceId(), object);
        objectsForAsset.computeIfAbsent(object.getResourceId().getGuid(), guid -> new ArrayList<>()).add(object);
        objectsForClass.computeIfAbsent(object.getClass(), c -> new THashMap<>()).put(object.getResourceId(), object);
    }

    private static Object toValue(Class<?> type, UUID fileGuid, Object value) {
        if (type == UnityResourceId.class) {
            return toResourceId(fileGuid, value);
        }
        if (type == UnityResourceId[].class) {
            return ((List<?>) value).stream().map(ref -> toResourceId(fileGuid, ref)).toArray(UnityResourceId[]::new);
        }
        if (type == ComponentId[].class) {
            return ((List<?>) value).stream().map(entry -> toComponentId(fileGuid, (Map<?, ?>) entry)).toArray(ComponentId[]::new);
        }
        // Every other field is stored as its text form. A missing value stays null.
        return value != null ? value.toString() : null;
    }

    private static ComponentId toComponentId(UUID fileGuid, Map<?, ?> entry) {
        // A component entry is a one-key map. For example, {4: {fileID: 400000}} gives type id "4"
        // and a reference to object 400000 in the same file.
        Map.Entry<?, ?> component = entry.entrySet().iterator().next();
        return new ComponentId(component.getKey().toString(), toResourceId(fileGuid, component.getValue()));
    }

    private static UnityResourceId toResourceId(UUID fileGuid, Object value) {
        Map<?, ?> ref = (Map<?, ?>) value;
        long fileId = ((Number) ref.get("fileID")).longValue();
        // fileID 0 marks an empty reference and maps to INVALID_ID, whatever the guid says.
        if (fileId == 0) {
            return UnityResourceId.INVALID_ID;
        }
        Object guid = ref.get("guid");
        // Without a guid the reference is local. For example, {fileID: 400000} read from the tower
        // prefab becomes (tower GUID, 400000).
        return new UnityResourceId(guid != null ? DeserializationHelper.unity3dToJavaUUID(guid.toString()) : fileGuid, fileId);
    }
}
