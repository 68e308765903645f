/*
 * Host side of the native stand-in of private-info (stubs/native): Robolectric turns
 * System.loadLibrary in the classes it loads into a no-op, so PrivateInfoProvider's own call loads
 * nothing here. load() loads the library that the build made, from java.library.path, into the
 * class loader of PrivateInfoProvider, as its own call does on a phone.
 */
package com.telnevia.jni.privateinfo

import java.io.File

object PrivateInfoLibrary {
    @JvmStatic
    fun load() {
        val name = System.mapLibraryName("private-info")
        val file = System.getProperty("java.library.path").split(File.pathSeparator)
            .map { File(it, name) }.first { it.exists() }
        System.load(file.absolutePath)
    }
}
