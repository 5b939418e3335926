/*
 * Pairs a type-id string with a UnityResourceId so a component reference can be compared, hashed,
 * printed and resolved through an IUnityObjectsRoot, with equality and hash using both fields.
 */
package ru.dordania.unity.scheme;

import ru.dordania.unity.interfaces.IUnityObjectsRoot;

public final class ComponentId {
    private final String typeId;
    private final UnityResourceId resourceId;

    public ComponentId(String typeId, UnityResourceId resourceId) {
        this.typeId = typeId;
        this.resourceId = resourceId;
    }

    public String getTypeId() {
        return typeId;
    }

    public UnityResourceId getResourceId() {
        return resourceId;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash, so ids differing only in typeId hash apart; a null field
        // throws NullPointerException here.
        return resourceId.hashCode() * 31 + typeId.hashCode();
    }

    @Override
    public String toString() {
        return resourceId.toString() + "[" + typeId + "]";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComponentId && ((ComponentId) obj).resourceId.equals(resourceId) && ((ComponentId) obj).typeId.equals(typeId);
    }

    /**
     * The lookup uses only resourceId, so typeId plays no part in resolution.
     */
    public <T extends UnityObject> T getComponentAs(IUnityObjectsRoot objectsRoot, Class<T> tClass) {
        return objectsRoot.getObjectAs(resourceId, tClass);
    }
}
