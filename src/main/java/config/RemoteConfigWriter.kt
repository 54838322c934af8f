package config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject

/**
 * Copies config values into the fields of a config object by field name: from a JSON object, or from
 * Firebase Remote Config keys "<prefix><field name>". Fields without a value keep their defaults.
 */
object RemoteConfigWriter {

    fun write(obj: Any?, json: JSONObject) = writeFields(obj) { name -> if (json.has(name) && !json.isNull(name)) json.get(name).toString() else null }

    fun write(obj: Any?, prefix: String, remoteConfig: FirebaseRemoteConfig) = writeFields(obj) { name ->
        val value = remoteConfig.getValue(prefix + name)
        if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) null else value.asString()
    }

    private fun writeFields(obj: Any?, valueOf: (String) -> String?) {
        for (field in (obj ?: return).javaClass.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
            val text = valueOf(field.name) ?: continue
            field.isAccessible = true
            when (field.type) {
                String::class.java -> field.set(obj, text)
                Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> field.set(obj, text.toBoolean())
                Int::class.javaPrimitiveType, java.lang.Integer::class.java -> text.toIntOrNull()?.let { field.set(obj, it) }
                Long::class.javaPrimitiveType, java.lang.Long::class.java -> text.toLongOrNull()?.let { field.set(obj, it) }
                Double::class.javaPrimitiveType, java.lang.Double::class.java -> text.toDoubleOrNull()?.let { field.set(obj, it) }
            }
        }
    }
}
