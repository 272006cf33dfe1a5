package com.app.rxgoldevents

/**
 * Sent on the bus when a base URL is picked.
 */
class UrlSelectedEvent(val url: String)
