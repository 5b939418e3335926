/*
 * Immutable key made of an asset UUID and a 64-bit object id; equality compares both in full,
 * while the hash folds the long into an int.
 */
package ru.dordania.unity.scheme;

import java.util.UUID;

public final class UnityResourceId {
    public static final UnityResourceId INVALID_ID = new UnityResourceId(new UUID(0, 0), 0);

    private final UUID guid;
    private final long objId;
    private final int intObjId;

    public UnityResourceId(UUID guid, long objId) {
        this.guid = guid;
        this.objId = objId;
        // Ids below Integer.MAX_VALUE are used directly, and larger ones contribute their high 32
        // bits, so 0x500000001 hashes as 5. Negative ids take the first branch and keep their low
        // 32 bits.
        if (objId < Integer.MAX_VALUE) {
            intObjId = (int) objId;
        } else {
            intObjId = (int) (objId >> 32);
        }
    }

    @Override
    public int hashCode() {
        return guid.hashCode() * 31 + intObjId;
    }

    @Override
    public String toString() {
        return guid + "[" + objId + "]";
    }

    public UUID getGuid() {
        return guid;
    }

    public long getObjId() {
        return objId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnityResourceId && ((UnityResourceId) obj).guid.equals(guid) && ((UnityResourceId) obj).objId == objId;
    }
}
