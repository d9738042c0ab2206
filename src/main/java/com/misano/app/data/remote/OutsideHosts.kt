package com.misano.app.data.remote

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The one setting that points the app's fixed outside hosts (schedule services, config host,
 * speed-test hosts, update download) at another address, such as a local stand-in server.
 *
 * When the JVM system property [PROPERTY] holds an address (e.g. `http://127.0.0.1:8080`), every
 * request to a host that is not loopback is sent to that address instead, over its scheme, with
 * the original host kept in the `Host` header so that the server there can tell the services
 * apart. The URLs in the code stay as they are. Unset or blank, requests go out unchanged.
 * The property is read on each request, so it may be set after the clients are built.
 */
object OutsideHosts {
    const val PROPERTY = "misano.outsideHosts"

    /** Adds the redirecting interceptor to [builder] and returns the same builder. */
    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val target = currentTarget()
            if (target == null || isLoopback(request.url.host)) {
                chain.proceed(request)
            } else {
                val original = request.url
                // The Host header keeps a port only when it is not the default of the original scheme.
                val hostHeader = if (original.port == HttpUrl.defaultPort(original.scheme)) {
                    original.host
                } else {
                    "${original.host}:${original.port}"
                }
                val redirected = original.newBuilder()
                    .scheme(target.scheme)
                    .host(target.host)
                    .port(target.port)
                    .build()
                chain.proceed(request.newBuilder().url(redirected).header("Host", hostHeader).build())
            }
        })

    private fun currentTarget(): HttpUrl? {
        val raw = System.getProperty(PROPERTY)?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return (if ("://" in raw) raw else "http://$raw").toHttpUrlOrNull()
    }

    private fun isLoopback(host: String): Boolean =
        host.equals("localhost", ignoreCase = true) || host.startsWith("127.") || host == "::1"
}
