/*
 * Stand-in for Realm's RealmObject (see Realm): it reads a field by its name for queries and sorts.
 */
package io.realm;

public abstract class RealmObject {

    static Object valueOf(RealmObject object, String fieldName) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }
}
