/*
 * Start address the WebView loads, and the host kept in-app.
 */
package com.global.gym.software

const val HOME_URL = "https://webapp.example/"
const val HOST = "webapp.example"
