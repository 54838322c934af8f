package configdefaults

import configtype.ConfigType

object ConfigDefaults {
    /** A new instance of the type, with its in-app defaults. */
    fun <T> defaultValue(type: ConfigType<T>): T = type.createDefault()
}
