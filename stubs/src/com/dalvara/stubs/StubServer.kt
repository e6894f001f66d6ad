// Stand-in replacement of the app's business server, for the tests and the start command.
// This file: the StubServer object that tests call (start, stop, reset and the test controls),
// the HTTPS listener, and main() for running it on its own.
package com.dalvara.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.function.BiFunction
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The replacement server. Tests call these methods directly; none of the controls is reachable over HTTP.
 *
 * One server serves the whole JVM: the first class loader that uses this object owns it, and calls
 * from other class loaders (for example a Robolectric sandbox) are passed to that owner through a
 * JDK-typed handle kept in the system properties, so start() never binds twice.
 */
object StubServer {
  private const val HANDLE = "com.dalvara.stubs.server"

  @Suppress("UNCHECKED_CAST")
  private fun call(name: String, vararg args: Any?): Any? {
    val handle = synchronized(System.getProperties()) {
      System.getProperties()[HANDLE] as? BiFunction<String, List<Any?>, Any?>
        ?: StubRuntime().also { System.getProperties()[HANDLE] = it }
    }
    return handle.apply(name, args.toList())
  }

  /** Starts listening (once); loads the seed on the first start. */
  fun start() { call("start") }

  /** Stops listening; the data stays until reset(). */
  fun stop() { call("stop") }

  /** Back to the seed: data, sessions, idempotency records, approvals and controls. */
  fun reset() { call("reset") }

  /** While on, invoices, invoice payments and debt collections answer 202 approvalRequired and are held. */
  fun holdWritesForApproval(hold: Boolean = true) { call("hold", hold) }

  /** Idempotency keys (or approval ids) of the writes now held. */
  @Suppress("UNCHECKED_CAST")
  fun pendingApprovals(): List<String> = call("pending") as List<String>

  /** Carries out a held write; a retry with the same key then gets its result. Returns its HTTP status (404 if unknown). */
  fun approve(key: String): Int = call("approve", key) as Int

  /** Approves every held write; returns how many there were. */
  fun approveAll(): Int = call("approveAll") as Int

  /** The next [count] offline replays answer 409 (the app marks them CONFLICT). */
  fun conflictNextReplays(count: Int = 1) { call("conflict", count) }

  /** Pages of the paged lists hold at most [size] records, whatever limit the app asks for (as a server's own cap would). */
  fun capPageSize(size: Int) { call("cap", size) }

  /** Raises the company's sync generation, so writes and replays stamped with the old one answer 409. Returns the new one. */
  fun bumpSyncGeneration(): Int = call("bump") as Int

  /** Ends the sessions of one user (by email), or every session when null, so their cookies get 401. Returns how many. */
  fun expireSessions(email: String? = null): Int = call("expire", email) as Int
}

/** Owns the listener and the data; reached only through [StubServer]. */
private class StubRuntime : BiFunction<String, List<Any?>, Any?> {
  private val lock = Any()
  private var data: StubData? = null
  private var server: HttpsServer? = null
  private var pool: ExecutorService? = null

  private fun data(): StubData = data ?: StubData.load().also { data = it }

  override fun apply(name: String, args: List<Any?>): Any? = synchronized(lock) {
    when (name) {
      "start" -> { start(); null }
      "stop" -> {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null; null
      }
      "reset" -> { data = StubData.load(); null }
      "hold" -> { data().hold = args[0] as Boolean; null }
      "pending" -> data().approvals.keys.toList()
      "approve" -> data().approve(args[0] as String)
      "approveAll" -> data().approvals.keys.toList().onEach { data().approve(it) }.size
      "conflict" -> { data().forcedConflicts = args[0] as Int; null }
      "cap" -> { data().pageCap = args[0] as Int; null }
      "bump" -> data().company.optInt("syncGeneration", 1).plus(1).also { data().company.put("syncGeneration", it) }
      "expire" -> data().sessions.entries.filter { e -> args[0] == null || data().user(e.value).optString("email").equals(args[0] as String, true) }
        .onEach { data().sessions.remove(it.key) }.size
      else -> error("unknown control $name")
    }
  }

  private fun start() {
    if (server != null) return
    data()
    val password = System.getProperty("stubs.keystorePassword", "changeit").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    File(System.getProperty("stubs.keystore", "target/stub-tls/server.p12")).inputStream().use { keys.load(it, password) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    val host = System.getProperty("stubs.host", "127.0.0.1")
    val port = System.getProperty("stubs.port", "443").toInt()
    val s = HttpsServer.create(InetSocketAddress(host, port), 64)
    s.httpsConfigurator = HttpsConfigurator(tls)
    pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    s.executor = pool
    s.createContext("/") { ex -> handle(ex) }
    s.start()
    server = s
  }

  private fun handle(ex: HttpExchange) {
    val res = try {
      val text = ex.requestBody.readAllBytes().toString(Charsets.UTF_8)
      synchronized(lock) { data().serve(ex.requestMethod.uppercase(), ex.requestURI, { ex.requestHeaders.getFirst(it) }, text) }
    } catch (e: Exception) {
      Res(500, obj("error" to "خطأ داخلي في الخادم: ${e.javaClass.simpleName}"))
    }
    val bytes = res.body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.apply {
      add("Content-Type", "application/json; charset=utf-8")
      add("Cache-Control", "no-store")
      add("x-request-id", "stub-" + newId())
      res.cookie?.let { add("Set-Cookie", "erp_session=$it; Path=/; HttpOnly; Secure; SameSite=Lax") }
    }
    ex.sendResponseHeaders(res.status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }
}

/** Runs the replacement server on its own until the process is stopped. */
fun main() {
  StubServer.start()
  println("Stub server listening on https://${System.getProperty("stubs.host", "127.0.0.1")}:${System.getProperty("stubs.port", "443")} " +
    "(as https://www.sample-erp.example); seed ${File(System.getProperty("stubs.seed", "stubs/seed.json")).absolutePath}")
  CountDownLatch(1).await()
}
