package expo.modules.googlepinbitmaps

import java.io.File

/**
 * Named files in [directory], each written to a temporary file first and renamed into place.
 */
class BitmapDiskCache(private val directory: File) {
  /** The file called [name], or null when it is not there. */
  fun find(name: String): File? = File(directory, name).takeIf { it.isFile }

  /**
   * Lets [write] fill a temporary file in the same directory, then renames it to [name], so
   * readers never see a half-written file.
   */
  fun writeAtomically(name: String, write: (File) -> Unit): File {
    directory.mkdirs()
    val tmp = File.createTempFile(name, ".tmp", directory)
    try {
      write(tmp)
      val target = File(directory, name)
      check(tmp.renameTo(target))
      return target
    } finally {
      tmp.delete()
    }
  }
}
