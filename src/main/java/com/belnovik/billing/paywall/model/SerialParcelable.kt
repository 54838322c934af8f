package com.belnovik.billing.paywall.model

import android.os.Parcel
import android.os.Parcelable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Parcels a model field by field (there is no parcelize plugin in this build). A model is rebuilt
 * through its no-argument constructor and its fields, or else through the constructor taking every
 * field in declaration order. Parcel finds the inherited CREATOR on every subclass.
 */
abstract class SerialParcelable : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(javaClass.name)
        fields(javaClass).forEach { dest.writeValue(it.get(this)) }
    }

    companion object {
        private fun fields(type: Class<*>): List<Field> =
            type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SerialParcelable> {
            override fun createFromParcel(source: Parcel): SerialParcelable {
                val type = Class.forName(source.readString()!!)
                val fields = fields(type)
                val values = fields.map { source.readValue(type.classLoader) }
                val noArgs = type.declaredConstructors.firstOrNull { it.parameterCount == 0 }
                if (noArgs != null) {
                    return (noArgs.newInstance() as SerialParcelable).also { model ->
                        fields.forEachIndexed { i, field -> field.set(model, values[i]) }
                    }
                }
                return type.declaredConstructors.first { it.parameterCount == fields.size }
                    .newInstance(*values.toTypedArray()) as SerialParcelable
            }

            override fun newArray(size: Int) = arrayOfNulls<SerialParcelable>(size)
        }
    }
}
