/*
 * Outcomes of preparing background learning, each mapped to a service start or Toast.
 */
package com.garnolia.fluentrevise.ui.screen.home

enum class PreparationStatus {
    SUCCESS, EMPTY, ERROR
}
