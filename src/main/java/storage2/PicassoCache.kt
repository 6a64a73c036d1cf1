/*
 * Evicts Picasso's cached image for the file at a local directory's absolute path.
 */
package storage2

import com.squareup.picasso.Picasso
import java.io.File
import rs.lib.mp.file.LocalDirectory

object PicassoCache {
  fun invalidateFile(file: LocalDirectory) {
    val localFile: File = File(file.absolutePath)
    Picasso.get().invalidate(localFile)
  }
}
