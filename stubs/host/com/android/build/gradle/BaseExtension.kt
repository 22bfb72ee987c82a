// Stand-in for the Android Gradle Plugin's `android` extension, which cannot run here: it keeps the
// transforms registered with it and gives the android jar as the boot classpath. Compiled for the
// tests and the example only, ahead of the provided AGP jar.
package com.android.build.gradle

import com.android.build.api.transform.Transform
import java.io.File

open class BaseExtension(private val androidJar: File) {

    val transforms = mutableListOf<Transform>()

    val bootClasspath: List<File>
        get() = listOf(androidJar)

    /**
     * dependencies is ignored here, unlike in the Android Gradle Plugin.
     */
    fun registerTransform(transform: Transform, vararg dependencies: Any) {
        transforms.add(transform)
    }
}
