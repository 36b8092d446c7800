// In-memory stand-in for Cloud Firestore: the class-mapping annotations the models carry (read by ClassMapper).
package com.google.firebase.firestore

import kotlin.annotation.AnnotationTarget.CLASS
import kotlin.annotation.AnnotationTarget.FIELD
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.PROPERTY_GETTER
import kotlin.annotation.AnnotationTarget.PROPERTY_SETTER

// No VALUE_PARAMETER or PROPERTY target, so an annotation on a constructor val lands on its field.

/** Stores the property under this name instead of its own. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class PropertyName(val value: String)

/** Leaves the property out of both writing and reading. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class Exclude

/** A null Timestamp property is written as the server's time. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class ServerTimestamp

/** Stored fields with no matching property are ignored (they always are here). */
@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS)
annotation class IgnoreExtraProperties
