/*
 * Component that stores the id of its owning GameObject and reaches sibling and descendant
 * components through that object's Transform. Every lookup goes back through the objects root, and
 * a null at any step yields null or an empty list.
 */
package ru.dordania.unity.scheme;

import java.util.ArrayList;
import java.util.List;

public class MonoBehaviour extends UnityObject {
    private UnityResourceId m_GameObject;

    public UnityResourceId getM_GameObject() {
        return m_GameObject;
    }

    public void setM_GameObject(UnityResourceId m_GameObject) {
        this.m_GameObject = m_GameObject;
    }

    public GameObject getGameObject() {
        // The cast throws if the id resolves to something other than a GameObject.
        return (GameObject) getObjectsRoot().getObject(m_GameObject);
    }

    public <T extends UnityObject> T getComponent(Class<T> tClass) {
        Transform transform = getTransform();
        return transform != null ? transform.getComponent(tClass) : null;
    }

    public <T extends UnityObject> List<T> getComponentsInChildren(Class<T> tClass) {
        Transform transform = getTransform();
        return transform != null ? transform.getComponentsInChildren(tClass) : new ArrayList<T>();
    }

    public Transform getTransform() {
        GameObject gameObject = getGameObject();
        return gameObject != null ? gameObject.getTransform() : null;
    }
}
