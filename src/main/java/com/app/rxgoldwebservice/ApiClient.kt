/*
 * Builds a new Retrofit service for the given base URL on every call, or null when there is none.
 */
package com.app.rxgoldwebservice

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    @JvmStatic
    fun getApiService(baseUrl: String?): ApiService? = baseUrl?.let {
        Retrofit.Builder()
            .baseUrl(it)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
