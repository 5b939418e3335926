/*
 * Declares the store of objects keyed by UnityResourceId: the load methods fill it from classpath
 * resources, directories or S3 buckets, and the lookups fetch objects by id or UUID, by class, or
 * cast to a requested type.
 */
package ru.dordania.unity.interfaces;

import com.amazonaws.auth.AWSCredentials;
import com.google.inject.ImplementedBy;

import gnu.trove.map.hash.THashMap;

import java.util.List;
import java.util.UUID;

import ru.dordania.unity.UnityObjectsRoot;
import ru.dordania.unity.scheme.UnityObject;
import ru.dordania.unity.scheme.UnityResourceId;

/**
 * Guice binds this interface to UnityObjectsRoot when no explicit binding is given, so injected
 * fields get that class.
 */
@ImplementedBy(UnityObjectsRoot.class)
public interface IUnityObjectsRoot {
    void loadFromResources(List<String> resourceList);

    void loadFromDirectory(String uRoot);

    void loadFromDirectoryAbs(String uRoot);

    void loadFromS3(AWSCredentials credentials, String bucketName);

    void loadFromS3WithRegion(AWSCredentials credentials, String bucketName, String prefix);

    THashMap<UnityResourceId, UnityObject> getObjectsForClass(Class<?> c);

    UnityObject getObject(UnityResourceId id);

    <T extends UnityObject> T getObjectAs(UnityResourceId id, Class<T> tClass);

    <T extends UnityObject> T getObjectAs(UUID id, Class<T> tClass);

    void clear();
}
