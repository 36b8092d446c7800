// In-memory stand-in for Cloud Firestore: converts app values and model objects to stored fields and back.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap

/**
 * Stored values are null, Boolean, Long, Double, String, Timestamp, List and Map (plus FieldValue
 * sentinels until a write resolves them). A model object is stored as a map of its fields: the name is
 * the Kotlin property's (its Java field's) unless @PropertyName on the field, getter or setter says
 * otherwise; @Exclude on the field or getter leaves it out; computed properties have no field and are
 * not stored. On reading, an annotated setter with no field of its own (a legacy name) is called too.
 */
internal object ClassMapper {

    private class Property(val name: String, val field: Field, val serverTimestamp: Boolean)

    private class ClassInfo(val stored: List<Property>, val setters: Map<String, Method>)

    private val infos = ConcurrentHashMap<Class<*>, ClassInfo>()

    fun encode(value: Any?): Any? = when (value) {
        /**
         * Arrays are stored as lists here, whereas Firestore rejects arrays and asks for lists; an
         * enum falls through to encodeObject and becomes a map of its fields, where Firestore
         * stores the constant's name.
         */
        null, is Boolean, is String, is Timestamp, is FieldValue -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k as String to encode(v) }
        is Collection<*> -> value.map { encode(it) }
        is Array<*> -> value.map { encode(it) }
        else -> encodeObject(value)
    }

    private fun encodeObject(obj: Any): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (p in info(obj.javaClass).stored) {
            val v = p.field.get(obj)
            out[p.name] = if (v == null && p.serverTimestamp) FieldValue.serverTimestamp() else encode(v)
        }
        return out
    }

    fun <T> toObject(data: Map<String, Any?>, cls: Class<T>): T {
        val ctor = try {
            cls.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("Could not deserialize object. Class ${cls.name} does not define a no-argument constructor.")
        }
        ctor.isAccessible = true
        val obj = ctor.newInstance()
        val info = info(cls)
        for ((key, value) in data) {
            val property = info.stored.firstOrNull { it.name == key }
            if (property != null) {
                val type = property.field.genericType
                if (value == null && property.field.type.isPrimitive) continue
                property.field.set(obj, convert(value, type, key))
            } else {
                // An unknown key is ignored silently here, whereas Firestore logs a warning unless
                // the class carries @IgnoreExtraProperties.
                val setter = info.setters[key] ?: continue // unknown fields are ignored
                if (value == null && setter.parameterTypes[0].isPrimitive) continue
                setter.invoke(obj, convert(value, setter.genericParameterTypes[0], key))
            }
        }
        return obj
    }

    private fun convert(value: Any?, type: Type, name: String): Any? {
        if (value == null) return null
        val fail = { IllegalArgumentException("Could not deserialize field '$name': a ${value.javaClass.simpleName} is not a ${type.typeName}") }
        return when (type) {
            is WildcardType -> convert(value, type.upperBounds[0], name)
            is GenericArrayType -> throw fail()
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                when {
                    Map::class.java.isAssignableFrom(raw) -> (value as? Map<*, *> ?: throw fail()).entries
                        .associateTo(LinkedHashMap()) { (k, v) -> k to convert(v, type.actualTypeArguments[1], name) }
                    Collection::class.java.isAssignableFrom(raw) -> (value as? List<*> ?: throw fail())
                        .map { convert(it, type.actualTypeArguments[0], name) }
                    else -> convert(value, raw, name)
                }
            }
            is Class<*> -> when (type) {
                Any::class.java -> value
                String::class.java -> value as? String ?: throw fail()
                java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as? Boolean ?: throw fail()
                java.lang.Long.TYPE, java.lang.Long::class.java -> (value as? Number ?: throw fail()).toLong()
                // A Long outside the Int range wraps here, where Firestore throws: for example,
                // 4294967297 becomes 1.
                java.lang.Integer.TYPE, java.lang.Integer::class.java -> (value as? Number ?: throw fail()).toInt()
                java.lang.Double.TYPE, java.lang.Double::class.java -> (value as? Number ?: throw fail()).toDouble()
                java.lang.Float.TYPE, java.lang.Float::class.java -> (value as? Number ?: throw fail()).toFloat()
                Timestamp::class.java -> value as? Timestamp ?: throw fail()
                else -> when {
                    type.isInstance(value) -> value
                    value is Map<*, *> -> @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, type)
                    else -> throw fail()
                }
            }
            else -> value
        }
    }

    private fun info(cls: Class<*>): ClassInfo = infos.getOrPut(cls) {
        val methods = generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredMethods.asSequence() }.toList()
        fun method(name: String, params: Int) = methods.firstOrNull { it.name == name && it.parameterCount == params }

        val stored = ArrayList<Property>()
        for (c in generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic || '$' in f.name) continue
                val cap = f.name.replaceFirstChar { it.uppercaseChar() }
                val isName = f.name.startsWith("is") && f.name.length > 2 && f.name[2].isUpperCase()
                val getter = method("get$cap", 0) ?: if (isName) method(f.name, 0) else null
                val setter = method("set$cap", 1) ?: if (isName) method("set" + f.name.substring(2), 1) else null
                if (f.isAnnotationPresent(Exclude::class.java) || getter?.isAnnotationPresent(Exclude::class.java) == true) continue
                f.isAccessible = true
                val name = (f.getAnnotation(PropertyName::class.java) ?: getter?.getAnnotation(PropertyName::class.java)
                    ?: setter?.getAnnotation(PropertyName::class.java))?.value ?: f.name
                stored += Property(name, f, f.isAnnotationPresent(ServerTimestamp::class.java) ||
                    getter?.isAnnotationPresent(ServerTimestamp::class.java) == true)
            }
        }
        val setters = HashMap<String, Method>()
        for (m in methods) {
            val name = m.getAnnotation(PropertyName::class.java)?.value ?: continue
            if (m.parameterCount != 1 || !m.name.startsWith("set") || m.isAnnotationPresent(Exclude::class.java)) continue
            if (stored.none { it.name == name }) setters[name] = m.also { it.isAccessible = true }
        }
        ClassInfo(stored, setters)
    }
}
