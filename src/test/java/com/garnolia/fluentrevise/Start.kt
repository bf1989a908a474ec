package com.garnolia.fluentrevise

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (see README): the API stand-in, then MainActivity in Robolectric; prints the screen's text. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val standIn = StandIn().apply { start() }
        val ui = Ui().apply { before() }
        try {
            launchMain()
            ui.waitUntil { ui.nodes().isNotEmpty() }
            ui.settle()
            println(ui.nodes().flatMap { ui.texts(it) }.joinToString("\n"))
        } finally {
            ui.after()
            standIn.stop()
        }
    }
}
