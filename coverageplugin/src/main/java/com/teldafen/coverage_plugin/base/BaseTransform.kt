/*
 * Copies every jar and directory input of an Android Gradle Plugin transform to the location the
 * output provider gives it, passing each .class file to the subclass's function and copying
 * everything else byte for byte. transform walks the invocation's inputs and decides from the run
 * mode and each input's status what to write or delete. Jars go through transformJar, which
 * rebuilds the archive entry by entry; directory files go straight to transformFile, which picks
 * the function or a plain copy per path.
 */
package com.teldafen.coverage_plugin.base

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.teldafen.coverage_plugin.bean.TransFormStreamExtendInfo
import com.teldafen.coverage_plugin.bean.TransFormStreamInfo

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.function.BiConsumer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import org.gradle.api.Project

/**
 * Writes every directory and jar input of the transform to its output, handing each class to the
 * function of [provideFunction] and copying all other files unchanged.
 */
abstract class BaseTransform(project: Project) : Transform() {

    open fun isEnabled(): Boolean = true

    /**
     * Writes the transformed class; null copies every class unchanged.
     */
    open fun provideFunction(): BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>? = null

    override fun transform(invocation: TransformInvocation) {
        val incremental = invocation.isIncremental
        val outputProvider = invocation.outputProvider
        // A full run starts from empty outputs; an incremental one follows each input's status.
        if (!incremental) {
            outputProvider.deleteAll()
        }
        // Read once per run, before any file is touched. A disabled transform passes null, which
        // makes transformFile copy each class rather than skip it, so the outputs stay complete.
        val function = if (isEnabled()) provideFunction() else null

        for (input in invocation.inputs) {
            for (jarInput in input.jarInputs) {
                val dest = outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR)
                // A full run treats every jar as ADDED. In an incremental run, NOTCHANGED keeps
                // the earlier output, REMOVED deletes it, and ADDED or CHANGED rebuild the whole
                // jar.
                when (if (incremental) jarInput.status else Status.ADDED) {
                    Status.NOTCHANGED -> {}
                    Status.REMOVED -> dest.delete()
                    else -> transformJar(jarInput.file, dest, function)
                }
            }
            for (directoryInput in input.directoryInputs) {
                val dest = outputProvider.getContentLocation(directoryInput.name, directoryInput.contentTypes, directoryInput.scopes, Format.DIRECTORY)
                val root = directoryInput.file
                // A full run walks the whole tree, directories included, each marked ADDED. An
                // incremental run takes only the files AGP reports, each with its own status.
                val files = if (incremental) directoryInput.changedFiles else root.walk().associateWith { Status.ADDED }
                for ((file, status) in files) {
                    // The output keeps the input's relative path with '/' separators, e.g.
                    // root/com/a/B.class goes to dest/com/a/B.class; transformFile reads this same
                    // string to get the class name.
                    val path = file.relativeTo(root).invariantSeparatorsPath
                    val target = File(dest, path)
                    if (status == Status.REMOVED) {
                        // deleteRecursively also clears a removed directory, not only a file.
                        target.deleteRecursively()
                    } else if (status != Status.NOTCHANGED && file.isFile) {
                        // Directories from the walk fail isFile, so they are only created here as
                        // parents of their files.
                        target.parentFile.mkdirs()
                        file.inputStream().use { i -> target.outputStream().use { o -> transformFile(path, i, o, function) } }
                    }
                }
            }
        }
    }

    private fun transformJar(src: File, dest: File, function: BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>?) {
        dest.parentFile.mkdirs()
        ZipFile(src).use { zip ->
            ZipOutputStream(dest.outputStream()).use { out ->
                for (entry in zip.entries()) {
                    // A fresh ZipEntry carrying only the name lets ZipOutputStream work out the
                    // size and checksum from the bytes written, which change when a class is
                    // rewritten.
                    out.putNextEntry(ZipEntry(entry.name))
                    // Directory entries are written with no content.
                    if (!entry.isDirectory) {
                        zip.getInputStream(entry).use { transformFile(entry.name, it, out, function) }
                    }
                    out.closeEntry()
                }
            }
        }
    }

    private fun transformFile(path: String, input: InputStream, output: OutputStream, function: BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>?) {
        // The suffix is dropped to give the internal name, e.g. com/a/B.class gives com/a/B. The
        // function must read input and write output itself, since nothing else is copied for a
        // class.
        if (function != null && path.endsWith(".class")) {
            function.accept(TransFormStreamInfo(input, output), TransFormStreamExtendInfo(path.removeSuffix(".class")))
        } else {
            input.copyTo(output)
        }
    }
}
