/*
 * Checks the pipeline helpers: folding of repeated token runs, retaining files and bytes under a
 * session folder, eviction by age, zero retention and free space, JSON rendering of a session
 * bundle, and the logging and OS seams that forward only after a backend is installed.
 */
package com.lanlato.polishedrecognition.pipeline

import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PipelineTest {

    private fun words(text: String) = text.split(" ")

    @Test
    fun `a repeated phrase folds to one loop`() {
        // "mich liebe" repeats four times, so eight tokens fold into one SENTINEL and
        // loopedTokenCount counts those eight.
        val result = LoopMask.compress(words("ich sage mich liebe mich liebe mich liebe mich liebe und so"))
        assertEquals(words("ich sage ${LoopMask.SENTINEL} und so"), result.tokens)
        assertEquals(8, result.loopedTokenCount)

        val echo = words("yes yes I said")
        // When nothing folds, the very list passed in is returned.
        assertSame(echo, LoopMask.compress(echo).tokens)

        // Both [a] and [a a] repeat over the same run: it folds once.
        val overlapping = LoopMask.compress(words("go a a a a a a a a stop"))
        assertEquals(words("go ${LoopMask.SENTINEL} stop"), overlapping.tokens)
        assertEquals(8, overlapping.loopedTokenCount)

        assertFailsWith<IllegalArgumentException> { LoopMask.compress(echo, minRep = 1) }
    }

    private fun tempDir(): File = Files.createTempDirectory("evidence").toFile()

    private fun sessionWithFile(root: File, name: String) =
        File(root, name).apply { mkdirs(); File(this, "a.wav").writeText("x") }

    @Test
    fun `retained files land under the session`() {
        val root = tempDir()
        val store = AudioEvidenceStore(root)
        val id = newSessionId()
        val source = File.createTempFile("src", ".wav").apply { writeText("pcm") }
        // A name with a subfolder places the file in that subfolder of the session directory; both
        // calls report success with true.
        assertTrue(store.retainFile(id, source, "audio/a.wav"))
        assertTrue(store.retainBytes(id, "session.json", "{}".toByteArray()))
        assertEquals("pcm", File(store.sessionDir(id), "audio/a.wav").readText())
        assertEquals("{}", File(store.sessionDir(id), "session.json").readText())
        assertEquals(setOf("a.wav"), File(store.sessionDir(id), "audio").list()!!.toSet())

        val other = newSessionId()
        // A missing source returns false and leaves no directory behind for that session id.
        assertFalse(store.retainFile(other, File(root, "missing.wav"), "a.wav"))
        assertFalse(store.sessionDir(other).exists())
    }

    @Test
    fun `eviction drops expired sessions, all on zero retention, and the oldest under a space floor`() {
        val source = File.createTempFile("src", ".wav").apply { writeText("pcm") }

        val aged = tempDir()
        val old = sessionWithFile(aged, "20200101-0000-old")
        val fresh = newSessionId()
        // Retaining into a new session with one-hour retention removes the older session folder
        // already present, while the new one stays.
        AudioEvidenceStore(aged, retentionSeconds = { 3600L }).retainFile(fresh, source, "a.wav")
        assertFalse(old.exists())
        assertTrue(File(aged, fresh).isDirectory)

        val none = tempDir()
        sessionWithFile(none, "20200101-0000-old")
        // With zero retention nothing survives, not even the session just retained.
        AudioEvidenceStore(none, retentionSeconds = { 0L }).retainFile(newSessionId(), source, "a.wav")
        assertEquals(0, none.list()!!.size)

        val full = tempDir()
        sessionWithFile(full, "20240101-0000-a")
        sessionWithFile(full, "20250101-0000-b")
        val newest = newSessionId()
        // A free-space floor no disk can meet evicts every older session; only the one just
        // retained remains.
        AudioEvidenceStore(full, minFreeBytes = Long.MAX_VALUE).retainFile(newest, source, "a.wav")
        assertEquals(listOf(newest), full.list()!!.toList())
    }

    @Test
    fun `bundle renders fragments in order without nulls`() {
        val bundle = SessionBundle("s1")
        // Fragments are made on demand by index; index 1 is never touched and so never appears.
        bundle.fragment(2).sttRaw = "two"
        bundle.fragment(0).apply { uploadFile = "0.wav"; quality = mapOf("quality" to 1.5) }
        bundle.recordOutcome(PipelineOutcome(rawText = "hi", rawMode = false, llmResponse = "Hi.", llmError = null))

        val json = JsonParser.parseString(bundle.toJson()).asJsonObject
        // Fragments come out in index order, whatever order they were made in.
        assertEquals(listOf(0, 2), json.getAsJsonArray("fragments").map { it.asJsonObject["index"].asInt })
        // Unset fields are left out, both per fragment and at the top level.
        assertEquals(setOf("index", "uploadFile", "quality"), json.getAsJsonArray("fragments")[0].asJsonObject.keySet())
        assertEquals(setOf("sessionId", "llm", "fragments"), json.keySet())
        // The llm object holds only rawMode and the response; the null error is omitted and
        // rawText appears nowhere in the output.
        assertEquals(JsonParser.parseString("""{"rawMode": false, "response": "Hi."}"""), json["llm"])
        // write() renders the same JSON as toJson().
        assertEquals(json, JsonParser.parseString(bundle.write()))
    }

    @Test
    fun `seams forward only once a backend is installed`() {
        val calls = mutableListOf<String>()
        // Calls made before any backend is installed are dropped, as the final list shows.
        CoreLog.d("t", "dropped")
        CoreOs.setThreadPriority(1)
        CoreLog.install(object : CoreLog.Backend {
            override fun d(tag: String, message: String) { calls += "d $message" }
            override fun i(tag: String, message: String) { calls += "i $message" }
            override fun w(tag: String, message: String) { calls += "w $message" }
            override fun e(tag: String, message: String, throwable: Throwable?) { calls += "e $message ${throwable?.message}" }
        })
        CoreOs.install(object : CoreOs.Backend {
            override fun setThreadPriority(priority: Int) { calls += "priority $priority" }
        })
        CoreLog.d("t", "1")
        CoreLog.i("t", "2")
        CoreLog.w("t", "3")
        CoreLog.e("t", "4", IllegalStateException("boom"))
        CoreOs.setThreadPriority(CoreOs.THREAD_PRIORITY_BACKGROUND)
        // Each seam call reaches its backend in order, and THREAD_PRIORITY_BACKGROUND arrives as
        // 10.
        assertEquals(listOf("d 1", "i 2", "w 3", "e 4 boom", "priority 10"), calls)
    }
}
