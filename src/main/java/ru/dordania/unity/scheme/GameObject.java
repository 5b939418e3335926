/*
 * Holds a named object's ComponentId references and resolves them on demand through the injected
 * objects root. getComponents resolves every id and drops those that come back null; the typed
 * lookups then filter that list by class, and getTransform takes the first Transform found.
 * Nothing is cached, so each call repeats every lookup.
 */
package ru.dordania.unity.scheme;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GameObject extends UnityObject {

    private ComponentId[] m_Component;
    private String m_Name;

    public List<UnityObject> getComponents() {
        List<UnityObject> components = new ArrayList<>();

        // A never-set m_Component array throws NullPointerException here.
        for (ComponentId componentId : m_Component) {
            UnityObject component = componentId.getComponentAs(getObjectsRoot(), UnityObject.class);
            if (component != null) {
                components.add(component);
            }
        }

        return components;
    }

    /**
     * Returns the first match in m_Component order, or null when none matches.
     */
    public <T extends UnityObject> T getComponent(Class<T> tClass) {
        for (UnityObject unityObject : getComponents()) {
            if (tClass.isInstance(unityObject)) {
                return (T) unityObject;
            }
        }

        return null;
    }

    public <T extends UnityObject> ImmutableList<T> getComponents(Class<T> tClass) {
        ImmutableList.Builder<T> resultBuilder = ImmutableList.builder();

        for (UnityObject unityObject : getComponents()) {
            if (tClass.isInstance(unityObject)) {
                resultBuilder.add((T) unityObject);
            }
        }

        return resultBuilder.build();
    }

    public Transform getTransform() {
        return getComponent(Transform.class);
    }

    public ComponentId[] getM_Component() {
        return m_Component;
    }

    public void setM_Component(ComponentId[] m_Component) {
        this.m_Component = m_Component;
    }

    public String getM_Name() {
        return m_Name;
    }

    public void setM_Name(String m_Name) {
        this.m_Name = m_Name;
    }
}
