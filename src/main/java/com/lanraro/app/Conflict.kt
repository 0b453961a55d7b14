/*
 * Declares an internal exception type that carries no message or state.
 */
package com.lanraro.app

internal class Conflict : Exception()
