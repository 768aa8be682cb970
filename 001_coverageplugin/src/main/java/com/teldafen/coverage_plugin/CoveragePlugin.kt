package com.teldafen.coverage_plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.LibraryPlugin
import com.android.build.gradle.TestedExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class CoveragePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val tag = ":CoveragePlugin"
        println(tag)
        // Exposes the "Coverage" block in build scripts; the transform below reads this same
        // instance.
        var extension = project.extensions.create("Coverage", CoverageExtension::class.java, project.objects)
        var appExtension: TestedExtension? = null

        if (project.plugins.hasPlugin(AppPlugin::class.java)) {
            appExtension = project.extensions.getByType(AppExtension::class.java)
        } else if (project.plugins.hasPlugin(LibraryPlugin::class.java)) {
            appExtension = project.extensions.getByType(LibraryExtension::class.java)
            // Library modules then scan only their own classes, since getScopes checks this flag.
            extension.isAppExtension = false
        }
        //项目配置完毕后执行闭包
        project.afterEvaluate {
        }

        // Modules with neither the app nor library plugin get no transform.
        if (appExtension != null) {
            val tag = "registerTransform"
            println(tag)
            // Registered during apply, before the build script's Coverage block is evaluated, so
            // settings are read later when the transform runs.
            registerTransform(appExtension, project, extension)
        }
    }

    private fun registerTransform(
        appExtension: TestedExtension,
        project: Project,
        extension: CoverageExtension
    ) {
        val fooTransform = CoverageTransform(project, extension)
        appExtension.registerTransform(fooTransform)
    }

}
