// The example build, a stand-in for an Android app's Gradle build: real Gradle in-process through
// ProjectBuilder, with the BaseExtension stand-in as `android` in place of the Android Gradle Plugin.
package com.fyber.fairbid.plugin.example

import android.app.Activity
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.SecondaryInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

class ExampleBuild(jarDir: File, coordinates: List<String>) {

    val android = BaseExtension(File(Activity::class.java.protectionDomain.codeSource.location.toURI()))
    val jarInputs: List<JarInput>

    init {
        val project = ProjectBuilder.builder().build()
        project.extensions.add("android", android)
        project.pluginManager.apply("com.fyber.fairbid.plugin")
        project.repositories.flatDir { it.dirs(jarDir.absoluteFile) }
        val implementation = project.configurations.create("implementation")
        coordinates.forEach { project.dependencies.add(implementation.name, it) }
        // Resolving is when Gradle runs the plugin's eachDependency hook.
        jarInputs = implementation.resolvedConfiguration.resolvedArtifacts.map {
            val id = it.moduleVersion.id
            jarInput("${id.group}:${id.name}:${id.version}", it.file)
        }
    }

    /**
     * Runs every registered transform, as one variant's build would, writing under outDir.
     */
    fun transform(outDir: File) = android.transforms.forEach { it.transform(invocation(outDir)) }

    private fun invocation(outDir: File) = object : TransformInvocation {
        // Null here, where the Android Gradle Plugin passes a context; the transform never reads
        // it.
        override fun getContext() = null
        override fun getInputs() = listOf(object : TransformInput {
            override fun getJarInputs() = this@ExampleBuild.jarInputs
            override fun getDirectoryInputs() = listOf<DirectoryInput>()
        })
        override fun getReferencedInputs() = listOf<TransformInput>()
        override fun getSecondaryInputs() = listOf<SecondaryInput>()
        override fun isIncremental() = false
        override fun getOutputProvider() = object : TransformOutputProvider {
            override fun deleteAll() {
                outDir.deleteRecursively()
            }

            // types and scopes are ignored here, unlike in the Android Gradle Plugin: only name
            // and format pick the location, so two inputs with one name share it.
            override fun getContentLocation(
                name: String,
                types: Set<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>,
                format: Format
            ) = File(outDir, if (format == Format.JAR) "jar/$name.jar" else "directory/$name")
        }
    }
}

fun jarInput(name: String, file: File) = object : JarInput {
    override fun getName() = name
    override fun getFile() = file
    override fun getContentTypes() = setOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
    override fun getScopes() = mutableSetOf(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    override fun getStatus() = Status.NOTCHANGED
}

/**
 * Arguments: the folder of jars, the output folder, then the coordinates to resolve.
 */
fun main(args: Array<String>) {
    val outDir = File(args[1])
    ExampleBuild(File(args[0]), args.drop(2)).transform(outDir)
    outDir.walk().filter { it.isFile }.forEach { println("wrote ${it.relativeTo(outDir)}") }
    // ProjectBuilder leaves a non-daemon thread behind.
    exitProcess(0)
}
