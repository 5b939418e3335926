/*
 * Lets a type expose a UUID that identifies it.
 */
package ru.dordania.unity.scheme;

import java.util.UUID;

public interface IIdentifiable {

    public UUID getGuid();
}
