/*
 * Runs CoverageTransform's transform on files in a temporary directory, feeding it AGP inputs
 * built from dynamic proxies, and checks the bytes it writes. Each test writes class files and a
 * jar, calls runTransform, and reads the results back. The fake output provider names locations
 * after the inputs, so the directory input lands in output/classes and the jar in output/lib.
 * Instrumented output is told from a copy by searching its bytes for coverage_lib's class name.
 * The last test loads an instrumented class and checks what CoverageLib recorded.
 */
package com.teldafen.coverage_plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.teldafen.coverage_lib.CoverageLib
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * A compiled test fixture read from the test classpath; its bytes are the content of every file
 * the tests write.
 */
const val SAMPLE = "com/teldafen/coverage_plugin/fixture/Sample"
/**
 * The class that every probe calls. Finding this name in a class file's bytes is how the tests
 * tell the class was instrumented.
 */
const val LIB = "com/teldafen/coverage_lib/CoverageLib"

class CoverageTransformTest {

    /**
     * JUnit creates one instance per test method, so each test gets a fresh temporary tree.
     */
    private val root = createTempDir()
    private val input = File(root, "in")
    private val jar = File(root, "in.jar")
    private val output = File(root, "out")
    private val sample = bytesOf(SAMPLE)
    /**
     * Each test has its own project, so extension settings changed in one test do not reach
     * another.
     */
    private val transform = coverageTransformOf(androidProject("com.android.application"))

    private fun bytesOf(name: String) = javaClass.getResourceAsStream("/$name.class").readBytes()

    /**
     * ISO_8859_1 maps each byte to one char, so an ASCII name stored in the class file shows up as
     * a substring.
     */
    private fun instrumented(path: String) = String(File(output, path).readBytes(), Charsets.ISO_8859_1).contains(LIB)

    /** AGP's interfaces as the test hands them in: each method answers by its name. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fake(type: Class<T>, vararg answers: Pair<String, Any?>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answers.toMap()[method.name].let { if (it is Function1<*, *>) (it as (Any?) -> Any?)(args?.get(0)) else it }
        })

    /**
     * Builds one invocation with one jar input named lib and one directory input named classes.
     * getContentLocation answers output/<name> whatever the format, so the jar is written to the
     * file output/lib.
     */
    private fun runTransform(incremental: Boolean = false, jarStatus: Status = Status.ADDED, changedFiles: Map<File, Status> = emptyMap()) {
        val directoryInput = fake(DirectoryInput::class.java, "getName" to "classes", "getFile" to input, "getChangedFiles" to changedFiles)
        val jarInput = fake(JarInput::class.java, "getName" to "lib", "getFile" to jar, "getStatus" to jarStatus)
        val outputProvider = fake(TransformOutputProvider::class.java,
            "deleteAll" to { _: Any? -> output.deleteRecursively() }, "getContentLocation" to { name: Any? -> File(output, name as String) })
        transform.transform(fake(TransformInvocation::class.java, "isIncremental" to incremental, "getOutputProvider" to outputProvider,
            "getInputs" to listOf(fake(TransformInput::class.java, "getJarInputs" to listOf(jarInput), "getDirectoryInputs" to listOf(directoryInput)))))
    }

    /**
     * The content defaults to the sample bytes, so only a file's path decides how the transform
     * treats it.
     */
    private fun write(path: String, bytes: ByteArray = sample) = File(input, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    private fun writeJar(vararg entries: Pair<String, ByteArray>) = ZipOutputStream(jar.outputStream()).use { out ->
        entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) }
    }

    private fun jarEntry(name: String) = ZipFile(File(output, "lib")).use { it.getInputStream(it.getEntry(name)).readBytes() }

    @Test
    fun instrumentsClassesAndCopiesTheRest() {
        transform.extension.whileList = listOf("com/skip/")
        transform.extension.limitClass = listOf("Config")
        transform.extension.enableLog = true
        // The copied files are expected to come out byte-identical: one matched by whileList, an
        // R$ class, one whose name ends in the limitClass entry, and a non-class file.
        val copied = listOf("com/skip/Sample.class", "com/a/R\$string.class", "com/a/AppConfig.class", "assets/notes.txt")
        copied.forEach { write(it) }
        write("com/a/Router.class")
        write("$LIB.class", bytesOf(LIB))
        writeJar("$SAMPLE.class" to sample, "META-INF/notes.txt" to sample)
        val log = ByteArrayOutputStream()
        val stdout = System.out
        // The transform's log is read from standard output, so it is captured here and restored in
        // finally even if the run throws.
        System.setOut(PrintStream(log, true))
        try {
            runTransform()
        } finally {
            System.setOut(stdout)
        }

        copied.forEach { assertArrayEquals(it, sample, File(output, "classes/$it").readBytes()) }
        assertTrue(instrumented("classes/com/a/Router.class"))
        assertArrayEquals(sample, jarEntry("META-INF/notes.txt"))
        assertTrue(String(jarEntry("$SAMPLE.class"), Charsets.ISO_8859_1).contains(LIB))
        // coverage_lib goes through ASM, but gets no probe.
        val libWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
        // The expected coverage_lib output is the class passed through ASM with COMPUTE_MAXS and
        // no visitor in between, so any added instruction would show up as a difference.
        ClassReader(bytesOf(LIB)).accept(libWriter, 0)
        assertArrayEquals(libWriter.toByteArray(), File(output, "classes/$LIB.class").readBytes())
        assertTrue(log.toString().contains("false checkClass : com/skip/Sample"))
        assertTrue(log.toString().contains("true checkClass:com/a/Router"))

        // With enable off, the same inputs are copied byte for byte, jar entries included.
        transform.extension.enable = false
        runTransform()
        assertArrayEquals(sample, File(output, "classes/com/a/Router.class").readBytes())
        assertArrayEquals(sample, jarEntry("$SAMPLE.class"))
    }

    @Test
    fun incrementalRunRedoesOnlyWhatChanged() {
        val changed = write("Changed.class")
        val same = write("Same.class")
        writeJar()
        File(output, "stale").apply { parentFile.mkdirs(); writeText("stale") }
        runTransform()
        // A full run starts by deleting everything already in the output.
        assertFalse(File(output, "stale").exists())
        assertTrue(instrumented("classes/Same.class"))

        transform.extension.incremental = true
        // Pre-filled outputs show which files the incremental run touches: NOTCHANGED keeps "old",
        // CHANGED is rewritten and REMOVED is deleted.
        listOf("Same", "Changed", "Removed").forEach { File(output, "classes/$it.class").writeText("old") }
        // The run mode comes from the extension's incremental setting, and the jar's REMOVED
        // status deletes output/lib.
        runTransform(transform.isIncremental, Status.REMOVED,
            mapOf(changed to Status.CHANGED, same to Status.NOTCHANGED, File(input, "Removed.class") to Status.REMOVED))
        assertEquals("old", File(output, "classes/Same.class").readText())
        assertTrue(instrumented("classes/Changed.class"))
        assertFalse(File(output, "classes/Removed.class").exists())
        assertFalse(File(output, "lib").exists())
    }

    @Test
    fun instrumentedClassRecordsExactlyTheMethodsThatRan() {
        write("$SAMPLE.class")
        writeJar()
        runTransform()
        val bytes = File(output, "classes/$SAMPLE.class").readBytes()
        // The parent is the test's own loader, so the probe's call reaches the same CoverageLib
        // the assertion reads.
        val sampleClass = object : ClassLoader(javaClass.classLoader) {
            val sampleClass: Class<*> = defineClass(null, bytes, 0, bytes.size)
        }.sampleClass
        assertEquals(3, sampleClass.getMethod("ran", Int::class.java).invoke(sampleClass.newInstance(), 3))
        // CoverageLib's set is static and shared across tests, so only the fixture's entries are
        // compared; methods that never ran are absent.
        assertEquals(setOf("$SAMPLE.<init>()V", "$SAMPLE.ran(I)I"), CoverageLib.getCoveredMethods().filter { it.startsWith(SAMPLE) }.toSet())
    }
}
