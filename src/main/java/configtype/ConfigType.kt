package configtype

/**
 * A remote-config type: how to make its instance holding the in-app defaults.
 */
class ConfigType<T>(val createDefault: () -> T)
