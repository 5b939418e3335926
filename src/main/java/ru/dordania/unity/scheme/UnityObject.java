/*
 * Base for every scheme object: it holds the object's own UnityResourceId and the objects root
 * that Guice injects, through which subclasses resolve the ids they reference.
 */
package ru.dordania.unity.scheme;

import com.google.inject.Inject;

import ru.dordania.unity.interfaces.IUnityObjectsRoot;

public abstract class UnityObject {

    @Inject
    protected IUnityObjectsRoot objectsRoot;
    private UnityResourceId resourceId;

    public UnityResourceId getResourceId() {
        return resourceId;
    }

    public void setResourceId(UnityResourceId resourceId) {
        this.resourceId = resourceId;
    }

    public IUnityObjectsRoot getObjectsRoot() {
        return objectsRoot;
    }
}
