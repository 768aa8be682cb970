/*
 * Tests, on real Gradle projects built with ProjectBuilder and the real Android Gradle Plugin,
 * what applying the coverage plug-in sets up. It checks that settings in the Coverage block reach
 * the registered CoverageTransform, that the scopes differ between application and library
 * modules, and that coverage_lib is added to implementation. androidProject and
 * coverageTransformOf are shared with CoverageTransformTest.
 */
package com.teldafen.coverage_plugin

import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.gradle.BaseExtension as AndroidExtension
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** A project in real Gradle with the real Android Gradle Plugin (SDK: ANDROID_HOME), the plug-in applied after it. */
fun androidProject(androidPlugin: String?, parent: Project? = null): Project {
    // A null parent gives a root project; a given parent makes this a child that can see sibling
    // projects such as coverage_lib.
    val project = ProjectBuilder.builder().withParent(parent).build()
    File(project.projectDir, "src/main").mkdirs()
    File(project.projectDir, "src/main/AndroidManifest.xml").writeText("<manifest package=\"com.example\"/>")
    // Null applies no Android plug-in, leaving the coverage plug-in on its own.
    androidPlugin?.let { project.pluginManager.apply(it) }
    project.pluginManager.apply("com.teldafen.coverage_plugin")
    (project.extensions.findByName("android") as AndroidExtension?)?.apply {
        compileSdkVersion(16)
        buildToolsVersion("29.0.3")
    }
    return project
}

/**
 * single() fails the test if no CoverageTransform was registered, or more than one.
 */
fun coverageTransformOf(project: Project): CoverageTransform =
    (project.extensions.getByName("android") as AndroidExtension).transforms.filterIsInstance<CoverageTransform>().single()

class CoveragePluginTest {

    @Test
    fun coverageBlockSettingsReachTheTransform() {
        val project = androidProject("com.android.application")
        val extension = project.extensions.getByName("Coverage") as CoverageExtension
        extension.enable = false
        extension.incremental = true
        extension.level = "WARN"
        // The transform is fetched after the settings change and still sees them, because it holds
        // the very same extension object.
        val transform = coverageTransformOf(project)
        assertSame(extension, transform.extension)
        assertFalse(transform.isEnabled())
        assertTrue(transform.isIncremental)
        // level accepts only the names of LevelLog.Level, and anything else throws on assignment.
        assertThrows(IllegalArgumentException::class.java) { extension.level = "LOUD" }
    }

    @Test
    fun transformIsRegisteredWithTheScopesOfItsModule() {
        val app = androidProject("com.android.application")
        val library = androidProject("com.android.library")
        // An application gets its subprojects and external libraries as well; a library gets only
        // its own classes.
        assertEquals(setOf(Scope.PROJECT, Scope.SUB_PROJECTS, Scope.EXTERNAL_LIBRARIES), coverageTransformOf(app).scopes)
        assertEquals(setOf(Scope.PROJECT), coverageTransformOf(library).scopes)
        // AGP accepts both once the build scripts are evaluated, and makes the transform a task.
        for (project in listOf(app, library)) {
            (project as ProjectInternal).evaluate()
            // The debug variant's task name carries the transform's name, showing AGP registered
            // it.
            assertNotNull(project.tasks.findByName("transformClassesWithCoverageTransformForDebug"))
        }
        // Without an Android plug-in there is the Coverage block, but nothing to register with.
        val plain = androidProject(null)
        assertNotNull(plain.extensions.findByName("Coverage"))
        assertEquals(null, plain.extensions.findByName("android"))
    }

    @Test
    fun coverageLibIsAddedToImplementation() {
        val root = ProjectBuilder.builder().build()
        val lib = ProjectBuilder.builder().withName("coverage_lib").withParent(root).build()
        // With a sibling named coverage_lib under the same root, the added dependency is that
        // project.
        val local = androidProject("com.android.library", root).configurations.getByName("implementation").dependencies.single()
        assertSame(lib, (local as ProjectDependency).dependencyProject)

        // With no such sibling, the published artifact is added instead.
        val published = androidProject("com.android.application").configurations.getByName("implementation").dependencies.single()
        assertEquals("com.teldafen.tools:coverage_lib:1.0.0", "${published.group}:${published.name}:${published.version}")
    }
}
