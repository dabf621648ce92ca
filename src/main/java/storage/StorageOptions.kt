package storage

/** Options of the secure storage: its preferences file's name, and whether a failed migration deletes all. */
class StorageOptions(private val preferencesName: String, val resetOnError: Boolean) {
    fun name() = preferencesName
}
