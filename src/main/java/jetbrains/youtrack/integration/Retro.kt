package jetbrains.youtrack.integration

import com.fasterxml.jackson.databind.ObjectMapper

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * A Retrofit builder on the url with the client, reading and writing JSON with the mapper.
 */
fun makeRetro(url: String, okHttpClient: OkHttpClient, objectMapper: ObjectMapper): Retrofit.Builder =
    Retrofit.Builder()
        .baseUrl(if (url.endsWith("/")) url else "$url/")
        .client(okHttpClient)
        .addConverterFactory(JacksonConverterFactory.create(objectMapper))
