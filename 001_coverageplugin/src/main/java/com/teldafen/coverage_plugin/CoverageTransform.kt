package com.teldafen.coverage_plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.gradle.internal.pipeline.TransformManager
import com.teldafen.coverage_plugin.base.BaseTransform
import com.teldafen.coverage_plugin.bean.TransFormStreamExtendInfo
import com.teldafen.coverage_plugin.bean.TransFormStreamInfo
import com.teldafen.coverage_plugin.visitors.CoverageClassVisitor
import java.util.EnumSet
import java.util.function.BiConsumer
import kotlin.io.readBytes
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

    //class文件检查
    private fun checkClass(name: String): Boolean {
        //白名单机制
        for (it in extension.whileList) {
            // A plain prefix match, so "com/a" also skips "com/ab/X"; an empty entry skips every
            // class.
            if (name.startsWith(it)) {
                return false
            }
        }
        //不处理R文件
        return !name.substringAfterLast("/").startsWith("R$")
    }


    override fun provideFunction(): BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>? {
        return object : BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo> {
            override fun accept(
                streamInfo: TransFormStreamInfo,
                extendInfo: TransFormStreamExtendInfo
            ) {
                if (checkClass(extendInfo.name)) {
                    val cr = ClassReader(streamInfo.inputStream)
                    // COMPUTE_MAXS recomputes stack and local sizes after the visitor adds code,
                    // but stack map frames are not recomputed.
                    val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
                    val cv = CoverageClassVisitor(project, cw)
                    cr.accept(cv, 0)
                    val code = cw.toByteArray()
                    // Skipped classes still have to be written, otherwise they would be missing
                    // from the output.
                    streamInfo.outputStream.write(code)
                } else {
                    streamInfo.outputStream.write(streamInfo.inputStream.readBytes())
                }

            }

        }
    }


    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        val scopesList = mutableListOf<QualifiedContent.Scope>()
        // Apps also instrument sub-project classes, while libraries only transform their own
        // classes.
        if (extension.isAppExtension) {
            scopesList.add(QualifiedContent.Scope.PROJECT)
            scopesList.add(QualifiedContent.Scope.SUB_PROJECTS)
        } else {
            scopesList.add(QualifiedContent.Scope.PROJECT)
        }

        // The list is never empty, which EnumSet.copyOf requires.
        return EnumSet.copyOf(scopesList)
    }


}
