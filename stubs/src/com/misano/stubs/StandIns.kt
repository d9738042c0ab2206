/*
 * Stands in for every server the app calls, on one loopback port. A request is told apart by its Host
 * header (the app's OutsideHosts interceptor keeps the fixed host there): the 365Scores and ESPN
 * schedule services and the team-logo hosts (Schedule.kt), the update-config host (RemoteConfig.kt),
 * the speed-test hosts (SpeedTest.kt); any other host, such as 127.0.0.1:<port> typed on the login
 * screen, is the IPTV panel (Panel.kt). Data files: stubs/data, read again on each request.
 */
package com.misano.stubs

import java.io.File

/**
 * The stand-ins on one HTTP server. [url] is what the user types as the panel's server URL, and what
 * the system property `misano.outsideHosts` takes to send the fixed hosts here.
 */
class StandIns(private val dataDir: File = File("stubs/data")) : AutoCloseable {
    private val panel = Panel(dataDir)
    private val schedule = Schedule(dataDir)
    private val config = RemoteConfig(dataDir)
    private val speed = SpeedTest(dataDir)
    private val server = HttpServer(::route)

    lateinit var url: String
        private set

    /** Starts listening on 127.0.0.1:[port] (0 picks a free port). */
    fun start(port: Int = 0): StandIns {
        require(File(dataDir, "catalogue.json").isFile) { "No catalogue.json in ${dataDir.absolutePath}" }
        server.start(port)
        url = "http://127.0.0.1:${server.port}"
        return this
    }

    override fun close() = server.close()

    private fun route(request: Request): Response {
        if (request.method != "GET" && request.method != "HEAD") return text(405, "Only GET")
        val host = request.host
        return when {
            host in Schedule.HOSTS -> schedule.handle(request)
            host in RemoteConfig.HOSTS -> config.handle(request)
            host in SpeedTest.HOSTS || host.endsWith(SpeedTest.FAST_TARGET_DOMAIN) -> speed.handle(request)
            else -> panel.handle(request)
        }
    }
}

/** `main [port] [dataDir]`: starts the stand-ins (port 8090, stubs/data by default) until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8090
    val standIns = StandIns(File(args.getOrNull(1) ?: "stubs/data")).start(port)
    println("Stand-ins listening on ${standIns.url}")
    println("  IPTV panel:   ${standIns.url}  (demo / demo123)")
    println("  M3U playlist: ${standIns.url}/get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
    println("  Fixed hosts:  run the app with -Dmisano.outsideHosts=${standIns.url}")
    Thread.currentThread().join()
}
