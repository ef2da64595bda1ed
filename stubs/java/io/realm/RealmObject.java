// Stand-in for Realm Java 3.x (io.realm), whose native library is built for Android only: the base
// class of the stored models. Objects are kept in the in-memory store of Realm as they are.
package io.realm;

public abstract class RealmObject {
}
