// The start command's entry point (stubs/start.sh): runs MainActivity under Robolectric with the
// host stand-ins, then plays standard input one line at a time through Host and prints the answers.
package app.solderex.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host().launch()
        println("MainActivity started at ${host.webView.url}")
        host.observe().forEach { println("  $it") }
        generateSequence(::readLine).forEach { line -> host.line(line).forEach(::println) }
        host.finish().forEach(::println)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(Start::class.java, "run"))
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
