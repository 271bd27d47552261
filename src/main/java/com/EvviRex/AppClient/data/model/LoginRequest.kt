/*
 * Holds a username and password together as one data-class value.
 */
package com.EvviRex.AppClient.data.model

data class LoginRequest(val username: String, val password: String)
