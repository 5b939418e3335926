/*
 * Node of an object hierarchy: it stores the ids of its GameObject, parent and children and
 * resolves them through the objects root only when asked. getComponentsInChildren walks the
 * children recursively and takes each child's component through the child's GameObject, so
 * hierarchy and components are linked only by these ids.
 */
package ru.dordania.unity.scheme;

import java.util.ArrayList;
import java.util.List;

public class Transform extends UnityObject {
    private UnityResourceId m_GameObject;
    private UnityResourceId m_Father;

    private UnityResourceId[] m_Children;

    public List<Transform> getChildren() {
        List<Transform> children = new ArrayList<>();

        // Ids for which getObjectAs returns null are skipped; a never-set m_Children array throws
        // NullPointerException.
        for (UnityResourceId resourceId : m_Children) {
            Transform transform = getObjectsRoot().getObjectAs(resourceId, Transform.class);
            if (transform != null) {
                children.add(transform);
            }
        }

        return children;
    }

    /**
     * The traversal is depth-first pre-order: each child's own match comes before its descendants'
     * matches, so for children A (with child C) and B the order is A, C, B. This transform's own
     * GameObject is not checked.
     */
    public <T extends UnityObject> List<T> getComponentsInChildren(Class<T> tClass) {
        List<T> components = new ArrayList<>();

        for (Transform child : getChildren()) {
            T tComponent = child.getComponent(tClass);
            if (tComponent != null) {
                components.add(tComponent);
            }

            components.addAll(child.getComponentsInChildren(tClass));
        }

        return components;
    }

    public UnityResourceId[] getM_Children() {
        return m_Children;
    }

    public void setM_Children(UnityResourceId[] m_Children) {
        this.m_Children = m_Children;
    }

    public UnityResourceId getM_Father() {
        return m_Father;
    }

    public void setM_Father(UnityResourceId m_Father) {
        this.m_Father = m_Father;
    }

    public Transform getParent() {
        // The cast throws if m_Father resolves to something other than a Transform.
        return (Transform) getObjectsRoot().getObject(m_Father);
    }

    public GameObject getGameObject() {
        return (GameObject) getObjectsRoot().getObject(m_GameObject);
    }

    public <T extends UnityObject> T getComponent(Class<T> tClass) {
        GameObject gameObject = getGameObject();
        return gameObject != null ? gameObject.getComponent(tClass) : null;
    }

    public UnityResourceId getM_GameObject() {
        return m_GameObject;
    }

    public void setM_GameObject(UnityResourceId m_GameObject) {
        this.m_GameObject = m_GameObject;
    }
}
