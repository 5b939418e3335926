/*
 * Loads every Unity asset that has a .meta file under the folder named by the first argument,
 * using the registry that Guice provides. It then prints each hierarchy that starts at a Transform
 * with no parent, going down through the children.
 */
import com.google.inject.Guice;

import java.util.stream.Collectors;

import ru.dordania.unity.interfaces.IUnityObjectsRoot;
import ru.dordania.unity.scheme.GameObject;
import ru.dordania.unity.scheme.Transform;
import ru.dordania.unity.scheme.UnityObject;

/**
 * Loads a folder of Unity text assets and prints each game object's name, its components'
 * classes and, indented below it, its children.
 */
public class PrintTree {
    public static void main(String[] args) {
        IUnityObjectsRoot objectsRoot = Guice.createInjector().getInstance(IUnityObjectsRoot.class);
        objectsRoot.loadFromDirectoryAbs(args[0]);
        // Roots come out in the registry's hash-map order, not in file order.
        for (UnityObject object : objectsRoot.getObjectsForClass(Transform.class).values()) {
            Transform transform = (Transform) object;
            // Only roots start a walk, so each child is printed once, under its parent.
            if (transform.getParent() == null) {
                print(transform, "");
            }
        }
    }

    private static void print(Transform transform, String indent) {
        GameObject gameObject = transform.getGameObject();
        String components = gameObject.getComponents().stream()
                .map(component -> component.getClass().getSimpleName())
                .collect(Collectors.joining(", "));
        // For the sample tower this prints a line like "Tower [Transform, MonoBehaviour]".
        // Components follow the order of the GameObject's component list.
        System.out.println(indent + gameObject.getM_Name() + " [" + components + "]");
        for (Transform child : transform.getChildren()) {
            // Each level adds two spaces to the indent.
            print(child, indent + "  ");
        }
    }
}
