package com.teldafen.coverage_plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.LibraryPlugin
import com.android.build.gradle.TestedExtension

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.AppliedPlugin

class CoveragePlugin : Plugin<Project> {

    private lateinit var project: Project

    override fun apply(project: Project) {
        println(":CoveragePlugin")
        this.project = project
        addDependency(project)

        // Exposes the "Coverage" block in build scripts; the transform below reads this same
        // instance.
        // Registered as the "Coverage" block; values are read later by the transform, not at apply
        // time.
        var extension = project.extensions.create("Coverage", CoverageExtension::class.java, project.objects)
        var appExtension: TestedExtension? = null

        // If neither Android plugin is applied yet, no transform is registered and the extension
        // stays unused.
        if (project.plugins.hasPlugin(AppPlugin::class.java)) {
            appExtension = project.extensions.getByType(AppExtension::class.java)
        } else if (project.plugins.hasPlugin(LibraryPlugin::class.java)) {
            appExtension = project.extensions.getByType(LibraryExtension::class.java)
            // Library modules then scan only their own classes, since getScopes checks this flag.
            // Library modules narrow the transform scopes to the project's own classes.
            extension.isAppExtension = false
        }
        //项目配置完毕后执行闭包
        project.afterEvaluate {
        }

        // Modules with neither the app nor library plugin get no transform.
        if (appExtension != null) {
            println("registerTransform")
            // Registered during apply, before the build script's Coverage block is evaluated, so
            // settings are read later when the transform runs.
            registerTransform(appExtension, project, extension)
        }
    }

    val libVersion: String = "1.0.0"

    private fun getDepend(module: String): Any {
        // A local module named ":coverage_lib" takes precedence over the published artifact.
        return project.findProject(":$module")
            ?: "com.teldafen.tools:$module:$libVersion"
    }

    private fun addDependency(project: Project) {
        // Added once an Android plugin is applied, so the "implementation" configuration exists by
        // then.
        val addSpdtDependency = Action<AppliedPlugin> {
            project.dependencies.add("implementation", getDepend("coverage_lib"))
        }

        project.pluginManager.withPlugin("com.android.library", addSpdtDependency)
        project.pluginManager.withPlugin("com.android.application", addSpdtDependency)
    }

    private fun registerTransform(
        appExtension: TestedExtension,
        project: Project,
        extension: CoverageExtension
    ) {
        val coverageTransform = CoverageTransform(project, extension)
        appExtension.registerTransform(coverageTransform)
    }

}
