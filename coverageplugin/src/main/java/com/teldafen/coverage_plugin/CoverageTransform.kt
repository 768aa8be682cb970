/*
 * Rewrites compiled classes so that they carry coverage instrumentation, or copies them through
 * unchanged. The BiConsumer from provideFunction receives each class's input and output streams
 * together with its name, and checkClass decides which of the two paths it takes. Enablement,
 * incrementality, logging and both filter lists are read from the shared CoverageExtension. Scopes
 * include subprojects and external libraries only while isAppExtension is true.
 */
package com.teldafen.coverage_plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.gradle.internal.pipeline.TransformManager
import com.teldafen.coverage_plugin.base.BaseTransform
import com.teldafen.coverage_plugin.bean.TransFormStreamExtendInfo
import com.teldafen.coverage_plugin.bean.TransFormStreamInfo
import com.teldafen.coverage_plugin.visitors.CoverageClassVisitor
import java.util.EnumSet
import java.util.function.BiConsumer
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class CoverageTransform(val project: Project, val extension: CoverageExtension) : BaseTransform(project) {

    override fun getName(): String {
        return "CoverageTransform"
    }

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    override fun isEnabled(): Boolean {
        return extension.enable
    }

    override fun isIncremental(): Boolean {
        return extension.incremental
    }

    private fun printLog(msg: String) {
        if (this.extension.enableLog) {
            println(msg)
        }
    }

    //class文件检查
    private fun checkClass(name: String): Boolean {
        //白名单机制
        for (it in extension.whileList) {
            // Prefix match against whileList, and the first hit excludes the class.
            if (name.startsWith(it)) {
                printLog("false checkClass : $name")
                return false
            }
        }

        //不处理R文件
        // Generated resource inner classes such as "R$string" are excluded by their simple name.
        if (name.substringAfterLast("/").startsWith("R$")){
            printLog("false checkClass : $name")
            return false
        }

        // Suffix match, so a name such as "com/a/BuildConfig" with the entry "BuildConfig" is
        // excluded.
        extension.limitClass.forEach {
            if (name.endsWith(it)) {
                printLog("false checkClass : $name")
                return false
            }
        }

        // True means the class is instrumented.
        return true
    }


    override fun provideFunction(): BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>? {
        return object : BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo> {
            override fun accept(
                streamInfo: TransFormStreamInfo,
                extendInfo: TransFormStreamExtendInfo
            ) {
                if (checkClass(extendInfo.name)) {
                    printLog("true checkClass:${extendInfo.name}")
                    val cr = ClassReader(streamInfo.inputStream)
                    // COMPUTE_MAXS recomputes max stack and locals after the visitor changes
                    // method bodies.
                    val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
                    // Chain up visitors
                    val cv = CoverageClassVisitor(project, cw)
                    // Flag 0 parses the class in full, debug info and frames included.
                    cr.accept(cv, 0)
                    val code = cw.toByteArray()
                    streamInfo.outputStream.write(code)
                } else {
                    // Excluded classes must still be written, or they would be missing from the
                    // output.
                    streamInfo.outputStream.write(streamInfo.inputStream.readBytes())
                }

            }

        }
    }


    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        val scopesList = mutableListOf<QualifiedContent.Scope>()
        if (extension.isAppExtension) {
            scopesList.add(QualifiedContent.Scope.PROJECT)
            scopesList.add(QualifiedContent.Scope.SUB_PROJECTS)
            scopesList.add(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
        } else {
            scopesList.add(QualifiedContent.Scope.PROJECT)
        }

        // EnumSet.copyOf throws on an empty collection, and PROJECT is always added, so the list
        // is never empty.
        return EnumSet.copyOf(scopesList)
    }


}
