/*
 * Helpers for a build plugin that work on jar files and class names. They pick out jars whose file
 * name contains the name-version of a listed artifact, and find which mediation network a jar
 * input belongs to. They check requested dependency coordinates against `TpnMappings`, and convert
 * between dotted class names and entry paths. They rewrite a jar without chosen entries and list
 * the class entries of an archive.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtClass
import org.gradle.api.artifacts.DependencyResolveDetails

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean =
    file?.shouldProcess(list) ?: false

fun File.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean =
    list.any { name.contains("${it.name}-${it.version}") }

fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    val file = file ?: return null

    // find out the mediation network that the classpath entry belongs to
    tpnInfoCollector.tpnInfoMap.entries.forEach { (mn, list) ->
        list.forEach {
            // for FairBid also match the fairbid-sdk release jar regardless of its version
            val isFileName = file.name.contains("${it.name}-${it.version}")
            // Compares the jar input's own name against "group:name:version" coordinates.
            val isJarGav = this.name.contains("${it.group}:${it.name}:${it.version}")
            val isFairBid =
                file.name.matches(".*${it.name}-release.*\\.jar".toRegex()) && it.name == "fairbid-sdk" && it.group == "com.fyber"

            if (isFileName || isJarGav || isFairBid) {
                return mn
            }
        }
    }

    return null
}

fun DependencyResolveDetails.isFairBidMediation() =
    TpnMappings.packageToTpn.any { (m) ->
        m == "${requested.group}:${requested.name}"
    }

/**
 * For "a.b.C" this gives "a/b/C.class".
 */
fun CtClass.toJarPath() = name.replace('.', '/') + ".class"

fun CtClass.asClassFileName() = "${name.replace('/', '.')}.class"

@Suppress("BlockingMethodInNonBlockingContext")
fun File.removeFiles(files: Collection<String>) = apply {
    // The created temp file is deleted so that only its path is kept, which leaves `renameTo` or
    // `copyTo` free to create it.
    val temp = File.createTempFile(name, null).apply {
        mkdirs()
        delete()
    }
    // The original is moved or copied to the temp path, so the archive can be rebuilt at its own
    // path.
    if (!renameTo(temp)) {
        runCatching {
            copyTo(temp)
        }.onFailure { throwable ->
            throw RuntimeException(
                "Could not rename the file ${absolutePath} to ${temp.absolutePath}",
                throwable
            )
        }
    }

    val byteArray = ByteArray(1024)
    val inputStream = temp.inputStream()
    val zipInputStream = ZipInputStream(inputStream)
    // Opening this stream truncates the original file.
    val outputStream = outputStream()
    val zipOutputStream = ZipOutputStream(outputStream)
    try {
        // copy every file entry except the ones to be removed
        var entry = zipInputStream.nextEntry
        while (entry != null) {
            if (!entry.isDirectory) {
                // Entries whose name is exactly in `files` are skipped, and directory entries are
                // never written.
                val name = entry.name.takeUnless(files::contains)
                if (name != null) {
                    // The new entry carries only the name from the source entry.
                    zipOutputStream.putNextEntry(ZipEntry(name))

                    while (true) {
                        val read = zipInputStream.read(byteArray)
                        if (read <= 0) {
                            break
                        }

                        zipOutputStream.write(byteArray, 0, read)
                    }
                }
            }
            entry = zipInputStream.nextEntry
        }
        zipInputStream.close()
        zipOutputStream.close()
    } catch (throwable: Throwable) {
        // Puts the original entries back in place of the partly written archive.
        zipInputStream.close()
        outputStream.close()
        // Overwrites the partial archive with the untouched copy.
        temp.copyTo(this, true)
        temp.delete()
        throw throwable
    }
    temp.delete()
}

fun JarInput.getListOfClasses(): List<String> = file.getListOfClasses()

/**
 * For an entry "a/b/C.class" this gives "a.b.C.class".
 */
fun File.getListOfClasses(): List<String> = ZipFile(this).use { zipFile ->
    zipFile.entries().asSequence()
        .map { it.name }
        .filter { it.endsWith(".class") }
        .map { it.replace('/', '.') }
        .toList()
}
