/*
 * Stand-in for Realm, whose native engine can't load on the JVM here: the objects are kept in memory,
 * and a new process (Realm.init) starts with none. Only the members the app and its tests call.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static Map<Class<?>, List<RealmObject>> objects = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        objects = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) objects.getOrDefault(clazz, new ArrayList<>()));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        objects.computeIfAbsent(object.getClass(), clazz -> new ArrayList<>()).add(object);
        return object;
    }

    /** The objects here are plain Java objects already, so they outlive close(). */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return object;
    }

    @Override
    public void close() {
    }
}
