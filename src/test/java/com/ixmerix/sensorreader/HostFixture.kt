package com.ixmerix.sensorreader

import com.sun.net.httpserver.HttpServer
import com.ixmerix.sensorreader.net.UploadQueue
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import org.json.JSONObject
import stubs.HostStub

/** Starts the host stand-in on a free local port and talks to its admin endpoints. */
class HostFixture(val token: String = "test-token") : AutoCloseable {
    private val server: HttpServer = HostStub.start(0, token, Paths.get("stubs", "ics"))
    val base = "http://127.0.0.1:${server.address.port}"

    fun session(device: String = "phone-1", location: Boolean = false, token: String = this.token) =
        UploadQueue.HostSession(base, "acct", device, token, location)

    /** POSTs body to /admin/<path> and returns the stand-in's state. */
    fun admin(path: String, body: JSONObject? = null): JSONObject =
        (URL("$base/admin/$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText()).also { disconnect() }
        }

    override fun close() = server.stop(0)
}

/** Batches and acknowledges every queued record that is due now and returns the events among them. */
fun queuedEvents(): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    while (true) {
        val batch = App.queue.store.next(System.currentTimeMillis(), { "test" }).batch ?: return out
        val events = JSONObject(batch.body).getJSONArray("events")
        for (i in 0 until events.length()) out += events.getJSONObject(i)
        App.queue.store.acknowledge(batch.id)
    }
}
