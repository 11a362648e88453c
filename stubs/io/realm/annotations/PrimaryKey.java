package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the Realm library's @PrimaryKey (the real library needs Android native code and a
 * bytecode enhancer, so it can't run here): the field whose value identifies a stored object, so
 * copyToRealmOrUpdate replaces the object with that value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
