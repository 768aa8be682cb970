package com.teldafen.coverage_plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.gradle.internal.pipeline.TransformManager
import com.teldafen.coverage_plugin.base.BaseTransform
import com.teldafen.coverage_plugin.bean.TransFormStreamExtendInfo
import com.teldafen.coverage_plugin.bean.TransFormStreamInfo
import com.teldafen.coverage_plugin.visitors.CoverageClassVisitor

import java.util.ArrayList
import java.util.EnumSet
import java.util.function.BiConsumer

import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter

class CoverageTransform(val project: Project, val extension: CoverageExtension) : BaseTransform(project) {

    override fun getName(): String {
        return "CoverageTransform"
    }

    override fun getInputTypes(): Set<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    override fun isEnabled(): Boolean {
        return this.extension.enable
    }

    override fun isIncremental(): Boolean {
        return this.extension.incremental
    }

    private fun printLog(msg: String) {
        if (this.extension.enableLog) {
            println(msg)
        }
    }

    /**
     * Returns false when the class should be copied unchanged; whitelist prefixes are checked
     * before limit suffixes.
     */
    private fun checkClass(name: String): Boolean {
        extension.whileList.forEach {
            if (name.startsWith(it)) {
                printLog("false checkClass : $name")
                return false
            }
        }

        // Generated resource inner classes such as "R$string" are excluded by their simple name.
        if (name.substringAfterLast("/").startsWith("R$")){
            printLog("false checkClass : $name")
            return false
        }

        extension.limitClass.forEach {
            if (name.endsWith(it)) {
                printLog("false checkClass : $name")
                return false
            }
        }

        return true
    }

    override fun provideFunction(): BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>? = BiConsumer { streamInfo, extendInfo ->

        if (!checkClass(extendInfo.name)) {
            // Skipped classes are copied byte for byte so the output still contains them.
            streamInfo.outputStream.write(streamInfo.inputStream.readBytes())
            return@BiConsumer
        } else {
            printLog("true checkClass:${extendInfo.name}")
        }

        // The stream is read here only for accepted classes; the skip branch has already consumed
        // it otherwise.
        val classReader = ClassReader(streamInfo.inputStream)
        // COMPUTE_MAXS recomputes stack and local sizes after instrumentation, but not stack map
        // frames.
        val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
        // Chain up visitors
        val visitor: ClassVisitor = CoverageClassVisitor(project, classWriter)
        classReader.accept(visitor, 0)
        val code = classWriter.toByteArray()
        streamInfo.outputStream.write(code)
    }

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        val scopesList = ArrayList<QualifiedContent.Scope>()
        // Apps instrument sub-projects and external libraries too; libraries only instrument their
        // own classes.
        if (extension.isAppExtension) {
            scopesList.add(QualifiedContent.Scope.PROJECT)
            scopesList.add(QualifiedContent.Scope.SUB_PROJECTS)
            scopesList.add(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
        } else {
            scopesList.add(QualifiedContent.Scope.PROJECT)
        }
        // EnumSet.copyOf needs a non-empty list; PROJECT is always added, so this holds.
        return EnumSet.copyOf(scopesList)
    }

}
